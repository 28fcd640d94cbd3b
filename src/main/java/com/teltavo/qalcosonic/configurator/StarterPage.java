/*
 * Runs the first NFC read of a device. It puts the phone into NFC-V reader mode, fills the
 * reader's command queue with a fixed sequence, and reports progress while the reader works
 * through that queue. Reader callbacks are moved to the UI thread, where they advance a shared
 * progress counter and store the latest radio configuration. They pass device data, radio settings
 * and the end of reading to the hosting MainActivity through OnRadioInfoListener. On a radio
 * exception the queue is rebuilt and reader mode is enabled again, so the user can tap again.
 */
package com.teltavo.qalcosonic.configurator;

import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

public class StarterPage extends Fragment implements LoyaltyCardReader.AccountCallback {
    public LoyaltyCardReader mLoyaltyCardReader;
    public TagRemoved tagRemoved;
    /**
     * Starts as an empty instance, so forwarding it before any configuration arrives passes an
     * empty object rather than null. Message types 7 to 10 replace it.
     */
    RadioConfigParams radioParamsData;
    LoraMac loraMacParams;
    View myView;
    /**
     * Written by the UI-thread callbacks and read by the polling thread; a value of 100 or more
     * ends that thread.
     */
    private int mProgressBarStatus = 0;

    /**
     * Created while onCreateView runs on the main thread, so runnables posted from the polling
     * thread execute there.
     */
    private Handler mHandler = new Handler();
    private TextView mTextView;
    private ProgressBar mProgressBar;
    OnRadioInfoListener callback;
    MainActivity activity;
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        radioParamsData = new RadioConfigParams();
        activity = (MainActivity) getActivity();
        // The hosting activity must be a MainActivity, which implements OnRadioInfoListener, or the
        // cast above throws.
        callback = activity;
        myView = inflater.inflate(R.layout.starter_page, container, false);

        tagRemoved = new TagRemoved();

        // The reader gets this fragment as its AccountCallback, so the on... methods below receive
        // its reports.
        mLoyaltyCardReader = new LoyaltyCardReader(this, getContext());

        mTextView = myView.findViewById(R.id.textView19);

        mProgressBar  = myView.findViewById(R.id.pb);

        // reinitStart uses both mTextView and mLoyaltyCardReader, so it must follow their
        // assignment. It also fills the command queue before enableReaderMode hands the reader to
        // the NFC adapter.
        reinitStart();

        enableReaderMode();

        mLoyaltyCardReader.setSleepTime(50);

