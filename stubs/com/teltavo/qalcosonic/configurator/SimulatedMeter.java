package com.teltavo.qalcosonic.configurator;

import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.NfcV;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the meter, a device the project can't have here: a simulated meter that keeps its
 * state and answers the frames described at the top of LoyaltyCardReader from that state. A write
 * changes the state, so a later read returns what was written. tap() holds it to the phone.
 */
public class SimulatedMeter {
    static final int RECORDS_PER_TELEGRAM = 2;
    static final List<Integer> NEED_TEST_MODE = Arrays.asList(11, 111, 12, 13, 14, 15, 41, 43, 44, 45, 121);

    // identity
    public String id = "12345678";
    public int manufacturer = 0x4D2D;
    public int version = 0x0A;
    public int medium = 0x07;
    public int status = 0;
    public int firmware = 250;
    public int mainBoardId = 1001;
    public int tdcBoardId = 2002;

    // current values: litres, litres an hour, hundredths of a degree, kWh
    public Calendar dateTime = minuteNow();
    public int volume = 123456;
    public int volumeForward = 124000;
    public int volumeBackward = 544;
    public int flow = 250;
    public int temperature = 1850;
    public int energy = 42;
    public int error = 0x10;

    // radio configuration
    public int mode = 1;
    public int freqCorr = 0;
    public int paramMask = 0x1;
    public int monthMask = 0xFFF;
    public int weekdayMask = 0x7F;
    public int startHour = 0;
    public int stopHour = 24;
    public int sendInterval = 300;
    public int radioActive = 1;
    public int aesEnable = 0;
    public byte[] aesKey = new byte[16];
    public int defaultBaudrate = 0;
    public int tempFake = 0;

    // LoRa configuration, status and MAC values
    public byte[] nwkSKey = new byte[16];
    public byte[] appSKey = new byte[16];
    public byte[] devEui = {0, 0, 0, 0, 0x12, 0x34, 0x56, 0x78};
    public byte[] appEui = new byte[8];
    public byte[] appKey = new byte[16];
    public int txDutyCycle = 3600;
    public int archivePeriod = 60;
    public int archiveCount = 4;
    public int uplinkPort = 2;
    public int downlinkPort = 3;
    public int alarmPort = 4;
    public int vifPort = 5;
    public byte[] devAdr = {0x34, 0x12, 0x0B, 0x26};
    public int otaa = 1;
    public int dutyCycleRnd = 0;
    public int datarate = 0;
    public int region = 5;
    public int confirmed = 0;
    public int adr = 1;
    public int dutyCycle = 1;
    public int rx2Datarate = 0;
    public int networkId = 0;
    public int nextPacket = 1800;
    public int loraStatus = 4;
    public int joined = 1;
    public int loraErrorMask = 0;
    public int moduleActivated = 1;
    public int alarmMask = 0x05;
    public int[] mac = {0, 0, 869525000, Float.floatToIntBits(16f), Float.floatToIntBits(2.15f), 0, 0,
            14, 1, 0, 10, 6, 3000, 1000, 2000, 5000, 6000};

    // modes and what the writes left behind
    public boolean testMode = false;
    public boolean manufacturerMode = false;
    public boolean credits = true;
    public int txMinutes = 0;
    public boolean s1Connection = false;
    public List<Integer> radioResets = new ArrayList<>();

    /** Frames answered before the tag is lost once; -1 never. */
    public int loseTagAfter = -1;

    /** Archive entries of each selection byte, oldest last. */
    public Map<Integer, List<ArchiveEntry>> archives = new HashMap<>();

    private final Random random = new Random();
    private byte[] unlockValue = null;
    private int selection = 0;
    private int lastFcb = -1;
    private int telegram = 0;
    private int accessNumber = 0;

    public static class ArchiveEntry {
        public Calendar time;
        public int error, volume, volumeForward, volumeBackward;
        public int flowMax, flowMin, flowAverage;
        public Calendar flowMaxTime, flowMinTime;
        public int tempMax, tempMin, tempAverage;
        public Calendar tempMaxTime, tempMinTime;
    }

