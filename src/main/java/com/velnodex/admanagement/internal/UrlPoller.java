/*
 * Polls one URL on a repeating timer and on demand, passing each response's body, status and
 * current interval to a PayloadConsumer. start schedules poll on a two-thread executor, and both
 * poll and request go through shouldPoll before doPoll submits a PollTask. That task's response
 * callback can stop the timer, or restart it when a Retry-After header changes the interval. The
 * timer, explicit requests and callbacks all share mLastPollTime, mRetryInterval, mTimerFuture and
 * mPollFuture. shutdown ends the poller's use: it stops the timer, replaces the consumer with a
 * no-op and shuts the executor down.
 */
package com.velnodex.admanagement.internal;

import com.velnodex.admanagement.Constant;
import com.velnodex.admanagement.EventListener;
import com.velnodex.admanagement.net.HttpConnection;
import com.velnodex.admanagement.net.HttpRequest;
import com.velnodex.admanagement.net.HttpResponse;
import com.velnodex.admanagement.util.ConversionUtils;
import com.velnodex.admanagement.util.YoLog;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class UrlPoller
{
   /**
    * Sends one request and reports its response through the listener; the package-private
    * constructor lets a sender other than HttpConnection::get be supplied.
    */
   public interface HttpRequestConsumer
   {
      void accept( HttpRequest pRequest, EventListener<HttpResponse> pListener );
   }

   public enum PollerType
   {
      ANALYTIC_POLLER,
      PAUSE_POLLER
   }

   /**
    * Two threads let a poll task run while the timer fires poll, and while request() runs doPoll.
    */
   private final ScheduledExecutorService mExecutor        = Executors.newScheduledThreadPool( 2 );
   /**
    * Set when a timer poll starts, or by the first explicit request if none has run yet; it stays
    * 0 until then. It feeds both the half-interval check in shouldPoll and the alignment in
    * computeTimeToNextInterval.
    */
   private long                                      mLastPollTime;
   private final HttpRequestConsumer                 mHttpRequester;
   private PayloadConsumer                           mPayloadConsumer;
   private final String                              mPollUrl;
   private final PollerType                          mPollerType;
   private final int                                 mRequestTimeout;
   /**
    * Milliseconds between timer polls; it starts at the constructor value and is replaced whenever
    * a response carries a positive Retry-After.
    */
   private int                                       mRetryInterval;
   private Future<?>                                 mPollFuture;
   private ScheduledFuture<?>                        mTimerFuture;

   /**
    * Executes a single poll of the poll URL and hands the response to the payload consumer
    */
   private class PollTask implements Runnable
   {
      HttpRequestConsumer mRequestHandler;

      PollTask( final HttpRequestConsumer pRequester )
      {
         // A null requester falls back to HttpConnection::get, so the constructor default of null
         // still sends real requests.
         mRequestHandler = pRequester == null ? HttpConnection::get : pRequester;
      }

      @Override
      public void run()
      {
         try
         {
            YoLog.d(YoLog.DEBUG_POLLING, Constant.getLogTag(), "Poll commencing for URL: " + mPollUrl );
            final Map<String, String> headers = new HashMap<>();
            headers.put( "Sdk-Version", "3.8.1" );
            final HttpRequest request = new HttpRequest( mPollUrl, headers, Constant.USER_AGENT, mRequestTimeout );
            // Whatever the branch below, including the 400 and 410 cases that stop the timer, the
            // payload consumer at the end still receives the content and status.
            mRequestHandler.accept( request, pEvent ->
            {
               final HttpResponse response = pEvent.getPayload();
               // A 400 stops only the timer; the executor stays alive, so request() can still
               // trigger single polls afterwards.
               if ( response.getStatus() == HttpURLConnection.HTTP_BAD_REQUEST )
               {
                  YoLog.w( Constant.getLogTag(), String.format( Locale.ROOT, "Unexpected %s poll response (%d), interval:%d ms", mPollerType,
                        response.getStatus(), mRetryInterval ) );
                  stop();
               }
               else if ( response.getStatus() == HttpURLConnection.HTTP_GONE )
               {
                  YoLog.d(YoLog.DEBUG_POLLING, Constant.getLogTag(), String.format( Locale.ROOT, "Stream is resolved. Stopping %s poller", mPollerType ) );
                  stop();
               }
               else if ( response.isFailed() )
               {
                  YoLog.w( Constant.getLogTag(), "Poll failed to read location [" + mPollUrl + "]" );
               }
               else
               {
                  YoLog.trace( "sdk poll" );

                  // If the interval is unchanged, the running schedule is kept as it is and no
                  // restart happens.
                  int pollInterval = getRetryInterval( response );
                  if ( pollInterval != mRetryInterval )
                  {
                     mRetryInterval = pollInterval;

                     YoLog.d(YoLog.DEBUG_POLLING, Constant.getLogTag(), "Poll interval changed to " + mRetryInterval + " millis" );
                     if ( UrlPoller.this.isRunning() )
                     {
                        // Restarting with false avoids an immediate extra poll; the first run is
                        // aligned to mLastPollTime using the new interval.
                        UrlPoller.this.start( false );
                        final long delay = mTimerFuture.getDelay( TimeUnit.MILLISECONDS );
                        YoLog.d(YoLog.DEBUG_POLLING, Constant.getLogTag(), "Poll scheduled in " + delay + " millis, at " + ( System.currentTimeMillis() + delay ) );
                     }
                  }
                  if ( response.getContent().length == 0 )
                  {
                     YoLog.w( Constant.getLogTag(), "Poll response is empty" );
                  }
               }
               mPayloadConsumer.accept( response.getContent(), response.getStatus(), mRetryInterval );
            } );
         }
         catch ( Exception ex )
         {
            YoLog.e( Constant.getLogTag(), "Poll failed", ex );
         }
      }

      /**
       * Reads the first Retry-After value as seconds, so "5" gives 5000 ms. A missing,
       * non-numeric, zero or negative value keeps the current interval.
       */
      private int getRetryInterval( final HttpResponse response )
      {
         final List<String> values = response.getHeaders().get( "Retry-After" );
         Integer value = values == null ? null : ConversionUtils.toInteger( values.get( 0 ) );
         return value != null && value > 0 ? value * 1000 : mRetryInterval;
      }
   }

   UrlPoller( final String pUrl, final PayloadConsumer pPayloadConsumer, int retryInterval, final int pRequestTimeout, final PollerType pPollerType,
         HttpRequestConsumer pRequester )
   {
      mRetryInterval = retryInterval; // milliseconds

      mPayloadConsumer = pPayloadConsumer;
      mHttpRequester = pRequester;
      mRequestTimeout = pRequestTimeout;
      mPollerType = pPollerType;

      YoLog.d(YoLog.DEBUG_LIFECYCLE, Constant.getLogTag(), "Poller initialising with url: " + pUrl );
      mPollUrl = pUrl;
   }

   public UrlPoller( final String pUrl, final PayloadConsumer pPayloadConsumer, final int requestTimeout, final PollerType pPollerType )
   {
      // With no interval given, polling defaults to every 11000 ms.
      this( pUrl, pPayloadConsumer, 11000, requestTimeout, pPollerType, null );
   }

   public synchronized boolean isRunning()
   {
      // Cancelling makes isDone true, so after stop() this returns false even though mTimerFuture
      // is still set.
      return mTimerFuture != null && !mTimerFuture.isDone();
   }

   /**
    * Request a single poll be made if otherwise not disallowed based on last poll time and in flight state. This does not affect timer based polls.
    */
   public synchronized void request()
   {
      YoLog.d(YoLog.DEBUG_POLLING, Constant.getLogTag(), "Request poll" );
      if ( shouldPoll( true ) )
      {
         // The poll is submitted from an executor thread, so the caller returns without waiting
         // for the request.
         mExecutor.execute( () -> doPoll( true ) );
      }
   }

   /**
    * Start this poller to execute at regular time intervals.
    */
   public void start()
   {
      start( true );
   }

   private synchronized void start( final boolean pInitiateImmediatePoll )
   {
      stop();
      // Example: with now=25000, mLastPollTime=10000 and an interval of 11000, the first run is
      // delayed by 7000 ms, matching the boundary at 32000.
      long initialDelay = pInitiateImmediatePoll ? 0 : computeTimeToNextInterval( System.currentTimeMillis(), mLastPollTime, mRetryInterval );
      mTimerFuture = mExecutor.scheduleAtFixedRate( this::poll, initialDelay, mRetryInterval, TimeUnit.MILLISECONDS );
      YoLog.d(YoLog.DEBUG_LIFECYCLE, Constant.getLogTag(), "Poller started" );
   }

   public synchronized void stop()
   {
      if ( !isRunning() )
      {
         return;
      }

      if ( mTimerFuture != null )
      {
         // cancel(false) does not interrupt a poll that is already running; it only prevents
         // further scheduled runs.
         mTimerFuture.cancel( false );
      }
      YoLog.d(YoLog.DEBUG_LIFECYCLE, Constant.getLogTag(), "Poller stopped" );
   }

   public synchronized void shutdown()
   {
      stop();
      // Responses that arrive after shutdown reach this no-op consumer and are dropped.
      mPayloadConsumer = ( $0, $1, $2 ) ->
      {
      };
      mExecutor.shutdown();

      YoLog.d(YoLog.DEBUG_LIFECYCLE, Constant.getLogTag(), "Poller shutdown" );
   }

   /*
    * For use by the timer based poller. Only polls if otherwise not disallowed by based on last poll time or in flight state.
    */
   private synchronized void poll()
   {
      if ( shouldPoll( false ) )
      {
         doPoll( false );
      }
   }

   private void doPoll( final boolean pOverrideLastPollTimeCheck )
   {
      // Explicit requests leave mLastPollTime unchanged unless nothing has polled yet, so they
      // neither delay the timer's half-interval check nor shift its alignment.
      if ( !pOverrideLastPollTimeCheck || mLastPollTime == 0 )
      {
         mLastPollTime = System.currentTimeMillis();
      }
      // isInFlight follows this future, so it becomes false as soon as PollTask.run returns.
      mPollFuture = mExecutor.submit( new PollTask( mHttpRequester ) );
   }

   private synchronized boolean shouldPoll( final boolean pOverrideLastRequestCheck )
   {
      // An in-flight poll blocks explicit requests as well as timer polls.
      if ( isInFlight() )
      {
         YoLog.d(YoLog.DEBUG_POLLING, Constant.getLogTag(), "Last poll still in-flight, ignoring" );
         return false;
      }
      else if ( pOverrideLastRequestCheck )
      {
         return true;
      }
      // Example: with an interval of 11000, a timer tick 4000 ms after the last poll is skipped
      // because 4000 < 5500.
      if ( ( System.currentTimeMillis() - mLastPollTime ) < ( mRetryInterval / 2d ) )
      {
         // Only an explicit request may poll sooner than half the poll interval
         YoLog.d(YoLog.DEBUG_POLLING, Constant.getLogTag(), "Last poll too recent, ignoring" );
         return false;
      }
      return true;
   }

   static long computeTimeToNextInterval( final long timeNow, final long mLastPollTime, final int mRetryInterval )
   {
      // A zero interval would divide by zero below, so it returns no delay instead.
      if ( mRetryInterval == 0 )
      {
         return 0;
      }
      // The number of whole intervals since the last poll picks the next boundary after now, so
      // the result lies between 1 and the interval whenever timeNow is at least mLastPollTime.
      long timeRemainingSinceLastInterval = Math.abs( timeNow - mLastPollTime );
      long numberOfIntervalsSinceLastPoll = timeRemainingSinceLastInterval / mRetryInterval;
      // next interval boundary after now, aligned to the last poll time
      long timeToNextInterval = ( mLastPollTime + ( mRetryInterval * ( numberOfIntervalsSinceLastPoll + 1 ) ) ) - timeNow;
      return timeToNextInterval;
   }

   public boolean isInFlight()
   {
      return mPollFuture != null && !mPollFuture.isDone();
   }
}
