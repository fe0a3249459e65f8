/*
 * Prepares a full-screen Activity window on Android 9 (API 28) and later so content can extend
 * into the display cutout, then reads the cutout's bounding rectangles and serialises them as
 * JSON. The calls have an order: enableNotchDisplayMode runs before the content view is created,
 * initNotchOnAttachedToWindow runs once the decor view is attached, and only then can getNotchInfo
 * return anything but an empty array. The rectangles live in one static field shared by the whole
 * process.
 */
package com.ixtenix.funnetworks.ui;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.ixtenix.funnetworks.util.Log;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotchHelper
{

    private static final String TAG = "NotchHelper";
    /**
     * Set only by initNotchOnAttachedToWindow; stays null until a cutout is found, and a later
     * call without a cutout leaves the earlier value in place.
     */
    private static List<Rect> notchRects;

    /**
     * Protected, so all members are reached statically, while subclasses can still be declared.
     */
    protected NotchHelper()
    {
    }

    /*
    This method should be called in the game Activity as soon as possible, best from onCreate().
    It calls activity.requestWindowFeature(FEATURE_NO_TITLE), which must happen before the window content is created.
     */
    public static void enableNotchDisplayMode(Activity activity)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            // SHORT_EDGES lets the window lay out into the cutout on the screen's short edges
            // instead of being letterboxed below it.
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            activity.getWindow().setAttributes(lp);
            // Runs after the cutout mode is set, so the hidden status and navigation bars free the
            // whole screen including the cutout area.
            enableFullScreenMode(activity);

            Log.i(TAG, "Notch display mode enabled");
        } else
        {
            Log.i(TAG, "Will not enable Notch display mode since api is lower than P");
        }
    }

    /*
    This method should be called in the game Activity as soon as the contentView has been attached to the window, via onAttachedToWindow()
    The reason for this is that the property getRootWindowInsets() is not available before onAttachedToWindow()
     */
    public static void initNotchOnAttachedToWindow(Activity activity)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            // Returns null before the decor view is attached, which the else branch below reports.
            WindowInsets windowInsets = activity.getWindow().getDecorView().getRootWindowInsets();
            if (windowInsets != null)
            {
                DisplayCutout displayCutout = windowInsets.getDisplayCutout();
                if (displayCutout != null)
                {
                    // Rectangles are in window pixel coordinates, one per cutout.
                    notchRects = displayCutout.getBoundingRects();
                } else
                {
                    Log.i(TAG, "This device does not have notch, can not parse notch info");
                }
            } else
            {
                Log.w(TAG, "View hasn't been attached to window, can not parse notch info");
            }
        } else
        {
            Log.i(TAG, "Will not parse notch info, Android OS lower than 9.0");
        }
    }

    public static String getNotchInfo()
    {
        JSONArray notchInfoArr = new JSONArray();
        if (notchRects != null)
        {
            try
            {
                // For example, a rect with left 100, top 0, right 300, bottom 80 becomes
                // {"x":100,"y":0,"width":200,"height":80}.
                for (Rect rect : notchRects)
                {
                    JSONObject obj = new JSONObject();
                    obj.put("x", rect.left);
                    obj.put("y", rect.top);
                    obj.put("width", rect.width());
                    obj.put("height", rect.height());
                    notchInfoArr.put(obj);
                }
            }
            catch (JSONException e)
            {
                // Objects added before the failure stay in the array, so a partial list is
                // returned.
                Log.e(TAG, "Failed creating notch info JSON", e);
            }
        } else
        {
            Log.w(TAG, "Notch info not available");
        }
        // Yields "[]" when no notch data has been collected.
        return notchInfoArr.toString();
    }

    private static void enableFullScreenMode(Activity activity)
    {
        // ORs onto the current flags so any visibility flags already set are kept.
        int uiOptions = activity.getWindow().getDecorView().getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION; // hide nav bar
        activity.getWindow().getDecorView().setSystemUiVisibility(uiOptions);
    }
}
