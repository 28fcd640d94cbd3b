package com.teltavo.qalcosonic.configurator;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.NfcV;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Runs the queued commands against a meter held to the phone and hands the results to the screen
 * that owns it through AccountCallback, each with its commandCode as the messageType.
 *
 * NFC-V carrier: every frame below travels in one ISO 15693 request with the proprietary command
 * code 0xE0, to the tag in the field (no address flag):
 *   request  02 E0 frame            (flags: high data rate)
 *   response 00 frame               (flags: no error)   or   01 err   (ISO 15693 error code)
 *
 * M-Bus frames (EN 13757-2), primary address FE; CS is the sum of C, A, CI and the data bytes
 * modulo 256, L counts C, A, CI and the data bytes:
 *   reset (31)     SND_NKE  10 40 FE CS 16                       answered by E5
 *   select         SND_UD   68 L L 68 53 FE 50 sel CS 16         answered by E5
 *                  sel: 39 current values 00, 32 archive 01, 35 daily 02, 361 monthly 03,
 *                  36 yearly 04, 37 last 05, 38 user defined 06
 *   getData (33)   REQ_UD2  10 5B FE CS 16 (FCB 0)
 *   getData2 (34)  REQ_UD2  10 7B FE CS 16 (FCB 1); a toggled FCB asks for the next telegram
 *                  answered by RSP_UD 68 L L 68 08 FE 72 header records CS 16
 *   header: ID (4 BCD, low byte first), manufacturer (2), version, medium, access number,
 *   status, signature (2).
 *   records (EN 13757-3): DIF [DIFE..] VIF [VIFE..] data. The storage number (DIF bit 6, then
 *   4 bits of each DIFE) is 0 for the current values and n for the n-th archive entry. Read here:
 *   VIF 6D date and time (type F), 6C date (type G), 10-17 volume, with VIFE 3C forward and
 *   3D backward, 38-3F flow, 58-5B and 64-67 temperature, 00-07 energy, FD 17 error flags.
 *   Function field max or min marks the maximum or minimum; a date record with the same
 *   function right after such a value is that value's time point. DIF 1F: more records follow in
 *   the next telegram; 0F: manufacturer data up to the end. Any other record is skipped by its
 *   length.
 *
 * Manufacturer frames, every other command code; numbers are little endian, CS is the sum of
 * every byte between 7E and CS modulo 256:
 *   request  7E code(2, high byte first) n payload(n) CS
 *   response 7E code(2) status n payload(n) CS       status 0: done, anything else: refused
 * Reads send no payload and get back:
 *   1    date and time (type F, 4)
 *   7    radio: mode 1, freqCorr 2, paramMask 4, activeMonthMask 2, activeWeekDayMask 1,
 *        startHour 1, stopHour 1, sendInterval 2, isRadioActive 1, aesEnable 1, aesKey 16,
 *        defaultBoudrate 1, tempFake 1
 *   8    LoRa part 1 (as write 12)     9  LoRa part 2 (as write 13)
 *   10   LoRa part 3 (as write 14), part 4 (as write 15), loraNextPacket 4, loraStatus 1,
 *        loraIsJoined 1, loraErrorMask 1, moduleActivated 1
 *   101  main board number 4      103 device number 4      104 TDC board number 4
 *   107  LoRa alarm mask 1        108 unlock value 4       109 firmware 2
 *   102  rx1DrOffset 1, rx2Datarate 1, rx2Frequency 4, maxEirp (float) 4, antennaGain (float) 4,
 *        uplinkDwellTime 1, downlinkDwellTime 1
 *   105  txPower 1, channelsNbRep 1, channelsDataRate 1, systemMaxRxError 4, minRxSymbols 1
 *   106  maxRxWindow 4, receiveDelay1 4, receiveDelay2 4, joinAcceptDelay1 4, joinAcceptDelay2 4
 * Writes send a payload and get back none:
 *   11, 111  radio: mode 1, paramMask 4, activeMonthMask 2, activeWeekDayMask 1, startHour 1,
 *            stopHour 1, sendInterval 2
 *   12   loraNwkSKey 16, loraAPPSKey 16       13  loraDevEui 8, loraAppEui 8, loraAppKey 16
 *   14   loraAppTXDutyCycle 4, loraArchivePeriod 4, lora_Archive_Count 1, loraAPPPORTUplink 1,
 *        loraAPPPORTDownlink 1, loraAPPPORTAlarm 1, loraAPPPORTVifDif 1
 *   15   devAdr 4 (low byte first), loraOverAirActivation 1, loraAppTXDutyCycleRND 1,
 *        loraDefaultDatarate 1, loraActiveRegion 1, loraConfirmedMSGON 1, loraAdrON 1,
 *        loradutycycleON 1, loraRX2DR 1, loraNetworkID 4
 *   43   isRadioActive 1        45  loraAlarm 1        46  TX on, minutes 1 (255)
 *   47   manufacturer mode: the unlock value that 108 gave, sent back    121 aesEnable 1, aesKey 16
 *   40 test mode on, 401 test mode off, 41 LoRa stack re-init, 44 S1 connection, 48 credits off,
 *   50-54 radio resets: no payload
 */
