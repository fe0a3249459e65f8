/*
 * Keeps a static registry from string instance ids to CommIF objects and routes every lookup and
 * call on them through a one-thread executor, so the video-ad activity side can reach the ad
 * object by id. addInstanceMapping registers under the decimal string of the object's hashCode,
 * and callers pass that string as instanceId. Because the single worker runs tasks in submission
 * order, a lookup submitted after addInstanceMapping from the same thread sees the mapping even
 * though registration returns before it runs. Getters and submitCall block on the Future and
 * rethrow failures as RuntimeException, while execJS, registerTarget and submitCallAsync return
 * without waiting.
 */
package com.ixtenix.talkingfriends.ad.video;

import android.content.Context;

import com.ixtenix.funnetworks.util.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import o7.org.nexage.sourcekit.vast.VASTPlayer;
import o7.org.nexage.sourcekit.vast.model.VASTModel;

public class Comm {

    /**
     * A plain HashMap, touched only inside tpool tasks.
     */
    private static Map<String, CommIF> link = new HashMap<String, CommIF>();
    // single worker thread serializes all access to link
    private static ExecutorService tpool = Executors.newFixedThreadPool(1);

    /**
     * Every method here is invoked on the tpool thread, never on the caller's.
     */
    public interface CommIF {

        public VASTPlayer getVastPlayer();

        void registerTarget(O7VideoAdActivityInterface target);

        boolean closeUponCompletion();

        void execJS(String js);

        String getClickUrl();

        int getFingerprint();

        boolean isRewarded();

        long getTimestamp();

        int getPayload();

        boolean getUseExtendedBarcode();
    }

    /**
     * Activity-side controls handed to the ad object through registerTarget.
     */
    public static interface O7VideoAdActivityInterface {

        void close();

        Context getContext();

        void disableReplayButton();

        void disableMuteButton();

        void enableClick();

        void enableReplayButton();

        void enableMuteButton();

        void enableCloseButton();

        void makeBlank();
    }

    /**
     * Lets callers run their own code against the looked-up CommIF on the worker thread.
     */
    public static interface CommRunnable {
        void run(CommIF ci);
    }

    /**
     * Uses execute and returns immediately. An object with hashCode 12345 is stored under "12345";
     * registering the same object again overwrites that entry.
     */
    public static void addInstanceMapping(final CommIF ci) {
        tpool.execute(new Runnable() {
            @Override
            public void run() {
                String key = ci.hashCode() + "";
                link.put(key, ci);
                Logger.debug("==1600==", "addInstanceMapping for " + key);
                Logger.debug("==1250==", "+ link = " + link);
            }
        });
    }

    /**
     * Queued behind earlier tasks, so calls already submitted for this id still find it; removing
     * an absent key changes nothing.
     */
    public static void removeInstanceMapping(final String key) {
        tpool.execute(new Runnable() {
            @Override
            public void run() {
                link.remove(key);
                Logger.debug("==1600==", "removeInstanceMapping for " + key);
                Logger.debug("==1250==", "- link = " + link);
            }
        });
    }

    public static String getMediaUrl(final String instanceId) {

        // If the id is unmapped, link.get returns null and the chained call throws inside the
        // task; future.get then throws ExecutionException, which is rethrown wrapped in
        // RuntimeException. All blocking getters below follow this pattern.
        Future<String> future = tpool.submit(new Callable<String>() {
            @Override
            public String call() {
                return link.get(instanceId).getVastPlayer().getVastModel()
                        .getPickedMediaFileURL();
            }
        });

        try {
            return future.get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static List<VASTModel.CompanionAd> getCompanionAds(final String instanceId) {

        Future<List<VASTModel.CompanionAd>> future = tpool.submit(new Callable<List<VASTModel.CompanionAd>>() {
            @Override
            public List<VASTModel.CompanionAd> call() {
                return link.get(instanceId).getVastPlayer().getVastModel()
                        .getCompanionAds();
            }
        });

        try {
            return future.get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static VASTModel getVastModel(final String instanceId) {

        // Returns the whole model fetched on the worker; later reads of it by the caller happen
        // outside the executor.
        Future<VASTModel> future = tpool.submit(new Callable<VASTModel>() {
            @Override
            public VASTModel call() {
                return link.get(instanceId).getVastPlayer().getVastModel();
            }
        });

        try {
            return future.get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void execJS(final String instanceId, final String js) {

        // The Future is discarded, so the caller neither waits for the script nor sees a missing
        // id or an exception from execJS.
        tpool.submit(new Callable<Void>() {
            @Override
            public Void call() {
                link.get(instanceId).execJS(js);
                return null;
            }
        });
    }

    public static void registerTarget(final String instanceId, final O7VideoAdActivityInterface activity) {

        // Asynchronous, but any later call for the same id from this thread runs after the target
        // is registered.
        tpool.submit(new Callable<Void>() {
            @Override
            public Void call() {
                link.get(instanceId).registerTarget(activity);
                return null;
            }
        });
    }

    public static boolean closeUponCompletion(final String instanceId) {

        // The Boolean from the worker is unboxed on return; a failure arrives as RuntimeException,
        // not false.
        Future<Boolean> future = tpool.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return link.get(instanceId).closeUponCompletion();
            }
        });

        try {
            return future.get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static String getClickUrl(final String instanceId) {

        Future<String> future = tpool.submit(new Callable<String>() {
            @Override
            public String call() {
                return link.get(instanceId).getClickUrl();
            }
        });

        try {
            return future.get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static int getFingerprint(final String instanceId) {

        Future<Integer> future = tpool.submit(new Callable<Integer>() {
            @Override
            public Integer call() {
                return link.get(instanceId).getFingerprint();
            }
        });

        try {
            return future.get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static boolean getUseExtendedBarcode(final String instanceId) {

        Future<Boolean> future = tpool.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return link.get(instanceId).getUseExtendedBarcode();
            }
        });

        try {
            return future.get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static boolean isRewarded(final String instanceId) {

        Future<Boolean> future = tpool.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return link.get(instanceId).isRewarded();
            }
        });

        try {
            return future.get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static long getTimestamp(final String instanceId) {

        // The returned Long is unboxed to long for the caller.
        Future<Long> future = tpool.submit(new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                return link.get(instanceId).getTimestamp();
            }
        });

        try {
            return future.get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static int getPayload(final String instanceId) {

        Future<Integer> future = tpool.submit(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return link.get(instanceId).getPayload();
            }
        });

        try {
            return future.get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Blocks until crunn finishes; crunn receives null when the id is unmapped, and its exceptions
     * come back as RuntimeException. Calling any blocking Comm method from inside crunn would wait
     * on the same single thread that is running it.
     */
    public static void submitCall(final String instanceId, final CommRunnable crunn) {

        Future<Void> future = tpool.submit(new Callable<Void>() {
            public Void call() {
                crunn.run(link.get(instanceId));
                return null;
            }
        });

        try {
            future.get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Same as submitCall but returns at once; crunn's failures stay in the discarded Future and
     * never reach the caller.
     */
    public static void submitCallAsync(final String instanceId, final CommRunnable crunn) {
        tpool.submit(new Callable<Void>() {
            public Void call() {
                crunn.run(link.get(instanceId));
                return null;
            }
        });
    }

}
