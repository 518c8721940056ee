/*
 * Supplies images for HTML rendered into a TextView. getDrawable resizes the view to its parent's
 * width, returns an empty placeholder at once and starts an HTTP GET for the image source. When
 * the bytes arrive they are decoded into a bitmap and handed to the placeholder on the view's
 * thread, which sizes it from the scale and alwaysScale fields and the text area width, then
 * resets the text so the layout uses the new bounds.
 */
package com.welvolor.android.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.ViewGroup;
import android.widget.TextView;

import okhttp3.Response;
import com.welvolor.android.event.BRHttpListener;

public class HtmlImageGetter implements Html.ImageGetter {
    private final TextView textView;
    /**
     * While true, every image is resized to the content width, so small images are enlarged as
     * well as large ones reduced.
     */
    private boolean alwaysScale = true;
    private float scale = 1.0f;

    public HtmlImageGetter(TextView textView) {
        this.textView = textView;
    }

    @Override
    public Drawable getDrawable(String source) {
        // Forcing MATCH_PARENT makes the later measured width span the parent, which setImage uses
        // as the target image width.
        ViewGroup.LayoutParams layoutParams = textView.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        textView.setLayoutParams(layoutParams);
        textView.invalidate();
        final PlaceholderDrawable placeholder = new PlaceholderDrawable();
        BRUtils.httpGet(source, null, new BRHttpListener() {
            @Override
            protected void onResponse(Response response) throws Throwable {
                Resources resources = textView.getResources();
                // Decoding runs in the HTTP callback; only the placeholder update moves to the
                // view's thread.
                Bitmap bitmap = BitmapFactory.decodeStream(response.body().byteStream());
                final Drawable drawable = new BitmapDrawable(resources, bitmap);
                textView.post(new BRUtils.Worker() {
                    @Override
                    protected void onRunning() throws Throwable {
                        placeholder.setImage(drawable);
                    }
                });
                response.close();
            }

            @Override
            protected void onFailure(Throwable e, String code) {

            }
        });
        return placeholder;
    }

    /**
     * Starts as a 1x1 bitmap so it is a valid drawable, and draws nothing until setImage stores
     * the real image.
     */
    class PlaceholderDrawable extends BitmapDrawable {

        protected Drawable image;

        PlaceholderDrawable() {
            super(textView.getResources(), Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void draw(Canvas canvas) {
            if (BRUtils.isNotEmpty(image)) {
                image.draw(canvas);
            }
        }

        private void setImage(Drawable drawable) {
            image = drawable;
            // With scale 1.0, a 400x300 image and 800 px of content width, alwaysScale gives
            // height 300 * 800 / 400 = 600 and width 800, in integer arithmetic.
            int width = (int) (drawable.getIntrinsicWidth() * scale);
            int height = (int) (drawable.getIntrinsicHeight() * scale);
            int contentWidth = textView.getMeasuredWidth() - textView.getPaddingLeft() - textView.getPaddingRight();
            if (width > contentWidth || alwaysScale) {
                height = height * contentWidth / width;
                width = contentWidth;
            }
            drawable.setBounds(0, 0, width, height);
            setBounds(0, 0, width, height);
            // Setting the same text again makes the TextView lay out once more and pick up this
            // placeholder's new bounds.
            textView.setText(textView.getText());
        }

    }

}