public class LoyaltyCardReader implements NfcAdapter.ReaderCallback {

    public interface AccountCallback {
        void onMessageReceived(int messageType, String message);

        void onWriteSuccess(int messageType, String message);

        void onAccountReceived(int messageType, String account);

        void onAccountReceivedWithParam(int messageType, String account, int param);

        void onRadioParamsReceived(int messageType, RadioConfigParams data);

        void onRadioExceptionReceived(int messageType, String message);

        void onLoraMacParamsReceived(int messageType, LoraMac data);
    }

    static final byte ISO_FLAGS = 0x02;
    static final byte ISO_CUSTOM_FRAME = (byte) 0xE0;
    static final byte MBUS_ACK = (byte) 0xE5;
    static final int MBUS_ADDRESS = 0xFE;
    static final int MANUF_START = 0x7E;
    static final int SELECT_CURRENT = 39;
    static final int[][] SELECTIONS = {{39, 0x00}, {32, 0x01}, {35, 0x02}, {361, 0x03}, {36, 0x04}, {37, 0x05}, {38, 0x06}};

    private final AccountCallback mAccountCallback;
    private int sleepTime = 0;
    private int selection = SELECT_CURRENT;
    private byte[] unlockValue = new byte[4];
    private final HelperForCommunication helpers = new HelperForCommunication();

    public List<CommandToSend> commandList = new ArrayList<>();
    public int e1Firmware = 0;
    public int deviceNumber = 0;
    public DeviceInfo dInfo = new DeviceInfo();
    public MBusFlow5 mbusF5 = new MBusFlow5();
    public List<MBusFlow5> mBusList = new ArrayList<>();
    public int M_ID = 0;
    public RadioConfigParams rParamsToSend = new RadioConfigParams();
    RadioConfigParams rParams = new RadioConfigParams();
    LoraMac loraMac = new LoraMac();

    public LoyaltyCardReader(AccountCallback accountCallback, Context context) {
        mAccountCallback = accountCallback;
    }

    /**
     * The pause between two commands of one tap, in milliseconds.
     */
    public void setSleepTime(int sleepTime) {
        this.sleepTime = sleepTime;
    }

