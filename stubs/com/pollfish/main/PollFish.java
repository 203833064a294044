/*
 * Stand-in for the Pollfish survey panel (the Pollfish SDK is not served here): initWith keeps
 * the params, show and hide set whether the panel shows.
 */
package com.pollfish.main;

import android.app.Activity;

import com.pollfish.constants.Position;

/**
 * Ignores the activity and fetches no survey, so show counts the panel shown once initWith has
 * run; the real SDK needs a received survey.
 */
public final class PollFish {

    private static ParamsBuilder params;
    private static boolean panelShown;

    private PollFish() {
    }

    public static synchronized void initWith(Activity activity, ParamsBuilder paramsBuilder) {
        params = paramsBuilder;
    }

    public static synchronized void show() {
        panelShown = params != null;
    }

    public static synchronized void hide() {
        panelShown = false;
    }

    public static synchronized ParamsBuilder getParams() {
        return params;
    }

    public static synchronized boolean isPanelShown() {
        return panelShown;
    }

    public static class ParamsBuilder {
        final String apiKey;
        boolean releaseMode;
        Position indicatorPosition;

        public ParamsBuilder(String apiKey) {
            this.apiKey = apiKey;
        }

        public ParamsBuilder releaseMode(boolean releaseMode) {
            this.releaseMode = releaseMode;
            return this;
        }

        public ParamsBuilder indicatorPosition(Position indicatorPosition) {
            this.indicatorPosition = indicatorPosition;
            return this;
        }

        public ParamsBuilder build() {
            return this;
        }
    }
}
