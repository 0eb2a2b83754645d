/*
 * Encodes a bitmap as a Base64 string after an optional crop around a region and an optional
 * resize that keeps the aspect ratio, compressing it in the given format or PNG by default.
 * cropBitmap runs only when both the rect and the point are non-null, and its result feeds the
 * resize and encoding steps.
 */
package com.galdevia.plugin.util;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class ImageUtil2 {
    private final static String LOG_CLASS = "QRScannerPlugin_ImageUtil";

    public static String bitmapToBase64(Bitmap src, int width, Rect result_data, Point result_point) {
        return ImageUtil2.bitmapToBase64(src, width, result_data, result_point, Bitmap.CompressFormat.PNG);
    }

    public static String bitmapToBase64(Bitmap src, int width, Rect result_data, Point result_point, Bitmap.CompressFormat format) {
        if (src == null) {
            return "";
        } else {
            if (result_data != null && result_point != null) {
                src = ImageUtil2.cropBitmap(src, result_data, result_point);
            }

            Bitmap resizedBitmap = null;

            // Any width of 0 or less keeps the bitmap at its own size, however wide it is.
            if (width > 0) {
                // Scaling a 1000x600 bitmap to width 400 gives 40000/1000=40, then 40*600/100=240;
                // the integer steps drop fractions.
                int height = (width * 100) / src.getWidth() * src.getHeight() / 100;
                resizedBitmap = Bitmap.createScaledBitmap(src, width, height, false);
            } else {
                resizedBitmap = src;
            }
            ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
            // Quality 100 matters only for lossy formats such as JPEG; PNG ignores it.
            resizedBitmap.compress(format, 100, byteArrayBitmapStream);
            byte[] b = byteArrayBitmapStream.toByteArray();

            String result = Base64.encodeToString(b, Base64.DEFAULT);
            return result;
        }
    }

    // Crops the rect area with a margin of up to 30 pixels on each side;
    // if the area runs past the bitmap edge, the full extent from 0 is used.
    public static Bitmap cropBitmap(Bitmap src, Rect result_data, Point result_point) {
        int x = result_point.x;
        int y = result_point.y;
        int w = result_data.width();
        int h = result_data.height();
        int w2 = src.getWidth();
        int h2 = src.getHeight();

        int delta_x = 0;
        int delta_y = 0;

        // The margin on each axis is 30 or the distance from the point to the edge, whichever is
        // smaller, and the origin moves back by that amount.
        if (x > 30) {
            x -= 30;
            delta_x = 30;
        } else {
            delta_x = x;
            x = 0;
        }
        if (y > 30) {
            y -= 30;
            delta_y = 30;
        } else {
            delta_y = y;
            y = 0;
        }

        w += delta_x + delta_x;
        if (w > w2) {
            w = w2;
        }
        h += delta_y + delta_y;
        if (h > h2) {
            h = h2;
        }
        if (x + w > w2) {
            x = 0;
            w = w2;
        }
        // The checks above cap only the size. If origin plus size passes the edge, that axis
        // resets to the whole bitmap: y=50, h=30 in a 100-high bitmap becomes y=20, h=90, runs
        // past the edge, and resets to y=0, h=100.
        if (y + h > h2) {
            y = 0;
            h = h2;
        }

        Bitmap croppedBitmap = Bitmap.createBitmap(src, x, y, w, h);
        return croppedBitmap;
    }

}
