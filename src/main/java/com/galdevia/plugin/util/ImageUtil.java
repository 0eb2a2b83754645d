/*
 * Turns a bitmap into a Base64 string. It may first crop the bitmap around a region, using the
 * rect for the size and the point for the position, then scale it to a target width with the
 * aspect ratio kept, and compress it (PNG by default). The four-argument form delegates to the
 * five-argument one, which calls cropBitmap only when both region arguments are non-null.
 */
package com.galdevia.plugin.util;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class ImageUtil {
    private final static String LOG_CLASS = "RTMGeneralPlugin_ImageUtil";

    public static String bitmapToBase64(Bitmap src, int width, Rect result_data, Point result_point) {
        return ImageUtil.bitmapToBase64(src, width, result_data, result_point, Bitmap.CompressFormat.PNG);
    }

    public static String bitmapToBase64(Bitmap src, int width, Rect result_data, Point result_point, Bitmap.CompressFormat format) {
        if (src == null) {
            return "";
        } else {
            if (result_data != null && result_point != null) {
                src = ImageUtil.cropBitmap(src, result_data, result_point);
            }

            int w = src.getWidth();
            // A width of 0 keeps the size, except that bitmaps wider than 1000 pixels are scaled
            // down to 1000; negative widths skip scaling.
            if (width == 0 && w > 1000) {
                width = 1000;
            }

            Bitmap resizedBitmap = null;

            if (width > 0) {
                // Integer steps truncate: width 100 on a 300x200 bitmap gives 10000/300=33, then
                // 33*200/100=66 rather than 66.67.
                int height = (width * 100) / w * src.getHeight() / 100;
                resizedBitmap = Bitmap.createScaledBitmap(src, width, height, false);
            } else {
                resizedBitmap = src;
            }
            ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
            resizedBitmap.compress(format, 100, byteArrayBitmapStream);
            byte[] b = byteArrayBitmapStream.toByteArray();

            // The DEFAULT flag inserts line breaks into the Base64 output.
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

        // Near the left edge the margin shrinks to x itself, so x=10 gives x=0 and a 10-pixel
        // margin.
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

        // The margin is added on both sides: x=100, w=50 on a 160-wide bitmap becomes x=70, w=110,
        // which runs past the edge and falls back below to x=0, w=160.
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
        if (y + h > h2) {
            y = 0;
            h = h2;
        }

        Bitmap croppedBitmap = Bitmap.createBitmap(src, x, y, w, h);
        return croppedBitmap;
    }

}
