// Stand-in for Millennial Media's MMSDK: initialisation and the app info sent with requests.
package com.millennialmedia;

import android.app.Activity;
import android.app.Application;

public final class MMSDK {

    private static boolean initialized;
    private static AppInfo appInfo;

    private MMSDK() {
    }

    public static void initialize(Application application) {
        initialized = true;
    }

    public static void initialize(Activity activity) {
        initialized = true;
    }

    public static void setAppInfo(AppInfo info) throws MMException {
        if (!initialized) {
            throw new MMException("MMSDK not initialized");
        }
        appInfo = info;
    }
}
