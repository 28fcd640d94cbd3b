/*
 * Shows and edits the radio settings that the NFC reader exchanges with a metering device, and
 * estimates battery life in whole years from those settings. onCreateView binds the views, fills
 * the weekday, month and parameter flag lists, and attaches a listener to every input. onResume
 * then copies the RadioConfigParams given to setRadioConfigData into the bit-mask fields, text
 * fields and switches. Each toggle or text edit updates shared counters in batTime (packet length,
 * active days, active hours, period) and calls recalcLifeTime, which sums yearly consumption for
 * the checked radio modes and shows the result in yearsTextView. Reader callbacks are moved onto
 * the UI thread, and write acknowledgements raise totalProgress, which a worker thread started by
 * writeSettingsProgress copies into a progress dialog.
 */
package com.teltavo.qalcosonic.configurator;

import android.app.Activity;
import android.app.ProgressDialog;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Implements LoyaltyCardReader.AccountCallback because onCreateView builds the reader with this
 * fragment as its callback target. Every result the reader reports comes back through the
 * on...Received and onWrite... methods below.
 */
public class SecondFragment extends Fragment  implements LoyaltyCardReader.AccountCallback{

    View myView;
    /**
     * Limits reader mode to NFC-V (ISO 15693) tags and skips the NDEF probe on discovery.
     * enableReaderMode passes these flags to NfcAdapter together with mLoyaltyCardReader.
     */
    public static int READER_FLAGS = NfcAdapter.FLAG_READER_NFC_V | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK;
    /**
     * Every switch listener and most text watchers do nothing while this is true. This file only
     * ever assigns it false, at declaration and at the end of onCreateView, so those listeners
     * react to both user taps and programmatic setChecked or setText calls.
     */
    boolean flagOnStart = false;
    MainActivity activity;
    private int progressStatus =0;
    public LoyaltyCardReader mLoyaltyCardReader;
    /**
     * Running packet length. It starts at 14 and each parameter switch passes it through
     * batTime.countPacketLength to add or remove that parameter. recalcLifeTime feeds it to
     * calculatePacketDurationT1InSecs, so the T1 estimate grows as more parameters are switched
     * on.
     */
    int payloadLength = 14;
    /**
     * Upper limit checked by the parameter switches (all except switch1). When batTime.radioMode
     * is 2 and adding a parameter pushes payloadLength above 51, that switch is turned back off.
     */
    private final int maxLoraPayload=51;
    /**
     * Firmware identifier used as a range key. In onCreateView, 300–399 hides the LoRa checkbox,
     * and 200–299 hides all three mode checkboxes and the node name. In setRadioMode, mode 4 shows
     * the T1 group only for 300–399. It must be set before onCreateView for the hiding to take
     * effect.
     */
    public int firmwareId;
    private ProgressDialog progress;
    /**
     * Percent of a write sequence acknowledged so far. writeSettingsProgress resets it to 0,
     * onWriteSuccess adds 20, 40 or 50 per recognised message type on the UI thread, and the
     * polling thread copies it into the dialog every 200 ms.
     */
    int totalProgress=0;

    /**
     * Created with the no-argument constructor, so it binds to the Looper of the thread that
     * constructs the fragment. The polling thread in writeSettingsProgress sends it an empty
     * message on each tick.
     */
    private Handler mHandler = new Handler();
    /**
     * onCreateView stores the hosting MainActivity as this listener in callback, so the activity
     * has to implement onRadioConfig.
     */
    public interface OnRadioInfoListener {
        public void onRadioConfig(RadioConfigParams data);
    }

    /**
     * paramMask holds one bit per packet parameter (0x1–0x200 for switch1–switch10, 0x800–0x100000
     * for the extra switches). monthMask holds 12 month bits for switch11–switch22, and
     * weekdayMask holds 7 weekday bits for switch31–switch37. radioParams copies all three masks
     * onto the switches.
     */
    long paramMask=0;
    long monthMask=0;
    long weekdayMask=0;
    /**
     * Daily transmit window in whole hours, edited through eTextStartHour and eTextStopHour. The
     * watchers clamp start to 23 and stop to 24, and store stop minus start in batTime.hoursCount;
     * the default 0 to 24 gives the whole day.
     */
    int startHour=0;
    int stopHour=24;

    /**
     * Parameter switches for paramMask bits 0x1 to 0x200 and paramsChecked indices 0 to 9, in the
     * order VOLUME, VOLUME_F, VOLUME_R, FLOW, ON_TIME, TEMPERATURE, CUT_DATE, CUT_VOLUME,
     * CUT_VOLUME_F, CUT_VOLUME_R.
     */
    Switch switch1;
    Switch switch2;
    Switch switch3;
    Switch switch4;
    Switch switch5;
    Switch switch6;
    Switch switch7;
    Switch switch8;
    Switch switch9;
    Switch switch10;

    /**
     * Extra parameter switches for paramMask bits 0x800 to 0x100000. onCreateView hides battery
     * and res3 to res6, but radioParams still sets their checked state from the mask, and their
     * listeners still run when that state changes.
     */
    Switch switch_battery;
    Switch switch_res3;
    Switch switch_res4;
    Switch switch_res5;
    Switch switch_res6;
    Switch switch_coolEnergy;
    Switch switch_pulseInput;
    Switch switch_power;
    Switch switch_cutEnergy;
    Switch switch_yearlyData;

    /**
     * Month switches. switch11 maps to monthMask bit 0x1, monthChecked index 0 and Calendar month
     * 0, and each following switch moves one bit and one index up, ending at switch22 with 0x800
     * and index 11.
     */
    Switch switch11;
    Switch switch12;
    Switch switch13;
    Switch switch14;
    Switch switch15;
    Switch switch16;
    Switch switch17;
    Switch switch18;
    Switch switch19;
    Switch switch20;
    Switch switch21;
    Switch switch22;

    /**
     * Weekday switches. switch31 to switch37 map to weekdayMask bits 0x1 to 0x40 and to weekdays
     * indices 0 to 6, whose weekday numbers 1 to 7 the counting methods treat as Monday to Sunday.
     */
    Switch switch31;
    Switch switch32;
    Switch switch33;
    Switch switch34;
    Switch switch35;
    Switch switch36;
    Switch switch37;
    /**
     * switch23 drives radioConfigParams.isRadioActive directly (1 when on, 0 when off), and
     * aesKey_switch shows whether aesEnable is 1.
     */
    Switch switch23;
    Switch aesKey_switch;

    /**
     * eTextInterval holds the T1 sending period, which recalcLifeTime parses from the text itself;
     * its watcher also copies the value into batTime.period, capped at 65535. eTextStartHour and
     * eTextStopHour hold the hour window.
     */
    EditText eTextInterval;
    EditText eTextStartHour;
    EditText eTextStopHour;

    /**
     * loraPacketLength and loraSendingPeriod feed only the LoRa branch of recalcLifeTime.
     * textView_dataPeriodValue shows loraArchivePeriod, and aeskey shows the AES key as hex.
     */
    EditText loraPacketLength;
    EditText loraSendingPeriod;
    EditText textView_dataPeriodValue;
    TextView textView_dataPeriodName;
    EditText aeskey;

    NumberPicker startHourPicker;

    /**
     * recalcLifeTime adds a mode's consumption only when that checkbox is both checked and
     * enabled; visibility is not checked. setRadioMode ticks the boxes from the numeric radio
     * mode.
     */
    CheckBox checkboxT1;
    CheckBox checkboxS1;
    CheckBox checkboxLora;


    //spinner
    Spinner loraSf;
    Spinner spinner;
    /**
     * T1group and loraGroup are the containers that setT1ParamsVisibility and
     * setLoraParamsVisibility show or collapse.
     */
    View T1group;
    View t1Hours;
    View t1Params;
    View loraGroup;
    /**
     * Displays batTime.batteryLifetime truncated to whole years; for example, 7.9 is shown as 7.
     */
    TextView yearsTextView;
    TextView textView_radioNodeName;

    OnRadioInfoListener callback;
    T1Parameters t1Parameters;

    /**
     * Shared estimator state. The listeners write packet length, daysCount, hoursCount, period and
     * radioMode into it, and recalcLifeTime reads them back and stores the result in
     * batteryLifetime.
     */
    BateryTime batTime = new BateryTime();
    /**
     * Current device configuration. setRadioConfigData replaces this reference and setDataToView
     * reads from it on every onResume; switch23's listener writes isRadioActive back into the same
     * object.
     */
    RadioConfigParams radioConfigParams = new RadioConfigParams();
    /**
     * Seven entries with weekday numbers 1 to 7, where only number 1 starts checked.
     * getFreeWeekdaysInMonth skips checked entries, and getFreeDaysByWeekday reads an entry's
     * number to choose which calendar weekday to count.
     */
    List<WeekdaysChecked> weekdays = new ArrayList();
    /**
     * Twelve entries for months 1 to 12, where only the first starts checked. getFreeDaysByWeekday
     * scans only the checked months, using the list index as the Calendar month.
     */
    List<MonthChecked> monthChecked = new ArrayList();
    /**
     * Per-parameter chosen flags. onCreateView appends twenty entries and later ten more, and
     * these appends are not inside the size guard that protects weekdays and monthChecked. The
     * listeners read and write indices 0 to 9 only.
     */
    List<ParamsChecked> paramsChecked = new ArrayList();
    /**
     * Supplies bytesToHex, which setDataToView uses to show the AES key bytes in the aeskey field.
     */
    HelperForCommunication helpers = new HelperForCommunication();

    /**
     * Required by AccountCallback; this screen ignores plain messages, LoRa MAC parameters and
     * account strings.
     */
    @Override
    public void onMessageReceived(int command, String data) {

    }

    @Override
    public void onLoraMacParamsReceived(int command, LoraMac data) {
    }

    @Override
    public void onAccountReceived(int command, String data) {

    }

