/*
 * Produces a blurred, downscaled copy of a bitmap with RenderScript's intrinsic blur. On API
 * levels below 17, or for null input, it hands the input back unchanged.
 */
package io.cymeria.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

public class BitmapBlurer {

    /**
     * blurRadius goes straight to ScriptIntrinsicBlur.setRadius, which accepts values above 0 up
     * to 25. The result is 40% of the input size, e.g. 1080x1920 becomes 432x768, so callers that
     * need full size must scale it back up.
     */
    public static Bitmap blur(Context context, Bitmap bitmap, float blurRadius) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && bitmap != null) {
            float factor = 0.4f;
            Bitmap small = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * factor), Math.round(bitmap.getHeight() * factor), false);
            Bitmap blured = Bitmap.createBitmap(small);

            // Each call creates its own RenderScript context and destroys it, along with the
            // allocations and script, once the output has been copied back, so nothing is held
            // between calls.
            RenderScript rs = RenderScript.create(context);
            final ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            Allocation input = Allocation.createFromBitmap(rs, small);
            Allocation output = Allocation.createFromBitmap(rs, blured);
            theIntrinsic.setRadius(blurRadius);
            theIntrinsic.setInput(input);
            theIntrinsic.forEach(output);
            output.copyTo(blured);
            input.destroy();
            output.destroy();
            theIntrinsic.destroy();
            rs.destroy();
            bitmap = blured;
        }

        return bitmap;
    }
}
