package com.ixtenix.funnetworks.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.util.ArrayList;

/**
 * Starts the activities behind links and log mails.
 */
public class ActionUtils {

    private static final String TAG = "ActionUtils";

    /** Authority of the app's FileProvider (manifest) that shares the attached files. */
    static final String FILE_PROVIDER_SUFFIX = ".fileprovider";

    /**
     * Opens a mail draft to {@code to} with the files attached (shared read-only through the app's
     * FileProvider). Without a mail app a dialog with {@code iconRes} (0 = none) says so.
     */
    public static void sendEmailWithFileAttachments(Activity activity, String to, String subject, String body,
            String[] files, int iconRes) {
        ArrayList<Uri> uris = new ArrayList<Uri>();
        if (files != null) {
            String authority = activity.getPackageName() + FILE_PROVIDER_SUFFIX;
            for (String file : files) {
                uris.add(FileProvider.getUriForFile(activity, authority, new File(file)));
            }
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Logger.debug(TAG, "Mailing " + uris.size() + " attachment(s) to " + to);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            new AlertDialog.Builder(activity).setIcon(iconRes).setTitle(subject)
                    .setMessage("No e-mail app is installed to send the logs with.")
                    .setPositiveButton(android.R.string.ok, null).show();
        }
    }

    /**
     * Opens {@code uri} by its scheme: market: in the store, http(s) in the browser,
     * {@code o7msg:<number>?body=<text>} as a text message draft, anything else with ACTION_VIEW.
     *
     * @param callback    may set flags or extras on the intent before it starts (or null)
     * @param options     activity options for the start (or null)
     * @param requestCode 0 or more to start for a result, -1 for none
     * @return how the uri was opened
     */
    public static ActionOpenType openByUri(Activity activity, Uri uri, IntentCallback callback, Bundle options,
            int requestCode) {
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
        ActionOpenType type;
        Intent intent;
        if (scheme.equals("o7msg")) {
            type = ActionOpenType.O7MSG;
            String ssp = uri.getEncodedSchemeSpecificPart().replaceFirst("^//", "");
            int q = ssp.indexOf('?');
            intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + (q < 0 ? ssp : ssp.substring(0, q))));
            if (q >= 0) {
                intent.putExtra("sms_body", Uri.parse("o7msg://m" + ssp.substring(q)).getQueryParameter("body"));
            }
        } else {
            type = scheme.equals("market") ? ActionOpenType.MARKET
                    : scheme.equals("http") || scheme.equals("https") ? ActionOpenType.WEB : ActionOpenType.OTHER;
            intent = new Intent(Intent.ACTION_VIEW, uri);
        }
        if (callback != null) {
            callback.setProperties(intent);
        }
        Logger.debug(TAG, "Opening " + uri + " as " + type);
        activity.startActivityForResult(intent, requestCode, options);
        return type;
    }
}
