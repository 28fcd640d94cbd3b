package com.teltavo.qalcosonic.configurator;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Conversions between hex text, bytes and Base64 used by the screens, the reader and the web API.
 */
public class HelperForCommunication {

    /**
     * "0A1B" gives {0x0A, 0x1B}; an odd last digit is dropped.
     */
    public byte[] hexStringToByteArray(String s) {
        int len = s.length() / 2;
        byte[] data = new byte[len];
        for (int i = 0; i < len; i++) {
            data[i] = (byte) ((Character.digit(s.charAt(2 * i), 16) << 4) + Character.digit(s.charAt(2 * i + 1), 16));
        }
        return data;
    }

    /**
     * Same as hexStringToByteArray with the bytes in reverse order, so "0A1B2C3D" gives
     * {0x3D, 0x2C, 0x1B, 0x0A}: the device address is kept least significant byte first.
     */
    public byte[] hexStringToByteArrayReverse(String s) {
        byte[] data = hexStringToByteArray(s);
        byte[] reversed = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            reversed[i] = data[data.length - 1 - i];
        }
        return reversed;
    }

    /**
     * Upper-case hex, two digits a byte.
     */
    public String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    public static String strToBase64(String s) {
        return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
