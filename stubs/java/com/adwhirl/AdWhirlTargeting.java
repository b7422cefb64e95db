// Stand-in for AdWhirl's targeting (not served here): keeps the keywords.
package com.adwhirl;

public final class AdWhirlTargeting {
    private static String keywords;

    public static void setKeywords(String keywords) {
        AdWhirlTargeting.keywords = keywords;
    }
}
