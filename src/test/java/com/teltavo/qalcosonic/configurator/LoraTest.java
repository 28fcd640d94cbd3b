/*
 * Exercises the LoRa settings, status and alarm screens against a SimulatedMeter. Reading shows
 * the meter's values. Writing needs a login and queues a fixed command sequence on the screen's
 * mLoyaltyCardReader; it reaches the meter only on the next tap. After that tap the tests check
 * the meter's fields, the activity's cached data and a fresh read. Field checks decide whether the
 * write button is enabled, and leaving a screen with a write pending turns NFC reader mode off.
 */
package com.teltavo.qalcosonic.configurator;

import android.nfc.NfcAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Set;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoraTest {
    @Rule
    public final Phone.SignIn signIn = new Phone.SignIn();
    private MainActivity activity;
    private final SimulatedMeter meter = new SimulatedMeter();

    @Before
    public void start() {
        activity = Phone.start();
    }

    /**
     * The tap comes before the click, so the screen opens with meter data already read.
     */
    private void open(int button) {
        meter.tap();
        Phone.click(activity, button);
    }

    /**
     * Uses Phone.readAgain so the screen shows values just read from the meter rather than those
     * the activity cached.
     */
    private void readAgainAndOpen(int button) {
        Phone.readAgain(activity, meter);
        Phone.click(activity, button);
    }

    private EditText field(int id) {
        return activity.findViewById(id);
    }

    /**
     * button3 is the settings write button; its enabled state follows the field checks.
     */
    private boolean writeEnabled() {
        return activity.findViewById(R.id.button3).isEnabled();
    }

    private boolean inReaderMode() {
        return shadowOf(NfcAdapter.getDefaultAdapter(activity)).isInReaderMode();
    }

    private void assertRefused(int button) {
        Phone.click(activity, button);
        assertEquals("No permissions", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void settingsScreenShowsTheMeterConfiguration() {
        // Only these four meter fields are changed, and every other expected text is the simulated
        // meter's default. The 16 key bytes must show as 32 upper-case hex digits, the datarate as
        // the spinner position, and confirmed = 1 as the checked switch.
        meter.appKey = new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, (byte) 0xAB};
        meter.datarate = 3;
        meter.confirmed = 1;
        meter.archiveCount = 7;
        open(R.id.buttonLoraConfig);

        assertTrue(Phone.screen(activity) instanceof LoraSettingsFragment);
        assertEquals("01173B712C1E5B62B78BB80022FD7EC7", Phone.text(activity, R.id.App_key));
        assertEquals("0000000012345678", Phone.text(activity, R.id.DevEUI));
        assertEquals("00000000000000000000000000000000", Phone.text(activity, R.id.editText));
        assertEquals("260B1234", Phone.text(activity, R.id.Dev_ADR));
        assertEquals("3600", Phone.text(activity, R.id.TxDutyCycle));
        assertEquals("2", Phone.text(activity, R.id.App_uplink_port));
        assertEquals("4", Phone.text(activity, R.id.App_alarm_uplink_port));
        assertEquals("5", Phone.text(activity, R.id.Region));
        assertEquals("60", Phone.text(activity, R.id.Lora_data_store_period));
        assertEquals("7", Phone.text(activity, R.id.Lora_data_store_elements));
        assertEquals(3, ((Spinner) activity.findViewById(R.id.default_bitrate)).getSelectedItemPosition());
        assertTrue(Phone.checked(activity, R.id.Confirm_msg_on));
        assertTrue(Phone.checked(activity, R.id.loraType));
        assertTrue(writeEnabled());
    }

    @Test
    public void fieldChecksShowErrorsAndKeepWriteOff() {
        open(R.id.buttonLoraConfig);

        // Each invalid entry must put its own error on that field and keep button3 off. A
        // four-digit key falls short of the 32 characters that the message names.
        Phone.type(activity, R.id.Network_ID, ".");
        assertEquals(activity.getString(R.string.Fill_networkId), field(R.id.Network_ID).getError().toString());
        assertFalse(writeEnabled());
        Phone.type(activity, R.id.App_key, "0102");
        assertEquals(String.format(activity.getString(R.string.Not_Enough_characters_Should_be), 32), field(R.id.App_key).getError().toString());
        assertFalse(writeEnabled());
        Phone.type(activity, R.id.DevEUI, "00000000123456XY");
        assertEquals(activity.getString(R.string.It_is_not_hex), field(R.id.DevEUI).getError().toString());
        assertFalse(writeEnabled());
        Phone.type(activity, R.id.App_uplink_port, "1234");
        assertEquals(activity.getString(R.string.Too_large_value), field(R.id.App_uplink_port).getError().toString());
        assertFalse(writeEnabled());
        Phone.type(activity, R.id.Lora_data_store_elements, "123");
        assertEquals(activity.getString(R.string.Too_large_value), field(R.id.Lora_data_store_elements).getError().toString());
    }

    @Test
    public void regionFiveEnablesWriteAndAnyOtherShowsItsError() {
        open(R.id.buttonLoraConfig);

        Phone.type(activity, R.id.Region, "3");
        assertEquals(String.format(activity.getString(R.string.Lora_region_should_be), 5), field(R.id.Region).getError().toString());
        assertFalse(writeEnabled());
        // The error from "3" is cleared by hand, so the null check shows only that "5" sets no new
        // error, not that the screen clears old ones.
        field(R.id.Region).setError(null);
        Phone.type(activity, R.id.Region, "5");
        assertNull(field(R.id.Region).getError());
        assertTrue(writeEnabled());
    }

    @Test
    public void settingsWriteWithoutLoginIsRefused() {
        open(R.id.buttonLoraConfig);
        Phone.type(activity, R.id.Network_ID, "77");

        assertRefused(R.id.button3);
        // The tap gives the app a chance to write, and networkId still at 0 shows that nothing was
        // sent.
        meter.tap();
        assertEquals(0, meter.networkId);
    }

    @Test
    public void writtenSettingsReachTheMeterAndComeBack() throws Exception {
        Phone.logIn(activity, "admin", "admin123");
        open(R.id.buttonLoraConfig);
        Phone.type(activity, R.id.Network_ID, "77");
        Phone.type(activity, R.id.App_uplink_port, "12");
        Phone.type(activity, R.id.Dev_ADR, "0A1B2C3D");
        Phone.type(activity, R.id.AppEUI, "1122334455667788");

        Set<Thread> before = Phone.appThreads();
        Phone.click(activity, R.id.button3);
        LoraSettingsFragment screen = (LoraSettingsFragment) Phone.screen(activity);
        // This exact command sequence is queued before any tap, so adding, dropping or reordering
        // a command fails here.
        assertEquals(Arrays.asList(103, 40, 12, 13, 14, 15, 401), Phone.queued(screen.mLoyaltyCardReader));
        // With loseTagAfter at 0 the tag is lost: the reader thread ends with null and a toast
        // asks for another hold. Cancelling the progress dialog must let the reader threads end,
        // and the next tap still delivers the writes.
        meter.loseTagAfter = 0;
        assertNull(Phone.holdOnReaderThread(meter));
        assertEquals("Tag lost, hold the phone to the meter again", ShadowToast.getTextOfLatestToast());
        ShadowProgressDialog.getLatestDialog().cancel();
        assertTrue(Phone.threadsEnded(before));
        meter.tap();

        assertEquals(77, meter.networkId);
        assertEquals(12, meter.uplinkPort);
        // The address typed as 0A1B2C3D is stored with its bytes reversed, while the AppEUI keeps
        // the typed order.
        assertArrayEquals(new byte[]{0x3D, 0x2C, 0x1B, 0x0A}, meter.devAdr);
        assertArrayEquals(new byte[]{0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88}, meter.appEui);
        // The activity's cached radio parameters are updated too, and those are what the reopened
        // screen shows before any new read.
        assertEquals(77, activity.radioParamsData.loraNetworkID);

        activity.onBackPressed();
        Phone.idle();
        Phone.click(activity, R.id.buttonLoraConfig);
        assertEquals("77", Phone.text(activity, R.id.Network_ID));
        assertEquals("12", Phone.text(activity, R.id.App_uplink_port));

        readAgainAndOpen(R.id.buttonLoraConfig);
        assertEquals("77", Phone.text(activity, R.id.Network_ID));
        assertEquals("0A1B2C3D", Phone.text(activity, R.id.Dev_ADR));
        assertEquals("1122334455667788", Phone.text(activity, R.id.AppEUI));
    }

    @Test
    public void statusScreenShowsMacValuesStateAndJoin() {
        open(R.id.buttonLoraStatus);

        assertTrue(Phone.screen(activity) instanceof LoraStatus);
        // The expected texts are the simulated meter's defaults. The plain small_circle background
        // goes with the default join state; the next test gets the red one with joined = 0.
        assertEquals("14", Phone.text(activity, R.id.textView23));
        assertEquals("3000", Phone.text(activity, R.id.textView34));
        assertEquals("6000", Phone.text(activity, R.id.textView44));
        assertEquals("869525000", Phone.text(activity, R.id.textView50));
        assertEquals("2.15", Phone.text(activity, R.id.textView59));
        assertEquals("1800", Phone.text(activity, R.id.textView65));
        assertEquals(activity.getString(R.string.DEVICE_STATE_SLEEP), Phone.text(activity, R.id.textView63));
        assertEquals(R.drawable.small_circle, shadowOf(activity.findViewById(R.id.textView61).getBackground()).getCreatedFromResId());
    }

    @Test
    public void stateNamesFollowTheVersion() {
        // Version 0x0B with loraStatus 1 must name the START state, and joined = 0 turns the
        // indicator red.
        meter.version = 0x0B;
        meter.loraStatus = 1;
        meter.joined = 0;
        open(R.id.buttonLoraStatus);

        assertEquals(activity.getString(R.string.DEVICE_STATE_START), Phone.text(activity, R.id.textView63));
        assertEquals(R.drawable.small_circle_red, shadowOf(activity.findViewById(R.id.textView61).getBackground()).getCreatedFromResId());
    }

    @Test
    public void reInitNeedsLoginAndResetsTheStack() throws Exception {
        open(R.id.buttonLoraStatus);
        // Re-initialisation is refused before login. Back and idle return to the menu so the
        // status screen can be reopened once logged in.
        assertRefused(R.id.button8);
        activity.onBackPressed();
        Phone.idle();

        Phone.logIn(activity, "admin", "admin123");
        Phone.click(activity, R.id.buttonLoraStatus);
        Set<Thread> before = Phone.appThreads();
        Phone.click(activity, R.id.button8);
        // Re-init queues this exact sequence. The tap clears the meter's join flag, and the
        // progress dialog must close on its own before the threads are checked.
        assertEquals(Arrays.asList(103, 40, 41, 401), Phone.queued(((LoraStatus) Phone.screen(activity)).mLoyaltyCardReader));
        meter.tap();
        assertEquals(0, meter.joined);
        Phone.waitForProgressToClose();
        assertTrue(Phone.threadsEnded(before));

        readAgainAndOpen(R.id.buttonLoraStatus);
        assertEquals(activity.getString(R.string.DEVICE_STATE_INIT), Phone.text(activity, R.id.textView63));
        assertEquals("0", Phone.text(activity, R.id.textView65));

        // Pressing re-init again and leaving through the drawer before any tap must turn NFC
        // reader mode off.
        Phone.click(activity, R.id.button8);
        Phone.openFromDrawer(activity, R.id.nav_user_layout);
        assertFalse(inReaderMode());
    }

    @Test
    public void alarmSwitchesFollowTheMaskAndVersion() {
        meter.version = 0x0B;
        // With version 0x0B switch5 is hidden, so the mask is checked on switches 1 to 3 only.
        meter.alarmMask = 0x13;
        open(R.id.buttonLoraAlarms);

        assertTrue(Phone.checked(activity, R.id.switch1));
        assertTrue(Phone.checked(activity, R.id.switch2));
        assertFalse(Phone.checked(activity, R.id.switch3));
        assertFalse(Phone.shown(activity, R.id.switch5));
    }

    @Test
    public void alarmWriteNeedsLoginAndReachesTheMeter() throws Exception {
        open(R.id.buttonLoraAlarms);
        // switch3 starts on with the default mask, so clearing it is a real change.
        assertTrue(Phone.checked(activity, R.id.switch3));
        assertRefused(R.id.button9);
        activity.onBackPressed();
        Phone.idle();

        Phone.logIn(activity, "admin", "admin123");
        Phone.click(activity, R.id.buttonLoraAlarms);
        Phone.setChecked(activity, R.id.switch3, false);
        Phone.setChecked(activity, R.id.switch5, true);
        Set<Thread> before = Phone.appThreads();
        Phone.click(activity, R.id.button9);
        assertEquals(Arrays.asList(103, 40, 45, 401), Phone.queued(((LoraAlarmFlags) Phone.screen(activity)).mLoyaltyCardReader));
        meter.tap();
        // Turning switch3 off and switch5 on must leave the meter with mask 0x11 after the tap.
        assertEquals(0x11, meter.alarmMask);
        Phone.waitForProgressToClose();
        assertTrue(Phone.threadsEnded(before));

        readAgainAndOpen(R.id.buttonLoraAlarms);
        assertTrue(Phone.checked(activity, R.id.switch5));
        assertFalse(Phone.checked(activity, R.id.switch3));

        // As with re-init, a pending alarm write abandoned through the drawer must leave reader
        // mode off.
        Phone.click(activity, R.id.button9);
        Phone.openFromDrawer(activity, R.id.nav_user_layout);
        assertFalse(inReaderMode());
    }
}
