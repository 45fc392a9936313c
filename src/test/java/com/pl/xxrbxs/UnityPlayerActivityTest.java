/*
 * Drives UnityPlayerActivity under Robolectric and checks its effects mostly through the log lines
 * ShadowLog captures, which logs() reads for one tag at a time. Every test starts from the fully
 * set-up activity built in openGameScreen. Tests whose steps post work to the main looper call
 * idle() to run that work before asserting. Work done off the main thread is waited for by
 * await(), which polls a condition while idling the looper. The ad-switch test serves responses
 * from a local HttpServer, and the test swaps the status and body between requests.
 */
package com.pl.xxrbxs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.pl.xxrbxs.mi.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest {
    private ActivityController<UnityPlayerActivity> controller;
    private UnityPlayerActivity activity;

    @Before
    public void openGameScreen() {
        // setup() takes the activity through create, start, postCreate and resume and makes it
        // visible, so each test begins with the game screen already shown.
        controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Keeps only the message text for the given tag, in the order it was logged, so tests can
     * check both membership and position (for example the last Unity line).
     */
    private static List<String> logs(String tag) {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            out.add(item.msg);
        }
        return out;
    }

    /**
     * Runs the tasks already queued on the main looper. This lets work posted with a Handler, such
     * as toasts, dialog button handling and the stub ad worker's load result, happen before the
     * next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void appStartInitialisesAnalyticsAndAds() {
        // Needs the manifest's application class to be MyApplication, and its startup to have
        // initialised analytics with channel 小米 and the ad SDK with Constants.APP_ID.
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        assertTrue(logs("TalkingDataGA").contains("init YOUR_TALKINGDATA_APP_ID 小米"));
        assertTrue(logs("MimoSdk").contains("init " + Constants.APP_ID));
    }

    @Test
    public void gameScreenHostsFocusedUnityViewAndAnonymousAccount() {
        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        FrameLayout layer = activity.findViewById(R.id.u3dlayer);
        // The Unity view must be a direct child of the u3dlayer frame from the layout.
        assertSame(layer, activity.mUnityPlayer.getParent());
        // Before the window shows, only the activity's own request can give the view focus.
        assertTrue(Robolectric.buildActivity(UnityPlayerActivity.class).create().get().mUnityPlayer.isFocused());
        // The stub keeps the id it generates in shared preferences, so this returns the same id
        // the activity passed to setAccount.
        String deviceId = com.tendcloud.tenddata.TalkingDataGA.getDeviceId(activity);
        assertTrue(logs("TalkingDataGA").contains("setAccount " + deviceId));
        assertTrue(logs("TalkingDataGA").contains("setAccountType " + deviceId + " ANONYMOUS"));
    }

    @Test
    public void lifecycleReachesUnity() {
        controller.pause().resume();
        activity.onLowMemory();
        // Three memory callbacks are made here, but only two lowMemory lines are expected below.
        // So onLowMemory and exactly one of these two trim levels may forward to Unity.
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        // A default Configuration has orientation 0 (ORIENTATION_UNDEFINED), which gives the
        // expected "configurationChanged 0".
        activity.onConfigurationChanged(new Configuration());
        activity.onWindowFocusChanged(false);
        Intent intent = new Intent("next");
        controller.newIntent(intent);
        // The activity must store the new intent with setIntent; otherwise getIntent would still
        // return the launch intent.
        assertSame(intent, activity.getIntent());
        controller.pause().stop().destroy();
        List<String> unity = logs("UnityPlayer");
        assertTrue(unity.contains("pause"));
        assertTrue(unity.contains("resume"));
        assertEquals(2, unity.stream().filter("lowMemory"::equals).count());
        assertTrue(unity.contains("configurationChanged 0"));
        assertTrue(unity.contains("windowFocusChanged false"));
        // quit must be the very last Unity line, so destroy forwards it after whatever pause and
        // stop forwarded.
        assertEquals("quit", unity.get(unity.size() - 1));
    }

    @Test
    public void inputIsInjectedIntoUnity() {
        long t = SystemClock.uptimeMillis();
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
        // The (time, characters, deviceId, flags) constructor builds an ACTION_MULTIPLE key event
        // that carries the string "ab".
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(t, "ab", 0, 0)));
        assertTrue(activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0)));
        assertTrue(activity.onGenericMotionEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_HOVER_MOVE, 1, 1, 0)));
        List<String> unity = logs("UnityPlayer");
        // Each entry is matched in order against one injectEvent line. The touch event prints
        // "action=ACTION_DOWN, actionButton", which tells it apart from the key down. Each of the
        // five dispatch paths must therefore reach injectEvent exactly once.
        String[] expected = {"action=ACTION_DOWN", "action=ACTION_UP", "action=ACTION_MULTIPLE",
                "action=ACTION_DOWN, actionButton", "action=ACTION_HOVER_MOVE"};
        List<String> injected = new ArrayList<>();
        for (String line : unity) {
            if (line.startsWith("injectEvent")) injected.add(line);
        }
        assertEquals(expected.length, injected.size());
        for (int i = 0; i < expected.length; i++) {
            assertTrue(injected.get(i), injected.get(i).contains(expected[i]));
        }
    }

    @Test
    public void showToastShowsMessage() {
        activity.ShowToast("hello");
        // Lets a toast posted to the main thread appear before its text is read.
        idle();
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exitDialogFinishesOnlyOnConfirm() {
        activity.onExit();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("退出游戏", shadowOf(dialog).getTitle().toString());
        assertEquals("您是否要退出游戏?", shadowOf(dialog).getMessage().toString());
        assertNotNull(((ImageView) dialog.findViewById(android.R.id.icon)).getDrawable());
        assertEquals("取消", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // The first pass presses Cancel and expects the activity to keep running. The second pass
        // presses OK and expects finish() to have been called.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(activity.isFinishing());

        activity.onExit();
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("确定", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    /**
     * Polls done every 20 ms for up to 10 s and idles the main looper each round, so main-thread
     * callbacks can make the condition true. It fails with "timed out" once the deadline passes.
     * For example, a condition that first holds on the third poll returns after two sleeps, about
     * 40 ms.
     */
    private static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            idle();
        }
    }

    @Test
    public void requestWebDataSetsAdSwitches() throws Exception {
        // Single-element arrays let the handler lambda read values the test changes between
        // requests.
        final int[] status = {200};
        final String[] body = {""};
        // Port 0 makes the OS pick a free port, which is read back through getAddress() when the
        // URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body[0].getBytes(StandardCharsets.UTF_8);
            // The length is taken from the UTF-8 bytes rather than the string, so the
            // Content-Length matches what is written for the non-ASCII body.
            exchange.sendResponseHeaders(status[0], bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/ad";
        try {
            // The last inner array wins; only "true" switches an ad on.
            body[0] = "{\"result\":1,\"msg\":\"ok\",\"cname\":\"mi\","
                    + "\"json\":\"[[\\\"a\\\",\\\"b\\\",\\\"false\\\",\\\"false\\\"],"
                    + "[\\\"a\\\",\\\"b\\\",\\\"true\\\",\\\"yes\\\"]]\"}";
            activity.RequestWebData(url);
            // The third field sets relive and the fourth sets the coin ad. So "true" turns relive
            // on, while "yes" leaves the coin ad off.
            await(() -> "true".equals(activity.ShowRelive()));
            assertEquals("false", activity.ShowCoinAd());

            // A single array with both fields "true" must now turn the coin ad on as well.
            body[0] = "{\"result\":1,\"msg\":\"ok\",\"cname\":\"mi\",\"json\":\"[[\\\"a\\\",\\\"b\\\",\\\"true\\\",\\\"true\\\"]]\"}";
            activity.RequestWebData(url);
            await(() -> "true".equals(activity.ShowCoinAd()));

            // A 404 response must turn both switches off again rather than keep the previous
            // values.
            status[0] = 404;
            activity.RequestWebData(url);
            await(() -> "false".equals(activity.ShowRelive()) && "false".equals(activity.ShowCoinAd()));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void interstitialLoadsShowsAndReportsToGame() throws Exception {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        int children = decor.getChildCount();
        // "56" lies inside the accepted 55–57 range, so an ad is expected.
        activity.CurrentControlID("56");
        activity.ShowInterstitialAd();
        idle();
        // The interstitial must be added on top of the window's decor view as exactly one extra
        // child.
        assertEquals(children + 1, decor.getChildCount());
        ViewGroup ad = (ViewGroup) decor.getChildAt(children);
        // Child 0 is the stub's ad body. Clicking it must make the activity send AdSuccess to
        // AndroidAdManager with an empty argument.
        ad.getChildAt(0).performClick();
        idle();
        assertTrue(logs("UnityPlayer").contains("UnitySendMessage AndroidAdManager.AdSuccess()"));
        // Child 1 is the close button. Dismissing the ad must report AdFailed and remove the
        // overlay, which restores the child count.
        ad.getChildAt(1).performClick();
        idle();
        assertTrue(logs("UnityPlayer").contains("UnitySendMessage AndroidAdManager.AdFailed()"));
        assertEquals(children, decor.getChildCount());

        // The game asks from its own thread while no worker exists: one worker is made and its ad shows.
        Field worker = UnityPlayerActivity.class.getDeclaredField("mInAd");
        worker.setAccessible(true);
        worker.set(activity, null);
        // The call comes from a background thread. The ad view only shows up after idle() runs the
        // main-thread work it caused.
        Thread game = new Thread(() -> {
            try {
                activity.ShowInterstitialAd();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // A daemon thread cannot keep the JVM alive if the call hangs and the wait times out.
        game.setDaemon(true);
        game.start();
        await(() -> !game.isAlive());
        idle();
        assertEquals(children + 1, decor.getChildCount());
    }

    @Test
    public void interstitialOnlyForPositions55To57() throws Exception {
        // An empty id, and ids just outside the range on either side, must not even start a load,
        // so no MimoAd line may appear.
        for (String id : new String[] {"", "54", "58", "59"}) {
            activity.CurrentControlID(id);
            activity.ShowInterstitialAd();
        }
        idle();
        assertTrue(logs("MimoAd").isEmpty());
        activity.CurrentControlID("55");
        activity.ShowInterstitialAd();
        activity.CurrentControlID("57");
        activity.ShowInterstitialAd();
        // Both range ends, 55 and 57, must each start one load. Only the "load " lines count,
        // because the load result is posted and runs only when the looper idles.
        assertEquals(2, logs("MimoAd").stream().filter(l -> l.startsWith("load ")).count());
    }

    @Test
    public void tdEventLogsIdAndLabel() {
        activity.TDEvent("level", "3");
        // Expects the event id TDEvent with a one-entry map from the first argument to the second,
        // which the map's toString prints as {level=3}.
        assertTrue(logs("TalkingDataGA").contains("onEvent TDEvent {level=3}"));
    }

    @Test
    public void gameQueries() {
        assertEquals("小米", activity.Channel());
        assertEquals("true0", activity.ShowBannerAd());
    }
}
