package o7.org.nexage.sourcekit.vast.activity;

import android.app.Activity;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.widget.SeekBar;
import com.ixtenix.ads.R;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.tracker.EventTracker;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.MyHttpResponse;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.talkingfriends.ad.AdManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import o7.org.nexage.sourcekit.util.HttpTools;
import o7.org.nexage.sourcekit.vast.model.TRACKING_EVENTS_TYPE;
import o7.org.nexage.sourcekit.vast.model.VASTModel;
import org.springframework.util.FileCopyUtils;

public class O7VASTActivity2 extends Activity implements SurfaceHolder.Callback, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnInfoListener, SeekBar.OnSeekBarChangeListener {
    private static EventTracker eventTracker;
    public static boolean isInDebugMode;
    public static boolean showAds;
    private static VGData vgData;
    private static ExecutorService vgDataPool = Executors.newFixedThreadPool(1);
    private List<VastProvider> playList;
    private VastProvider currVast;
    private VastProvider pendingVast;

    private VastMediaPlayer mediaPlayer;

    private VASTModel vastModel;
    private CCManager ccManager;
    private long tmNextAd;
    private ToolBarLayout toolBar;

    private List<String> emptySubtitle = new ArrayList<String>();

    public static boolean forceOldVG() {
        return vgData.v2Fallback;
    }

    private void prepareVideo(VastProvider _vastProvider) {
        // The previous provider is stopped and rewound only when switching to a different one.
        // Re-preparing the same provider keeps its position.
        if (currVast != null && currVast != _vastProvider) {
            currVast.stopPlaying();
            currVast.currentPos = 0;
        }

        // Providers with their own player skip media player setup. vastModel keeps the model of
        // the previously prepared provider.
        if (_vastProvider.usingOwnPlayer()) {
            currVast = _vastProvider;
            pendingVast = currVast;
            return;
        }

        vastModel = _vastProvider.getPlayer().getVastModel();

        String mediaFile = vastModel.getPickedMediaFileURL();
        try {
            destroyMediaPlayer();
            createMediaPlayer();
            // createMediaPlayer can leave the player null, and then nothing else is changed.
            if (mediaPlayer == null) {
                return;
            }
            // If this throws, currVast and pendingVast keep their old values even though the old
            // player was already destroyed.
            mediaPlayer.setDataSource(mediaFile);
            startWatchDog(mediaPlayer);
            currVast = _vastProvider;
            pendingVast = currVast;
            Logger.debug("==344==", "currVast = " + currVast);
            // Old subtitles are cleared before new ones are chosen so the previous video's
            // captions never show on this one.
            currVast.subtitles = null;
            if (toolBar.ccList != null) {
                toolBar.ccList.reset();
            }
            if (currVast.disableUI()) {
                ccManager.disableSubtitles(currVast);
            } else {
                ccManager.getPreferredSubtitles(currVast);
            }
            currVast.initStats();
            // Preparation starts only after subtitles, stats and currVast are set, so everything
            // is in place when preparation finishes.
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
        }
    }

    private VastProvider makeTemplate(final VGData.Item item) {
        VastProvider template = new ResourceVastProvider(R.raw.template, false) {
            {
                this.item = item;
            }

            @Override
            String getVastAsString() {
                String s = super.getVastAsString();
                // Every "VIDEOURL" placeholder in the template is replaced by the item's fallback
                // URL.
                s = s.replace("VIDEOURL", item.vimeoFallbackUrl);
                return s;
            }
        };
        return template;
    }

    private void setupPlayList() {
        // The playlist is always non-null and stays empty when any part of the config is missing.
        playList = new ArrayList<VastProvider>();
        if (vgData == null) {
            return;
        }
        if (vgData.settings == null) {
            return;
        }
        if (vgData.videoCharts == null) {
            return;
        }

        // The first-ad delay is in seconds. A value of 30 schedules the first ad 30,000 ms from
        // now.
        tmNextAd = System.currentTimeMillis() + vgData.settings.timeOutBeforeFirstAd * 1000;
        for (VGData.Item item : vgData.videoCharts.videos) {
            // Paid videos are left out of the playlist while ads are off.
            if (item.isPaidVideo && !showAds) {
                continue;
            }

            VastProvider template = makeTemplate(item);
            playList.add(template);
        }
    }

