/*
 * Registers and unregisters this device for push with a backend, then turns incoming push payloads
 * into system notifications, broadcasts and analytics events. register and unregister pick one
 * path in turn: an installed PushRegistrationOverride, then the FCM token when the ADM class
 * cannot be loaded, otherwise ADM. The FCM path leads to onRegistered or onUnregistered, which
 * send the backend request on a worker thread and report back through the EventBus, the observer
 * and the stored subscription flag. onMessage writes the static channelId and channelSound before
 * checkNewNotificationChannel and createNotificationChannel read them, so those two depend on
 * running after it. One shared progress dialog is shown by the register calls and hidden once the
 * request ends or fails.
 */
package com.ixtenix.funnetworks.push;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.view.Window;
import android.widget.ProgressBar;

import com.amazon.device.messaging.ADM;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.R;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;
import com.ixtenix.funnetworks.signature.Signature;
import com.ixtenix.funnetworks.signature.SignatureType;
import com.ixtenix.funnetworks.ui.dialog.ImmersiveDialog;
import com.ixtenix.funnetworks.util.Log;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.MyHttpResponse;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.funnetworks.util.Util;
import com.google.gson.JsonObject;
import com.ixtenix.talkingfriends.event.EventBus;

import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.util.StringUtils;

/**
 * Holds only static members, so the observer, override, channel fields and progress dialog are
 * shared by every caller in the process.
 */
public class PushHandler {

    public static final String TAG = PushHandler.class.getName();

    public final static String DEFAULT_CHANNEL = "default";
    /**
     * Base notification id; non-like messages post under this value plus their group number.
     */
    public static final int NOTIFICATION_ID = 1232;
    public static final String EXPANDED_NOTIFICATIONS = "expandedNotifications";
    /**
     * Overwritten by each onMessage call and read later by the channel helpers, so it holds the
     * channel of the message being built.
     */
    public static String channelId = "";
    /**
     * Null means the payload had no "sound" key; createNotificationChannel may then replace it
     * with its own default name.
     */
    public static String channelSound;
    /**
     * When set, replaces the context package name in the backend query parameters; it is also
     * saved to and restored from preferences along with the other request parameters.
     */
    private static String mPackageNameOverride;
    private static PushRegistrationObserver pushObserver;
    private static PushRegistrationOverride pushRegOverride;
    /**
     * The single dialog that hideProgressBar dismisses; it is not reset after dismissal.
     */
    private static Dialog progress;

    public static void setPackageNameOverride(String packageName) {
        mPackageNameOverride = packageName;
    }

    /**
     * Used only to build the query parameters in sendPushRequest; the notification code uses
     * context.getPackageName() directly.
     */
    private static String getPackageName(Context context) {
        return mPackageNameOverride != null ? mPackageNameOverride : context.getPackageName();
    }

    public static void registerObserver(PushRegistrationObserver observer) {
        pushObserver = observer;
    }

    public static void unregisterObserver() {
        pushObserver = null;
    }

    public static void setPushRegOverride(PushRegistrationOverride pushRegOverride) {
        PushHandler.pushRegOverride = pushRegOverride;
    }

    public static void register(Activity activity) {
         register(activity, false);
    }

    public static void unregister(Activity activity) {
        unregister(activity, false);
    }

