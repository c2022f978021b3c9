/*
 * Parses a DASH manifest held in bytes with a SAX parser and turns it into a PlaylistPayload.
 * parse runs DashManifestHandler over the bytes and asks it for a payload only when no error was
 * flagged. The handler fills one key-value map as the document streams by: MPD attributes give the
 * analytics and pause URLs, and the Location text gives the scheme, host, port, query string and
 * session identifier. Failures end in a null return, not an exception.
 */
package com.velnodex.admanagement.internal;

import com.velnodex.admanagement.Constant;
import com.velnodex.admanagement.util.YoLog;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.helpers.DefaultHandler;

public final class DashManifestParser
{
    private DashManifestParser()
    {
    }

    public static PlaylistPayload parse(final byte[] rawData)
    {
        // Null or zero-length input is logged and yields null before any parser is built.
        if (rawData == null || rawData.length == 0)
        {
            YoLog.e(Constant.getLogTag(), "DASH manifest is empty");
            return null;
        }

        InputStream istream = new ByteArrayInputStream(rawData);
        SAXParserFactory spf = SAXParserFactory.newInstance();

        // With external entities turned off, entity references are not fetched from outside the
        // bytes. A parser that does not recognize or support a feature only logs a warning, and
        // parsing goes on.
        try
        {
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        }
        catch (SAXNotRecognizedException e)
        {
            YoLog.w(Constant.getLogTag(), "Unsupported feature in this parser", e);
        }
        catch (SAXNotSupportedException e)
        {
            YoLog.w(Constant.getLogTag(), "Unsupported feature in this parser", e);
        }
        catch (ParserConfigurationException e)
        {
            YoLog.e(Constant.getLogTag(), "Failed to set XML parser configuration: ", e);
            return null;
        }

        try 
        {
            SAXParser parser = spf.newSAXParser();

            DashManifestHandler handler = new DashManifestHandler();
            parser.parse(istream, handler);

            if(handler.isError())
            {
                YoLog.e(Constant.getLogTag(), "DASH playlist could not be parsed");
                return null;
            }
            else
            {
                return handler.createPayload(new String(rawData));
            }
        }
        catch (Exception e)
        {
            // Any failure while building the parser or parsing, including malformed XML, is logged
            // and ends in the null return below.
            YoLog.e(Constant.getLogTag(), "Failed to parse DASH manifest: ", e);
        }

        return null;
    }

    private static class DashManifestHandler extends DefaultHandler 
    {
        /**
         * Passed unchanged into every payload this handler creates.
         */
        private static final int INTER_SEGMENT_TIMEOUT_DASH = 1600;

        /**
         * Collects element text between callbacks. Characters may arrive in several chunks, so
         * text is appended and only read at the closing tag.
         */
        private final StringBuilder mBuilder = new StringBuilder();
        private final HashMap<String, String> mData = new HashMap<String, String>();
        private static final Pattern YOJS_LOCATION_PATTERN = Pattern.compile("yo.js=([^&]+)");
        private static final Pattern JSESS_LOCATION_PATTERN = Pattern.compile(";jsessionid=([^?\\s]+)");
        /**
         * Set when the Location text gives no valid URL or no session identifier. A manifest with
         * no Location element leaves it false.
         */
        private boolean mError;

        /*constructor*/ DashManifestHandler()
        {
        }

        PlaylistPayload createPayload(final String rawData)
        {
            if (mError)
            {
                return null;
            }
            return new PlaylistPayload(mData, INTER_SEGMENT_TIMEOUT_DASH, rawData);
        }

        boolean isError()
        {
            return mError;
        }

        @Override
        public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) throws SAXException 
        {
            super.startElement(uri, localName, qName, attributes);

            // Clearing here means the text read at a closing Location tag is only what came after
            // the most recent opening tag.
            mBuilder.setLength(0);
            if (qName.equalsIgnoreCase("MPD"))
            {
                // getValue gives null for a missing attribute, so these keys may map to null.
                mData.put("ANALYTICURL", attributes.getValue("analytics"));
                mData.put("PAUSEURL", attributes.getValue("livePause"));
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException
        {
            super.endElement(uri, localName, qName);

            if (qName.equalsIgnoreCase("Location"))
            {
                final String text = mBuilder.toString().trim();

                mData.put("LOCATION", text);

                // For text like a/b;jsessionid=ABC?x=1, splits[0] is a/b;jsessionid=ABC and the
                // query string is x=1. With two or more question marks, splits has more than two
                // entries and QUERYSTRING becomes empty.
                final String[] splits = text.split("\\?");
                final URL url;
                try
                {
                    url = new URL(splits[0]);
                    mData.put("SCHEME", url.getProtocol());
                    mData.put("HOST", url.getHost());
                    final int port = url.getPort();
                    // getPort gives -1 when the URL names no port, and that is stored as an empty
                    // string.
                    mData.put("PORT", (port == -1) ? "" : Integer.toString(port));
                    mData.put("QUERYSTRING", (splits.length == 2) ? splits[1] : "");

                    // A jsessionid in the part before the question mark takes priority. Only when
                    // it is absent is a yo.js parameter looked for in the query part.
                    final Matcher jsesMatcher = JSESS_LOCATION_PATTERN.matcher(splits[0]);
                    if (jsesMatcher.find())
                    {
                        mData.put("SESSIONIDENTIFIER", jsesMatcher.group(1));
                    }
                    else 
                    {
                        final String augmentedLocation = (splits.length == 2) ? splits[1] : "";
                        final Matcher yojsMatcher = YOJS_LOCATION_PATTERN.matcher(augmentedLocation);
                        if (yojsMatcher.find())
                        {
                            mData.put("SESSIONIDENTIFIER", yojsMatcher.group(1));
                        }
                    }

                    final String sessionIdentifier = mData.get("SESSIONIDENTIFIER");
                    if (sessionIdentifier == null) 
                    {
                        mError = true;
                    }
                } 
                catch (MalformedURLException e) 
                {
                    YoLog.e(Constant.getLogTag(),"Failed to parse Location element", e);
                    mError = true;
                }
            } 
        }

        @Override
        public void characters(final char[] ch, final int start, final int length) throws SAXException
        {
            super.characters(ch, start, length);

            mBuilder.append(ch, start, length);
        }
    }
}
