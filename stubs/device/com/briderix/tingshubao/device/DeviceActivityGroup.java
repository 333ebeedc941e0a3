/*
 * Device harness. Stands in for: ActivityGroup (VMain) as an Activity, with the Activity
 * behaviour of DeviceActivity. Robolectric runs Activity's shadow methods on the group's shadow,
 * which therefore must be a DeviceActivity; getCurrentActivity is the platform's (the
 * LocalActivityManager's current activity), where Robolectric's ShadowActivityGroup answered null.
 * In a test, read a group's shadow as shadowOf((Activity) group).
 */
package com.briderix.tingshubao.device;

import android.app.ActivityGroup;

import org.robolectric.annotation.Implements;

@Implements(ActivityGroup.class)
public class DeviceActivityGroup extends DeviceActivity {
}