    private String getVideoType() {
        // Returns "Unknown" if there is no current provider, item or type.
        return (currVast == null || currVast.item == null || currVast.item.videoType == null) ? "Unknown" : currVast.item.videoType;
    }

    private void reportVideoStart(final VastProvider vastprovider) {
    }

    private void reportStart() {
        if (vastModel == null) {
            return;
        }

        if (vastModel.getTrackingUrls() == null) {
            return;
        }

        fireUrls(vastModel.getTrackingUrls().get(TRACKING_EVENTS_TYPE.creativeView));
        fireUrls(vastModel.getTrackingUrls().get(TRACKING_EVENTS_TYPE.start));
    }

    private void reportFirstQuartile() {
        if (vastModel == null) {
            return;
        }

        if (vastModel.getTrackingUrls() == null) {
            return;
        }

        fireUrls(vastModel.getTrackingUrls().get(TRACKING_EVENTS_TYPE.firstQuartile));
    }

    private void reportSecondQuartile() {
        if (vastModel == null) {
            return;
        }

        if (vastModel.getTrackingUrls() == null) {
            return;
        }
        fireUrls(vastModel.getTrackingUrls().get(TRACKING_EVENTS_TYPE.midpoint));
    }

    private void reportThirdQuartile() {
        if (vastModel == null) {
            return;
        }

        if (vastModel.getTrackingUrls() == null) {
            return;
        }
        fireUrls(vastModel.getTrackingUrls().get(TRACKING_EVENTS_TYPE.thirdQuartile));
    }

    private void reportCompletion() {
        if (vastModel == null) {
            return;
        }

        if (vastModel.getTrackingUrls() == null) {
            return;
        }
        fireUrls(vastModel.getTrackingUrls().get(TRACKING_EVENTS_TYPE.complete));
    }

    private void reportPause() {
        if (vastModel == null) {
            return;
        }

        if (vastModel.getTrackingUrls() == null) {
            return;
        }
        fireUrls(vastModel.getTrackingUrls().get(TRACKING_EVENTS_TYPE.pause));
    }

    private void reportResume() {
        if (vastModel == null) {
            return;
        }

        if (vastModel.getTrackingUrls() == null) {
            return;
        }
        fireUrls(vastModel.getTrackingUrls().get(TRACKING_EVENTS_TYPE.resume));
    }

    private void reportEnterFullScreen() {
        if (vastModel == null) {
            return;
        }

        if (vastModel.getTrackingUrls() == null) {
            return;
        }

        fireUrls(vastModel.getTrackingUrls().get(TRACKING_EVENTS_TYPE.fullscreen));
    }

    private void reportClose() {
        if (vastModel == null) {
            return;
        }

        if (vastModel.getTrackingUrls() == null) {
            return;
        }
        fireUrls(vastModel.getTrackingUrls().get(TRACKING_EVENTS_TYPE.close));
    }

    private void reportImpression() {
        if (vastModel == null) {
            return;
        }

        fireUrls(vastModel.getImpressions());
    }

    private void reportError() {
        if (vastModel == null) {
            return;
        }
        List<String> urls = vastModel.getErrorUrl();
        fireUrls(urls);
    }

    private void reportClick() {
        if (vastModel == null) {
            return;
        }

        fireUrls(vastModel.getVideoClicks().getClickTracking());
    }

    private void fireUrls(List<String> urls) {
        if (urls == null) {
            return;
        }

        if (currVast == null) {
            return;
        }

        // Tracking URLs are sent only when the current provider has its UI disabled. Otherwise
        // every report call ends here without a request.
        if (!currVast.disableUI()) {
            return;
        }

        Logger.debug("==990==", "fireUrls = " + urls);
        for (String url : urls) {
            HttpTools.httpGetURL(url);
        }
    }