    /**
     * Progress is shown only when showProgress is true; on success it is hidden by the worker
     * thread in onRegistered, and on an exception in the branches below it is hidden here.
     */
    public static void register(Activity activity, boolean showProgress) {
        //Support for FCM
        O7FirebaseMessagingService mFcmService = new O7FirebaseMessagingService();
        // Runs before any branch, so the FCM subscribe flag is set to true even when the override
        // or ADM path handles registration.
        mFcmService.setUserSubscribeStatus(activity, true);
        String token = mFcmService.getToken(activity);
        //End support for FCM
        if (pushRegOverride != null) {
            try {
                if (showProgress) {
                    showProgressBar(activity);
                }
                pushRegOverride.register(activity);
            } catch (Exception e) {
                e.printStackTrace();
                if (showProgress) {
                    hideProgressBar();
                }
            }
        } else {
            // Saves the request parameters so onRegistered can restore them if the static request
            // info has been lost before it runs.
            saveRequestParametersToSharedPreferences(activity);

            if (!isADMAvailable()) {
                // With no FCM token nothing is sent and no progress dialog appears.
                if (token != null) {
                    try {
                        if (showProgress) {
                            showProgressBar(activity);
                        }
                        // The token is prefixed with its source, e.g. token "abc" is sent as
                        // "FCM|abc".
                        onRegistered(activity, "FCM|" + token);
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (showProgress) {
                            hideProgressBar();
                        }
                    }
                }
            } else {
                try {
                    if (showProgress) {
                        showProgressBar(activity);
                    }
                    ADM admInstance = new ADM(activity);
                    // Starts ADM registration; this method does not call onRegistered itself on
                    // this path.
                    admInstance.startRegister();
                } catch (Exception e) {
                    e.printStackTrace();
                    if (showProgress) {
                        hideProgressBar();
                    }
                }
            }
        }
    }

    /**
     * Mirrors register but sets the FCM subscribe flag to false, does not save request parameters,
     * and on the FCM path runs even when the token is null.
     */
    public static void unregister(Activity activity, boolean showProgress) {
        //Support for FCM
        O7FirebaseMessagingService mFcmService = new O7FirebaseMessagingService();
        mFcmService.setUserSubscribeStatus(activity, false);
        String token = mFcmService.getToken(activity);
        //End support for FCM
        if (pushRegOverride != null) {
            try {
                if (showProgress) {
                    showProgressBar(activity);
                }
                pushRegOverride.unregister(activity);
            } catch (Exception e) {
                e.printStackTrace();
                if (showProgress) {
                    hideProgressBar();
                }
            }
        } else {
            if (!isADMAvailable()) {
                try {
                    if (showProgress) {
                        showProgressBar(activity);
                    }
                    // onUnregistered ignores the id it receives, so the token value has no effect
                    // on the DELETE request.
                    onUnregistered(activity, "FCM|" + token);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (showProgress) {
                        hideProgressBar();
                    }
                }
            } else {
                try {
                    if (showProgress) {
                        showProgressBar(activity);
                    }
                    ADM admInstance = new ADM(activity);
                    admInstance.startUnregister();
                } catch (Exception e) {
                    e.printStackTrace();
                    if (showProgress) {
                        hideProgressBar();
                    }
                }
            }
        }
    }

    /**
     * Reports whether the ADM class can be loaded by name.
     */
    public static boolean isADMAvailable() {
        boolean admAvailable = false;

        try {
            Class.forName("com.amazon.device.messaging.ADM");
            admAvailable = true;
        } catch (Exception ex) {
            admAvailable = false;
        }

        return admAvailable;
    }

    /**
     * Sends the id to the backend as JSON on a new thread; success fires event -900, sets the
     * subscription flag and informs the observer.
     */
    public static void onRegistered(final Context context, final String registrationId) {
        Log.d(TAG, "Push registration!");

        // Must come before the request, because sendPushRequest reads the user agent and common
        // query parameters from the static FunNetworks state.
        applyRequestParametersFromSharedPreferencesMaybe(context);

        String body = null;

        try {
            JSONObject json = new JSONObject();
            // For id "FCM|abc" the body becomes {"pushToken":"FCM|abc"}; if building it fails, the
            // body stays null and the request goes out without one.
            json.put("pushToken", registrationId);

            body = json.toString();
        } catch (JSONException e) {
            Logger.error(TAG, "Cannot create JSONObject", e);
        }

        final String finalBody = body;

        // Network work stays off the caller's thread; only the event firing and the dialog hiding
        // are posted back to the main thread.
        new Thread() {
            @Override
            public void run() {
                boolean registered = sendPushRequest(context, finalBody, RESTClient.RequestType.POST);
                if (registered) {
                    Logger.debug(TAG, "Push successfully registered on backend");
                    Util.postOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            EventBus.getInstance().fireEvent(-900);
                        }
                    });
                    FunNetworks.setIsSubscribedToPush(context, true);
                    if (pushObserver != null) {
                        // Called from the worker thread, not the main thread.
                        pushObserver.onRegistered(registrationId);
                    }
                }

