/*
 * Shows a meter's history records read over NFC as rows of a table and exports them as a CSV file
 * to share. onCreateView inflates the layout, creates a LoyaltyCardReader with this fragment as
 * its callback target and turns on NFC reader mode, which onDestroyView turns off again. Each
 * reader callback moves its work onto the UI thread. For each record, onAccountReceived reads the
 * newest entry of the reader's mBusList, adds one table row and appends the same formatted strings
 * to records. writeToCSV writes those strings under a header and opens a share chooser; cleanTable
 * empties the table rows, mBusList and records together so the three stay in step.
 */
package com.teltavo.qalcosonic.configurator;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class HistoryFragment extends Fragment implements LoyaltyCardReader.AccountCallback {
    /*fields*/
    public static int READER_FLAGS = NfcAdapter.FLAG_READER_NFC_V |
            NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK;
    /**
     * The reader object receives NFC tags and calls back into this fragment; its mBusList, M_ID
     * and dInfo fields supply the data shown and exported here.
     */
    public LoyaltyCardReader mLoyaltyCardReader;
    View myView;
    TableLayout table;
    Activity activity;
    Resources.Theme theme;
    Context context;
    /*csv*/
    private List<String[]> records = new ArrayList<String[]>();

    private ProgressBar mProgressBar;
    private Handler mHandler = new Handler();
    /**
     * Shared between the progress thread in showProgressBar and the UI-thread callbacks:
     * onAccountReceived adds 10 per record and showProgressBar resets it to 0.
     */
    private int mProgressBarStatus = 10;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        myView = inflater.inflate(R.layout.history_layout, container, false);
        mProgressBar = myView.findViewById(R.id.pb);
        activity = getActivity();
        context = getContext();
        theme = activity.getTheme();
        // The reader must exist before enableReaderMode, because that method registers it as the
        // NFC reader callback.
        mLoyaltyCardReader = new LoyaltyCardReader(this, getContext());
        enableReaderMode();
        mLoyaltyCardReader.setSleepTime(50);
        return myView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Reader mode ends with the view; onCreateView enables it again.
        disableReaderMode();
    }

    private void enableReaderMode() {
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(activity);
        // If the device has no NFC or NFC is switched off, only a toast appears and no reader is
        // registered, so no record callbacks arrive until the view is created again.
        if (nfc != null && nfc.isEnabled()) {
            nfc.enableReaderMode(activity, mLoyaltyCardReader, READER_FLAGS, null);
        } else {
            Toast.makeText(getContext(), getString(R.string.NFC_unavailable), Toast.LENGTH_LONG).show();
        }
    }

    private void disableReaderMode() {
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(activity);
        // Disabling is still attempted when enabling was skipped; only a missing adapter is
        // guarded.
        if (nfc != null) {
            nfc.disableReaderMode(activity);
        }
    }

    /**
     * Does nothing: this screen ignores LoRa MAC parameter results.
     */
    @Override
    public void onLoraMacParamsReceived(int command, LoraMac data) {

    }

    /**
     * Makes the bar visible and starts a background thread that pushes mProgressBarStatus to the
     * bar every 100 ms. The thread stops once the bar is hidden (message types 33 and 34 in
     * onWriteSuccess, or onRadioExceptionReceived). It also stops if the value reaches 130, which
     * happens only if it climbs from 110 to 130 between two checks.
     */
    public void showProgressBar() {
        mProgressBar.setVisibility(View.VISIBLE);
        mProgressBarStatus = 0;
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (mProgressBarStatus < 130 && mProgressBar.getVisibility() == View.VISIBLE) {
                    // Wraps the value back to 0 past 110, so the bar keeps cycling while records
                    // keep arriving, until the end of the read hides it.
                    if (mProgressBarStatus > 110) {
                        mProgressBarStatus = 0;
                    }
                    try {
                        // Sets the 100 ms update pace; if the sleep is interrupted, the exception
                        // is swallowed and the loop goes on.
                        Thread.sleep(100);
                    } catch (Exception ex) {
                    }

                    // The progress value is applied through mHandler instead of directly, because
                    // the bar is a view and this code runs on the worker thread.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mProgressBar.setProgress(mProgressBarStatus);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Keeps child 0, the header row, and removes every row after it; for example 6 children gives
     * removeViews(1, 5). table stays null until the first record arrives, and in that case only
     * the two lists are cleared. Clearing mBusList here matters because onAccountReceived always
     * renders the last list entry.
     */
    void cleanTable() {
        if (table != null) {
            int childsToDestroy;
            int childsCount = table.getChildCount();

            if (childsCount > 1) {
                childsToDestroy = childsCount - 1;
                table.removeViews(1, childsToDestroy);
            }
        }
        mLoyaltyCardReader.mBusList.clear();
        records.clear();
    }

    /**
     * Clears the selected state of all five buttons and then selects one: request 1 to button4, 2
     * to button5, 3 to button8, 4 to button6, 5 to button7. Any other value leaves all five
     * unselected.
     */
    void setButtonBackground(int request) {
        myView.findViewById(R.id.button4).setSelected(false);
        myView.findViewById(R.id.button5).setSelected(false);
        myView.findViewById(R.id.button8).setSelected(false);
        myView.findViewById(R.id.button6).setSelected(false);
        myView.findViewById(R.id.button7).setSelected(false);
        switch (request) {
            case 1:
                myView.findViewById(R.id.button4).setSelected(true);
                break;
            case 2:
                myView.findViewById(R.id.button5).setSelected(true);
                break;
            case 3:
                myView.findViewById(R.id.button8).setSelected(true);
                break;
            case 4:
                myView.findViewById(R.id.button6).setSelected(true);
                break;
            case 5:
                myView.findViewById(R.id.button7).setSelected(true);
                break;
            default:
                break;
        }
    }

    /**
     * Handled on the UI thread. Types 1 to 4 are ignored and type 15 only shows the text. Types 33
     * and 34 also hide the progress bar, which ends the showProgressBar loop.
     */
    @Override
    public void onWriteSuccess(final int messageType, final String data) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (messageType) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        break;
                    case 15:
                        Toast.makeText(activity.getBaseContext(), data, Toast.LENGTH_LONG).show();
                        break;
                    case 33:
                        mProgressBar.setVisibility(View.INVISIBLE);
                        Toast.makeText(activity.getBaseContext(), data, Toast.LENGTH_LONG).show();
                        break;
                    case 34:
                        mProgressBar.setVisibility(View.INVISIBLE);
                        Toast.makeText(activity.getBaseContext(), data, Toast.LENGTH_LONG).show();
                    default:
                        break;

                }
            }
        });
    }

    /**
     * An empty mBusList shows the no-data toast. Otherwise one row is built from the last entry,
     * so each call is taken to add exactly one new record. The index is read when the runnable
     * runs on the UI thread, not when the callback fires.
     */
    @Override
    public void onAccountReceived(int messageType, final String data) {
        if (mLoyaltyCardReader.mBusList.size() > 0) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Moves the progress bar on by 10 for each record received.
                    mProgressBarStatus += 10;
                    // table is first assigned here, so cleanTable only removes rows after at least
                    // one record has been shown.
                    table = myView.findViewById(R.id.table);
                    getActivity().setTitle("Qalcosonic W1 " + String.valueOf(mLoyaltyCardReader.M_ID));
                    // Index of the newest entry; with 3 entries in the list, i is 2.
                    int i = mLoyaltyCardReader.mBusList.size() - 1;
                    TableRow row = new TableRow(activity);
                    row.setBackgroundColor(Color.parseColor("#f9c018"));
                    TextView dateAndtime = new TextView(activity);
                    dateAndtime.setGravity(Gravity.CENTER);
                    dateAndtime.setBackgroundColor(Color.parseColor("#f9c018"));
                    TextView error = new TextView(activity);
                    error.setGravity(Gravity.CENTER);
                    error.setBackgroundColor(Color.parseColor("#f9c018"));
                    TextView volume = new TextView(activity);
                    volume.setGravity(Gravity.CENTER);
                    TextView volumef = new TextView(activity);
                    volumef.setGravity(Gravity.CENTER);
                    TextView volumeb = new TextView(activity);
                    volumeb.setGravity(Gravity.CENTER);
                    TextView flowmax = new TextView(activity);
                    flowmax.setGravity(Gravity.CENTER);
                    TextView flowmaxTimestamp = new TextView(activity);
                    flowmaxTimestamp.setGravity(Gravity.CENTER);
                    TextView flowmin = new TextView(activity);
                    flowmin.setGravity(Gravity.CENTER);
                    TextView flowminTimestamp = new TextView(activity);
                    flowminTimestamp.setGravity(Gravity.CENTER);
                    TextView flowaver = new TextView(activity);
                    flowaver.setGravity(Gravity.CENTER);
                    TextView tempMax = new TextView(activity);
                    tempMax.setGravity(Gravity.CENTER);
                    TextView tempMaxTimestamp = new TextView(activity);
                    tempMaxTimestamp.setGravity(Gravity.CENTER);
                    TextView tempMin = new TextView(activity);
                    tempMin.setGravity(Gravity.CENTER);
                    TextView tempMinTimestamp = new TextView(activity);
                    tempMinTimestamp.setGravity(Gravity.CENTER);
                    TextView tempAver = new TextView(activity);
                    tempAver.setGravity(Gravity.CENTER);
                    // Numbers use the default locale's separators, and the CSV receives these same
                    // locale-formatted strings.
                    NumberFormat n = NumberFormat.getInstance();
                    String lang = Locale.getDefault().getLanguage();
                    // Timestamps use a fixed pattern but a locale built from the language alone,
                    // without the country.
                    Locale loc = new Locale(lang);
                    DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", loc);
                    String value = df.format(mLoyaltyCardReader.mBusList.get(i).dateTime);
                    dateAndtime.setText(value);
                    // The error value is shown in hexadecimal; for example 26 becomes "1a".
                    String error_c = Integer.toHexString(mLoyaltyCardReader.mBusList.get(i).error);
                    error.setText(error_c);
                    // Volume and flow values are divided by 1000; for example 12345 becomes
                    // 12.345.
                    String vdata_c = n.format(mLoyaltyCardReader.mBusList.get(i).volume / 1000f);
                    volume.setText(vdata_c);
                    String vdata_cf = n.format(mLoyaltyCardReader.mBusList.get(i).volumef / 1000f);
                    volumef.setText(vdata_cf);
                    String vdata_cb = n.format(mLoyaltyCardReader.mBusList.get(i).volumeb / 1000f);
                    volumeb.setText(vdata_cb);
                    String flow_max = n.format(mLoyaltyCardReader.mBusList.get(i).flowMax / 1000f);
                    flowmax.setText(flow_max);
                    String flowMaxTimestamp = df.format(mLoyaltyCardReader.mBusList.get(i).flowMaxTimeStamp);
                    flowmaxTimestamp.setText(flowMaxTimestamp);
                    String flowMin = n.format(mLoyaltyCardReader.mBusList.get(i).flowMin / 1000f);
                    flowmin.setText(flowMin);
                    String flowMinTimestamp = df.format(mLoyaltyCardReader.mBusList.get(i).flowMinTimeStamp);
                    flowminTimestamp.setText(flowMinTimestamp);
                    String flowAverage = n.format(mLoyaltyCardReader.mBusList.get(i).flowAverage / 1000f);
                    flowaver.setText(flowAverage);
                    // Temperatures are divided by 100; for example 2150 becomes 21.5.
                    String tempMaxData = n.format(mLoyaltyCardReader.mBusList.get(i).tempMax / 100f);
                    String tCmxMeas = "---";
                    // Values of -1000 or lower are shown as "---" in the table, but the CSV row
                    // still receives the formatted number, so -1000 is exported as -10.
                    if (mLoyaltyCardReader.mBusList.get(i).tempMax > -1000) {
                        tempMax.setText(tempMaxData);
                    } else {
                        tempMax.setText(tCmxMeas);
                    }
                    String tempMaxTimestampStr = df.format(mLoyaltyCardReader.mBusList.get(i).tempMaxTimeStamp);
                    tempMaxTimestamp.setText(tempMaxTimestampStr);
                    String tempMinData = n.format(mLoyaltyCardReader.mBusList.get(i).tempMin / 100f);
                    String tempMinTimestampStr = df.format(mLoyaltyCardReader.mBusList.get(i).tempMinTimeStamp);
                    String tempAverage = n.format(mLoyaltyCardReader.mBusList.get(i).tempAverage / 100f);
                    tempMinTimestamp.setText(tempMinTimestampStr);
                    String tMinMeas = "---";
                    if (mLoyaltyCardReader.mBusList.get(i).tempAverage > -1000) {
                        tempAver.setText(tempAverage);
                    } else {
                        tempAver.setText(tMinMeas);
                    }
                    if (mLoyaltyCardReader.mBusList.get(i).tempMin > -1000) {
                        tempMin.setText(tempMinData);
                    } else {
                        tempMin.setText(tMinMeas);
                    }
                    // There are 16 entries, in the same order as the 16 header columns written in
                    // writeToCSV. The empty sixth entry fills the "Volume tariff 1" column, which
                    // has no table cell.
                    String[] csvRow = {value, error_c, vdata_c, vdata_cf, vdata_cb, "", flow_max, flowMaxTimestamp,
                            flowMin, flowMinTimestamp, flowAverage, tempMaxData, tempMaxTimestampStr, tempMinData, tempMinTimestampStr, tempAverage};
                    records.add(csvRow);
                    // The 15 cells are added in column order so they line up with the header row
                    // that cleanTable keeps.
                    row.addView(dateAndtime);
                    row.addView(error);
                    row.addView(volume);
                    row.addView(volumef);
                    row.addView(volumeb);
                    row.addView(flowmax);
                    row.addView(flowmaxTimestamp);
                    row.addView(flowmin);
                    row.addView(flowminTimestamp);
                    row.addView(flowaver);
                    row.addView(tempMax);
                    row.addView(tempMaxTimestamp);
                    row.addView(tempMin);
                    row.addView(tempMinTimestamp);
                    row.addView(tempAver);
                    table.addView(row);
                }
            });

        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Shown when a callback arrives while the reader's list is empty.
                    Toast.makeText(activity.getBaseContext(), getString(R.string.No_data), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    @Override
    public void onRadioExceptionReceived(int messageType, final String data) {
        // Hides the bar, which stops the progress thread, and shows the exception text.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressBar.setVisibility(View.INVISIBLE);
                Toast.makeText(activity.getBaseContext(), data, Toast.LENGTH_LONG).show();
            }
        });


    }

    @Override
    public void onAccountReceivedWithParam(int messageType, String data, int param) {

    }

    @Override
    public void onRadioParamsReceived(int messageType, RadioConfigParams data) {

    }

    /**
     * Method checks if external storage available for read and write
     */

    public boolean isExternalStorageWritable() {
        // Only MEDIA_MOUNTED counts; storage mounted read-only returns false.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    @Override
    public void onMessageReceived(int messageType, String data) {

    }

    /**
     * Method to create folder if is it not exist
     */
    public File getPublicAlbumStorageDir(String albumName) {
        // Get the directory inside the user's public downloads directory.
        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), albumName);
        // The result of mkdirs is ignored. It is false both when the folder already exists and
        // when creating it fails, so the returned File may not exist.
        if (!file.mkdirs()) ;
        return file;
    }

    public void toastMessage(int messageType, String data) {

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:

                        break;

                    case DialogInterface.BUTTON_NEGATIVE:

                        break;

                }
            }
        };
    }

    /*SHARE BUTTONS*/
    private void ShareViaEmail(String folder_name, String file_name) {
        try {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());

            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("text/plain");
            String messageText = "File to be shared is " + file_name + ".";

            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Subject");
            // folder_name carries the full file path: writeToCSV passes outputFile.getPath().
            Uri myUri = Uri.fromFile(new File(folder_name));
            emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, myUri);
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, messageText);
            emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // The chooser lets the user pick any app that accepts a plain-text send with an
            // attached stream.
            startActivity(Intent.createChooser(emailIntent, "Send your email in:"));
        } catch (Exception e) {
            // Failures are only printed; the user gets no feedback.
            System.out.println("is exception raises during sending mail" + e);
        }
    }

    /*CSV*/
    public void writeToCSV(File view) {
        try {
            // The export time goes into the file name, so each export creates a new file.
            Date c = new Date();

            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Replacing the space gives names of the form yyyy-MM-dd_HH:mm:ss; the colons stay in
            // the name.
            String formattedDate = df.format(c).replace(' ', '_');
            String file_name = mLoyaltyCardReader.dInfo.m_deviceId + "_" + formattedDate + ".csv";
            // Written to the app-specific external downloads folder, not the public folder that
            // getPublicAlbumStorageDir builds.
            File outputFile = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), file_name);
            String header;
            // When mBusList is empty, no file is written and nothing is shared, even if records
            // still holds rows.
            if (mLoyaltyCardReader.mBusList.size() > 0) {
                CSVWriter csvWrite = new CSVWriter(new FileWriter(outputFile.getPath()), ',');
                {
                    header = "Time" + ',' + "Error" + ',' + "Volume" + ',' + "Volume forward" + ',' + "Volume backward" + ',' + "Volume tariff 1" + ','
                            + "Flow max" + ',' + "Flow max timestamp" + ',' + "Flow min" + ',' + "Flow min timestamp" + ',' + "Flow average" + ',' + "Temperature max C" + ','
                            + "Temperature max timestamp" + ',' + "Temperature min C" + ',' + "Temperature min timestamp" + ',' + "Temperature average";
                    // The header is built as one comma-joined string and split back into 16 column
                    // names, so any column name that contains a comma would split into extra
                    // columns.
                    String[] headerColumns = header.split(",");
                    csvWrite.writeNext(headerColumns);
                }

                // Rows are written in the order the records arrived.
                for (int i = 0; i < records.size(); i++) {
                    String[] arrStr = records.get(i);
                    csvWrite.writeNext(arrStr);
                }

                // The writer is closed before sharing so the file is fully written when another
                // app reads it.
                csvWrite.close();
                ShareViaEmail(outputFile.getPath(), file_name);
            }
        } catch (IOException e) {
            // Only IOException is caught, and its message is shown as a toast.
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

}
