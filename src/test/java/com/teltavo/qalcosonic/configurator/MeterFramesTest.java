/*
 * Unit-tests LoyaltyCardReader's static frame and record helpers on hand-built byte arrays, with
 * no Android involved. Frames are built and parsed back, and damaged frames must throw
 * FrameException. Manufacturer replies are matched to the command sent. Raw record bytes are
 * decoded by readRecords and grouped into MBusFlow5 entries by toEntries.
 */
package com.teltavo.qalcosonic.configurator;

import org.junit.Test;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

public class MeterFramesTest {

    /**
     * Takes ints so bytes above 0x7F need no casts; each value keeps only its low 8 bits.
     */
    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    /**
     * Passes only if longFrameData throws FrameException; a normal return or any other exception
     * fails the test.
     */
    private static void assertBadFrame(byte[] frame) {
        try {
            LoyaltyCardReader.longFrameData(frame);
            fail("accepted a bad frame");
        } catch (LoyaltyCardReader.FrameException expected) {
        }
    }

    @Test
    public void framesCarryLengthAndChecksum() throws Exception {
        assertArrayEquals(bytes(0x10, 0x5B, 0xFE, 0x59, 0x16), LoyaltyCardReader.shortFrame(0x5B));
        byte[] select = LoyaltyCardReader.longFrame(0x53, 0x50, bytes(0x05));
        assertArrayEquals(bytes(0x68, 0x04, 0x04, 0x68, 0x53, 0xFE, 0x50, 0x05, 0xA6, 0x16), select);
        // Parsing returns the second and third arguments given to longFrame, joined: 0x50, then
        // the data byte 0x05.
        assertArrayEquals(bytes(0x50, 0x05), LoyaltyCardReader.longFrameData(select));

        // One data byte changes while the checksum byte stays, so the frame must be rejected.
        select[7] = 0x06;
        assertBadFrame(select);
        // This frame differs from the valid one only in its second byte, so a wrong length must be
        // rejected too.
        assertBadFrame(bytes(0x68, 0x05, 0x04, 0x68, 0x53, 0xFE, 0x50, 0x05, 0xA6, 0x16));

        byte[] request = LoyaltyCardReader.manufacturerFrame(401, bytes(0x07));
        assertArrayEquals(bytes(0x7E, 0x01, 0x91, 0x01, 0x07, 0x9A), request);
    }

    @Test
    public void manufacturerReplyIsCheckedAndRefusalIsNull() throws Exception {
        byte[] done = bytes(0x7E, 0x00, 0x6D, 0x00, 0x02, 0xFA, 0x00, 0x69);
        // The matching command number returns the reply's payload, while a refusal gives null
        // rather than an exception.
        assertArrayEquals(bytes(0xFA, 0x00), LoyaltyCardReader.manufacturerReply(109, done));
        assertNull(LoyaltyCardReader.manufacturerReply(48, bytes(0x7E, 0x00, 0x30, 0x01, 0x00, 0x31)));
        try {
            LoyaltyCardReader.manufacturerReply(101, done);
            fail("accepted the answer to another command");
        } catch (LoyaltyCardReader.FrameException expected) {
        }
        try {
            // Only the last byte differs from the reply accepted above.
            LoyaltyCardReader.manufacturerReply(109, bytes(0x7E, 0x00, 0x6D, 0x00, 0x02, 0xFA, 0x00, 0x68));
            fail("accepted a bad checksum");
        } catch (LoyaltyCardReader.FrameException expected) {
        }
    }

    @Test
    public void bcdBinaryAndNegativeValuesAreRead() throws Exception {
        List<Irasas> records = LoyaltyCardReader.readRecords(bytes(
                0x0C, 0x13, 0x78, 0x56, 0x34, 0x12,
                0x03, 0x13, 0x01, 0x02, 0x03,
                0x02, 0x59, 0x6A, 0xFF,
                0x02, 0xFD, 0x17, 0x1A, 0x00), 0);

        // The same parser yields an unsigned and a negative value, and entry 0 takes its volume
        // from the second record rather than the first.
        assertEquals(12345678L, records.get(0).Data);
        assertEquals(0x030201L, records.get(1).Data);
        assertEquals(-150L, records.get(2).Data);
        MBusFlow5 current = LoyaltyCardReader.toEntries(records).get(0);
        assertEquals(0x030201, current.volume);
        assertEquals(-150, current.temp);
        assertEquals(0x1A, current.error);
    }

    @Test
    public void storageNumbersGroupArchiveEntries() throws Exception {
        List<Irasas> records = LoyaltyCardReader.readRecords(bytes(
                0x44, 0x13, 0x10, 0x00, 0x00, 0x00,
                0x84, 0x01, 0x13, 0x20, 0x00, 0x00, 0x00,
                0xC4, 0x02, 0x13, 0x50, 0x00, 0x00, 0x00,
                0x52, 0x3B, 0x2C, 0x01,
                0x54, 0x6D, 0x1E, 0x0A, 0x4F, 0x3C,
                0x1F), 0);

        assertEquals(1, LoyaltyCardReader.storageNumber(records.get(0)));
        assertEquals(2, LoyaltyCardReader.storageNumber(records.get(1)));
        assertEquals(5, LoyaltyCardReader.storageNumber(records.get(2)));
        Map<Integer, MBusFlow5> entries = LoyaltyCardReader.toEntries(records);
        // There are three entries for five records: the two records after the storage-5 one add no
        // entry of their own, and entry 1 takes its flowMax and timestamp from them.
        assertEquals(3, entries.size());
        assertEquals(0x10, entries.get(1).volume);
        assertEquals(0x50, entries.get(5).volume);
        assertEquals(300, entries.get(1).flowMax);
        Calendar time = Calendar.getInstance();
        time.setTime(entries.get(1).flowMaxTimeStamp);
        assertEquals(2026, time.get(Calendar.YEAR));
        assertEquals(Calendar.DECEMBER, time.get(Calendar.MONTH));
        assertEquals(15, time.get(Calendar.DAY_OF_MONTH));
        assertEquals(10, time.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, time.get(Calendar.MINUTE));
    }

    @Test
    public void unknownRecordIsSkippedByItsLength() throws Exception {
        List<Irasas> records = LoyaltyCardReader.readRecords(bytes(
                0x04, 0x7A, 0x01, 0x02, 0x03, 0x04,
                0x0D, 0x7F, 0x03, 0xAA, 0xBB, 0xCC,
                0x04, 0x13, 0x39, 0x30, 0x00, 0x00), 0);

        // The unreadable middle record still counts as one of three. Parsing resumes at the right
        // offset, since the third record's value lands in entry 0.
        assertEquals(3, records.size());
        assertEquals(12345, LoyaltyCardReader.toEntries(records).get(0).volume);
    }
}
