package com.velnodex.admanagement.net;

import com.velnodex.admanagement.Constant;
import com.velnodex.admanagement.util.YoLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

/**
 * Represents a HTTP response.
 * 
 */
public final class HttpResponse
{
    private static final List<String> REMOVE_RESPONSE_HEADERS = Collections.singletonList("Transfer-Encoding");
    private final Map<String, List<String>> mHeaderMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final int mStatus;
    private final String mStatusMessage;
    private InputStream mResponseStream;
    private byte[] mContent;
    private String mResponseUrl;
    private Constant.ResponseErrorCode mError = Constant.ResponseErrorCode.NONE;

    
    // ========================== CONSTRUCTOR ============================
    
    /**
     * Creates a HTTP Response with the given status and no headers.
     * 
     * @param statusCode the HTTP response status code
     * @param statusMessage the HTTP response status code message
     */
    public HttpResponse(int statusCode, String statusMessage)
    {
        mStatus = statusCode;
        mStatusMessage = statusMessage;
    }

    /**
     * Creates a HTTP Response based on a copy of the given headers. The constructor
     * checks to see if response is GZIPed and if so, handles the decompression.
     * 
     * @param map the HTTP headers for the response
     * @param content the InputStream containing the response
     * @param status the response status code
     * @param statusMessage the response status message
     * @param responseUrl the response URL (may be different from request because of redirection following).
     */
    HttpResponse(Map<String, List<String>> map, InputStream content, int status, String statusMessage, 
                 String responseUrl)
    {
        this(map, status, statusMessage);
        mResponseUrl = responseUrl;

        boolean isGzipped = false;
        List<String> contentEncodingList = getHeader("Content-Encoding");
        if (contentEncodingList != null && 
            contentEncodingList.get(0).toLowerCase(Locale.ROOT).contains("gzip"))
        {
            isGzipped = true;
        }
        
        if (isGzipped)
        {
            try
            {
                mResponseStream = new GZIPInputStream(content);
            }
            catch (IOException e)
            {
                mResponseStream = content;
            }
        }
        else
        {
            mResponseStream = content;
        }
        // load up the response stream into mContent, 
        // which may cause changes to the headers (into httpResponse) since we may remove gzip
        // so allow the Proxy to see updated headers
        mContent = getContent();
        
    }

    /**
     * Creates a Proxy Response based on a copy of the headers from the original response.
     * 
     * @param map HTTP headers for the response
     * @param status the response status code
     * @param statusMessage the response status message
     */
    public HttpResponse(Map<String, List<String>> map, int status, String statusMessage) 
    {
        this(status, statusMessage);
        for (Map.Entry<String, List<String>> entry : map.entrySet())
        {
            // key = null maps to the response status line
            if (entry.getKey() != null)
            {
                mHeaderMap.put(entry.getKey(), entry.getValue() );
            }
        }
    }
    
    /**
     * Creates a HTTP Response that represents an error by setting the given error code
     * 
     * @param error the error code associated with the error
     * @param httpStatus the response status code
     * @param statusMessage the response status message
     */
    HttpResponse(Constant.ResponseErrorCode error, int httpStatus, String statusMessage)
    {
        this(httpStatus, statusMessage);

        setErrorCode(error);
    }


    // ============================== METHODS ============================

    /**
     * Gets the content of the response as bytes. If the response content gzipped then it'll have been
     * decompressed dynamically when the input stream of the response was read.
     *
     * @return the response content, or an empty array if the stream could not be read.
     */
    public byte[] getContent()
    {
        byte[] responseContent = mContent;
        if ( responseContent != null )
        {
            return responseContent;
        }
        
        try ( InputStream is = mResponseStream;
              ByteArrayOutputStream buffer = new ByteArrayOutputStream() )
        {
            byte[] chunk = new byte[65536];    // read in 64kb chunks
            for ( int count; (count = is.read( chunk )) != -1; )
            {
                buffer.write(chunk, 0, count);
            }
            buffer.flush();
            responseContent = mContent = buffer.toByteArray();

            // since we have fully read in the stream, we need to change
            // Content-Length header to reflect new size 
            // and also remove Content-Encoding since the content is no longer compressed
            mHeaderMap.put("Content-Length", Collections.singletonList(Integer.toString(responseContent.length)) );
            mHeaderMap.remove( "Content-Encoding" );
        }
        catch (Exception e)
        {
            YoLog.e(Constant.getLogTag(), "getContent exception: "+e.getMessage());
            setErrorCode( Constant.ResponseErrorCode.ERR_READ_STREAM );
            responseContent = mContent = new byte[0];
        }
        return responseContent;
    }

