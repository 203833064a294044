/*
 * Hosts a quiz page that runs from bundled assets in a full-screen WebView, and gives its
 * JavaScript native services through bridge objects: sound playback, a connectivity check,
 * key-value storage in SharedPreferences, app exit, Pollfish surveys, Play Games leaderboards and
 * Unity interstitial ads. Calls go both ways: the page invokes bridge methods, and native code
 * drives the page by loading javascript: URLs such as back(), endgame_back() or
 * leaderboard.submitScore. Sign-in is tried on each onStart, and a successful sign-in, whether
 * already held or returned to onActivityResult, pushes the stored marathon_score to the
 * leaderboard.
 */
package com.r.movie.quiz;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.tasks.OnSuccessListener;
import com.pollfish.constants.Position;
import com.pollfish.main.PollFish;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

import java.io.IOException;
import java.util.Map;

public class MainActivity extends AppCompatActivity {

    private WebView myWebView;
    /**
     * Request code passed with the sign-in intent; onActivityResult matches on it to pick out
     * sign-in results.
     */
    private static int RC_SIGN_IN = 1;
    /**
     * Request code for the leaderboard screen started in showLeaderboard.
     */
    private static final int RC_LEADERBOARD_UI = 9004;
    // Set once onStart has opened the interactive sign-in, so that a cancelled one is not reopened.
    private boolean signInStarted;
    /**
     * Built once per activity instance and passed to PollFish.initWith on every onResume, so
     * release mode and the top-right indicator apply to each initialisation.
     */
    PollFish.ParamsBuilder paramsBuilder = new PollFish.ParamsBuilder("YOUR_POLLFISH_API_KEY")
            .releaseMode(true)
            .indicatorPosition(Position.TOP_RIGHT)
            .build();

