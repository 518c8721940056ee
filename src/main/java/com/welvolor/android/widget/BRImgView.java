/*
 * Image view that plays a GIF from a stream. setGif reads the whole stream into memory and decodes
 * it with ImageDecoder. It starts the drawable if it animates, and falls back to a still bitmap
 * when decoding fails.
 */
package com.welvolor.android.widget;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.welvolor.android.utils.BRLogger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * An image view that also plays GIFs.
 */
public class BRImgView extends ImageView {
    public BRImgView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the GIF read from {@code input} and plays it; where the animation can't be decoded its
     * first frame shows.
     */
    public void setGif(InputStream input) {
        byte[] bytes;
        try {
            // The stream is read fully first so the same bytes can go to either decoder; a read
            // error leaves the current image in place.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int len;
            while ((len = input.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            bytes = out.toByteArray();
        } catch (Throwable t) {
            BRLogger.w(t, "Read gif failed");
            return;
        }
        try {
            Drawable drawable = ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(bytes)));
            setImageDrawable(drawable);
            // Only an animated image yields an Animatable, and it does not play until started.
            if (drawable instanceof Animatable) {
                ((Animatable) drawable).start();
            }
        } catch (Throwable t) {
            BRLogger.w(t, "Decode gif failed");
            // BitmapFactory decodes just the first frame; if that fails too, the null bitmap
            // clears the view.
            setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
        }
    }
}
