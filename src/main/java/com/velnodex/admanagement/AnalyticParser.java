/*
 * Turns a VMAP document held as bytes into an AnalyticPayload. An XmlPullParser event loop passes
 * every start tag, end tag and text run to one AnalyticHandler, which works as a state machine
 * over reusable scratch holders for the ad break, advert, creative, icon, companion, nonlinear
 * list and fallback image. Start tags record attributes, text is held until the matching end tag,
 * and end tags build finished objects and clear their holder, so parts are put together innermost
 * first. Foreign extension subtrees are captured as XmlNode trees on stacks, and problems are
 * logged and appended to the broker's parsing error list. The result is null when the root is not
 * VMAP, the VAST version is too low or the XML is malformed.
 */
package com.velnodex.admanagement;

import android.text.TextUtils;

import com.velnodex.admanagement.internal.AnalyticPayload;
import com.velnodex.admanagement.util.ConversionUtils;
import com.velnodex.admanagement.util.Version;
import com.velnodex.admanagement.util.YoLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The AnalyticParser class performs parsing of the VMAP document and the interpretation of the analytics.
 */
public final class AnalyticParser {

	/**
	 * Lowest VAST version accepted; checkValidVersion compares each VAST element's version
	 * attribute against it, and the error message quotes it through get().
	 */
	private static final Version mMinVASTVersion = new Version("4.2");

	/**
	 * Parsing an XML document into an AnalyticPayload object
	 *
	 * @param xmlDocument the VMAP to be parsed
	 * @param broker the AnalyticBroker
	 * @return a AnalyticPayload object
	 */
	public static AnalyticPayload parse(final byte[] xmlDocument, final AnalyticBroker broker) {
		// This overload always asks for linear ad break starts to be normalised.
		return parse(xmlDocument, true, broker);
	}

	/**
	 * Parsing an XML document into an AnalyticPayload object
	 *
	 * @param xmlDocument the VMAP to be parsed
	 * @param normaliseAdBreaks boolean that determines whether linear ad break start times are normalised against their position.
	 * @param broker the AnalyticBroker
	 * @return a AnalyticPayload object
	 */
	public static AnalyticPayload parse(final byte[] xmlDocument, final boolean normaliseAdBreaks, final AnalyticBroker broker) {
		try {
			ByteArrayInputStream is = new ByteArrayInputStream(xmlDocument);
			// Namespace processing is left at the factory default of off, so getName returns
			// qualified names such as "vmap:AdBreak", which is the form the handler's switch cases
			// match.
			XmlPullParserFactory pullCreator = XmlPullParserFactory.newInstance();
			XmlPullParser parser = pullCreator.newPullParser();
			// The input encoding is given as UTF-8 rather than detected from the stream.
			parser.setInput(is, "UTF-8");

			AnalyticHandler analyticHandler = new AnalyticHandler(broker, normaliseAdBreaks);

			int parserEvent = parser.getEventType();
			// One map is reused for every start tag and emptied after each handler call, so the
			// attributes of one element never carry into the next.
			HashMap<String, String> attributesForHandler = new HashMap<String, String>(3);
			// The loop ends as soon as the handler marks the VAST version invalid, so nothing
			// after that VAST start tag is read; otherwise it runs to END_DOCUMENT.
			while (analyticHandler.mIsValidVAST && parserEvent != XmlPullParser.END_DOCUMENT) {
				switch (parserEvent) {
				case XmlPullParser.START_TAG:
					for (int index = 0; index < parser.getAttributeCount(); index++) {

						attributesForHandler.put(parser.getAttributeName(index), parser.getAttributeValue(index));
					}
					analyticHandler.onStartElement(parser.getName(), attributesForHandler);
					attributesForHandler.clear();

					break;
				case XmlPullParser.END_TAG:
					analyticHandler.onEndElement(parser.getName());
					break;
				// Text runs between tags, whitespace-only ones included, are passed on; the
				// handler keeps only the latest one.
				case XmlPullParser.TEXT:
					analyticHandler.onTextData(parser.getText());
					break;
				}

				parserEvent = parser.next();
			}

			// A bare VAST document with no vmap:VMAP root ends here, after any version error
			// already recorded while it was parsed.
			if (!analyticHandler.mIsVmap) {
				YoLog.e(com.velnodex.admanagement.Constant.getLogTag(), "Failed to parse document: VMAP not found");
				broker.getParsingErrorsList().add(new ParsingErrors.Error(null, "Document is not VMAP"));
				return null;
			}
			// The version error itself was added to the broker's list when the VAST tag was
			// handled, so only a log line is written here.
			if (!analyticHandler.mIsValidVAST) {
				YoLog.e(com.velnodex.admanagement.Constant.getLogTag(), "Failed to parse document: VAST not valid");
				return null;
			}
			// The payload receives the whole handler, with its ad break lists, stream data and
			// early return, together with the raw bytes.
			return new AnalyticPayload(analyticHandler, xmlDocument);
		} catch (XmlPullParserException | IOException e) {
			YoLog.e(com.velnodex.admanagement.Constant.getLogTag(), "Failed to parse VMAP", e);
			broker.getParsingErrorsList().add(new ParsingErrors.Error(null, "XML is not well-formed"));
			return null;
		}
	}

	/**
	 * Captures the value after the session key in the stream URL suffix, up to the next '&' or the
	 * end; a suffix of "a=1&yo.p.si=abc&b=2" gives "abc".
	 */
	private static final Pattern YOPSI_PATTERN = Pattern.compile("yo.p.si=([^&]+)");

	/**
	 * AnalyticHandler - Callback used during parsing of a VMAP response
	 *
	 */
	public static class AnalyticHandler {

		/**
		 * Receives every parsing error the handler records, and supplies normaliseAdBreakStart
		 * when mNormaliseAdBreaks is set.
		 */
		private final AnalyticBroker mBroker;
		private final boolean mNormaliseAdBreaks;
		/**
		 * Finished ad breaks, one list per break type, filled at each vmap:AdBreak end tag; a
		 * break that fails isValid joins none of them.
		 */
		public final List<AdBreak> mLinearAdBreaks = new ArrayList<AdBreak>();
		public final List<AdBreak> mNonLinearAdBreaks = new ArrayList<AdBreak>();
		public final List<AdBreak> mDisplayAdBreaks = new ArrayList<AdBreak>();
		/**
		 * Absolute early return time taken from the last discarded ad break that carried one;
		 * stays 0 when none did.
		 */
		private long mEarlyReturn;
		/**
		 * Text of the most recent TEXT event; onEndElement resets it to null after every end tag,
		 * so an element cannot read text left over from an earlier one.
		 */
		private String mCharacters = null;

		/**
		 * Read directly by the outer parse loop; it starts true and only a VAST version below the
		 * minimum turns it false.
		 */
		private boolean mIsValidVAST = true;
		/**
		 * Set once a vmap:VMAP start tag has been seen; parse rejects the document when it stays
		 * false.
		 */
		private boolean mIsVmap;

		/**
		 * While either flag is true, every start and end tag goes to the extension stacks instead
		 * of the normal switches; each flag is cleared when its stack unwinds back to two nodes.
		 */
		private boolean mProcessingAdvertExtensions;
		private boolean mProcessingCreativeExtensions;

		/**
		 * True between CompanionAds start and end; together with a current creative type of
		 * COMPANION it sends creative extensions to the companion-specific stack.
		 */
		private boolean mProcessingInnerCreativeExtensions;

		/**
		 * Non-null only between IconClickFallbackImage start and end; while set, StaticResource
		 * and AltText go to the fallback image instead of to the icon or creative.
		 */
		private IconClickFallbackImageData mIconClickFallbackImageData;

		AnalyticHandler(AnalyticBroker broker, boolean normaliseAdBreaks) {
			mBroker = broker;
			mNormaliseAdBreaks = normaliseAdBreaks;
		}

		/**
		 * A version string that the Version constructor rejects with IllegalArgumentException
		 * counts as invalid, as does one that orders below mMinVASTVersion.
		 */
		private static boolean checkValidVersion(String version) {
			try {
				Version streamV = new Version(version);
				return streamV.compareTo(mMinVASTVersion) >= 0;
			} catch (IllegalArgumentException iae) {
				return false;
			}
		}

		private String getCharacters() {
			// Absent text and blank text both become an empty string, and the whitespace left by
			// indentation is removed before the value is used.
			return mCharacters == null ? "" : mCharacters.trim();
		}

		void onTextData(String text) {
			mCharacters = text;
			// Extensions can contain free text so the text needs to be interpreted for this purpose too
			if (mProcessingAdvertExtensions || mProcessingCreativeExtensions) {
				parseOnTextDataForExtensions();
			}
		}

		private void parseOnTextDataForExtensions() {
			// Whitespace-only text is ignored, so line breaks between nested extension elements do
			// not overwrite a node's text.
			if (!TextUtils.isEmpty(getCharacters())) {
				List<XmlNode> extensionStack;
				// The advert stack wins when both flags are set; creative extensions inside
				// CompanionAds use the companion stack, the same choice made by
				// addToCreativeExtensionStack and pop.
				if(mProcessingAdvertExtensions) {
					extensionStack = mAdvertData.mExtensionStack;
				}
				else if(mAdvertData.mCurrentCreativeType == CreativeType.COMPANION && mProcessingInnerCreativeExtensions) {
					extensionStack = mCreativeData.mCompanionExtensionStack;
				}
				else {
					extensionStack = mCreativeData.mExtensionStack;
				}
				if (!extensionStack.isEmpty()) {
					// Text goes to the innermost open node, the element whose start tag was pushed
					// last.
					XmlNode currentElement = extensionStack.get(extensionStack.size()-1);
					currentElement.setInnerText(getCharacters());
				}
			}
		}

