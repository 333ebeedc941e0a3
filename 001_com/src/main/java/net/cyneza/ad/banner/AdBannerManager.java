/*
 * Runs banner SDK setup once per process, under a static lock. The first init call stores the
 * publisher, app key and enable flag through n and q. Every call, first or later, then creates a y
 * with the context and calls a(false).
 */
package net.cyneza.ad.banner;

import android.content.Context;

import net.cyneza.ad.banner.d.y;
import net.cyneza.ad.banner.i.n;
import net.cyneza.ad.banner.i.q;

public class AdBannerManager {

	private static boolean initialized = false;

	private static Object lock = new Object();

	public static String getSdkVersion() {
		return "android_v2.3.4";
	}
	public static void init(Context context, String publisher, String appKey,
			boolean enable) {
		synchronized (lock) {
			// Later calls ignore their publisher, appKey and enable arguments, because only the
			// first call stores them.
			if (initialized) {
				y dataManager = new y(context, null);
				dataManager.a(false);
				return;
			} else {
				initialized = true;
				n.a(context, publisher);
				n.b(context, appKey);
				n.b(context, enable);

				q.a().a(context, publisher, appKey, enable);

				y dataManager = new y(context, null);
				dataManager.a(false);
			}
		}
	}

}