    @Override
    public void onTagDiscovered(Tag tag) {
        NfcV nfcV = NfcV.get(tag);
        if (nfcV == null) {
            return;
        }
        rParams = new RadioConfigParams();
        loraMac = new LoraMac();
        int code = 0;
        try {
            nfcV.connect();
            while (!commandList.isEmpty()) {
                CommandToSend command = commandList.get(0);
                code = command.commandCode;
                runCommand(nfcV, command);
                commandList.remove(command);
                if (!commandList.isEmpty() && sleepTime > 0) {
                    Thread.sleep(sleepTime);
                }
            }
        } catch (TagLostException e) {
            mAccountCallback.onRadioExceptionReceived(code, "Tag lost, hold the phone to the meter again");
        } catch (IOException | FrameException e) {
            mAccountCallback.onRadioExceptionReceived(code, e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            try {
                nfcV.close();
            } catch (IOException e) {
            }
        }
    }

    private void runCommand(NfcV nfcV, CommandToSend command) throws IOException, FrameException {
        int code = command.commandCode;
        String done = command.name + " done";
        if (code == 31) {
            expectAck(exchange(nfcV, shortFrame(0x40)), command);
            mAccountCallback.onWriteSuccess(code, done);
        } else if (selectionByte(code) >= 0) {
            selection = code;
            expectAck(exchange(nfcV, longFrame(0x53, 0x50, new byte[]{(byte) selectionByte(code)})), command);
            mAccountCallback.onWriteSuccess(code, done);
        } else if (code == 33 || code == 34) {
            readTelegram(code, exchange(nfcV, shortFrame(code == 33 ? 0x5B : 0x7B)));
        } else {
            byte[] payload = manufacturerReply(code, exchange(nfcV, manufacturerFrame(code, requestPayload(code))));
            if (payload == null) {
                throw new FrameException("The meter refused " + command.name);
            }
            takeReply(code, payload);
            mAccountCallback.onWriteSuccess(code, done);
        }
    }

    private byte[] exchange(NfcV nfcV, byte[] frame) throws IOException, FrameException {
        byte[] request = new byte[frame.length + 2];
        request[0] = ISO_FLAGS;
        request[1] = ISO_CUSTOM_FRAME;
        System.arraycopy(frame, 0, request, 2, frame.length);
        byte[] response = nfcV.transceive(request);
        if (response == null || response.length < 2 || response[0] != 0) {
            throw new FrameException("The meter answered with an error");
        }
        return Arrays.copyOfRange(response, 1, response.length);
    }

    private void expectAck(byte[] reply, CommandToSend command) throws FrameException {
        if (reply.length != 1 || reply[0] != MBUS_ACK) {
            throw new FrameException("The meter did not confirm " + command.name);
        }
    }

    static int selectionByte(int code) {
        for (int[] s : SELECTIONS) {
            if (s[0] == code) {
                return s[1];
            }
        }
        return -1;
    }

    static byte[] shortFrame(int c) {
        return new byte[]{0x10, (byte) c, (byte) MBUS_ADDRESS, (byte) (c + MBUS_ADDRESS), 0x16};
    }

    static byte[] longFrame(int c, int ci, byte[] data) {
        byte[] frame = new byte[data.length + 9];
        frame[0] = 0x68;
        frame[1] = (byte) (data.length + 3);
        frame[2] = frame[1];
        frame[3] = 0x68;
        frame[4] = (byte) c;
        frame[5] = (byte) MBUS_ADDRESS;
        frame[6] = (byte) ci;
        System.arraycopy(data, 0, frame, 7, data.length);
        frame[frame.length - 2] = checksum(frame, 4, frame.length - 2);
        frame[frame.length - 1] = 0x16;
        return frame;
    }

    /**
     * The user data (CI and what follows it) of a long frame, or an exception when the frame is
     * not whole or its checksum is wrong.
     */
    static byte[] longFrameData(byte[] frame) throws FrameException {
        if (frame.length < 9 || frame[0] != 0x68 || frame[3] != 0x68 || frame[1] != frame[2]
                || (frame[1] & 0xFF) != frame.length - 6 || frame[frame.length - 1] != 0x16) {
            throw new FrameException("Bad frame from the meter");
        }
        if (checksum(frame, 4, frame.length - 2) != frame[frame.length - 2]) {
            throw new FrameException("Bad checksum from the meter");
        }
        return Arrays.copyOfRange(frame, 6, frame.length - 2);
    }

    static byte checksum(byte[] bytes, int from, int to) {
        int sum = 0;
        for (int i = from; i < to; i++) {
            sum += bytes[i] & 0xFF;
        }
        return (byte) sum;
    }

    static byte[] manufacturerFrame(int code, byte[] payload) {
        byte[] frame = new byte[payload.length + 5];
        frame[0] = MANUF_START;
        frame[1] = (byte) (code >> 8);
        frame[2] = (byte) code;
        frame[3] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 4, payload.length);
        frame[frame.length - 1] = checksum(frame, 1, frame.length - 1);
        return frame;
    }

