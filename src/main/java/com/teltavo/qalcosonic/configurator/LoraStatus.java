/*
 * Shows a device's radio and MAC settings read-only and can queue a reinit over NFC. Callers hand
 * over RadioConfigParams, LoraMac and DeviceInfo through setRadioConfigData before the view is
 * built. onCreateView binds the text views and fills them once through showLoraMacParams.
 * reinitLora replaces the reader's command queue with a version-dependent sequence and turns on
 * reader mode, after which the reader reports through the AccountCallback methods. onWriteSuccess
 * feeds totalProgress, which the background thread from writeSettingsProgress copies into a dialog
 * until it reaches 100.
 */
package com.teltavo.qalcosonic.configurator;

import android.app.ProgressDialog;
import android.graphics.drawable.Drawable;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

/**
 * A simple {@link Fragment} subclass.
 */
public class LoraStatus extends Fragment implements LoyaltyCardReader.AccountCallback {
    StarterPage.OnRadioInfoListener callback;

    public static int READER_FLAGS = NfcAdapter.FLAG_READER_NFC_V | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK;
    public LoyaltyCardReader mLoyaltyCardReader;
    public TagRemoved tagRemoved;

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    MainActivity activity;
    private Button writeButton;
    View myView;
    private Handler mHandler = new Handler();
    int totalProgress = 1;
    private ProgressDialog progress;
    /**
     * These defaults give showLoraMacParams objects to read even if setRadioConfigData is never
     * called. setRadioConfigData replaces them by reference.
     */
    LoraMac loraMacParams = new LoraMac();
    RadioConfigParams rParams = new RadioConfigParams();
    DeviceInfo dInfo = new DeviceInfo();
    private TextView mTxPower;
    private TextView mChannelsDatarate;
    private TextView mSystemMaxRxError;
    private TextView mMinRxSymbols;
    private TextView mMaxRxWindow;
    private TextView mReceiveDelay1;
    private TextView mReceiveDelay2;
    private TextView mJoinAcceptDelay1;
    private TextView mJoinAcceptDelay2;
    private TextView mChannelsNbRep;
    private TextView mRx1DrOffset;
    private TextView mRx2Frequency;
    private TextView mDownlinkDwellTime;
    private TextView mUplinkDwellTime;
    private TextView mMaxEirp;
    private TextView mAntennaGain;
    private TextView mLoraNextPacket;
    private TextView mLoraStatus;
    private TextView mLoraIsJoined;

    /**
     * Keeps the three references as given. It must run before onCreateView to affect the screen,
     * because the views are filled only there. A null lParams leaves every view blank. A null
     * rParams or dInfo with a non-null lParams throws in showLoraMacParams.
     */
    public void setRadioConfigData(RadioConfigParams rParams, LoraMac lParams, DeviceInfo dInfo) {

        this.rParams = rParams;
        this.loraMacParams = lParams;
        this.dInfo = dInfo;


    }

