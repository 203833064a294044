/*
 * Stand-in for Unity Ads 3 (the Unity Ads SDK is not served here): no ad server, so nothing is
 * ready before initialize; initialize makes one ad ready, whatever the placement, and show plays
 * it at once, telling the listeners that it started and then finished.
 */
package com.unity3d.ads;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public final class UnityAds {

    public enum FinishState { ERROR, SKIPPED, COMPLETED }

    public enum UnityAdsError { }

    private static final List<IUnityAdsListener> listeners = new ArrayList<>();
    private static boolean adLoaded;

    private UnityAds() {
    }

    public static synchronized void addListener(IUnityAdsListener listener) {
        listeners.add(listener);
    }

    public static synchronized void initialize(Activity activity, String gameId, boolean testMode) {
        adLoaded = true;
    }

    public static synchronized boolean isReady(String placementId) {
        return adLoaded;
    }

    public static void show(Activity activity, String placementId) {
        List<IUnityAdsListener> current;
        synchronized (UnityAds.class) {
            if (!isReady(placementId)) {
                return;
            }
            // The ad is used up; with no ad server here no other one loads.
            adLoaded = false;
            current = new ArrayList<>(listeners);
        }
        for (IUnityAdsListener listener : current) {
            listener.onUnityAdsStart(placementId);
        }
        for (IUnityAdsListener listener : current) {
            listener.onUnityAdsFinish(placementId, FinishState.COMPLETED);
        }
    }
}