    public static void precacheAd() {
        // The single-thread pool runs precache requests one after another, never in parallel. An
        // ad is fetched only when a new config arrived.
        vgDataPool.execute(new Runnable() {
            @Override
            public void run() {
                Logger.debug("==921==", "+ precacheAd");
                boolean isNewConfig = precacheAds();
                if (isNewConfig) {
                    fetchAd();
                }
                Logger.debug("==921==", "- precacheAd");
            }
        });
    }

    private boolean isAllowedByAgeGate() {
        // Any exception from either call gives false, so the age gate denies unless it can be
        // checked.
        try {
            AdManager.getAdManagerCallback().getAdManager();
            return AdManager.canUseOver13AdPositions();
        } catch (Exception e) {
        }
        return false;
    }

    public static void setEventTracker(EventTracker eventTracker) {
        O7VASTActivity2.eventTracker = eventTracker;
    }

    private class CCManager {
        /**
         * One download thread, so subtitle files are fetched one at a time.
         */
        private ExecutorService downloadPool = Executors.newFixedThreadPool(1);
        private Cache cache = new Cache("com.ixtenix.vastvg.cc");
        private GateKeeper<String> gk = new GateKeeper<String>();

        class SubtitleElt {
            int index = -1;
            List<String> text = new ArrayList<String>();
            long tmStart;
            long tmEnd;

            public String toString() {
                return "\n{[" + index + "] <" + tmStart + "," + tmEnd + "> " + text.toString() + "}\n";
            }
        }

        @Override
        protected void finalize() {
            // Stops queued and running downloads when this manager is collected.
            downloadPool.shutdownNow();
        }

        private void disableSubtitles(VastProvider _vp) {
            _vp.subtitles = null;
            _vp.currSubtitle = null;
            // The shared empty list clears any caption currently on screen.
            displaySubtitle(emptySubtitle);
            _vp.markSubCancel();
        }

        private void getPreferredSubtitles(VastProvider _vp) {
            if (_vp.item == null || _vp.item.subtitles == null) {
                disableSubtitles(_vp);
                return;
            }

            // The preferred language is looked up in the item's subtitle map. A missing entry
            // disables subtitles in getSubtitles.
            String pref = toolBar.getCCPref();
            if (getSubtitles(pref, _vp)) {
                reportCCOn();
            }
        }

        private boolean getSubtitles(String _pref, VastProvider _vp) {
            if (_vp.item == null) {
                return false;
            }

            if (_vp.item.subtitles == null) {
                return false;
            }

            final String url = _vp.item.subtitles.get(_pref);

            Logger.debug("==963==", "subtitles url = " + url);
            if (url == null) {
                disableSubtitles(_vp);
                return false;
            }

            final VastProvider vp = _vp;
            vp.markSubGet();
            // On a cache hit the subtitles are parsed on the calling thread. On a miss they are
            // parsed later on the download thread. Both paths return true, which means a request
            // was started, not that subtitles are ready.
            byte[] cc = cache.get(url);
            if (cc != null) {
                setupSubtitles(cc, vp);
                return true;
            }

            downloadPool.execute(new Runnable() {
                @Override
                public void run() {
                    // A URL already being downloaded is skipped here rather than fetched twice.
                    // exit() sits in finally so the key is released even if the download throws.
                    if (!gk.enter(url)) {
                        return;
                    }
                    try {
                        downloadSubtitle(url, vp);
                    } finally {
                        gk.exit(url);
                    }
                }
            });
            return true;
        }

        private void downloadSubtitle(String _url, VastProvider _vp) {
            MyHttpResponse response = null;
            try {
                response = RESTClient.getResponse(_url, null, RESTClient.RequestType.GET, FunNetworks.getUserAgent(), new StringBuilder(), null, null);
                Logger.debug("==800==", "statusLine = " + response.getResponseCode());
                // On a non-200 status or an empty body nothing is cached and the provider's
                // subtitles are left as they were.
                if (response.getResponseCode() != 200) {
                    return;
                }

                if (response.getResponse() == null) {
                    return;
                }

                ByteArrayOutputStream bos = null;
                try {
                    bos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[16 * 1024];
                    InputStream is = response.getResponse();
                    for (; ; ) {
                        int n = is.read(buffer, 0, buffer.length);
                        if (n == -1) {
                            break;
                        }
                        bos.write(buffer, 0, n);
                    }
                    // The bytes are cached before parsing, so a later request for the same URL
                    // reads the file instead of the network.
                    cache.put(_url, bos.toByteArray());
                    setupSubtitles(bos.toByteArray(), _vp);
                } finally {
                    bos.close();
                }
            } catch (Exception e) {
                Logger.debug("==950==", "" + e, e);
            } finally {
                if (response != null) {
                    response.closeConnection();
                }
            }
        }

