// Stand-in for Leadbolt AppTracker's static SDK: caching a placement answers (after a post)
// cached, or failed with "no fill" while AdStubConfig's leadbolt switch is on; loading a cached
// placement opens the stand-in ad screen, and its close reports whether the media was watched
// (AdStubConfig.videoCompleted) before the module closes.
package com.apptracker.android.track;

import android.content.Context;

import com.apptracker.android.listener.AppModuleListener;
import com.ixtenix.adstub.AdStubActivity;
import com.ixtenix.adstub.AdStubConfig;

import java.util.HashSet;
import java.util.Set;

public final class AppTracker {

    private static AppModuleListener listener;
    private static String appId;
    private static final Set<String> CACHED = new HashSet<>();

    private AppTracker() {
    }

    public static void setModuleListener(AppModuleListener moduleListener) {
        listener = moduleListener;
    }

    public static void startSession(Context context, String id) {
        appId = id;
    }

    public static void loadModuleToCache(Context context, final String placement) {
        AdStubConfig.answer(new Runnable() {
            @Override
            public void run() {
                if (AdStubConfig.isNoFill(AdStubConfig.LEADBOLT)) {
                    listener.onModuleFailed(placement, "no fill", true);
                } else {
                    CACHED.add(placement);
                    listener.onModuleCached(placement);
                }
            }
        });
    }

    public static boolean isAdReady(String placement) {
        return CACHED.contains(placement);
    }

    /** Drops the cached modules. */
    public static void destroyModule() {
        CACHED.clear();
    }

    public static void loadModule(Context context, final String placement) {
        if (!CACHED.remove(placement)) {
            listener.onModuleFailed(placement, "not cached", false);
            return;
        }
        AdStubActivity.show(context, "Leadbolt", new AdStubActivity.Listener() {
            @Override
            public void onShown() {
                listener.onModuleLoaded(placement);
            }

            @Override
            public void onClicked() {
                listener.onModuleClicked(placement);
            }

            @Override
            public void onClosed(boolean completed) {
                listener.onMediaFinished(completed);
                listener.onModuleClosed(placement);
            }
        });
    }
}
