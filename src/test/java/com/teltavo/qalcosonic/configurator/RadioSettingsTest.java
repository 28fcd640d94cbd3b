/*
 * Drives the radio settings screen against a simulated meter and checks both what the screen shows
 * and what reaches the meter. Each test starts the activity, taps the meter once so the first
 * screen has data, and then opens the radio screen. Writes are checked in two places: the command
 * codes the screen's reader has queued, and the meter's state after the next tap carries those
 * commands out. A sign-in server runs for each test, so tests that call logIn can get past the
 * permission check and those that skip it are refused.
 */
package com.teltavo.qalcosonic.configurator;

import android.widget.EditText;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RadioSettingsTest {
    /**
     * The rule starts the sign-in server before each test and stops it after, so logIn with
     * admin/admin123 gets an answer from the users file.
     */
    @Rule
    public final Phone.SignIn signIn = new Phone.SignIn();
    private MainActivity activity;
    /**
     * JUnit builds a new test instance for each test, so every test starts from the meter's
     * defaults: send interval 300, paramMask 0x1, monthMask 0xFFF, weekdayMask 0x7F, mode 1,
     * version 0x0A and firmware 250.
     */
    private final SimulatedMeter meter = new SimulatedMeter();

    @Before
    public void start() {
        activity = Phone.start();
    }

    private SecondFragment openRadioSettings() {
        // The first tap fills the first screen from the meter; buttonRadio is only clicked after
        // that read.
        meter.tap();
        Phone.click(activity, R.id.buttonRadio);
        return (SecondFragment) Phone.screen(activity);
    }

    @Test
    public void screenShowsTheMeterConfigurationAndALifetime() {
        // 0x005 sets bits 0 and 2 of the month mask, which the test expects as switch11 and
        // switch13 on with switch12 off; 0x41 sets weekday bits 0 and 6, expected as switch31 and
        // switch37 on with switch32 off.
        meter.paramMask = 0x801;
        meter.monthMask = 0x005;
        meter.weekdayMask = 0x41;
        meter.sendInterval = 900;
        meter.startHour = 6;
        meter.stopHour = 22;
        meter.mode = 17;
        SecondFragment screen = openRadioSettings();

        assertEquals("900", Phone.text(activity, R.id.editText));
        assertEquals("6", Phone.text(activity, R.id.editText2));
        assertEquals("22", Phone.text(activity, R.id.editText3));
        // 3600 and 60 are not set above; they are the meter's default LoRa duty cycle and archive
        // period.
        assertEquals("3600", Phone.text(activity, R.id.EditText26));
        assertEquals("60", Phone.text(activity, R.id.textView_dataStoreValue));
        assertTrue(Phone.checked(activity, R.id.switch1));
        assertFalse(Phone.checked(activity, R.id.switch2));
        assertTrue(Phone.checked(activity, R.id.switch_battery));
        assertTrue(Phone.checked(activity, R.id.switch11));
        assertFalse(Phone.checked(activity, R.id.switch12));
        assertTrue(Phone.checked(activity, R.id.switch13));
        assertTrue(Phone.checked(activity, R.id.switch31));
        assertTrue(Phone.checked(activity, R.id.switch37));
        assertFalse(Phone.checked(activity, R.id.switch32));
        assertTrue(Phone.checked(activity, R.id.checkbox_t1));
        assertTrue(Phone.checked(activity, R.id.checkbox_lora));
        assertFalse(Phone.checked(activity, R.id.checkbox_s1));
        String years = Phone.text(activity, R.id.textView7);
        // The shown lifetime is the calculator's value cut to whole years, so 7.9 would read "7".
        assertEquals(String.valueOf((int) screen.batTime.batteryLifetime), years);
        assertTrue(Integer.parseInt(years) > 0);
    }

    private SecondFragment readAgainAndOpenRadioSettings() {
        Phone.readAgain(activity, meter);
        Phone.click(activity, R.id.buttonRadio);
        return (SecondFragment) Phone.screen(activity);
    }

    @Test
    public void fieldChecksShowTheirErrors() throws Exception {
        Phone.logIn(activity, "admin", "admin123");
        SecondFragment screen = openRadioSettings();

        Phone.type(activity, R.id.editText, "");
        // Clearing the field is enough to raise the error; no button is pressed first.
        assertEquals(activity.getString(R.string.Fill_sending_period), ((EditText) activity.findViewById(R.id.editText)).getError().toString());
        Phone.setChecked(activity, R.id.switch2, true);
        Phone.click(activity, R.id.button3);
        assertEquals(activity.getString(R.string.It_is_not_int), ShadowToast.getTextOfLatestToast());
        // The toast comes from the check on button3, and nothing is queued, so the meter is never
        // written.
        assertTrue(screen.mLoyaltyCardReader.commandList.isEmpty());
        Phone.type(activity, R.id.editText2, "20");
        Phone.type(activity, R.id.editText3, "8");
        // A start hour of 20 after a stop hour of 8 puts the error on the start-hour field.
        assertEquals(activity.getString(R.string.Stop_hour_less), ((EditText) activity.findViewById(R.id.editText2)).getError().toString());
    }

    @Test
    public void checkboxesSwitchTheirGroups() {
        SecondFragment screen = openRadioSettings();
        assertTrue(Phone.shown(activity, R.id.T1group));
        int days = screen.batTime.daysCount;
        Phone.setChecked(activity, R.id.switch37, false);
        // Switching off a weekday lowers the day count the lifetime is based on, so the shown
        // years change when LoRa is ticked below.
        assertTrue(screen.batTime.daysCount < days);
        String years = Phone.text(activity, R.id.textView7);

        Phone.click(activity, R.id.checkbox_lora);
        assertTrue(Phone.shown(activity, R.id.loraGroup));
        // From the default mode 1, ticking LoRa gives 17; picking S1 afterwards gives 4 and hides
        // both groups.
        assertEquals(17, screen.batTime.radioMode);
        assertFalse(years.equals(Phone.text(activity, R.id.textView7)));

        Phone.click(activity, R.id.checkbox_s1);
        assertEquals(4, screen.batTime.radioMode);
        assertFalse(Phone.shown(activity, R.id.T1group));
        assertFalse(Phone.shown(activity, R.id.loraGroup));
        assertFalse(activity.findViewById(R.id.checkbox_lora).isEnabled());
    }

    @Test
    public void s1OnOldRadioFirmwareKeepsT1Settings() {
        meter.version = 0x0B;
        meter.firmware = 310;
        openRadioSettings();

        Phone.click(activity, R.id.checkbox_s1);
        assertTrue(Phone.shown(activity, R.id.T1group));
        // On version 0x0B with firmware 310, S1 leaves the T1 group showing but unticks T1, and a
        // second click on S1 ticks T1 again.
        assertFalse(Phone.checked(activity, R.id.checkbox_t1));
        Phone.click(activity, R.id.checkbox_s1);
        assertTrue(Phone.checked(activity, R.id.checkbox_t1));
    }

    @Test
    public void writeWithoutLoginIsRefused() {
        openRadioSettings();

        Phone.click(activity, R.id.button3);

        assertEquals("No permissions", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        meter.tap();
        // Tapping again carries out anything queued; the interval staying at the default 300 shows
        // that the refused write queued nothing.
        assertEquals(300, meter.sendInterval);
    }

    @Test
    public void writtenConfigurationReachesTheMeterAndComesBack() throws Exception {
        Phone.logIn(activity, "admin", "admin123");
        SecondFragment screen = openRadioSettings();
        Phone.type(activity, R.id.editText, "600");
        Phone.setChecked(activity, R.id.switch2, true);
        Phone.click(activity, R.id.checkbox_lora);

        Set<Thread> before = Phone.appThreads();
        Phone.click(activity, R.id.button3);
        // On the meter, 40 switches test mode on and 401 off, and on version 0x0A it refuses 43,
        // 14 and 11 outside test mode, so they must sit between those two codes.
        assertEquals(Arrays.asList(103, 40, 43, 14, 11, 401), Phone.queued(screen.mLoyaltyCardReader));
        meter.tap();

        assertEquals(600, meter.sendInterval);
        // The default paramMask 0x1 plus the bit that switch2 adds gives 0x3.
        assertEquals(0x3, meter.paramMask);
        assertEquals(17, meter.mode);
        assertFalse(meter.testMode);
        Phone.waitForProgressToClose();
        // The threads started by the write must end once the progress dialog closes.
        assertTrue(Phone.threadsEnded(before));

        readAgainAndOpenRadioSettings();
        assertEquals("600", Phone.text(activity, R.id.editText));
        assertTrue(Phone.checked(activity, R.id.switch2));
        assertTrue(Phone.checked(activity, R.id.checkbox_lora));
    }

    @Test
    public void masksAreBuiltFromTheSwitches() throws Exception {
        Phone.logIn(activity, "admin", "admin123");
        SecondFragment screen = openRadioSettings();
        Phone.setChecked(activity, R.id.switch_yearlyData, true);
        Phone.setChecked(activity, R.id.switch_battery, true);
        Phone.setChecked(activity, R.id.switch12, false);
        Phone.setChecked(activity, R.id.switch36, false);

        Phone.click(activity, R.id.button3);

        // From the defaults, the two switches turned on add 0x800 and 0x100000 to paramMask 0x1,
        // switch12 clears bit 1 of 0xFFF to give 0xFFD, and switch36 clears bit 5 of 0x7F to give
        // 0x5F.
        assertEquals(0x100801, screen.mLoyaltyCardReader.rParamsToSend.paramMask);
        assertEquals(0xFFD, screen.mLoyaltyCardReader.rParamsToSend.activeMonthMask);
        assertEquals(0x5F, screen.mLoyaltyCardReader.rParamsToSend.activeWeekDayMask);
    }

    @Test
    public void sequenceFollowsTheRadioFirmware() throws Exception {
        meter.version = 0x0B;
        meter.firmware = 310;
        Phone.logIn(activity, "admin", "admin123");
        SecondFragment screen = openRadioSettings();
        Phone.type(activity, R.id.editText, "1200");

        Phone.click(activity, R.id.button3);
        // Compared with the write test on version 0x0A, no 40 or 401 is queued here and 121 is
        // added. With firmware 310, 111 and the resets 50 to 53 take the place of 11.
        assertEquals(Arrays.asList(103, 43, 121, 14, 111, 50, 51, 52, 53), Phone.queued(screen.mLoyaltyCardReader));
        meter.tap();
        assertEquals(1200, meter.sendInterval);
        assertEquals(Arrays.asList(50, 51, 52, 53), meter.radioResets);

        // Only the firmware changes; at 250 the sequence ends with 11 and queues no resets.
        meter.firmware = 250;
        screen = readAgainAndOpenRadioSettings();
        Phone.click(activity, R.id.button3);
        assertEquals(Arrays.asList(103, 43, 121, 14, 11), Phone.queued(screen.mLoyaltyCardReader));
    }

    @Test
    public void turnOffCreditsNeedsLoginAndUnlocksTheMeterFirst() throws Exception {
        SecondFragment screen = openRadioSettings();
        Phone.click(activity, R.id.buttonCreditsOff);
        assertEquals("No permissions", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(screen.mLoyaltyCardReader.commandList.isEmpty());

        Phone.logIn(activity, "admin", "admin123");
        // The radio screen is opened again after login before turning credits off.
        Phone.click(activity, R.id.buttonRadio);
        Phone.click(activity, R.id.buttonCreditsOff);
        meter.tap();

        // The meter accepts code 48 only in manufacturer mode, which takes 108 for an unlock value
        // and 47 to send it back, so credits going off shows the unlock ran first.
        assertFalse(meter.credits);
        assertFalse(meter.testMode);
    }

    @Test
    public void txOnNeedsLoginAndReachesTheMeter() throws Exception {
        Phone.logIn(activity, "admin", "admin123");
        openRadioSettings();

        Phone.click(activity, R.id.buttonTxOn);
        meter.tap();

        // The meter also refuses 46 outside manufacturer mode, so 255 arriving shows this path
        // unlocks the meter as well.
        assertEquals(255, meter.txMinutes);
    }
}