    /**
     * Reader acknowledgement for one write step, moved onto the UI thread before it touches
     * totalProgress or shows a toast. The progress weight depends on messageType: 11, 121 and 53
     * add 20 and show es; 40, 43, 103, 401, 47 and 52 add 20 silently; 48 adds 40 and 46 adds 50.
     * Type 15 only shows es, and any other type is ignored. For example, five 20-point
     * acknowledgements reach the 100 at which the polling thread closes the dialog.
     */
    @Override
    public void onWriteSuccess(final int messageType, final String es) {
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
           // Types 11 and 121 are handled the same way: 20 points plus a long toast carrying the
           // reader's text.
           if (messageType==11){
               totalProgress+=20;
               Toast.makeText(activity.getBaseContext(), es,
                       Toast.LENGTH_LONG).show();
           }
           else if(messageType==121){
               totalProgress+=20;
               Toast.makeText(activity.getBaseContext(), es,
                       Toast.LENGTH_LONG).show();
           }
                else if (messageType==15){
                    Toast.makeText(activity.getBaseContext(), es,
                            Toast.LENGTH_LONG).show();
                }
                else if(messageType==40||messageType==43||messageType==103||messageType==401){
                    totalProgress+=20;
                }
                else if(messageType==47||messageType==52){
                    totalProgress+=20;
                }
                else if(messageType==48){
                    totalProgress+=40;
                }
                else if(messageType==46){
                    // 46 carries the largest weight, so 46 followed by 48 and then any 20-point
                    // type totals 110; the dialog clamps the value to its maximum of 100 and the
                    // polling loop then dismisses it.
                    totalProgress+=50;
                }
                else if(messageType==53){
                    totalProgress+=20;
                    Toast.makeText(activity.getBaseContext(), es,
                            Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Shows the reader's error text es on the UI thread for every messageType. totalProgress is
     * not changed, so an open progress dialog stays at its current value.
     */
    @Override
    public void onRadioExceptionReceived(final int messageType,final String es) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity.getBaseContext(), es,
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Only command 7 is applied: the three masks and three numbers from data replace the fields,
     * and radioParams pushes the masks onto the switches. The setText calls fire the watchers
     * attached in onCreateView, which update batTime.period or hoursCount and recompute lifetime.
     * Each switch whose state changes fires its own listener, which keeps payloadLength and
     * daysCount in step with the new masks.
     */
    @Override
    public void onRadioParamsReceived(final int command, final RadioConfigParams data) {
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (command == 7) {
                    paramMask=data.paramMask;
                    monthMask=data.activeMonthMask;
                    weekdayMask=data.activeWeekDayMask;
                    eTextInterval.setText(Integer.toString(data.sendInterval));
                    eTextStartHour.setText(Integer.toString(data.startHour));
                    eTextStopHour.setText(Integer.toString(data.stopHour));
                    radioParams();
                }
            }
        });

    }

