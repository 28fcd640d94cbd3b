/*
 * Edits a one-byte alarm mask with five switches and starts an NFC write session for it. A caller
 * passes the current mask and device version to setAlarms. onResume then unpacks bits 1, 2, 4, 8
 * and 16 into switch1 to switch5, and shows switch5 only on version 10. getAlarmParams packs the
 * switches back into a byte, turns on NFC reader mode with mLoyaltyCardReader as the callback, and
 * opens a progress dialog. The reader reports back through the AccountCallback methods, and
 * onWriteSuccess adds to totalProgress, which a background thread copies into the dialog until it
 * reaches 100.
 */
package com.teltavo.qalcosonic.configurator;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Switch;
import android.widget.Toast;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link LoraAlarmFlags#newInstance} factory method to
 * create an instance of this fragment.
 */
public class LoraAlarmFlags extends Fragment implements LoyaltyCardReader.AccountCallback{
    private OnFragmentInteractionListener mListener;
    /**
     * Reader mode polls only for NFC-V tags and skips the platform's NDEF check on discovery. The
     * field is public and not final, so other code can change the flags used by the next
     * enableReaderMode call.
     */
    public static int READER_FLAGS = NfcAdapter.FLAG_READER_NFC_V | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK;
    public LoyaltyCardReader mLoyaltyCardReader;
    public TagRemoved tagRemoved;

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    Switch switch1,switch2,switch3,switch4,switch5;
    private String mParam1;
    private String mParam2;
    MainActivity activity;
    private Button writeButton;
    View myView;
    private Handler mHandler = new Handler();
    /**
     * onWriteSuccess adds to this on the UI thread, and the polling thread in
     * writeSettingsProgress reads it. writeSettingsProgress resets it to 0.
     */
    int totalProgress=1;
    private ProgressDialog progress;
    /**
     * Read only by showAlarmParams. getAlarmParams does not write back into it, so each onResume
     * shows this value again.
     */
    byte alarms;
    int m_Version;

    /**
     * Must run before the fragment resumes for the switches to show these values. Otherwise both
     * stay 0, every switch starts off and switch5 is hidden.
     */
    public void setAlarms(byte alarm, int m_Version)
    {
        alarms = alarm;
        this.m_Version = m_Version;

    }
    /**
     * Decodes alarms bit by bit. For example 0x0B (1+2+8) turns on switch1, switch2 and switch4
     * and leaves switch3 off.
     */
    private void showAlarmParams(){


        if ((alarms & 1) > 0) {
            switch1.setChecked(true);
        } else {
            switch1.setChecked(false);

        }
        if ((alarms & 2) > 0) {
            switch2.setChecked(true);
        } else {
            switch2.setChecked(false);

        }
        if ((alarms & 4) > 0) {
            switch3.setChecked(true);
        } else {
            switch3.setChecked(false);

        }
        if ((alarms & 8) > 0) {
            switch4.setChecked(true);
        } else {
            switch4.setChecked(false);

        }
        // Bit 16 is used only on version 10. Any other version hides and unchecks switch5, so
        // getAlarmParams cannot add 16 to the mask.
        if (m_Version == 10) {


            if ((alarms & 16) > 0) {

                switch5.setChecked(true);
            } else {
                switch5.setChecked(false);

            }
        }
        else
        {
            switch5.setVisibility(View.GONE);
            switch5.setChecked(false);
        }
    }

    public LoraAlarmFlags() {
        // Required empty public constructor
    }