		/**
		 * Each holder below is one reused scratch object: start tags fill it, the matching end tag
		 * turns it into a finished object and clears it, so correct results depend on end tags
		 * arriving innermost first.
		 */
		final AdbreakData mAdbreakData = new AdbreakData();

		final AdvertData mAdvertData = new AdvertData();

		final NonLinearAdsData mNonLinearAdsData = new NonLinearAdsData();

		final CreativeData mCreativeData = new CreativeData();

		final CompanionAdsData mCompanionAdsData = new CompanionAdsData();
		final StreamData mStreamData = new StreamData();

		public StreamData getStreamData() {
			return mStreamData;
		}

		public long getEarlyReturn() {
			return mEarlyReturn;
		}

		final IconData mIconData = new IconData();

		/**
		 * When earlyReturn is present the duration attribute is not read and mDuration keeps its
		 * cleared value of 0; otherwise a linear break whose duration fails conversion is reported
		 * to the broker.
		 */
		private void parseOnStartVelnodexAdBreak(HashMap<String, String> attributes) {
			int duration;
			String earlyReturn = attributes.get("earlyReturn");
			String durationString = attributes.get("duration");
			if (!TextUtils.isEmpty(earlyReturn)) {
				int earlyReturnInt = ConversionUtils.timeStringtoMillis(earlyReturn);
				if (earlyReturnInt != ConversionUtils.INVALID_TIME_STRING) {
					// Adds the offset to the start already parsed from the enclosing vmap:AdBreak,
					// before any normalisation; a start of 60000 with an offset converting to 5000
					// stores 65000.
					mAdbreakData.setRelativeEarlyReturn(earlyReturnInt);
				}
				else {
					YoLog.e(com.velnodex.admanagement.Constant.getLogTag(),
							"Invalid early return value '" + earlyReturn + "'");
				}
			}
			else {
				duration = ConversionUtils.timeStringtoMillis(durationString);
				mAdbreakData.mDuration = duration;
				if(AdBreak.BreakType.LINEAR == mAdbreakData.mBreakType && mAdbreakData.mDuration == ConversionUtils.INVALID_TIME_STRING) {
					mBroker.getParsingErrorsList().add(new ParsingErrors.Error(mAdbreakData.mIdentifier,"Invalid duration", "Invalid duration: " + durationString));
				}
			}
			// The position string is passed to normaliseAdBreakStart when the break ends.
			mAdbreakData.mPosition = attributes.get("position");

		}

		private void parseOnStartVelnodexStream(HashMap<String, String> attributes) {
			mStreamData.mHostNode = attributes.get("urlDomain");
			mStreamData.mHostSuffix = attributes.get("urlSuffix");

			String durationString = attributes.get("duration");
			// The duration is converted with 0 passed as the default.
			mStreamData.mDuration = ConversionUtils.timeStringtoMillis(durationString, 0);

			// The session identifier stays null when there is no suffix or the key is not found;
			// only the first match is used.
			if (mStreamData.mHostSuffix != null) {
				Matcher mat = YOPSI_PATTERN.matcher(mStreamData.mHostSuffix);
				if (mat.find())
					mStreamData.mSessionIdentifier = mat.group(1);
			}

			String pdtInitialString = attributes.get("pdtinitial");
			String pdtStartString = attributes.get("pdtstart");
			String pdtEndString = attributes.get("pdtend");
			// PDT values are read only when both start and end are non-empty; an initial PDT on
			// its own is ignored.
			if (!TextUtils.isEmpty(pdtStartString) && !TextUtils.isEmpty(pdtEndString)) {
				// The pattern has no zone field, so SimpleDateFormat reads these times in the
				// device's default time zone.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ENGLISH);
				if (!TextUtils.isEmpty(pdtInitialString)) {
					try {
						mStreamData.mPdtInitial = sdf.parse(pdtInitialString);
					} catch (ParseException pe) {
						// A bad initial PDT clears only that value; start and end are still
						// parsed.
						mStreamData.mPdtInitial = null;
					}
				}
				try {
					Date pdtStart = sdf.parse(pdtStartString);
					Date pdtEnd = sdf.parse(pdtEndString);
					// If end precedes start, neither start nor end is stored and the initial PDT
					// is cleared.
					if (pdtEnd.before(pdtStart)) {
						YoLog.w(com.velnodex.admanagement.Constant.getLogTag(), "PDT end before start for STREAM");
						mStreamData.mPdtInitial = null;
					} else {
						mStreamData.mPdtStart = pdtStart;
						mStreamData.mPdtEnd = pdtEnd;
					}
				} catch (ParseException pe) {
					// Either date failing to parse clears all three PDT values.
					YoLog.w(com.velnodex.admanagement.Constant.getLogTag(), "Invalid PDT start or end for STREAM");
					mStreamData.mPdtInitial = null;
					mStreamData.mPdtStart = null;
					mStreamData.mPdtEnd = null;
				}
			}
		}

		/**
		 * Missing id, creativeId and AdSystem attributes become empty strings before the wrapper
		 * is built.
		 */
		private void parseOnStartAdWrapper(HashMap<String, String> attributes) {
			String id = attributes.get("id");
			id = id == null ? "" : id;

			String creativeId = attributes.get("creativeId");
			creativeId = creativeId == null ? "" : creativeId;

			String adSystem = attributes.get("AdSystem");
			adSystem = adSystem == null ? "" : adSystem;

			AdvertWrapper wrapper = new AdvertWrapper(id, creativeId, adSystem);

			// Each new wrapper adopts the previous top-level wrapper as its child, so after
			// AdWrapper A and then B the head is B with child A; AdvertData.clear drops the chain
			// at each Ad end.
			if (mAdvertData.mTopLevelWrapper != null) {
				wrapper.setChild(mAdvertData.mTopLevelWrapper);
			}
			mAdvertData.mTopLevelWrapper = wrapper;
		}

		private void parseOnStartCreative(HashMap<String, String> attributes) {
			mCreativeData.mAdvertId = attributes.get("adId");
			mCreativeData.mId = attributes.get("id");
			Integer intVal = ConversionUtils.toInteger(attributes.get("sequence"));
			// When toInteger yields null the sequence is stored as 0.
			mCreativeData.mSequence = intVal != null ? intVal : 0;
		}

		private void parseOnStartAd(HashMap<String, String> attributes) {
			mAdvertData.mId = attributes.get("id");
			Integer intVal = ConversionUtils.toInteger(attributes.get("sequence"));
			mAdvertData.mSequence = intVal != null ? intVal : 0;
			mAdvertData.mAdType = attributes.get("adType");
			// Adverts in any break that is not linear, including a break with no type, are flagged
			// nonlinear; parseOnEndAd uses the flag to choose which error to report.
			if(mAdbreakData.mBreakType != AdBreak.BreakType.LINEAR) {
				mAdvertData.mNonLinear = true;
			}
		}

		private void parseOnStartStaticResource(HashMap<String, String> attributes) {
			// Routing order is an open fallback image, then an open icon, recognised by
			// mIconData.mProperties being non-empty because populateIconPropertyList fills it at
			// the Icon start tag, and otherwise the creative; parseOnEndStaticResource uses the
			// same order.
			if(mIconClickFallbackImageData != null) {
				mIconClickFallbackImageData.mStaticResourceCreativeType = attributes.get("creativeType");
			}
			else if (!mIconData.mProperties.isEmpty()) { // This is icon StaticResource
				mIconData.mStaticResourceCreativeType = attributes.get("creativeType");
			} else {
				mCreativeData.mStaticResourceCreativeType = attributes.get("creativeType");
			}
		}

		private void parseOnStartHtmlResource(HashMap<String, String> attributes) {
			String xmlEncodedString = attributes.get("xmlEncoded");
			// Only "true" in any letter case or "1" mark the content as encoded; an absent or
			// other value means not encoded.
			boolean encoded = "true".equalsIgnoreCase(xmlEncodedString) || "1".equals(xmlEncodedString);

			if (!mIconData.mProperties.isEmpty()) {
				mIconData.mHTMLResourceEncoded = encoded;
			} else {
				mCreativeData.mHTMLResourceEncoded = encoded;
			}
		}

		private void parseOnStartTracking(HashMap<String, String> attributes) {
			// The name stored here becomes the key in parseMapForOnEndTracking, so each progress
			// offset gets its own tracking report.
			mCreativeData.mTrackingEvent = attributes.get("event");
			// Check if tracking event is progress, and if it has associated offset attribute
			if ("progress".equals(mCreativeData.mTrackingEvent)) {
				String trackingOffset = attributes.get("offset");
				// Append offset to tracking event name, <Tracking event="progress" offset="10%">
				if (trackingOffset != null && !TextUtils.isEmpty(trackingOffset))
					mCreativeData.mTrackingEvent = mCreativeData.mTrackingEvent + "-" + trackingOffset;
			}
		}

		private void parseOnStartPricing(HashMap<String, String> attributes) {
			String pricingModel = attributes.get("model");
			if (pricingModel != null) {
				// The model is upper-cased; a missing model becomes an empty string, which
				// parseOnEndPricing treats as invalid.
				mAdvertData.mPricingModel = pricingModel.toUpperCase();
			}
			else {
				mAdvertData.mPricingModel = "";
			}

			mAdvertData.mPricingCurrency = attributes.get("currency");
		}

		private void parseOnStartExtension(String localName, HashMap<String, String> attributes) {
			String type = attributes.get("type");
			type = type == null ? "" : type;
			// Extensions whose type contains com.velnodex or AdVerifications are not captured, and
			// their children go through the normal switches; any other type turns capture on and
			// becomes the second node above Extensions.
			if (!(type.contains("com.velnodex") || type.contains("AdVerifications"))) {
				mProcessingAdvertExtensions = true;
				mAdvertData.mExtensionStack.add(new XmlNode(localName, attributes));
			}
		}

