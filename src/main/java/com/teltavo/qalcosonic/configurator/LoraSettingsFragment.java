/*
 * Shows a device's LoRa radio settings as editable fields, checks each field as it is typed, and
 * reports the stages of an NFC write. onCreateView binds the views, attaches one TextWatcher per
 * text field and fills both bitrate spinners from a string-array resource. onResume and the reader
 * callbacks copy the shared RadioConfigParams in data into the fields through setDataToView. Every
 * watcher disables the write button before an edit and re-enables it only when its own field
 * passes checkIsSuitable, checkIsInt or the region test. writeSettingsProgress must run before a
 * write, so the dialog exists when onWriteSuccess adds 15 per reported stage to totalProgress,
 * which a polling thread copies into the dialog.
 */
package com.teltavo.qalcosonic.configurator;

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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

/**
 * Implements the reader's AccountCallback so the LoyaltyCardReader built in onCreateView can
 * report read results, write stages and errors back to this fragment. The callbacks that do work
 * move it to the UI thread with runOnUiThread before touching views.
 */
public class LoraSettingsFragment extends Fragment implements LoyaltyCardReader.AccountCallback {
    /**
     * Host activity, cast in onCreateView; the cast throws ClassCastException if the fragment is
     * attached to any other activity.
     */
    MainActivity activity;

    View myView;

    EditText nwkKey;
    EditText appSKey;
    EditText devEUI;
    EditText appEUI;
    EditText appkey;
    EditText txDutyCycle;
    EditText networkId;
    Spinner defaultBitrate;
    EditText region;
    Switch confirmsMsgOn;

    EditText uplinkPort;
    EditText downlinkPort;
    EditText alarmUplinkPort;
    EditText vifUplinkPort;

    Spinner rx2DefaultBitrate;
    EditText loraDataStorePeriod;
    EditText loraDataStoreCount;

    EditText devAdr;
    Switch loraType;
    public LoyaltyCardReader mLoyaltyCardReader;
    public int repaint = 0;

    Locale locale;
    public TagRemoved tagRemoved;

    private Button writeButton;

    /**
     * Parameters shown in the fields. It starts as a fresh RadioConfigParams so setDataToView has
     * an object to read in onResume before any tag has been read. onRadioParamsReceived or
     * setRadioConfigData replace it.
     */
    RadioConfigParams data = new RadioConfigParams();

    // Container Activity must implement this interface
    public interface OnRadioInfoListener {
        /**
         * Receives the parameters sent to the tag once onWriteSuccess reports the final write
         * stage, code 15.
         */
        public void onRadioConfig(RadioConfigParams data);
    }

    /**
     * Set to the host activity in onCreateView; that assignment only compiles because MainActivity
     * implements OnRadioInfoListener.
     */
    OnRadioInfoListener callback;


    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Keeps only the language of the default locale. It is used to format the numbers inside
        // error messages, such as the expected character count.
        locale = new Locale(Locale.getDefault().getLanguage());
        activity = (MainActivity) getActivity();
        callback = activity;

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        myView = inflater.inflate(R.layout.fragment_lora_settings, container, false);

        // Each view is looked up once here and kept in a field. The watchers and setDataToView
        // rely on these fields being non-null, so setDataToView must not run before onCreateView.
        nwkKey = myView.findViewById(R.id.editText);
        appSKey = myView.findViewById(R.id.AppSKey);
        devEUI = myView.findViewById(R.id.DevEUI);
        appEUI = myView.findViewById(R.id.AppEUI);
        appkey = myView.findViewById(R.id.App_key);
        txDutyCycle = myView.findViewById(R.id.TxDutyCycle);
        networkId = myView.findViewById(R.id.Network_ID);
        defaultBitrate = myView.findViewById(R.id.default_bitrate);
        region = myView.findViewById(R.id.Region);
        confirmsMsgOn = myView.findViewById(R.id.Confirm_msg_on);

        uplinkPort = myView.findViewById(R.id.App_uplink_port);
        downlinkPort = myView.findViewById(R.id.App_downlink_port);
        alarmUplinkPort = myView.findViewById(R.id.App_alarm_uplink_port);
        vifUplinkPort = myView.findViewById(R.id.App_VIF_uplink_port);

