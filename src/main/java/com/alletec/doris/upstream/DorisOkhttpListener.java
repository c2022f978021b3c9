/*
 * Times each phase of every OkHttp call and logs the results, but only when the media3 log level
 * is LOG_LEVEL_ALL. Each call gets its own listener from the shared factory, so the timestamp
 * fields belong to one call and need no locking. Connection acquisition writes one log line: pool
 * counts, the URL and, for a freshly opened connection, its DNS, connect and TLS times. Call end
 * or failure writes a second line with chained phase durations and byte counts. Absolute times are
 * seconds since this class was loaded, and pool counts come from the client handed to FACTORY
 * through withClient.
 */
package com.alletec.doris.upstream;

import androidx.media3.common.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.ConnectionPool;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;
import okhttp3.internal.connection.RealConnection;

public class DorisOkhttpListener extends EventListener {

    private static final String TAG = "DorisOkhttpListener";
    /**
     * Set once at class load, so log lines from different calls share one time origin.
     */
    private static final long baseStartMs = System.currentTimeMillis();
    /**
     * connectionAcquired reads the connection pool from this instance's client, not from whichever
     * factory created the listener.
     */
    public static final DorisOkhttpListener.DefaultFactory FACTORY = new DorisOkhttpListener.DefaultFactory();
    private final String url;
    private final long callId;
    /**
     * Taken when the listener is built, which happens before the callStart event; the "start"
     * segment is the gap between this value and callStartTime.
     */
    private final long callStart;
    /**
     * Each timestamp stays 0 until its event fires for this call.
     */
    private long callStartTime;
    private long dnsStartTime;
    private long connectStartTime;
    private long secureConnectStartTime;
    private long secureConnectEndTime;
    private long connectEndTime;
    private long connectionAcquiredTime;
    private long requestBodyEndTime;
    private long responseHeadersStartTime;
    private long responseBodyStartTime;
    private long responseBodyEndTime;
    private long callEndTime;
    private long requestBodyBytes;
    private long responseBodyBytes;
    private String callFailedMessage;
    private String connectFailedMessage;

    DorisOkhttpListener(long callId, String url) {
        this.callId = callId;
        this.callStart = System.currentTimeMillis();
        this.url = url;
    }

    private void print() {
        if (Log.getLogLevel() == Log.LOG_LEVEL_ALL) {
            long callEnd = System.currentTimeMillis();
            StringBuilder sb = new StringBuilder();
            // The id is zero-padded to four digits, so call 7 prints as "0007". The three numbers
            // are: now since class load, total call time, and listener creation since class load.
            sb.append(String.format("%04d %.3f %.3f %.3f end", this.callId, this.ms2s(callEnd - baseStartMs), this.ms2s(callEnd - this.callStartTime), this.ms2s(this.callStart - baseStartMs)));
            // Each segment runs from the previous milestone to the next, so the segments add up to
            // creation-through-callEnd when every event has fired.
            sb.append(String.format(" - start %.3f conn %.3f req %.3f exec %.3f head %.3f body %.3f end %.3f", this.ms2s(this.callStartTime - this.callStart), this.ms2s(this.connectionAcquiredTime - this.callStartTime), this.ms2s(this.requestBodyEndTime - this.connectionAcquiredTime), this.ms2s(this.responseHeadersStartTime - this.requestBodyEndTime), this.ms2s(this.responseBodyStartTime - this.responseHeadersStartTime), this.ms2s(this.responseBodyEndTime - this.responseBodyStartTime), this.ms2s(this.callEndTime - this.responseBodyEndTime)));
            sb.append(", bytes ").append(this.requestBodyBytes).append(" ").append(this.responseBodyBytes);
            if (this.callFailedMessage != null) {
                sb.append("\ncall failed!!! - ").append(this.callFailedMessage);
            }

            Log.i(TAG, sb.toString());
        }
    }

    @Override
    public void callStart(Call call) {
        this.callStartTime = System.currentTimeMillis();
    }

    @Override
    public void dnsStart(Call call, String domainName) {
        this.dnsStartTime = System.currentTimeMillis();
    }

