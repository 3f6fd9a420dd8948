// Stand-in for com.theartofdev.edmodo:android-image-cropper (not served): an image view that loads an image Uri and crops it to the library's initial crop window (the image less 10% on each side).
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.InputStream;

public class CropImageView extends ImageView {

    public interface OnSetImageUriCompleteListener {
        void onSetImageUriComplete(CropImageView view, Uri uri, Exception error);
    }

    private OnSetImageUriCompleteListener onSetImageUriCompleteListener;
    private Bitmap bitmap;
    /** The library's default initial crop window padding: a tenth of the image on each side. */
    private static final float INITIAL_PADDING = 0.1f;

    public CropImageView(Context context) {
        super(context);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSetImageUriCompleteListener(OnSetImageUriCompleteListener listener) {
        onSetImageUriCompleteListener = listener;
    }

    /** Decodes the image off the main thread, shows it, then reports to the listener. */
    public void setImageUriAsync(final Uri uri) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            Bitmap decoded = null;
            Exception error = null;
            try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
                decoded = BitmapFactory.decodeStream(in);
                if (decoded == null) {
                    error = new IllegalArgumentException("Not an image: " + uri);
                }
            } catch (Exception e) {
                error = e;
            }
            final Bitmap result = decoded;
            final Exception failure = error;
            main.post(() -> {
                bitmap = result;
                setImageBitmap(result);
                if (onSetImageUriCompleteListener != null) {
                    onSetImageUriCompleteListener.onSetImageUriComplete(CropImageView.this, uri, failure);
                }
            });
        }, "CropImageView-load").start();
    }

    /** The part of the loaded image inside the crop window, which this stand-in keeps at the library's initial window. */
    public Bitmap getCroppedImage() {
        if (bitmap == null) {
            return null;
        }
        int left = Math.round(bitmap.getWidth() * INITIAL_PADDING);
        int top = Math.round(bitmap.getHeight() * INITIAL_PADDING);
        return Bitmap.createBitmap(bitmap, left, top, bitmap.getWidth() - 2 * left, bitmap.getHeight() - 2 * top);
    }
}
