/*
 * Drives the quiz activity under Robolectric and checks what the page and the player can reach
 * through it: the launcher entry, window and WebView settings, the seven JavaScript bridges, link
 * routing, keys, sign-in, leaderboard, survey and ad flows. Each test builds a fresh activity
 * through start, then reads results from Robolectric shadows (last loaded URL, started intents,
 * toasts, logs, media players) or from static state of the games, survey and ad classes. Tests
 * that run idle do so because the activity posts that work to the main looper. After each test,
 * signOut empties the sign-in cache that signIn filled.
 */
package com.r.movie.quiz;

import static android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN;
import static android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.zbn;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.LeaderboardsClient;
import com.pollfish.main.PollFish;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Asset page the activity loads first; link routing must also keep it inside the WebView.
     */
    private static final String PAGE = "file:///android_asset/www/index.html";
    /**
     * URL the activity loads once a player is signed in: it reads the stored marathon score
     * through the nativeStorage bridge and passes it to the leaderboard bridge.
     */
    private static final String SUBMIT_SCORE =
            "javascript:leaderboard.submitScore(parseInt(nativeStorage.getItem(\"marathon_score\")))";
    /**
     * Request code expected on the sign-in intent, and passed back to onActivityResult to mimic
     * its reply.
     */
    private static final int RC_SIGN_IN = 1;

    /**
     * These three are set only by start; the two tests that never call it use the application
     * context instead.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;

    /**
     * setup runs create, start and resume, so the sign-in check and the first page load have
     * already happened when start returns.
     */
    private void start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webView1);
    }

    private void start() {
        start(null);
    }

    /**
     * Unchecked cast: the bridge's type comes from the caller's target type, so a wrong type fails
     * with ClassCastException at the assignment, not here.
     */
    @SuppressWarnings("unchecked")
    private <T> T bridge(String name) {
        return (T) shadowOf(webView).getJavascriptInterface(name);
    }

    /**
     * Only the latest load is kept, so each test checks the URL right after the step that should
     * set it.
     */
    private String lastUrl() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    /**
     * Runs the tasks queued on the main looper; without it, posted work such as exitApp, showBoard
     * or the ad's finish would not have run before the asserts.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Signs a player in with the games scope as play-services-auth's sign-in screen does; it keeps
     * the account in a cache of its own (zbn) beside Storage, which the next test must not see.
     */
    private static GoogleSignInAccount signIn() {
        GoogleSignInAccount account = GoogleSignInAccount.zaa("player", null, null, null, null, null, null,
                Long.MAX_VALUE / 1000, "player", Collections.singleton(new Scope(Scopes.GAMES_LITE)));
        zbn.zbc(RuntimeEnvironment.getApplication()).zbe(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN, account);
        return account;
    }

    /**
     * Clears the cached account after every test, so a signed-in test cannot skip the sign-in
     * screen of the next one.
     */
    @After
    public void signOut() {
        zbn.zbc(RuntimeEnvironment.getApplication()).zbd();
    }

    @Test
    public void startsFromTheLauncher() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        // Resolving the launcher intent first proves the manifest points the launcher at
        // MainActivity before the activity is started with that same intent.
        ResolveInfo info = context.getPackageManager().resolveActivity(launch, 0);
        assertEquals(MainActivity.class.getName(), info.activityInfo.name);
        start(launch);
        assertEquals(PAGE, lastUrl());
        int flags = activity.getWindow().getAttributes().flags;
        // Other window flags may be set too, so only these two bits are masked out and compared.
        assertEquals(FLAG_FULLSCREEN | FLAG_KEEP_SCREEN_ON, flags & (FLAG_FULLSCREEN | FLAG_KEEP_SCREEN_ON));
        assertEquals(AudioManager.STREAM_MUSIC, activity.getVolumeControlStream());
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled() && settings.getDatabaseEnabled());
        assertEquals(100, settings.getTextZoom());
        // Every bridge name the page script calls must be registered, or the page would meet an
        // undefined object.
        for (String name : new String[]{"AndAud", "AndInChk", "nativeStorage", "nativeBack", "jspollfish", "leaderboard", "unity"}) {
            assertNotNull(name, shadowOf(webView).getJavascriptInterface(name));
        }
    }

    @Test
    public void quizPageAndItsSoundsAreInThePackage() throws Exception {
        start();
        String page = new String(activity.getAssets().open("www/index.html").readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(page.contains("function back()") && page.contains("function endgame_back()"));
        // openFd throws for a missing or compressed asset, so opening and closing at once is the
        // whole check.
        activity.getAssets().openFd("www/sounds/correct.wav").close();
        activity.getAssets().openFd("www/sounds/wrong.wav").close();
    }

    /**
     * Covers both shouldOverrideUrlLoading overloads. The proxy answers getUrl only and returns
     * null for every other method, so a client that calls a method with a primitive result, such
     * as isForMainFrame, would fail on unboxing.
     */
    private boolean route(WebViewClient client, String url, boolean asRequest) {
        if (!asRequest) {
            return client.shouldOverrideUrlLoading(webView, url);
        }
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(
                WebResourceRequest.class.getClassLoader(), new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : null);
        return client.shouldOverrideUrlLoading(webView, request);
    }

    @Test
    public void linksStayInThePageOrOpenAnotherApp() {
        start();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        for (boolean asRequest : new boolean[]{false, true}) {
            // Cleared each round so intents left from the previous overload are not read as this
            // round's.
            shadowOf(activity).clearNextStartedActivities();
            // false means the WebView loads the page itself and no other app is opened.
            assertFalse(route(client, PAGE, asRequest));
            assertNull(shadowOf(activity).getNextStartedActivity());

            assertTrue(route(client, "mailto:someone@mail.example", asRequest));
            Intent mail = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_SENDTO, mail.getAction());
            // The data is a bare "mailto:" scheme; the recipient comes from EXTRA_EMAIL, not from
            // the address in the link.
            assertEquals("mailto:", mail.getDataString());
            assertArrayEquals(new String[]{"developer@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
            assertEquals("Movie QUIZ [app message]", mail.getStringExtra(Intent.EXTRA_SUBJECT));
            assertEquals("Εισάγετε την ερώτησή, το παράπονο ή την πρότασή σας παρακάτω:\n\n",
                    mail.getStringExtra(Intent.EXTRA_TEXT));

            assertTrue(route(client, "market://details?id=com.r.movie.quiz", asRequest));
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("market://details?id=com.r.movie.quiz", view.getDataString());

            // Any other web link also leaves the app by starting an activity on its URL.
            assertTrue(route(client, "https://www.example.com/profile", asRequest));
            assertEquals("https://www.example.com/profile", shadowOf(activity).getNextStartedActivity().getDataString());
        }
    }

    @Test
    public void backKeyCallsThePageAndMenuKeyIsConsumed() {
        start();
        // Menu is consumed but loads nothing, so the last URL is still the page.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        assertEquals(PAGE, lastUrl());
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("javascript:back()", lastUrl());
    }

    @Test
    public void playAudioPlaysAnAssetAndCatchesAMissingOne() {
        start();
        // Every source reports 200 ms, so the one-second idle below runs past the end of playback;
        // the create listener gathers each player's shadow in order.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        MainActivity.AudioInterface audio = bridge("AndAud");

        // A missing asset must be caught inside playAudio and create no player; an escaping
        // exception would fail the test here.
        audio.playAudio("www/sounds/missing.wav", "1");
        assertTrue(players.isEmpty());
        audio.playAudio("www/sounds/correct.wav", "1");
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // END is the state after release, so the player is released once playback completes.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }

    @Test
    public void networkCheckAnswersAndWarnsWhenOffline() {
        start();
        MainActivity.InternetInterface network = bridge("AndInChk");
        // Robolectric starts with a connected active network, so no toast is expected yet.
        assertTrue(network.isNetworkAvailable());
        assertNull(ShadowToast.getLatestToast());
        // A null active network is how the test takes the device offline.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(network.isNetworkAvailable());
        assertEquals("Δεν υπάρχει σύνδεση στο Internet!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storageKeepsValuesInThePreferences() {
        start();
        MainActivity.NativeStorageInterface storage = bridge("nativeStorage");
        // A missing key reads as the string "empty", not null.
        assertEquals("empty", storage.getItem("marathon_score"));
        storage.setItem("marathon_score", "7");
        assertEquals("7", storage.getItem("marathon_score"));
        // The value lands in the preferences file named crosswordPrefs, so it outlives the bridge
        // object.
        assertEquals("7", activity.getSharedPreferences("crosswordPrefs", Context.MODE_PRIVATE)
                .getString("marathon_score", null));
        // length counts the keys in that file, which starts empty in each test.
        assertEquals(1, storage.length());
        storage.removeItem("marathon_score");
        assertEquals("empty", storage.getItem("marathon_score"));
        assertEquals(0, storage.length());
    }

    @Test
    public void exitBlanksThePageAndFinishes() {
        start();
        this.<MainActivity.BackInterface>bridge("nativeBack").exitApp();
        idle();
        assertEquals("about:blank", lastUrl());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void everyResumeSetsUpTheSurveyThatThePageShowsAndHides() {
        start();
        // Params are set to null first, so the assertSame below can only pass if the resume passed
        // the activity's own builder.
        PollFish.initWith(activity, null);
        controller.pause().resume();
        assertSame(activity.paramsBuilder, PollFish.getParams());
        MainActivity.PollfishInterface survey = bridge("jspollfish");
        // The panel can only show after params have been kept, which the resume above did.
        survey.show();
        assertTrue(PollFish.isPanelShown());
        survey.hide();
        assertFalse(PollFish.isPanelShown());
    }

    @Test
    public void startWithoutAnAccountOpensSignIn() {
        start();
        // With no cached account, starting the activity asks for sign-in with a result.
        assertEquals(RC_SIGN_IN, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        activity.onActivityResult(RC_SIGN_IN, Activity.RESULT_CANCELED, null);
        // After a canceled sign-in, a full stop and restart must not ask again; the null below
        // proves no second request was made.
        controller.pause().stop().restart().resume();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void startSignedInSetsThePopupsAndSubmitsTheScore() {
        // Signing in before start lets the start-time check find the account, so popups are set
        // and the score is submitted without a sign-in screen.
        signIn();
        start();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, GamesClient.getGravityForPopups());
        assertSame(webView, GamesClient.getViewForPopups());
        assertEquals(SUBMIT_SCORE, lastUrl());
    }

    @Test
    public void signInResultSignsInOrToastsWhy() {
        start();
        // signIn both caches the account and returns it for the result extra under the key the
        // sign-in reply uses.
        activity.onActivityResult(RC_SIGN_IN, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", signIn()));
        assertSame(webView, GamesClient.getViewForPopups());
        assertEquals(SUBMIT_SCORE, lastUrl());
        assertNull(ShadowToast.getLatestToast());

        Status failed = new Status(CommonStatusCodes.NETWORK_ERROR, "Χωρίς δίκτυο");
        activity.onActivityResult(RC_SIGN_IN, Activity.RESULT_CANCELED, new Intent().putExtra("googleSignInStatus", failed));
        // The failure status's message follows the "Error Message:" prefix in the toast.
        assertEquals("Error Message:Χωρίς δίκτυο", ShadowToast.getTextOfLatestToast());
        activity.onActivityResult(RC_SIGN_IN, Activity.RESULT_CANCELED, null);
        // With no data at all, the toast falls back to the signin_other_error string.
        assertEquals("Error Message:" + activity.getString(R.string.signin_other_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leaderboardSignedInTakesTheScoreAndOpensTheBoard() {
        signIn();
        start();
        MainActivity.LeaderboardInterface board = bridge("leaderboard");
        // 42 becomes the board's best score, which the board intent carries below.
        board.submitScore(42);
        board.showBoard();
        idle();
        // Neither call loads a URL; the last one is still the score submission from start.
        assertEquals(SUBMIT_SCORE, lastUrl());
        IntentForResult shown = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(9004, shown.requestCode);
        assertEquals(activity.getString(R.string.leaderboard_id),
                shown.intent.getStringExtra(LeaderboardsClient.EXTRA_LEADERBOARD_ID));
        assertEquals(42, shown.intent.getLongExtra(LeaderboardsClient.EXTRA_SCORE, 0));
    }

    @Test
    public void leaderboardNotSignedInOpensSignIn() {
        start();
        // Drains the sign-in request made at start, so the one read below can only come from
        // showBoard.
        shadowOf(activity).getNextStartedActivityForResult();
        this.<MainActivity.LeaderboardInterface>bridge("leaderboard").showBoard();
        idle();
        assertEquals(RC_SIGN_IN, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void adShowsWhenReadyThenReturnsThePageAndTheSurvey() {
        start();
        MainActivity.UnityAdsInterface ads = bridge("unity");
        // The panel is hidden first, so its being shown afterwards proves the ad's finish reopened
        // the survey.
        PollFish.hide();
        assertTrue(ads.showAds());
        idle();
        // Finishing the ad sends the page to its end-of-game screen.
        assertEquals("javascript:endgame_back()", lastUrl());
        assertTrue(PollFish.isPanelShown());
        // The one ad is used up and no other is ready.
        assertFalse(ads.showAds());
    }

    @Test
    public void printLogWritesTheDebugLog() {
        start();
        activity.printLog("ready");
        // The tag includes the trailing colon and space and must match exactly.
        ShadowLog.LogItem item = ShadowLog.getLogsForTag("Quiz Log: ").get(0);
        assertEquals(Log.DEBUG, item.type);
        assertEquals("ready", item.msg);
    }

    @Test
    public void permissionNameIsTheDeclaredOne() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Manifest here is the app's own generated class in this package; the package manager must
        // know the permission under that same name.
        assertEquals(Manifest.permission.C2D_MESSAGE,
                context.getPackageManager().getPermissionInfo(Manifest.permission.C2D_MESSAGE, 0).name);
    }
}
