/*
 * Stand-in for the offer wall of the net.cyneza ad SDK (an ad service is not rebuilt).
 * It keeps a points balance in memory that starts at 0 and has one app on offer (not yet
 * installed); showing the offers only counts the calls (offersShown).
 */
package net.cyneza.wall;

import java.util.ArrayList;

public class AdWall {

    /** Name of the wall's currency as the SDK reports it. */
    public static final String POINT_NAME = "points";

    private static int points;
    private static int offersShown;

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
        ArrayList<Object> offers = new ArrayList<Object>();
        offers.add("com.example.offer");
        notifier.onGetAdSource(offers);
    }

    public static synchronized void showAppOffers(Object notifier) {
        offersShown++;
    }
}