    /**
     * The payload of the meter's answer to the given code, or null when the meter refused it.
     */
    static byte[] manufacturerReply(int code, byte[] frame) throws FrameException {
        if (frame.length < 6 || (frame[0] & 0xFF) != MANUF_START || (frame[4] & 0xFF) != frame.length - 6
                || checksum(frame, 1, frame.length - 1) != frame[frame.length - 1]
                || (((frame[1] & 0xFF) << 8) | (frame[2] & 0xFF)) != code) {
            throw new FrameException("Bad frame from the meter");
        }
        if (frame[3] != 0) {
            return null;
        }
        return Arrays.copyOfRange(frame, 5, frame.length - 1);
    }

    private byte[] requestPayload(int code) {
        RadioConfigParams p = rParamsToSend;
        Bytes out = new Bytes();
        switch (code) {
            case 11:
            case 111:
                out.number(p.mode, 1).number(p.paramMask, 4).number(p.activeMonthMask, 2).number(p.activeWeekDayMask, 1)
                        .number(p.startHour, 1).number(p.stopHour, 1).number(p.sendInterval, 2);
                break;
            case 12:
                out.array(p.loraNwkSKey, 16).array(p.loraAPPSKey, 16);
                break;
            case 13:
                out.array(p.loraDevEui, 8).array(p.loraAppEui, 8).array(p.loraAppKey, 16);
                break;
            case 14:
                out.number(p.loraAppTXDutyCycle, 4).number(p.loraArchivePeriod, 4).number(p.lora_Archive_Count, 1)
                        .number(p.loraAPPPORTUplink, 1).number(p.loraAPPPORTDownlink, 1).number(p.loraAPPPORTAlarm, 1)
                        .number(p.loraAPPPORTVifDif, 1);
                break;
            case 15:
                out.array(p.devAdr, 4).number(p.loraOverAirActivation, 1).number(p.loraAppTXDutyCycleRND, 1)
                        .number(p.loraDefaultDatarate, 1).number(p.loraActiveRegion, 1).number(p.loraConfirmedMSGON, 1)
                        .number(p.loraAdrON, 1).number(p.loradutycycleON, 1).number(p.loraRX2DR, 1).number(p.loraNetworkID, 4);
                break;
            case 43:
                out.number(p.isRadioActive, 1);
                break;
            case 45:
                out.number(p.loraAlarm, 1);
                break;
            case 46:
                out.number(255, 1);
                break;
            case 47:
                out.array(unlockValue, 4);
                break;
            case 121:
                out.number(p.aesEnable, 1).array(p.aesKey, 16);
                break;
            default:
                break;
        }
        return out.toByteArray();
    }