		private void parseOnStartCreativeExtension(String localName, HashMap<String, String> attributes) {
			String type = attributes.get("type");
			type = type == null ? "" : type;
			// The same type test as for advert extensions, applied to the creative or companion
			// stack.
			if (!(type.contains("com.velnodex") || type.contains("AdVerifications"))) { // Not our extensions
				mProcessingCreativeExtensions = true;
				addToCreativeExtensionStack(new XmlNode(localName, attributes));
			}
		}

		private void parseOnStartExtensionElement(String localName, HashMap<String, String> attributes) {
			// Every nested element is pushed whatever its name; the advert stack takes priority
			// when both flags are set.
			if (mProcessingAdvertExtensions) {
				mAdvertData.mExtensionStack.add(new XmlNode(localName, attributes));
			} else {
				if (mProcessingCreativeExtensions) {
					addToCreativeExtensionStack(new XmlNode(localName, attributes));
				}
			}
		}

		private void addToCreativeExtensionStack(XmlNode node) {
			// Companion-level creative extensions get a separate stack so pop can store them as
			// the companion's own, which parseOnEndCreative later merges with the creative's.
			if(mAdvertData.mCurrentCreativeType == CreativeType.COMPANION && mProcessingInnerCreativeExtensions) {
				mCreativeData.mCompanionExtensionStack.add(node);
			}
			else {
				mCreativeData.mExtensionStack.add(node);
			}
		}


		void onStartElement(String localName, HashMap<String, String> attributes) {
			// While a subtree is being captured, names such as Ad or Tracking are stored as plain
			// XmlNodes and not interpreted.
			if (mProcessingAdvertExtensions || mProcessingCreativeExtensions) {
				parseOnStartExtensionElement(localName, attributes);
				return;
			}

			switch (localName) {
			case "vmap:VMAP":
				mIsVmap = true;
				break;
			case "vmap:AdBreak":
				mAdbreakData.mBreakType = AdBreak.getBreakTypeFromString(attributes.get("breakType"));
				// Linear breaks pass -1 as the default when converting the time offset and other
				// types pass 0; checkParseErrorOnEndVmapAdBreak reports a linear start of -1 as
				// invalid.
				int defaultValue = 0;
				if(mAdbreakData.mBreakType == AdBreak.BreakType.LINEAR) {
					defaultValue = -1;
				}
				mAdbreakData.mTimeOffset = attributes.get("timeOffset");
				mAdbreakData.mStart = ConversionUtils.timeStringtoMillis(mAdbreakData.mTimeOffset,defaultValue);
				mAdbreakData.mIdentifier = attributes.get("breakId");
				break;
			case "vmap:Tracking":
				mAdbreakData.mTrackingEvent = attributes.get("event");
				break;
			case "velnodex:AdBreak":
				parseOnStartVelnodexAdBreak(attributes);
				break;
			case "velnodex:Stream":
				parseOnStartVelnodexStream(attributes);
				break;
			case "VAST": {
				String version = attributes.get("version");
				// A failed check ends the parse loop right after this tag, and parse then returns
				// null.
				if (!checkValidVersion(version)) {
					YoLog.e(com.velnodex.admanagement.Constant.getLogTag(), "Invalid or missing VAST version; is AV tag defined?");
					mBroker.getParsingErrorsList().add(new ParsingErrors.Error(null, "Incorrect VAST version", "Version is " + version + ", expected >= " + mMinVASTVersion.get()));
					mIsValidVAST = false;
				}
				break;
			}
			case "AdWrapper":
				parseOnStartAdWrapper(attributes);
				break;
			case "Ad":
				parseOnStartAd(attributes);
				break;
			case "Survey":
				mAdvertData.mSurveyType = attributes.get("type");
				break;
			case "Verification":
				mAdvertData.mVerificationVendor = attributes.get("vendor");
				break;
			case "Category":
				mAdvertData.mCategoryAuthority = attributes.get("authority");
				break;
			case "UniversalAdId":
				mCreativeData.mUniversalAdIdRegistry = attributes.get("idRegistry");
				break;
			case "ExecutableResource":
				mAdvertData.mVerificationApiFramework = attributes.get("apiFramework");
				mAdvertData.mVerificationResourceType = attributes.get("type");
				break;
			case "JavaScriptResource":
				mAdvertData.mVerificationApiFramework = attributes.get("apiFramework");
				mAdvertData.mVerificationBrowserOptional = attributes.get("browserOptional");
				break;
			case "Advertiser":
				mAdvertData.mAdvertiserId = attributes.get("id");
				break;
			case "Pricing":
				parseOnStartPricing(attributes);
				break;
			case "Extensions":
				// Opens the advert extension stack; captured Extension nodes attach to it as they
				// unwind, and its own end tag stores it as the advert's extensions.
				mAdvertData.mExtensionStack.add(new XmlNode(localName, attributes));
				break;
			case "CreativeExtensions":
				// Opens the creative or companion extension stack, whichever
				// addToCreativeExtensionStack picks for the current creative type.
				addToCreativeExtensionStack(new XmlNode(localName, attributes));
				break;
			case "CreativeExtension":
				parseOnStartCreativeExtension(localName, attributes);
				break;
			case "Extension":
				parseOnStartExtension(localName, attributes);
				break;
			case "Creative":
				parseOnStartCreative(attributes);
				break;
			case "AdSystem":
				mAdvertData.mAdSystemVersion = attributes.get("version");
				break;
			case "AdParameters":
				// Only the xmlEncoded attribute is kept now; the value is set from the element
				// text at the AdParameters end tag.
				mCreativeData.mAdParameters = new VASTProperty("AdParameters", null, "xmlEncoded", attributes.get("xmlEncoded"));
				break;
			case "Linear":
				mAdvertData.mCurrentCreativeType = CreativeType.LINEAR;
				// The skip offset is kept as the raw attribute string.
				mCreativeData.mSkipOffset = attributes.get("skipoffset");
				break;
			case "NonLinearAds":
				mAdvertData.mCurrentCreativeType = CreativeType.NONLINEAR;
				break;
			case "CompanionAds":
				mAdvertData.mCurrentCreativeType = CreativeType.COMPANION;
				mCompanionAdsData.mRequired = attributes.get("required");
				// Stays set until the CompanionAds end tag, routing creative extensions inside it
				// to the companion stack.
				mProcessingInnerCreativeExtensions = true;
				break;
			case "Companion":
				// Companion and NonLinear attributes both land in the creative property list,
				// while Icon attributes go to the icon holder.
				populateCompanionPropertyList(attributes);
				break;
			case "NonLinear":
				populateNonLinearPropertyList(attributes);
				break;
			case "Icon":
				populateIconPropertyList(attributes);
				break;
			case "InteractiveCreativeFile":
				populateInteractiveCreativePropertyList(attributes);
				break;
			case "Tracking":
				parseOnStartTracking(attributes);
				break;
			case "StaticResource":
				parseOnStartStaticResource(attributes);
				break;
			case "HTMLResource":
				parseOnStartHtmlResource(attributes);
				break;
			case "IconClickFallbackImage":
				// A new holder for each fallback image; its presence redirects StaticResource and
				// AltText until the end tag nulls it.
				this.mIconClickFallbackImageData = new IconClickFallbackImageData();
				populateIconClickFallbackImagePropertyList(attributes);
				break;
			}
		}

		/**
		 * Runs after all of the break's adverts and tracking have been collected; mAdbreakData is
		 * cleared at the end whatever the outcome.
		 */
		private void parseOnEndVmapAdBreak() {
			// Normalise the start time of linear ad breaks against the ad break position
			if(AdBreak.BreakType.LINEAR == mAdbreakData.mBreakType && mNormaliseAdBreaks) {
				// Uses the position from velnodex:AdBreak, and only for linear breaks when parse
				// was asked to normalise.
				mAdbreakData.mStart = mBroker.normaliseAdBreakStart(mAdbreakData.mStart, mAdbreakData.mPosition);
			}

			AdBreak adbreak = new AdBreak(mAdbreakData.mStart, mAdbreakData.mDuration, mAdbreakData.mPosition, mAdbreakData.mTimelineTrackingMap,
					mAdbreakData.mBreakType, mAdbreakData.mIdentifier, null, mAdbreakData.mAdTagURI);

			if (!mAdbreakData.mAdverts.isEmpty()) {
				adbreak.setAdverts(mAdbreakData.mAdverts);
			}

			// postParse is called on every break, including those the validity check then
			// discards.
			adbreak.postParse(mBroker);

			if (adbreak.isValid() ) {
				switch (adbreak.getAdBreakType()) {
				case LINEAR:
					mLinearAdBreaks.add(adbreak);
					break;
				case NONLINEAR:
					mNonLinearAdBreaks.add(adbreak);
					break;
				case DISPLAY:
					mDisplayAdBreaks.add(adbreak);
					break;
				}
			}
			else {
				// An invalid break that carries an early return is kept only as that time, and a
				// later such break overwrites an earlier one; others are reported.
				if(mAdbreakData.mEarlyReturn != 0) {
					mEarlyReturn = mAdbreakData.mEarlyReturn;
				}
				else {
					YoLog.w(Constant.getLogTag(), "Discarding empty ad break");
					checkParseErrorOnEndVmapAdBreak(adbreak);
				}
			}
			// Clearing assigns new collections, so the advert list and tracking map handed to the
			// AdBreak are not emptied by it.
			mAdbreakData.clear();
		}

