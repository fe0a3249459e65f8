/*
 * Sends caught, non-fatal throwables through a TopExceptionHandler. setContext and
 * setTopExceptionHandler must both be called first, and both are held weakly, so a post is
 * silently dropped if either was never set or has been collected. The public overloads build a
 * text report of optional key/value data plus the handler's stack trace and wrap its lines in an
 * ErrorObject. The private overload then uses shared preferences and AppConfig.RC to decide
 * whether to send it as "non_fatal".
 */
package com.ixtenix.funnetworks.exceptions;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixtenix.funnetworks.AppConfig;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class NonFatalReporting {

    private static WeakReference<Context> mContext;
    private static WeakReference<TopExceptionHandler> mTopExceptionHandler;

    private static Context getContext() {
        if (mContext != null) {
            return mContext.get();
        }
        return null;
    }

    public static void setContext(Context context) {
        NonFatalReporting.mContext = new WeakReference<Context>(context);
    }

    private static TopExceptionHandler getTopExceptionHandler() {
        if (mTopExceptionHandler != null) {
            return mTopExceptionHandler.get();
        }
        return null;
    }

    public static void setTopExceptionHandler(
            TopExceptionHandler topExceptionHandler) {
        NonFatalReporting.mTopExceptionHandler = new WeakReference<TopExceptionHandler>(topExceptionHandler);
    }

    public static void postNonFatalException(Throwable thrown) {
        postNonFatalException(thrown, null);
    }

    public static void postNonFatalException(Throwable thrown,
            HashMap<String, String> additionalData) {

        TopExceptionHandler topExceptionHandler = getTopExceptionHandler();
        Context context = getContext();
        if (topExceptionHandler == null || context == null) {
            return;
        }
        StringBuilder exceptionMessageBuilder = new StringBuilder();
        // HashMap order is unspecified, so entries appear in no fixed order, each as "key: value,"
        // on its own line; a blank line separates them from the trace.
        if (additionalData != null) {
            for (Map.Entry<String, String> entry : additionalData.entrySet()) {
                exceptionMessageBuilder.append(entry.getKey());
                exceptionMessageBuilder.append(": ");
                exceptionMessageBuilder.append(entry.getValue());
                exceptionMessageBuilder.append(",\n");
            }
            exceptionMessageBuilder.append("\n");
        }
        exceptionMessageBuilder.append(topExceptionHandler.getStackTraceAsString(true, thrown));

        String exceptionString = exceptionMessageBuilder.toString();
        // Splitting on "\r?\n" gives ErrorObject one string per line for both Unix and CRLF
        // breaks.
        String[] lines = exceptionString.split("\\r?\\n");

        ErrorObject errorObject = new ErrorObject(context, lines, topExceptionHandler.appId, topExceptionHandler.pid);

        postNonFatalException(errorObject);

    }

    private static void postNonFatalException(ErrorObject errorObject) {
        // Context is fetched again because the weak reference may have been cleared since the
        // caller checked it.
        Context context = getContext();
        if (context != null) {

            SharedPreferences sp = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
            // A missing "nFTE" key counts as "true", so reporting stays on until the preference
            // holds another value.
            String nFTEBoolean = sp.getString("nFTE", "true");

            // Non-RC builds always send; RC builds only when enabled in prefs
            if (nFTEBoolean.equals("true") || !AppConfig.RC) {
                if (getTopExceptionHandler() != null) {
                    getTopExceptionHandler().sendStackTrace(errorObject, "non_fatal");
                }
            }
        }
    }
}
