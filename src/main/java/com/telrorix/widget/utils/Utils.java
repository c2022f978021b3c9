package com.telrorix.widget.utils;

import android.util.Pair;

import com.telrorix.widget.model.WidgetLocalization;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {

    private Utils() {
    }

    /**
     * @return the start time, e.g. "19:30", in the localization's locale and the device time zone
     */
    public static String getEventHour(long startDate, WidgetLocalization localization) {
        return new SimpleDateFormat("HH:mm", getLocale(localization)).format(new Date(startDate));
    }

    /**
     * @return first the day of month ("7"), second the short day name ("Tue") in the localization's locale
     */
    public static Pair<String, String> getEventDay(long startDate, WidgetLocalization localization) {
        Locale locale = getLocale(localization);
        Date date = new Date(startDate);
        return Pair.create(
                new SimpleDateFormat("d", locale).format(date),
                new SimpleDateFormat("EEE", locale).format(date));
    }

    private static Locale getLocale(WidgetLocalization localization) {
        return localization != null ? localization.getLocale() : Locale.getDefault();
    }
}
