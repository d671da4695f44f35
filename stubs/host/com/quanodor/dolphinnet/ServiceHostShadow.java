// Stand-in for Android's service host: a Robolectric shadow of ContextImpl whose startService and
// bindService reach one real service of each component, made by Robolectric.buildService, the way
// Android does: startService runs onStartCommand, a connection already bound is not called again,
// and the running services are reported to ActivityManager.
package com.quanodor.dolphinnet;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import static org.robolectric.Shadows.shadowOf;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ServiceHostShadow extends ShadowContextImpl {
    private static final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
    private static final Map<ServiceConnection, IBinder> bound = new HashMap<>();
    private static int startId;

    public static Service service(Class<? extends Service> serviceClass) {
        ServiceController<? extends Service> controller = services.get(new ComponentName(RuntimeEnvironment.getApplication(), serviceClass));
        return controller == null ? null : controller.get();
    }

    @SuppressWarnings("unchecked")
    private static Service create(Intent intent) {
        ComponentName component = intent.getComponent();
        if (!services.containsKey(component)) {
            try {
                services.put(component, Robolectric.buildService((Class<? extends Service>) Class.forName(component.getClassName()), intent).create());
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
            List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
            for (ComponentName name : services.keySet()) {
                ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
                info.service = name;
                running.add(info);
            }
            ActivityManager activityManager = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
            shadowOf(activityManager).setServices(running);
        }
        return services.get(component).get();
    }

    @Implementation
    @Override
    protected ComponentName startService(Intent intent) {
        // Runs onStartCommand at once on the caller's thread with one startId counter for all
        // services; Android posts it to the main thread and counts per service.
        create(intent).onStartCommand(intent, 0, ++startId);
        return intent.getComponent();
    }

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        if (!bound.containsKey(connection)) {
            // Calls onBind for each new connection and ignores flags; Android calls onBind once
            // per intent and, without BIND_AUTO_CREATE, creates no service.
            IBinder binder = create(intent).onBind(intent);
            bound.put(connection, binder);
            new Handler(Looper.getMainLooper()).post(() -> connection.onServiceConnected(intent.getComponent(), binder));
        }
        return true;
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection connection) {
        // Unlike Android, never calls onUnbind nor destroys the service.
        if (bound.remove(connection) == null) {
            throw new IllegalArgumentException("Service not registered: " + connection);
        }
    }

    public static void reset() {
        services.clear();
        bound.clear();
        startId = 0;
    }
}
