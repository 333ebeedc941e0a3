/*
 * Device harness. Stands in for: how Android treats an activity embedded by LocalActivityManager
 * (VMain's tabs and player), which Robolectric's ShadowActivity leaves out:
 * - getParent() answers the parent attach gave the activity (its mParent); Robolectric answered
 *   only a parent given with setParent, so what a tab hands to VMain (BaseActivity.onKeyDown
 *   passes BACK on) was lost;
 * - finish() of an embedded activity goes to its parent's finishFromChild (which finishes the
 *   parent), as Activity.finish does on a phone; Robolectric only marked the child finished.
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
        return parent != null ? parent : embeddedIn();
    }

    @Implementation
    @Override
    protected void finish() {
        Activity parent = embeddedIn();
        if (parent != null) {
            parent.finishFromChild(activity);
        } else {
            super.finish();
        }
    }

    private Activity embeddedIn() {
        return (Activity) ReflectionHelpers.getField(activity, "mParent");
    }
}
