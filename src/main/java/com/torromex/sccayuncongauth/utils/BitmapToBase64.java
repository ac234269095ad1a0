/*
 * Converts between Bitmap images and Base64 text. Encoding compresses the image to JPEG at quality
 * 100 and Base64-encodes the bytes. Decoding reverses the Base64 and lets BitmapFactory build a
 * new image.
 */
package com.torromex.sccayuncongauth.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class BitmapToBase64 {


    /**
     * @Description bitmap转base64
     * @param bitmap 要转换为base64的bitmap图片
     * @return base64字符串
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            // A null bitmap skips encoding entirely, so the method returns null.
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

                // The stream is closed here and again in finally. Closing a ByteArrayOutputStream
                // has no effect, so toByteArray still returns the written bytes.
                baos.flush();
                baos.close();

                byte[] bitmapBytes = baos.toByteArray();
                result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);

            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (baos != null) {
                    baos.flush();
                    baos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * @Description base64转为bitmap
     * @param base64Data base64的图片对象
     * @return bitmap的图片对象
     */
    public static Bitmap base64ToBitmap(String base64Data) {
        // The result is a new Bitmap decoded from JPEG bytes, not the original pixels, because
        // JPEG is lossy even at quality 100. BitmapFactory returns null when the bytes are not a
        // decodable image.
        byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