        rx2DefaultBitrate = myView.findViewById(R.id.RX2_default_bitrate);
        loraDataStorePeriod = myView.findViewById(R.id.Lora_data_store_period);
        loraDataStoreCount = myView.findViewById(R.id.Lora_data_store_elements);

        devAdr = myView.findViewById(R.id.Dev_ADR);
        loraType = myView.findViewById(R.id.loraType);

        // The single control that every watcher below enables and disables.
        writeButton = myView.findViewById(R.id.button3);

        // The reader reports back to this fragment through AccountCallback. It is also the
        // callback object that enableReaderMode hands to the NFC adapter.
        mLoyaltyCardReader = new LoyaltyCardReader(this, getContext());
        mLoyaltyCardReader.setSleepTime(300);

        // Device address must be exactly 8 hex characters, which is 4 bytes. For example
        // "0A1B2C3D" passes and enables the write button, "0A1B2C3" gets the not-enough-characters
        // error, and "0A1B2C3X" gets the not-hex error.
        devAdr.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Код, выполняющийся после изменения текста
                String value = devAdr.getText().toString();
                // checkIsSuitable returns a message only when there is a problem. The message
                // becomes the field's error, and the button stays disabled from beforeTextChanged.
                String desc = checkIsSuitable(value, 8, 16);
                if (desc != "") {
                    devAdr.setError(desc);
                }
                else {
                    writeButton.setEnabled(true);
                }
            }
            // Runs before every edit, so the button is off whenever afterTextChanged finds an
            // error. Each watcher judges only its own field.
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Код, выполняющийся до изменения текста
                writeButton.setEnabled(false);
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Код, выполняющийся во время изменения текста
            }
        });

        // Session and application keys are 32 hex characters, which is 16 bytes at two characters
        // per byte.
        nwkKey.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                String value = nwkKey.getText().toString();
                String desc = checkIsSuitable(value, 32, 16);
                if (desc != "") {
                    nwkKey.setError(desc);
                }
                else {
                    writeButton.setEnabled(true);
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                writeButton.setEnabled(false);
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        appSKey.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                String value = appSKey.getText().toString();
                String desc = checkIsSuitable(value, 32, 16);
                if (desc != "") {
                    appSKey.setError(desc);
                }
                else {
                    writeButton.setEnabled(true);
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                writeButton.setEnabled(false);
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // EUIs are 16 hex characters, which is 8 bytes.
        devEUI.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                String value = devEUI.getText().toString();
                String desc = checkIsSuitable(value, 16, 16);
                if (desc != "") {
                    devEUI.setError(desc);
                }
                else {
                    writeButton.setEnabled(true);
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                writeButton.setEnabled(false);
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // Numeric field of at most nine characters. An empty value shows a fill-in error, ten or
        // more characters show the too-large error, and one to nine characters must all be decimal
        // digits.
        networkId.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                String value = networkId.getText().toString();
                if (value.length() == 0) {
                    networkId.setError(getString(R.string.Fill_networkId));
                }
                else if (value.length() > 0 && value.length() < 10) {
                    // A dot or comma is removed rather than reported. setText fires this watcher
                    // again with the cleaned text, and that nested call performs the digit check.
                    // Only after it returns does the outer call set the button from whether the
                    // field shows an error. Example: "12,5" becomes "125", which passes
                    // checkIsInt.
                    if (value.contains(".") || value.contains(",")) {
                        String valueFixed = value.replace(".", "").replace(",", "");
                        networkId.setText(valueFixed);
                        networkId.setSelection(valueFixed.length());
                        writeButton.setEnabled(networkId.getError() == null);
                    }
                    else {
                        String desc = checkIsInt(value);
                        if (desc != "") {
                            networkId.setError(desc);
                        }
                        else {
                            writeButton.setEnabled(true);
                        }
                    }
                }
                else {
                    // Ten or more characters are rejected before any digit check, for example
                    // "1234567890".
                    networkId.setError(getString(R.string.Too_large_value));
                    writeButton.setEnabled(false);
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                writeButton.setEnabled(false);
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // Same rules as the network ID: one to nine characters, decimal digits only, separators
        // stripped.
        txDutyCycle.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                String value = txDutyCycle.getText().toString();
                if (value.length() == 0) {
                    // An empty field gets a fill-in error, and the button stays disabled from
                    // beforeTextChanged.
                    txDutyCycle.setError(getString(R.string.Fill_lora_sending_period));
                }
                else if (value.length() > 0 && value.length() < 10) {
                    if (value.contains(".") || value.contains(",")) {
                        String valueFixed = value.replace(".", "").replace(",", "");
                        txDutyCycle.setText(valueFixed);
                        txDutyCycle.setSelection(valueFixed.length());
                        writeButton.setEnabled(txDutyCycle.getError() == null);
                    }
                    else {
                        String desc = checkIsInt(value);
                        if (desc != "") {
                            txDutyCycle.setError(desc);
                        }
                        else {
                            writeButton.setEnabled(true);
                        }
                    }
                }
                else {
                    txDutyCycle.setError(getString(R.string.Too_large_value));
                    writeButton.setEnabled(false);
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                writeButton.setEnabled(false);
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // Ports accept one to three characters. Length is tested before separators are stripped,
        // so "1.23" is rejected as too large even though "123" would pass.
        vifUplinkPort.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                String value = vifUplinkPort.getText().toString();
                if (value.length() == 0) {
                    vifUplinkPort.setError(getString(R.string.Fill_lora_vif_uplink_port));
                }
                else if (value.length() > 0 && value.length() < 4) {
                    if (value.contains(".") || value.contains(",")) {
                        String valueFixed = value.replace(".", "").replace(",", "");
                        vifUplinkPort.setText(valueFixed);
                        vifUplinkPort.setSelection(valueFixed.length());
                        writeButton.setEnabled(vifUplinkPort.getError() == null);
                    }
                    else {
                        String desc = checkIsInt(value);
                        if (desc != "") {
                            vifUplinkPort.setError(desc);
                        }
                        else {
                            writeButton.setEnabled(true);
                        }
                    }
                }
                else {
                    vifUplinkPort.setError(getString(R.string.Too_large_value));
                    writeButton.setEnabled(false);
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                writeButton.setEnabled(false);
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // Same three-character limit and separator stripping as the other port fields.
        alarmUplinkPort.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                String value = alarmUplinkPort.getText().toString();
                if (value.length() == 0) {
                    alarmUplinkPort.setError(getString(R.string.Fill_lora_alarm_uplink_port));
                }
                else if (value.length() > 0 && value.length() < 4) {
                    if (value.contains(".") || value.contains(",")) {
                        String valueFixed = value.replace(".", "").replace(",", "");
                        alarmUplinkPort.setText(valueFixed);
                        alarmUplinkPort.setSelection(valueFixed.length());
                        writeButton.setEnabled(alarmUplinkPort.getError() == null);
                    }
                    else {
                        String desc = checkIsInt(value);
                        if (desc != "") {
                            alarmUplinkPort.setError(desc);
                        }
                        else {
                            writeButton.setEnabled(true);
                        }
                    }
                }
                else {
                    alarmUplinkPort.setError(getString(R.string.Too_large_value));
                    writeButton.setEnabled(false);
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                writeButton.setEnabled(false);
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // Data uplink port, with the same one-to-three-digit rule.
        uplinkPort.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                String value = uplinkPort.getText().toString();
                if (value.length() == 0) {
                    uplinkPort.setError(getString(R.string.Fill_lora_data_uplink_port));
                }
                else if (value.length() > 0 && value.length() < 4) {
                    if (value.contains(".") || value.contains(",")) {
                        String valueFixed = value.replace(".", "").replace(",", "");
                        uplinkPort.setText(valueFixed);
                        uplinkPort.setSelection(valueFixed.length());
                        writeButton.setEnabled(uplinkPort.getError() == null);
                    }
                    else {
                        String desc = checkIsInt(value);
                        if (desc != "") {
                            uplinkPort.setError(desc);
                        }
                        else {
                            writeButton.setEnabled(true);
                        }
                    }
                }
                else {
                    uplinkPort.setError(getString(R.string.Too_large_value));
                    writeButton.setEnabled(false);
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                writeButton.setEnabled(false);
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // Downlink port, with the same one-to-three-digit rule.
        downlinkPort.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                String value = downlinkPort.getText().toString();
                if (value.length() == 0) {
                    downlinkPort.setError(getString(R.string.Fill_lora_data_downlink_port));
                }
                else if (value.length() > 0 && value.length() < 4) {
                    if (value.contains(".") || value.contains(",")) {
                        String valueFixed = value.replace(".", "").replace(",", "");
                        downlinkPort.setText(valueFixed);
                        downlinkPort.setSelection(valueFixed.length());
                        writeButton.setEnabled(downlinkPort.getError() == null);
                    }
                    else {
                        String desc = checkIsInt(value);
                        if (desc != "") {
                            downlinkPort.setError(desc);
                        }
                        else {
                            writeButton.setEnabled(true);
                        }
                    }
                }
                else {
                    downlinkPort.setError(getString(R.string.Too_large_value));
                    writeButton.setEnabled(false);
                }

            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                writeButton.setEnabled(false);
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // Nine-character limit, like the duty cycle.
        loraDataStorePeriod.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                String value = loraDataStorePeriod.getText().toString();
                if (value.length() == 0) {
                    loraDataStorePeriod.setError(getString(R.string.Fill_lora_data_store_period));
                }
                else if (value.length() > 0 && value.length() < 10) {
                    if (value.contains(".") || value.contains(",")) {
                        String valueFixed = value.replace(".", "").replace(",", "");
                        loraDataStorePeriod.setText(valueFixed);
                        loraDataStorePeriod.setSelection(valueFixed.length());
                        writeButton.setEnabled(loraDataStorePeriod.getError() == null);
                    }
                    else {
                        String desc = checkIsInt(value);
                        if (desc != "") {
                            loraDataStorePeriod.setError(desc);
                        }
                        else {
                            writeButton.setEnabled(true);
                        }
                    }
                }
                else {
                    loraDataStorePeriod.setError(getString(R.string.Too_large_value));
                    writeButton.setEnabled(false);
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                writeButton.setEnabled(false);
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // The store count accepts one or two characters, so the largest value that passes is 99.
        loraDataStoreCount.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                String value = loraDataStoreCount.getText().toString();
                if (value.length() == 0) {
                    loraDataStoreCount.setError(getString(R.string.Fill_lora_data_store_count));
                }
                else if (value.length() > 0 && value.length() < 3) {
                    if (value.contains(".") || value.contains(",")) {
                        String valueFixed = value.replace(".", "").replace(",", "");
                        loraDataStoreCount.setText(valueFixed);
                        loraDataStoreCount.setSelection(valueFixed.length());
                        writeButton.setEnabled(loraDataStoreCount.getError() == null);
                    }
                    else {
                        String desc = checkIsInt(value);
                        if (desc != "") {
                            loraDataStoreCount.setError(desc);
                        }
                        else {
                            writeButton.setEnabled(true);
                        }
                    }
                }
                else {
                    loraDataStoreCount.setError(getString(R.string.Too_large_value));
                    writeButton.setEnabled(false);
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                writeButton.setEnabled(false);
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // Only the exact text "5" is accepted; equalsIgnoreCase behaves like equals for a digit.
        // Every other non-empty value shows the should-be error formatted with 5 and disables the
        // button.
        region.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                String value = region.getText().toString();
                if (value.length() == 0) {
                    region.setError(getString(R.string.Fill_lora_region));
                }
                else if (value.equalsIgnoreCase("5")) {
                    writeButton.setEnabled(true);
                }
                else {
                    region.setError(String.format(locale, getString(R.string.Lora_region_should_be), 5));
                    writeButton.setEnabled(false);
                    // Separators are stripped only after the error has been set. setText fires
                    // this watcher again to judge the cleaned text, so "5." becomes "5" and the
                    // nested call re-enables the button.
                    if (value.contains(".") || value.contains(",")) {
                        String valueFixed = value.replace(".", "").replace(",", "");
                        region.setText(valueFixed);
                        region.setSelection(valueFixed.length());
                    }
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                writeButton.setEnabled(false);
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // Application EUI: 16 hex characters.
        appEUI.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                String value = appEUI.getText().toString();
                String desc = checkIsSuitable(value, 16, 16);
                if (desc != "") {
                    appEUI.setError(desc);
                }
                else {
                    writeButton.setEnabled(true);
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                writeButton.setEnabled(false);
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // Application key: 32 hex characters, like the session keys.
        appkey.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                String value = appkey.getText().toString();
                String desc = checkIsSuitable(value, 32, 16);
                if (desc != "") {
                    appkey.setError(desc);
                }
                else {
                    writeButton.setEnabled(true);
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                writeButton.setEnabled(false);
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // Массив битрейтов LoRa

        List<SFArray> sfArray = new List<SFArray>() {
            @Override
            public void add(int location, SFArray object) {

            }

            @Override
            public boolean add(SFArray object) {
                return false;
            }

            @Override
            public boolean addAll(int location, Collection<? extends SFArray> collection) {
                return false;
            }

            @Override
            public boolean addAll(Collection<? extends SFArray> collection) {
                return false;
            }

            @Override
            public void clear() {

            }

            @Override
            public boolean contains(Object object) {
                return false;
            }

            @Override
            public boolean containsAll(@NonNull Collection<?> collection) {
                return false;
            }

            @Override
            public SFArray get(int location) {
                return null;
            }

            @Override
            public int indexOf(Object object) {
                return 0;
            }

            @Override
            public boolean isEmpty() {
                return false;
            }

            @NonNull
            @Override
            public Iterator<SFArray> iterator() {
                return null;
            }

            @Override
            public int lastIndexOf(Object object) {
                return 0;
            }

            @NonNull
            @Override
            public ListIterator<SFArray> listIterator() {
                return null;
            }

            @NonNull
            @Override
            public ListIterator<SFArray> listIterator(int location) {
                return null;
            }

            @Override
            public SFArray remove(int location) {
                return null;
            }

            @Override
            public boolean remove(Object object) {
                return false;
            }

            @Override
            public boolean removeAll(@NonNull Collection<?> collection) {
                return false;
            }

            @Override
            public boolean retainAll(@NonNull Collection<?> collection) {
                return false;
            }

            @Override
            public SFArray set(int location, SFArray object) {
                return null;
            }

            @Override
            public int size() {
                return 0;
            }

            @NonNull
            @Override
            public List<SFArray> subList(int start, int end) {
                return null;
            }

            @NonNull
            @Override
            public Object[] toArray() {
                return new Object[0];
            }

            @NonNull
            @Override
            public <T> T[] toArray(@NonNull T[] array) {
                return null;
            }
        };

        sfArray.add(new SFArray("SF12", 0));
        sfArray.add(new SFArray("SF11", 1));
        sfArray.add(new SFArray("SF10", 2));
        sfArray.add(new SFArray("SF09", 3));
        sfArray.add(new SFArray("SF08", 4));
        sfArray.add(new SFArray("SF07", 5));

        // The spinner entries come from the sf_array resource. setDataToView uses
        // loraDefaultDatarate and loraRX2DR directly as positions in this array.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(), R.array.sf_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);


        // One adapter serves both spinners. Both start at position 0 until setDataToView selects
        // the stored values.
        defaultBitrate.setAdapter(adapter);
        defaultBitrate.setSelection(0);

        rx2DefaultBitrate.setAdapter(adapter);
        rx2DefaultBitrate.setSelection(0);

        // The watchers are now attached, so later setText calls, including those in setDataToView,
        // run the checks.
        return myView;
    }

    public void OnFocusChange(View v, boolean IsFocused) {
        nwkKey.getText().length();
    }

    @Override
    public void onMessageReceived(int cmd, String message) {

    }

    @Override
    public void onLoraMacParamsReceived(int cmd, LoraMac mac) {

    }

    /**
     * Checks length first, then content. With exactly size characters, flag 16 requires hex digits
     * of either case, flag 2 requires decimal digits, and any other flag accepts any characters. A
     * wrong length yields the too-many or not-enough message formatted with size, without looking
     * at content. Returns an empty string when nothing is wrong. Example: "ABCD" with size 8 gives
     * the not-enough message with 8.
     */
    public String checkIsSuitable(String value, int size, int flag) {
        String descError = "";
        if (value.length() == size) {
            boolean isValid = true;
            if (flag == 16) {
                isValid = value.matches("^[0-9A-Fa-f]+$");
                if (!isValid) {
                    descError = getString(R.string.It_is_not_hex);
                }
            }
            if (flag == 2) {
                isValid = value.matches("^[0-9]+$");
                if (!isValid) {
                    descError = getString(R.string.It_is_not_int);
                }
            }
        }
        else {
            if (value.length() > size) {
                descError = String.format(locale, getString(R.string.Too_many_characters_Should_be), size);
            }
            else {
                descError = String.format(locale, getString(R.string.Not_Enough_characters_Should_be), size);
            }
        }
        return descError;
    }

    /**
     * Accepts only one or more ASCII digits, so a sign, a space or an empty value produce the
     * not-an-integer message. There is no range check; callers limit the length before calling.
     */
    public String checkIsInt(String value) {
        String descError = "";
        boolean isValid = value.matches("^[0-9]+$");
        if (!isValid) {
            descError = getString(R.string.It_is_not_int);
        }
        return descError;
    }

    /**
     * Each reported write stage adds 15 to totalProgress on the UI thread; the stages are codes
     * 12, 13, 14, 40, 103, 401 and 15. Seven stages give 105. ProgressBar clamps setProgress to
     * its max of 100, so the polling thread sees 100 and dismisses the dialog. Code 12 reads
     * progress, so writeSettingsProgress must have run first.
     */
    @Override
    public void onWriteSuccess(int messageReceived, String TagID) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        switch (messageReceived) {
                            case 12:
                                // The first stage replaces the tap prompt with the writing
                                // message.
                                progress.setMessage(getString(R.string.Writing_settings_Please_wait));
                                totalProgress += 15;
                                break;
                            case 13:
                                totalProgress += 15;
                                break;
                            case 14:
                                totalProgress += 15;
                                break;
                            case 40:
                                totalProgress += 15;
                                break;
                            case 103:
                                totalProgress += 15;
                                break;
                            case 401:
                                totalProgress += 15;
                                break;
                            // The final stage hands the reader's sent parameters to the host
                            // activity and shows the tag ID as a long toast.
                            case 15:
                                totalProgress += 15;
                                 callback.onRadioConfig(mLoyaltyCardReader.rParamsToSend);
                                Toast.makeText(activity.getBaseContext(), TagID,
                                        Toast.LENGTH_LONG).show();
                                break;
                            // Code 10 adds no progress. It refreshes the fields from whatever data
                            // currently holds.
                            case 10:
                                setDataToView();
                                break;
                            default:
                        }
                    }
                });
    }

    @Override
    public void onRadioExceptionReceived(int command, String descErr) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity.getBaseContext(), descErr, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onRadioParamsReceived(final int command, final RadioConfigParams radioParams) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    switch (command){

                        case 7:
                            data = radioParams;
                            break;
                        case 8:
                            data = radioParams;
                            break;
                        case 9:
                            data = radioParams;
                            break;
                        case 10:
                            data = radioParams;
                            break;

                    }

                }catch (Exception e){

                }
            }
        });
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    data = radioParams;
                }catch (Exception e){

                }
            }
        });

    }

    @Override
    public void onAccountReceived(final int command, String message) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                switch (command) {
                    default:
                }

            }
        });
    }

    @Override
    public void onAccountReceivedWithParam(int cmd, String message, int param) {

    }


    /**
     * Reader mode needs an NFC adapter that is present and switched on. Otherwise a toast says NFC
     * is unavailable and nothing is registered. Once enabled, tags matching READER_FLAGS are
     * delivered to mLoyaltyCardReader while the activity is in the foreground, instead of through
     * the usual NFC dispatch.
     */
    private void enableReaderMode() {
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(activity);
        if(nfc != null && nfc.isEnabled()) {
            nfc.enableReaderMode(activity, mLoyaltyCardReader, READER_FLAGS, null);
        } else {
            Toast.makeText(getContext(), getString(R.string.NFC_unavailable), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Lets the host activity start reader mode. It uses mLoyaltyCardReader, so call it only after
     * onCreateView.
     */
    public void enableReader(){
        enableReaderMode();
    }

    /**
     * Created anew by each writeSettingsProgress call and read by onWriteSuccess. It is null until
     * the first call.
     */
    private ProgressDialog progress;
    /**
     * Resets totalProgress to 0 and shows a cancelable horizontal dialog from 0 to 100 with the
     * tap prompt. onWriteSuccess then advances totalProgress as write stages are reported.
     */
    public void writeSettingsProgress(){
        progress = new ProgressDialog(getContext());
        totalProgress = 0;
        progress.setMessage(getString(R.string.Tap_phone));
        progress.setIndeterminate(false);
        progress.setMax(100);
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setCancelable(true);
        progress.setProgress(0);
        progress.show();

        // Polls every 200 ms, copies totalProgress into the dialog, and dismisses it once the bar
        // reaches its maximum. The thread runs until the dialog is dismissed or cancelled.
        final Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    while(progress.isShowing()) {
                        Thread.sleep(200);
                        progress.setProgress(totalProgress);
                        mHandler.sendMessage(mHandler.obtainMessage());
                        if(progress.getProgress()==progress.getMax()) {
                            progress.dismiss();
                            break;
                        }
                    }
                } catch (Exception e) { e.printStackTrace(); }
            }
        };
        t.start();
    }

    /**
     * Volatile because onWriteSuccess writes it on the UI thread and the polling thread in
     * writeSettingsProgress reads it.
     */
    volatile int totalProgress = 0;

    private Handler mHandler = new Handler();

    /**
     * Copies each field of data into its view. Byte arrays go through helpers.bytesToHex, numbers
     * through String.valueOf, spinner positions come straight from the stored indexes, and flags
     * set the switches. Each setText fires that field's watcher, so loaded values are checked at
     * once. The button state afterwards follows the devAdr check, because devAdr is the last text
     * set.
     */
    public void setDataToView() {
        nwkKey.setText(helpers.bytesToHex(data.loraNwkSKey));
        appSKey.setText(helpers.bytesToHex(data.loraAPPSKey));
        devEUI.setText(helpers.bytesToHex(data.loraDevEui));
        appEUI.setText(helpers.bytesToHex(data.loraAppEui));
        appkey.setText(helpers.bytesToHex(data.loraAppKey));
        txDutyCycle.setText(String.valueOf(data.loraAppTXDutyCycle));
        networkId.setText(String.valueOf(data.loraNetworkID));
        defaultBitrate.setSelection(data.loraDefaultDatarate);
        region.setText(String.valueOf(data.loraActiveRegion));
        // Any nonzero value turns the switch on; only 0 turns it off.
        if (data.loraConfirmedMSGON == 0) {
            confirmsMsgOn.setChecked(false);
        }
        else {
            confirmsMsgOn.setChecked(true);
        }
        uplinkPort.setText(String.valueOf(data.loraAPPPORTUplink));
        downlinkPort.setText(String.valueOf(data.loraAPPPORTDownlink));
        alarmUplinkPort.setText(String.valueOf(data.loraAPPPORTAlarm));
        vifUplinkPort.setText(String.valueOf(data.loraAPPPORTVifDif));
        rx2DefaultBitrate.setSelection(data.loraRX2DR);
        // Same rule for the activation-type switch: 0 is off, anything else is on.
        if (data.loraOverAirActivation == 0) {
            loraType.setChecked(false);
        }
        else {
            loraType.setChecked(true);
        }
        loraDataStorePeriod.setText(String.valueOf(data.loraArchivePeriod));
        loraDataStoreCount.setText(String.valueOf(data.lora_Archive_Count));
        devAdr.setText(helpers.bytesToHex(data.devAdr));
    }

    /**
     * Replaces data without touching the views. The fields change on the next setDataToView, for
     * example in onResume.
     */
    public void setRadioConfigData(RadioConfigParams rParams) {
        data = rParams;
    }


    HelperForCommunication helpers = new HelperForCommunication();


    /**
     * Limits reader mode to NFC-V tags and skips the platform's NDEF check, so the reader gets the
     * raw tag without an NDEF read first.
     */
    public static int READER_FLAGS =
            NfcAdapter.FLAG_READER_NFC_V |
                    NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK;

    /**
     * Refills the fields from data each time the fragment returns to the foreground, so edits not
     * yet written are replaced by the stored values.
     */
    @Override
    public void onResume() {
        super.onResume();
        setDataToView();
    }

}
