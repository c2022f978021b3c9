/*
 * Turns an image reference from a VTT file into a full URL. buildImageUrl gets the VTT's base
 * directory from parseImageServer and strips leading slashes from the image path with
 * removeLeftSeparator. It then joins the two, dropping leading image segments that repeat the tail
 * of the base directory.
 */
package com.alletec.doris.internal.preview;

import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.Nullable;

public class VttThumbnailUtil {

  private VttThumbnailUtil() {
  }

  private static final String SEPARATOR = "/";

  /**
   * Build image url.
   *
   * @param vttUrl vtt url
   * @param imagePath image path
   * @return image url.
   */
  public static String buildImageUrl(@Nullable String vttUrl, @Nullable String imagePath) {
    // If either input is null the other is returned unchanged, so two nulls give null.
    if (imagePath == null) {
      return vttUrl;
    } else if (vttUrl == null) {
      return imagePath;
    } else if (imagePath.startsWith("http://") || imagePath.startsWith("https://")) {
      // imgPath is full path
      return imagePath;
    }

    imagePath = removeLeftSeparator(imagePath);
    String imageServer = parseImageServer(vttUrl);
    String[] imageServerTokens;
    if (imageServer == null) {
      imageServerTokens = new String[]{};
    } else {
      imageServerTokens = imageServer.split(SEPARATOR);
    }
    String[] imageSegmentTokens = imagePath.split(SEPARATOR);
    StringBuilder url = new StringBuilder(imageServer == null ? "" : imageServer);

    if (imageServerTokens.length <= 3 || imageSegmentTokens.length <= 1) {
      return url.append(imagePath).toString();
    }

    boolean concatSuccess = false;
    for (int i = 0; i < imageServerTokens.length; i++) {
      if (imageServerTokens[i].equals(imageSegmentTokens[0])) {
        int tokenCount = i;
        int segmentToken = 0;
        int segmentIndex = 0;
        while (segmentToken < imageSegmentTokens.length && tokenCount < imageServerTokens.length) {
          String segmentTag = imageSegmentTokens[segmentToken];
          if (TextUtils.isEmpty(segmentTag)) {
            segmentToken++;
            continue;
          }
          String serverTag = imageServerTokens[tokenCount];
          if (TextUtils.isEmpty(serverTag)) {
            tokenCount++;
            continue;
          }
          if (segmentTag.equals(serverTag)) {
            segmentToken++;
            tokenCount++;
            segmentIndex += segmentTag.length() + 1;
          } else {
            // A mismatch discards the partial overlap, and the outer loop tries the next matching
            // server token.
            segmentIndex = 0;
            break;
          }
        }
        if (segmentIndex > 0) {
          url.append(imagePath.substring(segmentIndex));
          concatSuccess = true;
          break;
        }
      }
    }
    // With no overlap found, the whole image path goes after the base directory.
    return concatSuccess ? url.toString() : url.append(imagePath).toString();
  }

  /**
   * If imgPath starts with '/', then remove it.
   *
   * @param imgPath relative path for image.
   * @return new filtered path.
   */
  private static String removeLeftSeparator(String imgPath) {
    // The recursion strips every leading slash, so "//a" becomes "a".
    if (imgPath != null && imgPath.startsWith(SEPARATOR)) {
      imgPath = removeLeftSeparator(imgPath.substring(SEPARATOR.length()));
    }
    return imgPath;
  }

  /**
   * Parse image server from vtt url. Return ${scheme}://${host}[/...]/
   */
  private static String parseImageServer(String vttUrl) {
    if (TextUtils.isEmpty(vttUrl)) {
      return null;
    }

    Uri url = Uri.parse(vttUrl);
    StringBuilder server = new StringBuilder();
    if (!TextUtils.isEmpty(url.getScheme())) {
      server.append(url.getScheme());
      server.append("://");
    } else {
      // A URL with no scheme defaults to http.
      server.append("http://");
    }
    server.append(url.getAuthority());
    server.append(SEPARATOR);
    if (!TextUtils.isEmpty(url.getPath())) {
      // Removing the last segment keeps the directory: "/a/b/t.vtt" becomes "/a/b/".
      String path = url.getPath().replace(
          url.getLastPathSegment(), ""
      );
      // The server already ends with a slash, so the path's leading one is skipped.
      if (path.startsWith(SEPARATOR)) {
        server.append(path, SEPARATOR.length(), path.length());
      } else {
        server.append(path);
      }
      if (!path.endsWith(SEPARATOR)) {
        server.append(SEPARATOR);
      }
    }
    return server.toString();
  }
}
