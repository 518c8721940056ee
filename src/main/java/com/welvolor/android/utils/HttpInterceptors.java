package com.welvolor.android.utils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The interceptors of the SDK's HTTP client.
 */
public class HttpInterceptors {
    /**
     * Sends the device model, the device hash and the Android id with every request.
     */
    public static Interceptor headerInterceptor() {
        return chain -> chain.proceed(chain.request().newBuilder()
                .header("X-Device-Model", BRUtils.fmtNull(BRUtils.getDeviceModel()))
                .header("X-Device-Hash", BRUtils.fmtNull(BRUtils.getDeviceHash()))
                .header("X-Android-Id", BRUtils.fmtNull(BRUtils.getAndroidId()))
                .build());
    }

    /**
     * Logs each request and its answer's status and time.
     */
    public static Interceptor logInterceptor() {
        return chain -> {
            Request request = chain.request();
            long start = System.currentTimeMillis();
            // A request that throws logs only this line, not the answer.
            BRLogger.d("--> %s %s", request.method(), request.url());
            Response response = chain.proceed(request);
            BRLogger.d("<-- %d %s (%dms)", response.code(), request.url(), System.currentTimeMillis() - start);
            return response;
        };
    }

    /**
     * Sends a request again, up to {@code maxRetries} more times, when it fails with an I/O error
     * or, with {@code onServerError}, when the server answers 5xx.
     */
    public static Interceptor retryInterceptor(final int maxRetries, final boolean onServerError) {
        return chain -> {
            IOException failure = null;
            // maxRetries 2 allows up to 3 attempts.
            for (int attempt = 0; attempt <= maxRetries; attempt++) {
                if (attempt > 0) {
                    BRLogger.d("Retry %d: %s", attempt, chain.request().url());
                }
                try {
                    Response response = chain.proceed(chain.request());
                    // A 5xx on the last attempt is returned to the caller instead of being closed.
                    if (onServerError && response.code() >= 500 && attempt < maxRetries) {
                        // Closed before the next attempt so its connection is freed.
                        response.close();
                        continue;
                    }
                    return response;
                } catch (IOException e) {
                    failure = e;
                }
            }
            // When every attempt fails with an I/O error, the last one is thrown.
            throw failure;
        };
    }
}
