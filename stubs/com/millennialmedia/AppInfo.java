// Stand-in for Millennial Media's AppInfo: site id and COPPA flag.
package com.millennialmedia;

public class AppInfo {

    private String siteId;
    private boolean coppa;

    public AppInfo setSiteId(String siteId) {
        this.siteId = siteId;
        return this;
    }

    public AppInfo setCoppa(boolean coppa) {
        this.coppa = coppa;
        return this;
    }
}
