package com.ixtenix.promo.news;

import android.content.Context;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.o7sdk.GridHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Takes the news section ("promoNews") out of the stored grid JSON (GridHelper's) when the grid is ready and
 * hands it to the news managers. Its "ts" (the news data version) goes into the news events.
 */
public class NewsGridDataProxy {

    /** Receives the news section of each ready grid (null when the grid has none). */
    public interface Listener {
        void onNewsData(JSONObject promoNews);
    }

    private static final String TAG = "NewsGridDataProxy";
    static final String KEY = "promoNews";

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private Context context;
    private GridDataEventReporter gridDataEventReporter;
    private volatile Long dataTimestamp;

    public void setGridDataEventReporter(GridDataEventReporter gridDataEventReporter) {
        this.gridDataEventReporter = gridDataEventReporter;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /** Marks the grid requests as coming from an app with promo news (the "plv" parameter). */
    public void init() {
        FunNetworks.setPlv(NewsPlugin.PROMO_LIB_VERSION);
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /** The "ts" of the last news data, or null. */
    public Long getDataTimestamp() {
        return dataTimestamp;
    }

    public void onGridReady() {
        JSONObject promoNews = null;
        String grid = GridHelper.getInstance().getGridFileContents();
        if (grid == null) {
            // The copy GridHelper keeps of the last downloaded grid.
            grid = context.getSharedPreferences("GridHelper", Context.MODE_PRIVATE).getString("GridHelperGridJson", null);
        }
        try {
            if (grid != null) {
                promoNews = new JSONObject(grid).optJSONObject(KEY);
            }
            gridDataEventReporter.onNewsData(promoNews != null);
        } catch (JSONException e) {
            Logger.debug(TAG, "Grid JSON cannot be parsed: " + e.getMessage());
            gridDataEventReporter.onNewsDataError(e);
        }
        Logger.debug(TAG, "onGridReady, news data: " + (promoNews != null));
        dataTimestamp = promoNews != null && promoNews.has("ts") ? promoNews.optLong("ts") : null;
        for (Listener listener : listeners) {
            listener.onNewsData(promoNews);
        }
    }
}
