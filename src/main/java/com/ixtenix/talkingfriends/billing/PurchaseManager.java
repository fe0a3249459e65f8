/*
 * Declares the store-independent purchase API, together with a static Util helper. Util sorts
 * product ids by substring into subscriptions, consumables and permanent items. It verifies a
 * purchase by POSTing it to a receipts service with a signed query string and reports the result
 * through a return code and EventBus events. It also shows and hides one shared progress spinner;
 * that dialog and the disableVerifyIap flag are static and apply process-wide.
 */
package com.ixtenix.talkingfriends.billing;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.util.Pair;
import android.view.Window;
import android.widget.ProgressBar;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.ui.dialog.ImmersiveDialog;
import com.ixtenix.funnetworks.util.Log;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.talkingfriends.event.EventBus;

import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public interface PurchaseManager {

    public static enum PurchaseState {
        PURCHASED, CANCELED, ERROR;

        /**
         * An index outside the enum falls back to CANCELED: valueOf(0) gives PURCHASED, but
         * valueOf(-1) and valueOf(3) give CANCELED.
         */
        public static PurchaseState valueOf(int index) {
            final PurchaseState[] values = values();
            if (index >= 0 && index < values.length) {
                return values[index];
            } else {
                return PurchaseManager.PurchaseState.CANCELED;
            }

        }
    }

    public void checkBillingSupported(List<String> productIds);

    public boolean isBillingAvailable();

    public Pair<Float, String> getPricePair(String itemId);

    public String getPrice(String itemId);

    public void updatePrices(List<String> productIds);

    public boolean buy(String productId);

    public boolean buy(String productId, String developerPayload);

    public void consume(String productId);
    public void consumeDebug();

    public abstract String getStoreName();

    public Set<String> getBoughtIapIds();

    public boolean quitWithCustomAd();

    public List<PurchaseStateChangeData> readAllOrders();

    public class Util {

        /**
         * Once set, this is never cleared, so every later verifyIap call returns 200 with no
         * request and no events.
         */
        private static boolean disableVerifyIap;
        private static Dialog progress;

        /**
         * Anything that no test below matches counts as consumable. "coins_100" gives true and
         * "removeads" gives false. "unlimited" gives false, while "unlimited_lives" gets past that
         * test because of its underscore.
         */
        public static boolean isConsumable(String iapId) {
            if (isSubscription(iapId)) {
                return false;
            }
            // NOTE: If you need more "if", invert this condition to isNot(Consumable)
            if (iapId.contains("infinite")) {
                return false;
            }
            if (iapId.contains("unlock")) {
                return false;
            }
            if (iapId.contains("upgrade")) {
                return false;
            }
            if (iapId.contains("character")) {
                return false;
            }
            if (iapId.contains("double")) {
                return false;
            }
            if (iapId.contains("puzzles")) {
                return false;
            }
            if (iapId.contains("unlimited") && !iapId.contains("_")) {
                return false;
            }
            if (iapId.contains("build")) {
                return false;
            }
            if (iapId.contains("removeads")) {
                return false;
            }

            return true;
        }

        public static boolean isSubscription(String iapId) {
            if (iapId.contains("subscription")) {
                return true;
            }
            return false;
        }

        /**
         * Returns the last HTTP status received, or -1 if no attempt got a readable response.
         * Events are posted to the UI thread only for 200 (-203 with true, then -204 with the
         * product id) and 400 (-203 with false).
         */
        public static int verifyIap(final Activity activity, final EventBus eventBus, String userId, final String iap,
                String purchaseToken, Pair<Float, String> data) {

            if (disableVerifyIap) {
                return 200;
            }

            String appId = activity.getPackageName();

            final long timestamp = System.currentTimeMillis();
            // The signature is SHA-1 over user id, millisecond timestamp and a fixed key string;
            // the same timestamp is sent as t and in the body.
            String signString = userId + timestamp + "RECEIPTS_SECRET_PLACEHOLDER";
            String signature = com.ixtenix.funnetworks.util.Util.SHA1(signString);

            String url = FunNetworks.useDevelServer()
                    ? FunNetworks.devMarkerReplaceUrl("https://apps.example/rest/receipts/v2/users")
                    : "https://apps.example/rest/receipts/v2/users";
            // tZO is the default zone's raw offset in seconds, with daylight saving ignored, so
            // UTC+2 gives 7200. p is the part of the grid URL prefix after its last slash.
            url += "?aId=" + appId + "&u=" + URLEncoder.encode(userId) + "&s=" + signature + "&t=" + timestamp
                    + "&aV=" + URLEncoder.encode(com.ixtenix.funnetworks.util.Util.getVersionName(activity)) + "&lV="
                    + FunNetworks.LIBRARY_VERSION + "&p="
                    + FunNetworks.getGridURLPrefix().substring(FunNetworks.getGridURLPrefix().lastIndexOf("/") + 1) +
                    "&tZO=" + TimeZone.getDefault().getRawOffset() / 1000 +
                    "&lC=" + com.ixtenix.funnetworks.util.Util.getO7LanguageCodeParam();
            url = FunNetworks.replaceApps2Maybe(url, activity);

            Log.d("FunNetworks", "url changed: " + url);

            Map<String, String> headers = new TreeMap<>();
            headers.put("Content-Type", "application/json");

            JSONObject iapData = new JSONObject();
            try {
                iapData.put("id", purchaseToken);
                iapData.put("appId", appId);
                iapData.put("productId", iap);
                iapData.put("timestamp", timestamp);
                // Price and currency are sent only when the caller passes them; the price goes out
                // as the Float's string form, e.g. "0.99".
                if (data != null) {
                    iapData.put("currency", data.second);
                    iapData.put("price", data.first.toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.d(PurchaseManager.class.getSimpleName(), "verifyIap url: " + url + " - body: " + iapData.toString());

            // Retry up to three times while there is no response or the service is unavailable
            int count = 0;
            int responseCode = -1;
            // Retries only while the code is -1 or 503, with at most three attempts. A thrown
            // request or a 503 loops again, while 200, 400 or any other code ends the loop at
            // once.
            while ((responseCode == -1 || responseCode == 503) && count < 3) {
                count++;
                Log.d(PurchaseManager.class.getSimpleName(), "verifyIap try #" + count);
                JSONObject response = null;
                try {
                    response = RESTClient.getJSONObject(url,
                        iapData.toString(),
                        RESTClient.RequestType.POST,
                        FunNetworks.getUserAgent(),
                        new StringBuilder(),
                        false,
                        headers);

                    // A failure here, including a null response or a missing key, is caught below
                    // and leaves responseCode at its previous value, so the loop tries again.
                    responseCode = response.getInt("responseCode");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            Log.d(PurchaseManager.class.getSimpleName(), "verifyIap responseCode: " + responseCode);

            if (responseCode == 200 || responseCode == 400) {
                // These copies exist because the anonymous Runnable cannot capture responseCode,
                // which is reassigned in the loop.
                final boolean verified = responseCode == 200;
                final int code = responseCode;
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        eventBus.fireEvent(-203, verified);
                        if (code == 200) {
                            eventBus.fireEvent(-204, iap);
                        }

                    }
                });
            }

            return responseCode;
        }

        public static void disableVerifyIap() {
            disableVerifyIap = true;
        }

        /**
         * Any earlier dialog is dismissed before being replaced, so repeated calls do not stack
         * spinners; the transparent background leaves only the large ProgressBar visible.
         */
        public static void showProgressBar(final Activity activity) {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (progress != null) {
                        progress.dismiss();
                    }

                    progress = new ImmersiveDialog(activity);
                    progress.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                    ProgressBar pb = new ProgressBar(activity, null,
                            android.R.attr.progressBarStyleLarge);
                    progress.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    progress.setContentView(pb);
                    progress.setOwnerActivity(activity);
                    try {
                        // Failures to show, e.g. when the activity's window is gone, are swallowed
                        // so the caller carries on without a spinner.
                        progress.show();
                    } catch (Exception e) {
                    }

                }
            });
        }

        public static void hideProgressBar(final Activity activity) {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // This returns early when showProgressBar never ran; the field keeps its
                    // dialog after dismissal.
                    if (progress == null) {
                        return;
                    }
                    try {
                        progress.dismiss();
                    } catch (Exception e) {
                    }

                }
            });
        }
    }

}
