package com.ixtenix.funnetworks;

/**
 * Build-time configuration of the native layer.
 */
public class AppConfig {

    /** Release-candidate build: debug menus, QA tools and saved-trace dialogs are off when true. */
    public static boolean RC = false;

    /** Store the build is made for ("gplay", "amazon", "baidu", "360"...); it names the report type. */
    public static String BUILD_VENDOR = "gplay";

    /** Engine export the native layer runs under, shown in log reports. */
    public static String GAME_EXPORT_TYPE = "Unity";

    /**
     * Base URL ("http://host:port", the local server's) that stands for every placeholder host of
     * the code ({@code https://<name>.example}) and for the offer network's host; taken from the
     * system property
     * {@code vessel.server}. Null leaves URLs as they are.
     */
    public static String SERVER_URL = System.getProperty("vessel.server");

    /** Points a URL on a placeholder host or the offer network at {@link #SERVER_URL}, when that is set. */
    public static String serverUrl(String url) {
        if (SERVER_URL == null || url == null) return url;
        return url.replaceFirst("^https?://([^/?#]*\\.example|offers\\.tokenads\\.com)(?=[/?#]|$)", SERVER_URL);
    }
}
