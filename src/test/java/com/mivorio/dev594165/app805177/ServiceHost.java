package com.mivorio.dev594165.app805177;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/**
 * Does Android's part for started services under Robolectric: each intent the app started is
 * handed to its service's running instance, created on first use.
 */
class ServiceHost {

    private final Map<String, Service> running = new HashMap<>();
    private int startId;

    void deliver() throws ClassNotFoundException {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            Service service = running.get(name);
            if (service == null) {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
                running.put(name, service);
            }
            service.onStartCommand(intent, 0, ++startId);
        }
    }

    void destroyAll() {
        for (Service service : running.values()) {
            service.onDestroy();
        }
        running.clear();
    }
}
