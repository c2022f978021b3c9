package com.velnodex.admanagement.internal;

import android.text.TextUtils;

import com.velnodex.admanagement.Constant;
import com.velnodex.admanagement.net.HttpConnection;
import com.velnodex.admanagement.util.YoLog;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HlsManifestParser
{
   public static final String                        EXTM3U                    = "#EXTM3U";
   private static final Pattern                      JSESSION_PATTERN          = Pattern.compile( ";jsessionid=([^?]+)" );
   private static final Pattern                      YOJS_PATTERN              = Pattern.compile( "yo.js=([^&]+)" );
   public static final String                        EXT_X_STREAM_INF          = "#EXT-X-STREAM-INF";
   public static final String                        EXT_X_VELNODEX_ANALYTICS_URL = "#EXT-X-VELNODEX-ANALYTICS-URL";
   public static final String                        EXT_X_VELNODEX_PAUSE         = "#EXT-X-VELNODEX-PAUSE";
   public static final String                        EXT_X_VELNODEX_SDK_MASTER_URL = "#EXT-X-VELNODEX-SDK-MASTER-URL";
   public static final String                        PAYLOADFIRSTLEVEL         = "FIRSTLEVELPLAYLIST";
   private final Map<String, String> mData                     = new HashMap<>();

   private HlsManifestParser()
   {
   }

   /**
    * Build a {@link PlaylistPayload} object whose properties will, if all is present and correct, contain PlaybackUrl
    * string and the analyticsUrl. The PlaybackUrl is built from the base URL, EXT-X-STREAM-INF, scheme, port, host,
    * session id and query string information.
    * <p>
    * If there is an EXT-X-VELNODEX-SDK-MASTER-URL the parameters related to this has a higher priority than the
    * EXT-X-STREAM-INF hence overrides whatever is already set by the default stream information for playback.
    *
    * @param pManifest
    *           to extract playback url from
    *
    * @return a playlistpayload object with information extracted from the input parameter
    */
   public static PlaylistPayload parse( final String pManifest )
   {
      final HlsManifestParser parser = new HlsManifestParser();
      if ( checkParameters( pManifest ) )
      {
         parser.parseManifestLines( pManifest );
         if ( !parser.retrieveMasterUrl() )
         {
            parser.buildPlaybackUrl();
         }
         return new PlaylistPayload( parser.mData, 2700, pManifest );
      }
      return null;
   }

   private void parseManifestLines( final String pManifest )
   {
      boolean nextIsStream = false;
      final String[] lines = pManifest.split( "\\r?\\n+" );
      for ( final String line : lines )
      {
         final String lineSpaceTrimmed = line.trim();
         if ( lineSpaceTrimmed.startsWith( "#" ) )
         {
            final int firstindex = lineSpaceTrimmed.indexOf( ':' );
            if ( firstindex != -1 )
            {
               // get subString after first occurrence of ':'.
               final String msgfield = lineSpaceTrimmed.substring( firstindex + 1 );
               final String key = lineSpaceTrimmed.substring( 0, firstindex );
               if ( key.contains( EXT_X_VELNODEX_ANALYTICS_URL ) )
               {
                  mData.put( "ANALYTICURL", msgfield.replace( "\"", "" ) );
               }
               else if ( key.contains( EXT_X_VELNODEX_PAUSE ) )
               {
                  mData.put( "PAUSEURL", msgfield.replace( "\"", "" ) );
               }
               else if ( key.contains( EXT_X_VELNODEX_SDK_MASTER_URL ) )
               {
                  mData.put( "MASTERURL", msgfield.replace( "\"", "" ) );
               }
               else if ( key.contains( EXT_X_STREAM_INF ) )
               {
                  nextIsStream = true;
               }
            }
         }
         else
         {
            if ( nextIsStream && !lineSpaceTrimmed.isEmpty() && mData.get( PAYLOADFIRSTLEVEL ) == null )
            {
               mData.put( PAYLOADFIRSTLEVEL, lineSpaceTrimmed );
               mData.put( "LOCATION", lineSpaceTrimmed );
               nextIsStream = false;
            }
         }
      }
   }

   private boolean retrieveMasterUrl()
   {
      boolean masterUrlFound = false;
      final String masterUrl = mData.get( "MASTERURL" );
      if ( null != masterUrl && null != HttpConnection.getUrl( masterUrl ) )
      {
         // master url exists and is valid, which is higher
         // priority
         mData.put( "LOCATION", masterUrl );
         masterUrlFound = true;
      }
      else if ( null != masterUrl && null == HttpConnection.getUrl( masterUrl ) )
      {
         // master url exists but is invalid, only warn; the first level url will be used.
         YoLog.w( Constant.getLogTag(), "Master Url invalid in HLS manifest:" + masterUrl );
      }
      return masterUrlFound;
   }

   private void buildPlaybackUrl()
   {
      // Now with this first level url, create a location/url using scheme and host,
      // port and session id from the session data.
      final String location = mData.get( "LOCATION" );
      if ( null != location )
      {
         final URL url = HttpConnection.getUrl( location );
         final Matcher yoMatcher = YOJS_PATTERN.matcher( location );
         final Matcher jsessionMatcher = JSESSION_PATTERN.matcher( location );
         boolean prioritiseUseOfYoJs = false;
         if ( null != url )
         {
            if ( yoMatcher.find() )
            {
               prioritiseUseOfYoJs = true;
               mData.put( "SESSIONIDENTIFIER", yoMatcher.group( 1 ) );
            }
            else
            {
               if ( jsessionMatcher.find() )
               {
                  // Fall back to the jsessionid as session identifier
                  mData.put( "SESSIONIDENTIFIER", jsessionMatcher.group( 1 ) );
               }
            }
         }
         if ( null != url && null != mData.get( "SESSIONIDENTIFIER" ) )
         {
            int port = url.getPort();
            // -1 means the URL has no explicit port
            mData.put( "PORT", ( port == -1 ? "" : String.valueOf( port ) ) );
            mData.put( "SCHEME", url.getProtocol() );
            mData.put( "HOST", url.getHost() );
            mData.put( "QUERYSTRING", url.getQuery() );
            updateLocationPath( url, prioritiseUseOfYoJs );
         }
         else
         {
            YoLog.e( Constant.getLogTag(), "Unable to build Location from components" );
         }
      }
   }

   private void updateLocationPath( final URL pUrl, final boolean prioritiseUseOfYoJs )
   {
      final String path = pUrl.getPath();
      final int indexOfSlash = path.lastIndexOf( '/' );
      // We keep everything before the last slash '/', dropping the filename,
      // and append the playlist extension
      final String playlistName = path.substring( 0, indexOfSlash ) + ".m3u8";
      final StringBuilder playbackUrl = new StringBuilder( Objects.requireNonNull( mData.get( "SCHEME" ) ) );
      playbackUrl.append( "://" );
      playbackUrl.append( mData.get( "HOST" ) );
      if ( !TextUtils.isEmpty( mData.get( "PORT" ) ) )
      {
         playbackUrl.append( ":" );
         playbackUrl.append( mData.get( "PORT" ) );
      }
      playbackUrl.append( playlistName );
      if ( !prioritiseUseOfYoJs )
      {
         playbackUrl.append( ";jsessionid=" );
         playbackUrl.append( mData.get( "SESSIONIDENTIFIER" ) );
      }
      if ( !TextUtils.isEmpty( mData.get( "QUERYSTRING" ) ) )
      {
         playbackUrl.append( "?" );
         playbackUrl.append( mData.get( "QUERYSTRING" ) );
      }
      // Now update the mData location with the playback url
      mData.put( "LOCATION", playbackUrl.toString() );
   }

   public static boolean isHlsManifest( final String pData )
   {
      return pData.length() >= 7 && EXTM3U.equalsIgnoreCase( pData.substring( 0, 7 ) );
   }

   /**
    * Checks that the manifest is non-empty, is HLS and contains stream info.
    */
   private static boolean checkParameters( final String pManifest )
   {
      if ( TextUtils.isEmpty( pManifest ) )
      {
         YoLog.e( Constant.getLogTag(), "HLS manifest is empty" );
         return false;
      }
      if ( !pManifest.contains( EXTM3U ) )
      {
         YoLog.e( Constant.getLogTag(), "Not an HLS manifest" );
         return false;
      }
      if ( !pManifest.contains( EXT_X_STREAM_INF ) )
      {
         YoLog.e( Constant.getLogTag(), "No stream info found in HLS manifest" );
         return false;
      }
      return true;
   }
}
