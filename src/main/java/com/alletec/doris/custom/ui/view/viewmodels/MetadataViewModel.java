/*
 * Holds the descriptive data for the current video (title, start and end values, description,
 * images, watermark, annotations and skip markers), filled through the nested Builder, whose build
 * passes every collected value to the private constructor. hasAdvancedAnnotation reads the
 * annotations list to report whether any entry is something other than a plain rectangle.
 */
package com.alletec.doris.custom.ui.view.viewmodels;

import com.alletec.doris.custom.ui.entity.annotation.Annotation;
import com.alletec.doris.custom.ui.entity.marker.SkipMarker;
import com.alletec.doris.custom.ui.entity.watermark.Watermark;

import java.util.List;

@SuppressWarnings({"FieldCanBeLocal", "WeakerAccess"})
public class MetadataViewModel {

    // Title, both dates, channelLogoUrl and annotations are not final, so they can be replaced on
    // an already built instance, while the final fields keep whatever build passed.
    public String title;
    public long startDate;
    public long endDate;
    public final String description;
    public final String thumbnailUrl;
    public String channelLogoUrl;
    public final Watermark watermark;
    public List<Annotation> annotations;
    public final List<SkipMarker> skipMarkers;

    // Private, so instances come from Builder.build. The lists are stored by reference, so later
    // changes to a list that was passed in show up here.
    private MetadataViewModel(String title,
                              long startDate,
                              long endDate,
                              String description,
                              String thumbnailUrl,
                              String channelLogoUrl,
                              Watermark watermark,
                              List<Annotation> annotations,
                              List<SkipMarker> skipMarkers) {
        this.title = title;
        this.description = description;
        this.startDate = startDate;
        this.endDate = endDate;
        this.thumbnailUrl = thumbnailUrl;
        this.channelLogoUrl = channelLogoUrl;
        this.watermark = watermark;
        this.annotations = annotations;
        this.skipMarkers = skipMarkers;
    }

    // Returns true as soon as one annotation's type differs from RECTANGLE. For example,
    // [RECTANGLE, RECTANGLE] gives false, while a list holding any other type gives true. A null
    // or empty list gives false.
    public boolean hasAdvancedAnnotation(){
        if (annotations != null){
            for (Annotation annotation : annotations) {
                if(annotation.getType()!= Annotation.Type.RECTANGLE){
                    return true;
                }
            }
        }
        return false;
    }

    // Collects values through chained setters that each return this. Any setter that is not called
    // leaves its value at null for objects and 0 for the two dates.
    public static class Builder {

        private String title;
        private long startDate;
        private long endDate;
        private String description;
        private String thumbnailUrl;
        private String channelLogoUrl;
        private Watermark watermark;
        private List<Annotation> annotations;
        private List<SkipMarker> skipMarkers;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setStartDate (long startDate) {
            this.startDate = startDate;
            return this;
        }

        public Builder setEndDate (long endDate) {
            this.endDate = endDate;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setThumbnailUrl(String thumbnailUrl) {
            this.thumbnailUrl = thumbnailUrl;
            return this;
        }

        public Builder setWatermark(Watermark watermark) {
            this.watermark = watermark;
            return this;
        }

        public Builder setChannelLogo(String channelLogoUrl) {
            this.channelLogoUrl = channelLogoUrl;
            return this;
        }

        public Builder setAnnotations(List<Annotation> annotations) {
            this.annotations = annotations;
            return this;
        }

        public Builder setSkipMarkers(List<SkipMarker> skipMarkers){
            this.skipMarkers = skipMarkers;
            return this;
        }

        /**
         * Each call creates a new instance from the current values, so one Builder can produce
         * several instances that share the same list objects.
         */
        public MetadataViewModel build() {
            return new MetadataViewModel(title, startDate, endDate, description, thumbnailUrl, channelLogoUrl,
                    watermark, annotations, skipMarkers);
        }
    }
}
