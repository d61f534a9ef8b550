/*
 * Blurs bitmaps with RenderScript's Gaussian blur intrinsic, held in two static fields. init
 * creates the context and script, smooth reuses them on each call, and release destroys both, so
 * smooth works only between init and release.
 */
package app.obladex.planecontroller.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

public class ImageUtil
{

    private static RenderScript rs;
    private static ScriptIntrinsicBlur blurScript;

    public static void init(Context context)
    {
        rs = RenderScript.create(context);
        blurScript = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
    }


    public static void release()
    {
        if (rs != null)
        {
            rs.destroy();
            rs = null;
        }
        if (blurScript != null)
        {
            blurScript.destroy();
            blurScript = null;
        }
    }


    /**
     * 图片平滑程度与radius度成正比radius∈[0.0~25.0]
     *
     * @param srcBitmap image.
     * @param radius    0.0~25.0.
     * @return Bitmap.
     */
    public static Bitmap smooth(Bitmap srcBitmap, float radius)
    {
        // The intrinsic takes radii up to 25, and the setting stays on the shared script.
        blurScript.setRadius(radius);
        // Always returns a new ARGB_8888 bitmap of the source size, matching the U8_4 element; the
        // source is only read.
        Bitmap dstBitmap = Bitmap.createBitmap(srcBitmap.getWidth(), srcBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Allocation srcAllc = Allocation.createFromBitmap(rs, srcBitmap);
        Allocation dstAllc = Allocation.createFromBitmap(rs, dstBitmap);
        blurScript.setInput(srcAllc);
        blurScript.forEach(dstAllc);
        dstAllc.copyTo(dstBitmap);
        // Per-call allocations are freed once the result is copied out.
        srcAllc.destroy();
        dstAllc.destroy();
        return dstBitmap;
    }


}
