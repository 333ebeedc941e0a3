/*
 * Device harness. Stands in for: the system server's handling of Service.stopSelf. Robolectric
 * only notes the call; on a phone the service is then destroyed (onDestroy) once no client is
 * bound to it, and a later start creates a new instance. Services does that.
 */
package com.briderix.tingshubao.device;

import android.app.Service;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowService;

@Implements(Service.class)
public class DeviceService extends ShadowService {

    @RealObject
    private Service self;

    @Implementation
    @Override
    protected void stopSelf() {
        super.stopSelf();
        Services.stopSelf(self);
    }

    @Implementation
    @Override
    protected void stopSelf(int startId) {
        super.stopSelf(startId);
        Services.stopSelf(self);
    }

    @Implementation
    @Override
    protected boolean stopSelfResult(int startId) {
        super.stopSelfResult(startId);
        return Services.stopSelf(self);
    }
}
