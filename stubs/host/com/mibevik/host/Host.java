package com.mibevik.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.mibevik.Native.NdkCapture;
import com.mibevik.common.ButtonUtil;
import com.mibevik.nightshooting3.NgtShtDatalist;
import com.mibevik.nightshooting3.NgtShtSettings;
import com.mibevik.nightshooting3.NgtShtShooting;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host: Android's part in running the app, here under Robolectric. It stands in for
 * - the launcher and the activity manager: it starts the launcher activity, and each activity of
 *   the app that the app asks for, through onCreate..onResume, pausing, stopping and destroying
 *   the others as the system does, and creates the preview surface of a shown SurfaceView;
 * - the user at a permission request, who grants what was granted before and refuses the rest
 *   (the request is answered at once; the dialog's pause and resume are left out);
 * - location: a GPS fix that can be set; Wi-Fi: a connection whose address can be set;
 * - the apps outside: the intents the app sends out (chooser, mail, document tree picker) are
 *   recorded, and the app's activity is paused and stopped until a result is handed back; the
 *   store's billing service binds (stubs/main's IInAppBillingService answers it).
 * The device's camera, storage and media store are HostCamera, HostStorage and HostMediaStore.
 * A test that runs it needs Robolectric's native graphics (@GraphicsMode(NATIVE)) for real
 * screens; the shadows HostCamera and HostDocuments.ShadowQuery come from
 * com/mibevik/robolectric.properties.
 */
public class Host {
    /** The permissions a user grants at the app's first start. */
    public static final String[] APP_PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /** How often the host looks at what the app asked for while time passes. */
    private static final long STEP_MS = 10;

    public final Application app = RuntimeEnvironment.getApplication();
    public final HostStorage storage;
    private final HostCamera.Frames scene;
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<ShadowActivity.IntentForResult> sent = new ArrayList<>();
    private final Map<SurfaceHolder.Callback, String> surfaces = new HashMap<>();
    private ShadowActivity.PermissionsRequest answered;

