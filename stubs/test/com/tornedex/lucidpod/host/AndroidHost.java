/*
 * Acts as the system for Robolectric tests: resets the app's static state by reflection, recreates
 * the Application, creates both services and registers their binders, and counts AsyncTask work
 * run on a thread pool. settle() delivers started intents to onStartCommand, waits for counted
 * tasks, idles the main looper, and returns after three quiet rounds.
 */
package com.tornedex.lucidpod.host;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;
import android.support.design.widget.BottomSheetBehavior;

import com.tornedex.lucidpod.service.BackgroundService;
import com.tornedex.lucidpod.service.PlayerService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import static org.robolectric.Shadows.shadowOf;

/**
 * STAND-IN for the part of Android that Robolectric does not play: it creates the app's services
 * as the system would, hands their binders to bindService, and delivers every startService intent
 * to the service's onStartCommand. settle() then lets the app's background tasks and main-thread
 * messages run until nothing is left to do.
 */
public class AndroidHost
{
    private final Application app;
    private final Map<String, Service> services = new HashMap<>();
    private int startId = 0;
    private final ExecutorService threads = Executors.newCachedThreadPool();
    private final AtomicInteger running = new AtomicInteger();

    public AndroidHost(Application app)
    {
        this.app = app;
        newProcess();
        app.onCreate();
        // On a device unbindService does not call onServiceDisconnected; that comes only when the
        // service's process dies.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // The app's tasks run on background threads as on a device; the count tells settle() when
        // they are done.
        ShadowPausedAsyncTask.overrideExecutor(command -> {
            running.incrementAndGet();
            threads.execute(() -> {
                try {
                    command.run();
                } finally {
                    running.decrementAndGet();
                }
            });
        });
        create(BackgroundService.class);
        create(PlayerService.class);
    }

    /**
     * Each start of the app is a new process on a device, but Robolectric keeps the app's classes
     * loaded from test to test: their static state is set back to what a new process has, and the
     * Application is created again.
     */
    private static void newProcess()
    {
        SQLiteOpenHelper db = (SQLiteOpenHelper) reset("cache.DbHelper", "instance", null);
        if (db != null)
            db.close();
        reset("cache.PodcastCache", "instance", null);
        reset("cache.DbHub", "instance", null);
        reset("cache.EpisodeNavigator", "instance", null);
        reset("ui.ImageLoader", "instance", null);
        reset("ui.Icons", "dialogChoice", -1);
        reset("ui.Icons", "currentToast", null);
        reset("ui.PlayerBottomSheet", "lastSheetState", BottomSheetBehavior.STATE_COLLAPSED);
        reset("service.Player", "instance", null);
        reset("service.Player", "listeners", new Vector());
        reset("service.PlayerService", "listeners", new Vector());
        reset("service.PlayerService", "userPaused", false);
        reset("service.PlayerService", "resumeAfterTransientPause", false);
        reset("AppConfig", "billingManager", null);
    }

    private static Object reset(String cls, String field, Object value)
    {
        try {
            Field f = Class.forName("com.tornedex.lucidpod." + cls).getDeclaredField(field);
            f.setAccessible(true);
            Object old = f.get(null);
            f.set(null, value);
            return old;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void create(Class<? extends Service> cls)
    {
        Intent intent = new Intent(app, cls);
        Service service = Robolectric.buildService(cls, intent).create().get();
        services.put(cls.getName(), service);
        ShadowApplication shadow = shadowOf(app);
        shadow.setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), service.onBind(intent));
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls)
    {
        return (T) services.get(cls.getName());
    }

    /**
     * Runs started-service commands, background tasks and due main-thread messages until none is
     * left; an app that is still busy after 30 s fails the test instead of hanging it.
     */
    public void settle()
    {
        long end = System.nanoTime() + 30_000_000_000L;
        for (int quiet = 0; quiet < 3; ) {
            if (System.nanoTime() > end)
                throw new AssertionError("the app did not settle within 30 s");
            boolean busy = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                Service service = services.get(intent.getComponent().getClassName());
                // Android creates a service on its first start. Here, an intent for a service that
                // was not created up front is dropped.
                if (service != null)
                    service.onStartCommand(intent, 0, ++startId);
                busy = true;
            }
            while (running.get() > 0) {
                busy = true;
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                busy = true;
            }
            quiet = busy ? 0 : quiet + 1;
        }
    }
}