                // Runs whether or not the request succeeded, so the dialog is hidden after every
                // attempt.
                Util.postOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgressBar();
                    }
                });
            }
        }.start();
    }

    public static void onUnregistered(final Context context, final String registrationId) {
        Log.d(TAG, "Push unregistration!");

        new Thread() {
            @Override
            public void run() {
                // Uses DELETE with no body; the backend knows which device from the query
                // parameters that sendPushRequest appends.
                boolean unregistered = sendPushRequest(context, null, RESTClient.RequestType.DELETE);
                if (unregistered) {
                    Logger.debug(TAG, "Push successfully unregistered on backend");
                    Util.postOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            EventBus.getInstance().fireEvent(-901);
                        }
                    });
                    FunNetworks.setIsSubscribedToPush(context, false);
                    if (pushObserver != null) {
                        pushObserver.onUnregistered();
                    }
                }

                Util.postOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgressBar();
                    }
                });
            }
        }.start();
    }

    /**
     * Hides the progress dialog on the calling thread, unlike onRegistered, which posts that step
     * to the main thread.
     */
    public static void onError(Context context, String errorId) {
        Logger.warning(TAG, "Push registration error, unable to Register: " + errorId);
        if (pushObserver != null) {
            pushObserver.onError(errorId);
        }
        hideProgressBar();
    }

    /**
     * Builds and posts a notification from the payload extras, then sends a local broadcast and an
     * analytics event; it returns early with nothing shown when a required piece is missing.
     */
    public static void onMessage(final Context context, final Intent intent) {
        Log.d(TAG, "Push message!");
        //FCM support
        O7FirebaseMessagingService mFcmService = new O7FirebaseMessagingService();
        // Both the FCM subscribe flag and the FunNetworks subscription flag must be true;
        // otherwise the message is dropped silently.
        boolean userSubscribedStatus = mFcmService.getUserSubscribeStatus(context);
        if (!userSubscribedStatus) {
            return;
        }

        if (!FunNetworks.getIsSubscribedToPush(context)) {
            return;
        }

        Bundle b = intent.getExtras();

        if (b == null) {
            Log.w(TAG, "No extras");
            return;
        }

        // "short" is required and becomes the ticker text.
        String smsText = b.getString("short");
        if (smsText == null) {
            Log.w(TAG, "No 'short' string");
            return;
        }

        String smsTitle = b.getString("title");
        // A missing or empty title falls back to the app name resource.
        if (smsTitle == null || smsTitle.equals("")) {
            smsTitle = context.getString(R.string.app_name);
        }

        String smsUrl = b.getString("url");

        // "long" is also required; it becomes the content text and the expanded text.
        String smsLongText = b.getString("long");
        if (smsLongText == null) {
            Log.w(TAG, "No 'long' string");
            return;
        }

        // A "group" value that is not a number, e.g. "abc", falls back to 0, which means
        // ungrouped.
        int smsGroup = 0;
        if (b.containsKey("group")) {
            try {
                smsGroup = Integer.parseInt(b.getString("group"));
            } catch (Exception e) {
                smsGroup = 0;
            }
        }

        long now = System.currentTimeMillis();

        //Notification channel ID
        if (b.containsKey("channelID")) {
            // Stored in the static field so checkNewNotificationChannel and the Builder below use
            // this message's channel.
            channelId = b.getString("channelID");
        } else {
            channelId = DEFAULT_CHANNEL;
        }
        //Notification channel's sound, default value - tf_notification
        if (b.containsKey("sound")) {
            channelSound = b.getString("sound");
        } else {
            channelSound = null;
        }

        Intent smsIntent = null;
        // With a "url", tapping opens that URI and the intent carries none of the payload extras;
        // without one, the app's launcher intent is used.
        if (smsUrl != null) {
            Uri uri = Uri.parse(smsUrl);
            smsIntent = new Intent(Intent.ACTION_VIEW, uri);
        } else {
            // Use launcher activity
            PackageManager pm = context.getPackageManager();
            smsIntent = pm.getLaunchIntentForPackage(context.getPackageName());

            if (smsIntent == null) {
                Log.e(TAG, "Cannot find launcher activity class");
                return;
            }

            // The post time goes in as a long, so the launched activity can tell the intent came
            // from a notification and when.
            smsIntent.putExtra("launchedViaNotification", now);

            if (b.containsKey("pnd")) {
                smsIntent.putExtra("pnd", b.getString("pnd"));
            }

            if (b.containsKey("action")) {
                smsIntent.putExtra("action", b.getString("action"));
                smsIntent.putExtra("actionTs", now);
            }

            if (b.containsKey("socialId")) {
                smsIntent.putExtra("socialId", b.getString("socialId"));
            }

            if (b.containsKey("pushType")) {
                smsIntent.putExtra("pushType", b.getString("pushType"));
            }

            if (b.containsKey("social")) {
                smsIntent.putExtra("social", "true");
            }

            if (b.containsKey("messages")) {
                smsIntent.putExtra("messages", "true");
            }

            if (b.containsKey("reminder")) {
                smsIntent.putExtra("reminder", "true");
            }

            if (b.containsKey("altId")) {
                smsIntent.putExtra("altId", b.getString("altId"));
            }

            if (b.containsKey("button1")) {
                smsIntent.putExtra("button1", b.getString("button1"));
            }

            if (b.containsKey("button2")) {
                smsIntent.putExtra("button2", b.getString("button2"));
            }
            if (b.containsKey("fE")) {
                smsIntent.putExtra("fE", b.getString("fE"));
            }

            if (b.containsKey("mID")) {
                smsIntent.putExtra("mID", b.getString("mID"));
            }

            // Copies every payload entry last, so for a key also put above, such as "social", the
            // intent carries the payload's own value.
            smsIntent.putExtras(b);
        }

        int targetSdk = context.getApplicationInfo().targetSdkVersion;
        //Set default icons
        int iconId = R.drawable.icon;
        int iconDefault = R.drawable.icon;


        if (b.containsKey("icon") && b.getString("icon") != null) {
            // Looks up the "icon" value as a drawable name in the app; a return of 0 means no such
            // resource, so the defaults stay.
            int icon = context.getResources().getIdentifier(b.getString("icon"), "drawable", context.getPackageName());
            if (icon != 0) {
                iconId = icon;
                iconDefault = icon;
            }
            // An "_n" variant, e.g. "gift_n" for "gift", replaces only the pre-Lollipop icon.
            icon = context.getResources().getIdentifier(b.getString("icon") + "_n", "drawable", context.getPackageName());
            if (icon != 0) {
                iconDefault = icon;
            }
        }

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Create a PendingIntent to be triggered when the notification is selected
        int reqCode = (int) (System.currentTimeMillis() & 0xfffffffL);
        // The request code is the current time masked to its low 28 bits, so it fits a
        // non-negative int and usually differs between messages; FLAG_ONE_SHOT lets the intent
        // fire once.
        PendingIntent contentIntent = PendingIntent.getActivity(context, reqCode, smsIntent, PendingIntent.FLAG_ONE_SHOT);

        // Create an instance of the Notification.Builder class
        NotificationCompat.Builder builder = null;

        // Decided by the app's target SDK, not the device version; channel failure drops the
        // message before anything is posted.
        if (targetSdk >= Build.VERSION_CODES.O) {
            try {
                checkNewNotificationChannel(nm, context);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            builder = new NotificationCompat.Builder(context, channelId);
        } else {
            builder = new NotificationCompat.Builder(context);
        }

        // Set the notification's smallIcon
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(iconId);
        } else {
            builder.setSmallIcon(iconDefault);
        }

        // Set the notification's smallTicker
        builder.setTicker(smsText);

        // Set the notification's "when" time
        builder.setWhen(now);

        // Set the notification's device behavior
        builder.setDefaults(0 | NotificationCompat.DEFAULT_LIGHTS);

        // Set whether the notification is outo-canceled
        builder.setAutoCancel(true);

        // Set whether the notification is public
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        //Set notification color
        if (context.getResources().getColor(R.color.lollipop_notification_color) != Color.parseColor("#000000")) {
            // Sets an accent color only when the color resource is not black.
            builder.setColor(context.getResources().getColor(R.color.lollipop_notification_color));
        }

        // Set sound
        if (b.containsKey("sound")) {
            if (b.getString("sound") != null && !b.getString("sound").equals("true")) {
                builder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + b.getString("sound").replace(".wav", "")));
            } else {
                builder.setDefaults(Notification.DEFAULT_SOUND | NotificationCompat.DEFAULT_LIGHTS);
            }
        }

        // Set the pending intent to be initiated when the user touches the notification
        builder.setContentIntent(contentIntent);

        // Set the content title, content and large icon (next to textview)
        builder.setContentTitle(smsTitle);
        builder.setContentText(smsLongText);

        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), iconId));
        }

        // For grouped messages the expanded text includes up to ten lines of earlier text from the
        // same group.
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(storeExpandedNotification(context, smsLongText, smsGroup)));

        //Support fot button actions
        for (int i = 1; i <= 2; i++) {
            // Up to two buttons, labeled by "button1" and "button2"; a missing label skips that
            // button.
            String smsButton = b.getString("button" + i);

            if (smsButton != null) {
                int icon = 0;
                int iconLarge = 0;

                if (b.getString("icon" + i) != null) {
                    icon = context.getResources().getIdentifier(b.getString("icon" + i), "drawable", context.getPackageName());
                    // The same icon name is also looked up among the platform's own drawables, as
                    // a fallback for when the app has no match.
                    iconLarge = context.getResources().getIdentifier(b.getString("icon" + i), "drawable", "android");
                }

                // Each button copies the tap intent and can add its own "notification_action" from
                // "action1" or "action2".
                Intent notificationIntent = new Intent(smsIntent);

                if (b.getString("action" + i) != null) {
                    notificationIntent.putExtra("notification_action", b.getString("action" + i));
                }

                if (icon != 0) {
                    // An app drawable takes priority over the platform drawable of the same name.
                    iconLarge = icon;
                }

                int requestCode = (int) (System.currentTimeMillis() & 0xfffffffL);
                // Each button gets its own time-based request code, so its PendingIntent is kept
                // apart from the main tap intent.
                PendingIntent pi = PendingIntent.getActivity(context, requestCode, notificationIntent, PendingIntent.FLAG_ONE_SHOT);

                // API <20, <5.0.0
                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
                    // Versions below KITKAT_WATCH use the older addAction overload; later versions
                    // use an Action built with Action.Builder.
                    builder.addAction(iconLarge, smsButton, pi);
                } else {
                    NotificationCompat.Action action = new NotificationCompat.Action.Builder(iconLarge, smsButton, pi).build();
                    builder.addAction(action);
                }
            }
        }

        Notification notification = builder.build();

        // Put in notification area together with an ID to be able to update the notification
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;

        if (!b.containsKey("like")) {
            // Each group reuses one id, so a new message replaces the previous one, e.g. group 5
            // posts as 1237 and group 0 as 1232.
            smsGroup += NOTIFICATION_ID;
            nm.notify(smsGroup, notification);
        } else {
            // Like messages use a time-derived id instead of the group id, so each one posts under
            // its own id rather than a fixed one.
            int notificationId = (int) System.currentTimeMillis();

            nm.notify(notificationId, notification);
        }

        // A reward message counts as rewarded only when none of "brush", "like" or "swamp" is also
        // present.
        if(b.containsKey("reward") && !b.containsKey("brush") && !b.containsKey("like") && !b.containsKey("swamp")) {
            storeNotification(context, "gotNotification");

            // The broadcast carries the original intent's extras under the action
            // "<package>.REWARDEDPUSH".
            Intent localIntent = new Intent(context.getPackageName() + ".REWARDEDPUSH");
            localIntent.putExtras(intent);
            context.sendBroadcast(localIntent);
            Log.d(TAG, "Sending broadcast " + context.getPackageName() + ".REWARDEDPUSH");
        } else {
            // Only the first matching key sets its flag, in the order brush, like, swamp; the
            // broadcast below is sent either way.
            if (b.containsKey("brush")) {
                storeNotification(context, "gotBrushNotification");
            } else if (b.containsKey("like")) {
                storeNotification(context, "gotLikeNotification");
            }else if(b.containsKey("swamp")){
                storeNotification(context, "swamp", b.getString("swamp"));
            }

            Intent localIntent = new Intent(context.getPackageName() + ".PUSH");
            localIntent.putExtras(intent);
            context.sendBroadcast(localIntent);
            Log.d(TAG, "Sending broadcast " + context.getPackageName() + ".PUSH");

        }

        BigQueryEvent.Builder bq;
        boolean isAppInForeground = false;
        boolean forceEnable = false;

        if (b.containsKey("reminder")) {
            // Reminder messages log a "notification"/"send" event with "altId" as P2; the custom
            // data and the foreground check happen only in the other branch.
            bq = new BigQueryEvent.Builder("notification", "send");
            bq.setP1("ordinary");
            bq.setP2(b.getString("altId"));
            if (!b.containsKey("reminder")) {
                bq.setP4(1L);
            }
        } else {
            // All other messages log "notification-remote"/"show", taking P1 from "pnd" and P2
            // from "mID" when present.
            bq = new BigQueryEvent.Builder("notification-remote", "show");
            if (b.containsKey("pnd")) {
                bq.setP1(b.getString("pnd"));
            }

            if (b.containsKey("mID")) {
                bq.setP2(b.getString("mID"));
            }

            // Only in this branch can isAppInForeground become true, so the EventBus hand-off
            // below never happens for reminders.
            if (Util.isAppInForeground(context)) {
                bq.setP5("app-active");
                isAppInForeground = true;
            }

            if (b.containsKey("fE")) {
                // "fE" is parsed with Boolean.parseBoolean, so any value other than a
                // case-insensitive "true" gives false.
                forceEnable = Boolean.parseBoolean(b.getString("fE"));
            }

            JsonObject my_custom_data = new JsonObject();
            // Every non-null payload entry goes into the custom data as a string, using its
            // toString value.
            for (String key : b.keySet()) {
                Object value = b.get(key);
                if (value != null) {
                    my_custom_data.addProperty(key, value.toString());
                }
            }
            bq.setCustomData(my_custom_data.toString());
        }
        // P3 is set to 1 when either button key exists, in both branches.
        if (b.containsKey("button1") || b.containsKey("button2")) {
            bq.setP3(1L);
        }

        // When the app is in the foreground and "fE" is true, the unbuilt event goes to the main
        // thread as event -902 instead of the analytics queue.
        if (isAppInForeground && forceEnable) {
        	final BigQueryEvent.Builder bqEventSend = bq;
        	Util.postOnMainThread(new Runnable() {
                public void run() {
                    EventBus.getInstance().fireEvent(-902, bqEventSend);
                }
            });
        } else {
            BQEventQueue.logEvent(context, bq.build(context));
        }
    }

    private static void storeNotification(Context context, String key) {
        storeNotification(context, key, null);
    }

    /**
     * Sets a boolean flag named by key in the "prefs" store; brush also records a timestamp, and
     * swamp stores the given value under the same key.
     */
    private static void storeNotification(Context context, String key, String value) {
        SharedPreferences sharedPref = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(key, true);
        if(key.equals("gotBrushNotification") ) {
            editor.putLong("gotBrushNotificationTS", System.currentTimeMillis());
        }else if(key.equals("swamp")){
            // Writing a string under the same key replaces the boolean written above, so "swamp"
            // ends up holding the value.
            editor.putString(key,value);
        }
        editor.apply();
    }

    /**
     * Keeps a per-group history of long texts, newest first, and returns the text to show.
     */
    private static String storeExpandedNotification(Context context, CharSequence smsLongText, int smsGroup) {
        String stringLongText = "" + smsLongText;

        // Group 0 is neither stored nor combined, so ungrouped messages show only their own text.
        if (smsGroup == 0) {
            return  stringLongText;
        }

        SharedPreferences sharedPref = context.getSharedPreferences(EXPANDED_NOTIFICATIONS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        String key = ""+smsGroup;
        if (sharedPref.contains(key)) {
            // New text goes in front, e.g. stored "b\na" plus new "c" becomes "c\nb\na".
            stringLongText = smsLongText + "\n" + sharedPref.getString(key, "");
        }

        // The full history is written back before trimming, so the stored value keeps every line.
        editor.putString(key, stringLongText);
        editor.apply();

        // Lines are counted by newline, so one multi-line message uses several of the ten slots.
        String[] stringList = stringLongText.split("\n");
        if (stringList.length > 10) {
            String stringForReduce = "";
            for (int i = 0; i < 10; i++) {
                stringForReduce += stringList[i] + "\n";
            }
            // Drops the trailing newline added by the loop; with 12 lines the result is the newest
            // 10.
            stringLongText = stringForReduce.substring(0, stringForReduce.length() - 1);
        }

        return stringLongText;
    }

    /**
     * Clears every group history at once.
     */
    public static void clearExpandedNotifications(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(EXPANDED_NOTIFICATIONS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.clear();
        editor.apply();
    }

    private static void showProgressBar(final Activity activity) {
        // When offline no dialog is created, and progress keeps any earlier dialog.
        if (!Util.isOnline(activity)) {
            return;
        }

        progress = new ImmersiveDialog(activity);
        // ColorDrawable(0) is fully transparent, so only the spinner is visible.
        progress.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        ProgressBar progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleLarge);

        // Comes before setContentView, because a Dialog accepts window features only before its
        // content is set.
        progress.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progress.setContentView(progressBar);
        progress.setOwnerActivity(activity);
        try {
            progress.show();
        } catch (Exception e) {
            // Ignore it.
        }
    }

    private static void hideProgressBar() {
        // Does nothing when no dialog has ever been created; dismissal errors are ignored.
        if (progress == null) {
            return;
        }

        try {
            progress.dismiss();
        } catch (Exception e) {
            // Ignore it.
        }
    }

    /**
     * Sends the request and returns true only when the HTTP status is 200 and the JSON body has
     * "responseCode" 204; e.g. status 200 with {"responseCode":200} gives false.
     */
    private static boolean sendPushRequest(Context context, String element, RESTClient.RequestType type) {
        boolean registered = false;
        int intResponseCode = -1;
        MyHttpResponse response = null;

        SharedPreferences sharedPref = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // The base URL comes from the stored "pnp" value, or an empty string if none is stored,
        // then passes through the devel and apps2 rewrites.
        String baseUrl = sharedPref.getString("pnp", "");
        if (FunNetworks.useDevelServer()) {
            baseUrl = FunNetworks.devMarkerReplaceUrl(baseUrl);
        }
        baseUrl = FunNetworks.replaceApps2Maybe(baseUrl, context);

        // The query parameters carry a push signature and the possibly overridden package name.
        String queryParams = RESTClient.getCommonQueryParams(context, Signature.getSignatureMagic(SignatureType.PUSH_NOTIFICATION, context), getPackageName(context));
        String url = baseUrl + queryParams;
        Logger.debug(TAG, "push request url = " + url);

        Map<String, String> headers = new TreeMap<String, String>();
        headers.put("Content-Type", "application/json");

        try {
            response = RESTClient.getResponse(url, element, type, FunNetworks.getUserAgent(), new StringBuilder(), null, headers);

            InputStream is = response.getResponse();
            String contentEncoding = response.getHeaderContentEncoding();

            // Wraps the stream when the server reports gzip encoding, so the JSON can be read as
            // text.
            if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
                is = new GZIPInputStream(is);
            }

            String textResponse = Util.textStreamAsString(is);
            JSONObject jsonResponse = new JSONObject(textResponse);

            // Without this key the code stays at -1, which counts as failure.
            if (jsonResponse.has("responseCode")) {
                intResponseCode = jsonResponse.getInt("responseCode");
            }
        } catch (Exception e) {
            Logger.error(TAG, "Cannot register/unregister Push on backend", e);
            Logger.error(TAG, "Check signature magic (file 'assets/signature.json')", e);
        } finally {
            if (response != null) {
                response.closeConnection();
            }
        }

        // Checked after the connection is closed; if reading or parsing failed, the code is still
        // -1 and the result is false.
        if (response != null) {
            if (response.getResponseCode() == 200) {
                if (intResponseCode == 204) {
                    registered = true;
                }
            }
        }

        return registered;
    }

    /**
     * Creates the channel for the current channelId only when the system has none under that id;
     * an existing channel is left as it is.
     */
    private static void checkNewNotificationChannel(NotificationManager mNotificationManager, Context context) {

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel mChannel = mNotificationManager.getNotificationChannel(channelId);

            if (mChannel == null) {
                mChannel = createNotificationChannel(context);
                mNotificationManager.createNotificationChannel(mChannel);
            }
        }
    }

    /**
     * Builds the channel from the static fields, so its sound and importance come from the message
     * that first used this id.
     */
    private static NotificationChannel createNotificationChannel(Context context) {
        NotificationChannel mChannel = null;

        // The display name comes from the id, e.g. "daily_reward" becomes "Daily reward"; only the
        // first letter is capitalized.
        String channelNameWithSpaces = channelId.replaceAll("_", " ");
        String channelName = StringUtils.capitalize(channelNameWithSpaces);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        	// A payload sound gives default importance; with no sound the channel gets low
        	// importance and the "tf_notification" sound.
        	if(channelSound!=null){
                mChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            }else{
                // Also writes the shared static, so the chosen default stays in channelSound after
                // this call.
                channelSound = "tf_notification";
                mChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
            }
            // Uses the same raw-resource URI form as the Builder sound, with ".wav" removed.
            mChannel.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + channelSound.replace(".wav", "")),
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build());
            mChannel.enableLights(true);
            mChannel.setLightColor(context.getResources().getColor(R.color.lollipop_notification_color));
            mChannel.enableVibration(false);
        }

        return mChannel;
    }

    /*
     * Stores the FunNetworks request parameters so they can be restored if the app gets killed.
     */
    private static void saveRequestParametersToSharedPreferences(Context context) {
        context.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
        .putString("spRequestUserAgent", FunNetworks.getUserAgent())
        .putString("spRequestUid", FunNetworks.getUDID())
        .putString("spRequestGridUrlPrefix", FunNetworks.getGridURLPrefix())
        .putString("spRequestAccountId", FunNetworks.getAccountId())
        .putString("spRequestPackageNameOverride", mPackageNameOverride)
        .apply();
    }

    /*
     * Check if the application was killed. If true, restore FunNetworks info from SharedPreferences.
     */
    private static void applyRequestParametersFromSharedPreferencesMaybe(Context context) {
        // The application was (probably) restarted and we need to restore the FunNetworks info.
        if (FunNetworks.getUserAgent() == null && FunNetworks.getUDID() == null && FunNetworks.getGridURLPrefix() == null) {
            // Restores only when all three values are null; missing entries become empty strings,
            // and the package override becomes null.
            final SharedPreferences pref = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);

            FunNetworks.setUserAgent(pref.getString("spRequestUserAgent", ""));
            FunNetworks.setUID(context, pref.getString("spRequestUid", ""));
            FunNetworks.setGridURLPrefix(pref.getString("spRequestGridUrlPrefix", ""));
            FunNetworks.setAccountId(pref.getString("spRequestAccountId", ""));
            // Restoring the override here keeps the package name in the request the same as the
            // one saved at registration.
            mPackageNameOverride = pref.getString("spRequestPackageNameOverride", null);
            return;
        }
        Logger.debug(TAG, "App was not killed, not restoring the FunNetworks info.");
    }
}
