/*
 * Checks that BitmapToBase64 turns a bitmap into a string and back while keeping its size and
 * colour, and that a null bitmap maps to null.
 */
package com.torromex.sccayuncongauth.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes Robolectric encode and decode real pixels, which the colour checks
 * need.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapToBase64Test {

    @Test
    public void bitmapGoesThroughBase64AndBack() {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 40, 90));

        Bitmap back = BitmapToBase64.base64ToBitmap(BitmapToBase64.bitmapToBase64(bitmap));

        assertEquals(40, back.getWidth());
        assertEquals(30, back.getHeight());
        int pixel = back.getPixel(20, 15);
        // A tolerance of under 8 per channel lets a lossy encoding still pass.
        assertTrue(Math.abs(Color.red(pixel) - 200) < 8);
        assertTrue(Math.abs(Color.green(pixel) - 40) < 8);
        assertTrue(Math.abs(Color.blue(pixel) - 90) < 8);
    }

    @Test
    public void nullBitmapGivesNull() {
        assertNull(BitmapToBase64.bitmapToBase64(null));
    }
}
