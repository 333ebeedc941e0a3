/*
 * Stand-in for the offer-wall SDK's ad source listener (net.cyneza.wall).
 */
package net.cyneza.wall;

import java.util.List;

public interface IAdWallRequestAdSourceNotifier {

    void onGetAdSource(List adList);

    void onFailedGetAdSource(String msg);
}