    public SimulatedMeter() {
        buildArchives();
    }

    /**
     * The launcher's meter: the values that the properties name replace the defaults.
     */
    public SimulatedMeter(Properties p) {
        id = p.getProperty("id", id);
        version = Integer.decode(p.getProperty("version", String.valueOf(version)));
        medium = Integer.decode(p.getProperty("medium", String.valueOf(medium)));
        firmware = Integer.parseInt(p.getProperty("firmware", String.valueOf(firmware)));
        volume = Integer.parseInt(p.getProperty("volume", String.valueOf(volume)));
        flow = Integer.parseInt(p.getProperty("flow", String.valueOf(flow)));
        temperature = Integer.parseInt(p.getProperty("temperature", String.valueOf(temperature)));
        energy = Integer.parseInt(p.getProperty("energy", String.valueOf(energy)));
        error = Integer.decode(p.getProperty("error", String.valueOf(error)));
        buildArchives();
    }

    private static Calendar minuteNow() {
        Calendar now = Calendar.getInstance();
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        return now;
    }

    /**
     * Points of the volume counter going back from now: hours (archive), days, months, years,
     * and the last and user-defined sets that span more than one telegram.
     */
    public void buildArchives() {
        archives.put(0x01, entries(2, Calendar.HOUR_OF_DAY, 10));
        archives.put(0x02, entries(2, Calendar.DAY_OF_MONTH, 240));
        archives.put(0x03, entries(2, Calendar.MONTH, 7300));
        archives.put(0x04, entries(2, Calendar.YEAR, 87600));
        archives.put(0x05, entries(6, Calendar.DAY_OF_MONTH, 240));
        archives.put(0x06, entries(4, Calendar.HOUR_OF_DAY, 10));
    }

    private List<ArchiveEntry> entries(int count, int unit, int usePerStep) {
        List<ArchiveEntry> list = new ArrayList<>();
        for (int k = 1; k <= count; k++) {
            ArchiveEntry e = new ArchiveEntry();
            e.time = (Calendar) dateTime.clone();
            e.time.add(unit, -k);
            e.error = k == 1 ? error : 0;
            e.volume = volume - k * usePerStep;
            e.volumeBackward = volumeBackward / (k + 1);
            e.volumeForward = e.volume + e.volumeBackward;
            e.flowMax = flow + 100 * k;
            e.flowMin = flow / (k + 1);
            e.flowAverage = flow + 10 * k;
            e.tempMax = temperature + 150 * k;
            e.tempMin = temperature - 300 * k;
            e.tempAverage = temperature - 20 * k;
            e.flowMaxTime = shifted(e.time, 7);
            e.flowMinTime = shifted(e.time, 3);
            e.tempMaxTime = shifted(e.time, 14);
            e.tempMinTime = shifted(e.time, 4);
            list.add(e);
        }
        return list;
    }

    private static Calendar shifted(Calendar time, int minutes) {
        Calendar c = (Calendar) time.clone();
        c.add(Calendar.MINUTE, -minutes);
        return c;
    }

    /**
     * Holds the meter to the phone: the reader that the screen set in reader mode runs its
     * commands against this meter.
     */
    public void tap() {
        hold();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Holds the meter to the phone on the calling thread, as the phone's reader thread does, and
     * leaves what the reader posted to the main thread waiting.
     */
    public void hold() {
        ShadowNfcV.meter = this;
        Bundle extras = new Bundle();
        extras.putByte(NfcV.EXTRA_RESP_FLAGS, (byte) 0);
        extras.putByte(NfcV.EXTRA_DSFID, (byte) 0);
        Tag tag = Tag.createMockTag(new byte[]{(byte) 0xE0, 0x04, 1, 2, 3, 4, 5, 6},
                new int[]{TagTechnology.NFC_V}, new Bundle[]{extras}, 0L);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).dispatchTagDiscovered(tag);
    }

