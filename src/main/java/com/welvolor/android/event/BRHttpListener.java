package com.welvolor.android.event;

import com.welvolor.android.R;
import com.welvolor.android.core.SdkManager;
import com.welvolor.android.data.ApiResponse;
import com.welvolor.android.ui.AlertDialog;
import com.welvolor.android.ui.LoadingDialog;
import com.welvolor.android.utils.BRLogger;
import com.welvolor.android.utils.BRUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Request callback. onSuccess and onFailure run on the main thread; onResponse(Response) runs on
 * the request's thread.
 */
public abstract class BRHttpListener implements Callback {
    /**
     * Set only on the main thread, where it is shown and hidden.
     */
    private LoadingDialog loading;

    /**
     * Without a network the request is not sent: an alert offers a retry, which hands the alert
     * to {@code retry}. Otherwise the loading dialog shows when {@link #onShowLoading} asks for it.
     */
    public boolean checkNetwork(final BRValueListener<AlertDialog> retry) {
        if (!BRUtils.isNetworkConnected()) {
            // The message is read here, off the main thread, and captured for the dialog.
            final String message = SdkManager.getApplication().getString(R.string.welvolor_connect_error);
            BRUtils.mainThread(new BRUtils.Worker() {
                @Override
                protected void onRunning() throws Throwable {
                    // Cancel ends the request as a failure with no throwable. Retry hands the
                    // dialog to retry.
                    new AlertDialog(R.string.welvolor_warning_text).setMessage(message)
                            .setNegativeButton(R.string.welvolor_cancel_text, dialog -> BRHttpListener.this.onFailure(null, message))
                            .setPositiveButton(R.string.welvolor_exit_cancel, retry).showDialog();
                }
            });
            // false tells the caller not to send the request.
            return false;
        }
        BRUtils.mainThread(new BRUtils.Worker() {
            @Override
            protected void onRunning() throws Throwable {
                // An override may supply its own dialog through the listener. Otherwise a default
                // LoadingDialog is made.
                if (onShowLoading(dialog -> loading = dialog)) {
                    if (BRUtils.isEmpty(loading)) { loading = new LoadingDialog(); }
                    loading.showSafely();
                }
            }
        });
        return true;
    }

    /**
     * Called before a retried request is sent again.
     */
    public void onRetry() {
    }

    /**
     * Whether a loading dialog shows while the request runs; an override may hand its own dialog
     * to {@code customDialog}.
     */
    public boolean onShowLoading(BRValueListener<LoadingDialog> customDialog) {
        return false;
    }

    protected void onFailure(Throwable e, String msg) {
        BRLogger.w(e, msg);
    }

    protected void onSuccess(String body) throws Throwable {
    }

    /**
     * Reads the body and hands it to onSuccess on the main thread; a failed HTTP status is a
     * failure.
     */
    protected void onResponse(Response response) throws Throwable {
        // The body is read in full before the response is closed in finally, so onSuccess receives
        // a plain string.
        try {
            if (!response.isSuccessful()) {
                // A non-2xx status goes to onFailure with the status code and message, and the
                // body is never read.
                throw new IOException("HTTP " + response.code() + " " + response.message());
            }
            final String body = response.body().string();
            BRUtils.mainThread(new BRUtils.Worker() {
                @Override
                protected void onRunning() throws Throwable {
                    onSuccess(body);
                }

                @Override
                protected void onFailure(Throwable th) {
                    // An exception thrown by onSuccess also ends in onFailure.
                    fail(th);
                }
            });
        } finally {
            response.close();
        }
    }

    /**
     * An answer whose code is not a success becomes an exception carrying the answer's message.
     */
    protected ApiResponse checkSuccess(String body) throws Throwable {
        // A body that is not JSON throws JSONException, which becomes a failure as well.
        ApiResponse response = ApiResponse.parse(body);
        if (!response.isSuccess()) {
            throw new IOException(response.getMsg());
        }
        return response;
    }

    /**
     * final, so subclasses take part through onSuccess, onFailure and onResponse(Response).
     */
    @Override
    public final void onFailure(Call call, IOException e) {
        // The loading dialog is hidden on every outcome before onFailure is posted.
        hideLoading();
        fail(e);
    }

    @Override
    public final void onResponse(Call call, Response response) {
        hideLoading();
        try {
            onResponse(response);
        } catch (Throwable t) {
            // Anything thrown while reading the response is routed to onFailure on the main
            // thread.
            fail(t);
        }
    }

    private void fail(final Throwable t) {
        BRUtils.mainThread(new BRUtils.Worker() {
            @Override
            protected void onRunning() throws Throwable {
                BRHttpListener.this.onFailure(t, BRUtils.getErrorMessage(t));
            }
        });
    }

    private void hideLoading() {
        BRUtils.mainThread(new BRUtils.Worker() {
            @Override
            protected void onRunning() throws Throwable {
                if (BRUtils.isNotEmpty(loading)) {
                    loading.dismiss();
                    loading = null;
                }
            }
        });
    }
}
