/*
 * Stand-in for the offer-wall SDK's points listener (net.cyneza.wall).
 */
package net.cyneza.wall;

public interface IAdWallGetPointsNotifier {

    void onReceivePoints(String pointName, int totalPoints);

    void onFailReceivePoints();
}
