package com.beldaza.reader.core.util;

import android.util.Base64;

/**
 * Turns a content key ("cek") as the server sends it, Base64 text, into the raw AES key bytes.
 */
public class KeyDecoder {

    public static byte[] decode(String cek) {
        return Base64.decode(cek, Base64.DEFAULT);
    }
}
