package com.velnodex.admanagement;

import com.velnodex.admanagement.util.YoLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * <p>
 * The {@code AdBreak} class represents a collection of {@link Advert} objects that can contain linear,
 * non-linear, or companion creatives. It defines the AdBreak's type and position in the media stream.
 * </p><p>
 * For Linear type {@code AdBreak}s, it indicates the temporal position in the media stream where the creatives
 * of the {@code AdBreak} should be played.
 * </p><p>
 * A placeholder {@code AdBreak} (one with an ad tag URI) has no {@link Advert}s until they are set on it.
 * </p>
 *
 * @see Advert
 * @see LinearCreative
 * @see NonLinearCreative
 * @see CompanionCreative
 * @see AdBreak#getBreakTypeFromString(String) 
 * @see AdBreak#getAdBreakType()
 */
public final class AdBreak implements XmlValidation, AdBreakEventHandler {

	public enum BreakType {
		LINEAR,
		NONLINEAR,
		DISPLAY;

		public String getValue() {
			return name().toLowerCase(Locale.ROOT);
		}
	}

	/**
	 * The position of the {@code AdBreak} in the media stream.
	 * <p>
	 *     If no recognised position is provided, it is derived from the start time and the break type.
	 * </p>
	 * <p>
	 *     The position can be one of the following :
	 * <ul>
	 *     <li>preroll</li>
	 *     <li>midroll</li>
	 *     <li>postroll</li>
	 *     <li>unknown</li>
	 * </ul>
	 * </p>
	 * @see AdBreak#getPosition()
	 */
	private String mPosition;

	private int mDuration;

	/**
	 * The time in milliseconds after which the advertisements in the AdBreak play.<br>
	 */
	private final long mStartMillis;

	/**
	 * Enumerated type describing the nature of the {@code AdBreak}.
	 *
	 * @see BreakType
	 */
	private final BreakType mBreakType;

	/* Advertisements associated with this {@code AdBreak}.
	 * @see Advert
	 * */
	private ArrayList<Advert> mAdverts = new ArrayList<>();

	/**
	 * The XML Extensions associated with {@code AdBreak}.
	 *
	 * @see XmlNode
	 */
	private final XmlNode mExtensions;

	/**
	 * Url from which to fetch the VAST associated with a placeholder {@code AdBreak}.
	 */
	private String mAdTagURI;

	/**
	 * Optional identifier used to distinguish this {@code AdBreak} from other AdBreaks in the same {@link Session}.
	 */
	private final String mIdentifier;

	/**
	 * {@link Map} of event or advert ids to the {@link TrackingReport}s associated with this {@link AdBreak}.
	 */
	private Map<String, TrackingReport> mTrackingMap;

	private AnalyticBroker mBroker;

	/* package */AdBreak(final long start, final int duration, final String position, final Map<String, TrackingReport> trackingMap, final BreakType breakType,
					  final String identifier, final XmlNode extensions) {
		mStartMillis = start;
		mDuration = duration;
		mTrackingMap = (trackingMap == null) ? Collections.emptyMap() : trackingMap;
		mBreakType = (breakType == null) ? BreakType.LINEAR : breakType;
		mPosition = normalisePosition(position, start, mBreakType);
		mIdentifier = identifier;
		mExtensions = extensions;
	}

	/* package */AdBreak(final long start, final int duration, final String position, final Map<String, TrackingReport> trackingMap, final BreakType breakType,
		final String identifier, final XmlNode extensions, final String uri)
	{
		this(start, duration, position, trackingMap, breakType, identifier, extensions);
		mAdTagURI = uri;
	}

	/**
	 * Duration of the {@code AdBreak}.
	 *
	 * @return the duration as a number of milliseconds.
	 */
	public int getDuration() {
		return mDuration;
	}

	/**
	 * The position of the {@code AdBreak} in the media stream, one of
	 * <ul>
	 *     <li>preroll</li>
	 *     <li>midroll</li>
	 *     <li>postroll</li>
	 *     <li>unknown</li>
	 * </ul>
	 *
	 * @return the position.
	 */
	public String getPosition() {
		return mPosition;
	}

	/**
	 * The time in milliseconds after which the advertisements in the {@code AdBreak} play.
	 *
	 * @return the time in milliseconds.
	 * @see Session#getCurrentTime()
	 */
	public long getStart() {
		return mStartMillis;
	}

