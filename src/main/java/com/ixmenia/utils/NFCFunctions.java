/*
 * Helpers for talking to an NFC tag or card: hex conversion in both directions, building command
 * byte arrays for selecting an application or a file and for reading, and slicing tag response
 * bytes into a UID, an NDEF length and an NDEF payload. getNDEFLength finds the length from a
 * response whose first byte picks the layout, and getNDEFmsg uses that same first byte when it
 * trims the payload. uid_check uses SharedPreferences to tell a new card from one seen moments
 * earlier.
 */
package com.ixmenia.utils;

import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.Calendar;

public class NFCFunctions {
    protected static final char[] hexArray = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
    private static final byte[] CLA_INS_P1_P2 = {0x00, (byte) 0xA4, 0x04, 0x00};
    private static final byte[] CLA_INS_P1_P2_file = {0x00, (byte) 0xA4, 0x00, 0x0C};
    public static final byte[] AID_ANDROID = {(byte) 0XF0, 0X01, 0X02, 0X03, 0X04, 0X05, 0X06};
    private static final byte[] CLA_read = {0x00, (byte) 0xB0, 0x00, 0x00, 0x25};
    static final byte[] fileid = {(byte) 0xE1, (byte) 0x03};

    static boolean is_card_detected = false;
    int SUCCESS = 0;
    int READ_ONLY = 1;
    int SIZE_LIMIT = 2;
    int NOT_FORMAT = 3;
    int FORMAT_NOT_CONNECT = 4;
    int NDEF_TAG_ISSUE = 5;
    int AUTHETICATION_FAILED = 6;

    String LOG_TAG = "CIVI";
    byte sel_res = 0x00;
    byte[] dummyfileid = {(byte) 0xE1, (byte) 0x03};


    /**
     * Each byte becomes two uppercase hex digits, high nibble first; the mask with 0xFF keeps
     * negative bytes from indexing below zero, so {0x0A, (byte) 0xFF} gives "0AFF".
     */
    public String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Reads the string two characters at a time, so its length must be even; Character.digit
     * accepts either case, so "0aff" gives {0x0A, (byte) 0xFF}.
     */
    public static byte[] hexStringToByteArray(final String s) {
        final int len = s.length();
        final byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Returns seven bytes, data[0..2] followed by data[4..7], leaving out index 3; input of two
     * bytes or fewer gives null.
     */
    public byte[] getUID(byte[] data) {
        if (data.length > 2) {
            byte[] tempUid = new byte[7];
            System.arraycopy(data, 0, tempUid, 0, 3);
            System.arraycopy(data, 4, tempUid, 3, 4);

            return tempUid;
        }

        return null;
    }

    public boolean checkNDEF(byte[] data) {
        return data[12] == (byte) 0xe1;
    }

    /**
     * The first byte picks where the length sits: index 6 after 0x01, index 1 after 0x03, and 0
     * for any other first byte.
     */
    public byte getNDEFLength(byte[] data) {
        byte dataLen = 0;

        if (data[0] == (byte) 0x01) {
            dataLen = data[6];
        } else if (data[0] == (byte) 0x03) {
            dataLen = data[1];
        }

        return dataLen;
    }

    public byte[] getNDEFmsg(byte[] data, byte dataLen, int noBytesRead) {
        byte[] readData = null;
        // A length of 4 means the payload is taken from this same response, capped at 9 bytes from
        // index 7 or at 14 bytes from index 2; for example data[0]=0x03 and data[1]=20 copies
        // data[2..15].
        if (dataLen == (byte) 0x04) {

            if (data[0] == (byte) 0x01) {
                if (data[6] > 9) {
                    dataLen = 9;
                } else {
                    dataLen = data[6];
                }
                readData = new byte[dataLen];
                System.arraycopy(data, 7, readData, 0, readData.length);
            } else if (data[0] == (byte) 0x03) {
                if (data[1] > 14) {
                    dataLen = 14;
                } else {
                    dataLen = data[1];
                }
                readData = new byte[dataLen];
                System.arraycopy(data, 2, readData, 0, readData.length);
            }

        } else {
            // Any other length copies the first noBytesRead bytes unchanged.
            readData = new byte[noBytesRead];
            System.arraycopy(data, 0, readData, 0, noBytesRead);
        }

        return readData;
    }

    /**
     * Returns false only when a UID is stored, matches these bytes, and its UIDTIME is at most
     * 1100 ms old; a missing UID on either side or an older timestamp returns true.
     */
    public boolean uid_check(byte[] uid, SharedPreferences prefs) {
        String u = prefs.getString("UID", null);

        if (uid == null || u == null || !Arrays.equals(u.getBytes(), uid)
                || (Calendar.getInstance().getTimeInMillis() - prefs.getLong("UIDTIME", 0)) > 1100) {
            return true;
        }
        return false;
    }

    /**
     * The result is the four header bytes, the AID length, the AID and a final zero, so the 7-byte
     * AID_ANDROID yields a 13-byte array.
     */
    public byte[] createSelectAidApdu(byte[] aid) {
        byte[] result = new byte[aid.length + 6];
        //first place
        System.arraycopy(CLA_INS_P1_P2, 0, result, 0, CLA_INS_P1_P2.length);
        //second place
        result[4] = (byte) aid.length;
        //third place
        System.arraycopy(aid, 0, result, 5, aid.length);
        result[result.length - 1] = (byte) 0;

        return result;
    }

    public byte[] createSelectFileApdu(byte[] fileid) {
        // Same layout as the AID command but with the file header bytes, so the 2-byte fileid
        // gives an 8-byte array.
        byte[] result = new byte[fileid.length + 6];
        //first place
        System.arraycopy(CLA_INS_P1_P2_file, 0, result, 0, CLA_INS_P1_P2_file.length);

        //second place
        result[4] = (byte) fileid.length;

        //third place
        System.arraycopy(fileid, 0, result, 5, fileid.length);

        result[result.length - 1] = (byte) 0;
        return result;
    }

    public byte[] createReadFileApdu() {
        // Returns the shared static array itself, so a caller that writes into it changes every
        // later read command.
        return CLA_read;
    }
}