        // Polls every millisecond and pushes mProgressBarStatus to the bar on the main thread. It
        // stops once the status reaches 100 or more, which onDestroyView also sets.
        new Thread(new Runnable() {
            public void run() {
                while (mProgressBarStatus < 100) {
                    try {
                        Thread.sleep(1);
                    }
                    catch (Exception e){}
                    mHandler.post(new Runnable() {
                        public void run() {
                            mProgressBar.setProgress(mProgressBarStatus);
                        }
                    });
                }
            }
        }).start();
        return myView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Ends the progress thread of this view; onCreateView starts a new one.
        mProgressBarStatus = 100;
    }

    /**
     * Polls only for NFC-V tags and skips the platform's NDEF check, so each tag goes straight to
     * the reader callback.
     */
    public static int READER_FLAGS =
            NfcAdapter.FLAG_READER_NFC_V |
                    NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK;
    /**
     * Resets the progress to 0, shows the tap prompt and rebuilds the queue. Clearing first keeps
     * a retry from appending a second copy of the sequence.
     */
    private void reinitStart(){
        mProgressBarStatus = 0;
        mTextView.setText(getString(R.string.Tap_phone));
        mLoyaltyCardReader.commandList.clear();

        // Fifteen distinct codes are queued, and onWriteSuccess adds 7 for each of them. One
        // success per code gives 15 × 7 = 105, which stops the progress thread, while fourteen
        // give only 98. Several codes share a name, so the number identifies each step.
        mLoyaltyCardReader.commandList.add(new CommandToSend("reset", 31));
        mLoyaltyCardReader.commandList.add(new CommandToSend("select",39));
        mLoyaltyCardReader.commandList.add(new CommandToSend("getData", 33));
        mLoyaltyCardReader.commandList.add(new CommandToSend("getFirmware",109));
        mLoyaltyCardReader.commandList.add(new CommandToSend("getDeviceNb",101));
        mLoyaltyCardReader.commandList.add(new CommandToSend("getDeviceNb",104));
        mLoyaltyCardReader.commandList.add(new CommandToSend("getLoraAlarmMask",107));
        mLoyaltyCardReader.commandList.add(new CommandToSend("getDeviceNb",103));
        mLoyaltyCardReader.commandList.add(new CommandToSend("getLoraMac",102));
        mLoyaltyCardReader.commandList.add(new CommandToSend("getLoraMac",105));
        mLoyaltyCardReader.commandList.add(new CommandToSend("getLoraMac",106));
        mLoyaltyCardReader.commandList.add(new CommandToSend("getRLoraConfogurationMode",8));
        mLoyaltyCardReader.commandList.add(new CommandToSend("getRLoraConfogurationMode2Part",9));
        mLoyaltyCardReader.commandList.add(new CommandToSend("getRLoraConfogurationMode3Part",10));
        mLoyaltyCardReader.commandList.add(new CommandToSend("getRadioMode",7));
    }

    /**
     * Reader mode is enabled only when an adapter exists and is switched on. Either way a long
     * toast tells the user which case applies.
     */
    private void enableReaderMode(){
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(activity);

        if ((nfc != null) && (nfc.isEnabled())) {
            nfc.enableReaderMode(activity, mLoyaltyCardReader, READER_FLAGS, null);
            Toast.makeText(getContext(), getString(R.string.NFC_available), Toast.LENGTH_LONG).show();
        }else {
            Toast.makeText(getContext(), getString(R.string.NFC_unavailable), Toast.LENGTH_LONG).show();
        }
    }

    private void disableReaderMode(){
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(activity);
        if (nfc != null) {
            nfc.disableReaderMode(activity);
        }
    }

    @Override
    public void onMessageReceived(int messageType, String message) {

    }

    @Override
    public void onWriteSuccess(final int messageType,String message) {
        // Adds to the progress for each known message type and always sets the label to the
        // reading text; unknown types change only the label.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                switch (messageType) {
                    case 10:
                        // For firmware values 1 to 204, code 10 ends the read early: it adds 100
                        // and signals starterReadFinished, and the +7 below still follows. For
                        // example, 91 becomes 198. At 0, or at 205 and above, only the +7 applies.
                        if ((mLoyaltyCardReader.e1Firmware<205)&&(mLoyaltyCardReader.e1Firmware>0)) {
                            mProgressBarStatus += 100;
                            callback.starterReadFinished();
                        }
                        mProgressBarStatus += 7;
                        break;
                    case 7:
                        mProgressBarStatus += 7;
                        break;

                    case 39:
                        mProgressBarStatus += 7;
                        break;
                    case 33:
                        mProgressBarStatus += 7;
                        break;
                    case 31:
                        mProgressBarStatus += 7;
                        break;
                    case 101:
                        mProgressBarStatus += 7;
                        break;
                    case 102:
                        mProgressBarStatus += 7;
                        break;
                    case 103:
                        mProgressBarStatus += 7;
                        break;
                    case 104:
                        mProgressBarStatus += 7;
                        break;
                    case 105:
                        mProgressBarStatus += 7;
                        break;
                    case 106:
                        mProgressBarStatus += 7;
                        break;
                    case 8:
                        mProgressBarStatus += 7;
                        break;
                    case 9:
                    case 107:
                    case 109:
                        mProgressBarStatus += 7;
                        break;
                }
                mTextView.setText(getString(R.string.Reading));
            }
        });
    }

    @Override
    public void onAccountReceived(final int messageType, final String account) {
        // Only type 33 has an effect: it passes the reader's mbusF5 and dInfo to the activity.
        // Types 109 and 2 are ignored.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                switch (messageType) {
                    case 33:
                        callback.setDeviceData(mLoyaltyCardReader.mbusF5);
                        callback.setDeviceInfo(mLoyaltyCardReader.dInfo);
                        break;
                    case 109:
                        break;
                    case 2:
                        break;
                }
            }
        });
    }


    @Override
    public void onAccountReceivedWithParam(final int messageType, final String account, final int param) {

    }

    @Override
    public void onRadioParamsReceived(final int messageType, final RadioConfigParams data) {
        // Types 7 to 10 replace the stored configuration with data, and other types keep the
        // previous one. The stored value is then forwarded through onRadioConfig. Any exception is
        // caught and dropped, which also skips that forward.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    switch (messageType) {
                        case 10:
                            radioParamsData = data;
                            // Same firmware range as code 10 in onWriteSuccess; here it only
                            // signals the end and leaves the progress unchanged.
                            if ((mLoyaltyCardReader.e1Firmware<205)&&(mLoyaltyCardReader.e1Firmware>0)) callback.starterReadFinished();
                            break;
                        case 9:
                            radioParamsData = data;
                            break;

                        case 8:
                            radioParamsData = data;
                            break;

                        // Type 7 signals the end of reading whatever the firmware.
                        case 7:

                            radioParamsData = data;
                            callback.starterReadFinished();
                            break;

                    }
                    callback.onRadioConfig(radioParamsData);
                }catch (Exception e){}
            }
        });
    }

    @Override
    public void onRadioExceptionReceived(final int messageType, final String dataToShow) {
        // Returns the page to its start state, enables reader mode for another tap and shows the
        // message in a long toast.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                reinitStart();
                enableReaderMode();
                Toast.makeText(activity.getBaseContext(), dataToShow, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onLoraMacParamsReceived(final int messageType, final LoraMac data) {
        // Only type 102 stores the MAC data. The call after it forwards the radio configuration,
        // not the MAC data, on every MAC message.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if (messageType==102) loraMacParams = data;
                    callback.onRadioConfig(radioParamsData);
                }catch(Exception e){

                }
            }
        });
    }

    /**
     * The hosting activity implements this contract; onCreateView casts the activity to
     * MainActivity and uses it as the listener.
     */
    public interface OnRadioInfoListener {
        public void starterReadFinished();
        public void onRadioConfig(RadioConfigParams radioConfigParams);
        public void setDeviceData(MBusFlow5 mbusF5Data);
        public void setDeviceInfo(DeviceInfo deviceInfo);
    }

    /**
     * The red colour persists: reinitStart changes only the text, so later prompts also appear
     * red.
     */
    public void setText(String str){
        mTextView.setTextColor(Color.RED);
        mTextView.setText(str);
    }
}