    /**
     * Gets the Content-Type from the response.
     * 
     * @return the content type in the response
     */
    public String getContentType()
    {
        List<String> contentTypeList = getHeader("Content-Type");
        return contentTypeList == null ? "" : contentTypeList.get(0);
    }

    /**
     * Returns the error code for the response.
     *
     * @return the error code for the response
     */
    public Constant.ResponseErrorCode getErrorCode()
    {
        return mError;
    }

    /**
     * Returns the values of a HTTP header of the response.
     *
     * @param key the String holding the HTTP header name.
     * @return the header values, or null if the header is absent
     */
    public List<String> getHeader(String key)
    {
        return mHeaderMap.get(key);
    }

    /**
     * Returns the HTTP headers for the response.
     * 
     * @return a Map holding the headers
     */
    public Map<String, List<String>> getHeaders()
    {
        return mHeaderMap;
    }

    /**
     * Formats the status line and headers of the response so we can write them into socket output stream
     *
     * @return the headers of the response as bytes
     */
    private byte[] getHeaderString()
    {
        StringBuilder sbHeaders = new StringBuilder("HTTP/1.1 ").append(mStatus).append(" ").append(mStatusMessage).append("\r\n");
        for(Map.Entry<String, List<String>> entry : mHeaderMap.entrySet())
        {
            if (REMOVE_RESPONSE_HEADERS.contains(entry.getKey()))
                continue;

            sbHeaders.append(entry.getKey()).append(": ").append(entry.getValue().toString().substring(1,entry.getValue().toString().length() - 1)).append("\r\n");
        }
        sbHeaders.append("\r\n");

        return sbHeaders.toString().getBytes();
    }

    /**
     * Gets the response status as an int.
     *
     * @return the response status
     */
    public int getStatus()
    {
        return mStatus;
    }
    
    /**
     * Gets the response URL (may differ from the request URL because of redirection)
     * 
     * @return the URL associated with the response
     */
    public String getResponseUrl()
    {
        return mResponseUrl;
    }
    
    /**
     * Determines if the response has a status code outside the range of 200 to 299
     *
     * @return true if failed, otherwise false
     */
    public boolean isFailed() 
    {
        return ! isSuccess();
    }
   
    /**
     * Determines if the response has a status code within the successful range of HTTP status codes
     *
     * @return true if successful, otherwise false
     */
    public boolean isSuccess() 
    {
        return mStatus >= 200 && mStatus < 300;
    }
    
    /**
     * Sets the response content.
     * 
     * @param content byte array representing content to set.
     */
    void setContent( byte[] content )
    {
        mContent = content;

        //removed gzip compression tag to report the content as is, no longer compressed
        mHeaderMap.put("Content-Length", Collections.singletonList(Integer.toString(content.length)));
        mHeaderMap.remove( "Content-Encoding" );

    }
    
    /**
     * Sets an error code for the response
     *
     * @param error the error code
     */
    void setErrorCode( Constant.ResponseErrorCode error )
    {
        mError = error;
    }

    /**
     * Writes the contents of the response to the passed OutputStream.
     * 
     * @param outputStream the OutputStream to write to
     */
    int writeTo(OutputStream outputStream)
    {
        int numBytes;
        try
        {
            outputStream.write(getHeaderString());
            outputStream.write(mContent);
            numBytes = mContent.length;
        }
        catch (Exception e)
        {
            numBytes = 0;
            YoLog.e(Constant.getLogTag(), "******* writeTo exception: " + e.getMessage());
            setErrorCode( Constant.ResponseErrorCode.ERR_READ_STREAM );
        }

        return numBytes;
    }

}
