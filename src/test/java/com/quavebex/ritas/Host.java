/*
 * Builds one AudioService and one AudioCacheService and registers their binders with the
 * Robolectric application, so the screen's bindService calls connect to them. runServices then
 * replays started intents by hand. Each goes to the matching bound instance or, for any other
 * service, to a fresh instance through run. The main looper is idled after each intent, so
 * broadcasts and connections are delivered. A Host must be created before the activity, so its
 * bindings are in place when the screen binds.
 */
package com.quavebex.ritas;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does the host's part that Robolectric leaves out: the services that the app binds are created
 * and connected, and the intents it starts are run in their services.
 */
final class Host {

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio;
    final AudioCacheService cache;

    Host() {
        // The support library's bus is a process-wide singleton: each test starts with a new one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // These two instances are both the ones bound and the ones runServices feeds.
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        ShadowApplication shadowApp = shadowOf(app);
        ComponentName audioName = new ComponentName(app, AudioService.class);
        // The player is bound under both its start action and its play action, and both map to the
        // same binder.
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.quavebex.ritas.audio.action.START", null, app, AudioService.class),
                audioName, audio.onBind(null));
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(
                new Intent(audio.getPlayAction(), null, app, AudioService.class), audioName, audio.onBind(null));
        // The cache is bound with an intent that carries no action, which runServices later uses
        // to skip the recorded bind.
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    /**
     * Runs each started intent in its service, the bound ones in the bound instance and the
     * others in a new one, until none is left; then lets the main thread deliver what they sent.
     */
    void runServices() {
        Intent intent;
        // Start ids count from 1 again on each call.
        int startId = 1;
        // Idling first delivers connections and posts that were pending before the call.
        idle();
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            String action = intent.getAction();
            // Robolectric records bindService intents as started too; those are skipped.
            if (name.equals(AudioService.class.getName()) && "com.quavebex.ritas.audio.action.START".equals(action)
                    || name.equals(AudioCacheService.class.getName()) && action == null) {
                continue;
            }
            if (name.equals(AudioService.class.getName())) {
                // Direct onStartCommand calls keep every intent in the bound instance, so its
                // state carries over.
                audio.onStartCommand(intent, 0, startId++);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cache.onStartCommand(intent, 0, startId++);
            } else {
                // Any other service, such as the playlist manager, runs in a new instance.
                run(intent);
            }
            // Idling after each intent delivers what it sent before the next one runs.
            idle();
        }
    }

    /** Runs one intent in a new instance of its service and waits for the service's worker. */
    Service run(Intent intent) {
        try {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
            controller.startCommand(0, 1);
            Service service = controller.get();
            // An IntentService handles its intent on its own looper, read by reflection and idled
            // so the work is done before run returns.
            if (service instanceof IntentService) {
                Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
                shadowOf(looper).idle();
            }
            idle();
            return service;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
