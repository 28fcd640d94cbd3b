/*
 * Holds a simulated meter to the phone and checks what the first read puts on screen and in the
 * activity's state. Single meter fields are changed before the tap to steer the read: version and
 * firmware choose which buttons and screen appear, the medium can be refused, and loseTagAfter
 * drops the tag partway through. Other tests check that the Date and Volume buttons read again on
 * the following tap, and that the threads the app starts end.
 */
package com.teltavo.qalcosonic.configurator;

import android.graphics.Color;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ReadMeterTest {

    /**
     * The meter's clock has zero seconds, so the pattern's seconds always read 00 and the
     * comparison does not depend on when the test runs.
     */
    private static String format(Calendar c) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(c.getTime());
    }

    @Test
    public void tapReadsTheMeterIntoTheFirstScreen() {
        MainActivity activity = Phone.start();
        SimulatedMeter meter = new SimulatedMeter();
        meter.temperature = 2175;
        meter.tap();

        assertTrue(Phone.screen(activity) instanceof FirstFragment);
        // The title ends with two spaces and the meter id.
        assertTrue(activity.getTitle().toString().endsWith("  12345678"));
        assertEquals(format(meter.dateTime), Phone.text(activity, R.id.dateTextView));
        // The meter holds litres, so 123456 is shown as cubic metres, "123.456", and 2175
        // hundredths of a degree as "21.75".
        assertEquals("123.456", Phone.text(activity, R.id.volumeValue));
        assertEquals("250", Phone.text(activity, R.id.flowValue));
        assertEquals("42", Phone.text(activity, R.id.energyValue));
        assertEquals("21.75", Phone.text(activity, R.id.temperatureValue));
        // The error value 0x10 shows as "10", so the code is written in hex.
        assertEquals("10", Phone.text(activity, R.id.errorCodeValue));
        assertTrue(Phone.shown(activity, R.id.buttonHistory));
        assertTrue(Phone.shown(activity, R.id.buttonLoraConfig));
        assertEquals(250, activity.starterPage.mLoyaltyCardReader.e1Firmware);
        assertEquals(2002, activity.radioParamsData.tdcBoardId);
        assertEquals(3600, activity.radioParamsData.loraAppTXDutyCycle);
        assertEquals(1, activity.radioParamsData.mode);
        // 3000 is the first value of the meter's third MAC answer, which reaches loraMacParams.
        assertEquals(3000, activity.starterPage.loraMacParams.maxRxWindow);
    }

    @Test
    public void versionAndFirmwareChooseTheButtons() {
        MainActivity activity = Phone.start();
        SimulatedMeter meter = new SimulatedMeter();
        meter.version = 0x0B;
        meter.firmware = 310;
        meter.tap();

        assertTrue(Phone.screen(activity) instanceof FirstFragment);
        // Version 0x0B with firmware 310 hides the history and all LoRa buttons that the default
        // meter shows.
        assertFalse(Phone.shown(activity, R.id.buttonHistory));
        assertFalse(Phone.shown(activity, R.id.buttonLoraConfig));
        assertFalse(Phone.shown(activity, R.id.buttonLoraStatus));
        assertFalse(Phone.shown(activity, R.id.buttonLoraAlarms));
    }

    @Test
    public void oldFirmwareOpensLoraSettings() {
        MainActivity activity = Phone.start();
        SimulatedMeter meter = new SimulatedMeter();
        // Firmware 150 skips the first screen and opens LoRa settings directly.
        meter.firmware = 150;
        meter.tap();

        assertTrue(Phone.screen(activity) instanceof LoraSettingsFragment);
        assertEquals("3600", Phone.text(activity, R.id.TxDutyCycle));
    }

    @Test
    public void unsupportedMediumIsShownInRed() {
        MainActivity activity = Phone.start();
        SimulatedMeter meter = new SimulatedMeter();
        meter.medium = 0x02;
        meter.tap();

        // The message turns the starter text red; the later steps of the read write over it.
        TextView starterText = activity.starterPage.myView.findViewById(R.id.textView19);
        assertEquals(Color.RED, starterText.getCurrentTextColor());
        assertEquals(0x02, activity.dInfo.m_Medium);
        // The title has no meter id, unlike the default read, where it ends with the id.
        assertEquals("Northwind Meters", activity.getTitle().toString());
    }

    @Test
    public void getDateReadsTheMeterDateOnTheNextTap() {
        MainActivity activity = Phone.start();
        SimulatedMeter meter = new SimulatedMeter();
        meter.tap();
        // The clock moves only after the first read, so the shown date can only match if the
        // button makes the next tap read it again.
        meter.dateTime.add(Calendar.MINUTE, 5);

        Phone.click(activity, R.id.buttonDate);
        meter.tap();

        assertEquals(format(meter.dateTime), Phone.text(activity, R.id.dateTextView));
    }

    @Test
    public void getVolumeReadsAgainOnTheNextTap() {
        MainActivity activity = Phone.start();
        SimulatedMeter meter = new SimulatedMeter();
        meter.tap();

        Phone.click(activity, R.id.buttonVolume);
        assertTrue(Phone.screen(activity) instanceof StarterPage);
        meter.volume = 200500;
        meter.tap();

        assertTrue(Phone.screen(activity) instanceof FirstFragment);
        // 200500 litres shows as "200.5", without trailing zeros.
        assertEquals("200.5", Phone.text(activity, R.id.volumeValue));
    }

    @Test
    public void progressThreadEndsWithTheReadOrWithTheScreen() throws Exception {
        Set<Thread> before = Phone.appThreads();
        MainActivity activity = Phone.start();
        // hold() leaves the posted work waiting on the main looper, so the threads must end
        // without it being run.
        new SimulatedMeter().hold();
        assertTrue(Phone.threadsEnded(before));

        Phone.idle();
        Phone.click(activity, R.id.buttonVolume);
        Phone.openFromDrawer(activity, R.id.nav_login_layout);
        // Leaving the read screen through the drawer must also end any threads the Volume button
        // started.
        assertTrue(Phone.threadsEnded(before));
    }

    @Test
    public void lostTagOnTheFirstScreenIsShownFromTheReaderThread() throws Exception {
        MainActivity activity = Phone.start();
        SimulatedMeter meter = new SimulatedMeter();
        meter.tap();
        Phone.click(activity, R.id.buttonDate);
        meter.loseTagAfter = 0;

        // loseTagAfter 0 makes the first exchange throw; null means nothing escaped the reader
        // thread uncaught, and the toast was still shown.
        assertNull(Phone.holdOnReaderThread(meter));
        assertEquals("Tag lost, hold the phone to the meter again", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lostTagEndsTheReadAndTheNextTapStartsOver() {
        MainActivity activity = Phone.start();
        SimulatedMeter meter = new SimulatedMeter();
        meter.loseTagAfter = 4;
        meter.tap();

        assertEquals("Tag lost, hold the phone to the meter again", ShadowToast.getTextOfLatestToast());
        assertTrue(Phone.screen(activity) instanceof StarterPage);
        // Four frames are answered and the fifth throws; the read stops on the starter page with
        // 15 commands still queued.
        assertEquals(15, activity.starterPage.mLoyaltyCardReader.commandList.size());

        // The loss resets loseTagAfter to -1, so this tap reads the whole meter.
        meter.tap();
        assertTrue(Phone.screen(activity) instanceof FirstFragment);
        assertEquals("123.456", Phone.text(activity, R.id.volumeValue));
    }
}
