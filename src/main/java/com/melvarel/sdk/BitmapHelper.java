/*
 * Converts a bitmap to JPEG bytes at quality 100 and back, returning null for a null bitmap or for
 * null or empty bytes.
 */
package com.melvarel.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

class BitmapHelper {

    ByteArrayOutputStream createOutputStream() {
        return new ByteArrayOutputStream();
    }

    byte[] compressToBytes(Bitmap bitmap) {
        byte[] bytes = null;

        if (bitmap != null) {
            ByteArrayOutputStream stream = createOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            bytes = stream.toByteArray();
        }

        return bytes;
    }

    Bitmap decodeBitmap(byte[] bytes) {
        // BitmapFactory also returns null when the bytes cannot be decoded.
        return bytes != null && bytes.length > 0 ? BitmapFactory.decodeByteArray(bytes, 0, bytes.length) : null;
    }
}
