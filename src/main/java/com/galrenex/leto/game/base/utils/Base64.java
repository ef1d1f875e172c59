/*
 * Converts between byte arrays and standard Base64 text using the A–Z, a–z, 0–9, + and / alphabet
 * with = padding. encode packs each three bytes into a 24-bit value and emits four 6-bit
 * characters, padding a final one or two bytes. decode goes through decodeTo, which reverses this
 * four characters at a time into an in-memory stream.
 */
package com.galrenex.leto.game.base.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Base64 {
    private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
            .toCharArray();
 
    public Base64() {
    }
 
    public static String encode(byte[] bArray) {
        int len = bArray.length;
        StringBuffer sb = new StringBuffer(bArray.length * 3 / 2);
        // end is the last index where a full three-byte group can still start; for empty input it
        // is negative, so the loop is skipped and an empty string is returned.
        int end = len - 3;
        int i = 0;
        while (i <= end) {
            int lng = (bArray[i++] & 0x00ff) << 16 | (bArray[i++] & 0x00ff) << 8
                    | (bArray[i++] & 0x00ff);
            sb.append(ALPHABET[(lng >> 18) & 0x3f]);
            sb.append(ALPHABET[(lng >> 12) & 0x3f]);
            sb.append(ALPHABET[(lng >> 6) & 0x3f]);
            sb.append(ALPHABET[(lng) & 0x3f]);
        }
 
        // One or two leftover bytes are padded. For example, "Ma" gives 0x4D6100, which yields
        // indices 19, 22 and 4, so the output is "TWE=".
        switch (len - i) {
            case 2:
                int lng = (bArray[i++] & 0x00ff) << 16
                        | (bArray[i++] & 0x00ff) << 8;
                sb.append(ALPHABET[(lng >> 18) & 0x3f]);
                sb.append(ALPHABET[(lng >> 12) & 0x3f]);
                sb.append(ALPHABET[(lng >> 6) & 0x3f]);
                sb.append("=");
                break;
 
            case 1:
                // A lone byte such as 0x4D yields indices 19 and 16, so the output is "TQ==".
                int lngX = (bArray[i++] & 0x00ff) << 16;
                sb.append(ALPHABET[(lngX >> 18) & 0x3f]);
                sb.append(ALPHABET[(lngX >> 12) & 0x3f]);
                sb.append("==");
                break;
        }
        return sb.toString();
    }
 
    private static int decodeChar(char ch) {
        if (ch >= 'A' && ch <= 'Z')
            return ch - 'A';
        if (ch >= 'a' && ch <= 'z')
            return 26 + (ch - 'a');
        if (ch >= '0' && ch <= '9')
            return 52 + (ch - '0');
        switch (ch) {
            case '+':
                return 62;
            case '/':
                return 63;
            // Padding decodes as zero so that a padded quartet can still be combined into one
            // 24-bit value; decodeTo stops before writing the bytes it stands for.
            case '=':
                return 0;
            default:
        }
        throw new RuntimeException("unexpected code: " + ch);
    }
 
    /**
     * Decodes a given Base64 string into its corresponding byte array.
     */
    public static byte[] decode(String s) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            decodeTo(s, bos);
        } catch (IOException e) {
            throw new RuntimeException();
        }
        byte[] decodedBytes = bos.toByteArray();
        try {
            bos.close();
        } catch (IOException ex) {
            System.err.println("Error while decoding BASE64: " + ex.toString());
        }
        return decodedBytes;
    }
 
    private static void decodeTo(String s, OutputStream os) throws IOException {
        int i = 0;
 
        int len = s.length();
 
        while (true) {
            // Whitespace and control characters are skipped only between quartets, so each quartet
            // must be four contiguous characters. A short final group reads past the end of the
            // string and throws.
            while (i < len && s.charAt(i) <= ' ')
                i++;
            if (i == len)
                break;
 
            int tri = (decodeChar(s.charAt(i)) << 18)
                    + (decodeChar(s.charAt(i + 1)) << 12)
                    + (decodeChar(s.charAt(i + 2)) << 6)
                    + (decodeChar(s.charAt(i + 3)));
 
            os.write((tri >> 16) & 255);
            // "xx==" carries one byte and "xxx=" carries two, so output stops at the first padding
            // position.
            if (s.charAt(i + 2) == '=')
                break;
            os.write((tri >> 8) & 255);
            if (s.charAt(i + 3) == '=')
                break;
            os.write(tri & 255);
 
            i += 4;
        }
    }
}
