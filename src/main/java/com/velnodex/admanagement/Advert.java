package com.velnodex.admanagement;

import android.text.TextUtils;

import com.velnodex.admanagement.util.ConversionUtils;
import com.velnodex.admanagement.util.CustomStringBuilder;
import com.velnodex.admanagement.util.YoLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * <p>
 * The {@code Advert} class represents advertising content which can be either Linear or Non-Linear.
 * </p><p>
 * Use {@link Advert#isNonLinear()} to determine the nature of the {@code Advert}.
 * </p>
 *
 * @see Creative
 * @see NonLinearCreative
 * @see CompanionCreative
 */
public final class Advert implements XmlValidation, AdvertEventHandler {

	private static final Map<ViewableEvent,String> mViewableEventMap;
	static {
		mViewableEventMap = new EnumMap<>(ViewableEvent.class);
		mViewableEventMap.put(ViewableEvent.VIEWABLE, "Viewable");
		mViewableEventMap.put(ViewableEvent.NOT_VIEWABLE, "NotViewable");
		mViewableEventMap.put(ViewableEvent.VIEW_UNDETERMINED, "ViewUndetermined");
	}

	/**
	 * Linear Creative of {@code Advert}.
	 *
	 * @see LinearCreative
	 */
	private final LinearCreative mLinearCreative;

	/**
	 * Non-Linear Creatives of {@code Advert}.
	 *
	 * @see NonLinearAds
	 */
	private final NonLinearAds mNonLinearAds;

	/**
	 * Companion Creatives of {@code Advert}.
	 *
	 * @see CompanionAds
	 */
	private final CompanionAds mCompanionAds;

	private final String mIdentifier;

	private final String mMediaIdentifier;

	/**
	 * Name/Value pairs describing {@code Advert}.
	 */
	private final List<VASTProperty> mProperties;

	/**
	 * AdVerification object related to {@code Advert}
	 */
	private final List<AdVerification> mAdVerifications;

	/**
	 * Start time of {@code Advert} in milliseconds
	 */
	private long mStartMillis;

	/**
	 * Order of {@code Advert} in {@link AdBreak}.
	 */
	private final int mSequence;

	/**
	 * Type of {@code Advert}.
	 */
	private final String mAdType;

	private final boolean mFiller;
	private final boolean mNonLinear;

	/**
	 * XML extensions of {@link Advert}.
	 */
	private final XmlNode mExtensions;

	/**
	 * Details of the wrappers involved in the construction of the {@link Advert}
	 *
	 * @see AdvertWrapper
	 */
	private final AdvertWrapper mWrapper;

	/**
	 * Ordered collection of tracking events mapped to the time offset in milliseconds from the start
	 * of the {@link Advert} at which the event should be triggered.
	 */
	private final Map<Integer, String> mTrackingSchedule = new TreeMap<>();

	/**
	 * The list of Impression {@link TrackingReport}s Urls which are notified when the {@link Advert} begins.<br>
	 * It will be removed when the impression have been notified
	 */
	private TrackingReport mImpressions;

	/**
	 * The error {@link TrackingReport} which is fired when an error event is signalled.
	 */
	private final TrackingReport mErrors;

	private final Map<String, TrackingReport> mViewableImpressions;

	private AnalyticBroker mBroker;

	private boolean mActive;

	private boolean mEarlyReturn;

	private final HashMap<String, String> mMacroSubstitutions = new HashMap<>();


	/**
	 * Constructor of {@link Advert} based on {@link AnalyticParser.AdvertData}.
	 *
	 * @param data {@link AnalyticParser.AdvertData} parsed for this advert
	 */
	/* package */Advert(final AnalyticParser.AdvertData data) {
		if (data.mId == null){
			mIdentifier = "";
			mMediaIdentifier = "";
		}
		else{
			String[] tokens = data.mId.split("_YO_");
			if (tokens.length != 2) {
				mIdentifier = "";
				mMediaIdentifier = "";
			} else {
				mIdentifier = tokens[0];
				mMediaIdentifier = tokens[1];
			}
		}
		mProperties 		= (data.mProperties == null) ? Collections.emptyList() : data.mProperties;
		mLinearCreative 	= data.mLinearCreative;
		mNonLinearAds 		= data.mNonLinearAds==null?new NonLinearAds():data.mNonLinearAds;
		mCompanionAds 		= data.mCompanionAds==null?new CompanionAds():data.mCompanionAds;
		mImpressions 		= data.mImpressions;
		mErrors 			= data.mErrors;

		if (data.mViewableImpressions == null) {
			mViewableImpressions =  Collections.emptyMap();
		} else {
			mViewableImpressions = data.mViewableImpressions;
		}

		if (data.mAdVerifications == null) {
			mAdVerifications = Collections.emptyList();
		} else {
			mAdVerifications = data.mAdVerifications;
		}
		mSequence			= data.mSequence;
		mAdType				= data.mAdType;
		mNonLinear			= data.mNonLinear;
		mFiller				= data.mFiller;
		mWrapper = (data.mTopLevelWrapper != null && data.mTopLevelWrapper.isValid()) ? data.mTopLevelWrapper : null;
		mExtensions			= data.mExtensions;

		mBroker				= null;
		mActive				= false;
		mEarlyReturn		= false;
	}

	/**
	 * The duration of the {@code Advert} in milliseconds
	 */
	public long getDuration() {
		// For non-linear {@code Advert}s the duration is always set to zero.
		if (mNonLinear) {
			return 0L;
		} else {
			return mLinearCreative.getDuration();
		}
	}

	/**
	 * {@link NonLinearCreative}s associated with this {@link Advert}.
	 * @return a {List} of {@link NonLinearCreative}s
	 */
	public List<NonLinearCreative> getNonLinearCreatives(Resource.ResourceType resourceType) {
		return mNonLinearAds.getNonLinearCreatives(resourceType);
	}

	/**
	 * {@link CompanionCreative}s associated with this {@link Advert}.
	 * @return a {List} of {@link CompanionCreative}s
	 */
	public List<CompanionCreative> getCompanionAds(Resource.ResourceType resourceType) {
		return mCompanionAds.getCompanions(resourceType);
	}

	/**
	 * The required value of the companion ads of this {@link Advert}.
	 */
	public String getCompanionRequired() {
		return mCompanionAds.getRequired();
	}

	/**
	 * The skip offset of the {@link LinearCreative} for this {@link Advert}.
	 * @return the offset in milliseconds.
	 */

	public long getSkipOffset() {
		return mLinearCreative.getSkipOffset();
	}

	/**
	 * The {@link InteractiveCreative} associated with this {@link Advert}.
	 *
	 * @return {@link InteractiveCreative}
	 */
	public InteractiveCreative getInteractiveCreative() {
		return mLinearCreative.getInteractiveCreative();
	}

	/**
	 * The {@link IndustryIcon}s associated with this {@link Advert}.
	 *
	 * @return {List} of {@link IndustryIcon}s
	 */
	public List<IndustryIcon> getIndustryIcons() {
		return mLinearCreative.getIndustryIcons();
	}

	/**
	 * Adds a key and value association for substituting macros in tracking events.
	 */
	public void addMacroSubstitution(String key, String value) {
		mMacroSubstitutions.put(key, value);
	}

	public void removeMacroSubstitution(String key) {
		mMacroSubstitutions.remove(key);
	}

	public Map<String, String> getMacroSubstitutions() {
		return Collections.unmodifiableMap(mMacroSubstitutions);
	}

	/**
	 * The URI of the {@code MediaFile} for this {@link LinearCreative}
	 *
	 * @return {@link String} uri, or an empty string if there is none
	 */
	public String getAssetUrl() {
		if(mLinearCreative != null && mLinearCreative.getAssetUri() != null)
			return mLinearCreative.getAssetUri();
		else
			return "";
	}

	/**
	 * Call to get the VAST Hierarchy.
	 * The VAST Hierarchy enables providers to fulfil requirements for the granular tracking of
	 * {@link Advert} resolution used cases
	 *
	 * @return {@link AdvertWrapper}.
	 */
	public AdvertWrapper getLineage() {
		return mWrapper;
	}

	/**
	 * The XML Extensions associated with {@code Advert}.
	 *
	 * @return {@link XmlNode} object representing the extension nodes.
	 */
	public XmlNode getExtensions() {
		return mExtensions;
	}

	public int getSequence() {
		return mSequence;
	}

	/**
	 * The {@code AdType} of the ad associated for this {@link Advert}.
	 */
	public String getAdType() {
		return mAdType;
	}

	/**
	 * The {@link LinearCreative} associated with {@code Advert}.
	 *
	 * @return {@link LinearCreative}
	 */
	public LinearCreative getLinearCreative() {
		return mLinearCreative;
	}

	/**
	 * Unique identifier for {@code Advert}.
	 *
	 * @return {@link String} of the unique identifier.
	 */
	public String getIdentifier() {
		return mIdentifier;
	}

	/**
	 * The {@link AdVerification} object
	 *
	 * @return Immutable {@link AdVerification} list containing verification data.
	 */
	public List<AdVerification> getAdVerifications(){
		return Collections.unmodifiableList(mAdVerifications);
	}

	/**
	 * Unique identifier for {@link LinearCreative} of {@code Advert}.
	 *
	 * @return {@link String} of the unique identifier for the {@link Creative} file.
	 */
	public String getMediaIdentifier() {
		return mMediaIdentifier;
	}

	/**
	 * Returns the start time of the {@code Advert} in milliseconds.
	 */
	public long getStart() {
		return mStartMillis;
	}


	/**
	 * Returns a collection of all properties associated with {@code Advert}.
	 *
	 * @return A collection of property objects associated with {@code Advert}
	 * @see VASTProperty
	 */
	public List<VASTProperty> getProperties() {
		return Collections.unmodifiableList(mProperties);
	}

	/**
	 * Return a property object within {@code Advert} based on a key string.
	 *
	 * @param key Name string of property to find
	 * @return Property object associated with ID {@code Advert}
	 * @see VASTProperty
	 */
	public VASTProperty getProperty(String key) {
		for (VASTProperty property : mProperties) {
			if (property.getName().equals(key)) {
				return property;
			}
		}
		return null;
	}

	/**
	 * Get the remaining time of the Advert in milliseconds.
	 * @param currentTime of the stream. Can be retrieved using {@link Session#getCurrentTime()}.
	 * @return the remaining time in milliseconds.
	 * @see Session#getCurrentTime()
	 */
	public long getRemainingTime(final long currentTime) {
		long remainingTime = Math.min(mStartMillis + getDuration() - currentTime, getDuration());
		return Math.max(0, remainingTime);
	}

	/**
	 * Is this Advert currently in use for rendering an AdBreak?.
	 *
	 * @return true until this Advert is no longer required
	 * @see AdBreak#setInactive()
	 */
	public boolean isActive() {
		return mActive;
	}

	/**
	 * Is this {@code Advert} a Filler.
	 *
	 * @return true if this advert is a filler
	 */
	public boolean isFiller() {
		return mFiller;
	}

	/**
	 * Is this {@code Advert} a non-Linear {@code Advert}.
	 *
	 * @return true if this advert is not Linear.
	 */
	public boolean isNonLinear() {
		return mNonLinear;
	}

	@Override
	public String toString() {
		if (isFiller()) {
			return new StringBuilder("\n--- Advert ---\n")
			.append(" - Filler duration:").append(getDuration())
			.append('\n').toString();
		}

		// Impressions
		StringBuilder mainAds = new StringBuilder()
			.append("\n* Impression(s):");

		if (mImpressions != null) {
			for (String impression : mImpressions.getTrackingUrls()) {
				mainAds.append(CustomStringBuilder.toIndentedString("\n - " + impression));
			}
		} else {
			mainAds.append("NONE");
		}


		StringBuilder viewImpressions = new StringBuilder()
			.append("\n* Viewable Impression(s):")
			.append(buildMapString(mViewableImpressions));

		StringBuilder adverifications = new StringBuilder()
			.append("\n* Ad Verification(s):")
			.append(CustomStringBuilder.toIndentedString(mAdVerifications));

		StringBuilder errors = new StringBuilder()
			.append("\n* Error(s):");
		if (mErrors != null) {
			for (String error : mErrors.getTrackingUrls()) {
				errors.append(CustomStringBuilder.toIndentedString("\n - " + error));
			}
		}
		else {
			errors.append("NONE");
		}

		// Main Advert
		StringBuilder advert = new StringBuilder()
				.append("\n--- Advert ---\n")
				.append(" ID:").append(mMediaIdentifier)
				.append('(').append(mIdentifier).append(')')
				.append(" duration:").append(this.getDuration())
				.append(" sequence:").append(mSequence)
				.append(" adtype:").append(mAdType)
				.append(" isActive:").append(this.isActive());

		for (final VASTProperty property : mProperties) {
			advert.append('\n').append(CustomStringBuilder.toIndentedString(property));
		}
		if(mExtensions != null){
			advert.append("\n * Extensions:\n").append(CustomStringBuilder.toIndentedString(getExtensions()));
		}
		if (mWrapper != null){
			advert.append("\n * Lineage -\n").append(CustomStringBuilder.toIndentedString(mWrapper));
		}

		advert.append(CustomStringBuilder.toIndentedString(mainAds));
		advert.append(CustomStringBuilder.toIndentedString(viewImpressions));
		advert.append(CustomStringBuilder.toIndentedString(adverifications));
		advert.append(CustomStringBuilder.toIndentedString(errors));

		if (!mNonLinear) {
			advert.append(CustomStringBuilder.toIndentedString(mLinearCreative));
		}

		advert.append(CustomStringBuilder.toIndentedString(mNonLinearAds));
		advert.append(CustomStringBuilder.toIndentedString(mCompanionAds));

		return new StringBuilder().append(advert).toString();
	}

	/* package */void adjustForEarlyReturn(final long timeMillis) {
		final long offset = timeMillis - getStart();
		mLinearCreative.setDuration(offset);
		final Iterator<Map.Entry<Integer, String>> scheduleIt = mTrackingSchedule.entrySet().iterator();
		while (scheduleIt.hasNext()) {
			Map.Entry<Integer, String> schedule = scheduleIt.next();
			if (schedule.getKey() > offset) {
				scheduleIt.remove();
			}
		}
		mEarlyReturn = true;
	}

	/*
	 * Package methods
	 */

	/* package */long getEnd() {
		return mStartMillis + mLinearCreative.getDuration();
	}

	/* package */void setStart(final long start) {
		mStartMillis = start;
	}

	/* package */TrackingReport getImpressions(boolean destructive) {
		if (mImpressions == null) {
			return null;
		}
		TrackingReport trackingReport = new TrackingReport(mImpressions);
		if (destructive) {
			mImpressions = null;
		}
		return trackingReport;
	}

	/* package */NonLinearAds getNonLinearAds() {
		return mNonLinearAds;
	}

	/* package */CompanionAds getCompanionAds() {
		return mCompanionAds;
	}

	/**
	 *
	 * @param creative The Creative to search for
	 * @return true if the Creative is contained in the Advert.
	 */
	/* package */boolean containsCreative(final Creative creative) {

		if (creative instanceof LinearCreative) {
			return mLinearCreative == creative;
		}
		else if (creative instanceof NonLinearCreative) {
			return mNonLinearAds.containsCreative(creative);
		}
		else if (creative instanceof CompanionCreative) {
			return mCompanionAds.containsCreative(creative);
		}

		return false;
	}

	/**
	 *
	 * @param industryIcon The IndustryIcon to search for
	 * @return true if the IndustryIcon is contained in the LinearCreative.
	 */
	/* package */boolean containsIcon(final IndustryIcon industryIcon) {
		return mLinearCreative.getIndustryIcons().contains(industryIcon);
	}

	/* package */Map<String, TrackingReport> getViewableImpressions() {
		return Collections.unmodifiableMap(mViewableImpressions);
	}

	/* package */Map<Integer, String> getTrackingSchedule() {
		return Collections.unmodifiableMap(mTrackingSchedule);
	}

	/* package */TrackingReport getTrackingReportLinear(final String id) {
		return mLinearCreative.getTrackingReport(id);
	}

	/* package */TrackingReport getTrackingReportNonLinear(final String id) {
		return mNonLinearAds.getTrackingReport(id);
	}

	/**
	 * Get the Tracking Report for an event in the linear and non-linear Creatives.
	 * @param id Id used to identify the tracking event.
	 * @return UnmodifiableList of tracking report for the specified event in all Creatives.
	 */
	/* package */List<TrackingReport> getTrackingReports(final String id){
		List<TrackingReport> trackingReports = new ArrayList<>();

		TrackingReport trackingReportLinear = getTrackingReportLinear(id);
		if (trackingReportLinear != null){
			trackingReports.add(trackingReportLinear);
		}
		TrackingReport trackingReportNonLinear = getTrackingReportNonLinear(id);
		if (trackingReportNonLinear != null){
			trackingReports.add(trackingReportNonLinear);
		}

		return Collections.unmodifiableList(trackingReports);
	}

	/* package */void postParse(final AnalyticBroker broker) {
		mBroker = broker;

		for(final AdVerification adVerification: mAdVerifications) {
			adVerification.postParse(mBroker, adtrackingEvent -> {
				addMacroSubstitution("REASON",
						String.valueOf(adtrackingEvent.getPayload()));
			});
		}

		if (!mNonLinear) {
			// Construct the ad's tracking schedule
			addTrackingScheduleEntry("loaded", 0.0);
			addTrackingScheduleEntry("start", 0.0);
			addTrackingScheduleEntry("firstQuartile", 0.25);
			addTrackingScheduleEntry("midpoint", 0.5);
			addTrackingScheduleEntry("thirdQuartile", 0.75);
			addTrackingScheduleEntry("complete", 1.0);

			for (Map.Entry<String, TrackingReport> entry : mLinearCreative.getTrackingMap().entrySet()) {
				if (entry.getKey().contains("progress")) {
					double proportion = getProportion(entry);
					if (proportion >= 0) {
						addTrackingScheduleEntry(entry.getKey(), proportion);
					}
				}
			}
		}

		mNonLinearAds.postParse();
		if (mLinearCreative != null) {
			mLinearCreative.initialiseInteractiveCreative(mNonLinearAds.getNonLinearCreatives());
		}

		prefetchResources(broker.getSessionProperties());

		mActive = true;
	}

	/* package */void removeFromTrackingSchedule(int key) {
		mTrackingSchedule.remove(key);
	}

	/* package */void removeTrackingSchedule() {
		mTrackingSchedule.clear();
	}

	/* package */void setInactive() {
		mActive = false;
	}

	/*
	 * Utility methods
	 */

	private static String buildMapString(Map<String, TrackingReport> selectedMap) {
		StringBuilder selectedMapString = new StringBuilder();
		if (selectedMap.size() > 0) {
			for (Map.Entry<String, TrackingReport> entry : selectedMap.entrySet()) {
				selectedMapString.append(CustomStringBuilder.toIndentedString("\n " + entry.toString()));
			}
		} else {
			selectedMapString.append("NONE");
		}
		return selectedMapString.toString();
	}

	private double getProportion(Map.Entry<String, TrackingReport> mapEntry) {
		double proportion = -1;
		String[] progress = mapEntry.getKey().split("-");
		if (progress.length != 2) {
			YoLog.w(Constant.getLogTag(), "Badly formed progress event in VAST/VMAP:" + mapEntry.getKey());
		}
		else if (progress[1].contains("%")) {
			final String possiblePercentageValue = progress[1].substring(0, progress[1].length() - 1);
			Double d  = ConversionUtils.toDouble(possiblePercentageValue);
			if (d != null){
				proportion = d / 100;
			}
			if(proportion < 0)
				YoLog.w(Constant.getLogTag(), "Badly formed percentage string in VAST/VMAP:" + progress[1]);
		}
		else {
			long millis = ConversionUtils.timeStringtoMillis(progress[1]);
			proportion = ((double)millis) / (mLinearCreative.getDuration());
		}
		return proportion;
	}

	private void addTrackingScheduleEntry(final String event, final double proportion){
		int scheduleCount = (int)(proportion * mLinearCreative.getDuration());
		while (mTrackingSchedule.containsKey(scheduleCount)) {
			++scheduleCount;
		}
		mTrackingSchedule.put(scheduleCount, event);
	}

	private void prefetchResources(final Session.SessionProperties sessionProperties) {
		if (sessionProperties.getPrefetchResources()) {
			mNonLinearAds.prefetchResources(sessionProperties.getResourceTimeout());
			mCompanionAds.prefetchResources(sessionProperties.getResourceTimeout());
		}
	}

	/**
	 * @return true if this Advert has been truncated
	 */
	/* package */boolean isTruncated() {
		return mEarlyReturn;
	}

	@Override
	public boolean isValid() {
		if (mNonLinear) {
			return mLinearCreative == null;
		}
		return !TextUtils.isEmpty(mMediaIdentifier) && mLinearCreative != null;
	}

	@Override
	public void onViewableEvent(ViewableEvent viewableEvent) {
		if (mBroker == null) {
			YoLog.w(Constant.getLogTag(), "Warning : AnalyticBroker is null - can't fire ViewableEvent");
			return;
		}

		String type = mViewableEventMap.get(viewableEvent);
		TrackingReport trackingReport = mViewableImpressions.get(type);
		if (trackingReport != null) {
			mBroker.fireTrackingReport(trackingReport);
		}
	}

	@Override
	public void onErrorEvent(int code) {
		if (mBroker == null) {
			YoLog.w(Constant.getLogTag(), "Warning : AnalyticBroker is null - can't signal ErrorEvent");
			return;
		}
		if (mErrors != null) {
			if (code > 0) {
				addMacroSubstitution("ERRORCODE", Integer.toString(code));
			}
			mBroker.fireTrackingReport(mErrors);
		}
	}

	@Override
	public void onImpressionEvent() {
		if (mBroker == null) {
			YoLog.w(Constant.getLogTag(), "Warning : AnalyticBroker is null - can't signal ImpressionEvent");
			return;
		}
		if (!mNonLinear) {
			YoLog.w(Constant.getLogTag(), "Warning : Advert is not nonlinear - can't signal ImpressionEvent");
			return;
		}
		TrackingReport report = getImpressions(false);
		if (report != null) {
			mBroker.fireTrackingReport(report);
		}
	}
}
