// Stand-in for Fast Android Networking's request and its builder (com.androidnetworking.common.ANRequest):
// builds an OkHttp request, enqueues it on the client given to AndroidNetworking.initialize() and calls the
// listeners on the main thread. A cancelled request reports nothing.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.UploadProgressListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * The request is assembled only when getAsJSONObject runs, and counting reads the upload progress
 * listener at that moment, so setUploadProgressListener has to be called first. GET moves the
 * query map into the URL, "UPLOAD" builds a multipart body whose file parts take a content type
 * guessed from the file name, falling back to application/octet-stream, and any other method sends
 * a form body. The response body is read fully and closed before the status is checked, so a
 * failed read is handed to onFailure and reported as a connection error.
 */
public class ANRequest {

    private final Builder builder;
    private UploadProgressListener uploadProgressListener;

    private ANRequest(Builder builder) {
        this.builder = builder;
    }

    public ANRequest setUploadProgressListener(UploadProgressListener listener) {
        uploadProgressListener = listener;
        return this;
    }

    public void getAsJSONObject(final JSONObjectRequestListener listener) {
        builder.client.newCall(okHttpRequest()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                onMainThread(call, () -> listener.onError(new ANError(0, null, "connectionError", e)));
            }

            @Override
            public void onResponse(Call call, Response response) {
                String body;
                try (Response r = response) {
                    body = r.body().string();
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                }
                int code = response.code();
                if (!response.isSuccessful()) {
                    onMainThread(call, () -> listener.onError(new ANError(code, body, "responseFromServerError", null)));
                    return;
                }
                try {
                    JSONObject json = new JSONObject(body);
                    onMainThread(call, () -> listener.onResponse(json));
                } catch (JSONException e) {
                    onMainThread(call, () -> listener.onError(new ANError(code, body, "parseError", e)));
                }
            }
        });
    }

    private static void onMainThread(Call call, Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!call.isCanceled()) runnable.run();
        });
    }

    private Request okHttpRequest() {
        Request.Builder request = new Request.Builder().tag(builder.tag);
        if (builder.method.equals("GET")) {
            HttpUrl.Builder url = HttpUrl.get(builder.url).newBuilder();
            for (Map.Entry<String, String> e : builder.queryParameters.entrySet()) {
                url.addQueryParameter(e.getKey(), e.getValue());
            }
            return request.url(url.build()).get().build();
        }
        RequestBody body;
        if (builder.method.equals("UPLOAD")) {
            MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (Map.Entry<String, String> e : builder.multipartParameters.entrySet()) {
                multipart.addFormDataPart(e.getKey(), e.getValue());
            }
            for (Map.Entry<String, File> e : builder.multipartFiles.entrySet()) {
                File file = e.getValue();
                String type = URLConnection.guessContentTypeFromName(file.getName());
                multipart.addFormDataPart(e.getKey(), file.getName(),
                        RequestBody.create(file, MediaType.parse(type != null ? type : "application/octet-stream")));
            }
            body = counting(multipart.build());
        } else {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, String> e : builder.bodyParameters.entrySet()) {
                form.add(e.getKey(), e.getValue());
            }
            body = form.build();
        }
        return request.url(builder.url).post(body).build();
    }

    /** Reports the bytes written of the body to the upload progress listener, if one is set. */
    private RequestBody counting(final RequestBody body) {
        final UploadProgressListener listener = uploadProgressListener;
        if (listener == null) return body;
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return body.contentType();
            }

            @Override
            public long contentLength() throws IOException {
                return body.contentLength();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                final long total = contentLength();
                BufferedSink counted = Okio.buffer(new ForwardingSink(sink) {
                    private long written;

                    @Override
                    public void write(Buffer source, long byteCount) throws IOException {
                        super.write(source, byteCount);
                        written += byteCount;
                        final long done = written;
                        new Handler(Looper.getMainLooper()).post(() -> listener.onProgress(done, total));
                    }
                });
                body.writeTo(counted);
                counted.flush();
            }
        };
    }

    /** One builder for the three kinds of request: "GET" (query), "POST" (form body), "UPLOAD" (multipart). */
    public static class Builder {
        private final OkHttpClient client;
        private final String method;
        private final String url;
        private final Map<String, String> queryParameters = new LinkedHashMap<>();
        private final Map<String, String> bodyParameters = new LinkedHashMap<>();
        private final Map<String, String> multipartParameters = new LinkedHashMap<>();
        private final Map<String, File> multipartFiles = new LinkedHashMap<>();
        private Object tag;

        public Builder(OkHttpClient client, String method, String url) {
            this.client = client;
            this.method = method;
            this.url = url;
        }

        public Builder addQueryParameter(String key, String value) {
            queryParameters.put(key, value);
            return this;
        }

        /** A null value is left out. */
        public Builder addBodyParameter(String key, String value) {
            if (value != null) bodyParameters.put(key, value);
            return this;
        }

        /** A null value is left out. */
        public Builder addMultipartParameter(String key, String value) {
            if (value != null) multipartParameters.put(key, value);
            return this;
        }

        public Builder addMultipartFile(String key, File file) {
            multipartFiles.put(key, file);
            return this;
        }

        /** The tag AndroidNetworking.cancel(tag) matches. */
        public Builder setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        public Builder setPriority(Priority priority) {
            return this;
        }

        public ANRequest build() {
            return new ANRequest(this);
        }
    }
}
