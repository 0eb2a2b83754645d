package com.galdevia.plugin.util;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Base64;

import java.util.function.BiFunction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilTest {

    /** Each pixel's red and green tell its x and y. */
    private static Bitmap grid(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                bitmap.setPixel(x, y, 0xFF000000 | (x << 16) | (y << 8));
            }
        }
        return bitmap;
    }

    private static Bitmap decode(String base64) {
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    @Test
    public void bitmapToBase64CropsScalesAndEncodes() {
        // Crop: x 100-30=70, w 50+60=110; y 40-30=10, h 20+60=80; a negative width keeps that size.
        Bitmap png = decode(ImageUtil.bitmapToBase64(grid(200, 100), -1, new Rect(0, 0, 50, 20), new Point(100, 40)));
        assertEquals(110, png.getWidth());
        assertEquals(80, png.getHeight());
        assertEquals(0xFF460A00, png.getPixel(0, 0));

        // Scaled to 55 with the ratio kept, in integer steps: 55*100/110*80/100 = 40.
        Bitmap jpeg = decode(ImageUtil2.bitmapToBase64(grid(200, 100), 55, new Rect(0, 0, 50, 20), new Point(100, 40), Bitmap.CompressFormat.JPEG));
        assertEquals(55, jpeg.getWidth());
        assertEquals(40, jpeg.getHeight());
        // Width 0 keeps the size in ImageUtil2, and caps it at 1000 in ImageUtil.
        assertEquals(1200, decode(ImageUtil2.bitmapToBase64(grid(1200, 10), 0, null, null)).getWidth());
        assertEquals(1000, decode(ImageUtil.bitmapToBase64(grid(1200, 10), 0, null, null)).getWidth());
    }

    @Test
    public void cropMarginShrinksAtAnEdgeAndFallsBackPastIt() {
        for (BiFunction<Rect, Point, Bitmap> crop : java.util.List.<BiFunction<Rect, Point, Bitmap>>of(
                (rect, point) -> ImageUtil.cropBitmap(grid(160, 100), rect, point),
                (rect, point) -> ImageUtil2.cropBitmap(grid(160, 100), rect, point))) {
            // Near the top-left edge the margin is the distance to it: 10 px.
            Bitmap edge = crop.apply(new Rect(0, 0, 50, 20), new Point(10, 10));
            assertEquals(70, edge.getWidth());
            assertEquals(40, edge.getHeight());
            assertEquals(0xFF000000, edge.getPixel(0, 0));
            // x 100-30=70 with w 50+60=110 runs past 160: the whole width from 0; y 50-30=20, h 80 fits.
            Bitmap past = crop.apply(new Rect(0, 0, 50, 20), new Point(100, 50));
            assertEquals(160, past.getWidth());
            assertEquals(80, past.getHeight());
            assertEquals(0xFF001400, past.getPixel(0, 0));
        }
    }
}
