package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.ixtenix.ads.configuration.BaseConfig;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.funnetworks.consent.ConsentTool;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;

/**
 * One ad network placement of one ad type, known to the grid by its id. Subclasses fetch and show
 * through the network's SDK and report back through the protected on* methods, which reach the
 * controller's {@link Listener} on the main thread.
 */
public abstract class BaseAdapter<T extends BaseAdapter.GridParams> {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** Receives an adapter's results; set by the controller of the adapter's type. */
    public interface Listener {
        void onAdLoadSuccess(BaseAdapter adapter);

        void onAdLoadFailed(BaseAdapter adapter, O7LoadStatus status);

        void onAdShowSuccess(BaseAdapter adapter);

        void onAdShowFail(BaseAdapter adapter);

        void onAdClosed(BaseAdapter adapter, boolean rewarded);

        void onAdClicked(BaseAdapter adapter);
    }

    /** Per-adapter settings parsed from the JSON after the id in a grid provider entry. */
    public abstract static class GridParams {
        protected abstract String getParams();

        @Override
        public String toString() {
            return getClass().getSimpleName() + "{" + getParams() + "}";
        }
    }

    /** Logs under the adapter's type and id. */
    public static class AdLogger {
        private final String tag;

        AdLogger(String tag) {
            this.tag = tag;
        }

        public void debug(String msg) {
            Logger.debug(tag, msg);
        }

        public void error(String msg) {
            Logger.error(tag, msg);
        }

        public void error(String tag, String msg, Exception e) {
            Logger.error(this.tag, tag + ": " + msg, e);
        }
    }

    private final Context appContext;
    private final String id;
    private final O7AdType adType;
    private final AdLogger logger;
    private T gridParams;
    private String gridJson;
    private BaseConfig config;
    private boolean setupDone;
    private boolean ibaMode;
    private AdNetworkName networkName;
    private Listener listener;

    public BaseAdapter(Context context, String adapterId, O7AdType adType) {
        this.appContext = context.getApplicationContext();
        this.id = adapterId;
        this.adType = adType;
        this.logger = new AdLogger("O7Ads/" + adType + "/" + adapterId);
    }

    protected abstract T newGridParams();

    public abstract void fetch(Activity activity);

    public abstract String getPlacementId();

    /** False when the grid params lack what this adapter needs; the waterfall then skips it. */
    public boolean checkGridParams() {
        return true;
    }

    public boolean isForceIBAFilters() {
        return false;
    }

    /** Runs once, before the first fetch. */
    public void setup(Activity activity) {
        setupDone = true;
    }

    public boolean isSetupDone() {
        return setupDone;
    }

    public void onResume(Activity activity) {
    }

    public void onPause(Activity activity) {
    }

    public String getAdapterId() {
        return id;
    }

    public O7AdType getAdType() {
        return adType;
    }

    /** The params set from the grid, or fresh defaults when none are set. */
    protected T getGridParams() {
        return gridParams == null ? newGridParams() : gridParams;
    }

    /**
     * Sets the params from the grid entry's JSON (null or unparsable JSON gives the defaults) and
     * the ads configuration they came with.
     */
    @SuppressWarnings("unchecked")
    public void setGridParams(String json, BaseConfig config) {
        this.config = config;
        T params = newGridParams();
        if (json != null && !json.trim().isEmpty()) {
            try {
                params = (T) Util.JSONStringToObj(json, params.getClass());
            } catch (Exception e) {
                logger.error("grid params", "cannot parse " + json, e);
            }
        }
        gridParams = params;
        gridJson = json;
        logger.debug("grid params " + gridParams);
    }

    /** The JSON of the grid entry as it was set, null when none was. */
    protected String getGridJson() {
        return gridJson;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public AdLogger getLogger() {
        return logger;
    }

    /** The debug menu's "adsInTestMode" box: networks are asked for test ads. */
    public boolean isTestMode() {
        return PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("adsInTestMode", false);
    }

    /** The grid's COPPA mode ("eval", "none"), null when the grid sets none. */
    public String getCoppaDynamic() {
        return config == null ? null : config.coppa;
    }

    public Context getApplicationContext() {
        return appContext;
    }

    public boolean isTablet() {
        return (appContext.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** GDPR country and per-network consent, as collected by the consent tool. */
    public ConsentTool getAgeGateInfo() {
        return ConsentTool.getInstance(appContext);
    }

    /** Interest-based ads are asked for only in IBA mode and with the network's consent. */
    public boolean isIBAMode() {
        return ibaMode;
    }

    public AdNetworkName getNetworkName() {
        return networkName;
    }

    public BaseAdapter setNetworkName(AdNetworkName networkName) {
        this.networkName = networkName;
        return this;
    }

    public BaseAdapter enableIBAMode(AdNetworkName networkName) {
        this.ibaMode = true;
        this.networkName = networkName;
        return this;
    }

    protected void onAdLoadSuccess() {
        report(new Runnable() {
            public void run() {
                listener.onAdLoadSuccess(BaseAdapter.this);
            }
        });
    }

    protected void onAdLoadFailed(final O7LoadStatus status) {
        report(new Runnable() {
            public void run() {
                listener.onAdLoadFailed(BaseAdapter.this, status);
            }
        });
    }

    protected void onAdShowSuccess() {
        report(new Runnable() {
            public void run() {
                listener.onAdShowSuccess(BaseAdapter.this);
            }
        });
    }

    protected void onAdShowFail() {
        report(new Runnable() {
            public void run() {
                listener.onAdShowFail(BaseAdapter.this);
            }
        });
    }

    protected void onAdClosed(final boolean rewarded) {
        report(new Runnable() {
            public void run() {
                listener.onAdClosed(BaseAdapter.this, rewarded);
            }
        });
    }

    protected void onAdClicked() {
        report(new Runnable() {
            public void run() {
                listener.onAdClicked(BaseAdapter.this);
            }
        });
    }

    /** Posted, never run inline, so an SDK answering inside fetch or show does not re-enter. */
    private void report(final Runnable call) {
        MAIN.post(new Runnable() {
            public void run() {
                if (listener != null) {
                    call.run();
                }
            }
        });
    }

    /** The same id may serve several ad types, so the type is part of the identity. */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BaseAdapter)) {
            return false;
        }
        BaseAdapter other = (BaseAdapter) o;
        return adType == other.adType && id.equals(other.id);
    }

    @Override
    public int hashCode() {
        return 31 * id.hashCode() + adType.hashCode();
    }

    @Override
    public String toString() {
        return adType + ":" + id;
    }
}
