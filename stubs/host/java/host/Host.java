// Part of the stand-in Android host (stubs/host): the system's part that hosts the app's
// activities and services, on Robolectric.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowInstrumentation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the part of the Android system that hosts the app's activities, on top of
 * Robolectric: it starts each activity the app asks for (resolved through the manifest), keeps
 * them on one task stack (CLEAR_TOP and singleTop included), finishes the ones that finish,
 * delivers results to their callers, runs each service the app starts (one instance per service
 * class, created once, each start delivered to onStartCommand), and lets time pass for the main
 * looper and the app's background threads. Intents no activity of the app answers (other apps,
 * pickers) are kept for whoever plays the user's part to answer.
 */
public class Host {
    private static class Entry {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final Activity caller;
        boolean stopped;

        Entry(ActivityController<? extends Activity> controller, Intent intent, Activity caller) {
            this.controller = controller;
            this.intent = intent;
            this.caller = caller;
        }

        Activity activity() {
            return controller.get();
        }
    }

    private static final long STEP_MS = 20;

    public final Application app = RuntimeEnvironment.getApplication();
    private final List<Entry> stack = new ArrayList<>();
    private final List<Intent> unresolved = new ArrayList<>();
    private final Map<Class<? extends Service>, ServiceController<? extends Service>> services = new HashMap<>();
    private int serviceStarts;

    /** Starts an activity as the launcher or another app would, then lets the app run. */
    public Activity launch(Intent intent) {
        start(intent, null);
        pump(0);
        return top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).activity();
    }

    public List<Activity> activities() {
        List<Activity> list = new ArrayList<>();
        for (Entry e : stack) {
            list.add(e.activity());
        }
        return list;
    }

    /** Intents that no activity of the app answers, oldest first; the caller takes them. */
    public List<Intent> unresolved() {
        return unresolved;
    }

    /** Hands a result back to the activity that started the given intent for one. */
    public void deliverResult(Activity caller, Intent request, int resultCode, Intent data) {
        shadowOf(caller).receiveResult(request, resultCode, data);
        pump(0);
    }

    /** Presses the back key on the top activity. */
    public void back() {
        top().onBackPressed();
        pump(0);
    }

    /** Lets the given time pass, running the app's messages and activity changes meanwhile. */
    public void pump(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            step();
        } while (System.currentTimeMillis() < end);
    }

    /** Lets time pass until the condition holds; false when it still fails after the timeout. */
    public boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            step();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
        }
    }

    /** Waits until an activity of the class is on top, and returns it (null on timeout). */
    public <T extends Activity> T waitForTop(Class<T> cls, long timeoutMillis) {
        waitFor(() -> cls.isInstance(top()), timeoutMillis);
        return cls.isInstance(top()) ? cls.cast(top()) : null;
    }

    /** Writes a PNG of the activity's window. */
    public void screenshot(Activity activity, File file) throws IOException {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                Bitmap.Config.ARGB_8888);
        decor.draw(new android.graphics.Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
        boolean changed = true;
        while (changed) {
            changed = false;
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                start(next, top());
                changed = true;
            }
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                startService(next);
                changed = true;
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                Entry e = stack.get(i);
                if (e.activity().isFinishing() || e.activity().isDestroyed()) {
                    finish(i);
                    changed = true;
                    break;
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        try {
            Thread.sleep(STEP_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void start(Intent intent, Activity caller) {
        ActivityInfo info = resolve(intent);
        if (info == null) {
            unresolved.add(intent);
            return;
        }
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(info.name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }

        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (cls.isInstance(stack.get(i).activity())) {
                    // The one found gets the new intent (or is replaced) before it resumes.
                    while (stack.size() - 1 > i) {
                        top().finish();
                        finish(stack.size() - 1, false);
                    }
                    Entry found = stack.get(i);
                    boolean singleTop = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
                            || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
                    if (singleTop) {
                        found.controller.newIntent(intent);
                        bringBack(found);
                        return;
                    }
                    found.activity().finish();
                    finish(i, false);
                    break;
                }
            }
        }

        // As on a device: the one below pauses, the new one comes up, then the one below stops.
        Entry below = null;
        if (!stack.isEmpty()) {
            below = stack.get(stack.size() - 1);
            if (below.stopped || below.activity().isFinishing()) {
                below = null;
            } else {
                below.controller.pause();
            }
        }
        // A copy: the caller's intent stays as started, the key of its request code.
        Intent launched = new Intent(intent).setComponent(new ComponentName(app, cls));
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, launched);
        stack.add(new Entry(controller, intent, caller));
        controller.setup();
        if (below != null) {
            below.controller.stop();
            below.stopped = true;
        }
    }

    private void startService(Intent intent) {
        ServiceInfo info = resolveService(intent);
        if (info == null) {
            unresolved.add(intent);
            return;
        }
        Class<? extends Service> cls;
        try {
            cls = Class.forName(info.name).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ServiceController<? extends Service> controller = services.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls, intent).create();
            services.put(cls, controller);
        }
        controller.withIntent(intent).startCommand(0, ++serviceStarts);
    }

    private void finish(int index) {
        finish(index, true);
    }

    private void finish(int index, boolean bringBackBelow) {
        Entry e = stack.remove(index);
        Activity activity = e.activity();
        if (!activity.isDestroyed()) {
            if (!e.stopped) {
                e.controller.pause().stop();
            }
            e.controller.destroy();
        }
        if (e.caller != null && !e.caller.isDestroyed() && isForResult(e.intent)) {
            shadowOf(e.caller).receiveResult(e.intent, shadowOf(activity).getResultCode(),
                    shadowOf(activity).getResultIntent());
        }
        if (bringBackBelow && index == stack.size() && !stack.isEmpty()) {
            bringBack(stack.get(stack.size() - 1));
        }
    }

    private void bringBack(Entry e) {
        if (e.stopped) {
            e.controller.restart().resume().topActivityResumed(true);
            e.stopped = false;
        }
    }

    /** Whether the intent was started for a result (Robolectric keeps its request code). */
    private boolean isForResult(Intent intent) {
        try {
            ShadowInstrumentation instrumentation = shadowOf(InstrumentationRegistry.getInstrumentation());
            Method lookup = ShadowInstrumentation.class.getDeclaredMethod("getTargetAndRequestCodeForIntent", Intent.class);
            lookup.setAccessible(true);
            Object targetAndCode = lookup.invoke(instrumentation, intent);
            Field code = targetAndCode.getClass().getDeclaredField("requestCode");
            code.setAccessible(true);
            return code.getInt(targetAndCode) >= 0;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }

    private ServiceInfo resolveService(Intent intent) {
        PackageManager pm = app.getPackageManager();
        if (intent.getComponent() != null) {
            try {
                return pm.getServiceInfo(intent.getComponent(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
        }
        ResolveInfo ri = pm.resolveService(intent, 0);
        if (ri == null || ri.serviceInfo == null || !app.getPackageName().equals(ri.serviceInfo.packageName)) {
            return null;
        }
        return ri.serviceInfo;
    }

    private ActivityInfo resolve(Intent intent) {
        PackageManager pm = app.getPackageManager();
        if (intent.getComponent() != null) {
            try {
                return pm.getActivityInfo(intent.getComponent(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
        }
        ResolveInfo ri = pm.resolveActivity(intent, 0);
        if (ri == null || ri.activityInfo == null || !app.getPackageName().equals(ri.activityInfo.packageName)) {
            return null;
        }
        return ri.activityInfo;
    }
}