		private void parseOnEndVmapTracking() {
		// Only events TrackingReport accepts as ad break events are kept; a repeated event adds
		// its URL to the first report for it instead of making a new entry.
		if (!TrackingReport.isValidAdBreakEvent(mAdbreakData.mTrackingEvent)) {
			YoLog.d(YoLog.DEBUG_PARSING, Constant.getLogTag(), "Discarding invalid vmap:Tracking event");
		}
		else if (!TextUtils.isEmpty(getCharacters())) {
				TrackingReport event = mAdbreakData.mTimelineTrackingMap.get(mAdbreakData.mTrackingEvent);
				if(event == null) {
					event = new TrackingReport(mAdbreakData.mTrackingEvent, getCharacters(), mAdbreakData.mIdentifier, "");
					mAdbreakData.mTimelineTrackingMap.put(mAdbreakData.mTrackingEvent, event);
				}
				else { // An existing tracking report has been located, add this tracking URL to it
					event.addTrackingUrl(getCharacters());
				}

			} else {
				YoLog.w(Constant.getLogTag(), "Discarding empty VMAP tracking URL");
			}
		}

		private void parseOnEndAd() {
			// Runs at each Ad end, after its creatives have been built into mAdvertData.
			Advert advert = new Advert(mAdvertData);
			if (advert.isValid()) {
				mAdbreakData.mAdverts.add(advert);
			}
			else {
				YoLog.w(Constant.getLogTag(), "Invalid advert, discarding (" + mAdvertData.mId + ")");
				if(!mAdvertData.mNonLinear && mAdvertData.mLinearCreative == null) { // It's a Velnodex advert without a linear creative - error
					mBroker.getParsingErrorsList().add(new ParsingErrors.Error(null,"Missing Linear Creative"));
				} else {
					// For an advert that is nonlinear or has a linear creative, only an empty
					// media identifier is reported; other invalid adverts produce a log line only.
					if(TextUtils.isEmpty(advert.getMediaIdentifier())) {
						mBroker.getParsingErrorsList().add(new ParsingErrors.Error(null,"Velnodex media Id not found", "Velnodex media Id not found: " + mAdvertData.mId));
					}

				}
			}
			// mAdvertData is reset for the next Ad whether or not this one was kept.
			mAdvertData.clear();
		}

		/**
		 * The three click tracking handlers differ only in their log text; all add to the same
		 * creative list, which the Linear, NonLinear and Companion end handlers read.
		 */
		private void parseOnEndClickTracking() {
			if (!TextUtils.isEmpty(getCharacters())) {
				mCreativeData.mClickThroughTrackings.add(getCharacters());
			} else {
				YoLog.w(Constant.getLogTag(), "Discarding empty click tracking URL");
			}
		}

		private void parseOnEndNonLinearClickTracking() {
			if (!TextUtils.isEmpty(getCharacters())) {
				mCreativeData.mClickThroughTrackings.add(getCharacters());
			} else {
				YoLog.w(Constant.getLogTag(), "Discarding empty Nonlinear click tracking URL");
			}
		}

		private void parseOnEndCompanionClickTracking() {
			if (!TextUtils.isEmpty(getCharacters())) {
				mCreativeData.mClickThroughTrackings.add(getCharacters());
			} else {
				YoLog.w(Constant.getLogTag(), "Discarding empty Companion click tracking URL");
			}
		}

		/**
		 * Icon click trackings are used only when the icon also has a click-through URL; see
		 * parseOnEndIcon.
		 */
		private void parseOnEndIconClickTracking() {
			if (!TextUtils.isEmpty(getCharacters())) {
				mIconData.mClickTrackings.add(getCharacters());
			} else {
				YoLog.w(Constant.getLogTag(), "Discarding empty Icon click tracking URL");
			}
		}

		private void parseOnEndCustomClick() {
			// Custom clicks on their own are enough for parseOnEndLinear to build a VideoClicks.
			if (!TextUtils.isEmpty(getCharacters())) {
				mCreativeData.mClickThroughCustoms.add(getCharacters());
			} else {
				YoLog.w(Constant.getLogTag(), "Discarding empty custom click URL");
			}
		}

		private void parseOnEndIconViewTracking() {
			if (!TextUtils.isEmpty(getCharacters())) {
				mIconData.mViewTrackings.add(getCharacters());
			} else {
				YoLog.w(Constant.getLogTag(), "Discarding empty Icon view tracking URL");
			}
		}

		/**
		 * At Creative end the creative-level universal ad ids are applied to whatever the inner
		 * Linear, NonLinearAds or CompanionAds produced, chosen by the creative type set at that
		 * inner start tag.
		 */
		private void parseOnEndCreative() {
			if(mAdvertData.mCurrentCreativeType == CreativeType.LINEAR && mAdvertData.mLinearCreative != null) {
				mAdvertData.mLinearCreative.setUniversalAdIds(mCreativeData.mUniversalAdIds);
			}
			else if(mAdvertData.mCurrentCreativeType == CreativeType.NONLINEAR && mAdvertData.mNonLinearAds != null) {
				for(NonLinearCreative nonLinearCreative : mAdvertData.mNonLinearAds.getNonLinearCreatives()) {
					nonLinearCreative.setUniversalAdIds(mCreativeData.mUniversalAdIds);
				}
			}
			else if(mAdvertData.mCurrentCreativeType == CreativeType.COMPANION && mAdvertData.mCompanionAds != null) {
				for(CompanionCreative companionCreative : mAdvertData.mCompanionAds.getCompanions()) {
					companionCreative.setUniversalAdIds(mCreativeData.mUniversalAdIds);
					// Each companion gets the creative's shared extensions combined with its own.
					companionCreative.setExtensions(mergeExtensionsForCompanion(companionCreative));
				}
			}
			// clearAll also drops the ids, universal ad ids and shared extensions that clear keeps
			// for this step.
			mCreativeData.clearAll();
		}

		// The creative's extensions plus the companion's own, in a node of the companion's own
		private XmlNode mergeExtensionsForCompanion(CompanionCreative companion) {
			// When both exist the result takes the shared node's attributes and lists the shared
			// children before the companion's own; with no shared node, the companion's attributes
			// and children alone are used.
			XmlNode shared = mCreativeData.mExtensions;
			XmlNode local = companion.getCompanionLocalExtensions();
			if(local == null) {
				return shared;
			}
			XmlNode merged = new XmlNode(local.getName(), shared != null ? shared.getAttributes() : local.getAttributes());
			for(XmlNode child : (shared != null ? shared.getChildren() : new ArrayList<XmlNode>())) {
				merged.addChild(child);
			}
			for(XmlNode child : local.getChildren()) {
				merged.addChild(child);
			}
			return merged;
		}

		private void parseOnEndLinear() {
			VideoClicks videoClick;
			// With no click-through URL the tracking URLs are dropped and only custom clicks are
			// kept; with neither there is no VideoClicks.
			if (!TextUtils.isEmpty(mCreativeData.mClickThroughUrl) || !mCreativeData.mClickThroughCustoms.isEmpty()) {
				if (TextUtils.isEmpty(mCreativeData.mClickThroughUrl)) {
					videoClick = new VideoClicks(null, null, mCreativeData.mClickThroughCustoms);
				} else {
					videoClick = new VideoClicks(mCreativeData.mClickThroughUrl, mCreativeData.mClickThroughTrackings,
							mCreativeData.mClickThroughCustoms);
				}
			} else {
				// Empty video clicks - not useful
				videoClick = null;
			}

			InteractiveCreative interactiveCreative = null;
			// Within a Linear only an InteractiveCreativeFile start tag fills mProperties, so an
			// interactive creative is built only when one was present.
			if (!mCreativeData.mProperties.isEmpty()) {
				interactiveCreative = new InteractiveCreative(mCreativeData.mICSource, mCreativeData.mProperties, mBroker, mCreativeData.mInteractiveTracking);
				if (!interactiveCreative.isValid()) {
					YoLog.w(Constant.getLogTag(), "Discarding invalid InteractiveCreative");
					interactiveCreative = null;
				}
			}

			LinearCreative linear = new LinearCreative(mCreativeData, videoClick, interactiveCreative, mBroker);

			if (linear.isValid()) {
				mAdvertData.mLinearCreative = linear;
			} else {
				YoLog.w(Constant.getLogTag(), "Discarding invalid LinearCreative");
			}

			// clear keeps the creative-level ids and extensions that parseOnEndCreative still
			// needs.
			mCreativeData.clear();
		}

		private void parseOnEndNonLinear() {
			VideoClicks videoClick = null;
			// NonLinear click trackings are kept only when a click-through URL exists.
			if (!TextUtils.isEmpty(mCreativeData.mClickThroughUrl)) {
				videoClick = new VideoClicks(mCreativeData.mClickThroughUrl, mCreativeData.mClickThroughTrackings, null);
			}

			// Each valid NonLinear joins the list that the NonLinearAds end tag turns into
			// NonLinearAds.
			NonLinearCreative nonLinear = new NonLinearCreative(mCreativeData, videoClick, mCreativeData.mNonlinearResources, mBroker);

			if (nonLinear.isValid()) {
				// Copies the advert's nonlinear flag, set at the Ad start tag from the break type.
				nonLinear.setNonLinear(this.mAdvertData.mNonLinear);
				mNonLinearAdsData.mNonLinearCreatives.add(nonLinear);
			} else {
				YoLog.w(Constant.getLogTag(), "Discarding invalid NonLinear");
			}

			mCreativeData.clear();
		}

		private void parseOnEndCompanion() {
			VideoClicks videoClick = null;
			// Companion click trackings are kept only when a click-through URL exists.
			if (!TextUtils.isEmpty(mCreativeData.mClickThroughUrl)) {
				videoClick = new VideoClicks(mCreativeData.mClickThroughUrl, mCreativeData.mClickThroughTrackings, null);
			}

			CompanionCreative companion = new CompanionCreative(mCreativeData, videoClick, mCreativeData.mNonlinearResources, mCreativeData.mTrackingMap, mBroker);

			if (companion.isValid()) {
				companion.setNonLinear(mAdvertData.mNonLinear);
				mCompanionAdsData.mCompanions.add(companion);
			} else {
				YoLog.w(Constant.getLogTag(), "Discarding invalid Companion");
			}

			mCreativeData.clear();
		}