    /** image: an image file or a folder of them for the camera to see; null: a test pattern. */
    public Host(String image) {
        newProcess();
        scene = new HostCamera.Frames(image);
        HostCamera.install();
        storage = new HostStorage(app);
        HostMediaStore.install();
        ShadowLocationManager location = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        location.setLocationEnabled(true);
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The store app's billing service binds; stubs/main's IInAppBillingService answers it.
        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(billing,
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), new Binder());
    }

    /** The app starts in a new process: its classes' process-wide fields start afresh. */
    private static void newProcess() {
        ReflectionHelpers.setStaticField(NgtShtSettings.class, "theSettings", null);
        ReflectionHelpers.setStaticField(NgtShtShooting.class, "billMan", null);
        ReflectionHelpers.setStaticField(NgtShtShooting.class, "bAds", false);
        ReflectionHelpers.setStaticField(NgtShtShooting.class, "shootingLocation", null);
        ReflectionHelpers.setStaticField(NgtShtDatalist.class, "lstEntries", null);
        ReflectionHelpers.setStaticField(ButtonUtil.class, "lastClickTime", 0L);
        ReflectionHelpers.setStaticField(ButtonUtil.class, "inClick", false);
        ReflectionHelpers.setStaticField(NdkCapture.class, "instance", null);
    }

    /**
     * Starts the app as Android's launcher does. granted: the user granted the app's permissions
     * at an earlier start; otherwise the user refuses each request.
     */
    public Activity launch(boolean granted) {
        if (granted) {
            shadowOf(app).grantPermissions(APP_PERMISSIONS);
        }
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        settle();
        return top();
    }

    /** The activity in front, or null when the app has none. */
    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /**
     * Lets ms milliseconds pass, on the main thread's clock and in real time for the app's other
     * threads, following what the app asks for meanwhile.
     */
    public void idle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += STEP_MS) {
            long step = Math.min(STEP_MS, ms - t);
            Thread.sleep(step);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            settle();
        }
    }

    /**
     * Feeds n preview frames, one every 33 ms, to the camera the app has open. Returns how many
     * reached it (none while no camera previews).
     */
    public int frames(int n) throws InterruptedException {
        int fed = 0;
        for (int i = 0; i < n; i++) {
            if (HostCamera.feed(scene)) {
                fed++;
            }
            idle(33);
        }
        return fed;
    }

    /** Sets a GPS fix, as the receiver reports it. */
    public void gps(double latitude, double longitude, double altitude) {
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(latitude);
        loc.setLongitude(longitude);
        loc.setAltitude(altitude);
        loc.setAccuracy(5);
        loc.setTime(System.currentTimeMillis());
        loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loc);
        settle();
    }

    /** Connects Wi-Fi with the given IPv4 address, e.g. "127.0.0.1"; null: not connected. */
    public void wifi(String address) throws UnknownHostException {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        if (address != null) {
            shadowOf(info).setInetAddress(InetAddress.getByName(address));
        }
        shadowOf(wifi).setWifiState(address != null ? WifiManager.WIFI_STATE_ENABLED : WifiManager.WIFI_STATE_DISABLED);
        shadowOf(wifi).setConnectionInfo(info);
    }

    /** The last intent the app sent out of itself, or null. */
    public Intent sent() {
        return sent.isEmpty() ? null : sent.get(sent.size() - 1).intent;
    }

    /**
     * The outside app the last sent intent went to returns: the app's activity restarts, gets the
     * result if it asked for one, and resumes.
     */
    public void back(int resultCode, Intent data) {
        ShadowActivity.IntentForResult out = sent.remove(sent.size() - 1);
        ActivityController<? extends Activity> c = stack.get(stack.size() - 1);
        c.restart();
        if (out.requestCode >= 0) {
            shadowOf(c.get()).callOnActivityResult(out.requestCode, resultCode, data);
        }
        c.resume();
        settle();
    }

    /**
     * Saves the screen shown as target/screens/name.png: the front activity's root view over the
     * camera's preview, which shows through the SurfaceView whose holder the camera previews on.
     */
    public File screen(String name) throws IOException {
        View root = top().getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas screen = new Canvas(bmp);
        List<SurfaceView> views = new ArrayList<>();
        collect(root, views);
        for (SurfaceView v : views) {
            if (v.getHolder() == HostCamera.previewDisplay()) {
                // the camera's layer; its drawn surface makes the SurfaceView punch a hole in the window
                int[] at = new int[2];
                v.getLocationInWindow(at);
                HostCamera.paint(screen, new RectF(at[0], at[1], at[0] + v.getWidth(), at[1] + v.getHeight()));
                ReflectionHelpers.setField(v, "mDrawFinished", true);
            }
        }
        Bitmap window = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(window));
        screen.drawBitmap(window, 0, 0, null);
        File f = new File("target/screens", name + ".png").getAbsoluteFile();
        f.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(f)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    /** Starts the activity of the app the intent names, in front of the current one. */
    private void open(Intent intent) {
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("no activity " + intent.getComponent(), e);
        }
        ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null) {
            below.pause();
        }
        stack.add(Robolectric.buildActivity(cls, intent).setup());
        if (below != null) {
            below.stop();
            if (below.get().isFinishing()) {
                below.destroy();
                stack.remove(below);
            }
        }
    }

    /** Runs the main thread until the app waits, and does what it asked of the system meanwhile. */
    private void settle() {
        boolean moved = true;
        while (moved && !stack.isEmpty()) {
            shadowOf(Looper.getMainLooper()).idle();
            showSurfaces();
            moved = answerPermissions() || follow();
        }
    }

    /** Follows one activity start or finish; false when there was none. */
    private boolean follow() {
        ActivityController<? extends Activity> c = stack.get(stack.size() - 1);
        Activity a = c.get();
        ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
        if (req != null) {
            shadowOf(a).getNextStartedActivity();
            ComponentName cn = req.intent.getComponent();
            if (cn != null && cn.getPackageName().equals(app.getPackageName())) {
                open(req.intent);
            } else {
                sent.add(req);
                c.pause().stop();
            }
            return true;
        }
        if (a.isFinishing()) {
            c.pause();
            stack.remove(c);
            if (!stack.isEmpty()) {
                stack.get(stack.size() - 1).restart().resume();
            }
            c.stop().destroy();
            return true;
        }
        return false;
    }

    /** Answers the front activity's new permission request as the user does. */
    private boolean answerPermissions() {
        Activity a = top();
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        if (req == null || req == answered) {
            return false;
        }
        answered = req;
        int[] results = new int[req.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = a.checkSelfPermission(req.requestedPermissions[i]);
        }
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, results);
        return true;
    }

    /** Creates, and resizes, the surface of each shown SurfaceView for its holder's callbacks. */
    private void showSurfaces() {
        List<SurfaceView> views = new ArrayList<>();
        collect(top().getWindow().getDecorView(), views);
        for (SurfaceView v : views) {
            if (!v.isShown() || v.getWidth() == 0 || v.getHeight() == 0) {
                continue;
            }
            ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(v)).getFakeSurfaceHolder();
            String size = v.getWidth() + "x" + v.getHeight();
            for (SurfaceHolder.Callback cb : new ArrayList<>(holder.getCallbacks())) {
                String was = surfaces.put(cb, size);
                if (was == null) {
                    cb.surfaceCreated(holder);
                }
                if (!size.equals(was)) {
                    cb.surfaceChanged(holder, holder.getRequestedFormat(), v.getWidth(), v.getHeight());
                }
            }
        }
    }

    private static void collect(View v, List<SurfaceView> out) {
        if (v instanceof SurfaceView) {
            out.add((SurfaceView) v);
        } else if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }
}