    private void takeReply(int code, byte[] payload) throws FrameException {
        Fields in = new Fields(payload);
        RadioConfigParams p = rParams;
        switch (code) {
            case 1:
                Irasas date = new Irasas();
                readDateTime(date, in.array(4), 0);
                mAccountCallback.onAccountReceived(code, dateText(toDate(date)));
                break;
            case 7:
                p.mode = in.number(1);
                p.freqCorr = (short) in.number(2);
                p.paramMask = in.number(4);
                p.activeMonthMask = in.number(2);
                p.activeWeekDayMask = in.number(1);
                p.startHour = in.number(1);
                p.stopHour = in.number(1);
                p.sendInterval = in.number(2);
                p.isRadioActive = (byte) in.number(1);
                p.aesEnable = in.number(1);
                p.aesKey = in.array(16);
                p.defaultBoudrate = (byte) in.number(1);
                p.tempFake = (byte) in.number(1);
                mAccountCallback.onRadioParamsReceived(code, p);
                break;
            case 8:
                p.loraNwkSKey = in.array(16);
                p.loraAPPSKey = in.array(16);
                mAccountCallback.onRadioParamsReceived(code, p);
                break;
            case 9:
                p.loraDevEui = in.array(8);
                p.loraAppEui = in.array(8);
                p.loraAppKey = in.array(16);
                mAccountCallback.onRadioParamsReceived(code, p);
                break;
            case 10:
                p.loraAppTXDutyCycle = in.number(4);
                p.loraArchivePeriod = in.number(4);
                p.lora_Archive_Count = (byte) in.number(1);
                p.loraAPPPORTUplink = in.number(1);
                p.loraAPPPORTDownlink = in.number(1);
                p.loraAPPPORTAlarm = in.number(1);
                p.loraAPPPORTVifDif = in.number(1);
                // Sent low byte first; kept high byte first, the order the settings screen shows
                // and MainActivity reverses again before a write.
                p.devAdr = helpers.hexStringToByteArrayReverse(helpers.bytesToHex(in.array(4)));
                p.loraOverAirActivation = (byte) in.number(1);
                p.loraAppTXDutyCycleRND = (byte) in.number(1);
                p.loraDefaultDatarate = (byte) in.number(1);
                p.loraActiveRegion = (byte) in.number(1);
                p.loraConfirmedMSGON = (byte) in.number(1);
                p.loraAdrON = (byte) in.number(1);
                p.loradutycycleON = (byte) in.number(1);
                p.loraRX2DR = (byte) in.number(1);
                p.loraNetworkID = in.number(4);
                p.loraNextPacket = in.number(4);
                p.loraStatus = (byte) in.number(1);
                p.loraIsJoined = (byte) in.number(1);
                p.loraErrorMask = (byte) in.number(1);
                p.moduleActivated = in.number(1);
                mAccountCallback.onRadioParamsReceived(code, p);
                break;
            case 101:
                p.mainBoardId = in.number(4);
                break;
            case 103:
                deviceNumber = in.number(4);
                break;
            case 104:
                p.tdcBoardId = in.number(4);
                break;
            case 107:
                p.loraAlarm = (byte) in.number(1);
                break;
            case 108:
                unlockValue = in.array(4);
                break;
            case 109:
                e1Firmware = in.number(2);
                break;
            case 102:
                loraMac.rx1DrOffset = in.number(1);
                loraMac.rx2Datarate = in.number(1);
                loraMac.rx2Frequency = in.number(4) & 0xFFFFFFFFL;
                loraMac.maxEirp = Float.intBitsToFloat(in.number(4));
                loraMac.antennaGain = Float.intBitsToFloat(in.number(4));
                loraMac.uplinkDwellTime = in.number(1);
                loraMac.downlinkDwellTime = in.number(1);
                mAccountCallback.onLoraMacParamsReceived(code, loraMac);
                break;
            case 105:
                loraMac.txPower = in.number(1);
                loraMac.channelsNbRep = in.number(1);
                loraMac.channelsDataRate = in.number(1);
                loraMac.systemMaxRxError = in.number(4) & 0xFFFFFFFFL;
                loraMac.minRxSymbols = in.number(1);
                mAccountCallback.onLoraMacParamsReceived(code, loraMac);
                break;
            case 106:
                loraMac.maxRxWindow = in.number(4) & 0xFFFFFFFFL;
                loraMac.receiveDelay1 = in.number(4) & 0xFFFFFFFFL;
                loraMac.receiveDelay2 = in.number(4) & 0xFFFFFFFFL;
                loraMac.joinAcceptDelay1 = in.number(4) & 0xFFFFFFFFL;
                loraMac.joinAcceptDelay2 = in.number(4) & 0xFFFFFFFFL;
                mAccountCallback.onLoraMacParamsReceived(code, loraMac);
                break;
            default:
                break;
        }
    }

