// Stand-in for the VAST library's VideoClicks: the <ClickThrough> and <ClickTracking> URLs.
package o7.org.nexage.sourcekit.vast.model;

import java.util.ArrayList;
import java.util.List;

public class VideoClicks {

    String clickThrough;
    final List<String> clickTracking = new ArrayList<String>();

    public String getClickThrough() {
        return clickThrough;
    }

    public List<String> getClickTracking() {
        return clickTracking;
    }
}
