package com.velnodex.admanagement.net;

import android.util.Log;

import com.velnodex.admanagement.Constant;
import com.velnodex.admanagement.Event;
import com.velnodex.admanagement.EventSource;
import com.velnodex.admanagement.Session;
import com.velnodex.admanagement.util.YoLog;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A HTTP proxy that runs locally and allows all requests/responses to be inspected/modified.
 * Port number is allocated dynamically - use getPort to discover its value. Stop using shutdown method.
 * 
 */
public final class ProxyServer extends EventSource<Integer> implements Runnable
{
    /**
     * Header names are compared without regard to case, matching how HTTP treats them.
     */
    private final Map<String, String> mCustomHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final ExecutorService mExecutor;
    private final ServerSocket mServerSocket;
    private final ResponseHandler mResponseHandler;
    private final RequestHandler mRequestHandler;
    private final String mUserAgent;
    private final int mRequestTimeout;
    private final int mPort;
    private boolean mRunning;
    private boolean mClientInitiatedShutdown;

    // ===========================================================================
    // ========================== CONSTRUCTOR ====================================
    // ===========================================================================

    /**
     * Proxy constructor, that uses the given server socket and sets up the executor that services incoming HTTP requests.
     * 
     * @param serverSocket a server socket for use by the proxy
     * @param requestHandler callback to provide additional manipulation of HTTP requests
     * @param responseHandler callback to provide additional manipulation of HTTP responses
     * @param customHeaders custom headers to be transmitted along with the request
     * @param userAgent custom User-Agent to be transmitted along with the request
     * @param requestTimeout timeout used to override default timeout for proxy requests
     */
    ProxyServer(ServerSocket serverSocket, RequestHandler requestHandler, ResponseHandler responseHandler,
                Map<String, String> customHeaders, String userAgent, int requestTimeout )
    {
        mServerSocket = serverSocket;
        mRequestTimeout = requestTimeout;
        // Keys are copied into a case-insensitive map, so names differing only in case collapse to
        // one entry, with the later value kept. A null map throws here, and create then closes the
        // socket and returns null.
        mCustomHeaders.putAll(customHeaders);
        mUserAgent = userAgent;
        // Because create binds to port 0, this reads the port the OS actually chose.
        mPort = serverSocket.getLocalPort();
        mRequestHandler = requestHandler;
        mResponseHandler = responseHandler;
        // A cached pool gives each concurrent connection its own thread and reuses idle ones, so
        // one slow request does not hold up others.
        mExecutor = Executors.newCachedThreadPool();
        Log.d( Constant.getLogTag(), "Velnodex SDK Proxy listening on port: " + mPort );
    }

    /**
     * Creates the proxy on an OS allocated port and starts its listening thread.
     *
     * @return the proxy, or null if it could not be created
     */
    public static ProxyServer create( RequestHandler requestHandler, ResponseHandler responseHandler,
                                      Session.SessionProperties sessionProperties )
    {
        // Without a response handler no proxy is created, and the caller gets null just as when
        // the socket cannot be opened.
        if (responseHandler == null)
        {
            YoLog.e(Constant.getLogTag(), "responseHandler cannot be NULL");
            return null;
        }

        ProxyServer proxyServer = null;
        ServerSocket serverSocket = null;
        try
        {
            // port 0 specifies that OS will allocate a port for us 
            serverSocket = new ServerSocket(0);
            serverSocket.setReuseAddress( true );
            proxyServer = new ProxyServer(serverSocket, requestHandler, responseHandler,
                                          sessionProperties.getCustomHttpHeaders(),
                                          sessionProperties.getProxyUserAgent(),
                                          sessionProperties.getRequestTimeout() );
        }
        catch (Exception e)
        {
            YoLog.e(Constant.getLogTag(), "Failed to open ServerSocket");
            // If anything fails after the socket is opened, the socket is closed so the port is
            // released.
            if ( serverSocket != null )
            {
                try
                {
                    serverSocket.close();
                }
                catch (IOException f)
                {
                }
            }
        }

        if (proxyServer != null)
        {
            // The accept loop runs on its own thread, so create returns without blocking.
            Thread proxyThread = new Thread(proxyServer);
            proxyThread.start();
        }

        return proxyServer;
    }
    
    // ============================== METHODS ============================

    /**
     * Returns the local port that the proxy listens on
     *
     * @return the port number for the proxy
     */
    public int getPort()
    {
        return mPort;
    }
    
    /**
     * Gets the timeout value applied to any HTTP request.
     * 
     * @return the timeout
     */
    public int getRequestTimeout()
    {
        return mRequestTimeout;
    }