    /**
     * An RSP_UD telegram: the header fills dInfo; the current values go to mbusF5 and, after a
     * history select, every archive entry becomes one MBusFlow5 in mBusList with one
     * onAccountReceived each.
     */
    private void readTelegram(int code, byte[] frame) throws FrameException {
        byte[] data = longFrameData(frame);
        if (data.length < 13 || (data[0] & 0xFF) != 0x72) {
            throw new FrameException("Bad frame from the meter");
        }
        DeviceInfo info = new DeviceInfo();
        String id = String.format("%02X%02X%02X%02X", data[4], data[3], data[2], data[1]);
        if (!id.matches("[0-9]{8}")) {
            throw new FrameException("Bad meter ID " + id);
        }
        info.m_deviceId = id;
        info.m_ID = Integer.parseInt(id);
        info.m_Manuf = (data[5] & 0xFF) | ((data[6] & 0xFF) << 8);
        info.m_Version = data[7];
        info.m_Medium = data[8];
        info.m_ACC = data[9];
        info.m_Status = data[10];
        info.m_Signature = (data[11] & 0xFF) | ((data[12] & 0xFF) << 8);
        dInfo = info;
        M_ID = info.m_ID;

        Map<Integer, MBusFlow5> entries = toEntries(readRecords(data, 13));
        boolean history = selection != SELECT_CURRENT;
        int before = mBusList.size();
        for (Map.Entry<Integer, MBusFlow5> entry : entries.entrySet()) {
            if (entry.getKey() == 0) {
                mbusF5 = entry.getValue();
            } else if (history) {
                mBusList.add(entry.getValue());
                mAccountCallback.onAccountReceived(code, dateText(entry.getValue().dateTime));
            }
        }
        if (!history) {
            mAccountCallback.onAccountReceived(code, info.m_deviceId);
        } else if (mBusList.isEmpty()) {
            mAccountCallback.onAccountReceived(code, "");
        }
        mAccountCallback.onWriteSuccess(code, history ? "Records read: " + (mBusList.size() - before) : "Data read");
    }