    /**
     * For command 7 with param 2, data is read as a hexadecimal parameter mask and pushed onto the
     * switches. For example, "21" gives 0x21, so switch1 and switch6 turn on and the other
     * parameter switches turn off. Every other command and param value is ignored.
     */
    @Override
    public void onAccountReceivedWithParam(int command, String data, int param) {

        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (command == 7) {
                    switch (param) {
                        case 2:
                            // Long.parseLong with radix 16 accepts only hex digits and an optional
                            // sign, so data must be a bare hex number with no "0x" prefix.
                            paramMask = Long.parseLong(data, 16);
                            radioParams();
                            break;
                        default:
                            break;
                    }
                }
            }
        });
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // itself.
        myView = inflater.inflate(R.layout.second_layout, container, false);
        // The host must be a MainActivity, otherwise this cast throws. The same object becomes the
        // OnRadioInfoListener in the next line.
        activity = (MainActivity) getActivity();
        callback = activity;
        // A new reader is built every time the view is created, with this fragment as its
        // callback. enableReaderMode later hands this instance to NfcAdapter.
        mLoyaltyCardReader = new LoyaltyCardReader(this, getContext());
        mLoyaltyCardReader.setSleepTime(300);
        pb=myView.findViewById(R.id.pb) ;

        // Seeds estimator defaults before any input is bound: a bitrate from
        // countBitrateForLora(12), period 30 and TX current 0.029. The interval field is set to
        // 300 below before its watcher exists, so batTime.period stays 30 until that field
        // changes.
        batTime.setBitrate(batTime.countBitrateForLora(12));
        batTime.setPeriod(30);
        batTime.setTxCurrent(0.029);

        // weekdays and monthChecked are fields that survive when the view is recreated, so they
        // are filled only when fewer than seven weekdays exist. Without this guard each
        // onCreateView would append another seven weekdays and twelve months.
        if (weekdays.size() < 7) {
                WeekdaysChecked weekDay;
                for (int i = 1; i < 8; i++) {
                    // Only weekday number 1, which the counting methods treat as Monday, starts
                    // checked.
                    if (i == 1) {
                        weekDay = new WeekdaysChecked(true, i);
                    } else {
                        weekDay = new WeekdaysChecked(false, i);
                    }
                    weekdays.add(weekDay);
                }

                MonthChecked monthDay;
                for (int i = 1; i < 13; i++) {
                    // Only the first month, Calendar month 0, starts checked, which matches the
                    // default monthMask of 0x1 set further down.
                    if (i == 1) {
                        monthDay = new MonthChecked(true, i);
                    } else {
                        monthDay = new MonthChecked(false, i);
                    }
                    monthChecked.add(monthDay);
                }
        }
        // Twenty flags in switch order: indices 0 to 9 pair with switch1 to switch10, and 10 to 19
        // hold BATTERY, the four reserved entries, COOL_ENERGY, PULSE_INPUT, CUT_ENERGY,
        // YEARLY_DATA and POWER.
        paramsChecked.add(new ParamsChecked(false, t1Parameters.VOLUME));
        paramsChecked.add(new ParamsChecked(false, t1Parameters.VOLUME_F));
        paramsChecked.add(new ParamsChecked(false, t1Parameters.VOLUME_R));
        paramsChecked.add(new ParamsChecked(false, t1Parameters.FLOW));
        paramsChecked.add(new ParamsChecked(false, t1Parameters.ON_TIME));
        paramsChecked.add(new ParamsChecked(false, t1Parameters.TEMPERATURE));
        paramsChecked.add(new ParamsChecked(false, t1Parameters.CUT_DATE));
        paramsChecked.add(new ParamsChecked(false, t1Parameters.CUT_VOLUME));
        paramsChecked.add(new ParamsChecked(false, t1Parameters.CUT_VOLUME_F));
        paramsChecked.add(new ParamsChecked(false,t1Parameters.CUT_VOLUME_R));
        paramsChecked.add(new ParamsChecked(false, t1Parameters.BATTERY));
        paramsChecked.add(new ParamsChecked(false, t1Parameters.RADIO_RES3));
        paramsChecked.add(new ParamsChecked(false, t1Parameters.RADIO_RES4));
        paramsChecked.add(new ParamsChecked(false, t1Parameters.RADIO_RES5));
        paramsChecked.add(new ParamsChecked(false, t1Parameters.RADIO_RES6));
        paramsChecked.add(new ParamsChecked(false, t1Parameters.RADIO_COOL_ENERGY));
        paramsChecked.add(new ParamsChecked(false, t1Parameters.RADIO_PULSE_INPUT));
        paramsChecked.add(new ParamsChecked(false, t1Parameters.RADIO_CUT_ENERGY));
        paramsChecked.add(new ParamsChecked(false, t1Parameters.RADIO_YEARLY_DATA));
        paramsChecked.add(new ParamsChecked(false, t1Parameters.RADIO_POWER));

        button = myView.findViewById(R.id.button3);
        checkboxT1 = myView.findViewById(R.id.checkbox_t1);
        checkboxS1 = myView.findViewById(R.id.checkbox_s1);
        checkboxLora = myView.findViewById(R.id.checkbox_lora);
        textView_radioNodeName = myView.findViewById(R.id.textView3);
        textView_dataPeriodValue = myView.findViewById(R.id.textView_dataStoreValue);
        textView_dataPeriodName = myView.findViewById(R.id.textView_dataStoreName);


        switch1 = myView.findViewById(R.id.switch1);
        switch2 = myView.findViewById(R.id.switch2);
        switch3 = myView.findViewById(R.id.switch3);
        switch4 = myView.findViewById(R.id.switch4);
        switch5 = myView.findViewById(R.id.switch5);
        switch6 = myView.findViewById(R.id.switch6);
        switch7 = myView.findViewById(R.id.switch7);
        switch8 = myView.findViewById(R.id.switch8);
        switch9 = myView.findViewById(R.id.switch9);
        switch10 = myView.findViewById(R.id.switch10);
        switch_battery=myView.findViewById(R.id.switch_battery) ;
        switch_res3=myView.findViewById(R.id.switch_res3) ;
        switch_res4=myView.findViewById(R.id.switch_res4) ;
        switch_res5=myView.findViewById(R.id.switch_res5) ;
        switch_res6=myView.findViewById(R.id.switch_res6) ;
        switch_coolEnergy=myView.findViewById(R.id.switch_coolEnergy) ;
        switch_pulseInput=myView.findViewById(R.id.switch_pulseInput) ;
        switch_power=myView.findViewById(R.id.switch_power) ;
        switch_cutEnergy=myView.findViewById(R.id.switch_cutEnergy) ;
        switch_yearlyData=myView.findViewById(R.id.switch_yearlyData);
        // Hidden with GONE, which also removes them from the layout. Their checked state and
        // listeners still work, so a paramMask bit from 0x800 to 0x8000 can still change
        // payloadLength.
        switch_battery.setVisibility(View.GONE);
        switch_res3.setVisibility(View.GONE);
        switch_res4.setVisibility(View.GONE);
        switch_res5.setVisibility(View.GONE);
        switch_res6.setVisibility(View.GONE);

        switch11 = myView.findViewById(R.id.switch11);
        switch12 = myView.findViewById(R.id.switch12);
        switch13 = myView.findViewById(R.id.switch13);
        switch14 = myView.findViewById(R.id.switch14);
        switch15 = myView.findViewById(R.id.switch15);
        switch16 = myView.findViewById(R.id.switch16);
        switch17 = myView.findViewById(R.id.switch17);
        switch18 = myView.findViewById(R.id.switch18);
        switch19 = myView.findViewById(R.id.switch19);
        switch20 = myView.findViewById(R.id.switch20);
        switch21 = myView.findViewById(R.id.switch21);
        switch22 = myView.findViewById(R.id.switch22);

        switch31 = myView.findViewById(R.id.switch31);
        switch32 = myView.findViewById(R.id.switch32);
        switch33 = myView.findViewById(R.id.switch33);
        switch34 = myView.findViewById(R.id.switch34);
        switch35 = myView.findViewById(R.id.switch35);
        switch36 = myView.findViewById(R.id.switch36);
        switch37 = myView.findViewById(R.id.switch37);

        switch23 = myView.findViewById(R.id.switch23);
        aesKey_switch = myView.findViewById(R.id.aesKey_switch);

        eTextInterval = myView.findViewById(R.id.editText);
        eTextStartHour = myView.findViewById(R.id.editText2);
        eTextStopHour = myView.findViewById(R.id.editText3);
        aeskey = myView.findViewById(R.id.aesKey_textEdit);

        // Shows defaults of 300 for the interval and 0 to 24 for the hour window. The text
        // watchers are attached only further down, so these writes run no validation and no
        // lifetime update.
        eTextInterval.setText(Integer.toString(300));
        eTextStartHour.setText("0");
        eTextStopHour.setText("24");

        //T1

        T1group = myView.findViewById(R.id.T1group);
        // The T1 parameter group stays collapsed until setRadioMode shows it for modes 1, 5, 17
        // and 21, or for mode 4 on firmware 300–399.
        setT1ParamsVisibility(false);

        //LoraGroup

        loraGroup = myView.findViewById(R.id.loraGroup);
        // The LoRa group stays collapsed until setRadioMode shows it for modes 16, 17, 20 and 21.
        setLoraParamsVisibility(false);

        loraPacketLength = myView.findViewById(R.id.EditText28);
        loraSf = myView.findViewById(R.id.spinner2);
        yearsTextView=myView.findViewById(R.id.textView7);
        loraSendingPeriod = myView.findViewById(R.id.EditText26);
        // Fills the LoRa spinner from the sf_array resource. Its position is used as an offset:
        // recalcLifeTime passes 12 minus the position, so position 0 gives 12 and position 2 gives
        // 10.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(),
                R.array.sf_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        loraSf.setAdapter(adapter);
        loraSf.setSelection(0);

        // Firmware 300–399 drops the LoRa checkbox only. Hiding a checkbox does not uncheck or
        // disable it, so recalcLifeTime still counts it if it is checked.
        if(firmwareId>=300&&firmwareId<=399){
            loraGroup = myView.findViewById(R.id.loraGroup);
            setLoraParamsVisibility(false);
            checkboxLora.setVisibility(View.GONE);
        }
        // Firmware 200–299 hides all three mode checkboxes and the radio node name, and keeps the
        // LoRa group collapsed.
        if(firmwareId>=200&&firmwareId<=299){
            loraGroup = myView.findViewById(R.id.loraGroup);
            setLoraParamsVisibility(false);
            checkboxT1.setVisibility(View.GONE);
            checkboxS1.setVisibility(View.GONE);
            checkboxLora.setVisibility(View.GONE);
            textView_radioNodeName.setVisibility(View.GONE);
        }

        // Changing the LoRa spinner recomputes lifetime without checking flagOnStart. The direct
        // setText after recalcLifeTime also shows the previous value when the recalculation fails
        // to parse a field.
        loraSf.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                recalcLifeTime();
                int years = (int) batTime.batteryLifetime;
                yearsTextView.setText(Integer.toString(years));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        loraPacketLength.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s)  {
                // Empty text only gets an error mark, and the previous estimate stays. A "." or
                // "," is stripped and written back, which runs this watcher again with digits
                // only; for example, "5.1" becomes "51" with the cursor moved to the end.
                String temp = s.toString();
                if (temp.length() == 0){
                    loraPacketLength.setError(getString(R.string.Fill_lora_packet_length));
                } else if ((temp.contains(".") || (temp.contains(",")))) {
                    String temp2 = temp.replace(".", "").replace(",", "");
                    loraPacketLength.setText(temp2);
                    loraPacketLength.setSelection(temp2.length());
                } else {
                    // recalcLifeTime catches its own NumberFormatException, so this catch is
                    // reached only if something else in the block throws one.
                    try {

                        if (!flagOnStart) {
                            recalcLifeTime();
                            int years = (int) batTime.batteryLifetime;
                            yearsTextView.setText(Integer.toString(years));
                        }
                    } catch (NumberFormatException e) {}
                }
            }

        });
        loraSendingPeriod.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s)  {
                    // Same empty and separator handling as the packet-length watcher, with its own
                    // error text.
                    String temp = s.toString();
                    if (temp.length() == 0){
                        loraSendingPeriod.setError(getString(R.string.Fill_lora_sending_period));
                    } else if ((temp.contains(".") || (temp.contains(",")))) {
                        String temp2 = temp.replace(".", "").replace(",", "");
                        loraSendingPeriod.setText(temp2);
                        loraSendingPeriod.setSelection(temp2.length());
                    } else {
                        try {
                            // Only 1 to 9 characters lead to a recalculation. Nine digits stay
                            // below Integer.MAX_VALUE (999,999,999 is less than 2,147,483,647), so
                            // parseInt in recalcLifeTime cannot overflow here; ten or more
                            // characters show Too_large_value and leave the estimate unchanged.
                            if (temp.length() > 0 && temp.length() < 10) {
                                if (!flagOnStart) {
                                    recalcLifeTime();
                                    int years = (int) batTime.batteryLifetime;
                                    yearsTextView.setText(Integer.toString(years));
                                }
                            } else {
                                loraSendingPeriod.setError(getString(R.string.Too_large_value));
                            }
                        } catch (NumberFormatException e) {}
                    }
            }
        });

        eTextInterval.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Besides the shared empty and separator handling, this watcher keeps
                // batTime.period in step with the field.
                String temp = s.toString();
                if (temp.length() == 0){
                    eTextInterval.setError(getString(R.string.Fill_sending_period));
                } else if ((temp.contains(".") || (temp.contains(",")))) {
                    String temp2 = temp.replace(".", "").replace(",", "");
                    eTextInterval.setText(temp2);
                    eTextInterval.setSelection(temp2.length());
                } else {
                    try {
                        if (!flagOnStart) {
                            // Values over 65535 or longer than five characters are rewritten as
                            // 65535, and the new text runs the watcher again and passes. For
                            // example, "70000" becomes 65535, and so does "000001" because it has
                            // six characters. A ten-digit number throws in parseInt before the
                            // clamp, so the catch leaves both text and period as they were.
                            batTime.period = Integer.parseInt(temp);
                            if (batTime.period > 65535 || temp.length() > 5) {
                                eTextInterval.setText("65535");
                                batTime.period = 65535;
                            }
                            recalcLifeTime();
                            int years = (int) batTime.batteryLifetime;
                            yearsTextView.setText(Integer.toString(years));
                        }
                    } catch (NumberFormatException e) {}
                }
            }
        });

        eTextStartHour.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String temp = s.toString();
                if (temp.length() == 0){
                    eTextStartHour.setError(getString(R.string.Fill_start_hour));
                } else if ((temp.contains(".") || (temp.contains(",")))) {
                    String temp2 = temp.replace(".", "").replace(",", "");
                    eTextStartHour.setText(temp2);
                    eTextStartHour.setSelection(temp2.length());
                } else {
                    try {
                        if (!flagOnStart) {
                            // Parses the start hour. It is clamped to 23 when the value is over 23
                            // or has more than two characters; for example, "007" becomes 23.
                            startHour = Integer.parseInt(eTextStartHour.getText().toString() != "" ? eTextStartHour.getText().toString() : "0");
                            if (startHour > 23 || temp.length() > 2) {
                                startHour = 23;
                                eTextStartHour.setText("23");
                            }
                            // The active window is stop minus start. For example, 8 to 20 gives 12
                            // hours; 0 to 0 is taken as the full 24 hours; 20 to 8 gives -12, so
                            // the start field is marked and the method returns before
                            // recalculating. startHour is already stored in that case.
                            int count = stopHour-startHour;
                            if (count > 0 ){
                                batTime.hoursCount = count;
                                eTextStartHour.setError(null);
                            } else if (count == 0 && stopHour == 0) {
                                batTime.hoursCount = 24;
                                eTextStartHour.setError(null);
                            } else {
                                eTextStartHour.setError(getString(R.string.Stop_hour_less));
                                return;
                            }
                            recalcLifeTime();
                            int years = (int) batTime.batteryLifetime;
                            yearsTextView.setText(Integer.toString(years));
                        }
                    } catch (NumberFormatException e) { }
                }
            }
        });

        eTextStopHour.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Mirrors the start-hour watcher but clamps stop to 24. Its pair errors are also
                // placed on the start-hour field, so both fields' checks show on and clear from
                // one widget.
                String temp = s.toString();
                if (temp.length() == 0){
                   eTextStopHour.setError(getString(R.string.Fill_stop_hour));
                } else if ((temp.contains(".") || (temp.contains(",")))) {
                    String temp2 = temp.replace(".", "").replace(",", "");
                    eTextStopHour.setText(temp2);
                    eTextStopHour.setSelection(temp2.length());
                } else {
                    try {
                        if (!flagOnStart) {
                            // With stopHour 24 and startHour 0, count is 24; with stopHour 0 and
                            // startHour 0, the zero-count case also yields 24 hours.
                            stopHour = Integer.parseInt(eTextStopHour.getText().toString() != "" ? eTextStopHour.getText().toString() : "24");
                            if (stopHour > 24 || temp.length() > 2) {
                                stopHour = 24;
                                eTextStopHour.setText("24");
                            }
                            int count = stopHour-startHour;
                            if (count > 0 ){
                                batTime.hoursCount = count;
                                eTextStartHour.setError(null);
                            } else if (count == 0 && stopHour == 0) {
                                batTime.hoursCount = 24;
                                eTextStartHour.setError(null);
                            } else {
                                eTextStartHour.setError(getString(R.string.Stop_hour_less));
                                return;
                            }
                            recalcLifeTime();
                            int years = (int) batTime.batteryLifetime;
                            yearsTextView.setText(Integer.toString(years));
                        }
                    } catch (NumberFormatException e) {}
                }
            }
        });


        // switch1 (bit 0x1) adds or removes the VOLUME length using the current batTime.radioMode
        // and flags paramsChecked index 0. This is the only parameter switch without the
        // maxLoraPayload check.
        switch1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!flagOnStart) {
                        if (isChecked) {
                            payloadLength = batTime.countPacketLength(batTime.radioMode, t1Parameters.VOLUME, payloadLength, true);
                            paramsChecked.get(0).setParamChecked(true);
                            recalcLifeTime();
                            int years = (int) batTime.batteryLifetime;
                            yearsTextView.setText(Integer.toString(years));
                        } else {
                            payloadLength = batTime.countPacketLength(batTime.radioMode, t1Parameters.VOLUME, payloadLength, false);
                            recalcLifeTime();
                            int years = (int) batTime.batteryLifetime;
                            yearsTextView.setText(Integer.toString(years));
                            paramsChecked.get(0).setParamChecked(false);
                        }
                    }
            }
        });

        switch2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // switch2 (bit 0x2) handles VOLUME_F and index 1. In radio mode 2, going over
                // maxLoraPayload turns the switch back off; setChecked(false) calls this listener
                // again at once with isChecked false, which removes the length again before this
                // call continues.
                if (!flagOnStart) {
                    if (isChecked) {
                        payloadLength = batTime.countPacketLength(batTime.radioMode, t1Parameters.VOLUME_F, payloadLength, true);
                        if (batTime.radioMode == 2 && payloadLength > maxLoraPayload) {
                            switch2.setChecked(false);
                        }
                        paramsChecked.get(1).setParamChecked(true);
                        recalcLifeTime();
                        int years = (int) batTime.batteryLifetime;
                        yearsTextView.setText(Integer.toString(years));
                    } else {
                        payloadLength = batTime.countPacketLength(batTime.radioMode, t1Parameters.VOLUME_F, payloadLength, false);
                        recalcLifeTime();
                        int years = (int) batTime.batteryLifetime;
                        yearsTextView.setText(Integer.toString(years));
                        paramsChecked.get(1).setParamChecked(false);
                    }
                }
            }
        });
        switch3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // switch3 (bit 0x4) handles VOLUME_R and index 2, with the same mode-2 length
                // check as switch2.
                if (!flagOnStart) {
                    if (isChecked) {
                        payloadLength = batTime.countPacketLength(batTime.radioMode, t1Parameters.VOLUME_R, payloadLength, true);
                        if (batTime.radioMode == 2 && payloadLength > maxLoraPayload) {
                            switch3.setChecked(false);
                        }
                        paramsChecked.get(2).setParamChecked(true);
                        recalcLifeTime();
                        int years = (int) batTime.batteryLifetime;
                        yearsTextView.setText(Integer.toString(years));
                    } else {
                        payloadLength = batTime.countPacketLength(batTime.radioMode, t1Parameters.VOLUME_R, payloadLength, false);
                        recalcLifeTime();
                        int years = (int)batTime.batteryLifetime;
                        yearsTextView.setText(Integer.toString(years));
                        paramsChecked.get(2).setParamChecked(false);
                    }
                }
            }
        });
        switch4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // switch4 (bit 0x8) handles FLOW and index 3; its length change is undone by the
                // nested call when the mode-2 limit is exceeded.
                if (!flagOnStart) {
                    if (isChecked) {
                        payloadLength = batTime.countPacketLength(batTime.radioMode, t1Parameters.FLOW, payloadLength, true);
                        if (batTime.radioMode == 2 && payloadLength > maxLoraPayload) {
                            switch4.setChecked(false);
                        }
                        paramsChecked.get(3).setParamChecked(true);
                        recalcLifeTime();
                        int years = (int) batTime.batteryLifetime;
                        yearsTextView.setText(Integer.toString(years));
                    } else {
                        payloadLength = batTime.countPacketLength(batTime.radioMode, t1Parameters.FLOW, payloadLength, false);
                        recalcLifeTime();
                        int years = (int) batTime.batteryLifetime;
                        yearsTextView.setText(Integer.toString(years));
                        paramsChecked.get(3).setParamChecked(false);
                    }
                }
            }
        });

        switch5.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // switch5 (bit 0x10) handles ON_TIME and index 4, with the same packet-length
                // bookkeeping and limit check.
                if (!flagOnStart) {
                    if (isChecked) {
                        payloadLength = batTime.countPacketLength(batTime.radioMode, t1Parameters.ON_TIME, payloadLength, true);
                        if (batTime.radioMode == 2 && payloadLength > maxLoraPayload) {
                            switch5.setChecked(false);
                        }
                        paramsChecked.get(4).setParamChecked(true);
                        recalcLifeTime();
                        int years = (int) batTime.batteryLifetime;
                        yearsTextView.setText(Integer.toString(years));
                    } else {
                        payloadLength = batTime.countPacketLength(batTime.radioMode, t1Parameters.ON_TIME, payloadLength, false);
                        recalcLifeTime();
                        int years = (int) batTime.batteryLifetime;
                        yearsTextView.setText(Integer.toString(years));
                        paramsChecked.get(4).setParamChecked(false);
                    }
                }
            }
        });
        switch6.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // switch6 (bit 0x20) handles TEMPERATURE and index 5. The lifetime text updates
                // from the new payloadLength in both directions.
                if (!flagOnStart) {
                    if (isChecked) {
                        payloadLength = batTime.countPacketLength(batTime.radioMode, t1Parameters.TEMPERATURE, payloadLength, true);
                        if (batTime.radioMode == 2 && payloadLength > maxLoraPayload) {
                            switch6.setChecked(false);
                        }
                        paramsChecked.get(5).setParamChecked(true);
                        recalcLifeTime();
                        int years = (int) batTime.batteryLifetime;
                        yearsTextView.setText(Integer.toString(years));
                    } else {
                        payloadLength = batTime.countPacketLength(batTime.radioMode, t1Parameters.TEMPERATURE, payloadLength, false);
                        recalcLifeTime();
                        int years = (int) batTime.batteryLifetime;
                        yearsTextView.setText(Integer.toString(years));
                        paramsChecked.get(5).setParamChecked(false);
                    }
                }
            }
        });
        switch7.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // switch7 (bit 0x40) handles CUT_DATE and index 6.
                if (!flagOnStart) {
                    if (isChecked) {
                        payloadLength = batTime.countPacketLength(batTime.radioMode, t1Parameters.CUT_DATE, payloadLength, true);
                        if (batTime.radioMode == 2 && payloadLength > maxLoraPayload) {
                            switch7.setChecked(false);
                        }
                        paramsChecked.get(6).setParamChecked(true);
                        recalcLifeTime();
                        int years = (int) batTime.batteryLifetime;
                        yearsTextView.setText(Integer.toString(years));
                    } else {
                        payloadLength = batTime.countPacketLength(batTime.radioMode, t1Parameters.CUT_DATE, payloadLength, false);
                        recalcLifeTime();
                        int years = (int)batTime.batteryLifetime;
                        yearsTextView.setText(Integer.toString(years));
                        paramsChecked.get(6).setParamChecked(false);
                    }
                }
            }
        });
        switch8.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // switch8 (bit 0x80) handles CUT_VOLUME and index 7.
                if (!flagOnStart) {
                    if (isChecked) {
                        payloadLength = batTime.countPacketLength(batTime.radioMode, t1Parameters.CUT_VOLUME, payloadLength, true);

                        if (batTime.radioMode == 2 && payloadLength > maxLoraPayload) {
                            switch8.setChecked(false);
                        }
                        paramsChecked.get(7).setParamChecked(true);
                        recalcLifeTime();
                        int years = (int) batTime.batteryLifetime;
                        yearsTextView.setText(Integer.toString(years));
                    } else {
                        payloadLength = batTime.countPacketLength(batTime.radioMode, t1Parameters.CUT_VOLUME, payloadLength, false);
                        recalcLifeTime();
                        int years = (int) batTime.batteryLifetime;
                        yearsTextView.setText(Integer.toString(years));
                        paramsChecked.get(7).setParamChecked(false);
                    }
                }
            }
        });
        switch9.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // switch9 (bit 0x100) handles CUT_VOLUME_F and index 8.
                if (!flagOnStart) {
                    if (isChecked) {
                        payloadLength = batTime.countPacketLength(batTime.radioMode, t1Parameters.CUT_VOLUME_F, payloadLength, true);
                        if (batTime.radioMode == 2 && payloadLength > maxLoraPayload) {
                            switch9.setChecked(false);
                        }
                        paramsChecked.get(8).setParamChecked(true);
                        recalcLifeTime();
                        int years = (int) batTime.batteryLifetime;
                        yearsTextView.setText(Integer.toString(years));
                    } else {
                        payloadLength = batTime.countPacketLength(batTime.radioMode, t1Parameters.CUT_VOLUME_F, payloadLength, false);
                        recalcLifeTime();
                        int years = (int) batTime.batteryLifetime;
                        yearsTextView.setText(Integer.toString(years));
                        paramsChecked.get(8).setParamChecked(false);
                    }
                }
            }
        });
        switch10.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) { if (!flagOnStart) {
                if (isChecked) {
                    payloadLength = batTime.countPacketLength(batTime.radioMode, t1Parameters.CUT_VOLUME_R, payloadLength, true);
                    if (batTime.radioMode == 2 && payloadLength > maxLoraPayload) {
                        switch10.setChecked(false);
                    }
                    paramsChecked.get(9).setParamChecked(true);
                    recalcLifeTime();
                    int years = (int) batTime.batteryLifetime;
                    yearsTextView.setText(Integer.toString(years));
                } else {
                    payloadLength = batTime.countPacketLength(batTime.radioMode, t1Parameters.CUT_VOLUME_R, payloadLength, false);
                    recalcLifeTime();
                    int years = (int) batTime.batteryLifetime;
                    yearsTextView.setText(Integer.toString(years));
                    paramsChecked.get(9).setParamChecked(false);
                }
            }
            }
        });
        switch_battery.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // switch_battery (bit 0x800) passes BATTERY to countPacketLength. It and every
                // extra-parameter listener after it write paramsChecked entry 9, the same entry
                // switch10 writes, so the last toggle among them sets that flag.
                if (!flagOnStart) {
                    if (isChecked) {
                        payloadLength = batTime.countPacketLength(batTime.radioMode, t1Parameters.BATTERY, payloadLength, true);
                        if (batTime.radioMode == 2 && payloadLength > maxLoraPayload) {
                            switch_battery.setChecked(false);
                        }
                        paramsChecked.get(9).setParamChecked(true);
                        recalcLifeTime();
                        int years = (int) batTime.batteryLifetime;
                        yearsTextView.setText(Integer.toString(years));
                    } else {
                        payloadLength = batTime.countPacketLength(batTime.radioMode, t1Parameters.BATTERY, payloadLength, false);
                        recalcLifeTime();
                        int years = (int) batTime.batteryLifetime;
                        yearsTextView.setText(Integer.toString(years));
                        paramsChecked.get(9).setParamChecked(false);
                    }
                }
            }
        });
        switch_res3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // switch_res3 (bit 0x1000) passes RADIO_RES3. Its view is hidden, so it changes
                // only when radioParams applies a mask.
                if (!flagOnStart) {
                    if (isChecked) {
                        payloadLength = batTime.countPacketLength(batTime.radioMode, t1Parameters.RADIO_RES3, payloadLength, true);
                        if (batTime.radioMode == 2 && payloadLength > maxLoraPayload) {
                            switch_res3.setChecked(false);
                        }
                        paramsChecked.get(9).setParamChecked(true);
                        recalcLifeTime();
                        int years = (int) batTime.batteryLifetime;
                        yearsTextView.setText(Integer.toString(years));
                    } else {
                        payloadLength = batTime.countPacketLength(batTime.radioMode, t1Parameters.RADIO_RES3, payloadLength, false);
                        recalcLifeTime();
                        int years = (int) batTime.batteryLifetime;
                        yearsTextView.setText(Integer.toString(years));
                        paramsChecked.get(9).setParamChecked(false);
                    }
                }

            }
        });
        switch_res4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // switch_res4 (bit 0x2000) passes RADIO_RES4. It is hidden and changes only from a
                // mask.
                if (!flagOnStart) {
                    if (isChecked) {
                        payloadLength = batTime.countPacketLength(batTime.radioMode, t1Parameters.RADIO_RES4, payloadLength, true);
                        if (batTime.radioMode == 2 && payloadLength > maxLoraPayload) {
                            switch_res4.setChecked(false);
                        }
                        paramsChecked.get(9).setParamChecked(true);
                        recalcLifeTime();
                        int years = (int) batTime.batteryLifetime;
                        yearsTextView.setText(Integer.toString(years));
                    } else {
                        payloadLength = batTime.countPacketLength(batTime.radioMode, t1Parameters.RADIO_RES4, payloadLength, false);
                        recalcLifeTime();
                        int years = (int) batTime.batteryLifetime;
                        yearsTextView.setText(Integer.toString(years));
                        paramsChecked.get(9).setParamChecked(false);
                    }
                }
            }
        });
        switch_res5.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // switch_res5 (bit 0x4000) passes RADIO_RES5. It is hidden and changes only from a
                // mask.
                if (!flagOnStart) {
                    if (isChecked) {
                        payloadLength = batTime.countPacketLength(batTime.radioMode, t1Parameters.RADIO_RES5, payloadLength, true);
                        if (batTime.radioMode == 2 && payloadLength > maxLoraPayload) {
                            switch_res5.setChecked(false);
                        }
                        paramsChecked.get(9).setParamChecked(true);
                        recalcLifeTime();
                        int years = (int) batTime.batteryLifetime;
                        yearsTextView.setText(Integer.toString(years));
                    } else {
                        payloadLength = batTime.countPacketLength(batTime.radioMode, t1Parameters.RADIO_RES5, payloadLength, false);
                        recalcLifeTime();
                        int years = (int) batTime.batteryLifetime;
                        yearsTextView.setText(Integer.toString(years));
                        paramsChecked.get(9).setParamChecked(false);
                    }
                }

            }
        });
        switch_res6.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // switch_res6 (bit 0x8000) passes RADIO_RES6. It is hidden and changes only from a
                // mask.
                if (!flagOnStart) {
                    if (isChecked) {
                        payloadLength = batTime.countPacketLength(batTime.radioMode, t1Parameters.RADIO_RES6, payloadLength, true);
                        if (batTime.radioMode == 2 && payloadLength > maxLoraPayload) {
                            switch_res6.setChecked(false);
                        }
                        paramsChecked.get(9).setParamChecked(true);
                        recalcLifeTime();
                        int years = (int) batTime.batteryLifetime;
                        yearsTextView.setText(Integer.toString(years));
                    } else {
                        payloadLength = batTime.countPacketLength(batTime.radioMode, t1Parameters.RADIO_RES6, payloadLength, false);
                        recalcLifeTime();
                        int years = (int) batTime.batteryLifetime;
                        yearsTextView.setText(Integer.toString(years));
                        paramsChecked.get(9).setParamChecked(false);
                    }
                }
            }
        });
        switch_coolEnergy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // switch_coolEnergy (bit 0x10000) passes RADIO_COOL_ENERGY and is visible to the
                // user.
                if (!flagOnStart) {
                    if (isChecked) {
                        payloadLength = batTime.countPacketLength(batTime.radioMode, t1Parameters.RADIO_COOL_ENERGY, payloadLength, true);
                        if (batTime.radioMode == 2 && payloadLength > maxLoraPayload) {
                            switch_coolEnergy.setChecked(false);
                        }
                        paramsChecked.get(9).setParamChecked(true);
                        recalcLifeTime();
                        int years = (int) batTime.batteryLifetime;
                        yearsTextView.setText(Integer.toString(years));
                    } else {
                        payloadLength = batTime.countPacketLength(batTime.radioMode, t1Parameters.RADIO_COOL_ENERGY, payloadLength, false);
                        recalcLifeTime();
                        int years = (int) batTime.batteryLifetime;
                        yearsTextView.setText(Integer.toString(years));
                        paramsChecked.get(9).setParamChecked(false);
                    }
                }
            }
        });
        switch_pulseInput.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                                // switch_pulseInput (bit 0x20000) passes RADIO_PULSE_INPUT, with
                                // the same mode-2 limit check and self-undo.
                                if (!flagOnStart) {
                                    if (isChecked) {
                                        payloadLength = batTime.countPacketLength(batTime.radioMode, t1Parameters.RADIO_PULSE_INPUT, payloadLength, true);
                                        if (batTime.radioMode == 2 && payloadLength > maxLoraPayload) {
                                            switch_pulseInput.setChecked(false);
                                        }
                                        paramsChecked.get(9).setParamChecked(true);
                                        recalcLifeTime();
                                        int years = (int) batTime.batteryLifetime;
                                        yearsTextView.setText(Integer.toString(years));
                                    } else {
                                        payloadLength = batTime.countPacketLength(batTime.radioMode, t1Parameters.RADIO_PULSE_INPUT, payloadLength, false);
                                        recalcLifeTime();
                                        int years = (int) batTime.batteryLifetime;
                                        yearsTextView.setText(Integer.toString(years));
                                        paramsChecked.get(9).setParamChecked(false);
                                    }
                                }
            }
        });
        switch_power.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // switch_power (bit 0x40000) passes RADIO_POWER, which paramsChecked holds at
                // index 19, after YEARLY_DATA.
                if (!flagOnStart) {
                    if (isChecked) {
                        payloadLength = batTime.countPacketLength(batTime.radioMode, t1Parameters.RADIO_POWER, payloadLength, true);
                        if (batTime.radioMode == 2 && payloadLength > maxLoraPayload) {
                            switch_power.setChecked(false);
                        }
                        paramsChecked.get(9).setParamChecked(true);
                        recalcLifeTime();
                        int years = (int) batTime.batteryLifetime;
                        yearsTextView.setText(Integer.toString(years));
                    } else {
                        payloadLength = batTime.countPacketLength(batTime.radioMode, t1Parameters.RADIO_POWER, payloadLength, false);
                        recalcLifeTime();
                        int years = (int) batTime.batteryLifetime;
                        yearsTextView.setText(Integer.toString(years));
                        paramsChecked.get(9).setParamChecked(false);
                    }
                }

            }
        });
        switch_cutEnergy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // switch_cutEnergy (bit 0x80000) passes RADIO_CUT_ENERGY.
                if (!flagOnStart) {
                    if (isChecked) {
                        payloadLength = batTime.countPacketLength(batTime.radioMode, t1Parameters.RADIO_CUT_ENERGY, payloadLength, true);
                        if (batTime.radioMode == 2 && payloadLength > maxLoraPayload) {
                            switch_cutEnergy.setChecked(false);
                        }
                        paramsChecked.get(9).setParamChecked(true);
                        recalcLifeTime();
                        int years = (int) batTime.batteryLifetime;
                        yearsTextView.setText(Integer.toString(years));
                    } else {
                        payloadLength = batTime.countPacketLength(batTime.radioMode, t1Parameters.RADIO_CUT_ENERGY, payloadLength, false);
                        recalcLifeTime();
                        int years = (int) batTime.batteryLifetime;
                        yearsTextView.setText(Integer.toString(years));
                        paramsChecked.get(9).setParamChecked(false);
                    }
                }
            }
        });
        switch_yearlyData.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // switch_yearlyData (bit 0x100000) passes RADIO_YEARLY_DATA, the highest bit that
                // radioParams reads.
                if (!flagOnStart) {

                    if (isChecked) {
                        payloadLength = batTime.countPacketLength(batTime.radioMode, t1Parameters.RADIO_YEARLY_DATA, payloadLength, true);

                        if (batTime.radioMode == 2 && payloadLength > maxLoraPayload) {
                            switch_yearlyData.setChecked(false);
                        }

                        paramsChecked.get(9).setParamChecked(true);
                        recalcLifeTime();
                        int years = (int) batTime.batteryLifetime;
                        yearsTextView.setText(Integer.toString(years));
                    } else {
                        payloadLength = batTime.countPacketLength(batTime.radioMode, t1Parameters.RADIO_YEARLY_DATA, payloadLength, false);
                        recalcLifeTime();
                        int years = (int) batTime.batteryLifetime;
                        yearsTextView.setText(Integer.toString(years));
                        paramsChecked.get(9).setParamChecked(false);
                    }
                }

            }
        });

