// Stand-in for the VAST library's VASTPlayer: parses VAST text into a VASTModel and answers its
// own listener (kept per instance) on the main thread.
package o7.org.nexage.sourcekit.vast;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import o7.org.nexage.sourcekit.util.VASTLog;
import o7.org.nexage.sourcekit.vast.model.VASTModel;

public class VASTPlayer {

    private static final String TAG = "VASTPlayer";

    /** vastError codes. */
    public static final int ERROR_XML_PARSE = 1;
    public static final int ERROR_NO_MEDIA_FILE = 2;

    public interface VASTPlayerListener {
        void vastReady();

        void vastError(int error);

        void vastClick();

        void vastComplete();

        void vastDismiss();
    }

    private final VASTPlayerListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private VASTModel vastModel;

    public VASTPlayer(Context context, VASTPlayerListener listener) {
        this.listener = listener;
    }

    /**
     * Parses now; then vastReady when the document names a media file, otherwise vastError
     * (ERROR_XML_PARSE or ERROR_NO_MEDIA_FILE), posted to the main thread.
     */
    public void loadVideoWithData(String xml) {
        int error = 0;
        try {
            VASTModel model = new VASTModel(xml);
            if (model.getPickedMediaFileURL() == null) {
                error = ERROR_NO_MEDIA_FILE;
            } else {
                vastModel = model;
            }
        } catch (IllegalArgumentException e) {
            VASTLog.e(TAG, "" + e);
            error = ERROR_XML_PARSE;
        }
        VASTLog.d(TAG, "loadVideoWithData error = " + error);
        if (listener == null) {
            return;
        }
        final int result = error;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (result == 0) {
                    listener.vastReady();
                } else {
                    listener.vastError(result);
                }
            }
        });
    }

    /** The model of the last successful load, or null. */
    public VASTModel getVastModel() {
        return vastModel;
    }

    /** This player has no close-on-completion setting, so an end card may follow the video. */
    public boolean closeUponCompletion() {
        return false;
    }
}
