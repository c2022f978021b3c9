/*
 * Converts Velnodex SSAI ad metadata into the player's common Advert types, and renders ad breaks
 * as compact log strings. getAdChoicesIcon picks one industry icon. convertAdChoices turns it into
 * a VastIcon, taking click fallback images from the icon first and, only if none are usable, from
 * the advert's XML extensions; the largest image wins. The toString overloads nest: the list form
 * calls the per-break form, which calls the per-advert form. The int form maps a media3 content
 * type to a label. All methods are static and share no state.
 */
package com.alletec.doris.ext.yossai;

import android.text.TextUtils;

import androidx.media3.common.C;

import com.alletec.doris.common.ad.sdk.Advert;
import com.alletec.doris.common.ad.util.AdUtil;
import com.velnodex.admanagement.AdBreak;
import com.velnodex.admanagement.IconClickFallbackImage;
import com.velnodex.admanagement.IndustryIcon;
import com.velnodex.admanagement.Resource;
import com.velnodex.admanagement.VASTProperty;
import com.velnodex.admanagement.XmlNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Velnodex SSAI player util.
 */
public class ExoDorisYoSsaiUtil {

    /**
     * Holds static helpers only, so instances are never created.
     */
    private ExoDorisYoSsaiUtil() {
    }

    /**
     * Returns null for a null advert or an empty or null icon list. Otherwise it returns the first
     * icon whose "program" property equals GoogleWhyThisAd, ignoring case. Failing that it returns
     * the first icon, so a non-empty list always yields an icon.
     */
    public static IndustryIcon getAdChoicesIcon(com.velnodex.admanagement.Advert advert) {
        List<IndustryIcon> icons = advert == null ? null : advert.getIndustryIcons();
        if (icons == null || icons.size() == 0) {
            return null;
        }
        for (IndustryIcon icon : icons) {
            String program = getProperty("program", icon);
            if ("GoogleWhyThisAd".equalsIgnoreCase(program)) {
                return icon;
            }
        }
        return icons.get(0);
    }

    /**
     * Returns null only for a null icon. Width and height are parsed with AdUtil.getInt, and
     * duration and offset with hmsToMs defaulting to 0. The icon image URL is set only when the
     * icon has a STATIC resource. advert must be non-null whenever the icon yields no usable
     * fallback image, because it is then dereferenced.
     */
    public static Advert.VastIcon convertAdChoices(IndustryIcon icon,
            com.velnodex.admanagement.Advert advert) {
        if (icon == null) {
            return null;
        }
        List<Advert.ClickFallbackImage> adChoicesFallbackImages = new ArrayList<>();
        convertFallbackImages(icon, adChoicesFallbackImages);
        if (adChoicesFallbackImages.isEmpty()) {
            // The advert's extensions are consulted only when the icon itself produced nothing, so
            // the two sources are never mixed.
            convertFallbackImages(advert, adChoicesFallbackImages);
        }
        // Largest image first
        Collections.sort(adChoicesFallbackImages,
                (left, right) -> (right.width * right.height) - (left.width * left.height));
        // Only the first image after sorting, the one with the largest width times height, is
        // passed on; with none, the field is null.
        return new Advert.VastIcon(
                AdUtil.getInt(getProperty("width", icon)),
                AdUtil.getInt(getProperty("height", icon)),
                getProperty("xPosition", icon),
                getProperty("yPosition", icon),
                getProperty("altText", icon),
                AdUtil.hmsToMs(getProperty("duration", icon), 0L),
                AdUtil.hmsToMs(getProperty("offset", icon), 0L),
                getResourceUrl(icon.getResource(Resource.ResourceType.STATIC)),
                new Advert.ClickThrough(icon.getClickThroughUrl(), null, null),
                adChoicesFallbackImages.isEmpty() ? null : adChoicesFallbackImages.get(0));
    }

    /**
     * Appends one image per icon fallback entry, skipping entries whose alt text and static URL
     * are both empty. An entry with alt text but a non-STATIC resource is kept with a null URL,
     * yet it still carries that resource's creative type.
     */
    private static void convertFallbackImages(IndustryIcon icon,
            List<Advert.ClickFallbackImage> adChoicesFallbackImages) {
        for (IconClickFallbackImage fallbackIcon : icon.getClickFallbackImages()) {
            final String altText = fallbackIcon.getAltText();
            final Resource resource = fallbackIcon.getResource();
            final String resourceUrl = getResourceUrl(resource);
            if (TextUtils.isEmpty(altText) && TextUtils.isEmpty(resourceUrl)) {
                continue;
            }
            adChoicesFallbackImages.add(new Advert.ClickFallbackImage(
                    AdUtil.getInt(getProperty("width", fallbackIcon)),
                    AdUtil.getInt(getProperty("height", fallbackIcon)),
                    altText, resource == null ? null : resource.getCreativeType(), resourceUrl));
        }
    }