//Months
        switch11.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // switch11 is Calendar month 0. The days it adds to or removes from
                // batTime.daysCount are the month's days minus those falling on unchecked
                // weekdays. For January 2018 with only weekday 1 checked, 31 minus 26 (five
                // Tuesdays, five Wednesdays and four each of Thursday to Sunday) leaves the 5
                // Mondays. The amount is computed at toggle time from the current weekday choices.
                if (!flagOnStart) {
                    int month = 0;
                    int countDays = daysOfMonth(month);
                    int countFreeWeekdaysInMonth = getFreeWeekdaysInMonth(month);
                    if (isChecked) {
                        monthChecked.get(0).setMonthChecked(true);
                        // daysCount is changed by a difference rather than recounted, so it stays
                        // correct only if each month's days are added and removed under the same
                        // weekday selection.
                        batTime.daysCount += countDays - countFreeWeekdaysInMonth;
                        recalcLifeTime();
                        int years = (int) batTime.batteryLifetime;
                        yearsTextView.setText(Integer.toString(years));

                    } else {
                        monthChecked.get(0).setMonthChecked(false);
                        batTime.daysCount -= countDays - countFreeWeekdaysInMonth;
                        recalcLifeTime();
                        int years = (int) batTime.batteryLifetime;
                        yearsTextView.setText(Integer.toString(years));
                    }
                }
            }
        });
        switch12.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // switch12 is Calendar month 1. daysOfMonth uses the current year, while the
                // weekday scan uses 2018, so in a leap year the two counts can cover different
                // lengths.
                if (!flagOnStart) {
                    int month = 1;
                    int countDays = daysOfMonth(month);
                    int countFreeWeekdaysInMonth = getFreeWeekdaysInMonth(month);
                    if (isChecked) {
                        monthChecked.get(1).setMonthChecked(true);
                        batTime.daysCount += countDays - countFreeWeekdaysInMonth;
                        recalcLifeTime();
                        int years = (int) batTime.batteryLifetime;
                        yearsTextView.setText(Integer.toString(years));
                    } else {
                        monthChecked.get(1).setMonthChecked(false);
                        batTime.daysCount -= countDays - countFreeWeekdaysInMonth;
                        recalcLifeTime();
                        int years = (int) batTime.batteryLifetime;
                        yearsTextView.setText(Integer.toString(years));
                    }
                }
            }
        });
        switch13.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // switch13 is Calendar month 2 and follows the same add-or-remove rule for
                // monthChecked index 2.
                if (!flagOnStart) {
                    int month = 2;
                    int countDays = daysOfMonth(month);
                    int countFreeWeekdaysInMonth = getFreeWeekdaysInMonth(month);
                    if (isChecked) {
                        monthChecked.get(2).setMonthChecked(true);
                        batTime.daysCount += countDays - countFreeWeekdaysInMonth;
                        recalcLifeTime();
                        int years = (int) batTime.batteryLifetime;
                        yearsTextView.setText(Integer.toString(years));
                    } else {
                        monthChecked.get(2).setMonthChecked(false);
                        batTime.daysCount -= countDays - countFreeWeekdaysInMonth;
                        recalcLifeTime();
                        int years = (int) batTime.batteryLifetime;
                        yearsTextView.setText(Integer.toString(years));
                    }
                }
            }
        });
        switch14.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // switch14 is Calendar month 3, monthChecked index 3.
                if (!flagOnStart) {
                    int month = 3;
                    int countDays = daysOfMonth(month);
                    int countFreeWeekdaysInMonth = getFreeWeekdaysInMonth(month);
                    if (isChecked) {
                        monthChecked.get(3).setMonthChecked(true);
                        batTime.daysCount += countDays - countFreeWeekdaysInMonth;
                        recalcLifeTime();
                        int years = (int) batTime.batteryLifetime;
                        yearsTextView.setText(Integer.toString(years));
                    } else {
                        monthChecked.get(3).setMonthChecked(false);
                        batTime.daysCount -= countDays - countFreeWeekdaysInMonth;
                        recalcLifeTime();
                        int years = (int) batTime.batteryLifetime;
                        yearsTextView.setText(Integer.toString(years));
                    }
                }
            }
        });
        switch15.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // switch15 is Calendar month 4, monthChecked index 4.
                if (!flagOnStart) {
                    int month = 4;
                    int countDays = daysOfMonth(month);
                    int countFreeWeekdaysInMonth = getFreeWeekdaysInMonth(month);
                    if (isChecked) {
                        monthChecked.get(4).setMonthChecked(true);
                        batTime.daysCount += countDays - countFreeWeekdaysInMonth;
                        recalcLifeTime();
                        int years = (int) batTime.batteryLifetime;
                        yearsTextView.setText(Integer.toString(years));
                    } else {
                        monthChecked.get(4).setMonthChecked(false);
                        batTime.daysCount -= countDays - countFreeWeekdaysInMonth;
                        recalcLifeTime();
                        int years = (int) batTime.batteryLifetime;
                        yearsTextView.setText(Integer.toString(years));
                    }
                }
            }
        });
        switch16.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // switch16 is Calendar month 5, monthChecked index 5.
                if (!flagOnStart) {
                    int month = 5;
                    int countDays = daysOfMonth(month);
                    int countFreeWeekdaysInMonth = getFreeWeekdaysInMonth(month);
                    if (isChecked) {
                        monthChecked.get(5).setMonthChecked(true);
                        batTime.daysCount += countDays - countFreeWeekdaysInMonth;
                        recalcLifeTime();
                        int years = (int) batTime.batteryLifetime;
                        yearsTextView.setText(Integer.toString(years));
                    } else {
                        monthChecked.get(5).setMonthChecked(false);
                        batTime.daysCount -= countDays - countFreeWeekdaysInMonth;
                        recalcLifeTime();
                        int years = (int) batTime.batteryLifetime;
                        yearsTextView.setText(Integer.toString(years));
                    }
                }
            }
        });
        switch17.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // switch17 is Calendar month 6, monthChecked index 6.
                if (!flagOnStart) {
                    int month = 6;
                    int countDays = daysOfMonth(month);
                    int countFreeWeekdaysInMonth = getFreeWeekdaysInMonth(month);
                    if (isChecked) {
                        monthChecked.get(6).setMonthChecked(true);
                        batTime.daysCount += countDays - countFreeWeekdaysInMonth;
                        recalcLifeTime();
                        int years = (int) batTime.batteryLifetime;
                        yearsTextView.setText(Integer.toString(years));
                    } else {
                        monthChecked.get(6).setMonthChecked(false);
                        batTime.daysCount -= countDays - countFreeWeekdaysInMonth;
                        recalcLifeTime();
                        int years = (int) batTime.batteryLifetime;
                        yearsTextView.setText(Integer.toString(years));
                    }
                }
            }
        });
        switch18.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // switch18 is Calendar month 7, monthChecked index 7.
                if (!flagOnStart) {
                        int month = 7;
                        int countDays = daysOfMonth(month);
                        int countFreeWeekdaysInMonth = getFreeWeekdaysInMonth(month);
                    if (isChecked) {
                        monthChecked.get(7).setMonthChecked(true);
                        batTime.daysCount += countDays - countFreeWeekdaysInMonth;
                        recalcLifeTime();
                        int years = (int) batTime.batteryLifetime;
                        yearsTextView.setText(Integer.toString(years));
                    } else {
                        monthChecked.get(7).setMonthChecked(false);
                        batTime.daysCount -= countDays - countFreeWeekdaysInMonth;
                        recalcLifeTime();
                        int years = (int) batTime.batteryLifetime;
                        yearsTextView.setText(Integer.toString(years));
                    }
                }
            }
        });
        switch19.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // switch19 is Calendar month 8, monthChecked index 8.
                if (!flagOnStart) {
                    int month = 8;
                    int countDays = daysOfMonth(month);
                    int countFreeWeekdaysInMonth = getFreeWeekdaysInMonth(month);
                    if (isChecked) {
                        monthChecked.get(8).setMonthChecked(true);
                        batTime.daysCount += countDays - countFreeWeekdaysInMonth;
                        recalcLifeTime();
                        int years = (int) batTime.batteryLifetime;
                        yearsTextView.setText(Integer.toString(years));
                    } else {
                        monthChecked.get(8).setMonthChecked(false);
                        batTime.daysCount -= countDays - countFreeWeekdaysInMonth;
                        recalcLifeTime();
                        int years = (int) batTime.batteryLifetime;
                        yearsTextView.setText(Integer.toString(years));
                    }
                }
            }
        });
        switch20.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // switch20 is Calendar month 9, monthChecked index 9.
                if (!flagOnStart) {
                    int month = 9;
                    int countDays = daysOfMonth(month);
                    int countFreeWeekdaysInMonth = getFreeWeekdaysInMonth(month);
                    if (isChecked) {
                        monthChecked.get(9).setMonthChecked(true);
                        batTime.daysCount += countDays - countFreeWeekdaysInMonth;
                        recalcLifeTime();
                        int years = (int) batTime.batteryLifetime;
                        yearsTextView.setText(Integer.toString(years));
                    } else {
                        monthChecked.get(9).setMonthChecked(false);
                        batTime.daysCount -= countDays - countFreeWeekdaysInMonth;
                        recalcLifeTime();
                        int years = (int) batTime.batteryLifetime;
                        yearsTextView.setText(Integer.toString(years));
                    }
                }
            }
        });
        switch21.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // switch21 is Calendar month 10, monthChecked index 10.
                if (!flagOnStart) {
                    int month = 10;
                    int countDays = daysOfMonth(month);
                    int countFreeWeekdaysInMonth = getFreeWeekdaysInMonth(month);
                    if (isChecked) {
                        monthChecked.get(10).setMonthChecked(true);
                        batTime.daysCount += countDays - countFreeWeekdaysInMonth;
                        recalcLifeTime();
                        int years = (int) batTime.batteryLifetime;
                        yearsTextView.setText(Integer.toString(years));
                    } else {
                        monthChecked.get(10).setMonthChecked(false);
                        batTime.daysCount -= countDays - countFreeWeekdaysInMonth;
                        recalcLifeTime();
                        int years = (int) batTime.batteryLifetime;
                        yearsTextView.setText(Integer.toString(years));
                    }
                }
            }
        });
        switch22.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // switch22 is Calendar month 11. Here the recalculation follows both branches once
                // instead of being repeated in each, which gives the same result.
                if (!flagOnStart) {
                    int month = 11;
                    int countDays = daysOfMonth(month);
                    int countFreeWeekdaysInMonth = getFreeWeekdaysInMonth(month);
                    if (isChecked) {
                        monthChecked.get(11).setMonthChecked(true);
                        batTime.daysCount += countDays - countFreeWeekdaysInMonth;

                    } else {
                        monthChecked.get(11).setMonthChecked(false);
                        batTime.daysCount -= countDays - countFreeWeekdaysInMonth;
                    }
                recalcLifeTime();
                int years = (int) batTime.batteryLifetime;
                yearsTextView.setText(Integer.toString(years));
                }
            }
        });

        switch31.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Weekday switches pass their list index to getFreeDaysByWeekday, which counts
                // that weekday across the checked months. Index 0 holds weekday number 1, counted
                // as Monday. With only January 2018 checked, toggling switch31 adds or removes 5
                // days.
                if (!flagOnStart) {
                    int weekday = 0;
                    int countDays = getFreeDaysByWeekday(weekday);
                    if (isChecked) {
                        weekdays.get(0).setWeekdayChecked(true);
                        batTime.daysCount += countDays;
                    } else {
                        weekdays.get(0).setWeekdayChecked(false);
                        batTime.daysCount -= countDays;
                    }
                    recalcLifeTime();
                    int years = (int) batTime.batteryLifetime;
                    yearsTextView.setText(Integer.toString(years));
                }
            }
        });
        switch32.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Index 1 holds weekday number 2, counted as Tuesday; January 2018 alone
                // contributes 5 Tuesdays.
                if (!flagOnStart) {
                    int weekday = 1;
                    int countDays = getFreeDaysByWeekday(weekday);
                    if (isChecked) {
                        weekdays.get(1).setWeekdayChecked(true);
                        batTime.daysCount += countDays;
                    } else {
                        weekdays.get(1).setWeekdayChecked(false);
                        batTime.daysCount -= countDays;
                    }
                    recalcLifeTime();
                    int years = (int) batTime.batteryLifetime;
                    yearsTextView.setText(Integer.toString(years));
                }
            }
        });
        switch33.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Index 2 holds weekday number 3, counted as Wednesday; January 2018 alone
                // contributes 5 (the 3rd to the 31st).
                if (!flagOnStart) {
                    int weekday = 2;
                    int countDays = getFreeDaysByWeekday(weekday);
                    if (isChecked) {
                        weekdays.get(2).setWeekdayChecked(true);
                        batTime.daysCount += countDays;
                    } else {
                        weekdays.get(2).setWeekdayChecked(false);
                        batTime.daysCount -= countDays;
                    }
                    recalcLifeTime();
                    int years = (int) batTime.batteryLifetime;
                    yearsTextView.setText(Integer.toString(years));
                }
            }
        });
        switch34.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Index 3 holds weekday number 4, counted as Thursday; January 2018 alone
                // contributes 4.
                if (!flagOnStart) {
                    int weekday = 3;
                    int countDays = getFreeDaysByWeekday(weekday);
                    if (isChecked) {
                        weekdays.get(3).setWeekdayChecked(true);
                        batTime.daysCount += countDays;
                    } else {
                        weekdays.get(3).setWeekdayChecked(false);
                        batTime.daysCount -= countDays;
                    }
                    recalcLifeTime();
                    int years = (int) batTime.batteryLifetime;
                    yearsTextView.setText(Integer.toString(years));
                }
            }
        });
        switch35.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Index 4 holds weekday number 5, counted as Friday.
                if (!flagOnStart) {
                    int weekday = 4;
                    int countDays = getFreeDaysByWeekday(weekday);
                    if (isChecked) {
                        weekdays.get(4).setWeekdayChecked(true);
                        batTime.daysCount += countDays;
                    } else {
                        weekdays.get(4).setWeekdayChecked(false);
                        batTime.daysCount -= countDays;
                    }
                    recalcLifeTime();
                    int years = (int) batTime.batteryLifetime;
                    yearsTextView.setText(Integer.toString(years));
                }
            }
        });
        switch36.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Index 5 holds weekday number 6, counted as Saturday.
                if (!flagOnStart) {
                    int weekday = 5;
                    int countDays = getFreeDaysByWeekday(weekday);
                    if (isChecked) {
                        weekdays.get(5).setWeekdayChecked(true);
                        batTime.daysCount += countDays;
                    } else {
                        weekdays.get(5).setWeekdayChecked(false);
                        batTime.daysCount -= countDays;
                    }
                    recalcLifeTime();
                    int years = (int) batTime.batteryLifetime;
                    yearsTextView.setText(Integer.toString(years));
                }
            }
        });
        switch37.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Index 6 holds weekday number 7, counted as Sunday, the last weekday bit 0x40.
                if (!flagOnStart) {
                    int weekday = 6;
                    int countDays = getFreeDaysByWeekday(weekday);
                    if (isChecked) {
                        weekdays.get(6).setWeekdayChecked(true);
                        batTime.daysCount += countDays;
                    } else {
                        weekdays.get(6).setWeekdayChecked(false);
                        batTime.daysCount -= countDays;
                    }
                    recalcLifeTime();
                    int years = (int) batTime.batteryLifetime;
                    yearsTextView.setText(Integer.toString(years));
                }
            }
        });

        // Only stores the active flag on the shared radioConfigParams. There is no flagOnStart
        // check and no lifetime recalculation, because the flag does not enter the estimate.
        switch23.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    radioConfigParams.isRadioActive = 1;
                }
                else {
                    radioConfigParams.isRadioActive = 0;}
            }
        });

        // Defaults of one bit each (first parameter, first month, first weekday). setDataToView
        // runs on every onResume and assigns all three masks from radioConfigParams, so these
        // values do not survive into the displayed view.
        paramMask = 0x1;
        weekdayMask = 0x1;
        monthMask = 0x1;

        // Adds the VOLUME length once for mode 1, passed as a literal rather than taken from
        // batTime.radioMode, to match the first parameter chosen by default.
        payloadLength = batTime.countPacketLength(1, t1Parameters.VOLUME, payloadLength, true);
        // These ten entries go after the twenty added above, at indices 20 to 29, while the
        // listeners use indices 0 to 9.
        paramsChecked.add(new ParamsChecked(true, t1Parameters.VOLUME));
        paramsChecked.add(new ParamsChecked(false, t1Parameters.VOLUME_F));
        paramsChecked.add(new ParamsChecked(false, t1Parameters.VOLUME_R));
        paramsChecked.add(new ParamsChecked(false, t1Parameters.FLOW));
        paramsChecked.add(new ParamsChecked(false, t1Parameters.ON_TIME));
        paramsChecked.add(new ParamsChecked(false, t1Parameters.TEMPERATURE));
        paramsChecked.add(new ParamsChecked(false, t1Parameters.CUT_DATE));
        paramsChecked.add(new ParamsChecked(false, t1Parameters.CUT_VOLUME));
        paramsChecked.add(new ParamsChecked(false, t1Parameters.CUT_VOLUME_F));
        paramsChecked.add(new ParamsChecked(false, t1Parameters.CUT_VOLUME_R));

        flagOnStart=false;
        return myView;
    }

    @Override
    public void onResume() {
        // Refreshes every control from radioConfigParams each time the fragment resumes, so
        // setRadioConfigData must be called before the fragment resumes for new data to show.
        super.onResume();
        setDataToView();
    }

    //    update view
    private void setDataToView() {

       // The setText calls below fire the watchers attached in onCreateView, so batTime.period and
       // hoursCount are recomputed from the device values. LoRa period and archive period are
       // shown as given.
       paramMask=radioConfigParams.paramMask;
       monthMask=radioConfigParams.activeMonthMask;
       weekdayMask=radioConfigParams.activeWeekDayMask;
       eTextInterval.setText(Integer.toString(radioConfigParams.sendInterval));
       eTextStartHour.setText(Integer.toString(radioConfigParams.startHour));
       eTextStopHour.setText(Integer.toString(radioConfigParams.stopHour));
       loraSendingPeriod.setText(Integer.toString(radioConfigParams.loraAppTXDutyCycle));
       textView_dataPeriodValue.setText(Integer.toString(radioConfigParams.loraArchivePeriod));
       // If switch23 was on, this fires its listener, which sets radioConfigParams.isRadioActive
       // to 0 before radioParams reads it, so the switch ends off. If it was already off, nothing
       // fires and radioParams then applies the stored flag.
       switch23.setChecked(false);
       // Only aesEnable equal to 1 turns the AES switch on; any other value turns it off.
       if (radioConfigParams.aesEnable==1){
           aesKey_switch.setChecked(true);
       }
       else{
           aesKey_switch.setChecked(false);
       }
       aeskey.setText(helpers.bytesToHex(radioConfigParams.aesKey));
        // radioParams runs before setRadioMode, so switch listeners that fire here count packet
        // length with the previous batTime.radioMode. The final recalcLifeTime then uses the
        // checkboxes that setRadioMode has just set.
        radioParams();
        setRadioMode(radioConfigParams.mode);
       recalcLifeTime();
    }

    /**
     * Decodes the numeric radio mode as T1 = 1, S1 = 4 and LoRa = 16 combined; for example, 21 =
     * 16 + 4 + 1 ticks all three. Only the seven listed values change the checkboxes; any other
     * value just stores the number. Groups are only ever shown here, never collapsed, so a group
     * shown for an earlier mode stays visible.
     */
    private void setRadioMode(int rm ){
        batTime.radioMode = rm;

            if (rm == 1) {
                checkboxT1.setChecked(true);
                checkboxS1.setChecked(false);
                checkboxLora.setChecked(false);
                setT1ParamsVisibility(true);
            } else if (rm == 4) {
                checkboxS1.setChecked(true);
                checkboxLora.setChecked(false);
                checkboxT1.setChecked(false);
                // In S1-only mode, the T1 parameter group is shown for firmware 300–399 only.
                if(firmwareId<400&&firmwareId>=300) {
                    setT1ParamsVisibility(true); }
            }  else if (rm == 5) {
                checkboxS1.setChecked(true);
                checkboxT1.setChecked(true);
                checkboxLora.setChecked(false);
                setT1ParamsVisibility(true);
            } else if (rm == 16) {
                checkboxLora.setChecked(true);
                checkboxS1.setChecked(false);
                checkboxT1.setChecked(false);
                setLoraParamsVisibility(true);
            }   else if (rm == 17) {
                checkboxT1.setChecked(true);
                checkboxLora.setChecked(true);
                checkboxS1.setChecked(false);
                setLoraParamsVisibility(true);
                setT1ParamsVisibility(true);
            }
             else if (rm == 20) {
                checkboxLora.setChecked(true);
                checkboxS1.setChecked(true);
                checkboxT1.setChecked(false);
                setLoraParamsVisibility(true);
            } else if (rm == 21) {
                checkboxT1.setChecked(true);
                checkboxLora.setChecked(true);
                checkboxS1.setChecked(true);
                setLoraParamsVisibility(true);
                setT1ParamsVisibility(true);
            }
    }

    /**
     * Public entry point for starting NFC reader mode on the hosting activity.
     */
    public void enableReader() {
        enableReaderMode();
    }

    private void enableReaderMode() {
        // NfcAdapter.getDefaultAdapter returns null on a device without NFC. In that case, or when
        // NFC is switched off, a toast is shown instead of starting reader mode. Tags found are
        // passed to mLoyaltyCardReader under READER_FLAGS, with no extras bundle.
        Activity activity = getActivity();
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(activity);
        if (nfc != null && nfc.isEnabled()) {
            nfc.enableReaderMode(activity, mLoyaltyCardReader,
                    READER_FLAGS, null);
        } else {
            Toast.makeText(
                    getContext(), getString(R.string.NFC_unavailable), Toast.LENGTH_LONG)
                    .show();
        }
    }

    // sync switches with the parameter, month and weekday masks
    private void radioParams() {
        // Each setChecked that changes a switch's state fires that switch's listener, which is how
        // payloadLength and batTime.daysCount follow a mask loaded from the device. Bit 0x400 of
        // paramMask is not mapped to any switch. For example, monthMask 0x801 turns on switch11
        // and switch22 only.
        switch23.setChecked(radioConfigParams.isRadioActive == 1);

        switch1.setChecked((paramMask & 0x1) > 0);
        switch2.setChecked((paramMask & 0x2) > 0);
        switch3.setChecked((paramMask & 0x4) > 0);
        switch4.setChecked((paramMask & 0x8) > 0);
        switch5.setChecked((paramMask & 0x10) > 0);
        switch6.setChecked((paramMask & 0x20) > 0);
        switch7.setChecked((paramMask & 0x40) > 0);
        switch8.setChecked((paramMask & 0x80) > 0);
        switch9.setChecked((paramMask & 0x100) > 0);
        switch10.setChecked((paramMask & 0x200) > 0);
        switch_battery.setChecked((paramMask & 0x800) > 0);
        switch_res3.setChecked((paramMask & 0x1000) > 0);
        switch_res4.setChecked((paramMask & 0x2000) > 0);
        switch_res5.setChecked((paramMask & 0x4000) > 0);
        switch_res6.setChecked((paramMask & 0x8000) > 0);
        switch_coolEnergy.setChecked((paramMask & 0x10000) > 0);
        switch_pulseInput.setChecked((paramMask & 0x20000) > 0);
        switch_power.setChecked((paramMask & 0x40000) > 0);
        switch_cutEnergy.setChecked((paramMask & 0x80000) > 0);
        switch_yearlyData.setChecked((paramMask & 0x100000) > 0);

        switch11.setChecked((monthMask & 0x1) > 0);
        switch12.setChecked((monthMask & 0x2) > 0);
        switch13.setChecked((monthMask & 0x4) > 0);
        switch14.setChecked((monthMask & 0x8) > 0);
        switch15.setChecked((monthMask & 0x10) > 0);
        switch16.setChecked((monthMask & 0x20) > 0);
        switch17.setChecked((monthMask & 0x40) > 0);
        switch18.setChecked((monthMask & 0x80) > 0);
        switch19.setChecked((monthMask & 0x100) > 0);
        switch20.setChecked((monthMask & 0x200) > 0);
        switch21.setChecked((monthMask & 0x400) > 0);
        switch22.setChecked((monthMask & 0x800) > 0);

        // Only seven weekday bits exist, 0x1..0x40.
        switch31.setChecked((weekdayMask & 0x1) > 0);
        switch32.setChecked((weekdayMask & 0x2) > 0);
        switch33.setChecked((weekdayMask & 0x4) > 0);
        switch34.setChecked((weekdayMask & 0x8) > 0);
        switch35.setChecked((weekdayMask & 0x10) > 0);
        switch36.setChecked((weekdayMask & 0x20) > 0);
        switch37.setChecked((weekdayMask & 0x40) > 0);
    }

    /**
     * Days in the given Calendar month (0 to 11) of the current year. Setting day 1 first avoids
     * lenient rollover: on the 31st, setting month 1 directly would become 31 February and roll
     * into March.
     */
    public static int daysOfMonth(int month) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.MONTH, month);
        int actMax = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        return actMax;
    }

    Button button;
    ProgressBar pb;

    /**
     * Counts the days of a 2018 month that fall on unchecked weekdays. The scan runs once per
     * unchecked list entry, restarting at day 1 each time, and adds one per matching date. Weekday
     * numbers 1 to 7 are matched to Monday to Sunday. When every weekday is checked, the result is
     * 0.
     */
    public int getFreeWeekdaysInMonth(int month) {
        int dayCount = 0;
        for (int i = 0; i < weekdays.size(); i++) {
            Calendar c = Calendar.getInstance();
            // Calendar.set keeps the time of day from getInstance. c2 is created after c, so its
            // time is equal or later, and the last day passes the less-or-equal test.
            c.set(2018, month, 1);
            Calendar c2 = Calendar.getInstance();
            c2.set(2018, month, daysOfMonth(month));

            if (!weekdays.get(i).isWeekdayChecked()) {
                if (c.getTimeInMillis() == c2.getTimeInMillis()) {
                    return 0;
                }
                // Same rule as below: the last day of the month is counted too.
                while (c.getTimeInMillis() <= c2.getTimeInMillis()) {
                    switch (weekdays.get(i).getWeekday()) {
                        case 1:
                            if (c.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
                                dayCount++;
                            }
                            break;
                        case 2:
                            if (c.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY) {
                                dayCount++;
                            }
                            break;
                        case 3:
                            if (c.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY) {
                                dayCount++;
                            }
                            break;
                        case 4:
                            if (c.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY) {
                                dayCount++;
                            }
                            break;
                        case 5:
                            if (c.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {
                                dayCount++;
                            }
                            break;
                        case 6:
                            if (c.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
                                dayCount++;
                            }
                            break;
                        case 7:
                            if (c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                                dayCount++;
                            }
                            break;
                    }
                    c.add(Calendar.DATE, 1);
                }
            }
        }
        return dayCount;
    }
    /**
     * Counts how often one weekday, chosen by its index in weekdays, falls in the checked months
     * of 2018, with the month list index used as the Calendar month. For example, with only month
     * 0 checked and index 0, January 2018 gives 5 Mondays. With no month checked, the result is 0.
     */
    public int getFreeDaysByWeekday(int weekday) {
        int dayCount = 0;
        for (int i = 0; i < monthChecked.size(); i++) {
            Calendar c = Calendar.getInstance();
            c.set(2018, i, 1);
            Calendar c2 = Calendar.getInstance();
            c2.set(2018, i, daysOfMonth(i));
            if (monthChecked.get(i).isMonthChecked()) {
                if (c.getTimeInMillis() == c2.getTimeInMillis()) {
                    return 0;
                }
                // c2 is taken after c, so its time of day is not earlier and the last day of each
                // month is counted.
                while (c.getTimeInMillis() <= c2.getTimeInMillis()) {
                    // The weekday to match comes from the entry's stored number rather than from
                    // the index, so the index-to-Monday mapping depends on how weekdays was filled
                    // in onCreateView.
                    switch (weekdays.get(weekday).getWeekday()) {
                        case 1:
                            if (c.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
                                dayCount++;
                            }
                            break;
                        case 2:
                            if (c.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY) {
                                dayCount++;
                            }
                            break;
                        case 3:
                            if (c.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY) {
                                dayCount++;
                            }
                            break;
                        case 4:
                            if (c.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY) {
                                dayCount++;
                            }
                            break;
                        case 5:
                            if (c.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {
                                dayCount++;
                            }
                            break;
                        case 6:
                            if (c.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
                                dayCount++;
                            }
                            break;
                        case 7:
                            if (c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                                dayCount++;
                            }
                            break;
                    }
                    c.add(Calendar.DATE, 1);
                }
            }
        }
        return dayCount;
    }
    /**
     * Sums yearly consumption for each mode box that is both checked and enabled, adds a fixed
     * base draw, and converts the total into years through calculateLifeTimeWithDischarge with the
     * battery capacity and discharge from batTime. On success it stores batTime.batteryLifetime
     * and shows it on the UI thread; runOnUiThread runs at once when already there.
     */
    public void recalcLifeTime (){
        double sumCurrent=0;
        try {
            if (checkboxT1.isChecked()&&checkboxT1.isEnabled()){
                // T1 cost: the packet duration comes from payloadLength, and the active time from
                // the interval text. The consumption is scaled by hoursCount times daysCount
                // active hours; for example, 12 hours on 100 days gives 1200 hours, against 8760
                // for an always-on mode.
                int sendingPeriod = Integer.parseInt(eTextInterval.getText().toString());
                double packetDurationT1 = batTime.calculatePacketDurationT1InSecs(payloadLength);
                double activeTimePerDay = batTime.calculateActiveTimePerHour(packetDurationT1, sendingPeriod);
                double averageCurrent = batTime.calculateAvgCurrentPerHour(batTime.getCurentConsumption(), activeTimePerDay, batTime.getCalculatorConsumption());
                sumCurrent= sumCurrent+batTime.calculateConsumptionPerYear(averageCurrent, batTime.hoursCount * batTime.daysCount);
            }
            if (checkboxS1.isChecked()&&checkboxS1.isEnabled()){
                // S1 is a constant draw of 0.003 over 24 × 365 = 8760 hours a year, independent of
                // any other field.
                sumCurrent=sumCurrent+batTime.calculateConsumptionPerYear(0.003, 24*365);
            }if (checkboxLora.isChecked()&&checkboxLora.isEnabled()){
                // Parsing throws NumberFormatException on an empty or non-numeric field; the
                // catch below then keeps the last estimate.
                int sendingPeriod = Integer.parseInt(loraSendingPeriod.getText().toString());
                // The spinner position is turned into the factor 12 minus the position, used both
                // for airtime and for the receive window; position 0 gives 12. The transmit and
                // receive average currents are added before being scaled to 8760 hours.
                byte loraSfValue=Byte.parseByte(String.valueOf(loraSf.getSelectedItemPosition()));
                int packetlength= Integer.parseInt(loraPacketLength.getText().toString());
                double packetDuration=batTime.calculatePacketDurationInSecs(packetlength, 12-loraSfValue);
                double activeTimePerDay = batTime.calculateActiveTimePerHour(packetDuration, sendingPeriod);
                double activeTimePerDayRx = batTime.calculateActiveRxTimePerHour(batTime.getRxTime(12-loraSfValue), sendingPeriod);
                double averageCurrent = batTime.calculateAvgCurrentPerHour(batTime.getCurentConsumption(), activeTimePerDay, batTime.getCalculatorConsumption());
                double averageCurrentRx = batTime.calculateAvgCurrentPerHour(batTime.getRxCurentConsumption(), activeTimePerDayRx, batTime.getCalculatorConsumption());
                 sumCurrent=sumCurrent+ batTime.calculateConsumptionPerYear(averageCurrent+averageCurrentRx, 24*365);
         }
            // A fixed 0.01 base draw over 8760 hours is always added, so with every mode unchecked
            // the estimate still reflects a standby load.
            sumCurrent=sumCurrent+batTime.calculateConsumptionPerYear(0.01, 24*365);

            double lifetimeYears = batTime.calculateLifeTimeWithDischarge(sumCurrent, batTime.getBatteryCapacity(), batTime.getDischarge());

            batTime.batteryLifetime = lifetimeYears;
        } catch (NumberFormatException e) { return; }
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                yearsTextView.setText(String.valueOf((int)batTime.batteryLifetime));
            }});
    }

    /**
     * Toggles between VISIBLE and GONE, so a hidden T1 group takes no layout space.
     */
    public void setT1ParamsVisibility(boolean visible){
        if (visible){
           this.T1group.setVisibility(View.VISIBLE);
        }else {
            this.T1group.setVisibility(View.GONE);
        }
    }

    /**
     * Same VISIBLE or GONE switch for the LoRa group.
     */
    public void setLoraParamsVisibility(boolean visible){
        if (visible){
            this.loraGroup.setVisibility(View.VISIBLE);
        }else {
            this.loraGroup.setVisibility(View.GONE);
        }
    }
    /**
     * Stores the reference without copying, so switch23's listener later writes isRadioActive into
     * the caller's object. The new values reach the screen on the next onResume.
     */
    public void setRadioConfigData(RadioConfigParams rParams){
            radioConfigParams=rParams;
    }

    /**
     * Opens a 0–100 progress dialog and starts a worker thread that mirrors totalProgress into it.
     * totalProgress is reset to 0 here, so acknowledgements that arrive before this call are
     * discarded; call it before the writes begin.
     */
    public void writeSettingsProgress() {

        progress = new ProgressDialog(getContext());
        totalProgress=0;
        progress.setMessage(getString(R.string.Tap_phone_Toast));
        progress.setIndeterminate(false);
        progress.setMax(100);
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Cancelable, so the user can close the dialog with back; isShowing then turns false and
        // the worker loop ends.
        progress.setCancelable(true);
        progress.setProgress(0);
        progress.show();

        new Thread(new Runnable() {
            public void run() {
                try {
                    // The loop stops once the dialog is dismissed at 100 or cancelled.
                    while (progress.isShowing()) {
                        // Every 200 ms the thread copies totalProgress into the dialog and sends
                        // an empty message to mHandler. The dialog is closed once its progress
                        // equals the maximum of 100.
                        Thread.sleep(200);
                        progress.setProgress(totalProgress);
                        mHandler.sendMessage(mHandler.obtainMessage());
                        if (progress.getProgress() == progress.getMax()) {
                            progress.dismiss();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

}
