package com.ixtenix.vessel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.graphics.SurfaceTexture;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixtenix.funnetworks.AppConfig;
import com.google.firebase.messaging.FirebaseMessaging;
import com.ixtenix.server.LocalServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Runs the app under Robolectric the way a device would: starts the local server, launches the
 * manifest's launcher activity, plays the engine's part (engine calls by name), follows the
 * activities the app starts, and prints one line per engine message (by the engine stand-in),
 * returned value, screen, and notification.
 */
public class AppDriver {

    /** Robolectric's SurfaceView holder has no Surface; the video player needs a valid one. */
    @Implements(SurfaceView.class)
    public static class SurfaceViewWithSurface extends ShadowSurfaceView {
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            private final Surface surface = new Surface(new SurfaceTexture(0));

            @Override
            public Surface getSurface() {
                return surface;
            }
        };

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    public final Application app = RuntimeEnvironment.getApplication();
    public final LocalServer server;
    private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    private final Set<Object> shown = new HashSet<>();
    private final Map<Object, String> screenTexts = new HashMap<>();
    private final List<String> out = new ArrayList<>();
    private final StringBuilder partial = new StringBuilder();
    private final PrintStream console = System.out;
    private long clockAdvancedMs;

    public AppDriver() throws Exception {
        // Every printed line (this driver's, the engine stand-in's, the server's) is kept too.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public synchronized void write(int b) {
                console.write(b);
                if (b == '\n') {
                    out.add(partial.toString());
                    partial.setLength(0);
                } else {
                    partial.append((char) b);
                }
            }
        }, true));
        server = new LocalServer(0).start();
        network(true);
        // The device has the system's chooser and a share target for texts and files, as phones do.
        IntentFilter chooser = new IntentFilter(Intent.ACTION_CHOOSER);
        IntentFilter sendText = new IntentFilter(Intent.ACTION_SEND, "text/plain");
        IntentFilter sendFile = new IntentFilter(Intent.ACTION_SEND);
        sendFile.addDataScheme("content");
        for (IntentFilter filter : new IntentFilter[]{chooser, sendText, sendFile}) {
            ComponentName handler = new ComponentName("com.example.device", "com.example.device.Handler" + filter.hashCode());
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(handler);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(handler, filter);
        }
        // Robolectric's MediaPlayer decodes nothing: every source plays as a 2 s video.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        AppConfig.SERVER_URL = server.getUrl();
    }

    /** Restores app data saved by an earlier run (a "second start"), before anything reads it. */
    public void restoreState(File dir) throws Exception {
        copyTree(dir.toPath().resolve("data"), app.getDataDir().toPath());
        copyTree(dir.toPath().resolve("external"), externalFiles());
    }

    public void saveState(File dir) throws Exception {
        copyTree(app.getDataDir().toPath(), dir.toPath().resolve("data"));
        copyTree(externalFiles(), dir.toPath().resolve("external"));
    }

    /** The app's external files folder, where TopExceptionHandler saves a crash's stack trace. */
    private Path externalFiles() {
        return Environment.getExternalStorageDirectory().toPath().resolve("Android/data/" + app.getPackageName() + "/files");
    }

    private static void copyTree(Path from, Path to) throws Exception {
        if (!Files.isDirectory(from)) return;
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(target);
                else Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    public VesselActivity launch() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        start(launch);
        return (VesselActivity) top();
    }

    /**
     * A first run through the gates (a passed age, a gender, consent given to all partners); back
     * then closes the auto news that follows them.
     */
    public void passFirstRunGates() throws Exception {
        for (String line : new String[]{"onGameLoaded", "wait 2000", "tap imbGoUp", "tap btnOk", "tap btnMale", "wait 100",
                "tap btnYes", "wait 500", "back"}) {
            run(line);
        }
    }

    public Activity top() {
        return activities.peek().get();
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> prev = activities.peek();
        if (prev != null) prev.pause();
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
        if (prev != null) prev.stop();
        activities.push(c);
        c.windowFocusChanged(true);
        screen(c.get(), c.get().getWindow().getDecorView(), true);
    }

    /** Runs one script line. */
    public void run(String line) throws Exception {
        String[] w = line.trim().split("\\s+");
        switch (w[0]) {
            case "wait": waitFor(Long.parseLong(w[1])); break;
            case "tap": tap(w[1]); break;
            case "back": back(); break;
            case "pause": activities.peek().pause(); break;
            case "resume": activities.peek().resume(); break;
            case "network": network(w[1].equals("on")); break;
            case "push": push(line.trim().substring(5).replace('_', ' ')); break;
            case "pref": pref(w[1], w.length > 2 ? w[2] : null); break;
            default:
                // In a script, "_" in an argument stands for a space.
                for (int i = 1; i < w.length; i++) w[i] = w[i].replace('_', ' ');
                callEngine(w);
        }
        settle();
    }

    public Object callEngine(String... w) throws Exception {
        for (Method m : O7VesselActivity.class.getMethods()) {
            if (!m.getName().equals(w[0]) || m.getParameterCount() != w.length - 1
                    || !m.isAnnotationPresent(EngineCallback.class)) continue;
            Object[] args = new Object[w.length - 1];
            Class<?>[] types = m.getParameterTypes();
            for (int i = 0; i < args.length; i++) args[i] = convert(w[i + 1], types[i]);
            Object result = m.invoke(top() instanceof O7VesselActivity ? top() : activities.getLast().get(), args);
            if (m.getReturnType() != void.class) print("RETURN " + w[0] + " = " + result);
            return result;
        }
        throw new IllegalArgumentException("No engine call: " + String.join(" ", w));
    }

    private static Object convert(String s, Class<?> type) {
        if (s.equals("null") && !type.isPrimitive()) return null;
        if (type == int.class || type == Integer.class) return Integer.valueOf(s);
        if (type == long.class || type == Long.class) return Long.valueOf(s);
        if (type == boolean.class) return Boolean.valueOf(s);
        return s;
    }

    /** Runs the main looper and the clock for ms milliseconds, letting background work finish. */
    public void waitFor(long ms) throws Exception {
        // Long waits (a reminder days ahead) advance the clock in at most 500 steps.
        long step = Math.max(10, ms / 500);
        for (long t = 0; t < ms; t += step) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(step, ms - t)));
            clockAdvancedMs += Math.min(step, ms - t);
            fireDueAlarms();
            settle();
        }
    }

    /**
     * Alarms go off once the clock has passed them. The app reads the wall clock unshadowed, so a
     * wall-clock alarm is due when the real time plus the time waited here has passed it.
     */
    private void fireDueAlarms() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            boolean wallClock = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP;
            if (alarm.triggerAtTime <= (wallClock ? System.currentTimeMillis() + clockAdvancedMs : SystemClock.elapsedRealtime())) {
                alarms.fireAlarm(alarm);
            }
        }
    }

    public void tap(String idName) throws Exception {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        View v = null;
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0 && v == null; i--) {
            if (dialogs.get(i).isShowing()) v = dialogs.get(i).findViewById(id);
        }
        if (v == null) v = top().findViewById(id);
        if (v == null) throw new IllegalArgumentException("No view to tap: " + idName);
        if (v.isClickable()) {
            v.performClick();
            return;
        }
        // A view that takes no clicks gets a finger's touch at its centre, through its window; the
        // tap counts as a single one once the double-tap time has passed.
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        waitFor(ViewConfiguration.getDoubleTapTimeout());
    }

    /** Back goes to the top focusable dialog, else to the top activity. */
    public void back() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog d = dialogs.get(i);
            if (d.isShowing() && (d.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) {
                d.onBackPressed();
                return;
            }
        }
        top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    public void network(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** A push message from the game's server, delivered by the messaging stand-in. */
    public void push(String text) {
        Map<String, String> data = new HashMap<>();
        data.put("short", text);
        data.put("long", text);
        FirebaseMessaging.deliverMessage(app, data);
    }

    /**
     * Chooses on the top preference screen (the debug menu): a list entry or check box gets the
     * value, a plain entry is clicked.
     */
    public void pref(String key, String value) {
        Preference p = ((PreferenceActivity) top()).findPreference(key);
        if (p instanceof ListPreference) {
            ((ListPreference) p).setValue(value);
        } else if (p instanceof CheckBoxPreference) {
            ((CheckBoxPreference) p).setChecked(Boolean.parseBoolean(value));
        } else {
            p.getOnPreferenceClickListener().onPreferenceClick(p);
        }
    }

    /** Follows started and finished activities; prints new dialogs and notifications. */
    public void settle() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() == null || !next.getComponent().getPackageName().equals(app.getPackageName())) {
                Intent inner = next.getParcelableExtra(Intent.EXTRA_INTENT);
                print("INTENT " + next.getAction() + " " + next.getDataString()
                        + (inner == null ? "" : " [" + inner.getAction() + " " + inner.getType() + " " + inner.getExtras() + "]"));
            } else {
                start(next);
            }
        }
        while (activities.size() > 1 && top().isFinishing()) {
            ActivityController<? extends Activity> done = activities.pop();
            Activity finished = done.get();
            done.pause().stop().destroy();
            activities.peek().start().resume();
            shadowOf(top()).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
            print("SCREEN back to " + top().getClass().getName());
        }
        // A screen is printed when it shows and again when what it shows changes.
        screen(top(), top().getWindow().getDecorView(), true);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) screen(d, d.getWindow().getDecorView(), false);
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (shown.add(n)) {
                print("NOTIFICATION " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
    }

    /** An activity's screen also names the app's and stand-ins' own views on it (news, ads...). */
    private void screen(Object screen, View root, boolean views) {
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts, views);
        if (!texts.toString().equals(screenTexts.put(screen, texts.toString()))) {
            print("SCREEN " + screen.getClass().getName() + " " + texts);
        }
    }

    private static void collectTexts(View v, List<String> texts, boolean views) {
        if (v.getVisibility() != View.VISIBLE) return;
        String name = v.getClass().getSimpleName();
        if (views && !name.isEmpty() && !v.getClass().getName().matches("(android|com\\.android)\\..*")) texts.add("<" + name + ">");
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) texts.add(((TextView) v).getText().toString());
        if (!views && v instanceof ProgressBar && !((ProgressBar) v).isIndeterminate()) texts.add("progress " + ((ProgressBar) v).getProgress());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectTexts(((ViewGroup) v).getChildAt(i), texts, views);
        }
    }

    public void print(String line) {
        System.out.println(line);
    }

    /** Everything printed so far, one entry a line. */
    public List<String> output() {
        return out;
    }

    /** True when a printed line contains text. */
    public boolean printed(String text) {
        return out.stream().anyMatch(l -> l.contains(text));
    }

    public void stop() {
        server.stop();
        System.setOut(console);
    }
}
