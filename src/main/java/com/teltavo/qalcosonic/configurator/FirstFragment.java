/*
 * Shows one meter reading on screen and keeps NFC reader mode running while the view exists. The
 * host passes the reading, device info and firmware id through setData, which only stores them;
 * onCreateView then inflates the layout, finds the views, creates a LoyaltyCardReader with this
 * fragment as callback, enables reader mode, fills the views via setDatatoScreen and hides buttons
 * depending on firmwareId and dInfo.m_Version. Data set after onCreateView appears only when
 * setDatatoScreen is called again. Reader callbacks reach the views through runOnUiThread, and
 * onDestroyView disables reader mode.
 */
package com.teltavo.qalcosonic.configurator;

import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class FirstFragment extends Fragment implements LoyaltyCardReader.AccountCallback {
    /**
     * Reader mode polls only for NFC-V tags and skips the NDEF check; the field is public static
     * and not final, so any code can change it before enableReaderMode runs.
     */
    public static int READER_FLAGS =
            NfcAdapter.FLAG_READER_NFC_V |
                    NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK;
    /**
     * Placeholders until setData replaces them; the default DeviceInfo has m_Version 0, so the
     * archive button is hidden if setData was never called.
     */
    DeviceInfo dInfo = new DeviceInfo();
    MBusFlow5 info = new MBusFlow5();
    MainActivity activity;
    View myView;
    private TextView mDateTextView = null;
    private TextView mVolumeTextView = null;
    private TextView mFlowTextView = null;
    private TextView mEnergyTextView = null;
    private TextView mTemperatureView = null;
    private TextView mErrorView = null;
    private Button archiveButton;
    private Button getDateButton;

    public Button loraConfigurationButton;
    public Button loraStatusButton;
    public Button loraAlarmsButton;

    private TextView mVolumeTextTextView;
    private TextView mVolumeMeasureTextView;
    private TextView mFlowTextTextView;
    private TextView mFlowMeasureTextView;
    private TextView mEnergyTextTextView;
    private TextView mEnergyMeasureTextView;
    private TextView mTemperatureTextTextView;
    private TextView mTemperatureMeasureTextView;
    private TextView mErrorTextTextView;
    private TextView mErrorMeasureTextView;

    private NfcAdapter nfc;
    private int firmwareId;
    public TagRemoved tagRemoved;
    public LoyaltyCardReader mLoyaltyCardReader;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        myView = inflater.inflate(R.layout.first_layout, container, false);
        mDateTextView = myView.findViewById(R.id.dateTextView);
        mVolumeTextView = myView.findViewById(R.id.volumeValue);
        mVolumeTextTextView = myView.findViewById(R.id.volumeText);
        mVolumeMeasureTextView = myView.findViewById(R.id.textViewN1);
        mFlowTextView = myView.findViewById(R.id.flowValue);
        mFlowTextTextView = myView.findViewById(R.id.flowText);
        mFlowMeasureTextView = myView.findViewById(R.id.textViewN2);
        mEnergyTextView = myView.findViewById(R.id.energyValue);
        mEnergyTextTextView = myView.findViewById(R.id.energyText);
        mEnergyMeasureTextView = myView.findViewById(R.id.textViewE1);

        mTemperatureView = myView.findViewById(R.id.temperatureValue);
        mTemperatureTextTextView = myView.findViewById(R.id.temperatureText);
        mTemperatureMeasureTextView = myView.findViewById(R.id.textViewN4);
        mErrorView = myView.findViewById(R.id.errorCodeValue);
        mErrorTextTextView = myView.findViewById(R.id.errorCodeText);
        mErrorMeasureTextView = myView.findViewById(R.id.textViewN3);
        archiveButton = myView.findViewById(R.id.buttonHistory);

        loraConfigurationButton = myView.findViewById(R.id.buttonLoraConfig);
        loraStatusButton = myView.findViewById(R.id.buttonLoraStatus);
        loraAlarmsButton = myView.findViewById(R.id.buttonLoraAlarms);

        // The cast throws ClassCastException if the fragment sits in any activity other than
        // MainActivity; getDefaultAdapter returns null on devices without NFC, which
        // enableReaderMode reports with a toast.
        activity = (MainActivity) getActivity();
        nfc = NfcAdapter.getDefaultAdapter(activity);
        tagRemoved = new TagRemoved();
        // The reader must exist before enableReaderMode, which hands it to the adapter as the tag
        // callback; each new view creates a fresh reader.
        mLoyaltyCardReader = new LoyaltyCardReader(this, this.getContext());
        this.enableReaderMode();

        // Runs after every findViewById above, since it writes to those views.
        setDatatoScreen();

        // Firmware ids 300 through 399 hide the three LoRa buttons; 350 hides them, while 299 or
        // 400 keeps them.
        if(firmwareId >= 300 && firmwareId <= 399) {
            loraConfigurationButton.setVisibility(View.GONE);
            loraAlarmsButton.setVisibility(View.GONE);
            loraStatusButton.setVisibility(View.GONE);
        }
        // The archive button stays only for device version 0x0A.
        if(dInfo.m_Version != 0x0A){
            archiveButton.setVisibility(View.GONE);
        }
        mLoyaltyCardReader.setSleepTime(300);

        return myView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Reader mode ends with the view; onCreateView enables it again.
        disableReaderMode();
    }

    /**
     * Shows the same NFC_unavailable toast whether the adapter is missing or switched off, and
     * registers the reader only when both checks pass.
     */
    public void enableReaderMode() {
        if (nfc != null) {
            if (!nfc.isEnabled()) {
                Toast.makeText(getContext(), getString(R.string.NFC_unavailable), Toast.LENGTH_LONG).show();
            } else {
                nfc.enableReaderMode(activity, mLoyaltyCardReader, READER_FLAGS, null);
            }
        } else {
            Toast.makeText(getContext(), getString(R.string.NFC_unavailable), Toast.LENGTH_LONG).show();
        }
    }

    private void disableReaderMode() {
        if (nfc != null) {
            nfc.disableReaderMode(activity);
        }
    }

    @Override
    public void onMessageReceived(int messageType, String message) {
    }

    @Override
    public void onRadioExceptionReceived(int messageType, String data) {
        // Relies on the activity field set in onCreateView, so this callback needs the view to
        // have been created.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(activity.getBaseContext(), data, Toast.LENGTH_LONG);
                toast.show();
            }
        });
    }

    @Override
    public void onWriteSuccess(int messageType, String message) {
        // Posts through getActivity() but builds the toast from the activity field; only
        // messageType 15 produces a toast, all others are ignored.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (messageType) {
                    case 15: {
                        Toast toast = Toast.makeText(activity.getBaseContext(),message,Toast.LENGTH_LONG);
                        toast.show();
                    }
                    break;
                }
            }
        });
    }

    @Override
    public void onRadioParamsReceived(int messageType, RadioConfigParams data) {
    }

    @Override
    public void onLoraMacParamsReceived(int messageType, LoraMac data) {
    }

    @Override
    public void onAccountReceived(int messageType, String data) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Writes strings as received: types 1, 2, 3 and 5 fill date, volume, flow and
                // error without the scaling setDatatoScreen applies, and 33 turns reader mode off;
                // any other type is ignored.
                switch (messageType) {
                    case 1:
                        mDateTextView.setText(data);
                        break;
                    case 2:
                        mVolumeTextView.setText(data);
                        break;
                    case 3:
                        mFlowTextView.setText(data);
                        break;
                    case 5:
                        mErrorView.setText(data);
                        break;
                    case 33: {
                        disableReaderMode();
                    }
                    break;
                }
            }
        });
    }

    @Override
    public void onAccountReceivedWithParam(int messageType, String data, int param) {
    }

    /**
     * Only stores the references; the screen is not refreshed here.
     */
    public void setData(MBusFlow5 info, DeviceInfo dInfo, int firmwareId) {
        try {
            this.info = info;
            this.dInfo = dInfo;
            this.firmwareId = firmwareId;
        } catch (Exception e) {
            throw e;
        }
    }

    public void setDatatoScreen() {
        // Formatter for the default locale, which adds grouping separators and keeps at most three
        // fraction digits.
        NumberFormat numberFormat = NumberFormat.getInstance();
        // Builds a locale from the language alone, dropping any country part, for the date
        // pattern.
        Locale locale = new Locale(Locale.getDefault().getLanguage());
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", locale);
        String dateTime = df.format(info.dateTime);
        mDateTextView.setText(dateTime);
        // Negative values hide the number and both of its labels; -1 hides flow while 0 shows 0.
        if (info.flowAverage > -1) {
            mFlowTextView.setText(numberFormat.format((float)info.flowAverage));
            mFlowTextView.setVisibility(View.VISIBLE);
            mFlowMeasureTextView.setVisibility(View.VISIBLE);
            mFlowTextTextView.setVisibility(View.VISIBLE);
        } else {
            mFlowTextView.setVisibility(View.GONE);
            mFlowMeasureTextView.setVisibility(View.GONE);
            mFlowTextTextView.setVisibility(View.GONE);
        }
        if (info.energy > -1) {
            mEnergyTextView.setText(numberFormat.format((float)info.energy));
            mEnergyTextView.setVisibility(View.VISIBLE);
            mEnergyMeasureTextView.setVisibility(View.VISIBLE);
            mEnergyTextTextView.setVisibility(View.VISIBLE);
        } else {
            mEnergyTextView.setVisibility(View.GONE);
            mEnergyMeasureTextView.setVisibility(View.GONE);
            mEnergyTextTextView.setVisibility(View.GONE);
        }
        // Volume is divided by 1000 before formatting, so 12345 shows as 12.345 in an English
        // locale.
        if (info.volume > -1) {
            mVolumeTextView.setText(numberFormat.format(info.volume / 1000.0f));
            mVolumeTextView.setVisibility(View.VISIBLE);
            mVolumeMeasureTextView.setVisibility(View.VISIBLE);
            mVolumeTextTextView.setVisibility(View.VISIBLE);
        } else {
            mVolumeTextView.setVisibility(View.GONE);
            mVolumeMeasureTextView.setVisibility(View.GONE);
            mVolumeTextTextView.setVisibility(View.GONE);
        }
        // Temperature is never hidden: below -10 it shows dashes, otherwise the value over 100, so
        // 2150 shows 21.5 and -5 shows -0.05.
        if (info.temp < -10) {
            mTemperatureView.setText("-----");
        } else {
            mTemperatureView.setText(numberFormat.format(info.temp / 100.0f));
        }
        if (info.error > -1) {
            // Shown as lowercase hexadecimal, so 26 appears as 1a.
            mErrorView.setText(Integer.toHexString(info.error));
            mErrorView.setVisibility(View.VISIBLE);
            mErrorMeasureTextView.setVisibility(View.VISIBLE);
            mErrorTextTextView.setVisibility(View.VISIBLE);
        } else {
            mErrorView.setVisibility(View.GONE);
            mErrorMeasureTextView.setVisibility(View.GONE);
            mErrorTextTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Resets the six values to dashes without touching visibility, so views hidden by
     * setDatatoScreen stay hidden.
     */
    public void clearData() {
        mDateTextView.setText("----");
        mVolumeTextView.setText("----");
        mFlowTextView.setText("----");
        mTemperatureView.setText("----");
        mErrorView.setText("----");
        mEnergyTextView.setText("----");
    }
}