    @Override
    public void run() 
    {
        // Closing the server socket in shutdown makes the blocking accept throw, which ends this
        // loop; that exception is only logged when shutdown was not requested.
        try 
        {
            mRunning = true;
            while (isRunning()) 
            {
                Socket socket = mServerSocket.accept();
                // Only connections from this device are serviced; any other peer is closed at once
                // and the loop goes back to accepting.
                if (!socket.getInetAddress().isLoopbackAddress())
                {
                    YoLog.d(Log.VERBOSE, Constant.getLogTag(), "reject non-local connection on socket");
                    try
                    {
                        socket.close();
                    }
                    catch (IOException e)
                    {
                    }
                    continue;
                }
                Task task = new Task(socket);
                YoLog.d(Log.VERBOSE, Constant.getLogTag(), "accept connection on socket");
                mExecutor.execute(task);
            }
            mExecutor.shutdown();
        }
        catch (Exception e)
        {
            // Don't report error if we've asked for it!
            if ( !mClientInitiatedShutdown )
            {
                // Report warning
                String message = e.getMessage();
                Log.w(Constant.getLogTag(), (null != message) ? message : "[no message]");
                StackTraceElement[] stackTrace = e.getStackTrace();
                for ( StackTraceElement stackTraceElement : stackTrace )
                {
                    Log.w(Constant.getLogTag(), stackTraceElement.toString());
                }
            }
        }
    }

    /**
     * Under normal conditions, this should return true while the server is operational.
     * 
     * @return result to show whether the server is running or not.
     */
    private boolean isRunning() 
    {
        return mRunning;
    }

    /**
     * Stops the HTTP proxy from running permanently.
     */
    public void shutdown() 
    {
        // Both flags are set before the socket is closed, so the exception raised in accept is
        // seen as requested and not logged.
        mRunning = false;
        mClientInitiatedShutdown = true;
        try
        {
            mServerSocket.close();
        }
        catch (IOException e)
        {
        }
        YoLog.d(Log.VERBOSE, Constant.getLogTag(), "proxy socket closed");
    }

    /**
     * Class to handle an incoming connection to the proxy.
     * 
     */
    private class Task implements Runnable
    {
        private final Socket mSocket;

        // ==========================================================
        // =============== CONSTRUCTOR ==================
        // ==========================================================

        Task( Socket socket )
        {
            mSocket = socket;
        }

        /**
         * Lets the response handler rewrite a successful response, writes the result to the
         * client, then reports the status or error code to listeners.
         */
        private void handleProxyHttpRequest(Event<HttpResponse> event,
                                            HttpRequest request, DataOutputStream outputStream)
        {
            HttpResponse response = event.getPayload();
            if (response.isSuccess())
            {
                YoLog.d(Log.VERBOSE, Constant.getLogTag(), "proxy received successful response");
                // If the handler returns null, the original response is still sent, so the client
                // always gets a reply.
                HttpResponse updatedResponse = mResponseHandler.handleResponse(request, response);
                if (updatedResponse == null)
                {
                    YoLog.e(Constant.getLogTag(), "Unable to process proxy response");
                }
                else
                {
                    response = updatedResponse;
                }
            }
            else
            {
                YoLog.e(Constant.getLogTag(), "proxy HTTP response was NOT successful, status: " + response.getStatus() +
                                              ", error code: " + response.getErrorCode());
            }

            response.writeTo(outputStream);
            // Listeners share one Integer channel: they get the HTTP status when there is no error
            // code, and otherwise the error code's value.
            if (response.getErrorCode() == Constant.ResponseErrorCode.NONE)
            {
                // notify listeners we serviced the request
                ProxyServer.this.notify(response.getStatus());
            }
            else
            {
                // request encountered an error. notify listeners with error code
                ProxyServer.this.notify(response.getErrorCode().getValue());
            }
        }

        // ================== RUNNABLE ===============================

        @Override
        public void run()
        {
            try (DataOutputStream outputStream = new DataOutputStream(mSocket.getOutputStream());
                 BufferedReader in = new BufferedReader(new InputStreamReader(mSocket.getInputStream())))
            {
                // create an HTTP request object from the input stream
                HttpRequest request = HttpRequest.create( in, mCustomHeaders, mUserAgent, mRequestTimeout);
                
                // The request handler is optional and runs before the outbound request is made.
                if (mRequestHandler != null)
                {
                    YoLog.d(Log.VERBOSE, Constant.getLogTag(), "request handler is servicing HTTP request");
                    mRequestHandler.handleRequest(request);
                }

                if (request != null)
                {
                    YoLog.d(Log.VERBOSE, Constant.getLogTag(), "proxy is servicing HTTP request");
                    // The reply to the client is written from the outcome callback, not from this
                    // method.
                    HttpConnection.get( request, outcome -> handleProxyHttpRequest(outcome, request, outputStream));
                }
                else
                {
                    // A null request is reported as ERR_MALFORMED_URL, and nothing is written back
                    // to the client.
                    YoLog.e(Constant.getLogTag(), "proxy did not make HTTP request : " + Constant.ResponseErrorCode.ERR_MALFORMED_URL);
                    // notify listeners the request encountered an error
                    ProxyServer.this.notify(Constant.ResponseErrorCode.ERR_MALFORMED_URL.getValue());
                }
            }
            catch (IOException ioe)
            {
                // Some IOExceptions have no message, so toString is used instead; listeners are
                // then told ERR_CONNECTION_FAILED.
                String errorMessage = (ioe.getMessage() != null) ? ioe.getMessage() : ioe.toString();
                YoLog.e(Constant.getLogTag(), errorMessage);
                for (StackTraceElement elem : ioe.getStackTrace())
                {
                    YoLog.e(Constant.getLogTag(), elem.toString());
                }
                // notify listeners we could not open connection for request
                ProxyServer.this.notify(Constant.ResponseErrorCode.ERR_CONNECTION_FAILED.getValue());
            }
        }
    }
}
