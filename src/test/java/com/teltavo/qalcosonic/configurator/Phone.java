package com.teltavo.qalcosonic.configurator;

import android.app.AlertDialog;
import android.app.Application;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProgressDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts MainActivity on a phone with NFC switched on, and reads what the screen shows.
 */
class Phone {
    static MainActivity start() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Runs the sign-in stand-in on a free port for one test, with the app pointed at it.
     */
    static class SignIn extends ExternalResource {
        private SignInServer server;

        @Override
        protected void before() throws IOException {
            server = new SignInServer(0, SignInServer.load("stubs/users.properties"));
            System.setProperty("webApi.baseUrl", server.baseUrl());
        }

        @Override
        protected void after() {
            System.clearProperty("webApi.baseUrl");
            server.stop();
        }
    }

    static Fragment screen(MainActivity activity) {
        idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static boolean shown(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static boolean checked(MainActivity activity, int id) {
        return ((CompoundButton) activity.findViewById(id)).isChecked();
    }

    static void setChecked(MainActivity activity, int id, boolean checked) {
        ((CompoundButton) activity.findViewById(id)).setChecked(checked);
    }

    static void type(MainActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * The codes of the commands the reader has queued, in order.
     */
    static List<Integer> queued(LoyaltyCardReader reader) {
        List<Integer> codes = new ArrayList<>();
        for (CommandToSend command : reader.commandList) {
            codes.add(command.commandCode);
        }
        return codes;
    }

    /**
     * Goes back to the first screen, asks for a new read and holds the meter to the phone.
     */
    static void readAgain(MainActivity activity, SimulatedMeter meter) {
        activity.onBackPressed();
        idle();
        click(activity, R.id.buttonVolume);
        meter.tap();
    }

    static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * Opens a screen from the drawer.
     */
    static void openFromDrawer(MainActivity activity, int item) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        idle();
    }

    /**
     * Logs in through the drawer's login screen and waits for the sign-in server's answer.
     */
    static void logIn(MainActivity activity, String user, String password) throws InterruptedException {
        openFromDrawer(activity, R.id.nav_login_layout);
        ((EditText) activity.findViewById(R.id.loginUserName)).setText(user);
        ((EditText) activity.findViewById(R.id.loginPassword)).setText(password);
        Object dialog = ShadowAlertDialog.getLatestAlertDialog();
        Phone.click(activity, R.id.loginButton);
        for (int i = 0; i < 250 && activity.logedUser == null && ShadowAlertDialog.getLatestAlertDialog() == dialog; i++) {
            Thread.sleep(20);
            Phone.idle();
        }
    }

    /**
     * Holds the meter to the phone on a thread of its own, as the phone's NFC service does, and
     * returns what that thread threw, or null.
     */
    static Throwable holdOnReaderThread(SimulatedMeter meter) throws InterruptedException {
        Throwable[] failure = new Throwable[1];
        Thread reader = new Thread(meter::hold);
        reader.setUncaughtExceptionHandler((thread, e) -> failure[0] = e);
        reader.start();
        reader.join();
        idle();
        return failure[0];
    }

    /**
     * Waits two seconds at most for the latest progress dialog to close.
     */
    static void waitForProgressToClose() throws InterruptedException {
        AlertDialog progress = (AlertDialog) ShadowProgressDialog.getLatestDialog();
        for (int i = 0; i < 100 && progress.isShowing(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertFalse(progress.isShowing());
    }

    /**
     * The threads that are running the app's own code now.
     */
    static Set<Thread> appThreads() {
        Set<Thread> threads = new HashSet<>();
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().startsWith(MainActivity.class.getPackage().getName() + ".")) {
                    threads.add(thread.getKey());
                }
            }
        }
        return threads;
    }

    /**
     * Waits a second at most for the app's threads that were not running before to end.
     */
    static boolean threadsEnded(Set<Thread> before) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            Set<Thread> started = appThreads();
            started.removeAll(before);
            if (started.isEmpty()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
