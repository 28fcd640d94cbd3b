package com.teltavo.qalcosonic.configurator;

import android.app.Application;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app on Robolectric, the host that stands in for a phone here, and prints what the
 * screen shows, then holds the simulated meter of stubs/meter.properties to the phone once and
 * prints the screen again. Not a test: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        print(activity);

        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream("stubs/meter.properties")) {
            properties.load(in);
        }
        new SimulatedMeter(properties).tap();
        print(activity);
    }

    static void print(MainActivity activity) {
        shadowOf(activity.getMainLooper()).idle();
        System.out.println("== " + activity.getTitle());
        printTexts(activity.findViewById(R.id.content_frame));
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