		private void parseOnEndIcon() {
			VideoClicks videoClick = null;

			// Video clicks are only built when there is a click through url or view tracking
			if (!TextUtils.isEmpty(mIconData.mClickThroughUrl) || !mIconData.mViewTrackings.isEmpty()) {
				if (TextUtils.isEmpty(mIconData.mClickThroughUrl)) {
					// Without a click-through URL the icon's click trackings are dropped while its
					// view trackings are still kept.
					videoClick = new VideoClicks(null, null, mIconData.mViewTrackings);
				} else {
					videoClick = new VideoClicks(mIconData.mClickThroughUrl, mIconData.mClickTrackings,
							mIconData.mViewTrackings);
				}
			}

			IndustryIcon icon = new IndustryIcon(mIconData.mProperties, mIconData.mResources, videoClick, mIconData.mClickFallbackImages, mBroker);

			if (icon.isValid()) {
				mCreativeData.mIcons.add(icon);
			} else {
				YoLog.w(Constant.getLogTag(), "Discarding invalid Icon");
			}

			// Clearing empties mIconData.mProperties, which switches resource routing back from
			// the icon to the creative.
			mIconData.clear();
		}

		private void parseOnEndPricing() {
			// A Pricing element is stored only with non-empty text, currency and model; the model
			// was read and upper-cased at the start tag.
			if (!TextUtils.isEmpty(getCharacters())) {
				VASTProperty pricing = new VASTProperty("Pricing", getCharacters(), "currency", mAdvertData.mPricingCurrency);
				pricing.addAttribute("model", mAdvertData.mPricingModel);
				if(TextUtils.isEmpty(mAdvertData.mPricingCurrency) || TextUtils.isEmpty(mAdvertData.mPricingModel)) {
					YoLog.w(Constant.getLogTag(), "Discarding invalid Pricing property");
				}
				else {
					mAdvertData.mProperties.add(pricing);
				}
			} else {
				YoLog.w(Constant.getLogTag(), "Discarding empty Pricing property");
			}
		}

		private void parseOnEndUniversalAdId() {
			if (!TextUtils.isEmpty(getCharacters())) {
				mCreativeData.mUniversalAdIds.add(new VASTProperty("UniversalAdId", getCharacters(), "idRegistry", mCreativeData.mUniversalAdIdRegistry));
			} else {
				YoLog.w(Constant.getLogTag(), "Discarding empty UniversalAdId URL");
			}
		}

		private void parseOnEndIconClickFallbackImage() {
			// Runs only after an IconClickFallbackImage start tag created the holder; a valid
			// image joins the enclosing icon's fallback list.
			IconClickFallbackImage fallbackImage = new IconClickFallbackImage(mIconClickFallbackImageData.mProperties, mIconClickFallbackImageData.mAltText, mIconClickFallbackImageData.mResource);
			if (fallbackImage.isValid()) {
				mIconData.mClickFallbackImages.add(fallbackImage);
			} else {
				YoLog.w(Constant.getLogTag(), "Discarding invalid IconClickFallbackImage");
			}
			this.mIconClickFallbackImageData = null;
		}

		private void parseOnEndMediaFile() {
			// Only the text of the last MediaFile in a creative is kept.
			mCreativeData.mCurrentAssetUri = getCharacters();
		}

		private void parseOnEndInteractiveCreativeFile() {
			mCreativeData.mICSource = getCharacters();
		}

		private void parseOnEndAdTitle() {
			String title = getCharacters();
			mAdvertData.mProperties.add(new VASTProperty("AdTitle", title));
			// Only an exact lower-case "filler" title marks the advert as filler; the title
			// property is added in every case, even when empty.
			if ("filler".equals(title)) {
				mAdvertData.mFiller = true;
			}
		}

		private void parseOnEndError(String localName) {
			if(!TextUtils.isEmpty(getCharacters())) {
				// The first non-empty Error creates a report named after the element; later ones
				// add their URLs to it.
				if (mAdvertData.mErrors == null) {
					mAdvertData.mErrors = new TrackingReport(localName, getCharacters(), "", "");
				} else {
					mAdvertData.mErrors.addTrackingUrl(getCharacters());
				}
			}
			else {
				YoLog.w(Constant.getLogTag(), "Discarding empty Error");
			}

		}

		private void parseOnEndImpression(String localName) {
			if (!TextUtils.isEmpty(getCharacters())) {
				if (mAdvertData.mImpressions == null) {
					// The impression report is tagged with the current break identifier and the
					// media identifier derived from the advert id.
					mAdvertData.mImpressions = new TrackingReport(localName, getCharacters(), mAdbreakData.mIdentifier, mAdvertData.getMediaIdentifier());
				} else
					mAdvertData.mImpressions.addTrackingUrl(getCharacters());
			} else {
				YoLog.w(Constant.getLogTag(), "Discarding empty Impression");
			}
		}

		private void parseOnEndViewableImpression(String localName) {
			if (!TextUtils.isEmpty(getCharacters())) {
				// Reports are keyed by element name, so Viewable, NotViewable and ViewUndetermined
				// each collect their own URLs.
				TrackingReport event = mAdvertData.mViewableImpressions.get(localName);

				if(event==null) {
					event = new TrackingReport(localName, getCharacters(), mAdbreakData.mIdentifier, mAdvertData.getMediaIdentifier());
					mAdvertData.mViewableImpressions.put(localName, event);
				}
				else { // An existing tracking report has been located, add this tracking URL to it
					event.addTrackingUrl(getCharacters());
				}
			} else {
				YoLog.w(Constant.getLogTag(), "Discarding empty ViewableImpression URL");
			}
		}

		private void parseOnEndStaticResource() {
			if(mIconClickFallbackImageData != null) {
				Resource resource = new Resource(getCharacters(), mIconClickFallbackImageData.mStaticResourceCreativeType);
				// Fallback image resources are flagged as such before the validity check.
				resource.setFallbackImage(true);
				if (resource.isValid()) {
					mIconClickFallbackImageData.mResource = resource;
				} else {
					YoLog.w(Constant.getLogTag(), "Discarding invalid StaticResource");
				}
			}
			else if (!mIconData.mProperties.isEmpty()) { // This is an icon static resource
				Resource resource = new Resource(getCharacters(), mIconData.mStaticResourceCreativeType);
				if (resource.isValid()) {
					mIconData.mResources.add(resource);
				} else {
					YoLog.w(Constant.getLogTag(), "Discarding invalid StaticResource");
				}
			} else { // This is a nonlinear creative static resource
				Resource resource = new Resource(getCharacters(), mCreativeData.mStaticResourceCreativeType);
				if (resource.isValid()) {
					mCreativeData.mNonlinearResources.add(resource);
				} else {
					YoLog.w(Constant.getLogTag(), "Discarding invalid StaticResource");
				}
			}

		}

		/**
		 * HTML resources are added without a validity check, with the encoded flag read at the
		 * HTMLResource start tag.
		 */
		private void parseOnEndHtmlResource() {
			if (!mIconData.mProperties.isEmpty()) {
				mIconData.mResources.add(new Resource(getCharacters(), mIconData.mHTMLResourceEncoded));
			} else {
				mCreativeData.mNonlinearResources.add(new Resource(getCharacters(), mCreativeData.mHTMLResourceEncoded));
			}
		}

		private void parseOnEndIFrameResource() {
			if (!mIconData.mProperties.isEmpty()) {
				mIconData.mResources.add(new Resource(getCharacters()));
			} else {
				mCreativeData.mNonlinearResources.add(new Resource(getCharacters()));
			}
		}

		private void parseMapForOnEndTracking(Map<String, TrackingReport> trackingMap) {
			TrackingReport event = trackingMap.get(mCreativeData.mTrackingEvent);

			if (event == null) {
				// The map key is the full event name, such as "progress-10%", while a new progress
				// report itself is named plain "progress".
				if (mCreativeData.mTrackingEvent.contains("progress")) {
					event = new TrackingReport("progress", getCharacters(), mAdbreakData.mIdentifier,
							mAdvertData.getMediaIdentifier());
				} else {
					event = new TrackingReport(mCreativeData.mTrackingEvent, getCharacters(),
							mAdbreakData.mIdentifier, mAdvertData.getMediaIdentifier());
				}
				trackingMap.put(mCreativeData.mTrackingEvent, event);
			}
			else { // An existing tracking report has been located, add this tracking URL to it
				event.addTrackingUrl(getCharacters());
			}
		}

		private void parseOnEndInteractiveTracking() {
			// All interactive events of a creative share one report, named after the first such
			// event seen.
			if (mCreativeData.mInteractiveTracking == null) {
				mCreativeData.mInteractiveTracking = new TrackingReport(mCreativeData.mTrackingEvent, getCharacters(),
						mAdbreakData.mIdentifier, mAdvertData.getMediaIdentifier());
			} else {
				mCreativeData.mInteractiveTracking.addTrackingUrl(getCharacters());
			}
		}

