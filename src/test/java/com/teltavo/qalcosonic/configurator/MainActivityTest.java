/*
 * Checks the first screen of a freshly built MainActivity with no Phone helpers and no login: the
 * tap prompt and the logged-out drawer.
 */
package com.teltavo.qalcosonic.configurator;

import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void opensWithTapPromptAndLoginInDrawer() {
        // setup() takes the activity through create, start and resume, so the views checked below
        // exist.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        TextView prompt = activity.findViewById(R.id.textView19);
        assertEquals(activity.getString(R.string.Tap_phone), prompt.getText().toString());
        Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        // Before any login only the login item is visible; LoginTest checks the reverse after
        // signing in.
        assertTrue(drawer.findItem(R.id.nav_login_layout).isVisible());
        assertFalse(drawer.findItem(R.id.nav_user_layout).isVisible());
        assertFalse(drawer.findItem(R.id.nav_logout_layout).isVisible());
    }
}
