/*
 * Rewrites an image URL in two regex steps: the first "/s/" becomes "/b/", then the first "/s"
 * followed by a digit loses its "s". For example, "/img/s/a/s2.jpg" becomes "/img/b/a/s2.jpg" and
 * then "/img/b/a/2.jpg". Null or empty input yields an empty url.
 */
package com.zl.bulogame;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImageUrlUtil {
  public static String normalizeUrl(String url) {
    UrlResult result = parseUrl(url);
    // toString returns only url, so this flag does not change the returned string.
    result.flag = "b";
    return result.toString();
  }

  public static UrlResult parseUrl(String url) {
    UrlResult result = new UrlResult();
    if (!TextUtils.isEmpty(url)) {
      result.url = url;
      Pattern p = Pattern.compile("\\/s\\/");
      Matcher m = p.matcher(url);
      if(m.find()){
        result.url = m.replaceFirst("/b/");
      }
      p = Pattern.compile("(\\/s)\\d");
      m = p.matcher(result.url);
      if(m.find()){
        String data = m.group();
        // The match is exactly slash, s, digit, so removing every "s" drops just that one.
        data = data.replace("s","");
        result.url = m.replaceFirst(data);
      }
    }
    return result;
  }

  public static class UrlResult {
    public String url = "";
    public String flag = "";
    public String extra ="";

    @Override
    public String toString() {
      return url;
    }
  }

}
