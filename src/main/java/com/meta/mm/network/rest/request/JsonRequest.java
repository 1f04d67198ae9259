/*
 * Bridges model objects and HTTP through volley. The constructor serialises the body with one
 * shared Jackson mapper, a custom Network performs the call with HttpURLConnection, and
 * parseNetworkResponse turns the answer bytes into the requested type. Two lazily built queues
 * share that network but differ in delivery. The main-thread queue posts results to the main
 * looper for send, while the direct queue delivers on the volley thread itself, so execute can
 * block on a future without needing the main thread. Nothing is cached, and failures reach
 * listeners and callers as volley errors.
 */
package com.meta.mm.network.rest.request;

import android.os.Handler;
import android.os.Looper;

import com.android.volley.ExecutorDelivery;
import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NoCache;
import com.android.volley.toolbox.RequestFuture;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.meta.mm.utils.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/**
 * A volley request that sends an object as JSON and parses the answer with Jackson into a model type.
 * Requests go through volley queues whose network is a plain HttpURLConnection: {@link #send} delivers
 * the answer on the main thread, {@link #execute} waits for it on the calling thread.
 */
public class JsonRequest<T> extends Request<T> {

    /** Listener of both the answer and the error of a request. */
    public interface RequestResponseListener<T> extends Response.Listener<T>, Response.ErrorListener {
    }

    private static final String TAG = LogUtils.makeLogTag(JsonRequest.class);
    /**
     * Used as both the connect and the read timeout; execute waits twice this, 30000 ms, for the
     * whole exchange.
     */
    private static final int TIMEOUT_MS = 15000;

    /**
     * Shared by all requests: unknown JSON fields are ignored, a single value is accepted where a
     * list is expected, and objects without properties serialise as {} instead of failing.
     */
    public static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

    private static RequestQueue sMainThreadQueue;
    private static RequestQueue sDirectQueue;

    /**
     * Class handed to Jackson; it may be an implementation of T, e.g. a Yahoo collection for
     * SearchableCollection.
     */
    private final Class<? extends T> mType;
    private final byte[] mBody;
    private final Response.Listener<T> mListener;

    public JsonRequest(int method, String url, Object body, Class<? extends T> type,
                       Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mType = type;
        mListener = listener;
        try {
            // The body is serialised once here, so later changes to the object are not sent; a
            // serialisation failure surfaces as an IllegalArgumentException from the constructor.
            mBody = body == null ? null : MAPPER.writeValueAsBytes(body);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Cannot write request body", e);
        }
        setShouldCache(false);
    }

    public JsonRequest(int method, String url, Object body, Class<? extends T> type,
                       RequestResponseListener<T> listener) {
        this(method, url, body, type, listener, listener);
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // Headers are ignored and no cache entry is given, which matches the queues' NoCache.
            return Response.success(MAPPER.readValue(response.data, mType), null);
        } catch (IOException | RuntimeException e) {
            LogUtils.LOGW(TAG, "Cannot parse answer of " + getUrl() + ": " + e);
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        mListener.onResponse(response);
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        return mBody;
    }

    /** Sends the request; its listener is called on the main thread. */
    public static void send(JsonRequest<?> request) {
        LogUtils.LOGD(TAG, "Sending " + request.getUrl());
        getQueue(false).add(request);
    }

    /** Sends a request and waits for its answer, parsed into type; throws the volley error on failure. */
    public static <T> T execute(int method, String url, Object body, Class<T> type)
            throws VolleyError {
        LogUtils.LOGD(TAG, "Executing " + url);
        RequestFuture<T> future = RequestFuture.newFuture();
        // The future serves as both listener and error listener, so it completes on either
        // outcome.
        JsonRequest<T> request = new JsonRequest<T>(method, url, body, type, future, future);
        future.setRequest(request);
        getQueue(true).add(request);
        try {
            // The direct queue delivers on its own thread, so the future completes even if the
            // main thread is the one blocked here.
            return future.get(2 * TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            // Volley errors are rethrown unchanged, so callers can tell ParseError, ServerError,
            // TimeoutError and NoConnectionError apart.
            throw e.getCause() instanceof VolleyError ? (VolleyError) e.getCause() : new VolleyError(e.getCause());
        } catch (Exception e) {
            // On a timeout or an interruption the request is cancelled so a late answer is not
            // delivered, and both cases are reported as TimeoutError.
            request.cancel();
            throw new TimeoutError();
        }
    }

    /**
     * Synchronized so that concurrent first calls build only one queue of each kind; each queue
     * runs two network threads.
     */
    private static synchronized RequestQueue getQueue(boolean direct) {
        if (direct ? sDirectQueue == null : sMainThreadQueue == null) {
            Executor executor = direct ? new Executor() {
                @Override
                public void execute(Runnable command) {
                    // Running the command inline delivers on the volley thread that produced the
                    // response.
                    command.run();
                }
            } : new Executor() {
                @Override
                public void execute(Runnable command) {
                    // Posting through a main-looper handler makes every listener of send run on
                    // the main thread.
                    new Handler(Looper.getMainLooper()).post(command);
                }
            };
            RequestQueue queue = new RequestQueue(new NoCache(), new UrlConnectionNetwork(), 2,
                    new ExecutorDelivery(executor));
            queue.start();
            if (direct) {
                sDirectQueue = queue;
            } else {
                sMainThreadQueue = queue;
            }
        }
        return direct ? sDirectQueue : sMainThreadQueue;
    }

    /** Performs a request over HttpURLConnection; any status outside 2xx is a server error. */
    private static class UrlConnectionNetwork implements Network {

        @Override
        public NetworkResponse performRequest(Request<?> request) throws VolleyError {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                connection.setUseCaches(false);
                for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
                byte[] body = request.getBody();
                // Only POST is mapped explicitly; every other volley method is sent as GET.
                connection.setRequestMethod(request.getMethod() == Method.POST ? "POST" : "GET");
                if (body != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", request.getBodyContentType());
                    OutputStream out = connection.getOutputStream();
                    out.write(body);
                    out.close();
                }
                int status = connection.getResponseCode();
                // For 4xx and 5xx statuses the body comes from the error stream, which may be
                // null; the body is then left empty.
                InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                if (in != null) {
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        data.write(buffer, 0, n);
                    }
                    in.close();
                }
                Map<String, String> headers = new HashMap<String, String>();
                for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                    // The status line appears under a null key and is skipped; only the first
                    // value of each header is kept.
                    if (header.getKey() != null && !header.getValue().isEmpty()) {
                        headers.put(header.getKey(), header.getValue().get(0));
                    }
                }
                NetworkResponse response = new NetworkResponse(status, data.toByteArray(), headers, false);
                // Any status outside 200 to 299, e.g. 304 or 404, becomes a ServerError carrying
                // the body and headers that were read.
                if (status < 200 || status > 299) {
                    throw new ServerError(response);
                }
                return response;
            } catch (SocketTimeoutException e) {
                throw new TimeoutError();
            } catch (IOException e) {
                throw new NoConnectionError(e);
            } finally {
                // The connection is closed on every outcome, including the ServerError thrown
                // above.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }
}