    /**
     * One ISO 15693 exchange.
     */
    public byte[] transceive(byte[] request) throws TagLostException {
        if (loseTagAfter == 0) {
            loseTagAfter = -1;
            throw new TagLostException("Tag was lost.");
        }
        if (loseTagAfter > 0) {
            loseTagAfter--;
        }
        if (request.length < 3 || request[0] != LoyaltyCardReader.ISO_FLAGS || request[1] != LoyaltyCardReader.ISO_CUSTOM_FRAME) {
            return new byte[]{1, 0x01};
        }
        byte[] reply;
        try {
            reply = answer(Arrays.copyOfRange(request, 2, request.length));
        } catch (LoyaltyCardReader.FrameException | RuntimeException e) {
            reply = null;
        }
        if (reply == null) {
            return new byte[]{1, 0x0F};
        }
        byte[] response = new byte[reply.length + 1];
        System.arraycopy(reply, 0, response, 1, reply.length);
        return response;
    }

    private byte[] answer(byte[] frame) throws LoyaltyCardReader.FrameException {
        int start = frame[0] & 0xFF;
        if (start == 0x10) {
            if (frame.length != 5 || frame[4] != 0x16 || LoyaltyCardReader.checksum(frame, 1, 3) != frame[3]) {
                return null;
            }
            int c = frame[1] & 0xFF;
            if (c == 0x40) {
                selection = 0;
                lastFcb = -1;
                manufacturerMode = false;
                return new byte[]{LoyaltyCardReader.MBUS_ACK};
            }
            if ((c & 0xDF) == 0x5B) {
                int fcb = (c >> 5) & 1;
                if (lastFcb == -1) {
                    telegram = 0;
                } else if (fcb != lastFcb) {
                    telegram++;
                }
                lastFcb = fcb;
                return respondUserData();
            }
            return null;
        }
        if (start == 0x68) {
            byte[] data = LoyaltyCardReader.longFrameData(frame);
            if ((frame[4] & 0xFF) != 0x53 || data.length != 2 || (data[0] & 0xFF) != 0x50) {
                return null;
            }
            selection = data[1] & 0xFF;
            lastFcb = -1;
            return new byte[]{LoyaltyCardReader.MBUS_ACK};
        }
        if (start == LoyaltyCardReader.MANUF_START && frame.length >= 5 && (frame[3] & 0xFF) == frame.length - 5
                && LoyaltyCardReader.checksum(frame, 1, frame.length - 1) == frame[frame.length - 1]) {
            int code = ((frame[1] & 0xFF) << 8) | (frame[2] & 0xFF);
            byte[] payload = manufacturer(code, new LoyaltyCardReader.Fields(Arrays.copyOfRange(frame, 4, frame.length - 1)));
            byte[] reply = new byte[(payload == null ? 0 : payload.length) + 6];
            reply[0] = (byte) LoyaltyCardReader.MANUF_START;
            reply[1] = frame[1];
            reply[2] = frame[2];
            reply[3] = (byte) (payload == null ? 1 : 0);
            reply[4] = (byte) (payload == null ? 0 : payload.length);
            if (payload != null) {
                System.arraycopy(payload, 0, reply, 5, payload.length);
            }
            reply[reply.length - 1] = LoyaltyCardReader.checksum(reply, 1, reply.length - 1);
            return reply;
        }
        return null;
    }

