/*
 * Drives the history screen against a SimulatedMeter under Robolectric. Every test opens the
 * screen after a first tap, presses a read button, taps again so the meter answers, and compares
 * the table rows with the meter's archive entries. assertRow pins how each entry is formatted into
 * the fifteen cells. The export test checks that the same rows reach a CSV file offered through a
 * share chooser.
 */
package com.teltavo.qalcosonic.configurator;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    private final SimulatedMeter meter = new SimulatedMeter();
    private MainActivity activity;

    /**
     * The first tap gives the activity a meter to read before the history button is pressed. The
     * instanceof check makes sure later lookups hit the history layout.
     */
    private void openHistory() {
        activity = Phone.start();
        meter.tap();
        Phone.click(activity, R.id.buttonHistory);
        assertTrue(Phone.screen(activity) instanceof HistoryFragment);
    }

    /**
     * Skips child 0, which is not a data row: two archive entries must give exactly two rows.
     */
    private List<TableRow> rows() {
        TableLayout table = activity.findViewById(R.id.table);
        List<TableRow> rows = new ArrayList<>();
        for (int i = 1; i < table.getChildCount(); i++) {
            rows.add((TableRow) table.getChildAt(i));
        }
        return rows;
    }

    private static String cell(TableRow row, int column) {
        return ((TextView) row.getChildAt(column)).getText().toString();
    }

    /**
     * Volumes and flows are divided by 1000 and temperatures by 100 before formatting with the
     * default locale's NumberFormat, so a volume of 12345 shows as 12.345 where the locale uses a
     * point. The error is lower-case hex with no padding. Columns 8 and 11 are not compared.
     */
    private static void assertRow(SimulatedMeter.ArchiveEntry entry, TableRow row) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        NumberFormat n = NumberFormat.getInstance();
        assertEquals(15, row.getChildCount());
        assertEquals(df.format(entry.time.getTime()), cell(row, 0));
        assertEquals(Integer.toHexString(entry.error), cell(row, 1));
        assertEquals(n.format(entry.volume / 1000f), cell(row, 2));
        assertEquals(n.format(entry.volumeForward / 1000f), cell(row, 3));
        assertEquals(n.format(entry.volumeBackward / 1000f), cell(row, 4));
        assertEquals(n.format(entry.flowMax / 1000f), cell(row, 5));
        assertEquals(df.format(entry.flowMaxTime.getTime()), cell(row, 6));
        assertEquals(n.format(entry.flowMin / 1000f), cell(row, 7));
        assertEquals(n.format(entry.flowAverage / 1000f), cell(row, 9));
        assertEquals(n.format(entry.tempMax / 100f), cell(row, 10));
        assertEquals(n.format(entry.tempMin / 100f), cell(row, 12));
        assertEquals(df.format(entry.tempMinTime.getTime()), cell(row, 13));
        assertEquals(n.format(entry.tempAverage / 100f), cell(row, 14));
    }

    @Test
    public void singleTelegramReadFillsTheTableAndTheNextReadReplacesIt() throws Exception {
        openHistory();
        // Threads alive before the read, so threadsEnded can check that the read leaves none
        // running.
        Set<Thread> before = Phone.appThreads();

        Phone.click(activity, R.id.button5);
        meter.tap();
        assertTrue(Phone.threadsEnded(before));
        List<TableRow> rows = rows();
        assertEquals(2, rows.size());
        assertRow(meter.archives.get(0x02).get(0), rows.get(0));
        assertRow(meter.archives.get(0x02).get(1), rows.get(1));
        assertTrue(activity.getTitle().toString().endsWith(" W1 12345678"));

        // A second read of another archive must replace the rows rather than add to them, so the
        // count stays at two.
        Phone.click(activity, R.id.button8);
        meter.tap();
        rows = rows();
        assertEquals(2, rows.size());
        assertRow(meter.archives.get(0x03).get(0), rows.get(0));
        assertRow(meter.archives.get(0x03).get(1), rows.get(1));
    }

    @Test
    public void multiTelegramReadFillsTheTableInOrder() {
        openHistory();

        // This read spans several telegrams; every entry of archive 0x05 must appear, in the
        // meter's order.
        Phone.click(activity, R.id.buttonHistoryLast);
        meter.tap();

        List<TableRow> rows = rows();
        List<SimulatedMeter.ArchiveEntry> entries = meter.archives.get(0x05);
        assertEquals(entries.size(), rows.size());
        for (int i = 0; i < entries.size(); i++) {
            assertRow(entries.get(i), rows.get(i));
        }
    }

    @Test
    public void emptyArchiveShowsNoData() {
        // Emptied before the screen opens, so the read of this archive answers with no entries at
        // all.
        meter.archives.get(0x04).clear();
        openHistory();

        Phone.click(activity, R.id.button6);
        meter.tap();

        assertEquals(0, rows().size());
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.No_data)));
    }

    @Test
    public void exportWritesTheRowsToCsvAndSharesIt() throws Exception {
        openHistory();
        Phone.click(activity, R.id.buttonHistoryUser);
        meter.tap();
        // Granted before export, which writes into external storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        Phone.click(activity, R.id.button7);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share intent, and the file's Uri sits in that inner intent's
        // EXTRA_STREAM.
        Uri uri = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        File file = new File(uri.getPath());
        assertEquals(activity.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS), file.getParentFile());
        assertTrue(file.getName().startsWith("12345678_"));
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        List<TableRow> rows = rows();
        assertEquals(4, rows.size());
        assertEquals(rows.size() + 1, lines.size());
        assertTrue(lines.get(0).startsWith("\"Time\",\"Error\",\"Volume\""));
        for (int i = 0; i < rows.size(); i++) {
            // Splitting on "," leaves the opening quote on the first field and the closing quote
            // on the last, which the asserts add back. Each line has 16 fields against 15 cells,
            // so cell 14 lands in field 15.
            String[] fields = lines.get(i + 1).split("\",\"");
            assertEquals("\"" + cell(rows.get(i), 0), fields[0]);
            assertEquals(cell(rows.get(i), 2), fields[2]);
            assertEquals(cell(rows.get(i), 14) + "\"", fields[15]);
        }
    }
}