    /**
     * Game ID passed to UnityAds.initialize in onCreate, where the third argument false selects
     * non-test mode.
     */
    private String unityGameID = "YOUR_UNITY_GAME_ID";
    /**
     * Placement checked by isReady and shown by UnityAdsInterface.showAds.
     */
    private String interstitialPlacementId = "video";


    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState)  {

        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView or Android throws; with
        // FLAG_FULLSCREEN both the title and the status bar are hidden.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);
        // Hardware volume keys adjust the music stream even when no sound is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        myWebView = findViewById(R.id.webView1);
        // Unity Ads setup
        UnityAds.addListener(new UnityAdsListener());
        UnityAds.initialize (this, unityGameID, false);
        // webview settings
        WebSettings settings = myWebView.getSettings();
        // The whole quiz runs as script from the bundled assets, so JavaScript and DOM storage
        // must be on.
        settings.setJavaScriptEnabled(true);
        myWebView.setVerticalScrollBarEnabled(false);
        myWebView.setHorizontalScrollBarEnabled(false);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // Fixed at 100 percent so the system font size setting does not rescale the quiz layout.
        settings.setTextZoom(100);
        // Force-dark is switched off only where the WebView reports support; setForceDark throws
        // on WebViews that lack the feature.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
            WebSettingsCompat.setForceDark(settings, WebSettingsCompat.FORCE_DARK_OFF);
        }
        // open webview file
        myWebView.loadUrl("file:///android_asset/www/index.html");

        // Before KitKat the WebSQL database needs an explicit path; later WebViews manage the
        // location themselves and ignore this setting.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            settings.setDatabasePath("/data/data/" + myWebView.getContext().getPackageName() + "/databases/");
        }

        // Each bridge becomes a global object in the page under the given name, e.g.
        // nativeStorage.getItem; only methods marked @JavascriptInterface are callable from
        // script.
        myWebView.addJavascriptInterface(new AudioInterface(this), "AndAud");
        myWebView.addJavascriptInterface(new InternetInterface(this), "AndInChk");
        myWebView.addJavascriptInterface(new NativeStorageInterface(this), "nativeStorage");
        myWebView.addJavascriptInterface(new BackInterface(this), "nativeBack");
        myWebView.addJavascriptInterface(new PollfishInterface(this), "jspollfish");
        myWebView.addJavascriptInterface(new LeaderboardInterface(this), "leaderboard");
        myWebView.addJavascriptInterface(new UnityAdsInterface(this), "unity");

        // Both overloads hold the same routing: the String one is called by WebViews before
        // Android N, the WebResourceRequest one from N on.
        myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Intent intent;
                // A file: URL stays in the WebView. Every other URL is handed to another app and
                // the WebView does not load it.
                if (!url.startsWith("file:")) {
                    // A mailto: link ignores its own address and opens a mail composer prefilled
                    // with a fixed recipient, subject and body; ACTION_SENDTO with a bare mailto:
                    // URI limits the choice to email apps.
                    if (url.startsWith("mailto:")) {
                        intent = new Intent(Intent.ACTION_SENDTO);
                        intent.setData(Uri.parse("mailto:"));
                        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"developer@mail.example"});
                        intent.putExtra(Intent.EXTRA_SUBJECT, "Movie QUIZ [app message]");
                        intent.putExtra(Intent.EXTRA_TEXT, "Εισάγετε την ερώτησή, το παράπονο ή την πρότασή σας παρακάτω:" + "\n" + "\n");
                        startActivity(intent);
                        return true;
                    } else {
                        // Any other scheme, e.g. https, goes to whichever app handles ACTION_VIEW;
                        // startActivity throws ActivityNotFoundException if none does.
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    }
                }
                // Returning false lets the WebView load the file: URL itself.
                return false;
            }

            @RequiresApi(Build.VERSION_CODES.N)
            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Intent intent;
                // Same routing as the String overload, applied to the request's URL.
                String url = request.getUrl().toString();
                if (!url.startsWith("file:")) {
                    if (url.startsWith("mailto:")) {
                        intent = new Intent(Intent.ACTION_SENDTO);
                        intent.setData(Uri.parse("mailto:"));
                        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"developer@mail.example"});
                        intent.putExtra(Intent.EXTRA_SUBJECT, "Movie QUIZ [app message]");
                        intent.putExtra(Intent.EXTRA_TEXT, "Εισάγετε την ερώτησή, το παράπονο ή την πρότασή σας παρακάτω:" + "\n" + "\n");
                        startActivity(intent);
                        return true;
                    } else {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    }
                }
                return false;
            }
        });

        // Keeps the display on while this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }


    // used to sign in to play games; falls back to the sign-in intent when needed
    private void signInSilently() {
        // getLastSignedInAccount returns null before any sign-in, and hasPermissions is then
        // false, so a first launch takes the interactive branch.
        GoogleSignInOptions signInOption = GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN;
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);

        if (GoogleSignIn.hasPermissions(account, signInOption.getScopeArray())) {
            // Already signed in.
            // The signed in account is stored in the 'account' variable.
            GamesClient gamesClient = Games.getGamesClient(this, account);
            // Play Games popups are drawn at the top centre over the WebView.
            gamesClient.setGravityForPopups(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            gamesClient.setViewForPopups(myWebView);
            // Runs in the page: reads marathon_score through nativeStorage, parses it and hands it
            // to LeaderboardInterface.submitScore, which ends in submitTheScore.
            myWebView.loadUrl("javascript:leaderboard.submitScore(parseInt(nativeStorage.getItem(\"marathon_score\")))");
        } else if (!signInStarted) {
            // Not signed in yet: start the interactive sign-in.
            signInStarted = true;
            startSignInIntent();
        }
    }


    /**
     * The outcome of this screen arrives later in onActivityResult under RC_SIGN_IN.
     */
    private void startSignInIntent() {
        GoogleSignInClient signInClient = GoogleSignIn.getClient(this,
                GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
        Intent intent = signInClient.getSignInIntent();
        startActivityForResult(intent, RC_SIGN_IN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Other request codes, including RC_LEADERBOARD_UI, pass through without action.
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);

            // On success the same popup setup and score push as in signInSilently run for the
            // newly returned account.
            if (result.isSuccess()) {
                GamesClient gamesClient = Games.getGamesClient(this, result.getSignInAccount());
                gamesClient.setGravityForPopups(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                gamesClient.setViewForPopups(myWebView);
                myWebView.loadUrl("javascript:leaderboard.submitScore(parseInt(nativeStorage.getItem(\"marathon_score\")))");

            } else {

                // A failed or cancelled sign-in is only reported by toast; signInStarted stays
                // true, so onStart will not reopen the sign-in screen.
                String message = result.getStatus().getStatusMessage();
                if (message == null || message.isEmpty()) {
                    message = getString(R.string.signin_other_error);
                }
                Toast.makeText(this, "Error Message:" + message, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Tries sign-in every time the activity becomes visible. Without permissions this opens
        // the interactive sign-in, once.
        signInSilently();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        // pauseTimers stops JavaScript timers for every WebView in the process, not only this one,
        // until resumeTimers in onResume.
        myWebView.pauseTimers();
        super.onPause();
    }

    @Override
    protected void onResume() {
        myWebView.resumeTimers();
        super.onResume();
        // Pollfish is initialised again on each resume with the configuration built at
        // construction.
        PollFish.initWith(this, paramsBuilder );

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key is consumed and does nothing.
        if (keyCode == KeyEvent.KEYCODE_MENU){
            return true;
        }
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            // Back is handed to the page's back() function instead of finishing the activity; the
            // page can leave the app through nativeBack.exitApp.
            myWebView.loadUrl("javascript:back()");
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Reached from the page through LeaderboardInterface.showBoard, which posts it to the UI
     * thread.
     */
    private void showLeaderboard() {

        GoogleSignInOptions signInOption = GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN;
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);


        // Without the games scope this starts sign-in instead of showing the board; unlike onStart
        // it does not check signInStarted, so each request can reopen the sign-in screen.
        if (GoogleSignIn.hasPermissions(account, signInOption.getScopeArray())) {

            // Already signed in.
            // The signed in account is stored in the 'account' variable.
            // Submits the stored score before opening the board, so the board can include it.
            myWebView.loadUrl("javascript:leaderboard.submitScore(parseInt(nativeStorage.getItem(\"marathon_score\")))");
            // The intent is fetched asynchronously; the board opens only if the task succeeds, and
            // a failed task has no listener.
            Games.getLeaderboardsClient(this, account)
                    .getLeaderboardIntent(getString(R.string.leaderboard_id))
                    .addOnSuccessListener(new OnSuccessListener<Intent>() {
                        @Override
                        public void onSuccess(Intent intent) {
                            startActivityForResult(intent, RC_LEADERBOARD_UI);
                        }
                    });
        } else {
            // Not signed in yet: start the interactive sign-in.
            startSignInIntent();
        }

    }


    /**
     * Submits to the leaderboard whose ID is in string resources, for the last signed-in account;
     * the page reaches it through LeaderboardInterface.submitScore.
     */
    public void submitTheScore(int score) {
        Games.getLeaderboardsClient(this,
                GoogleSignIn.getLastSignedInAccount(this))
                .submitScore(getString(R.string.leaderboard_id), score);
    }


    public void printLog(String str) {
        Log.d("Quiz Log: ", str);
    }


    /**
     * Methods called from JavaScript run on a WebView background thread, not the UI thread.
     */
    public class AudioInterface {
        Context mContext;

        AudioInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void playAudio(String filename, String volume) {
            // volume arrives as a string from the page; a non-numeric value throws
            // NumberFormatException here, outside the try block.
            int intVolume = Integer.parseInt(volume);
                AssetFileDescriptor afd;
                try {
                    // openFd reads an asset stored uncompressed in the APK; a compressed or
                    // missing asset throws an IOException that is caught below.
                    afd = mContext.getAssets().openFd(filename);
                    MediaPlayer player = new MediaPlayer();
                    // The descriptor points into the APK file, so the offset and length select
                    // just this asset; it can be closed once setDataSource has taken it.
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    afd.close();
                    // The same gain goes to both channels; MediaPlayer treats 0 as silence and 1
                    // as full volume.
                    player.setVolume(intVolume, intVolume);
                    // Each call builds its own player and prepares it synchronously, so
                    // overlapping sounds play together.
                    player.prepare();
                    player.start();
                    // Each player frees itself when its sound ends, since no field keeps a
                    // reference to it.
                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            // Release its resources by calling release method
                            mediaPlayer.release();
                        }
                    });
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }


    public class InternetInterface {
        Context mContext;

        InternetInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public boolean isNetworkAvailable() {
            // Uses the enclosing activity's system service; with no connected network it shows a
            // short toast and returns false.
            ConnectivityManager connectivityManager
                    = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            // A null active network, e.g. in airplane mode, counts as disconnected.
            boolean isConnected = activeNetworkInfo != null && activeNetworkInfo.isConnected();
            if (isConnected) {
                return true;
            } else {
                Toast.makeText(mContext, "Δεν υπάρχει σύνδεση στο Internet!", Toast.LENGTH_SHORT).show();
                return false;
            }
        }
    }

    /**
     * Key-value storage for the page in the shape of setItem, getItem, removeItem and length, kept
     * in a private preferences file so values survive restarts.
     */
    public class NativeStorageInterface {
        Context mContext;
        /**
         * Opened when the bridge is constructed in onCreate, through the enclosing activity.
         */
        SharedPreferences cwPrefs = getSharedPreferences(
                "crosswordPrefs", Context.MODE_PRIVATE);

        NativeStorageInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void setItem(String key, String value) {
            // commit writes synchronously, so a getItem that follows sees the new value.
            cwPrefs.edit().putString(key, value).commit();
        }

        // returns "empty" when the key is not stored
        @JavascriptInterface
        public String getItem(String key) {
            String ret = null;
            if (cwPrefs.contains(key)) {
                ret = cwPrefs.getString(key, null);
            } else {
                ret = "empty";
            }
            return ret;
        }

        @JavascriptInterface
        public void removeItem(String key) {
            cwPrefs.edit().remove(key).commit();
        }

        @JavascriptInterface
        public int length() {
            // Counts every entry in the preferences file, whatever its type.
            Map<String, ?> all = cwPrefs.getAll();
            return all.size();
        }

    }

    public class BackInterface {
        Context mContext;

        BackInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void exitApp() {
            // Posted to the UI thread because WebView calls and finish cannot run on the bridge
            // thread; the page is blanked and history cleared before the activity finishes.
            myWebView.post(new Runnable() {
                @Override
                public void run() {
                    myWebView.pauseTimers();
                    myWebView.clearHistory();
                    myWebView.loadUrl("about:blank");
                    finish();
                }
            });

        }
    }

    public class PollfishInterface {
        Context mContext;
        PollfishInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void show() {

            // Shows or hides the Pollfish panel set up in onResume.
            PollFish.show();

        }

        @JavascriptInterface
        public void hide() {

            PollFish.hide();

        }

    }


    public class LeaderboardInterface {
        Context mContext;

        LeaderboardInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void showBoard() {
            // showLeaderboard touches the WebView and starts activities, so it is moved to the UI
            // thread.
            myWebView.post(new Runnable() {
                @Override
                public void run() {
                    showLeaderboard();
                }
            });

        }

        @JavascriptInterface
        public void submitScore(int score){
            // Runs on the bridge thread and returns nothing to the page.
            submitTheScore(score);
        }

    }


    public class UnityAdsInterface {
        Context mContext;

        UnityAdsInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public boolean showAds() {
            // True only when the placement has an ad loaded and it was asked to show; false tells
            // the page no ad is ready.
            if(UnityAds.isReady(interstitialPlacementId)){
                // mContext is the MainActivity passed in onCreate, so the cast holds.
                UnityAds.show((MainActivity) mContext, interstitialPlacementId);
                return true;
            }else {
                return false;

            }

        }

    }


    /**
     * Registered in onCreate; only the finish event is acted on.
     */
    private class UnityAdsListener implements IUnityAdsListener {

        @Override
        public void onUnityAdsReady(String s) {

        }

        @Override
        public void onUnityAdsStart(String s) {

        }

        @Override
        public void onUnityAdsFinish(String s, UnityAds.FinishState finishState) {
            // Posted to the UI thread for the WebView call; whatever the finish state, the page's
            // endgame_back() runs and the Pollfish panel is shown.
            myWebView.post(new Runnable() {
                @Override
                public void run() {
                    myWebView.loadUrl("javascript:endgame_back()");
                    PollFish.show();
                }
            });

        }

        @Override
        public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String s) {

        }
    }

}
