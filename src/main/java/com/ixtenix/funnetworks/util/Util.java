package com.ixtenix.funnetworks.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;

import com.ixtenix.funnetworks.AppConfig;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.json.JSONArray;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Shared helpers of the native layer: threads, JSON and the private file store, hashing, user ids,
 * device and network facts, and small file and UI helpers.
 */
public class Util {

    private static final String TAG = "Util";
    private static final String PREFS = "prefs";
    /** The user id sent to the backend as "uid"; the grid may replace it ("generatedUid"). */
    private static final String PREF_UID = "uid";
    /** The uid that the last change replaced, sent as "ruid". */
    private static final String PREF_REPLACED_UID = "ruid";
    /** Per-install device id, made once. */
    private static final String PREF_UDID = "udid";

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationConfig.Feature.FAIL_ON_EMPTY_BEANS, false);
    private static final Map<String, Typeface> FONTS = new HashMap<String, Typeface>();

    public static Thread mainThread = Looper.getMainLooper().getThread();

    private static volatile String uid;

    // ---- threads ----

    public static boolean isUiThread() {
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }

    public static void ensureUiThread() {
        if (!isUiThread()) throw new IllegalStateException("Must be called on the UI thread");
    }

    public static void ensureNotUiThread() {
        if (isUiThread()) throw new IllegalStateException("Must not be called on the UI thread");
    }

    public static void postOnMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    // ---- filtering ----

    public interface IPredicate<T, P> {
        boolean apply(T item, P param);
    }

    /** Returns the items for which the predicate holds, in their order. */
    public static <T, P> List<T> filter(Collection<T> items, P param, IPredicate<T, P> predicate) {
        List<T> result = new ArrayList<T>();
        for (T item : items) {
            if (predicate.apply(item, param)) result.add(item);
        }
        return result;
    }

    /** A new array holding the items of a, then those of b. */
    public static String[] concatArray(String[] a, String[] b) {
        String[] result = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    // ---- JSON (Jackson, unknown properties ignored) and the private file store ----

    /** Reads the stored file as T; a missing file throws FileNotFoundException. */
    public static <T> T JSONToObj(Context context, String fileName, Class<T> cls) throws IOException {
        InputStream in = context.openFileInput(fileName);
        try {
            return MAPPER.readValue(in, cls);
        } finally {
            in.close();
        }
    }

    public static <T> T JSONStringToObj(String json, Class<T> cls) throws IOException {
        return MAPPER.readValue(json, cls);
    }

    public static void ObjToJSON(Context context, String fileName, Object obj) throws IOException {
        storeData(context, fileName, ObjToJSONString(obj));
    }

    public static String ObjToJSONString(Object obj) throws IOException {
        return MAPPER.writeValueAsString(obj);
    }

    /** Writes the text to the private file {@code name}, replacing it whole. */
    public static void storeData(Context context, String name, String data) throws IOException {
        File file = context.getFileStreamPath(name);
        File tmp = new File(file.getPath() + ".tmp");
        OutputStream out = new FileOutputStream(tmp);
        try {
            out.write(data.getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
        if (!tmp.renameTo(file)) throw new IOException("Cannot write " + file);
    }

    /** The text stored under {@code name}, or null if nothing is stored. */
    public static String retrieveData(Context context, String name) throws IOException {
        File file = context.getFileStreamPath(name);
        if (!file.exists()) return null;
        return textStreamAsString(new FileInputStream(file));
    }

    /** When the data under {@code name} was last written (ms), 0 if absent. */
    public static long lastModifiedData(Context context, String name) {
        return context.getFileStreamPath(name).lastModified();
    }

    /** Reads the whole stream as UTF-8 and closes it. */
    public static String textStreamAsString(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    // ---- hashing ----

    /** Lowercase hex SHA-1 of the UTF-8 bytes. */
    public static String SHA1(String s) {
        return SHA1(s.getBytes(StandardCharsets.UTF_8));
    }

    public static String SHA1(byte[] data) {
        try {
            return convToHex(MessageDigest.getInstance("SHA-1").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String sha1(String s) {
        return SHA1(s);
    }

    /** Two lowercase hex digits per byte. */
    public static String convToHex(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    // ---- ids ----

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Loads the saved uid into memory. On first run the device id becomes the uid and is saved.
     *
     * @return true when a saved uid was found
     */
    public static boolean loadUid(Activity activity) {
        String stored = prefs(activity).getString(PREF_UID, null);
        if (!TextUtils.isEmpty(stored)) {
            uid = stored;
            return true;
        }
        saveUID(activity, getUniqueUserID(activity));
        return false;
    }

    /** Sets and saves the uid; a replaced one is kept for {@link #getRuid}. Empty values are ignored. */
    public static void saveUID(Context context, String newUid) {
        if (TextUtils.isEmpty(newUid)) return;
        SharedPreferences prefs = prefs(context);
        String old = prefs.getString(PREF_UID, null);
        SharedPreferences.Editor editor = prefs.edit().putString(PREF_UID, newUid);
        if (!TextUtils.isEmpty(old) && !old.equals(newUid)) editor.putString(PREF_REPLACED_UID, old);
        editor.apply();
        uid = newUid;
    }

    public static boolean isUidAvailable() {
        return !TextUtils.isEmpty(uid);
    }

    /** The uid in memory; with a context, the saved one when none is loaded yet. Null if none. */
    public static String getUDID(Context context) {
        if (uid == null && context != null) {
            String stored = prefs(context).getString(PREF_UID, null);
            if (!TextUtils.isEmpty(stored)) uid = stored;
        }
        return uid;
    }

    /** @param asUid true: the uid sent to the backend; false: the stable device id. */
    public static String getUDID(Context context, boolean asUid) {
        return asUid ? getUDID(context) : getUniqueUserID(context);
    }

    public static String getUID(Context context) {
        return getUDID(context);
    }

    /** The uid that the last uid change replaced, or null. */
    public static String getRuid(Context context) {
        return prefs(context).getString(PREF_REPLACED_UID, null);
    }

    /** A random id made once per install and kept in the preferences. */
    public static synchronized String getUniqueUserID(Context context) {
        SharedPreferences prefs = prefs(context);
        String id = prefs.getString(PREF_UDID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(PREF_UDID, id).apply();
        }
        return id;
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** The reporting id the grid sent ("reportingId"), or null. */
    public static String getReportingID(Context context) {
        return prefs(context).getString("reportingId", null);
    }

    /** SHA-1 of the locally stored grid, or "none"; identifies it in debug info. */
    public static String getLocalSha1(Context context) {
        try {
            String grid = retrieveData(context, "jsonResponse");
            return grid == null ? "none" : SHA1(grid);
        } catch (IOException e) {
            return "none";
        }
    }

    // ---- device and network ----

    /** Maximum clock of the first CPU in MHz, "0" when unknown. */
    public static String getCPUSpeed() {
        try {
            String khz = textStreamAsString(new FileInputStream("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"));
            return String.valueOf(Long.parseLong(khz.trim()) / 1000);
        } catch (Exception e) {
            return "0";
        }
    }

    public static int getNumCores() {
        return Runtime.getRuntime().availableProcessors();
    }

    public static boolean isNonARMArchitecture() {
        String abi = Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "";
        return !abi.startsWith("arm");
    }

    /** The device language as sent in the "lc" parameters, e.g. "en". */
    public static String getO7LanguageCodeParam() {
        return Locale.getDefault().getLanguage();
    }

    private static NetworkInfo activeNetwork(Context context) {
        if (context == null) return null;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isOnline(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifi(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static String getConnTypeName(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info == null ? null : info.getTypeName();
    }

    public static String getConnSubtypeName(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info == null ? null : info.getSubtypeName();
    }

    public static boolean hasPhoneRadio(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    public static boolean isAppInForeground(Context context) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    /** The first non-loopback IPv4 address of this device, or null. */
    public static String getIPAddress() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) return address.getHostAddress();
                }
            }
        } catch (Exception e) {
            Logger.debug(TAG, "No IP address: " + e);
        }
        return null;
    }

    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /** Upper-case country of the SIM, else of the locale. */
    public static String getCountryCode(Context context) {
        TelephonyManager tm = telephony(context);
        String cc = tm == null ? null : tm.getSimCountryIso();
        if (TextUtils.isEmpty(cc)) cc = Locale.getDefault().getCountry();
        return cc.toUpperCase(Locale.US);
    }

    /** MCC+MNC of the SIM, or null. */
    public static String getSIMOperator(Context context) {
        TelephonyManager tm = telephony(context);
        return tm == null ? null : tm.getSimOperator();
    }

    /** MCC+MNC of the registered network, or null. */
    public static String getNetworkOperator(Context context) {
        TelephonyManager tm = telephony(context);
        return tm == null ? null : tm.getNetworkOperator();
    }

    // ---- app ----

    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    @SuppressWarnings("deprecation")
    public static int getVersionCode(Context context) {
        PackageInfo pi = packageInfo(context);
        return pi == null ? 0 : pi.versionCode;
    }

    public static String getVersionName(Context context) {
        PackageInfo pi = packageInfo(context);
        return pi == null || pi.versionName == null ? "" : pi.versionName;
    }

    /** The app's external files dir, or its internal one when no external storage is there. */
    public static File getExternalFilesDir(Context context) {
        File dir = context.getExternalFilesDir(null);
        return dir != null ? dir : context.getFilesDir();
    }

    /** Now, but never before the last grid download, so a clock set back does not count. */
    public static long getVerifiedCurrentTimestamp(Context context) {
        return Math.max(System.currentTimeMillis(), prefs(context).getLong("lastGridDownload", 0));
    }

    // ---- grid helpers ----

    private static List<String> installedApps(Context context) {
        List<String> apps = new ArrayList<String>();
        for (ApplicationInfo ai : context.getPackageManager().getInstalledApplications(0)) {
            if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) == 0) apps.add(ai.packageName);
        }
        return apps;
    }

    /** Package names of the installed non-system apps. */
    public static JSONArray getIasJSONArray(Context context) {
        return new JSONArray(installedApps(context));
    }

    /** Installed non-system apps, comma separated; only those the grid data names when it is given. */
    public static String getIas(Context context, String gridData) {
        List<String> apps = new ArrayList<String>();
        for (String app : installedApps(context)) {
            if (gridData == null || gridData.contains(app)) apps.add(app);
        }
        return TextUtils.join(",", apps);
    }

    /** The package of the store that installed the app, or null. */
    @SuppressWarnings("deprecation")
    public static String getReferrer(Context context) {
        return context.getPackageManager().getInstallerPackageName(context.getPackageName());
    }

    public static void saveCustomPostJSON(Context context, String json) {
        prefs(context).edit().putString("customPostJSON", json).apply();
    }

    // ---- network files (cached by URL in the cache dir) ----

    private static File cacheFile(Context context, URL url) {
        return new File(new File(context.getCacheDir(), "downloads"), SHA1(AppConfig.serverUrl(url.toString())));
    }

    /** The image for the URL if it was downloaded before, else null. No network use. */
    public static Bitmap loadImage(Context context, URL url) {
        File file = cacheFile(context, url);
        return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    /** Downloads the URL into the cache; the file, or null on failure. */
    public static File downloadToFile(Context context, URL url) {
        File file = cacheFile(context, url);
        File tmp = new File(file.getPath() + ".tmp");
        HttpURLConnection conn = null;
        try {
            file.getParentFile().mkdirs();
            conn = (HttpURLConnection) new URL(AppConfig.serverUrl(url.toString())).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(tmp);
            try {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
            } finally {
                out.close();
                in.close();
            }
            return tmp.renameTo(file) ? file : null;
        } catch (IOException e) {
            Logger.debug(TAG, "Download failed: " + url + ": " + e);
            tmp.delete();
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    // ---- UI and files ----

    public static void enableImmersiveMode(Activity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /** The font at the asset path (cached), or null for an empty path or an unreadable font. */
    public static synchronized Typeface loadCustomFont(String assetPath, AssetManager assets) {
        if (TextUtils.isEmpty(assetPath)) return null;
        Typeface typeface = FONTS.get(assetPath);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(assets, assetPath);
                FONTS.put(assetPath, typeface);
            } catch (RuntimeException e) {
                Logger.warning(TAG, "Cannot load font " + assetPath, e);
            }
        }
        return typeface;
    }

    /**
     * Zips the files (folders with their contents) into zipPath.
     *
     * @return false when there is nothing to zip or writing failed
     */
    public static boolean zipFiles(String[] files, String zipPath) {
        Map<String, File> entries = new LinkedHashMap<String, File>();
        for (String path : files) collect(entries, new File(path), new File(path).getName());
        if (entries.isEmpty()) return false;
        try {
            ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipPath));
            try {
                byte[] buf = new byte[8192];
                for (Map.Entry<String, File> e : entries.entrySet()) {
                    zip.putNextEntry(new ZipEntry(e.getKey()));
                    InputStream in = new FileInputStream(e.getValue());
                    try {
                        for (int n; (n = in.read(buf)) != -1; ) zip.write(buf, 0, n);
                    } finally {
                        in.close();
                    }
                    zip.closeEntry();
                }
            } finally {
                zip.close();
            }
            return true;
        } catch (IOException e) {
            Logger.warning(TAG, "Zipping failed: " + zipPath, e);
            return false;
        }
    }

    private static void collect(Map<String, File> entries, File file, String name) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File c : children) collect(entries, c, name + "/" + c.getName());
        } else if (file.isFile()) {
            entries.put(name, file);
        }
    }

    /** Deletes the file or folder with all it holds. */
    public static void deleteRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File c : children) deleteRecursive(c);
        file.delete();
    }
}