		private void parseOnEndTracking() {
			if (TextUtils.isEmpty(getCharacters())) {
				YoLog.w(Constant.getLogTag(), "Discarding empty tracking URL");
				return;
			}

			// Only text that java.net.URL accepts is stored; a malformed URL is also reported to
			// the broker with its event name.
			try {
				new URL(getCharacters());
			} catch (MalformedURLException e1) {
				YoLog.w(Constant.getLogTag(), "Discarding invalid tracking URL " + getCharacters());
				mBroker.getParsingErrorsList().add(new ParsingErrors.Error(null,"Invalid tracking URL","Bad tracking url:" + getCharacters() + " event:" + mCreativeData.mTrackingEvent));
				return;
			}

			Map<String, TrackingReport> trackingMap = null;
			// Verification events are taken first whatever the creative type; a companion event
			// outside the companion list, or any event with no creative type open, ends with no
			// map and is dropped.
			if(TrackingReport.isValidVerificationEvent(mCreativeData.mTrackingEvent)) {
				trackingMap = mAdvertData.mVerificationEvents;
			}
			else if (mAdvertData.mCurrentCreativeType == CreativeType.LINEAR) {
				trackingMap = handleEndTrackingForLinear();
			} else if (mAdvertData.mCurrentCreativeType == CreativeType.COMPANION && TrackingReport.isValidCompanionEvent(mCreativeData.mTrackingEvent)) {
				trackingMap = mCreativeData.mTrackingMap;
			} else if (mAdvertData.mCurrentCreativeType == CreativeType.NONLINEAR) {
				trackingMap = handleEndTrackingForNonLinear();
			}

			if (trackingMap != null) {
				parseMapForOnEndTracking(trackingMap);
			}

		}

		private Map<String, TrackingReport> handleEndTrackingForLinear() {

			// The legacy mapping is used only when the event is neither interactive, linear nor a
			// progress variant, and it renames the event so the report is stored under the mapped
			// name.
			String mappedEvent = Constant.mLegacyEventMapping.get(mCreativeData.mTrackingEvent);

			Map<String, TrackingReport> map = null;

			if (TrackingReport.isValidInteractiveEvent(mCreativeData.mTrackingEvent)) {
				// Interactive events return no map, so parseOnEndTracking stores nothing further;
				// they are kept in mInteractiveTracking instead.
				parseOnEndInteractiveTracking();
			} else if (TrackingReport.isValidLinearEvent(mCreativeData.mTrackingEvent)
					|| (mCreativeData.mTrackingEvent != null && mCreativeData.mTrackingEvent.startsWith("progress"))) {
				map = mCreativeData.mTrackingMap;
			} else if (mappedEvent != null) {
				mCreativeData.mTrackingEvent = mappedEvent;
				map = mCreativeData.mTrackingMap;
			} else {
				YoLog.w(Constant.getLogTag(), "Discarding invalid event : " + mCreativeData.mTrackingEvent);
			}
			return map;
		}

		private Map<String, TrackingReport> handleEndTrackingForNonLinear() {
			// Nonlinear events go to the tracking map of the enclosing NonLinearAds rather than to
			// a single creative.
			Map<String, TrackingReport> trackingMap = null;

			String mappedEvent = Constant.mLegacyEventMapping.get(mCreativeData.mTrackingEvent);

			if (TrackingReport.isValidNonLinearEvent(mCreativeData.mTrackingEvent)) {
				trackingMap = mNonLinearAdsData.mTrackingMap;
			} else if (mappedEvent != null) {
				mCreativeData.mTrackingEvent = mappedEvent;
				trackingMap = mNonLinearAdsData.mTrackingMap;
			} else {
				YoLog.w(Constant.getLogTag(), "Discarding invalid event : " + mCreativeData.mTrackingEvent);
			}
			return trackingMap;
		}

		private void parseOnEndVerification() {
			AdVerification adVerification = new AdVerification(mAdvertData);
			if (adVerification.isValid()) {
				mAdvertData.mAdVerifications.add(adVerification);
			} else {
				YoLog.w(Constant.getLogTag(), "Discarding invalid AdVerification");
			}
			// Per-verification events, resources and parameters are replaced after every
			// Verification end so the next Verification starts empty.
			mAdvertData.mVerificationEvents = new HashMap<String, TrackingReport>();
			mAdvertData.mVerificationResources = new ArrayList<VASTProperty>();
			mAdvertData.mVerificationParameters = null;
		}

		private void parseOnEndJavaScriptResource() {
			// Stored only when both attributes were present on the start tag; they are cleared
			// either way so they cannot carry over to the next resource.
			if(mAdvertData.mVerificationApiFramework != null && mAdvertData.mVerificationBrowserOptional != null) {
				VASTProperty javascriptVerification = new VASTProperty("JavaScriptResource", getCharacters(), "apiFramework", mAdvertData.mVerificationApiFramework);
				javascriptVerification.addAttribute("browserOptional", mAdvertData.mVerificationBrowserOptional);
				mAdvertData.mVerificationResources.add(javascriptVerification);
			}
			mAdvertData.mVerificationApiFramework = null;
			mAdvertData.mVerificationBrowserOptional = null;
		}


		private void parseOnEndExecutableResource() {
			// Same rule as for JavaScriptResource, with the type attribute in place of
			// browserOptional.
			if(mAdvertData.mVerificationApiFramework != null && mAdvertData.mVerificationResourceType != null) {
				VASTProperty executableVerification = new VASTProperty("ExecutableResource", getCharacters(), "apiFramework", mAdvertData.mVerificationApiFramework);
				executableVerification.addAttribute("type", mAdvertData.mVerificationResourceType);
				mAdvertData.mVerificationResources.add(executableVerification);
			}
			mAdvertData.mVerificationApiFramework = null;
			mAdvertData.mVerificationResourceType = null;
		}

		private void parseAdvertExtensionsForOnEndDefault(String localName) {
			int index = mAdvertData.mExtensionStack.size();
			// At size 2 the top is the captured Extension, which is attached to Extensions and
			// capture ends; deeper, a matching name attaches the top to its parent, so for
			// Extension then A, the A end tag attaches A to the Extension at size 3.
			if (index == 2) { // Back to top level
				pop(true, true);
				mProcessingAdvertExtensions = false;
			}
			else if (index > 0 && localName.equals(mAdvertData.mExtensionStack.get(index-1).getName())) {
				pop(true, true);
			}
		}

		private void parseCreativeExtensionsForOnEndDefault(String localName) {
			int index;
			List<XmlNode> extensionsStack;
			// Picks the same stack as addToCreativeExtensionStack and unwinds it by the same size
			// rules as the advert stack.
			if(mAdvertData.mCurrentCreativeType == CreativeType.COMPANION && mProcessingInnerCreativeExtensions) {
				extensionsStack = mCreativeData.mCompanionExtensionStack;
			}
			else {
				extensionsStack = mCreativeData.mExtensionStack;
			}
			index = extensionsStack.size();
			if (index == 2) { // Back to top level
				pop(false, true);
				mProcessingCreativeExtensions = false;
			}
			else if (index > 0 && localName.equals(extensionsStack.get(index-1).getName())) {
				pop(false, true);
			}
		}

		private void parseOnEndExtensionElement(String localName) {
			if (mProcessingAdvertExtensions) { // We are currently parsing through the Advert extensions
				parseAdvertExtensionsForOnEndDefault(localName);
			}
			else { // We are currently parsing through the Creative extensions
				parseCreativeExtensionsForOnEndDefault(localName);
			}
		}

