package com.teltavo.qalcosonic.configurator;

import android.app.Application;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;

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
     * Starts the sign-in stand-in on a free port and points the app at it.
     */
    static SignInServer startSignIn() throws IOException {
        SignInServer server = new SignInServer(0, SignInServer.load("stubs/users.properties"));
        System.setProperty("webApi.baseUrl", server.baseUrl());
        return server;
    }

    static void stopSignIn(SignInServer server) {
        System.clearProperty("webApi.baseUrl");
        server.stop();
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

    static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * Logs in through the drawer's login screen and waits for the sign-in server's answer.
     */
    static void logIn(MainActivity activity, String user, String password) throws InterruptedException {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_login_layout, 0);
        Phone.idle();
        ((EditText) activity.findViewById(R.id.loginUserName)).setText(user);
        ((EditText) activity.findViewById(R.id.loginPassword)).setText(password);
        Object dialog = ShadowAlertDialog.getLatestAlertDialog();
        Phone.click(activity, R.id.loginButton);
        for (int i = 0; i < 250 && activity.logedUser == null && ShadowAlertDialog.getLatestAlertDialog() == dialog; i++) {
            Thread.sleep(20);
            Phone.idle();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