    /**
     * The data records from the given offset to the end of the user data, one Irasas each, with
     * the storage number of each in the same order.
     */
    static List<Irasas> readRecords(byte[] data, int offset) throws FrameException {
        List<Irasas> records = new ArrayList<>();
        int i = offset;
        try {
            while (i < data.length) {
                int dif = data[i++] & 0xFF;
                if (dif == 0x0F || dif == 0x1F) {
                    break;
                }
                if (dif == 0x2F) {
                    continue;
                }
                Irasas record = new Irasas();
                record.setDif((byte) dif);
                int ext = dif;
                int dife = 0;
                while ((ext & 0x80) != 0) {
                    ext = data[i++] & 0xFF;
                    if (dife == 0) {
                        record.setDIFE((byte) ext);
                    } else if (dife == 1) {
                        record.setDife2((byte) ext);
                    } else if (dife == 2) {
                        record.setDife3((byte) ext);
                    }
                    dife++;
                }
                int vif = data[i++] & 0xFF;
                record.setVif((byte) vif);
                if ((vif & 0x7F) == 0x7C) {
                    i += 1 + (data[i] & 0xFF);
                }
                ext = vif;
                boolean first = true;
                while ((ext & 0x80) != 0) {
                    ext = data[i++] & 0xFF;
                    if (first) {
                        record.setVife((byte) ext);
                        first = false;
                    }
                }
                int length = dataLength(dif, data, i);
                if ((dif & 0x0F) == 0x0D) {
                    i++;
                }
                if (i + length > data.length) {
                    throw new FrameException("Record cut short");
                }
                readValue(record, data, i, length);
                i += length;
                records.add(record);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new FrameException("Record cut short");
        }
        return records;
    }

    private static int dataLength(int dif, byte[] data, int at) {
        switch (dif & 0x0F) {
            case 0x0: case 0x8: return 0;
            case 0x1: case 0x9: return 1;
            case 0x2: case 0xA: return 2;
            case 0x3: case 0xB: return 3;
            case 0x4: case 0x5: case 0xC: return 4;
            case 0x6: case 0xE: return 6;
            case 0x7: return 8;
            case 0xD: return data[at] & 0xFF;
            default: return 0;
        }
    }

    private static void readValue(Irasas record, byte[] data, int at, int length) {
        int type = record.DIF & 0x0F;
        int vif = record.VIF & 0x7F;
        if (type == 0x4 && vif == 0x6D) {
            readDateTime(record, data, at);
        } else if (type == 0x2 && vif == 0x6C) {
            record.day = data[at] & 0x1F;
            record.month = data[at + 1] & 0x0F;
            record.year = 2000 + (((data[at] & 0xE0) >> 5) | ((data[at + 1] & 0xF0) >> 1));
        } else if (type >= 0x9 && type <= 0xE && type != 0xD) {
            long value = 0;
            for (int k = length - 1; k >= 0; k--) {
                value = value * 100 + ((data[at + k] & 0xF0) >> 4) * 10 + (data[at + k] & 0x0F);
            }
            record.Data = value;
        } else if (type >= 0x1 && type <= 0x7 && type != 0x5) {
            long value = 0;
            for (int k = length - 1; k >= 0; k--) {
                value = (value << 8) | (data[at + k] & 0xFF);
            }
            int shift = 64 - 8 * length;
            record.Data = (value << shift) >> shift;
        }
    }

    /**
     * Type F: minute, hour, then day and month with the year's low and high bits.
     */
    static void readDateTime(Irasas record, byte[] data, int at) {
        record.min = data[at] & 0x3F;
        record.hour = data[at + 1] & 0x1F;
        record.day = data[at + 2] & 0x1F;
        record.month = data[at + 3] & 0x0F;
        record.year = 2000 + (((data[at + 2] & 0xE0) >> 5) | ((data[at + 3] & 0xF0) >> 1));
    }

    static int storageNumber(Irasas record) {
        int storage = (record.DIF & 0x40) >> 6;
        if ((record.DIF & 0x80) != 0) {
            storage |= (record.DIFE & 0x0F) << 1;
            if ((record.DIFE & 0x80) != 0) {
                storage |= (record.DIFE2 & 0x0F) << 5;
                if ((record.DIFE2 & 0x80) != 0) {
                    storage |= (record.DIFE3 & 0x0F) << 9;
                }
            }
        }
        return storage;
    }

    /**
     * Groups the records by storage number, in the order they came, one MBusFlow5 a group.
     */
    static Map<Integer, MBusFlow5> toEntries(List<Irasas> records) {
        Map<Integer, MBusFlow5> entries = new LinkedHashMap<>();
        Irasas previous = null;
        for (Irasas record : records) {
            int storage = storageNumber(record);
            MBusFlow5 entry = entries.get(storage);
            if (entry == null) {
                entry = new MBusFlow5();
                entries.put(storage, entry);
            }
            int function = (record.DIF & 0x30) >> 4;
            int vif = record.VIF & 0x7F;
            boolean extended = (record.VIF & 0x80) != 0;
            long value = record.Data;
            if (vif == 0x6D || vif == 0x6C) {
                Date date = toDate(record);
                if (function != 0 && previous != null && storageNumber(previous) == storage
                        && ((previous.DIF & 0x30) >> 4) == function) {
                    boolean isFlow = (previous.VIF & 0x78) == 0x38;
                    if (function == 1) {
                        if (isFlow) entry.setFlowMaxTimeStamp(date); else entry.setTempMaxTimeStamp(date);
                    } else if (function == 2) {
                        if (isFlow) entry.setFlowMinTimeStamp(date); else entry.setTempMinTimeStamp(date);
                    }
                } else if (function == 0) {
                    entry.setDateTime(date);
                }
            } else if (vif >= 0x10 && vif <= 0x17) {
                int litres = (int) scale(value, (vif & 0x07) - 3);
                int vife = extended ? record.VIFE & 0x7F : 0;
                if (vife == 0x3C) {
                    entry.setVolumef(litres);
                } else if (vife == 0x3D) {
                    entry.setVolumeb(litres);
                } else if (function == 0) {
                    entry.setVolume(litres);
                }
            } else if (vif >= 0x38 && vif <= 0x3F) {
                short flow = (short) scale(value, (vif & 0x07) - 3);
                if (function == 0) entry.setFlowAverage(flow);
                else if (function == 1) entry.setFlowMax(flow);
                else if (function == 2) entry.setFlowMin(flow);
            } else if ((vif >= 0x58 && vif <= 0x5B) || (vif >= 0x64 && vif <= 0x67)) {
                short temperature = (short) scale(value, (vif & 0x03) - 1);
                if (function == 0) {
                    entry.temp = temperature;
                    entry.setTempAverage(temperature);
                } else if (function == 1) {
                    entry.setTempMax(temperature);
                } else if (function == 2) {
                    // setTempMin takes a byte; hundredths of a degree need the whole short.
                    entry.tempMin = temperature;
                }
            } else if (vif <= 0x07 && function == 0) {
                entry.energy = (int) scale(value, (vif & 0x07) - 6);
            } else if (vif == 0x7D && extended && (record.VIFE & 0x7F) == 0x17) {
                entry.setError((int) value);
            }
            previous = record;
        }
        return entries;
    }

    private static long scale(long value, int power) {
        for (; power > 0; power--) value *= 10;
        for (; power < 0; power++) value /= 10;
        return value;
    }

    static Date toDate(Irasas record) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(record.year, record.month - 1, record.day, record.hour, record.min, 0);
        return c.getTime();
    }

