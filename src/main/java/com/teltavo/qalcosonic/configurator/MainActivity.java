/*
 * Hosts every screen in one content frame and switches between fragment instances kept in fields.
 * Fragments report what they read from the meter through callbacks (setDeviceInfo, setDeviceData,
 * onRadioConfig, starterReadFinished), which fill the shared dInfo, dataInfo and radioParamsData
 * that later screens receive. Button handlers wired from layouts copy values from a fragment's
 * views into its reader's rParamsToSend, queue CommandToSend entries on that reader's commandList,
 * and ask the user to tap the phone to the meter. Write handlers are gated by permissionLevel,
 * which becomes 1 only after Controller reports a login whose roles match; some handlers also
 * accept devices found by isInList. Login state also decides which drawer and toolbar items are
 * shown.
 */
package com.teltavo.qalcosonic.configurator;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import com.teltavo.qalcosonic.configurator.webApi.Controller;
import com.teltavo.qalcosonic.configurator.webApi.User;
import com.teltavo.qalcosonic.configurator.webApi.UserInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

/**
 * Implements the listener interfaces of the start page, the two radio settings fragments and the
 * login Controller, so those objects call back into this activity with read results and login
 * outcomes.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        StarterPage.OnRadioInfoListener,SecondFragment.OnRadioInfoListener, LoraSettingsFragment.OnRadioInfoListener, Controller.OnLoginListener {
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL = 1;
    /**
     * Filled by hideItem on each call; onCreate's local variable of the same name does not set it.
     */
    private NavigationView navigationView;
    /**
     * Captured in onCreateOptionsMenu. onLoginSuccess dereferences it, so the options menu must
     * already exist when a login completes.
     */
    private Menu menu;
    /**
     * Passed to requestPermissions in requestPermission and matched again in
     * onRequestPermissionsResult.
     */
    private final static int PERMISSION_REQUEST_CODE = 1;

    Resources.Theme theme;


    /**
     * Null means logged out. onLoginSuccess sets it and the logout drawer entry clears it;
     * onPrepareOptionsMenu and onOptionsItemSelected both test it.
     */
    UserInfo logedUser = null;
    Controller controller = new Controller();
    /**
     * Holds 0 or 1. Only 1 unlocks the write handlers, and only the logout entry resets it to 0.
     */
    int permissionLevel = 0;
    /**
     * Role names compared against the logged-in user's roles. onLoginSuccess appends to the list
     * on every call.
     */
    List<String> roles = new ArrayList<>();

    List<CommandToSend> commandList = new ArrayList<>();

    /**
     * Each fragment is created once with the activity and reused by every transaction, so its
     * fields keep their state between visits. Only secondFragment is replaced, by getRadioParams.
     */
    StarterPage starterPage = new StarterPage();
    FirstFragment firstFragment = new FirstFragment();
    SecondFragment secondFragment = new SecondFragment();
    HistoryFragment histFragment = new HistoryFragment();
    LoraSettingsFragment lSettingsFragment = new LoraSettingsFragment();
    LoginFragment loginFragment = new LoginFragment();
    UserFragment userFragment = new UserFragment();
    LoraStatus lStatus = new LoraStatus();
    LoraAlarmFlags lAlarms = new LoraAlarmFlags();

    /**
     * Latest radio configuration reported through onRadioConfig. It is handed to fragments before
     * they are shown, and writeLoraAlarms sends this same object.
     */
    RadioConfigParams radioParamsData = new RadioConfigParams();
    /**
     * Device identity from setDeviceInfo. m_deviceId feeds the isInList gate and m_Version picks
     * the command sequences.
     */
    DeviceInfo dInfo = new DeviceInfo();
    /**
     * Meter reading from setDeviceData. onLoginSuccess uses its volume to choose the screen to
     * show.
     */
    MBusFlow5 dataInfo = new MBusFlow5();

    boolean onStart = true;

    HelperForCommunication helpers = new HelperForCommunication();

    int tableUsed = 0;

    @Override
    public void onRadioConfig(RadioConfigParams radioParams){
        // Keeps the object passed in, not a copy. Changes made later through a reader's
        // rParamsToSend that points at it also show up here.
        this.radioParamsData = radioParams;
    }


    @Override
    public void onLoginSuccess(UserInfo user) {
        // Appended on every successful login. checkUserPermissions needs just one of these names
        // in the user's roles.
        roles.add("APP_ADMIN");
        roles.add("APP_USER");
        logedUser =user;

        // Must follow the assignment to logedUser, because checkUserPermissions does nothing while
        // it is null.
        checkUserPermissions();


        // Turns the first toolbar item into the user entry. onOptionsItemSelected opens
        // UserFragment by matching this "User" title.
        menu.getItem(0).setIcon(ContextCompat.getDrawable(this, R.drawable.ic_iconfinder_about_4092564));
        menu.getItem(0).setTitle("User");
        menu.findItem(R.id.menu_item).setEnabled(true);
        // true shows the user and logout drawer entries and hides login.
        hideItem(true);

        FragmentTransaction transaction =getSupportFragmentManager().beginTransaction();
        // A non-negative volume is taken to mean meter data was already read, so the reading
        // screen is shown. Otherwise onBackPressed pops the login screen and the transaction is
        // committed with no operation in it.
        if(dataInfo.volume>=0) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            // Pops every entry above the first one; flag 0 keeps that first entry.
            // getBackStackEntryAt(0) needs at least one entry, which onCreate's initial
            // transaction supplies.
            fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(0).getId(), 0);
            transaction.replace(R.id.content_frame, firstFragment,"firstFragment");
            // Gives the fragment the stored reading, the device info and the firmware number held
            // by the start page's reader.
            firstFragment.setData(dataInfo,dInfo,starterPage.mLoyaltyCardReader.e1Firmware);
        }
        else onBackPressed();

        transaction.commit();

    }

    @Override
    public void onLoginError(int statusCode, String msg){
        // First pops the login screen, when more than one entry is stacked, so the error dialog
        // appears over the previous screen.
        onBackPressed();
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle("Login error");

        // Both buttons only close the dialog; the message comes straight from the login
        // controller.
        alertDialogBuilder
                .setMessage(msg)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }})
                .setNegativeButton(android.R.string.no, null)
                .setIcon(android.R.drawable.ic_dialog_alert).show();
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        theme = getTheme();

        // Rebuilds the locale from the default language code alone, so a region part such as the
        // country is dropped. This runs before setContentView so the layout inflates with the
        // updated configuration.
        Locale locale = new Locale(Locale.getDefault().getLanguage());
        Configuration config = getBaseContext().getResources().getConfiguration();
        //Set the locale to the new value.
        config.locale = locale;
        //Update the config.
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        // The title stays until setDeviceInfo or getVolume replaces it.
        setTitle("Northwind Meters");

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // The toggle ties the drawer to the toolbar's home button, and syncState draws the
        // indicator for the drawer's current open or closed state.
        drawer.addDrawerListener(toggle);

        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        // Drawer clicks go to onNavigationItemSelected.
        navigationView.setNavigationItemSelectedListener(this);

        // Empty on a fresh start, because the back stack is still empty. After recreation, the tag
        // of a restored fragment picks which fragment field is shown again.
        String callerTag = getCallerFragment();

        FragmentTransaction transaction =getSupportFragmentManager().beginTransaction();
        // Every branch pushes onto the back stack, so after onCreate at least one entry exists;
        // onBackPressed and onLoginSuccess rely on that. Unknown or empty tags fall to the start
        // page.
        switch (callerTag){
            case "starterPage":
                transaction.replace(R.id.content_frame, starterPage,"starterPage");
                transaction.addToBackStack(null);
                transaction.commit();
                break;
            case "secondFragment":
                // On recreation radioParamsData is the freshly built default object, not values
                // read before the restart.
                secondFragment.setRadioConfigData(radioParamsData);
                    transaction.replace(R.id.content_frame, secondFragment,"secondFragment");
                transaction.addToBackStack(null);
                transaction.commit();
                break;
            case "firstFragment":
                transaction.replace(R.id.content_frame, firstFragment,"firstFragment");
                transaction.addToBackStack(null);
                transaction.commit();
                break;
            case "histFragment":
                transaction.replace(R.id.content_frame, histFragment,"histFragment");
                transaction.addToBackStack(null);
                transaction.commit();
                break;
            case "lSettingsFragment":
                lSettingsFragment.setRadioConfigData(radioParamsData);
                transaction.replace(R.id.content_frame, lSettingsFragment,"lSettingsFragment");
                transaction.addToBackStack(null);
                transaction.commit();
                break;
            case "lStatus":
                // The status screen also needs the start page reader's MAC parameters and the
                // current device info.
                lStatus.setRadioConfigData(radioParamsData,starterPage.loraMacParams,dInfo);
                transaction.replace(R.id.content_frame, lStatus,"lStatus");
                transaction.addToBackStack(null);
                transaction.commit();
                break;
            default:
                transaction.replace(R.id.content_frame, starterPage,"starterPage");
                transaction.addToBackStack(null);
                transaction.commit();
        }



        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0){
        }


        // Starts in the logged-out layout: only the login entry of the drawer is visible.
        hideItem(false);

    }

    private  String getCallerFragment(){
        FragmentManager fm = getSupportFragmentManager();
        // With no back stack entries it returns the empty string, which onCreate routes to the
        // default case.
        int count = fm.getBackStackEntryCount();

        if(count > 0){
            // Uses the tag of the first fragment the manager lists, which matches a case in
            // onCreate only if it was added with one of those tags.
            String tag = fm.getFragments().get(0).getTag();
            return tag;
        }

        return "";
    }

    @Override
    public void onBackPressed() {



        FragmentManager fragmentManager = getSupportFragmentManager();

        // Pops only while more than one entry remains, so the entry pushed in onCreate is never
        // popped here. At one entry or none, the exit confirmation appears instead.
        if(fragmentManager.getBackStackEntryCount() > 1){
            fragmentManager.popBackStack();
        }
        else{

            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(R.string.Exit_Application);
            // Not cancelable, so only the two buttons close the dialog.
            alertDialogBuilder.setMessage(R.string.Click_yes_to_exit).setCancelable(false).setPositiveButton(R.string.Yes,new DialogInterface.OnClickListener()   {
                @Override public void onClick(DialogInterface dialog,int id) {
                    // Yes moves the task to the back, then kills the process and exits the VM, so
                    // no later lifecycle code runs.
                    MainActivity.this.moveTaskToBack(true);
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(1);
                }
            })

                    .setNegativeButton(R.string.No,new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog,int id) {
                            // No just dismisses the dialog and leaves the current screen in place.
                            dialog.cancel();
                        }
                    });

            final AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();

        }



    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.

        getMenuInflater().inflate(R.menu.main_menu, menu);
        // Kept so onLoginSuccess can change item 0 and enable menu_item later.
        this.menu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        FragmentTransaction transaction =getSupportFragmentManager().beginTransaction();
        // Matches the title set in onLoginSuccess. With no logged-in user it returns before
        // commit, so the replace never runs.
        if(item.getTitle()=="User"){
            transaction.replace(R.id.content_frame, userFragment);
            if(logedUser==null)return true; //none user
            userFragment.setUserInfo(logedUser);
        }
        // For any other item the transaction holds no operation, yet it is still committed with a
        // back stack entry.
        transaction.addToBackStack(null);
        transaction.commit();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }



        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        // Runs each time the menu is prepared, so menu_item stays enabled only while a user is
        // logged in.
        menu.findItem(R.id.menu_item).setEnabled(logedUser != null);
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Login and user entries swap the content screen. Logout clears the user and the
        // permission level and keeps the current screen.
        switch (item.getItemId()) {
            case R.id.nav_login_layout:
                transaction.replace(R.id.content_frame, loginFragment, "loginFragment");
                break;
            case R.id.nav_user_layout:
                // Passes logedUser as it stands, null included, since this entry is only visible
                // after login.
                userFragment.setUserInfo(logedUser);
                transaction.replace(R.id.content_frame, userFragment, "userFragment");
                break;
            case R.id.nav_logout_layout:
                logedUser = null;
                permissionLevel = 0;
                hideItem(false);
                // Nulling the transaction skips the commit below, so logout adds no back stack
                // entry.
                transaction = null;
                break;
            default:
                // Unknown ids return false and leave the drawer open.
                return false;
        }
        if (transaction != null) {
            transaction.addToBackStack(null);
            transaction.commit();
        }
        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
        return true;
    }
    /**
     * true gives the logged-in layout (user and logout shown, login hidden); false gives the
     * reverse. It also stores the view in the field.
     */
    private void hideItem(boolean visible)
    {
        navigationView = findViewById(R.id.nav_view);
        Menu nav_Menu = navigationView.getMenu();
        nav_Menu.findItem(R.id.nav_user_layout).setVisible(visible);
        nav_Menu.findItem(R.id.nav_login_layout).setVisible(!visible);
        nav_Menu.findItem(R.id.nav_logout_layout).setVisible(visible);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Only the code used by requestPermission is handled here.
            case PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {

                }
                break;
        }
    }
    private boolean checkPermission() {
        // Checks the permission's current grant state through the application context.
        int result = ContextCompat.checkSelfPermission(getApplicationContext(), WRITE_EXTERNAL_STORAGE);

        return result == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermission() {

        // When the system reports that a rationale should be shown, the user has denied the
        // permission before, so only a toast appears and no request is made. Otherwise the system
        // prompt is requested with PERMISSION_REQUEST_CODE.
        if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, WRITE_EXTERNAL_STORAGE)) {

            Toast.makeText(getApplicationContext(), "Write external storage denied by user", Toast.LENGTH_LONG).show();

        } else {

            ActivityCompat.requestPermissions(MainActivity.this, new String[]{WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
        }
    }
    public void getDate(View view){
        // Only appends to the reading screen reader's queue; earlier entries stay in it.
        firstFragment.mLoyaltyCardReader.commandList.add(new CommandToSend("getDate", 1));

    }

    public void writeRadioConfiguration(View v){
        // Either check suffices: permission level 1 from login, or the last read device id found
        // by isInList.
        if(permissionLevel !=1 && !isInList(dInfo.m_deviceId)){
            showNoPermissions();
        }
        else {
            Toast.makeText(this, getString(R.string.Tap_phone_to_meter_to_write), Toast.LENGTH_LONG).show();
            // The assignment makes rParamsToSend the fragment's own radioConfigParams object, so
            // every field set below also changes secondFragment.radioConfigParams, mode included,
            // which is reset to 0 and rebuilt.
            secondFragment.mLoyaltyCardReader.rParamsToSend =secondFragment.radioConfigParams;
            secondFragment.mLoyaltyCardReader.rParamsToSend.mode=0;
            // Mode is the sum of weights of enabled, checked boxes: T1 adds 1, S1 adds 4, LoRa
            // adds 16. For example, T1 and LoRa give 1 + 16 = 17, and S1 alone gives 4.
            if(secondFragment.checkboxT1.isChecked() && secondFragment.checkboxT1.isEnabled()) secondFragment.mLoyaltyCardReader.rParamsToSend.mode = secondFragment.mLoyaltyCardReader.rParamsToSend.mode + 1;
            if(secondFragment.checkboxS1.isChecked() && secondFragment.checkboxS1.isEnabled()) secondFragment.mLoyaltyCardReader.rParamsToSend.mode = secondFragment.mLoyaltyCardReader.rParamsToSend.mode + 4;
            if(secondFragment.checkboxLora.isChecked() && secondFragment.checkboxLora.isEnabled()) secondFragment.mLoyaltyCardReader.rParamsToSend.mode = secondFragment.mLoyaltyCardReader.rParamsToSend.mode + 16;
            // A non-numeric field shows the toast and returns before any command is queued. Fields
            // assigned before the failing parse, and mode, already hold their new values.
            try {
                secondFragment.mLoyaltyCardReader.rParamsToSend.sendInterval = Integer.parseInt(secondFragment.eTextInterval.getText().toString());
                secondFragment.mLoyaltyCardReader.rParamsToSend.startHour=Integer.parseInt(secondFragment.eTextStartHour.getText().toString());
                secondFragment.mLoyaltyCardReader.rParamsToSend.stopHour=Integer.parseInt(secondFragment.eTextStopHour.getText().toString());
                secondFragment.mLoyaltyCardReader.rParamsToSend.aesEnable = secondFragment.aesKey_switch.isChecked() ? (byte)1 : 0;
                secondFragment.mLoyaltyCardReader.rParamsToSend.aesKey=helpers.hexStringToByteArray(secondFragment.aeskey.getText().toString());
                secondFragment.mLoyaltyCardReader.rParamsToSend.loraAppTXDutyCycle= Integer.parseInt(secondFragment.loraSendingPeriod.getText().toString());
            } catch (NumberFormatException e) {
                Toast.makeText(this, getString(R.string.It_is_not_int), Toast.LENGTH_LONG).show();
                return;
            }

            // Each checked switch ORs in its own bit. For example, switch1 and switch3 give 0x01 |
            // 0x04 = 0x05, and switch_yearlyData alone gives 0x100000.
            int Radio_Param_Mask=0;
            if(secondFragment.switch1.isChecked())  Radio_Param_Mask = Radio_Param_Mask | 0x01;
            if(secondFragment.switch2.isChecked())  Radio_Param_Mask = Radio_Param_Mask | 0x02;
            if(secondFragment.switch3.isChecked())  Radio_Param_Mask = Radio_Param_Mask | 0x04;
            if(secondFragment.switch4.isChecked())  Radio_Param_Mask = Radio_Param_Mask | 0x08;
            if(secondFragment.switch5.isChecked())  Radio_Param_Mask = Radio_Param_Mask | 0x10;
            if(secondFragment.switch6.isChecked())  Radio_Param_Mask = Radio_Param_Mask | 0x20;
            if(secondFragment.switch7.isChecked())  Radio_Param_Mask = Radio_Param_Mask | 0x40;
            if(secondFragment.switch8.isChecked())  Radio_Param_Mask = Radio_Param_Mask | 0x80;
            if(secondFragment.switch9.isChecked())  Radio_Param_Mask = Radio_Param_Mask | 0x100;
            if(secondFragment.switch10.isChecked())  Radio_Param_Mask = Radio_Param_Mask | 0x200;
            if(secondFragment.switch_battery.isChecked())  Radio_Param_Mask = Radio_Param_Mask | 0x800;
            if(secondFragment.switch_res3.isChecked())  Radio_Param_Mask = Radio_Param_Mask | 0x1000;
            if(secondFragment.switch_res4.isChecked())  Radio_Param_Mask = Radio_Param_Mask | 0x2000;
            if(secondFragment.switch_res5.isChecked())  Radio_Param_Mask = Radio_Param_Mask | 0x4000;
            if(secondFragment.switch_res6.isChecked())  Radio_Param_Mask = Radio_Param_Mask | 0x8000;
            if(secondFragment.switch_coolEnergy.isChecked())  Radio_Param_Mask = Radio_Param_Mask | 0x10000;
            if(secondFragment.switch_pulseInput.isChecked())  Radio_Param_Mask = Radio_Param_Mask | 0x20000;
            if(secondFragment.switch_power.isChecked())  Radio_Param_Mask = Radio_Param_Mask | 0x40000;
            if(secondFragment.switch_cutEnergy.isChecked())  Radio_Param_Mask = Radio_Param_Mask | 0x80000;
            if(secondFragment.switch_yearlyData.isChecked())  Radio_Param_Mask = Radio_Param_Mask | 0x100000;
            secondFragment.mLoyaltyCardReader.rParamsToSend.paramMask= Radio_Param_Mask ;

            //Parametry miesięczne
            int Active_Month_Mask=0;
            // Twelve switches, switch11 to switch22, map in order to bits 0x01 to 0x800. For
            // example, switch11 and switch22 give 0x801.
            if(secondFragment.switch11.isChecked())  Active_Month_Mask = Active_Month_Mask | 0x01;
            if(secondFragment.switch12.isChecked())  Active_Month_Mask = Active_Month_Mask | 0x02;
            if(secondFragment.switch13.isChecked())  Active_Month_Mask = Active_Month_Mask | 0x04;
            if(secondFragment.switch14.isChecked())  Active_Month_Mask = Active_Month_Mask | 0x08;
            if(secondFragment.switch15.isChecked())  Active_Month_Mask = Active_Month_Mask | 0x10;
            if(secondFragment.switch16.isChecked())  Active_Month_Mask = Active_Month_Mask | 0x20;
            if(secondFragment.switch17.isChecked())  Active_Month_Mask = Active_Month_Mask | 0x40;
            if(secondFragment.switch18.isChecked())  Active_Month_Mask = Active_Month_Mask | 0x80;
            if(secondFragment.switch19.isChecked())  Active_Month_Mask = Active_Month_Mask | 0x100;
            if(secondFragment.switch20.isChecked())  Active_Month_Mask = Active_Month_Mask | 0x200;
            if(secondFragment.switch21.isChecked())  Active_Month_Mask = Active_Month_Mask | 0x400;
            if(secondFragment.switch22.isChecked())  Active_Month_Mask = Active_Month_Mask | 0x800;
            secondFragment.mLoyaltyCardReader.rParamsToSend.activeMonthMask= Active_Month_Mask ;

            int Active_Weekday_Mask=0;
            // Seven switches, switch31 to switch37, map in order to bits 0x01 to 0x40. For
            // example, switch31 and switch37 give 0x41, which is 65.
            if(secondFragment.switch31.isChecked())  Active_Weekday_Mask = Active_Weekday_Mask | 0x01;
            if(secondFragment.switch32.isChecked())  Active_Weekday_Mask = Active_Weekday_Mask | 0x02;
            if(secondFragment.switch33.isChecked())  Active_Weekday_Mask = Active_Weekday_Mask | 0x04;
            if(secondFragment.switch34.isChecked())  Active_Weekday_Mask = Active_Weekday_Mask | 0x08;
            if(secondFragment.switch35.isChecked())  Active_Weekday_Mask = Active_Weekday_Mask | 0x10;
            if(secondFragment.switch36.isChecked())  Active_Weekday_Mask = Active_Weekday_Mask | 0x20;
            if(secondFragment.switch37.isChecked())  Active_Weekday_Mask = Active_Weekday_Mask | 0x40;

            secondFragment.mLoyaltyCardReader.rParamsToSend.activeWeekDayMask= Active_Weekday_Mask ;

            // Parsed outside the try above, so a non-numeric value here throws instead of showing
            // the toast.
            secondFragment.mLoyaltyCardReader.rParamsToSend.loraArchivePeriod=Integer.parseInt(secondFragment.textView_dataPeriodValue.getText().toString());

            // Device version 10 is checked before the firmware number, so it wins whatever the
            // firmware is. Entries are queued in the order the reader receives them in its list.
            if(dInfo.m_Version==10){
                secondFragment.mLoyaltyCardReader.commandList.add(new CommandToSend("getDeviceNb", 103));
                secondFragment.mLoyaltyCardReader.commandList.add(new CommandToSend("set test mode", 40));
                secondFragment.mLoyaltyCardReader.commandList.add(new CommandToSend("on/off radio active", 43));
                secondFragment.mLoyaltyCardReader.commandList.add(new CommandToSend("writeLoraParams2", 14));
                secondFragment.mLoyaltyCardReader.commandList.add(new CommandToSend("writeRadioConfiguration", 11));

                // Reads the shared object, so it sees the mode computed above. That mode is 4 only
                // when S1 is the only enabled, checked box.
                if(secondFragment.radioConfigParams.mode==4) {
                    secondFragment.mLoyaltyCardReader.commandList.add(new CommandToSend("setS1Connection", 44));
                }
                secondFragment.mLoyaltyCardReader.commandList.add(new CommandToSend("turn off test mode", 401));
            }
            else if (starterPage.mLoyaltyCardReader.e1Firmware >= 300 && starterPage.mLoyaltyCardReader.e1Firmware < 400) {
                secondFragment.mLoyaltyCardReader.commandList.add(new CommandToSend("getDeviceNb", 103));
                secondFragment.mLoyaltyCardReader.commandList.add(new CommandToSend("on/off radio active", 43));
                secondFragment.mLoyaltyCardReader.commandList.add(new CommandToSend("writeAesKey", 121));
                secondFragment.mLoyaltyCardReader.commandList.add(new CommandToSend("writeLoraParams2", 14));
                secondFragment.mLoyaltyCardReader.commandList.add(new CommandToSend("writeRadioConfiguration", 111));

                secondFragment.mLoyaltyCardReader.commandList.add(new CommandToSend("radioReset1", 50));
                if (secondFragment.radioConfigParams.mode == 4) {
                    secondFragment.mLoyaltyCardReader.commandList.add(new CommandToSend("radioReset1", 54));
                } else {
                    secondFragment.mLoyaltyCardReader.commandList.add(new CommandToSend("radioReset1", 51));
                }
                secondFragment.mLoyaltyCardReader.commandList.add(new CommandToSend("radioReset1", 52));
                secondFragment.mLoyaltyCardReader.commandList.add(new CommandToSend("radioReset1", 53));
            } else if (starterPage.mLoyaltyCardReader.e1Firmware >= 200 && starterPage.mLoyaltyCardReader.e1Firmware < 300) {
                secondFragment.mLoyaltyCardReader.commandList.add(new CommandToSend("getDeviceNb", 103));
                secondFragment.mLoyaltyCardReader.commandList.add(new CommandToSend("on/off radio active", 43));
                secondFragment.mLoyaltyCardReader.commandList.add(new CommandToSend("writeAesKey", 121));
                secondFragment.mLoyaltyCardReader.commandList.add(new CommandToSend("writeLoraParams2", 14));
                secondFragment.mLoyaltyCardReader.commandList.add(new CommandToSend("writeRadioConfiguration", 11));
            } else {
                secondFragment.mLoyaltyCardReader.commandList.add(new CommandToSend("on/off radio active", 43));
            }


            // Called only after the queue is complete, then progress is shown.
            secondFragment.enableReader();
            secondFragment.writeSettingsProgress();
        }

    }


    public void writeLoraSettings(View view){
        // Same gate as writeRadioConfiguration: login level 1 or a listed device id.
        if(permissionLevel !=1 && !isInList(dInfo.m_deviceId)){
            showNoPermissions();
        }
        else {
            Toast.makeText(this, getString(R.string.Tap_phone_to_meter_to_write), Toast.LENGTH_LONG).show();
            // Edited views supply the ports, keys, EUIs, region, rates and archive values. Fields
            // this screen does not edit are copied from the fragment's data object, so they go
            // back with the values it holds.
            lSettingsFragment.mLoyaltyCardReader.rParamsToSend.mode = lSettingsFragment.data.mode;
            // There is no try here. A non-numeric entry, or a byte field outside -128 to 127 such
            // as "300", throws out of the handler.
            lSettingsFragment.mLoyaltyCardReader.rParamsToSend.loraAppTXDutyCycle = Integer.parseInt(lSettingsFragment.txDutyCycle.getText().toString());
            // The spinner position becomes a byte through its decimal string; position 3 gives 3.
            lSettingsFragment.mLoyaltyCardReader.rParamsToSend.loraRX2DR=Byte.parseByte(String.valueOf(lSettingsFragment.rx2DefaultBitrate.getSelectedItemPosition()));
            lSettingsFragment.mLoyaltyCardReader.rParamsToSend.loradutycycleON = lSettingsFragment.data.loradutycycleON;
            lSettingsFragment.mLoyaltyCardReader.rParamsToSend.loraAdrON = lSettingsFragment.data.loraAdrON;
            lSettingsFragment.mLoyaltyCardReader.rParamsToSend.loraAPPPORTDownlink  = Integer.parseInt(lSettingsFragment.downlinkPort.getText().toString());
            lSettingsFragment.mLoyaltyCardReader.rParamsToSend.loraAPPPORTUplink  = Integer.parseInt(lSettingsFragment.uplinkPort.getText().toString());
            lSettingsFragment.mLoyaltyCardReader.rParamsToSend.loraConfirmedMSGON  = lSettingsFragment.confirmsMsgOn.isChecked()? (byte)1 : (byte)0;
            lSettingsFragment.mLoyaltyCardReader.rParamsToSend.loraActiveRegion = Byte.parseByte(lSettingsFragment.region.getText().toString());
            lSettingsFragment.mLoyaltyCardReader.rParamsToSend.loraDefaultDatarate=Byte.parseByte(String.valueOf(lSettingsFragment.defaultBitrate.getSelectedItemPosition()));
            lSettingsFragment.mLoyaltyCardReader.rParamsToSend.loraAppTXDutyCycleRND = lSettingsFragment.data.loraAppTXDutyCycleRND;
            lSettingsFragment.mLoyaltyCardReader.rParamsToSend.loraNetworkID  = Integer.parseInt(lSettingsFragment.networkId.getText().toString());
            // Each hex text field is converted to a byte array by helpers.
            lSettingsFragment.mLoyaltyCardReader.rParamsToSend.loraAppKey =  helpers.hexStringToByteArray(lSettingsFragment.appkey.getText().toString());
            lSettingsFragment.mLoyaltyCardReader.rParamsToSend.loraAPPSKey =  helpers.hexStringToByteArray(lSettingsFragment.appSKey.getText().toString());
            lSettingsFragment.mLoyaltyCardReader.rParamsToSend.loraNwkSKey =  helpers.hexStringToByteArray(lSettingsFragment.nwkKey.getText().toString());
            lSettingsFragment.mLoyaltyCardReader.rParamsToSend.loraAppEui =  helpers.hexStringToByteArray(lSettingsFragment.appEUI.getText().toString());
            lSettingsFragment.mLoyaltyCardReader.rParamsToSend.loraDevEui =  helpers.hexStringToByteArray(lSettingsFragment.devEUI.getText().toString());
            lSettingsFragment.mLoyaltyCardReader.rParamsToSend.defaultBoudrate = lSettingsFragment.data.defaultBoudrate;
            lSettingsFragment.mLoyaltyCardReader.rParamsToSend.activeWeekDayMask=lSettingsFragment.data.activeWeekDayMask;
            lSettingsFragment.mLoyaltyCardReader.rParamsToSend.activeMonthMask=lSettingsFragment.data.activeMonthMask;
            lSettingsFragment.mLoyaltyCardReader.rParamsToSend.tempFake=lSettingsFragment.data.tempFake;
            lSettingsFragment.mLoyaltyCardReader.rParamsToSend.tdcBoardId=lSettingsFragment.data.tdcBoardId;
            lSettingsFragment.mLoyaltyCardReader.rParamsToSend.mainBoardId=lSettingsFragment.data.mainBoardId;
            lSettingsFragment.mLoyaltyCardReader.rParamsToSend.freqCorr=lSettingsFragment.data.freqCorr;
            lSettingsFragment.mLoyaltyCardReader.rParamsToSend.paramMask=lSettingsFragment.data.paramMask;
            lSettingsFragment.mLoyaltyCardReader.rParamsToSend.stopHour=lSettingsFragment.data.stopHour;
            lSettingsFragment.mLoyaltyCardReader.rParamsToSend.startHour=lSettingsFragment.data.startHour;
            lSettingsFragment.mLoyaltyCardReader.rParamsToSend.sendInterval=lSettingsFragment.data.sendInterval;
            lSettingsFragment.mLoyaltyCardReader.rParamsToSend.loraAPPPORTAlarm = Integer.parseInt(lSettingsFragment.alarmUplinkPort.getText().toString());
            lSettingsFragment.mLoyaltyCardReader.rParamsToSend.loraAPPPORTVifDif = Integer.parseInt(lSettingsFragment.vifUplinkPort.getText().toString());
            lSettingsFragment.mLoyaltyCardReader.rParamsToSend.lora_Archive_Count = Byte.parseByte(lSettingsFragment.loraDataStoreCount.getText().toString());
            lSettingsFragment.mLoyaltyCardReader.rParamsToSend.loraArchivePeriod = Integer.parseInt(lSettingsFragment.loraDataStorePeriod.getText().toString());
            // The device address uses the Reverse conversion, unlike the other hex fields.
            lSettingsFragment.mLoyaltyCardReader.rParamsToSend.devAdr= helpers.hexStringToByteArrayReverse(lSettingsFragment.devAdr.getText().toString());
            lSettingsFragment.mLoyaltyCardReader.rParamsToSend.loraOverAirActivation=lSettingsFragment.loraType.isChecked()? (byte)1 : (byte)0;

            // Here the reader is enabled before the commands are queued.
            lSettingsFragment.enableReader();

            // Version 10 places the four write parts between the test mode on and off commands;
            // other versions queue the four parts alone.
            if(dInfo.m_Version==10){
                lSettingsFragment.mLoyaltyCardReader.commandList.add(new CommandToSend("getDeviceNb", 103));
                lSettingsFragment.mLoyaltyCardReader.commandList.add(new CommandToSend("set test mode", 40));
                lSettingsFragment.mLoyaltyCardReader.commandList.add(new CommandToSend("writeLoraConfiguration", 12));
                lSettingsFragment.mLoyaltyCardReader.commandList.add(new CommandToSend("writeLoraConfiguration2Part", 13));
                lSettingsFragment.mLoyaltyCardReader.commandList.add(new CommandToSend("writeLoraConfiguration3Part", 14));
                lSettingsFragment.mLoyaltyCardReader.commandList.add(new CommandToSend("writeLoraConfiguration4Part", 15));
                lSettingsFragment.mLoyaltyCardReader.commandList.add(new CommandToSend("turn off test mode", 401));
            }
            else{
                lSettingsFragment.mLoyaltyCardReader.commandList.add(new CommandToSend("writeLoraConfiguration", 12));
                lSettingsFragment.mLoyaltyCardReader.commandList.add(new CommandToSend("writeLoraConfiguration2Part", 13));
                lSettingsFragment.mLoyaltyCardReader.commandList.add(new CommandToSend("writeLoraConfiguration3Part", 14));
                lSettingsFragment.mLoyaltyCardReader.commandList.add(new CommandToSend("writeLoraConfiguration4Part", 15));
            }

            lSettingsFragment.writeSettingsProgress();
        }
    }


    public void getVolume(View view){
        // Returns to the start page without a back stack entry, so the entry below still holds the
        // previous screen.
        setTitle("Northwind Meters");
        FragmentTransaction transaction =getSupportFragmentManager().beginTransaction();

        transaction.replace(R.id.content_frame, starterPage,"starterPage");

        transaction.commit();
    }
    public void readHistory(View view){
        // Clearing the queue and the table first keeps entries from an earlier read from mixing
        // in. Every history handler queues reset 31, a select code and getData 33; only the select
        // code and button index differ, here 32 and 1.
        histFragment.showProgressBar();
        histFragment.mLoyaltyCardReader.commandList.clear();
        histFragment.cleanTable();
        histFragment.setButtonBackground(1);
        histFragment.mLoyaltyCardReader.commandList.add(new CommandToSend("reset", 31));
        histFragment.mLoyaltyCardReader.commandList.add(new CommandToSend("select", 32));
        histFragment.mLoyaltyCardReader.commandList.add(new CommandToSend("getData", 33));
        Toast.makeText(this, getString(R.string.Tap_phone_to_meter), Toast.LENGTH_LONG).show();
    }

    @Override
    public void setDeviceInfo(com.teltavo.qalcosonic.configurator.DeviceInfo info){
        try {
            // dInfo is assigned before parsing, so it is kept even if the id is not numeric; the
            // empty catch then leaves the title unchanged.
            dInfo = info;
            // Parsing drops leading zeros, so an id "05021301" is shown as 5021301, while isInList
            // still receives the raw string.
            int device_id = Integer.parseInt(dInfo.m_deviceId);
            // Four medium values give the same title; any other value writes an unsupported notice
            // onto the start page.
            switch (dInfo.m_Medium) {
                case 0x06:
                    setTitle("Qalcosonic  " + String.valueOf(device_id));
                    break;
                case 0x07:
                    setTitle("Qalcosonic  " + String.valueOf(device_id));
                    break;
                case 0x16:
                    setTitle("Qalcosonic  " + String.valueOf(device_id));
                    break;
                case 0x0D:
                    setTitle("Qalcosonic  " + String.valueOf(device_id));
                    break;
                default:
                    starterPage.setText("Device unsupported!!!");
            }
        }
        catch (Exception e){

        }
    }

    @Override
    public void starterReadFinished() {

        try {
            // Firmware 1 to 204 opens the LoRa settings, pushed on the back stack. 0, negative
            // values and 205 or higher open the reading screen without a back stack entry,
            // replacing the start page in place. Any exception is swallowed.
            if(starterPage.mLoyaltyCardReader.e1Firmware<205 && starterPage.mLoyaltyCardReader.e1Firmware>0) {
                lSettingsFragment.setRadioConfigData(radioParamsData);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.content_frame, lSettingsFragment,"lSettingsFragment");
                transaction.addToBackStack(null);
                transaction.commit();
            }
            else{

                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.content_frame, firstFragment,"firstFragment");

                firstFragment.setData(dataInfo, dInfo, starterPage.mLoyaltyCardReader.e1Firmware);
                transaction.commit();

            }
        }
        catch (Exception e){

        }


    }

    @Override
    public void setDeviceData(MBusFlow5 info){
        try {
            // Stores the reference that onLoginSuccess and starterReadFinished later pass to
            // firstFragment.
            dataInfo = info;
        }
        catch(Exception e){

        }
    }



    /**
     * Daily variant: select 35 and button index 2.
     */
    public void readHistoryDayly(View view){
        histFragment.showProgressBar();

        histFragment.mLoyaltyCardReader.commandList.clear();
        histFragment.cleanTable();
        histFragment.setButtonBackground(2);
        histFragment.mLoyaltyCardReader.commandList.add(new CommandToSend("reset", 31));
        histFragment.mLoyaltyCardReader.commandList.add(new CommandToSend("select", 35));
        histFragment.mLoyaltyCardReader.commandList.add(new CommandToSend("getData", 33));

        Toast.makeText(this, getString(R.string.Tap_phone_to_meter), Toast.LENGTH_LONG).show();
    }

    /**
     * Yearly variant: select 36 and button index 4.
     */
    public void readHistoryByYear(View view){
        histFragment.showProgressBar();
        histFragment.mLoyaltyCardReader.commandList.clear();
        histFragment.cleanTable();

        histFragment.setButtonBackground(4);

        histFragment.mLoyaltyCardReader.commandList.add(new CommandToSend("reset", 31));
        histFragment.mLoyaltyCardReader.commandList.add(new CommandToSend("select", 36));
        histFragment.mLoyaltyCardReader.commandList.add(new CommandToSend("getData", 33));

        Toast.makeText(this, getString(R.string.Tap_phone_to_meter), Toast.LENGTH_LONG).show();
    }

    /**
     * Monthly variant: select 361 and button index 3.
     */
    public void readHistoryByMonth(View view){
        histFragment.showProgressBar();

        histFragment.mLoyaltyCardReader.commandList.clear();
        histFragment.cleanTable();

        histFragment.setButtonBackground(3);

        histFragment.mLoyaltyCardReader.commandList.add(new CommandToSend("reset", 31));
        histFragment.mLoyaltyCardReader.commandList.add(new CommandToSend("select", 361));
        histFragment.mLoyaltyCardReader.commandList.add(new CommandToSend("getData", 33));

        Toast.makeText(this, getString(R.string.Tap_phone_to_meter), Toast.LENGTH_LONG).show();
    }
    /**
     * Select 37, then three getData/getData2 pairs, without changing a button background.
     */
    public void readHistoryLast(View view){

        histFragment.showProgressBar();


        histFragment.mLoyaltyCardReader.commandList.clear();
        histFragment.cleanTable();
        histFragment.mLoyaltyCardReader.commandList.add(new CommandToSend("reset", 31));
        histFragment.mLoyaltyCardReader.commandList.add(new CommandToSend("select", 37));
        histFragment.mLoyaltyCardReader.commandList.add(new CommandToSend("getData", 33));
        histFragment.mLoyaltyCardReader.commandList.add(new CommandToSend("getData2", 34));
        histFragment.mLoyaltyCardReader.commandList.add(new CommandToSend("getData", 33));
        histFragment.mLoyaltyCardReader.commandList.add(new CommandToSend("getData2", 34));
        histFragment.mLoyaltyCardReader.commandList.add(new CommandToSend("getData", 33));
        histFragment.mLoyaltyCardReader.commandList.add(new CommandToSend("getData2", 34));
        Toast.makeText(this, getString(R.string.Tap_phone_to_meter), Toast.LENGTH_LONG).show();
    }
    /**
     * Same shape as readHistoryLast but with select 38.
     */
    public void readHistoryUser(View view){

        histFragment.showProgressBar();


        histFragment.mLoyaltyCardReader.commandList.clear();
        histFragment.cleanTable();
        histFragment.mLoyaltyCardReader.commandList.add(new CommandToSend("reset", 31));
        histFragment.mLoyaltyCardReader.commandList.add(new CommandToSend("select", 38));
        histFragment.mLoyaltyCardReader.commandList.add(new CommandToSend("getData", 33));
        histFragment.mLoyaltyCardReader.commandList.add(new CommandToSend("getData2", 34));
        histFragment.mLoyaltyCardReader.commandList.add(new CommandToSend("getData", 33));
        histFragment.mLoyaltyCardReader.commandList.add(new CommandToSend("getData2", 34));
        histFragment.mLoyaltyCardReader.commandList.add(new CommandToSend("getData", 33));
        histFragment.mLoyaltyCardReader.commandList.add(new CommandToSend("getData2", 34));
        Toast.makeText(this, getString(R.string.Tap_phone_to_meter), Toast.LENGTH_LONG).show();
    }

    /**
     * requestPermission runs first and its prompt is asynchronous, so checkPermission reports the
     * state before the user answers. On denial requestPermission runs again, which only shows the
     * toast if the rationale flag is set.
     */
    public void SendToMail(View view){
        requestPermission();

        if(checkPermission()){
            histFragment.setButtonBackground(5);
            histFragment.mLoyaltyCardReader.commandList.clear();
            // The CSV goes to the app's external Downloads directory under a fixed name.
            File f = new File(view.getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "myfile.csv");
            histFragment.writeToCSV(f);

            Toast.makeText(this, getString(R.string.Preparing_to_send), Toast.LENGTH_LONG).show();
        }
        else{
            requestPermission();
        }
    }


    public void getRow(View view){
    }
    /**
     * Keeps batTime's radio mode in step with the checkboxes, using the weights
     * writeRadioConfiguration uses (T1 1, S1 4, LoRa 16), then recalculates the lifetime.
     */
    public void onCheckboxClicked(View view) {
        // Is the view now checked?
        boolean checked = ((CheckBox) view).isChecked();

        // Check which checkbox was clicked
        switch(view.getId()) {
            case R.id.checkbox_lora:
            if (checked) {
                secondFragment.batTime.setRadioMode(secondFragment.batTime.radioMode + 16);
                secondFragment.setLoraParamsVisibility(true);
            }
            else {
                secondFragment.batTime.setRadioMode(secondFragment.batTime.radioMode - 16);
                secondFragment.setLoraParamsVisibility(false);
            }
            break;
            case R.id.checkbox_s1:
                if (checked){
                    // Checking S1 sets the mode to 4 outright, dropping the T1 and LoRa weights,
                    // and disables the LoRa box. On firmware 300 to 399, T1 stays enabled but is
                    // unchecked.
                    secondFragment.batTime.setRadioMode(4);

                    secondFragment.setT1ParamsVisibility(false);
                    secondFragment.setLoraParamsVisibility(false);
                    secondFragment.checkboxLora.setEnabled(false);
                    if(secondFragment.firmwareId>=300 && secondFragment.firmwareId <=399){
                        secondFragment.checkboxT1.setEnabled(true);
                        secondFragment.setT1ParamsVisibility(true);
                        secondFragment.checkboxT1.setChecked(false);
                    }

                }
                else {
                    // Unchecking S1 subtracts 4, then adds back the weights of boxes still
                    // checked. With T1 and LoRa checked: 4, then 0, then 1, then 17.
                    secondFragment.batTime.setRadioMode(secondFragment.batTime.radioMode - 4);
                    secondFragment.checkboxLora.setEnabled(true);
                    secondFragment.checkboxT1.setEnabled(true);
                    if(secondFragment.checkboxT1.isChecked()){
                        secondFragment.batTime.setRadioMode(secondFragment.batTime.radioMode + 1);
                        secondFragment.setT1ParamsVisibility(true);
                    }
                    if(secondFragment.checkboxLora.isChecked()){
                        secondFragment.batTime.setRadioMode(secondFragment.batTime.radioMode + 16);
                        secondFragment.setLoraParamsVisibility(true);
                    }
                    // On firmware 300 to 399, clearing S1 also checks and shows T1, so the two
                    // alternate.
                    if(secondFragment.firmwareId>=300 && secondFragment.firmwareId <=399){
                        secondFragment.checkboxT1.setEnabled(true);
                        secondFragment.setT1ParamsVisibility(true);
                        secondFragment.checkboxT1.setChecked(true);
                    }

                }

                break;
            case R.id.checkbox_t1:
                if (checked) {
                    secondFragment.batTime.setRadioMode(secondFragment.batTime.radioMode + 1);
                    secondFragment.setT1ParamsVisibility(true);
                    // On firmware 300 to 399, T1 and S1 exclude each other. The 4 is taken off
                    // only if S1 was checked; for example mode 4 with S1 becomes 5 after T1 is
                    // added, then 1.
                    if (secondFragment.firmwareId>=300 && secondFragment.firmwareId <=399) {
                        if (secondFragment.checkboxS1.isChecked()) secondFragment.batTime.setRadioMode(secondFragment.batTime.radioMode - 4);
                        secondFragment.checkboxS1.setChecked(false);
                    }
                }
                else {
                    secondFragment.batTime.setRadioMode(secondFragment.batTime.radioMode - 1);
                    secondFragment.setT1ParamsVisibility(false);
                    // Unchecking T1 on firmware 300 to 399 checks S1 instead and keeps the T1
                    // parameters visible.
                    if (secondFragment.firmwareId>=300 && secondFragment.firmwareId <=399){
                        secondFragment.checkboxT1.setEnabled(true);
                        secondFragment.setT1ParamsVisibility(true);
                        secondFragment.checkboxS1.setChecked(true);
                    }
                }
                break;
            default:
        }
        secondFragment.recalcLifeTime();
    }

    public void getRadioParams(View view) {

        // Builds a new instance each time, so writeRadioConfiguration, turnOffCredits and setTxOn
        // afterwards reach this latest fragment. Its radio data and firmware number are set before
        // the commit.
        secondFragment = new SecondFragment();
        secondFragment.setRadioConfigData(radioParamsData);
        secondFragment.firmwareId = starterPage.mLoyaltyCardReader.e1Firmware;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, secondFragment, "secondFragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    public void getHistory(View view){
        FragmentTransaction transaction =getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, histFragment,"histFragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }
    public void getLoraConfig(View view) {
        // Hands over the latest radio data before the settings screen is shown.
        lSettingsFragment.setRadioConfigData(radioParamsData);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, lSettingsFragment, "lSettingsFragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }
    public void getLoraStatus(View view){
        // The status screen gets the radio data, the start page's MAC parameters and the device
        // info before it is shown.
        lStatus.setRadioConfigData(radioParamsData,starterPage.loraMacParams,dInfo);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, lStatus,"lStatus");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    public void reInitLoraStack(View view){
        // Only login level 1 allows this; isInList is not consulted.
        if(permissionLevel ==1) {
            lStatus.reinitLora();
            lStatus.writeSettingsProgress();
        }
        else {
            showNoPermissions();
        }
    }

    public void openLoraAlarms(View view){
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Passes the current alarm byte and the device version before the screen is shown.
        lAlarms.setAlarms(radioParamsData.loraAlarm,dInfo.m_Version);
        transaction.replace(R.id.content_frame, lAlarms,"lAlarms");
        transaction.addToBackStack(null);
        transaction.commit();
    }
    public void turnOffCredits(View view){
        if(permissionLevel ==1){
            // Queued in this order on secondFragment's reader: device number, unlock read, set
            // manuf, the credits command, then test mode off.
            secondFragment.mLoyaltyCardReader.commandList.add(new CommandToSend("getDeviceNb", 103));
            secondFragment.mLoyaltyCardReader.commandList.add(new CommandToSend("read for unlock", 108));
            secondFragment.mLoyaltyCardReader.commandList.add(new CommandToSend("set manuf", 47));
            secondFragment.mLoyaltyCardReader.commandList.add(new CommandToSend("turnOffCredits", 48));
            secondFragment.mLoyaltyCardReader.commandList.add(new CommandToSend("turn off test mode", 401));

            secondFragment.enableReader();
            secondFragment.writeSettingsProgress();
        }
        else {
            showNoPermissions();
        }
    }
    public void login(View view){
        // Controller.start receives this activity as listener and answers through onLoginSuccess
        // or onLoginError.
        String userName = loginFragment.getUsername();
        String psw = loginFragment.getPsw();

        User user = new User(userName, psw);
        controller.start(user, this);
    }
    public void setTxOn(View view){
        // Login level 1 only. It queues the same unlock steps as turnOffCredits, then the tx
        // command, without a test mode off command.
        if(permissionLevel ==1){
            Toast.makeText(this, getString(R.string.Tap_phone_to_meter_to_write), Toast.LENGTH_LONG).show();
            secondFragment.mLoyaltyCardReader.commandList.add(new CommandToSend("getDeviceNb", 103));
            secondFragment.mLoyaltyCardReader.commandList.add(new CommandToSend("read for unlock", 108));
            secondFragment.mLoyaltyCardReader.commandList.add(new CommandToSend("set manuf", 47));
            secondFragment.mLoyaltyCardReader.commandList.add(new CommandToSend("set tx for 255", 46));

            secondFragment.enableReader();
            secondFragment.writeSettingsProgress();
        }
        else {
            showNoPermissions();
        }

    }
    public void writeLoraAlarms(View view){

        if(permissionLevel ==1) {
            // The alarm byte is read from the screen before the shared object is changed.
            byte alarms = this.lAlarms.getAlarmParams();

            // rParamsToSend becomes radioParamsData itself, so setting loraAlarm also updates
            // radioParamsData.
            lAlarms.mLoyaltyCardReader.rParamsToSend = radioParamsData;

            lAlarms.mLoyaltyCardReader.rParamsToSend.loraAlarm=alarms;
            // Version 10 places the alarm write between the test mode on and off commands; other
            // versions queue the alarm write alone.
            if( dInfo.m_Version == 10 ){
                lAlarms.mLoyaltyCardReader.commandList.add(new CommandToSend("getDeviceNb", 103));
                lAlarms.mLoyaltyCardReader.commandList.add(new CommandToSend("set test mode", 40));
                lAlarms.mLoyaltyCardReader.commandList.add(new CommandToSend("writeLoraAlarms", 45));
                lAlarms.mLoyaltyCardReader.commandList.add(new CommandToSend("turn off test mode", 401));
            }
            else lAlarms.mLoyaltyCardReader.commandList.add(new CommandToSend("writeLoraAlarms", 45));
        }
        else {
            showNoPermissions();
        }

    }
    /**
     * Both buttons only dismiss the dialog; nothing is queued.
     */
    private void showNoPermissions(){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle("No permissions");

        alertDialogBuilder
                .setMessage("You have no permissions to write data")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }})
                .setNegativeButton(android.R.string.no, null)
                .setIcon(android.R.drawable.ic_dialog_alert).show();
    }
    /**
     * Sets level 1 if any entry of roles appears in the user's roles. It never lowers the level,
     * so only logout resets it to 0. With a null user nothing changes.
     */
    private void checkUserPermissions(){

        if(logedUser != null){
            for(int i=0 ;i <roles.size();i++){
                if(logedUser.roles.contains(roles.get(i))){
                    permissionLevel =1;
                }
            }
        }

    }
    /**
     * Builds the list on each call and matches whole strings exactly. The id must keep its leading
     * zeros, and a null id never matches.
     */
    private boolean isInList(String sk){

        String[] serialNumbers = {"05021301","05021285","05021289","05021292","05021297","05021298","05021282","05021291","05021281","05021303","05021296","05021279","05021290","05021280","05021295","05021299","05021307","05021302","05021294","05021304"};
        ArrayList<String> listOfSk = new ArrayList<String>();
        listOfSk.addAll(Arrays.asList(serialNumbers));
        listOfSk.add("05078243");
        listOfSk.add("05078245");
        listOfSk.add("05041410");
        listOfSk.add("00000001");

        return  listOfSk.contains(sk);
    }
}