    @Override
    public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
        this.connectStartTime = System.currentTimeMillis();
    }

    @Override
    public void secureConnectStart(Call call) {
        this.secureConnectStartTime = System.currentTimeMillis();
    }

    @Override
    public void dnsEnd(Call call, String domainName, List<InetAddress> inetAddressList) {
    }

    @Override
    public void secureConnectEnd(Call call, Handshake handshake) {
        this.secureConnectEndTime = System.currentTimeMillis();
    }

    @Override
    public void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol) {
        this.connectEndTime = System.currentTimeMillis();
    }

    @Override
    public void connectFailed(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol, IOException ioe) {
        // A failed attempt still closes the connect interval; a later attempt on another route
        // overwrites both timestamps.
        this.connectEndTime = System.currentTimeMillis();
        this.connectFailedMessage = ioe.getMessage();
    }

    @Override
    public void connectionAcquired(Call call, Connection acquiredConnection) {
        // Seeds requestBodyEndTime so the "req" segment has a start point even when no
        // requestBodyEnd event fires, as with a bodyless GET.
        this.requestBodyEndTime = this.connectionAcquiredTime = System.currentTimeMillis();
        if (Log.getLogLevel() == Log.LOG_LEVEL_ALL) {
            // The cast reaches OkHttp's internal connection type, which exposes the route, socket
            // and handshake.
            RealConnection connection = (RealConnection) acquiredConnection;
            Route route = connection.route();
            ConnectionPool connectionPool = FACTORY.client.connectionPool();
            StringBuilder sb = new StringBuilder();
            sb.append(String.format("%04d %.3f %.3f %.3f conn", this.callId, this.ms2s(this.connectionAcquiredTime - baseStartMs), this.ms2s(this.connectionAcquiredTime - this.callStartTime), this.ms2s(this.callStart - baseStartMs)));
            sb.append(", ").append(connection.hashCode()).append(" ").append(connectionPool.idleConnectionCount()).append("/").append(connectionPool.connectionCount()).append(" - ").append(this.url);
            // A pooled connection that is reused fires no DNS or connect events, so both fields
            // stay 0 and this block is skipped.
            if (this.dnsStartTime > 0L || this.connectStartTime > 0L) {
                sb.append("\nnewConnection - ");
                // The dns figure runs to connectStart, so it also includes any gap before
                // connecting; for plain HTTP both TLS fields stay 0 and ssl prints 0.000.
                sb.append(String.format("dns %.3f conn %.3f ssl %.3f", this.ms2s(this.connectStartTime - this.dnsStartTime), this.ms2s(this.connectEndTime - this.connectStartTime), this.ms2s(this.secureConnectEndTime - this.secureConnectStartTime)));
                sb.append(", ").append(connection.socket().getRemoteSocketAddress().toString()).append(" ").append(connection.socket().getLocalSocketAddress().toString()).append(" ").append(route.proxy()).append(" ").append(connection.protocol()).append(", ssl ").append(connection.handshake() != null ? connection.handshake().cipherSuite() : "none");
                if (this.connectFailedMessage != null) {
                    sb.append(", connect failed!!! - ").append(this.connectFailedMessage);
                }
            }
            Log.i(TAG, sb.toString());
        }
    }

    @Override
    public void connectionReleased(Call call, Connection connection) {
    }

    @Override
    public void requestHeadersStart(Call call) {
        // Moves the end of "req" forward to the start of the headers; requestBodyEnd moves it
        // again when there is a body.
        this.requestBodyEndTime = System.currentTimeMillis();
    }

    @Override
    public void requestHeadersEnd(Call call, Request request) {
    }

    @Override
    public void requestBodyStart(Call call) {
    }

    @Override
    public void requestBodyEnd(Call call, long byteCount) {
        this.requestBodyEndTime = System.currentTimeMillis();
        this.requestBodyBytes = byteCount;
    }

    @Override
    public void responseHeadersStart(Call call) {
        this.responseHeadersStartTime = System.currentTimeMillis();
    }

    @Override
    public void responseHeadersEnd(Call call, Response response) {
    }

    @Override
    public void responseBodyStart(Call call) {
        this.responseBodyStartTime = System.currentTimeMillis();
        // When no header-start time was recorded, it is set equal to body start, so "head" prints
        // 0 instead of a span measured from 0.
        if (this.responseHeadersStartTime < 1L) {
            this.responseHeadersStartTime = this.responseBodyStartTime;
        }
    }

    @Override
    public void responseBodyEnd(Call call, long byteCount) {
        this.responseBodyEndTime = System.currentTimeMillis();
        this.responseBodyBytes = byteCount;
    }

    @Override
    public void callEnd(Call call) {
        this.callEndTime = System.currentTimeMillis();
        this.print();
    }

    @Override
    public void callFailed(Call call, IOException ioe) {
        // Failure finishes the call in the same way as callEnd, and the message is added as an
        // extra line in print.
        this.callEndTime = System.currentTimeMillis();
        this.callFailedMessage = ioe.getMessage();
        this.print();
    }

    /**
     * Millisecond span to seconds, e.g. 1534 becomes 1.534.
     */
    private float ms2s(long ms) {
        return (float) ms / 1000.0F;
    }

    /**
     * Creates one listener per call and numbers the calls.
     */
    public static class DefaultFactory implements Factory {
        OkHttpClient client;

        /**
         * Atomic because create can run on several dispatcher threads at once; getAndIncrement
         * gives each call a unique id.
         */
        final AtomicLong nextCallId = new AtomicLong(1L);

        public DefaultFactory() {
        }

        @Override
        public EventListener create(Call call) {
            // The URL is captured here so that connectionAcquired can log it.
            return new DorisOkhttpListener(this.nextCallId.getAndIncrement(), call.request().url().toString());
        }

        public void withClient(OkHttpClient client) {
            this.client = client;
            // Restarts numbering at 1 whenever a client is attached.
            this.nextCallId.set(1L);
        }
    }
}
