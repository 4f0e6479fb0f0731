/*
 * Replacement for OkGo's PostRequest: a POST with headers and a byte body, sent by OkHttp off the
 * main thread; the callback runs on the main thread.
 */
package com.lzy.okgo.request;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.HttpHeaders;
import com.lzy.okgo.model.Response;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.RequestBody;

public class PostRequest<T> {
    private final Request.Builder builder;
    private byte[] content = new byte[0];

    public PostRequest(String url) {
        builder = new Request.Builder().url(url);
    }

    public PostRequest<T> tag(Object tag) {
        builder.tag(tag);
        return this;
    }

    public PostRequest<T> headers(HttpHeaders headers) {
        for (Map.Entry<String, String> header : headers.headersMap.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        return this;
    }

    public PostRequest<T> upBytes(byte[] bs) {
        content = bs;
        return this;
    }

    public void execute(final StringCallback callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        // The body is sent with no media type, so OkHttp adds no Content-Type header for it.
        // OkGo's own upBytes marks the bytes as application/octet-stream.
        Request request = builder.post(RequestBody.create(null, content)).build();
        OkGo.getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(main, callback, new Response<String>(null), false);
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                String body = response.body().string();
                deliver(main, callback, new Response<>(body), response.isSuccessful());
            }
        });
    }

    private static void deliver(Handler main, final StringCallback callback, final Response<String> response,
                                final boolean success) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (success) callback.onSuccess(response);
                else callback.onError(response);
            }
        });
    }
}
