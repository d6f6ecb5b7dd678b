/*
 * Sends asynchronous GET and POST requests through one shared OkHttpClient, so all calls reuse its
 * connection pool and dispatcher. enqueue returns immediately, and results arrive only through the
 * callback.
 */
package cn.norrovia.utils;

import java.util.Map;

import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * 异步http请求, 回调在OkHttp的线程上
 */
public class HttpUtils {
    private static final OkHttpClient client = new OkHttpClient();

    public static void get(String url, Map<String, String> headers, Callback callback) {
        Request request = new Request.Builder().url(url).headers(Headers.of(headers)).build();
        client.newCall(request).enqueue(callback);
    }

    public static void post(String url, Map<String, String> headers, RequestBody body, Callback callback) {
        Request request = new Request.Builder().url(url).headers(Headers.of(headers)).post(body).build();
        client.newCall(request).enqueue(callback);
    }

    public static RequestBody createBody(byte[] data) {
        // The body carries raw bytes typed application/octet-stream.
        return RequestBody.create(data, MediaType.parse("application/octet-stream"));
    }
}