	/**
	 * The Adverts associated with this {@code AdBreak}.
	 *
	 * @return an unmodifiable list of {@link Advert}s.
	 * @see Advert
	 */
	public List<Advert> getAdverts() {
		return Collections.unmodifiableList(mAdverts);
	}

	/**
	 * The XML Extensions associated with {@code AdBreak}.
	 *
	 * @return an XmlNode object representing the extension nodes.
	 */
	public XmlNode getExtensions() {
		return mExtensions;
	}

	/**
	 * The AdBreak Type.
	 *
	 * @return the type of the AdBreak as {@link BreakType}.
	 */
	public BreakType getAdBreakType() {
		return mBreakType;
	}

	/**
	 * The Id for this break.
	 * <p>
	 *     Identification used to distinguish this AdBreak from other AdBreaks in the same Session.
	 * </p>
	 *
	 * @return the identifier or {@code null} if it has not been set.
	 */
	public String getIdentifier() {
		return mIdentifier;
	}

	/**
	 * Get the remaining time of the AdBreak in milliseconds, measured from the start of the first advert
	 * to the end of the break.
	 * @param currentTime of the stream. Can be retrieved using {@link Session#getCurrentTime()}.
	 * @return the remaining time in milliseconds.
	 * @see Session#getCurrentTime()
	 */
	public long getRemainingTime(long currentTime) {
		long remainingTime = 0L;
		if(!mAdverts.isEmpty()) {
			Advert advert = mAdverts.get(0);
			remainingTime = Math.min(advert.getStart() + getDuration() - currentTime, getDuration());
		}
		return Math.max(0, remainingTime);
	}

	/**
	 * Is this AdBreak currently in use for rendering an AdBreak?.
	 *
	 * @return true if any of its adverts is active
	 * @see AdBreak#setInactive()
	 */
	public boolean isActive() {
		boolean active = false;
		for (Advert advert : mAdverts) {
			if (advert.isActive()) {
				active = true;
				break;
			}
		}
		return active;
	}

	/**
	 * Make the {@link AdBreak} inactive by setting all its adverts inactive and clearing its tracking reports.
	 * <p>
	 *     Only LINEAR AdBreaks are affected, so there is nothing to be done for others.
	 * </p>
	 */
	public void setInactive() {
		if (isNonLinear()) {
			return;
		}

		for (Advert advert : mAdverts) {
			advert.setInactive();
		}

		mTrackingMap.clear();
	}

	/**
	 * Is this {@code AdBreak} non-Linear nature. (Could be {BreakType.NONLINEAR} or {BreakType.DISPLAY} )
	 *
	 * @return false if the {@link BreakType} is Linear, true otherwise
	 */
	public boolean isNonLinear() {
		return (mBreakType != BreakType.LINEAR);
	}

	/**
	 * Is this {@link AdBreak} a place holder i.e. expecting a VMAP->VAST fetch/parse.
	 *
	 * @return true if the {@link AdBreak} is expecting a VMAP->VAST fetch/parse, false otherwise
	 */
	public boolean isPlaceholder() {
		return (mAdTagURI != null);
	}

	@Override
	public String toString() {
		return String.format("%n--- AdBreak ---%n breakType:%s start:%d milliseconds, duration:%d, position:%s%n Number of adverts:%d",
			mBreakType.getValue(), mStartMillis, mDuration, mPosition, mAdverts.size());
	}

	/* package */boolean adjustForEarlyReturn(long timeMillis) {
		Advert advert = getAdvert(timeMillis);
		if (advert != null) {
			int index = mAdverts.indexOf(advert);
			mAdverts.subList(index + 1, mAdverts.size()).clear();
			if (advert.getStart() == timeMillis) {
				mAdverts.remove(index);
			} else {
				advert.adjustForEarlyReturn(timeMillis);
			}
			mDuration = (int)(timeMillis - mStartMillis);
			return true;
		}
		return false;
	}

	public String getAdTagURI() {
		return mAdTagURI;
	}

	/* package */Advert getAdvertFromIdentifier(String identifier) {
		for (Advert advert : mAdverts) {
			if (advert.getMediaIdentifier().equals(identifier)) {
				return advert;
			}
		}
		return null;
	}

	/* package */Advert getAdvert(final long timeMillis) {
		for (Advert advert : mAdverts) {
			if ((advert.getStart() <= timeMillis) && (timeMillis < advert.getEnd())) {
				return advert;
			}
		}
		return null;
	}

