package com.zalrazo.util;

public class Rc4Cipher {

    /**
     * RC4 加密，data 或 key 为 null 时返回 null
     */
    public static byte[] encrypt(String data, String key) {
        // A null data or key gives null.
        if (data != null && key != null) {
            // getBytes uses the platform default charset, so the output depends on it.
            return crypt(data.getBytes(), key);
        }
        return null;
    }

    /**
     * RC4 解密，data 或 key 为 null 时返回 null
     */
    public static String decrypt(byte[] data, String key) {
        // The same crypt undoes encrypt. The bytes become text in the platform default charset,
        // the one encrypt read them in.
        if (data != null && key != null) {
            return new String(crypt(data, key));
        }
        return null;
    }

    /**
     * RC4 加解密
     */
    private static byte[] crypt(byte[] data, String key) {
        // A new box is built on every call, so the keystream restarts each time. The same data and
        // key always give the same bytes, and running the output through again restores the input.
        final byte[] mBox = createKeyBox(key);

        byte[] res = new byte[data.length];
        int i = 0;
        int j = 0;
        int t = 0;

        for (int d = 0; d < data.length; d++) {
            // "& 255" keeps indices in 0..255 and strips the sign extension of Java's signed
            // bytes.
            i = (i + 1) & 255;
            j = j + (mBox[i] & 255) & 255;

            byte temp = mBox[i];
            mBox[i] = mBox[j];
            mBox[j] = temp;

            t = ((mBox[i] & 255) + (mBox[j] & 255)) & 255;
            res[d] = (byte) (mBox[t] ^ data[d]);
        }
        return res;
    }

    /**
     * KEY生成RC4的KEY，key为空时返回null
     */
    private static byte[] createKeyBox(String key) {

        byte[] keyBytes = key.getBytes();
        byte[] keyBox = new byte[256];

        for (int i = 0; i < keyBox.length; i++) {
            keyBox[i] = (byte) i;
        }
        // An empty key returns null.
        if (keyBytes == null || keyBytes.length == 0) {

            return null;

        }
        int i = 0, j = 0;
        for (i = 0, j = 0; i < 256; i++) {
            j = ((j + (keyBox[i] & 0xFF)) + (keyBytes[i % keyBytes.length] & 0xFF)) & 0xFF;
            byte temp = keyBox[i];
            keyBox[i] = keyBox[j];
            keyBox[j] = temp;
        }
        return keyBox;
    }
}
