package com.velnodex.admanagement.util;

/**
 * Formatting helpers for the debug descriptions of the ad data.
 */
public final class CustomStringBuilder {

    private static final String INDENT = "    ";
    private static final int MAX_HTML_LENGTH = 256;

    private CustomStringBuilder() {
    }

    /**
     * @param o any object, or null
     * @return {@code String.valueOf(o)} with every line after the first indented
     */
    public static String toIndentedString(Object o) {
        return String.valueOf(o).replace("\n", "\n" + INDENT);
    }

    /**
     * @param html HTML code, or null
     * @return the code on one line with runs of white space collapsed, shortened for logging
     */
    public static String formatHtml(String html) {
        if (html == null) {
            return "null";
        }
        String text = html.replaceAll("\\s+", " ").trim();
        return text.length() > MAX_HTML_LENGTH ? text.substring(0, MAX_HTML_LENGTH) + "..." : text;
    }
}