	/**
	 * Gets the Advert Instance containing a given Creative
	 *
	 * @param creative to search for
	 * @return an Advert Instance containing this Creative Instance
	 */
	/* package */Advert getAdvertForCreative(Creative creative) {
		for (Advert advert : mAdverts) {
			if (advert.containsCreative(creative)) {
				return advert;
			}
		}
		return null;
	}

	/* package */Map<String, TrackingReport> getTrackingMap() {
		return mTrackingMap;
	}

	/* package */TrackingReport getTrackingReport(String id, boolean remove) {
		TrackingReport trackingReport = mTrackingMap.get(id);
		if (trackingReport != null && remove) {
			mTrackingMap.remove(id);
		}
		return trackingReport;
	}

	/* package */void postParse(AnalyticBroker broker) {
		mBroker = broker;
		long start = mStartMillis;
		for (Advert advert : mAdverts) {
			advert.setStart(start);
			start += advert.getDuration();
			advert.postParse(mBroker);
		}
	}

	/**
	 * Add {@link Advert}s to this {@link AdBreak} and lay out their start times consecutively.
	 */
	/* package */void setAdverts(List<Advert> adverts) {
		mAdverts.addAll(adverts);

		long start = mStartMillis;
		for (Advert advert : mAdverts) {
			advert.setStart(start);
			start += advert.getDuration();
		}
	}

	/**
	 * Set the leading adverts that end before the given time as inactive, stopping at the first one that doesn't.
	 * @param endTimeSinceEpoch_inMillis time before which an advert must end to be set inactive.
	 * @return true if every advert ended before the given time.
	 */
	/* package */boolean setAdvertsInactivePriorTo(long endTimeSinceEpoch_inMillis){
		boolean noMoreAdverts = true;
		for(Advert advert: this.mAdverts){
			if(advert.getEnd() < endTimeSinceEpoch_inMillis){
				advert.setInactive();
			} else {
				noMoreAdverts=false;
				break;
			}
		}

		return noMoreAdverts;
	}

	/* package */ static AdBreak.BreakType getBreakTypeFromString(String breakType)
	{
		if ("nonlinear".equalsIgnoreCase(breakType)) {
			return BreakType.NONLINEAR;
		} else if ("display".equalsIgnoreCase(breakType)) {
			return BreakType.DISPLAY;
		} else {
			return BreakType.LINEAR;
		}
	}

	/* package */static String normalisePosition(String position, long timeSinceEPG, final BreakType breaktype) {
		String positionNormalised = position;
		if (positionNormalised != null && ("preroll".equalsIgnoreCase(positionNormalised) || "midroll".equalsIgnoreCase(positionNormalised) || "postroll".equalsIgnoreCase(positionNormalised))) {
			positionNormalised = positionNormalised.toLowerCase();
		} else {
			if (timeSinceEPG == 0) {
				positionNormalised = "preroll";
			} else if (breaktype == BreakType.LINEAR) {
				positionNormalised = "midroll";
			} else {
				positionNormalised = "unknown";
			}
		}
		return positionNormalised;
	}

	/**
	 * Merge the {@link AdBreak} modifiable elements of the given {@link AdBreak} into here.
	 * @param mergingAdBreak  {@link AdBreak} to be merged with this.
	 */
	void merge(AdBreak mergingAdBreak) {
		mAdverts = new ArrayList<>(mergingAdBreak.getAdverts());
		mDuration = mergingAdBreak.getDuration();
		mPosition = mergingAdBreak.getPosition();

		if (mTrackingMap == null || mTrackingMap.isEmpty()){
			mTrackingMap = mergingAdBreak.getTrackingMap();
		}
		mAdTagURI = null;
	}

	@Override
	public boolean isValid() {
		if (mBreakType == BreakType.LINEAR && mStartMillis == -1L) {
			YoLog.e(Constant.getLogTag(), "Linear AdBreak is invalid - start position is unknown");
			return false;
		}
		return !mAdverts.isEmpty() || !mTrackingMap.isEmpty() || isPlaceholder();
	}

	@Override
	public void onNonLinearTrackingEvent(String eventName) {
		if (mBroker == null) {
			YoLog.w(Constant.getLogTag(), "Warning : AnalyticBroker is null - can't fire NonLinearTrackingEvent");
			return;
		}

		if (!isNonLinear()) {
			YoLog.w(Constant.getLogTag(), "Warning : AdBreak is not nonlinear - can't fire NonLinearTrackingEvent");
			return;
		}

		TrackingReport report = getTrackingReport(eventName, false);
		if (report != null) {
			mBroker.fireTrackingReport(report);
		}
	}
}
