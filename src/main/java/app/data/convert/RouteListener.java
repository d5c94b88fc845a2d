/*
 * Receives the new audio route; CallConnection passes the CallAudioState route value.
 */
package app.data.convert;

public interface RouteListener {
    void onRouteChanged(int route);
}