		void onEndElement(String localName) {
			// During capture the extension stacks take every end tag, and the text is dropped
			// after each one.
			if (mProcessingAdvertExtensions || mProcessingCreativeExtensions) {
				parseOnEndExtensionElement(localName);
				mCharacters = null;
			} else {

				// The two switches share no case names, so at most one handler runs per tag;
				// unlisted names only lose their text.
				switch (localName) {
				case "AdSystem":
					mAdvertData.mProperties.add(new VASTProperty("AdSystem", getCharacters(), "version", mAdvertData.mAdSystemVersion));
					break;
				case "AdTitle":
					parseOnEndAdTitle();
					break;
				case "AdServingId":
					mAdvertData.mProperties.add(new VASTProperty("AdServingId",getCharacters()));
					break;
				case "CreativeExtensions":
				case "Extensions":
					// Reached only when capture is off; the top node, the Extensions or
					// CreativeExtensions node itself, is stored as the finished extensions instead
					// of being attached.
					pop(localName.equals("Extensions"), false);
					break;
				case "ExecutableResource":
					parseOnEndExecutableResource();
					break;
				case "JavaScriptResource":
					parseOnEndJavaScriptResource();
					break;
				case "UniversalAdId":
					parseOnEndUniversalAdId();
					break;
				case "Category":
					mAdvertData.mProperties.add(new VASTProperty("Category", getCharacters(), "authority", mAdvertData.mCategoryAuthority));
					break;
				case "Error":
					parseOnEndError(localName);
					break;
				case "Survey":
					mAdvertData.mProperties.add(new VASTProperty("Survey", getCharacters(), "type", mAdvertData.mSurveyType));
					break;
				case "Advertiser":
					mAdvertData.mProperties.add(new VASTProperty("Advertiser", getCharacters(), "id", mAdvertData.mAdvertiserId));
					break;
				case "Impression":
					parseOnEndImpression(localName);
					break;
				case "ViewUndetermined":
				case "NotViewable":
				case "Viewable":
					parseOnEndViewableImpression(localName);
					break;
				case "Pricing":
					parseOnEndPricing();
					break;
				case "Description":
					mAdvertData.mProperties.add(new VASTProperty("Description", getCharacters()));
					break;
				case "Verification":
					parseOnEndVerification();
					break;
				case "VerificationParameters":
					mAdvertData.mVerificationParameters = getCharacters();
					break;
				case "Ad":
					parseOnEndAd();
					break;
				case "vmap:AdBreak":
					parseOnEndVmapAdBreak();
					break;
				case "vmap:AdTagURI":
					mAdbreakData.mAdTagURI = getCharacters();
					break;
				case "vmap:Tracking":
					parseOnEndVmapTracking();
					break;
				}

				switch (localName) {
				case "IconClickTracking":
					parseOnEndIconClickTracking();
					break;
				case "NonLinearClickTracking":
					parseOnEndNonLinearClickTracking();
					break;
				case "CompanionClickTracking":
					parseOnEndCompanionClickTracking();
					break;
				case "IconViewTracking":
					parseOnEndIconViewTracking();
					break;
				case "CustomClick":
					parseOnEndCustomClick();
					break;
				case "ClickTracking":
					parseOnEndClickTracking();
					break;
				case "ClickThrough":
				case "CompanionClickThrough":
				case "NonLinearClickThrough":
					// The three click-through kinds share one field, read by the enclosing Linear,
					// NonLinear or Companion end.
					mCreativeData.mClickThroughUrl = getCharacters();
					break;
				case "IconClickThrough":
					mIconData.mClickThroughUrl = getCharacters();
					break;
				case "Duration":
					// The duration is kept as raw text for LinearCreative.
					mCreativeData.mDuration = getCharacters();
					break;
				case "Tracking":
					parseOnEndTracking();
					break;
				case "MediaFile":
					parseOnEndMediaFile();
					break;
				case "HTMLResource":
					parseOnEndHtmlResource();
					break;
				case "IFrameResource":
					parseOnEndIFrameResource();
					break;
				case "AltText":
					if(mIconClickFallbackImageData != null) {
						mIconClickFallbackImageData.mAltText = getCharacters();
					} else {
						mCreativeData.mAltText = getCharacters();
					}
					break;
				case "InteractiveCreativeFile":
					parseOnEndInteractiveCreativeFile();
					break;
				case "StaticResource":
					parseOnEndStaticResource();
					break;
				case "AdParameters":
					// Depends on the AdParameters start tag having created the property.
					mCreativeData.mAdParameters.setValue(getCharacters());
					break;
				case "Linear":
					parseOnEndLinear();
					break;
				case "NonLinear":
					parseOnEndNonLinear();
					break;
				case "Companion":
					parseOnEndCompanion();
					break;
				case "IconClickFallbackImage":
					parseOnEndIconClickFallbackImage();
					break;
				case "Icon":
					parseOnEndIcon();
					break;
				case "Creative":
					parseOnEndCreative();
					break;
				case "NonLinearAds":
					// The collected nonlinear tracking map and creatives become the advert's
					// NonLinearAds; clear then assigns new collections.
					mAdvertData.mNonLinearAds = new NonLinearAds((mNonLinearAdsData.mTrackingMap),
							mNonLinearAdsData.mNonLinearCreatives);
					mNonLinearAdsData.clear();
					break;
				case "CompanionAds":
					mAdvertData.mCompanionAds = new CompanionAds(mCompanionAdsData.mRequired, mCompanionAdsData.mCompanions);
					// Ends companion routing of creative extensions.
					mProcessingInnerCreativeExtensions = false;
					mCompanionAdsData.clear();
					break;
				}
				// Dropping the text here keeps it from reaching an enclosing element's end tag.
				mCharacters = null;

			}
		}

		/**
		 * Removes the top node of the advert, companion or creative stack; with attach it becomes
		 * a child of the new top, so the stack must hold at least two nodes, and without attach it
		 * is stored as the finished extensions.
		 */
		private void pop(boolean advertElement, boolean attach) {
			List<XmlNode> extensionStack;
			if(advertElement) {
				extensionStack = mAdvertData.mExtensionStack;
			}
			else if (mAdvertData.mCurrentCreativeType == CreativeType.COMPANION && mProcessingInnerCreativeExtensions) {
				extensionStack = mCreativeData.mCompanionExtensionStack;
			}
			else {
				extensionStack = mCreativeData.mExtensionStack;
			}
			int i = extensionStack.size() -1 ;

			XmlNode ele = extensionStack.get(i);
			extensionStack.remove(i);
			if (attach) {
				i--;
				XmlNode parent = extensionStack.get(i);
				parent.addChild(ele);
			} else {

				if(advertElement) {
					mAdvertData.mExtensions = ele;
				}
				else if(mAdvertData.mCurrentCreativeType == CreativeType.COMPANION && mProcessingInnerCreativeExtensions) {
					mCreativeData.mCompanionExtensions = ele;
				}
				else
					mCreativeData.mExtensions = ele;
			}
		}

		private void populateCreativeProperty(HashMap<String, String> attributes, String attribute) {
			String value = attributes.get(attribute);
			// Empty and missing values are skipped.
			if (!TextUtils.isEmpty(value)) {
				mCreativeData.mProperties.add(new VASTProperty(attribute, value));
			}
		}

		private void populateNonLinearProperty(HashMap<String, String> attributes, String attribute) {
			populateCreativeProperty(attributes, attribute);
		}

		private void populateNonLinearPropertyList(HashMap<String, String> attributes) {
			// Every attribute with a non-empty value becomes a property, in HashMap iteration
			// order rather than document order.
			for (String attributeName : attributes.keySet()) {
				populateNonLinearProperty(attributes, attributeName);
			}
		}

		private void populateIconProperty(HashMap<String, String> attributes, String attribute) {
			String value = attributes.get(attribute);
			if (!TextUtils.isEmpty(value)) {
				mIconData.mProperties.add(new VASTProperty(attribute, value));
			}
		}

		private void populateIconPropertyList(HashMap<String, String> attributes) {
			for (String attributeName : attributes.keySet()) {
				populateIconProperty(attributes, attributeName);
			}
		}

		private void populateCompanionProperty(HashMap<String, String> attributes, String attribute) {
			populateCreativeProperty(attributes, attribute);
		}

		private void populateCompanionPropertyList(HashMap<String, String> attributes) {
			for (String attributeName : attributes.keySet()) {
				populateCompanionProperty(attributes, attributeName);
			}
		}

		private void populateInteractiveCreativeProperty(HashMap<String, String> attributes, String attribute) {
			populateCreativeProperty(attributes, attribute);
		}

		private void populateInteractiveCreativePropertyList(HashMap<String, String> attributes) {
			// Only apiFramework, type and variableDuration are read from InteractiveCreativeFile;
			// an empty variableDuration counts as absent.
			populateInteractiveCreativeProperty(attributes, "apiFramework");
			populateInteractiveCreativeProperty(attributes, "type");

			String value = attributes.get("variableDuration");
			if (TextUtils.isEmpty(value)) {
				// Default to "false" when the attribute is absent
				mCreativeData.mProperties.add(new VASTProperty("variableDuration", "false"));
			} else {
				populateInteractiveCreativeProperty(attributes, "variableDuration");
			}
		}

		private void populateIconClickFallbackImageProperty(HashMap<String, String> attributes, String attribute) {
			String value = attributes.get(attribute);
			if (!TextUtils.isEmpty(value)) {
				mIconClickFallbackImageData.mProperties.add(new VASTProperty(attribute, value));
			}
		}

		private void populateIconClickFallbackImagePropertyList(HashMap<String, String> attributes) {
			// Only width and height are taken from the fallback image element.
			populateIconClickFallbackImageProperty(attributes, "width");
			populateIconClickFallbackImageProperty(attributes, "height");
		}

		/**
		 * Check for parsing errors should unwanted ad breaks be discarded
		 */
		private void checkParseErrorOnEndVmapAdBreak(AdBreak adBreak) {
			// Only linear breaks are checked; one break can get both errors, for a start of -1 and
			// for having neither adverts nor tracking.
			if(AdBreak.BreakType.LINEAR == adBreak.getAdBreakType()) {
				if(adBreak.getStart() == -1L) {
					mBroker.getParsingErrorsList().add(new ParsingErrors.Error(mAdbreakData.mIdentifier,"Invalid start time","Invalid start time: " + mAdbreakData.mTimeOffset));
				}
				if(adBreak.getAdverts().isEmpty() && adBreak.getTrackingMap().isEmpty()) {
					mBroker.getParsingErrorsList().add(new ParsingErrors.Error(mAdbreakData.mIdentifier,"No adverts or tracking","Empty ad break at offset: " + mAdbreakData.mTimeOffset + ")"));
				}
			}
		}

	}

	/**
	 * AdBreakData - ad break data cache
	 *
	 */

	private static class AdbreakData {
		private List<Advert> mAdverts = new ArrayList<>();
		private Map<String, TrackingReport> mTimelineTrackingMap = new HashMap<>();
		private String mTrackingEvent;
		private String mTimeOffset;
		/**
		 * Milliseconds from timeOffset, converted with the default chosen at the vmap:AdBreak
		 * start tag, then possibly normalised at the break end.
		 */
		private long mStart;
		private int mDuration;
		private String mPosition;
		private AdBreak.BreakType mBreakType;
		private String mIdentifier;
		private String mAdTagURI;
		/**
		 * Absolute time: mStart at the moment velnodex:AdBreak is read plus the relative
		 * earlyReturn value.
		 */
		private long mEarlyReturn;

		void setRelativeEarlyReturn(int millis) {
			mEarlyReturn = mStart + millis;
		}

		/**
		 * Assigns new collections rather than emptying the old ones, so those already passed to an
		 * AdBreak keep their contents.
		 */
		void clear() {
			mAdverts = new ArrayList<>();
			mTimelineTrackingMap = new HashMap<>();
			mTrackingEvent = null;
			mTimeOffset = null;
			mStart = 0;
			mDuration = 0;
			mPosition = null;
			mBreakType = null;
			mIdentifier = null;
			mAdTagURI = null;
			mEarlyReturn = 0;
		}
	}

