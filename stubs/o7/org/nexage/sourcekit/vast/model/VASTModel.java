// Stand-in for the VAST library's VASTModel: reads an inline VAST document with XmlPullParser
// (impressions, error URLs, tracking events, clicks, media files, companions). Wrappers are not
// followed.
package o7.org.nexage.sourcekit.vast.model;

import android.util.Xml;

import com.ixtenix.funnetworks.AppConfig;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VASTModel {

    /** A <Companion> of the creative: its size, its resource (static, HTML or iframe) and click URL. */
    public static class CompanionAd {
        public int width;
        public int height;
        public String resource;
        public String clickThrough;
    }

    private final HashMap<TRACKING_EVENTS_TYPE, List<String>> trackingUrls = new HashMap<TRACKING_EVENTS_TYPE, List<String>>();
    private final List<String> impressions = new ArrayList<String>();
    private final List<String> errorUrls = new ArrayList<String>();
    private final VideoClicks videoClicks = new VideoClicks();
    private final List<CompanionAd> companionAds = new ArrayList<CompanionAd>();
    private String pickedMediaFileURL;

    /**
     * Parses a VAST document; null gives an empty model.
     *
     * @throws IllegalArgumentException for text that is not well-formed XML
     */
    public VASTModel(String xml) {
        // This stub takes raw text and parses it itself, while the library's VASTModel is built
        // from an already parsed DOM Document.
        if (xml == null) {
            return;
        }
        try {
            parse(xml);
        } catch (Exception e) {
            throw new IllegalArgumentException("VAST parse error: " + e.getMessage(), e);
        }
    }

    private void parse(String xml) throws Exception {
        XmlPullParser p = Xml.newPullParser();
        p.setInput(new StringReader(xml));
        CompanionAd companion = null;
        String firstMedia = null;
        for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
            if (e == XmlPullParser.END_TAG && "Companion".equals(p.getName())) {
                companion = null;
            }
            if (e != XmlPullParser.START_TAG) {
                continue;
            }
            String name = p.getName();
            if ("Companion".equals(name)) {
                companion = new CompanionAd();
                companion.width = toInt(p.getAttributeValue(null, "width"));
                companion.height = toInt(p.getAttributeValue(null, "height"));
                companionAds.add(companion);
            } else if (companion != null) {
                if (name.endsWith("Resource")) {
                    companion.resource = text(p);
                } else if ("CompanionClickThrough".equals(name)) {
                    companion.clickThrough = text(p);
                }
            } else if ("Tracking".equals(name)) {
                String event = p.getAttributeValue(null, "event");
                String url = text(p);
                try {
                    TRACKING_EVENTS_TYPE type = TRACKING_EVENTS_TYPE.valueOf(event);
                    if (!trackingUrls.containsKey(type)) {
                        trackingUrls.put(type, new ArrayList<String>());
                    }
                    add(trackingUrls.get(type), url);
                } catch (RuntimeException unknownEvent) {
                    // events this model has no name for are left out
                }
            } else if ("MediaFile".equals(name)) {
                String type = p.getAttributeValue(null, "type");
                String url = text(p);
                if (url.isEmpty()) {
                    continue;
                }
                if (firstMedia == null) {
                    firstMedia = url;
                }
                // The first mp4 wins regardless of size, while the library's media picker chooses
                // by screen size and supported type.
                if (pickedMediaFileURL == null && type != null && type.contains("mp4")) {
                    pickedMediaFileURL = url;
                }
            } else if ("Impression".equals(name)) {
                add(impressions, text(p));
            } else if ("Error".equals(name)) {
                add(errorUrls, text(p));
            } else if ("ClickThrough".equals(name)) {
                videoClicks.clickThrough = text(p);
            } else if ("ClickTracking".equals(name)) {
                add(videoClicks.clickTracking, text(p));
            }
        }
        if (pickedMediaFileURL == null) {
            pickedMediaFileURL = firstMedia;
        }
    }

    private static String text(XmlPullParser p) throws Exception {
        return p.nextText().trim();
    }

    private static void add(List<String> list, String url) {
        if (!url.isEmpty()) {
            list.add(url);
        }
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /**
     * The media file to play: the first mp4, else the first one; a placeholder host points at
     * the local server (AppConfig.serverUrl). Null when the document names none.
     */
    public String getPickedMediaFileURL() {
        // The picked URL passes through AppConfig.serverUrl, so it can differ from the document's
        // text, unlike the library, which returns it unchanged.
        return AppConfig.serverUrl(pickedMediaFileURL);
    }

    public HashMap<TRACKING_EVENTS_TYPE, List<String>> getTrackingUrls() {
        return trackingUrls;
    }

    public List<String> getImpressions() {
        return impressions;
    }

    public List<String> getErrorUrl() {
        return errorUrls;
    }

    public VideoClicks getVideoClicks() {
        return videoClicks;
    }

    public List<CompanionAd> getCompanionAds() {
        return companionAds;
    }
}
