package net.ixvoro.musiic.song.ncs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the part of the device that Robolectric leaves out: it mounts external storage,
 * gives every media source a track that the player can play, and starts the services that the app
 * starts, one instance of each, handing it each start intent, while it runs the main looper.
 */
public final class Device {
    /** How long each media source plays, as the player sees it. */
    static final int TRACK_MILLIS = 180_000;

    private static final Map<Class<?>, Service> services = new HashMap<>();
    private static int startId;

    private Device() {
    }

    /** A fresh start of the app's process: no local broadcast receivers left from before. */
    public static void boot() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        services.clear();
    }

    /**
     * Runs the main looper, 10 ms of its clock at a time, and starts the services started meanwhile,
     * until the condition holds or ten seconds pass.
     *
     * @return whether the condition holds
     */
    public static boolean runUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            startServices();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** The running instance of a service that the app started, or null. */
    static <T extends Service> T service(Class<T> type) {
        return type.cast(services.get(type));
    }

    private static void startServices() {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        while ((intent = application.getNextStartedService()) != null) {
            Class<? extends Service> type;
            try {
                type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // Android makes a new instance once a service has stopped itself. This keeps the first
            // instance until boot() and hands it every later start.
            Service service = services.get(type);
            if (service == null) {
                service = Robolectric.buildService(type, intent).create().get();
                services.put(type, service);
            }
            service.onStartCommand(intent, 0, ++startId);
        }
    }
}
