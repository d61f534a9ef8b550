/*
 * Converts between dp and pixels using the display density, reads the display size, and finds the
 * centred part of a bitmap that has a target rectangle's aspect ratio.
 */
package app.obladex.planecontroller.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.view.WindowManager;

public class UIUtil
{

    /**
     * dp转px
     *
     * @param dp      dp
     * @param context context
     * @return px
     */
    public static int dp2pix(Context context, int dp)
    {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds non-negative values to nearest: 10 dp at density 2.75
        // is 27.5 + 0.5, cast to 28 px.
        return (int) (dp * density + 0.5f);
    }


    /**
     * px转dp
     *
     * @param px      px
     * @param context context
     * @return dp
     */
    public static int pix2dp(Context context, float px)
    {
        float density = context.getResources().getDisplayMetrics().density;
        // Rounds the same way: 100 px at density 3 is 33.33 + 0.5, cast to 33 dp.
        return (int) (px / density + 0.5f);
    }


    public static int[] getScreenSize(Context context)
    {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point point = new Point();
        // Width and height come from Display.getSize; getScreenRect returns the same size as a
        // Rect at the origin.
        wm.getDefaultDisplay().getSize(point);
        return new int[]{point.x, point.y};
    }


    public static Rect getScreenRect(Context context)
    {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point point = new Point();
        wm.getDefaultDisplay().getSize(point);
        return new Rect(0, 0, point.x, point.y);
    }


    /**
     * Returns the largest centred region of the bitmap with dstRect's aspect ratio, so drawing it
     * into dstRect fills it without distortion.
     */
    public static Rect getBitmapSrcRect(@NonNull Bitmap bitmap, @NonNull Rect dstRect)
    {
        Rect srcRect = new Rect();
        int bmpWidth = bitmap.getWidth();
        int dstWidth = dstRect.width();
        int bmpHeight = bitmap.getHeight();
        int dstHeight = dstRect.height();
        double bmpRatio = (double) bmpWidth / (double) bmpHeight;
        double dstRatio = (double) dstWidth / (double) dstHeight;
        // The bitmap is narrower than the target, so full width is kept and height is cut:
        // 1080x1920 into 1920x1080 gives height 607, top 656, rect (0, 656, 1080, 1263).
        if (bmpRatio < dstRatio)
        {
            int left = 0;
            int right = bmpWidth;
            int height = (int) ((double) bmpWidth / dstRatio);
            int top = (bmpHeight - height) / 2;
            int bottom = top + height;
            srcRect.set(left, top, right, bottom);
        }
        else
        {
            // Otherwise full height is kept and width is cut: 1920x1080 into a square gives width
            // 1080, left 420, rect (420, 0, 1500, 1080).
            int width = (int) ((double) bmpHeight * dstRatio);
            int left = (bmpWidth - width) / 2;
            int right = left + width;
            int top = 0;
            int bottom = bmpHeight;
            srcRect.set(left, top, right, bottom);
        }
        return srcRect;
    }

}
