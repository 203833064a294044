/*
 * Stand-in for Play Games' client: keeps where the games service would show its popups.
 */
package com.google.android.gms.games;

import android.view.View;

public class GamesClient {

    private static int gravityForPopups;
    private static View viewForPopups;

    public void setGravityForPopups(int gravity) {
        gravityForPopups = gravity;
    }

    public void setViewForPopups(View view) {
        viewForPopups = view;
    }

    public static int getGravityForPopups() {
        return gravityForPopups;
    }

    public static View getViewForPopups() {
        return viewForPopups;
    }
}