    /**
     * Builds the mask as the OR of one bit per checked switch: switch1 and switch3 give 1 | 4 = 5,
     * and all five give 31. It also enables reader mode and opens the progress dialog, so even a
     * call made only to read the switches starts an NFC session. The switches are read without
     * null checks, so onCreateView must have run.
     */
    public byte getAlarmParams() {
        byte Alarm_Mask = 0x00;
        if (switch1.isChecked())
        {
            Alarm_Mask |=1;
        }
        if (switch2.isChecked())
        {
            Alarm_Mask |=2;
        }
        if (switch3.isChecked())
        {
            Alarm_Mask |=4;
        }
        if (switch4.isChecked())
        {
            Alarm_Mask |=8;
        }
        if (switch5.isChecked())
        {
            Alarm_Mask |=16;
        }

            enableReaderMode();
        writeSettingsProgress();
        return Alarm_Mask;
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment LoraAlarmFlags.
     */
    public static LoraAlarmFlags newInstance(String param1, String param2) {
        LoraAlarmFlags fragment = new LoraAlarmFlags();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        myView = inflater.inflate(R.layout.fragment_lora_alarm_flags, container, false);
        // The reader is created per view with this fragment as its AccountCallback, so its results
        // arrive in the callback methods below.
        mLoyaltyCardReader = new LoyaltyCardReader(this,getContext());
        // The host must be MainActivity, or this cast throws. activity is later used for NFC and
        // for runOnUiThread.
        activity = (MainActivity) getActivity();
        tagRemoved = new TagRemoved();
        switch1 = myView.findViewById(R.id.switch1);
        switch2 = myView.findViewById(R.id.switch2);
        switch3 = myView.findViewById(R.id.switch3);
        switch4 = myView.findViewById(R.id.switch4);
        switch5 = myView.findViewById(R.id.switch5);

        writeButton= myView.findViewById(R.id.button9);
        return myView;
    }

    @Override
    public void onResume() {
        super.onResume();
        showAlarmParams();

    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The reader calls back into this view, so reader mode ends with it.
        disableReaderMode();
    }

    /**
     * When the device has no adapter or NFC is off, only the NFC_unavailable toast appears and no
     * tag will be read.
     */
    private void enableReaderMode(){

        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(activity);
        if (nfc != null && nfc.isEnabled()) {
            nfc.enableReaderMode(activity, mLoyaltyCardReader, READER_FLAGS, null);
            Toast.makeText(getContext(),getString(R.string.NFC_available),Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getContext(),getString(R.string.NFC_unavailable),Toast.LENGTH_LONG).show();
        }

    }


    /**
     * Needs only an adapter to exist, not an enabled one, so it still runs after the user turns
     * NFC off.
     */
    private void disableReaderMode(){

        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(activity);
        if (nfc != null ) {
            nfc.disableReaderMode(activity);
        }
    }
    @Override
    public void onMessageReceived(int messageType, String message) {

    }

    /**
     * Runs on the UI thread because it changes the dialog and shows toasts. 103 adds 34 and 40
     * adds 33, giving 67; 45 lifts the total to 167. The dialog clamps that to its maximum of 100,
     * so the polling thread closes it. Other types change nothing. Type 103 needs progress to
     * exist, which holds once writeSettingsProgress has run.
     */
    @Override
    public void onWriteSuccess(final int messageType, final String message) {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (messageType) {
                    case 103:
                        progress.setMessage(getString(R.string.Writing_settings_Please_wait));
                        totalProgress+=34;

                        break;
                    case 40:
                        totalProgress+=33;
                        break;
                    case 45:

                        totalProgress+=100;
                        Toast.makeText(activity.getBaseContext(), message, Toast.LENGTH_LONG).show();

                        break;

                }
            }
        });
    }

    /**
     * Shows the reader's error text on the UI thread. The dialog stays open and totalProgress is
     * unchanged.
     */
    @Override
    public void onRadioExceptionReceived(int command, final String dataToShow) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Toast.makeText(activity.getBaseContext(), dataToShow, Toast.LENGTH_LONG).show();


            }
        });

    }

    @Override
    public void onRadioParamsReceived(int command, RadioConfigParams params) {

        final int commandId=command;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    switch (commandId) {

                    }
                } catch (Exception E) {

                }

            }
        });
    }

    @Override
    public void onLoraMacParamsReceived(int command, LoraMac macParams) {
        final int commandId=command;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    switch (commandId) {

                        case 102:


                    }
                } catch (Exception E) {

                }

            }
        });
    }

    @Override
    public void onAccountReceived(int command, final String data) {

        final int commandId=command;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (commandId) {
                    case 305: {

                        break;
                    }




                }
            }
        });
    }

    @Override
    public void onAccountReceivedWithParam(int messageType, String dataToShow, int param1) {

    }
    /**
     * Each call makes a new cancelable 0–100 dialog and a new polling thread, resets totalProgress
     * to 0, and repoints the progress field.
     */
    public void writeSettingsProgress()
    {
        progress = new ProgressDialog(getContext());
        totalProgress = 0;
        progress.setMessage(getString(R.string.Tap_phone));
        progress.setIndeterminate(false);
        progress.setMax(100);
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setCancelable(true);
        progress.setProgress(0);
        progress.show();

        Thread background = new Thread(new Runnable() {
            public void run() {
                try {
                    // Poll the accumulated progress every 200 ms until the dialog is dismissed or
                    // cancelled
                    while (progress.isShowing()) {


                        Thread.sleep(200);

                        progress.setProgress(totalProgress);
                        mHandler.sendMessage(mHandler.obtainMessage());


                        // setProgress clamps to the 0–100 range, so an overshooting total still
                        // equals getMax and ends the loop.
                        if (progress.getProgress() == progress.getMax()) {
                            progress.dismiss();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
// Start the Thread
        background.start();


    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
