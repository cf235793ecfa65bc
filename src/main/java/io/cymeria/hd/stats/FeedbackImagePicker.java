/*
 * Lets an activity pick a gallery picture for feedback and returns it as PNG bytes, scaled to fit
 * 1024 by 1024 by default. pickImage starts the chooser with request code 3001, and the hosting
 * activity must pass its onActivityResult through. The decoded bitmap is scaled, copied and
 * compressed before it reaches the listener. The listener is the activity itself when it
 * implements ImageListener; otherwise images are produced but handed to no one.
 */
package io.cymeria.hd.stats;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;

import io.cymeria.app.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public class FeedbackImagePicker {

    public interface ImageListener  {
        void onImageReady(byte[] data);
    }

    private String photoPath = null;
    /**
     * Public limits that are read when the result is delivered, so changing them before then
     * affects scaling.
     */
    public int maxWidth = 1024;
    public int maxHeight = 1024;

    private Activity activity = null;
    private ImageListener listener = null;

    public FeedbackImagePicker(Activity activity) {
        this.activity = activity;

        if (activity instanceof ImageListener) {
            listener = (ImageListener)activity;
        }
    }

    public void pickImage() {
        generatePhotoPath();

        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        activity.startActivityForResult(intent, 3001);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) throws Exception {

        // Other request codes and cancelled picks are ignored without error.
        if ( requestCode == 3001 && resultCode == Activity.RESULT_OK) {
            Log.i("lwp-imagepicker", "from album, result: " + resultCode);
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), data.getData());
            deliverImage(bitmap);
        }
    }

    private void deliverImage(Bitmap bitmap) throws Exception {
        if ( bitmap != null ) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            if ( width != View.NO_ID && height != View.NO_ID) {

                bitmap = scaleBitmap(bitmap, maxWidth, maxHeight);
                // The copy is mutable and in ARGB_8888, whatever the source config was.
                bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);

                if ( bitmap != null ) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality value 100 has no effect on the output.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

                    try {
                        baos.flush();
                    } catch (IOException e) {
                        throw new Exception("can not load image!");
                    }

                    if ( listener != null ) {
                        listener.onImageReady(baos.toByteArray());
                    }
                    return;
                }
            }
        }

        // Reached on a null bitmap or a failed copy; whoever calls onActivityResult must handle
        // this exception.
        throw new Exception("can not load image!");
    }

    private void generatePhotoPath() {
        // Produces a name of the form Feedback_<current millis>.jpg under the feedback storage
        // folder.
        String filename = String.format("Feedback_%d.jpg", System.currentTimeMillis());

        File imagePath = new File(AppUtils.getStoragePath("feedback"), filename);
        this.photoPath = imagePath.getAbsolutePath();
    }

    private Bitmap scaleBitmap(Bitmap source, int width, int height) {

        int w = source.getWidth(); // 得到图片的宽，高
        int h = source.getHeight();

        // Images already within both limits are returned unchanged.
        if ( w > width || h > height ) {
            Matrix matrix = new Matrix();

            float sx = (float)width / w;
            float sy = (float)height / h;
            // Takes the smaller factor to keep the aspect ratio: a 2048x1536 image with 1024
            // limits gives sx 0.5 and sy 0.667, so it is scaled to 1024x768.
            if ( sx > sy ) {
                sx = sy;
            }
            matrix.postScale(sx, sx);
            source = Bitmap.createBitmap(source, 0, 0, w, h, matrix, true);
        }
        return source;
    }
}
