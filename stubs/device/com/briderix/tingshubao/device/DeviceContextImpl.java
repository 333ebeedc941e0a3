/*
 * Device harness. Stands in for: the service part of Android's system server (ActivityManager)
 * as seen through android.app.ContextImpl. Robolectric refuses implicit service intents and never
 * runs a service; here startService, stopService, bindService and unbindService go to Services,
 * which resolves the intent through the package manager (the manifest's intent-filters), keeps one
 * instance per service and calls the service's callbacks on the main thread. Every Context of the
 * app (activities, services, the application) ends in a ContextImpl, so all calls come here.
 * startService is still recorded by Robolectric (shadowOf(app).getNextStartedService() works),
 * with the resolved component set.
 */
package com.briderix.tingshubao.device;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.UserHandle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class DeviceContextImpl extends ShadowContextImpl {

    @RealObject
    private Context context;

    @Implementation
    @Override
    protected ComponentName startService(Intent service) {
        ComponentName cn = Services.start(context, service);
        if (cn != null) {
            super.startService(new Intent(service).setComponent(cn));
        }
        return cn;
    }

    @Implementation(minSdk = 26)
    @Override
    protected ComponentName startForegroundService(Intent service) {
        // Nothing here requires startForeground to follow, unlike Android 8 and later.
        return startService(service);
    }

    @Implementation
    @Override
    protected ComponentName startServiceAsUser(Intent service, UserHandle user) {
        return startService(service);
    }

    @Implementation
    @Override
    protected boolean stopService(Intent service) {
        return Services.stop(context, service);
    }

    @Implementation
    @Override
    protected boolean bindService(Intent service, ServiceConnection conn, int flags) {
        return Services.bind(context, service, conn, flags);
    }

    @Implementation
    @Override
    protected boolean bindServiceAsUser(Intent service, ServiceConnection conn, int flags,
            UserHandle user) {
        return Services.bind(context, service, conn, flags);
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection conn) {
        Services.unbind(conn);
    }
}
