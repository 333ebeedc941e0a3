/*
 * Stand-in for the banner view of the net.cyneza ad SDK (an ad service is not rebuilt).
 * It is an empty view: no ad is fetched or shown, so the listener is kept and never called.
 */
package net.cyneza.ad.banner;

import android.content.Context;
import android.view.View;

public class AdsView extends View {

    private IAdViewNotifier listener;

    public AdsView(Context context) {
        super(context);
    }

    public void setAdViewListener(IAdViewNotifier listener) {
        this.listener = listener;
    }
}