    /**
     * Writes each number with String.valueOf, so a float such as maxEirp shows with a decimal
     * point, for example 14.0. Status codes map by version: on version 10, 0 to 4 read INIT, JOIN,
     * SEND, CYCLE, SLEEP. Other versions count from START, so code 2 reads JOIN there but SEND on
     * version 10. A code outside the listed cases leaves the view's layout text.
     */
    private void showLoraMacParams() {

        if (loraMacParams != null) {
            mTxPower.setText(String.valueOf(loraMacParams.txPower));
            mChannelsDatarate.setText(String.valueOf(loraMacParams.channelsDataRate));
            mSystemMaxRxError.setText(String.valueOf(loraMacParams.systemMaxRxError));
            mMinRxSymbols.setText(String.valueOf(loraMacParams.minRxSymbols));
            mMaxRxWindow.setText(String.valueOf(loraMacParams.maxRxWindow));
            mReceiveDelay1.setText(String.valueOf(loraMacParams.receiveDelay1));
            mReceiveDelay2.setText(String.valueOf(loraMacParams.receiveDelay2));
            mJoinAcceptDelay1.setText(String.valueOf(loraMacParams.joinAcceptDelay1));
            mJoinAcceptDelay2.setText(String.valueOf(loraMacParams.joinAcceptDelay2));
            mChannelsNbRep.setText(String.valueOf(loraMacParams.channelsNbRep));
            mRx1DrOffset.setText(String.valueOf(loraMacParams.rx1DrOffset));
            mRx2Frequency.setText(String.valueOf(loraMacParams.rx2Frequency));
            mUplinkDwellTime.setText(String.valueOf(loraMacParams.uplinkDwellTime));
            mDownlinkDwellTime.setText(String.valueOf(loraMacParams.downlinkDwellTime));
            mMaxEirp.setText(String.valueOf(loraMacParams.maxEirp));
            mAntennaGain.setText(String.valueOf(loraMacParams.antennaGain));
            // Comes from rParams, not loraMacParams, yet it is shown only when loraMacParams is
            // non-null.
            mLoraNextPacket.setText(String.valueOf(rParams.loraNextPacket));


            if (dInfo.m_Version == 10) {
                switch (rParams.loraStatus) {

                    case 0:
                        mLoraStatus.setText(R.string.DEVICE_STATE_INIT);
                        break;
                    case 1:
                        mLoraStatus.setText(R.string.DEVICE_STATE_JOIN);
                        break;
                    case 2:
                        mLoraStatus.setText(R.string.DEVICE_STATE_SEND);
                        break;
                    case 3:
                        mLoraStatus.setText(R.string.DEVICE_STATE_CYCLE);
                        break;
                    case 4:
                        mLoraStatus.setText(R.string.DEVICE_STATE_SLEEP);
                        break;

                }
            } else {

                switch (rParams.loraStatus) {

                    case 0:
                        mLoraStatus.setText(R.string.DEVICE_STATE_RESTORE);
                        // The second setText replaces the first, so status 0 displays START on
                        // these versions.
                        mLoraStatus.setText(R.string.DEVICE_STATE_START);
                        break;
                    case 1:
                        mLoraStatus.setText(R.string.DEVICE_STATE_START);
                        break;
                    case 2:
                        mLoraStatus.setText(R.string.DEVICE_STATE_JOIN);
                        break;
                    case 3:
                        mLoraStatus.setText(R.string.DEVICE_STATE_SEND);
                        break;
                    case 4:
                        mLoraStatus.setText(R.string.DEVICE_STATE_CYCLE);
                        break;


                    case 5:
                        mLoraStatus.setText(R.string.DEVICE_STATE_SLEEP);
                        break;

                }


            }


            // Only the value 1 counts as joined; 0 or any other value shows the red circle.
            if (rParams.loraIsJoined == 1) {
                Drawable d = getResources().getDrawable(R.drawable.small_circle, null);
                mLoraIsJoined.setBackground(d);

            } else {
                Drawable d = getResources().getDrawable(R.drawable.small_circle_red, null);
                mLoraIsJoined.setBackground(d);

            }


        }
    }


    public LoraStatus() {
        // Required empty public constructor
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
        myView = inflater.inflate(R.layout.fragment_lora_status, container, false);
        // Commands queued by reinitLora go on this instance's commandList, and its results come
        // back to this fragment.
        mLoyaltyCardReader = new LoyaltyCardReader(this, getContext());
        // The host must be MainActivity, or this cast throws.
        activity = (MainActivity) getActivity();
        callback = activity;
        tagRemoved = new TagRemoved();


        writeButton = myView.findViewById(R.id.button8);

        mTxPower = myView.findViewById(R.id.textView23);
        mChannelsDatarate = myView.findViewById(R.id.textView26);
        mSystemMaxRxError = myView.findViewById(R.id.textView29);
        mMinRxSymbols = myView.findViewById(R.id.textView32);
        mMaxRxWindow = myView.findViewById(R.id.textView34);
        mReceiveDelay1 = myView.findViewById(R.id.textView37);
        mReceiveDelay2 = myView.findViewById(R.id.textView39);
        mJoinAcceptDelay1 = myView.findViewById(R.id.textView42);
        mJoinAcceptDelay2 = myView.findViewById(R.id.textView44);
        mChannelsNbRep = myView.findViewById(R.id.textView46);
        mRx1DrOffset = myView.findViewById(R.id.textView48);
        mRx2Frequency = myView.findViewById(R.id.textView50);

        mUplinkDwellTime = myView.findViewById(R.id.textView53);

        mDownlinkDwellTime = myView.findViewById(R.id.textView55);
        mMaxEirp = myView.findViewById(R.id.textView57);
        mAntennaGain = myView.findViewById(R.id.textView59);
        mLoraNextPacket = myView.findViewById(R.id.textView65);
        mLoraStatus = myView.findViewById(R.id.textView63);
        mLoraIsJoined = myView.findViewById(R.id.textView61);

        // The views are filled only here. Later changes, such as the command 102 update, do not
        // redraw until the view is recreated.
        showLoraMacParams();
        return myView;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The reader calls back into this view, so reader mode ends with it.
        disableReaderMode();
    }

