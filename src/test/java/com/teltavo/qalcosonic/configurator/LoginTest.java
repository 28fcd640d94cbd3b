/*
 * Walks through login, logout and the user screen in MainActivity, with the Phone.SignIn rule in
 * place for every test. Phone.logIn signs in from the UI. The tests then read the activity's
 * logedUser and permissionLevel, the options menu, which drawer items are visible, and the alert
 * dialog that a failed login raises.
 */
package com.teltavo.qalcosonic.configurator;

import android.app.AlertDialog;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Rule
    public final Phone.SignIn signIn = new Phone.SignIn();
    private MainActivity activity;

    @Before
    public void start() {
        activity = Phone.start();
    }

    private Menu drawer() {
        return ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
    }

    /**
     * The drawer is opened before openFromDrawer picks the item, and the login test then checks
     * that picking closed it.
     */
    private void select(int item) {
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(android.view.Gravity.START);
        Phone.openFromDrawer(activity, item);
    }

    @Test
    public void goodLoginChangesMenusAndShowsTheReadAgain() throws Exception {
        // Tapping a meter before login means the activity has read data, so after login it lands
        // on FirstFragment. roleWithoutAppRightsGivesNoWritePermission skips the tap and stays on
        // StarterPage.
        new SimulatedMeter().tap();
        select(R.id.nav_login_layout);
        assertTrue(Phone.screen(activity) instanceof LoginFragment);
        assertFalse(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(android.view.Gravity.START));

        Phone.logIn(activity, "admin", "admin123");

        assertEquals("admin", activity.logedUser.getUserName());
        // The admin account gets level 1, and the login item gives way to the user and logout
        // items.
        assertEquals(1, activity.permissionLevel);
        assertEquals("User", shadowOf(activity).getOptionsMenu().getItem(0).getTitle());
        assertTrue(drawer().findItem(R.id.nav_user_layout).isVisible());
        assertTrue(drawer().findItem(R.id.nav_logout_layout).isVisible());
        assertFalse(drawer().findItem(R.id.nav_login_layout).isVisible());
        assertTrue(Phone.screen(activity) instanceof FirstFragment);
    }

    @Test
    public void backAfterLoginAsksToExit() throws Exception {
        new SimulatedMeter().tap();
        Phone.logIn(activity, "admin", "admin123");

        // After login the back stack holds only FirstFragment, so back asks whether to exit
        // instead of returning to the login screen.
        activity.onBackPressed();

        assertTrue(Phone.screen(activity) instanceof FirstFragment);
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
        assertEquals(activity.getString(R.string.Exit_Application),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void roleWithoutAppRightsGivesNoWritePermission() throws Exception {
        Phone.logIn(activity, "reader", "reader123");

        assertEquals("reader", activity.logedUser.getUserName());
        // reader signs in but gets level 0, and with no meter tapped the start page stays.
        assertEquals(0, activity.permissionLevel);
        assertTrue(Phone.screen(activity) instanceof StarterPage);
    }

    @Test
    public void wrongPasswordShowsTheServerText() throws Exception {
        Phone.logIn(activity, "admin", "nope");

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Login error", shadowOf(dialog).getTitle().toString());
        // Both texts come from the server's refusal. A failed login leaves no user and level 0.
        assertEquals("Wrong user name or password", shadowOf(dialog).getMessage().toString());
        assertNull(activity.logedUser);
        assertEquals(0, activity.permissionLevel);
    }

    @Test
    public void unreachableServerShowsALoginError() throws Exception {
        // Binding port 0 and closing the socket gives a local port with nothing listening, so the
        // request that webApi.baseUrl points there fails to connect.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        System.setProperty("webApi.baseUrl", "http://127.0.0.1:" + closed.getLocalPort() + "/api/");

        Phone.logIn(activity, "admin", "admin123");

        assertEquals("Login error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(activity.logedUser);
    }

    @Test
    public void userScreenShowsNameAndRoles() throws Exception {
        Phone.logIn(activity, "admin", "admin123");

        select(R.id.nav_user_layout);

        assertTrue(Phone.screen(activity) instanceof UserFragment);
        assertEquals("admin", Phone.text(activity, R.id.userNameText));
        // Matches the ", " join done in UserFragment.
        assertEquals("APP_ADMIN, APP_USER", Phone.text(activity, R.id.userRolesText));
    }

    @Test
    public void logoutForgetsTheUser() throws Exception {
        Phone.logIn(activity, "admin", "admin123");

        select(R.id.nav_logout_layout);

        // Logout clears the user and the level and restores the drawer's logged-out items.
        assertNull(activity.logedUser);
        assertEquals(0, activity.permissionLevel);
        assertTrue(drawer().findItem(R.id.nav_login_layout).isVisible());
        assertFalse(drawer().findItem(R.id.nav_user_layout).isVisible());
        assertFalse(drawer().findItem(R.id.nav_logout_layout).isVisible());
    }
}