        // Parses SRT data: an index line, a time line, text lines, and an empty line closing each entry.
        private void setupSubtitles(byte[] _bytes, VastProvider _vp) {
            List<SubtitleElt> subtitles = new ArrayList<SubtitleElt>();
            BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(_bytes)));
            SubtitleElt elt = new SubtitleElt();
            try {
                for (; ; ) {
                    String line = reader.readLine();
                    if (line == null) {
                        break;
                    }

                    // An empty line closes the current entry, and only an empty line adds it to
                    // the list. Text after the last empty line is not kept. Back-to-back empty
                    // lines add entries with index -1 and no text.
                    if (TextUtils.isEmpty(line)) {
                        subtitles.add(elt);
                        elt = new SubtitleElt();
                        continue;
                    }

                    // The first non-empty line of an entry is its index. A non-numeric index
                    // becomes 0 rather than staying negative, so the next line is still read as
                    // the time line.
                    if (elt.index < 0) {
                        try {
                            elt.index = Integer.parseInt(line);
                        } catch (Exception e) {
                            elt.index = 0;
                        }
                        continue;
                    }

                    Matcher m = time.matcher(line);
                    // find() accepts the time anywhere in the line. Hours, minutes and seconds
                    // need exactly two digits and milliseconds exactly three, otherwise the line
                    // is stored as subtitle text.
                    if (m.find()) {
                        long tmStart = 0;
                        // Each field is scaled to milliseconds and summed. For example,
                        // "01:02:03,250" gives 3,600,000 + 120,000 + 3,000 + 250 = 3,723,250 ms.
                        // Hours have two digits, so the int product stays at or below 356,400,000.
                        tmStart += 1000 * Integer.parseInt(m.group(1)) * 60 * 60;
                        tmStart += 1000 * Integer.parseInt(m.group(2)) * 60;
                        tmStart += 1000 * Integer.parseInt(m.group(3));
                        tmStart += 1 * Integer.parseInt(m.group(4));
                        elt.tmStart = tmStart;
                        long tmEnd = 0;
                        tmEnd += 1000 * Integer.parseInt(m.group(5)) * 60 * 60;
                        tmEnd += 1000 * Integer.parseInt(m.group(6)) * 60;
                        tmEnd += 1000 * Integer.parseInt(m.group(7));
                        tmEnd += 1 * Integer.parseInt(m.group(8));
                        elt.tmEnd = tmEnd;
                        continue;
                    }

                    elt.text.add(line);
                }
            } catch (IOException e) {
                Logger.error("==100==", "" + e, e);
            } finally {
                try {
                    reader.close();
                } catch (IOException e) {
                    Logger.error("==100==", "" + e, e);
                }
            }
            _vp.setupSubtitles(subtitles);
        }

        Pattern time = Pattern.compile("(\\d\\d):(\\d\\d):(\\d\\d),(\\d\\d\\d) --> (\\d\\d):(\\d\\d):(\\d\\d),(\\d\\d\\d)");
    }

    // Lets only one download per key run at a time.
    private class GateKeeper<T> {
        /**
         * The set is not thread-safe, so every access goes through the lock. Each successful
         * enter() must be paired with an exit() or the key stays blocked.
         */
        private Set<T> currentDownloads = new HashSet<T>();
        private Lock lock;
        private Condition cond;

        {
            lock = new ReentrantLock();
            cond = lock.newCondition();
        }

        private boolean enter(T _t) {
            lock.lock();
            try {
                if (currentDownloads.contains(_t)) {
                    return false;
                }
                currentDownloads.add(_t);
                return true;
            } finally {
                lock.unlock();
            }
        }

        private void exit(T _t) {
            lock.lock();
            try {
                currentDownloads.remove(_t);
            } finally {
                lock.unlock();
            }
        }
    }

    private void reportEnterLandscape() {
    }

    private void reportLeaveLandscape() {
    }

    private void reportVGPause() {
    }

    private void reportVGResume() {
    }

    private void reportCCOff() {
    }

    private void reportCCOn() {
    }

    public static void reportVGButtonImpression() {
    }

    public static void reportWaitCancelled() {
    }

    private void reportPromoClick(VastProvider _vp) {
    }

    public static void reportVGButtonClick(String _installTargetID) {
    }

    public static void reportYTRedirect() {
    }

    public static void reportVGRedirect() {
    }

    private static void reportErrorToGA(String _msg) {
    }

    class Cache {
        File cacheDir;

        Cache(String _dirName) {
            try {
                // If the directory cannot be created, isValid() returns false and put() and get()
                // only log.
                cacheDir = new File(getCacheDir(), _dirName);
                Logger.debug("==970==", "cacheDir = " + cacheDir);
                cacheDir.mkdirs();
            } catch (Exception e) {
                Logger.debug("==970==", "" + e, e);
            }
        }

        boolean isValid() {
            if (cacheDir == null) {
                return false;
            }

            if (!cacheDir.exists()) {
                return false;
            }


            if (!cacheDir.isDirectory()) {
                return false;
            }
            return true;
        }

        private OutputStream getOutputStream(String _name) throws IOException {
            if (!isValid()) {
                throw new IOException("Invalid cache");
            }
            return new FileOutputStream(new File(cacheDir, _name));
        }

        private InputStream getInputStream(String _name) throws IOException {
            if (!isValid()) {
                throw new IOException("Invalid cache");
            }
            return new FileInputStream(new File(cacheDir, _name));
        }

        private void writeStream(OutputStream os, byte[] _data) throws IOException {
            FileCopyUtils.copy(_data, os);
        }

        private byte[] readStream(InputStream is) throws IOException {
            return FileCopyUtils.copyToByteArray(is);
        }

        // Hex MD5 of the name, used as the cache file name.
        private String md5(String _s) {
            try {
                MessageDigest m = MessageDigest.getInstance("MD5");
                m.reset();
                m.update(_s.getBytes("UTF-8"));
                byte[] digest = m.digest();
                StringBuffer ret = new StringBuffer();
                for (int i = 0; i < digest.length; i++) {
                    String b = Integer.toHexString(0xff & digest[i]);
                    // toHexString drops the leading zero, so 0x0a would give "a". Padding keeps
                    // two characters per byte.
                    if (b.length() == 1) {
                        ret.append('0');
                    }
                    ret.append(b);
                }
                return ret.toString();
            } catch (Exception e) {
                throw new RuntimeException();
            }
        }

        void put(String _name, byte[] _data) {
            String key = md5(_name);
            Logger.debug("==970==", "name = " + _name);
            Logger.debug("==970==", "cacheName = " + key);
            try {
                OutputStream os = getOutputStream(key);
                try {
                    writeStream(os, _data);
                } finally {
                    os.close();
                }
            } catch (IOException e) {
                Logger.debug("==970==", "" + e, e);
            }
        }

        /**
         * Returns null on a miss or on any read error.
         */
        byte[] get(String _name) {
            String key = md5(_name);
            Logger.debug("==970==", "name = " + _name);
            Logger.debug("==970==", "cacheName = " + key);
            try {
                InputStream is = getInputStream(key);
                try {
                    return readStream(is);
                } finally {
                    is.close();
                }
            } catch (IOException e) {
                Logger.debug("==970==", "" + e, e);
            }
            return null;
        }
    }

    public static boolean forceNewVG() {
        // Debug mode forces the new video gallery regardless of config.
        return vgData.forceVG || isInDebugMode;
    }

    private String getAdType() {
        return "PreRoll";
    }
}