    /**
     * Descends three levels and stops quietly at any missing level: the first extension whose type
     * is IconClickFallbackImages, then its first child whose program is GoogleWhyThisAd, then each
     * of that node's children as one image.
     */
    private static void convertFallbackImages(com.velnodex.admanagement.Advert advert,
            List<Advert.ClickFallbackImage> adChoicesFallbackImages) {
        XmlNode extensions = advert.getExtensions();
        if (extensions == null || extensions.getChildren().isEmpty()) {
            return;
        }
        XmlNode fallbackImagesNode = null;
        for (XmlNode node : extensions.getChildren()) {
            if ("IconClickFallbackImages".equalsIgnoreCase(node.getAttribute("type"))) {
                fallbackImagesNode = node;
                break;
            }
        }
        if (fallbackImagesNode == null) {
            return;
        }
        XmlNode googleFallbackImagesNode = null;
        for (XmlNode node : fallbackImagesNode.getChildren()) {
            if ("GoogleWhyThisAd".equalsIgnoreCase(node.getAttribute("program"))) {
                googleFallbackImagesNode = node;
                break;
            }
        }
        if (googleFallbackImagesNode == null) {
            return;
        }
        for (XmlNode node : googleFallbackImagesNode.getChildren()) {
            String altText = null;
            String creativeType = null;
            String innerText = null;
            // Child element names are matched case-sensitively, unlike the attribute values above.
            // If a StaticResource or AltText element repeats, the last one wins.
            for (XmlNode subNode : node.getChildren()) {
                switch (subNode.getName()) {
                    case "StaticResource":
                        creativeType = subNode.getAttribute("creativeType");
                        innerText = subNode.getInnerText();
                        break;
                    case "AltText":
                        altText = subNode.getInnerText();
                        break;
                    default:
                        break;
                }
            }
            // Applies the same skip rule as the icon-based path: an image needs alt text or a
            // static URL to be kept.
            if (TextUtils.isEmpty(altText) && TextUtils.isEmpty(innerText)) {
                continue;
            }
            adChoicesFallbackImages.add(new Advert.ClickFallbackImage(
                    AdUtil.getInt(node.getAttribute("width")),
                    AdUtil.getInt(node.getAttribute("height")),
                    altText, creativeType, innerText));
        }
    }

    private static String getProperty(String propertyName, IndustryIcon icon) {
        VASTProperty property = icon.getProperty(propertyName);
        return property == null ? null : property.getValue();
    }

    private static String getProperty(String propertyName, IconClickFallbackImage icon) {
        VASTProperty property = icon.getProperty(propertyName);
        return property == null ? null : property.getValue();
    }

    /**
     * Returns the string data only for STATIC resources; null or any other resource type gives
     * null.
     */
    private static String getResourceUrl(Resource resource) {
        return resource == null || resource.getResourceType() != Resource.ResourceType.STATIC ?
                null : resource.getStringData();
    }

    /**
     * Shows up to two breaks in full at each end and summarizes the middle as (start, duration) in
     * seconds. For 7 breaks: indices 0–1 in full, "ignore 3 breaks" listing 2–4, then 3–6... more
     * precisely 5–6 in full. An empty list gives "Breaks{count=0}". The list itself must be
     * non-null.
     */
    public static String toString(List<AdBreak> adBreaks) {
        final StringBuilder detail = new StringBuilder();
        final int size = adBreaks.size();

        detail.append("Breaks{count=").append(size);
        final int preview = 2; // show first/last 2 breaks
        final int showCount = Math.min(preview, size);
        for (int j = 0; j < showCount; ++j) {
            detail.append(", ").append(toString(adBreaks.get(j)));
        }
        // The middle section exists only when more than four breaks are present; it covers indices
        // showCount through size - showCount - 1.
        if (size > showCount * 2) {
            detail.append(", ...... ignore ").append(size - showCount * 2).append(" breaks [");
            for (int j = showCount; j < size - showCount; ++j) {
                AdBreak adBreak = adBreaks.get(j);
                detail.append(j == showCount ? "(" : ", (").append(AdUtil.msToS(adBreak.getStart()))
                        .append(", ").append(AdUtil.msToS(adBreak.getDuration())).append(")");
            }
            detail.append("] ......");
        }
        // The max keeps short lists from repeating head entries. For 3 breaks, the head prints 0–1
        // and this loop starts at max(2, 1) = 2, printing only index 2.
        for (int j = Math.max(showCount, size - showCount); j < size; ++j) {
            detail.append(", ").append(toString(adBreaks.get(j)));
        }
        detail.append("}");
        return detail.toString();
    }

    /**
     * A null break yields an empty string; otherwise it lists the break's fields followed by each
     * advert in order.
     */
    public static String toString(AdBreak adBreak) {
        if (adBreak == null) {
            return "";
        }
        final StringBuilder detail = new StringBuilder();
        List<com.velnodex.admanagement.Advert> adverts = adBreak.getAdverts();

        detail.append("Break{id=").append(adBreak.getIdentifier())
                .append(", dur=").append(AdUtil.msToS(adBreak.getDuration()))
                .append(", start=").append(AdUtil.msToS(adBreak.getStart()))
                .append(", pos=").append(adBreak.getPosition())
                .append(", active=").append(adBreak.isActive())
                .append(", ads=").append(adverts.size());
        for (com.velnodex.admanagement.Advert advert : adverts) {
            detail.append(", ").append(toString(advert));
        }
        detail.append("}");
        return detail.toString();
    }

    /**
     * Unlike the break form, this has no null check, so advert must be non-null.
     */
    public static String toString(com.velnodex.admanagement.Advert advert) {
        return "Ad{id=" + advert.getIdentifier() +
                ", dur=" + AdUtil.msToS(advert.getDuration()) +
                ", start=" + AdUtil.msToS(advert.getStart()) +
                ", active=" + advert.isActive() +
                ", seq=" + advert.getSequence() +
                '}';
    }

    /**
     * Any type other than the four listed, including other content-type constants, maps to
     * "OTHER".
     */
    public static String toString(int type) {
        switch (type) {
            case C.CONTENT_TYPE_SS:
                return "SMOOTH";
            case C.CONTENT_TYPE_DASH:
                return "DASH";
            case C.CONTENT_TYPE_HLS:
                return "HLS";
            case C.CONTENT_TYPE_RTSP:
                return "RTSP";
            default:
                return "OTHER";
        }
    }

}