    private static String dateText(Date date) {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", new Locale(Locale.getDefault().getLanguage()));
        return df.format(date);
    }

    /**
     * Little-endian numbers and fixed-size arrays, in the order they are added.
     */
    static class Bytes {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Bytes number(long value, int size) {
            for (int k = 0; k < size; k++) {
                out.write((int) (value >> (8 * k)));
            }
            return this;
        }

        Bytes array(byte[] value, int size) {
            out.write(Arrays.copyOf(value == null ? new byte[0] : value, size), 0, size);
            return this;
        }

        byte[] toByteArray() {
            return out.toByteArray();
        }
    }

    /**
     * Reads little-endian numbers and arrays in order; a payload too short is a bad frame.
     */
    static class Fields {
        private final byte[] payload;
        private int at = 0;

        Fields(byte[] payload) {
            this.payload = payload;
        }

        int number(int size) throws FrameException {
            check(size);
            int value = 0;
            for (int k = 0; k < size; k++) {
                value |= (payload[at++] & 0xFF) << (8 * k);
            }
            return value;
        }

        byte[] array(int size) throws FrameException {
            check(size);
            at += size;
            return Arrays.copyOfRange(payload, at - size, at);
        }

        private void check(int size) throws FrameException {
            if (at + size > payload.length) {
                throw new FrameException("Bad frame from the meter: too short");
            }
        }
    }

    static class FrameException extends Exception {
        FrameException(String message) {
            super(message);
        }
    }
}
