// Stand-in for the MRAID library's MRAIDHtmlProcessor: drops the mraid.js script tag (the host
// supplies the bridge) and wraps a fragment in html/head/body.
package o7.org.nexage.sourcekit.mraid.internal;

public class MRAIDHtmlProcessor {

    public static String processRawHtml(String rawHtml) {
        if (rawHtml == null) {
            return null;
        }
        String html = rawHtml.replaceAll("(?is)<script[^>]*src\\s*=\\s*[\"']?[^\"'>]*mraid\\.js[\"']?[^>]*>\\s*</script>", "");
        if (!html.toLowerCase().contains("<html")) {
            html = "<html><head></head><body>" + html + "</body></html>";
        }
        return html;
    }
}
