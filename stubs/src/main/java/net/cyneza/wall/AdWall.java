/*
 * Stand-in for the offer wall of the net.cyneza ad SDK (an ad service is not rebuilt).
 * It keeps a points balance in memory that starts at 0, offers no apps and shows nothing.
 */
package net.cyneza.wall;

import java.util.ArrayList;

public class AdWall {

    /** Name of the wall's currency as the SDK reports it. */
    public static final String POINT_NAME = "points";

    private static int points;

    public static synchronized void getPoints(IAdWallGetPointsNotifier notifier) {
        notifier.onReceivePoints(POINT_NAME, points);
    }

    public static synchronized void awardPoints(int amount, Object notifier) {
        points += amount;
    }

    public static synchronized void spendPoints(int amount, Object notifier) {
        points -= amount;
    }

    public static void requestAdSourceList(IAdWallRequestAdSourceNotifier notifier) {
        notifier.onGetAdSource(new ArrayList<Object>());
    }

    public static void showAppOffers(Object notifier) {
    }
}
