package com.ixdato.roqya.alatfal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part in the tests and the start example: Android creates and starts each service
 * that the app starts, while Robolectric only records the start.
 */
final class Host {
    /** The AudioCacheService instance that the screen binds, once a test has created it */
    static AudioCacheService cacheService;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Forgets what an earlier test left in static fields: the LocalBroadcastManager of an earlier
     * application with its receivers, the current playlist and the registered cache maps.
     */
    static void reset() throws ReflectiveOperationException {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field caches = AudioCacheService.class.getDeclaredField("caches");
        caches.setAccessible(true);
        caches.set(null, null);
        PlaylistManager.setCurrentPlaylist(null);
        cacheService = null;
    }

    /** Creates the AudioCacheService that bindService hands to the app. */
    static AudioCacheService bindCacheService() {
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(app(), AudioCacheService.class), cacheService.onBind(null));
        return cacheService;
    }

    /** Starts each service recorded as started, and those that they start, until none is left. */
    static void runStartedServices() {
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
            start(intent);
        }
    }

    /** Starts a service as Android would, and waits until an IntentService has handled the intent. */
    static Service start(Intent intent) {
        Class<? extends Service> type;
        try {
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        }
        catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        if (type == AudioCacheService.class && cacheService != null) {
            // Robolectric records a bindService as a start too; a bind creates the service only.
            if (intent.getAction() != null) {
                cacheService.onStartCommand(intent, 0, 1);
            }
            idle();
            return cacheService;
        }
        ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create().startCommand(0, 1);
        Service service = controller.get();
        if (service instanceof IntentService) {
            waitFor(() -> shadowOf(service).isStoppedBySelf());
            controller.destroy();
        }
        idle();
        return service;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(5);
            }
            catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Collects the local broadcasts with these actions, in the order they come. */
    static List<Intent> listen(String... actions) {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }
}