    private byte[] respondUserData() {
        LoyaltyCardReader.Bytes out = new LoyaltyCardReader.Bytes();
        out.number(Integer.parseInt(id, 16), 4).number(manufacturer, 2).number(version, 1).number(medium, 1)
                .number(accessNumber++, 1).number(status, 1).number(0, 2);
        if (selection == 0) {
            record(out, 0x04, 0, 0x6D, -1, dateF(dateTime), 4);
            record(out, 0x04, 0, 0x13, -1, volume, 4);
            record(out, 0x04, 0, 0x13, 0x3C, volumeForward, 4);
            record(out, 0x04, 0, 0x13, 0x3D, volumeBackward, 4);
            record(out, 0x02, 0, 0x3B, -1, flow, 2);
            record(out, 0x02, 0, 0x59, -1, temperature, 2);
            if (energy >= 0) {
                record(out, 0x04, 0, 0x06, -1, energy, 4);
            }
            record(out, 0x02, 0, 0x7D, 0x17, error, 2);
        } else {
            List<ArchiveEntry> entries = archives.get(selection);
            if (entries == null) {
                entries = new ArrayList<>();
            }
            int first = telegram * RECORDS_PER_TELEGRAM;
            for (int n = first; n < Math.min(first + RECORDS_PER_TELEGRAM, entries.size()); n++) {
                ArchiveEntry e = entries.get(n);
                int s = n + 1;
                record(out, 0x04, s, 0x6D, -1, dateF(e.time), 4);
                record(out, 0x02, s, 0x7D, 0x17, e.error, 2);
                record(out, 0x04, s, 0x13, -1, e.volume, 4);
                record(out, 0x04, s, 0x13, 0x3C, e.volumeForward, 4);
                record(out, 0x04, s, 0x13, 0x3D, e.volumeBackward, 4);
                record(out, 0x12, s, 0x3B, -1, e.flowMax, 2);
                record(out, 0x14, s, 0x6D, -1, dateF(e.flowMaxTime), 4);
                record(out, 0x22, s, 0x3B, -1, e.flowMin, 2);
                record(out, 0x24, s, 0x6D, -1, dateF(e.flowMinTime), 4);
                record(out, 0x02, s, 0x3B, -1, e.flowAverage, 2);
                record(out, 0x12, s, 0x59, -1, e.tempMax, 2);
                record(out, 0x14, s, 0x6D, -1, dateF(e.tempMaxTime), 4);
                record(out, 0x22, s, 0x59, -1, e.tempMin, 2);
                record(out, 0x24, s, 0x6D, -1, dateF(e.tempMinTime), 4);
                record(out, 0x02, s, 0x59, -1, e.tempAverage, 2);
            }
            if (first + RECORDS_PER_TELEGRAM < entries.size()) {
                out.number(0x1F, 1);
            }
        }
        return LoyaltyCardReader.longFrame(0x08, 0x72, out.toByteArray());
    }

    /**
     * One data record; the storage number's low bit goes in the DIF, the rest in DIFEs.
     */
    static void record(LoyaltyCardReader.Bytes out, int dif, int storage, int vif, int vife, long value, int size) {
        int rest = storage >> 1;
        out.number(dif | ((storage & 1) << 6) | (rest > 0 ? 0x80 : 0), 1);
        while (rest > 0) {
            out.number((rest & 0x0F) | (rest > 0x0F ? 0x80 : 0), 1);
            rest >>= 4;
        }
        out.number(vif | (vife >= 0 ? 0x80 : 0), 1);
        if (vife >= 0) {
            out.number(vife, 1);
        }
        out.number(value, size);
    }

    /**
     * Type F date and time as a little-endian number.
     */
    static long dateF(Calendar c) {
        int year = c.get(Calendar.YEAR) - 2000;
        return c.get(Calendar.MINUTE) | (c.get(Calendar.HOUR_OF_DAY) << 8)
                | ((c.get(Calendar.DAY_OF_MONTH) | ((year & 0x07) << 5)) << 16)
                | ((long) ((c.get(Calendar.MONTH) + 1) | ((year & 0x78) << 1)) << 24);
    }

