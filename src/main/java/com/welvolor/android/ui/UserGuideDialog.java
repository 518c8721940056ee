/*
 * Shows a full-screen guide that steps through the login result's guide images, one per tap. Each
 * image is downloaded over HTTP in its portrait or landscape form, and the dialog appears only
 * when the first image arrives. When the list runs out, the guide's key is saved in a shared set
 * of seen guides and a BRUIGuideNotice, registered with BRUIFloating, is shown. showSafely goes
 * straight to that notice when the key was already seen. The latest HTTP response is kept open
 * while its stream feeds the picture, and is closed when replaced or at the end.
 */
package com.welvolor.android.ui;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import okhttp3.Response;
import com.welvolor.android.R;
import com.welvolor.android.core.SdkConfig;
import com.welvolor.android.data.BRLoginResult;
import com.welvolor.android.event.BRHttpListener;
import com.welvolor.android.event.BRValueListener;
import com.welvolor.android.utils.BRShared;
import com.welvolor.android.utils.BRUtils;
import com.welvolor.android.widget.BRImgView;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class UserGuideDialog extends BaseDialog {
    static final String GUIDES_KEY = "guides";
    private BRImgView imageView;
    /**
     * The response whose stream feeds the current picture; it stays open until the next response
     * replaces it or the guide ends.
     */
    private Response pendingResponse;
    /**
     * Created by showSafely and advanced by taps and by failed downloads.
     */
    private Iterator<BRLoginResult.ControlGuide.GuideImage> guideIterator;

    public UserGuideDialog() {
        setContentView(R.layout.welvolor_user_guide);
    }

    @Override
    public void setContentView(int layoutId) {
        // Tapping either the image or the surrounding layout advances to the next picture.
        super.setContentView(layoutId);
        imageView = findViewById(R.id.brImage);
        BRUtils.setDebouncedClick(imageView, this);
        BRUtils.setDebouncedClick(findViewById(R.id.brLayout), this);
        FrameLayout.LayoutParams imgLayoutParams = (FrameLayout.LayoutParams) imageView.getLayoutParams();
        // Portrait pins the image to the bottom at its natural height; landscape pins it to the
        // start edge at its natural width.
        if (BRUtils.isPortrait()) {
            imgLayoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
            imgLayoutParams.gravity = Gravity.BOTTOM;
        } else {
            imgLayoutParams.width = FrameLayout.LayoutParams.WRAP_CONTENT;
            imgLayoutParams.gravity = Gravity.START;
        }
        imageView.setLayoutParams(imgLayoutParams);
    }

    @Override
    protected void applyLayoutParams(WindowManager.LayoutParams attributes) {
        super.applyLayoutParams(attributes);
        if (BRUtils.isPortrait()) {
            attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
            attributes.height = WindowManager.LayoutParams.MATCH_PARENT;
        } else {
            attributes.height = WindowManager.LayoutParams.MATCH_PARENT;
            attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
        }
    }

    private BRLoginResult.ControlGuide getGuideControl() {
        return SdkConfig.getLoginResult().getControlGuide();
    }

    private boolean isGuideUnseen() {
        // The seen set holds one key per guide; a guide whose key is in it goes straight to the
        // notice.
        String key = getGuideControl().welfareTips.key;
        Set<String> seen = BRShared.get(GUIDES_KEY, new HashSet<String>());
        return !seen.contains(key);
    }

    private String getImageUrl(BRLoginResult.ControlGuide.GuideImage image) {
        return BRUtils.isPortrait() ? image.portPic : image.landPic;
    }

    @Override
    public void showSafely() {
        if (!isGuideUnseen()) {
            showFloatingGuide();
            return;
        }
        // Starts a fresh pass over the list; the dialog itself stays hidden until the first image
        // arrives.
        guideIterator = getGuideControl().welfareTips.list.iterator();
        loadNextGuideImage();
    }

    @Override
    public void onClick(View v) {
        loadNextGuideImage();
    }

    private void showFloatingGuide() {
        final BaseDialog dialog = new BRUIGuideNotice();
        BRUIFloating.getInstance().setDialog(dialog);
        dialog.show();
    }

    private void loadNextGuideImage() {
        // End of the list: the key is recorded as seen, the last response is closed and the notice
        // is shown. If every download failed, the dialog was never shown and the user goes
        // straight to the notice.
        if (!guideIterator.hasNext()) {
            Set<String> seen = BRShared.get(GUIDES_KEY, new HashSet<String>());
            seen.add(getGuideControl().welfareTips.key);
            BRShared.put(GUIDES_KEY, seen);
            if (BRUtils.isNotEmpty(pendingResponse)) BRUtils.closeQuietly(pendingResponse);
            showFloatingGuide();
            return;
        }
        final String imageUrl = getImageUrl(guideIterator.next());
        BRUtils.httpGet(imageUrl, null, new BRHttpListener() {
            @Override
            protected void onFailure(Throwable t, String msg) {
                // A failed download skips that image. With three images where the second fails, a
                // tap after the first moves straight on to the third.
                BRUtils.mainThread(new BRUtils.Worker() {
                    @Override
                    protected void onRunning() throws Throwable {
                        loadNextGuideImage();
                    }
                });
            }

            @Override
            protected void onResponse(Response response) throws Throwable {
                // The previous response is closed only now, after the next download succeeds,
                // since its stream may still back a gif on screen.
                if (BRUtils.isNotEmpty(pendingResponse)) BRUtils.closeQuietly(pendingResponse);
                pendingResponse = response;
                InputStream inputStream = pendingResponse.body().byteStream();
                // Any URL containing .gif is passed to the gif view as a stream; other images are
                // decoded to a bitmap on the callback thread.
                if (!imageUrl.contains(".gif")) {
                    BitmapDrawable drawable = new BitmapDrawable(getAppContext().getResources(), BitmapFactory.decodeStream(inputStream));
                    showGuideImage(null, drawable);
                } else
                    showGuideImage(inputStream, null);
            }

            @Override
            public boolean onShowLoading(BRValueListener<LoadingDialog> customDialog) {
                return true;
            }
        });
    }

    private void showGuideImage(final InputStream inputStream, final Drawable drawable) {
        BRUtils.mainThread(new BRUtils.Worker() {
            @Override
            protected void onRunning() throws Throwable {
                // Uses the base methods because this class's showSafely would restart the guide.
                // The first image shows the dialog, and later images only swap the picture.
                if (!UserGuideDialog.super.isShowing()) UserGuideDialog.super.showSafely();
                if (BRUtils.isNotEmpty(inputStream)) imageView.setGif(inputStream);
                else if (BRUtils.isNotEmpty(drawable)) imageView.setImageDrawable(drawable);
            }
        });
    }
}
