/*
 * Device harness. Stands in for: Activity.getParent() as Android answers it. Robolectric's
 * ShadowActivity answers only a parent given with setParent, so an activity embedded by
 * LocalActivityManager (VMain's tabs and player) had none, and what it hands to its parent
 * (BaseActivity.onKeyDown passes BACK to VMain) was lost. Here the parent attach gave the
 * activity (its mParent) is answered, as on a phone.
 */
package com.briderix.tingshubao.device;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@Implements(Activity.class)
public class DeviceActivity extends ShadowActivity {

    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected Activity getParent() {
        Activity parent = super.getParent();
        return parent != null ? parent : (Activity) ReflectionHelpers.getField(activity, "mParent");
    }
}