    /**
     * The payload of the answer to a manufacturer frame, or null to refuse it.
     */
    private byte[] manufacturer(int code, LoyaltyCardReader.Fields in) throws LoyaltyCardReader.FrameException {
        if (version == 0x0A && NEED_TEST_MODE.contains(code) && !testMode) {
            return null;
        }
        LoyaltyCardReader.Bytes out = new LoyaltyCardReader.Bytes();
        switch (code) {
            case 1:
                return out.number(dateF(dateTime), 4).toByteArray();
            case 7:
                return out.number(mode, 1).number(freqCorr, 2).number(paramMask, 4).number(monthMask, 2)
                        .number(weekdayMask, 1).number(startHour, 1).number(stopHour, 1).number(sendInterval, 2)
                        .number(radioActive, 1).number(aesEnable, 1).array(aesKey, 16).number(defaultBaudrate, 1)
                        .number(tempFake, 1).toByteArray();
            case 8:
                return out.array(nwkSKey, 16).array(appSKey, 16).toByteArray();
            case 9:
                return out.array(devEui, 8).array(appEui, 8).array(appKey, 16).toByteArray();
            case 10:
                return out.number(txDutyCycle, 4).number(archivePeriod, 4).number(archiveCount, 1).number(uplinkPort, 1)
                        .number(downlinkPort, 1).number(alarmPort, 1).number(vifPort, 1).array(devAdr, 4).number(otaa, 1)
                        .number(dutyCycleRnd, 1).number(datarate, 1).number(region, 1).number(confirmed, 1).number(adr, 1)
                        .number(dutyCycle, 1).number(rx2Datarate, 1).number(networkId, 4).number(nextPacket, 4)
                        .number(loraStatus, 1).number(joined, 1).number(loraErrorMask, 1).number(moduleActivated, 1)
                        .toByteArray();
            case 101:
                return out.number(mainBoardId, 4).toByteArray();
            case 103:
                return out.number(Integer.parseInt(id), 4).toByteArray();
            case 104:
                return out.number(tdcBoardId, 4).toByteArray();
            case 107:
                return out.number(alarmMask, 1).toByteArray();
            case 108:
                unlockValue = new byte[4];
                random.nextBytes(unlockValue);
                return out.array(unlockValue, 4).toByteArray();
            case 109:
                return out.number(firmware, 2).toByteArray();
            case 102:
                return out.number(mac[0], 1).number(mac[1], 1).number(mac[2], 4).number(mac[3], 4).number(mac[4], 4)
                        .number(mac[5], 1).number(mac[6], 1).toByteArray();
            case 105:
                return out.number(mac[7], 1).number(mac[8], 1).number(mac[9], 1).number(mac[10], 4).number(mac[11], 1)
                        .toByteArray();
            case 106:
                return out.number(mac[12], 4).number(mac[13], 4).number(mac[14], 4).number(mac[15], 4).number(mac[16], 4)
                        .toByteArray();
            case 11:
            case 111:
                mode = in.number(1);
                paramMask = in.number(4);
                monthMask = in.number(2);
                weekdayMask = in.number(1);
                startHour = in.number(1);
                stopHour = in.number(1);
                sendInterval = in.number(2);
                break;
            case 12:
                nwkSKey = in.array(16);
                appSKey = in.array(16);
                break;
            case 13:
                devEui = in.array(8);
                appEui = in.array(8);
                appKey = in.array(16);
                break;
            case 14:
                txDutyCycle = in.number(4);
                archivePeriod = in.number(4);
                archiveCount = in.number(1);
                uplinkPort = in.number(1);
                downlinkPort = in.number(1);
                alarmPort = in.number(1);
                vifPort = in.number(1);
                break;
            case 15:
                devAdr = in.array(4);
                otaa = in.number(1);
                dutyCycleRnd = in.number(1);
                datarate = in.number(1);
                region = in.number(1);
                confirmed = in.number(1);
                adr = in.number(1);
                dutyCycle = in.number(1);
                rx2Datarate = in.number(1);
                networkId = in.number(4);
                break;
            case 121:
                aesEnable = in.number(1);
                aesKey = in.array(16);
                break;
            case 43:
                radioActive = in.number(1);
                break;
            case 45:
                alarmMask = in.number(1);
                break;
            case 40:
                testMode = true;
                break;
            case 401:
                testMode = false;
                break;
            case 41:
                loraStatus = 0;
                joined = 0;
                nextPacket = 0;
                break;
            case 44:
                s1Connection = true;
                break;
            case 46:
                if (!manufacturerMode) {
                    return null;
                }
                txMinutes = in.number(1);
                break;
            case 47:
                byte[] given = in.array(4);
                if (unlockValue == null || !Arrays.equals(given, unlockValue)) {
                    return null;
                }
                unlockValue = null;
                manufacturerMode = true;
                break;
            case 48:
                if (!manufacturerMode) {
                    return null;
                }
                credits = false;
                break;
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
                radioResets.add(code);
                break;
            default:
                return null;
        }
        return out.toByteArray();
    }
}