	static class CreativeData {
		String mAdvertId;
		String mId;
		int mSequence;
		List<VASTProperty> mUniversalAdIds = new ArrayList<VASTProperty>();
		private String mUniversalAdIdRegistry;
		XmlNode mExtensions;
		private List<XmlNode> mExtensionStack = new ArrayList<XmlNode>();
		private String mClickThroughUrl;
		private List<String> mClickThroughTrackings = new ArrayList<String>();
		Map<String, TrackingReport> mTrackingMap = new HashMap<String, TrackingReport>();
		private String mTrackingEvent;
		String mDuration;
		TrackingReport mInteractiveTracking;
		List<IndustryIcon> mIcons = new ArrayList<IndustryIcon>();
		String mCurrentAssetUri;
		String mSkipOffset;
		VASTProperty mAdParameters;
		private String mStaticResourceCreativeType;
		private boolean mHTMLResourceEncoded;
		String mAltText;
		XmlNode mCompanionExtensions;
		private final List<XmlNode> mCompanionExtensionStack = new ArrayList<XmlNode>();
		private String mICSource;
		List<VASTProperty> mProperties = new ArrayList<VASTProperty>();
		private List<String> mClickThroughCustoms = new ArrayList<String>();
		private List<Resource> mNonlinearResources = new ArrayList<Resource>();


		/**
		 * Runs at Creative end and also resets the ids, sequence, universal ad ids and shared
		 * creative extensions that clear keeps across the inner Linear, NonLinear and Companion
		 * ends.
		 */
		void clearAll() {
			mAdvertId = null;
			mId = null;
			mSequence = 0;
			mUniversalAdIds = new ArrayList<>();
			mUniversalAdIdRegistry = null;
			mExtensionStack = new ArrayList<>();
			mExtensions = null;
			clear();
		}

		/**
		 * Runs at each Linear, NonLinear and Companion end; new collections are assigned, so
		 * objects built from the old ones keep their contents.
		 */
		void clear() {
			mClickThroughUrl = null;
			mClickThroughTrackings = new ArrayList<>();
			mClickThroughCustoms = new ArrayList<>();
			mNonlinearResources = new ArrayList<>();
			mDuration = null;
			mTrackingMap = new HashMap<>();
			mInteractiveTracking = null;
			mIcons = new ArrayList<>();
			mCurrentAssetUri = null;
			mSkipOffset = null;
			mAdParameters = null;
			mStaticResourceCreativeType = null;
			mTrackingEvent = null;
			mHTMLResourceEncoded = false;
			mAltText = null;
			mCompanionExtensions = null;
			mICSource = null;
			mProperties = new ArrayList<>();
		}

	}

	static class AdvertData {
		TrackingReport mErrors;
		boolean mFiller;
		String mVerificationParameters;
		private List<XmlNode> mExtensionStack = new ArrayList<XmlNode>();
		List<VASTProperty> mProperties = new ArrayList<VASTProperty>();
		int mSequence;
		private String mCategoryAuthority;
		private String mAdSystemVersion;
		private String mAdvertiserId;
		private String mPricingModel;
		private String mPricingCurrency;
		private String mSurveyType;
		String mAdType;
		XmlNode mExtensions;
		CompanionAds mCompanionAds;
		LinearCreative mLinearCreative;
		NonLinearAds mNonLinearAds;
		TrackingReport mImpressions;
		Map<String, TrackingReport> mViewableImpressions = new HashMap<String, TrackingReport>();
		String mId;
		boolean mNonLinear;
		/**
		 * Null until the first clear, then NONE between adverts until a Linear, NonLinearAds or
		 * CompanionAds start tag sets it.
		 */
		private CreativeType mCurrentCreativeType;
		List<AdVerification> mAdVerifications = new ArrayList<AdVerification>();
		Map<String, TrackingReport> mVerificationEvents = new HashMap<String, TrackingReport>();
		String mVerificationVendor;
		List<VASTProperty> mVerificationResources = new ArrayList<VASTProperty>();
		AdvertWrapper mTopLevelWrapper;
		private String mVerificationApiFramework;
		private String mVerificationBrowserOptional;
		private String mVerificationResourceType;

		/**
		 * Runs at every Ad end; new collections are assigned, so the Advert built from this data
		 * keeps its contents.
		 */
		void clear() {
			mCurrentCreativeType = CreativeType.NONE;
			mLinearCreative = null;
			mNonLinearAds = null;
			mCompanionAds = null;
			mExtensions = null;
			mExtensionStack = new ArrayList<>();
			mProperties = new ArrayList<>();
			mSequence = 0;
			mAdType = null;
			mAdSystemVersion = null;
			mAdvertiserId = null;
			mCategoryAuthority = null;
			mPricingModel = null;
			mPricingCurrency = null;
			mSurveyType = null;
			mImpressions = null;
			mErrors = null;
			mViewableImpressions = new HashMap<>();
			mAdVerifications = new ArrayList<>();
			mVerificationVendor = null;
			mVerificationEvents = new HashMap<>();
			mVerificationResources = new ArrayList<>();
			mVerificationParameters = null;
			mId = null;
			mFiller = false;
			mNonLinear = false;
			mTopLevelWrapper = null;
		}

		/**
		 * Extracts the media identifier from the advert id, if present.
		 * @return a String containing the mediaIdentifier or an empty string.
		 */
		String getMediaIdentifier() {
			String[] mediaId;
			if(mId != null) {
				// Only an id with exactly one "_YO_" separator yields a value: "ad_YO_m1" gives
				// "m1", while "a_YO_b_YO_c" or an id without the separator gives an empty string.
				mediaId = mId.split("_YO_");
				if(mediaId.length == 2) return mediaId[1];
			}
			return "";
		}
	}

	/**
	 * Which creative element of the current advert was last opened; it routes tracking, extensions
	 * and universal ad ids.
	 */
	private enum CreativeType {
		NONE,
		COMPANION,
		LINEAR,
		NONLINEAR
	}

	private static class CompanionAdsData {
		private String mRequired;
		private List<CompanionCreative> mCompanions = new ArrayList<CompanionCreative>();

		/**
		 * New collections are assigned, so the companion list given to CompanionAds is not
		 * emptied.
		 */
		void clear() {
			mRequired = null;
			mCompanions = new ArrayList<CompanionCreative>();
		}
	}

	private static class NonLinearAdsData {
		private Map<String, TrackingReport> mTrackingMap = new HashMap<String, TrackingReport>();
		private List<NonLinearCreative> mNonLinearCreatives = new ArrayList<NonLinearCreative>();

		/**
		 * New collections are assigned, so the creatives and tracking map given to NonLinearAds
		 * are not emptied.
		 */
		void clear() {
			mNonLinearCreatives = new ArrayList<NonLinearCreative>();
			mTrackingMap = new HashMap<String, TrackingReport>();
		}
	}

	private static class IconClickFallbackImageData {
		private List<VASTProperty> mProperties = new ArrayList<VASTProperty>();
		private String mAltText;
		private Resource mResource = null;
		private String mStaticResourceCreativeType;

		void clear() {
			mProperties = new ArrayList<VASTProperty>();
			mResource = null;
			mStaticResourceCreativeType = null;
			mAltText = null;

		}
	}

	private static class IconData {
		private List<Resource> mResources = new ArrayList<Resource>();
		private List<VASTProperty> mProperties = new ArrayList<VASTProperty>();
		private String mClickThroughUrl;
		private List<String> mClickTrackings = new ArrayList<String>();
		private String mStaticResourceCreativeType;
		private boolean mHTMLResourceEncoded;
		private List<IconClickFallbackImage> mClickFallbackImages = new ArrayList<IconClickFallbackImage>();
		private List<String> mViewTrackings = new ArrayList<String>();

		/**
		 * Emptying mProperties is what switches resource routing back from the icon to the
		 * creative.
		 */
		void clear() {
			mProperties = new ArrayList<VASTProperty>();
			mResources = new ArrayList<Resource>();
			mClickThroughUrl = null;
			mStaticResourceCreativeType = null;
			mClickTrackings = new ArrayList<String>();
			mClickFallbackImages = new ArrayList<IconClickFallbackImage>();
			mViewTrackings = new ArrayList<String>();
			mHTMLResourceEncoded = false;
		}
	}

	/**
	 * StreamData holds the stream information obtained from the response.
	 *
	 */
	public static class StreamData {

		/**
		 * Captured from the URL suffix by YOPSI_PATTERN; null when the suffix is absent or has no
		 * match.
		 */
		String mSessionIdentifier;
		/**
		 * Milliseconds from the duration attribute, converted with 0 passed as the default.
		 */
		int mDuration;
		Date mPdtInitial;
		Date mPdtStart;
		Date mPdtEnd;
		String mHostNode;
		String mHostSuffix;

		/**
		 * Return the session identifier of the Velnodex asset
		 *
		 * @return the session identifier of the Velnodex asset
		 */
		public String getSessionIdentifier() {
			return mSessionIdentifier;
		}

		/**
		 * Return the duration of the Velnodex asset.
		 *
		 * @return the duration of the Velnodex asset
		 */
		public int getDuration() {
			return mDuration;
		}

		/**
		 * Return the initial PDT for the Velnodex asset.
		 *
		 * @return the initial PDT of the Velnodex asset
		 */
		public Date getPdtInitial() {
			return mPdtInitial;
		}

		/**
		 * Returns the start PDT for the Velnodex asset.
		 *
		 * @return the start PDT of the Velnodex asset
		 */
		public Date getPdtStart() {
			return mPdtStart;
		}

		/**
		 * Return the end PDT of the Velnodex asset.
		 *
		 * @return the end PDT of the Velnodex asset
		 */
		public Date getPdtEnd() {
			return mPdtEnd;
		}

		/**
		 * Return the name of the Velnodex stream endpoint
		 *
		 * @return the name of the Velnodex stream endpoint
		 */
		public String getHostNode() {
			return mHostNode;
		}

		/**
		 * Return the URL suffix of the stream
		 *
		 * @return the URL suffix of the stream
		 */
		public String getHostSuffix() {
			return mHostSuffix;
		}
	}
}