    /**
     * Registers mLoyaltyCardReader with READER_FLAGS. Without an adapter, or with NFC off, only
     * the NFC_unavailable toast appears.
     */
    private void enableReaderMode() {

        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(activity);
        if (nfc != null && nfc.isEnabled()) {
            nfc.enableReaderMode(activity, mLoyaltyCardReader, READER_FLAGS, null);
            Toast.makeText(getContext(), getString(R.string.NFC_available), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getContext(), getString(R.string.NFC_unavailable), Toast.LENGTH_LONG).show();
        }
    }


    private void disableReaderMode() {

        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(activity);
        if (nfc != null) {
            nfc.disableReaderMode(activity);
        }
    }

    @Override
    public void onMessageReceived(int messageType, String message) {

    }

    /**
     * Uses the same progress steps as the alarm screen but finishes on 41. If the reader reports
     * each code of the version-10 queue, the total goes 34, 67, then 167, which is clamped to 100
     * and closes the dialog. On other versions the single 41 jumps straight to 100. progress must
     * exist before a 103 arrives. getActivity() is null once the fragment is detached.
     */
    @Override
    public void onWriteSuccess(final int messageType, final String message) {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (messageType) {
                    case 103:
                        progress.setMessage(getString(R.string.Writing_settings_Please_wait));
                        totalProgress += 34;
                        break;
                    case 40:
                        totalProgress += 33;
                        break;
                    case 41:

                        totalProgress += 100;
                        Toast.makeText(activity.getBaseContext(), message, Toast.LENGTH_LONG).show();

                        break;

                }
            }
        });
    }

    /**
     * Shows the reader's error text on the UI thread. Progress is untouched.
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

        final int commandId = command;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    switch (commandId) {

                        case 0x34:


                    }
                } catch (Exception E) {

                }

            }
        });
    }

    /**
     * Only command 102 is handled, replacing loraMacParams with the received object. Any exception
     * inside is swallowed.
     */
    @Override
    public void onLoraMacParamsReceived(int command, final LoraMac macParams) {

        final int commandId = command;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    switch (commandId) {

                        case 102:

                            loraMacParams = macParams;


                    }
                } catch (Exception E) {

                }

            }
        });
    }

    @Override
    public void onAccountReceived(int command, final String data) {

        final int commandId = command;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (commandId) {
                    case 305: {

                        break;
                    }

                    case 0x21: {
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
     * Clears the reader's queue first, so nothing left from an earlier session goes out with these
     * commands. Version 10 queues 103, 40, 41 and 401; other versions queue only 41. Reader mode
     * is enabled last so the next tag tap reaches the filled queue. onCreateView must have run and
     * dInfo must be non-null. This method does not open the progress dialog itself.
     */
    public void reinitLora() {

        mLoyaltyCardReader.commandList.clear();
        if (dInfo.m_Version == 10) {

            mLoyaltyCardReader.commandList.add(new CommandToSend("getDeviceNb", 103));


            mLoyaltyCardReader.commandList.add(new CommandToSend("set test mode", 40));
            mLoyaltyCardReader.commandList.add(new CommandToSend("reinit", 41));
            mLoyaltyCardReader.commandList.add(new CommandToSend("turn off test mode", 401));
        } else {

            mLoyaltyCardReader.commandList.add(new CommandToSend("reinit", 41));
        }

        enableReaderMode();

    }

    /**
     * Each call makes a new cancelable 0–100 dialog and polling thread, resets totalProgress to 0,
     * and repoints the progress field.
     */
    public void writeSettingsProgress() {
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


                        // setProgress clamps to 0–100, so a total above 100 still matches getMax
                        // and closes the dialog.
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


}
