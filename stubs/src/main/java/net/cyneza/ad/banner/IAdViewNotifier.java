/*
 * Stand-in for the banner listener interface of the net.cyneza ad SDK.
 */
package net.cyneza.ad.banner;

public interface IAdViewNotifier {

    void onClickedAdCb(AdsView adView);

    void onFailedAdCb(String adViewUnit);

    void onSwitchAdCb(AdsView adView);
}
