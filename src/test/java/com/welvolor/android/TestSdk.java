package com.welvolor.android;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.welvolor.android.bean.BRSdkPay;
import com.welvolor.android.bean.BRSdkRole;
import com.welvolor.android.bean.BRSdkState;
import com.welvolor.android.bean.BRSdkUser;
import com.welvolor.android.core.BRSdkApi;
import com.welvolor.android.core.SdkConfig;
import com.welvolor.android.event.BREventListener;
import com.welvolor.android.utils.BRUtils;
import com.welvolor.stub.ApiServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * A game's side for the tests: the API stand-in, the SDK started as a game starts it, one
 * activity, and a listener that records every event as "name code message [details]".
 */
public class TestSdk {
    public static final String APP_ID = "app1";
    public static final String APP_KEY = "key1";
    /**
     * Copy-on-write, so iterating in find never throws even when an event is added during the
     * loop.
     */
    public final List<String> events = new CopyOnWriteArrayList<>();
    public ApiServer server;
    public Activity activity;

    public final BREventListener listener = new BREventListener() {
        @Override public void onProtocolEnd(BRSdkState state) { record("onProtocolEnd", state, ""); }
        @Override public void onInitFinished(BRSdkState state) { record("onInitFinished", state, ""); }
        // A failed login may carry no user; its details are then empty.
        @Override public void onLoginFinished(BRSdkState state, BRSdkUser user) { record("onLoginFinished", state, user == null ? "" : user.getUid() + " " + user.getUserName()); }
        @Override public void onUpRoleFinished(BRSdkState state, BRSdkRole role) { record("onUpRoleFinished", state, role.getRoleId()); }
        @Override public void onPayFinished(BRSdkState state, BRSdkPay pay) { record("onPayFinished", state, pay.getCpOrderId()); }
        @Override public void onLogoutFinished(BRSdkState state) { record("onLogoutFinished", state, ""); }
        @Override public void onExitFinished(BRSdkState state) { record("onExitFinished", state, ""); }
    };

    private void record(String name, BRSdkState state, String details) {
        // The game hears every event on its main thread.
        assertSame(Looper.getMainLooper(), Looper.myLooper());
        // Fields are joined by single spaces, so an empty message and empty details leave two
        // trailing spaces, as in "onInitFinished success  ".
        events.add(name + " " + state.getCode() + " " + state.getMessage() + " " + details);
    }

    /**
     * Starts the stand-in on a free port, then the SDK as a game does, pointed at the stand-in.
     */
    public static TestSdk start() {
        TestSdk sdk = new TestSdk();
        // Port 0 takes any free port; the real address is read back through getBaseUrl.
        sdk.server = ApiServer.start(0);
        sdk.server.registerApp(APP_ID, APP_KEY);
        // A device has been up for a while: the SDK's debounced clicks ignore the first 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The start loads the shipped config, so the config loaded next must come after it to win.
        BRSdkApi.getInstance().onAppCreate(RuntimeEnvironment.getApplication());
        // The shipped config must contain this exact address, or the SDK keeps talking to it
        // instead of the test server.
        SdkConfig.getInstance().loadConfig(BRUtils.readAssetsString("welvolor_config.json")
                .replace("http://127.0.0.1:18930", sdk.server.getBaseUrl()));
        sdk.activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set after the activity exists, so events raised while it is built are not recorded.
        BRSdkApi.getInstance().setEventListener(sdk.listener);
        return sdk;
    }

    public void stop() {
        server.stop();
    }

    /**
     * Runs the main looper, advancing its clock, until the condition holds; fails after 10 s.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        // A wall-clock limit of 10 s in nanoseconds, independent of the looper's clock.
        long end = System.nanoTime() + 10_000_000_000L;
        // The condition is checked before any idling, so a condition that already holds only gets
        // the final idle.
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                fail("Timed out waiting for " + what);
            }
            // Each round moves the looper clock 50 ms, so SDK timers fire far faster than real
            // time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                // The real pause gives network and other background threads time to post their
                // results.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Runs the tasks the condition's change has just posted, so callers see a settled state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the first event that starts with {@code prefix} and returns it. */
    public String waitEvent(String prefix) {
        waitFor(prefix, () -> find(prefix) != null);
        // waitFor returns nothing, so the event is looked up again; the first match wins, which is
        // why tests clear events before reusing a prefix.
        return find(prefix);
    }

    public String find(String prefix) {
        for (String event : events) {
            if (event.startsWith(prefix)) {
                return event;
            }
        }
        return null;
    }

    /** Waits until the latest dialog is showing and of the given type. */
    @SuppressWarnings("unchecked")
    public static <D extends Dialog> D waitDialog(Class<D> type) {
        // Only the latest dialog counts; an older dialog still showing does not satisfy the wait.
        waitFor(type.getSimpleName(), () -> type.isInstance(ShadowDialog.getLatestDialog())
                && ShadowDialog.getLatestDialog().isShowing());
        return (D) ShadowDialog.getLatestDialog();
    }

    /** onInit with the test app, agreeing to the agreement; waits for onInitFinished. */
    public void init() {
        BRSdkApi.getInstance().onInit(APP_ID, APP_KEY);
        click(waitDialog(com.welvolor.android.ui.AgreementDialog.class), R.id.brAgree);
        waitEvent("onInitFinished");
    }

    /** onLogin, typing the account and password into the login dialog; waits for onLoginFinished. */
    public void login(String account, String password) {
        BRSdkApi.getInstance().onLogin();
        Dialog dialog = waitDialog(com.welvolor.android.ui.LoginDialog.class);
        ((android.widget.TextView) dialog.findViewById(R.id.brAccount)).setText(account);
        ((android.widget.TextView) dialog.findViewById(R.id.brPassword)).setText(password);
        click(dialog, R.id.brLogin);
        waitEvent("onLoginFinished");
    }

    /** Taps a floating ball where it stands, as a player does. */
    public static void tap(View ball) {
        // Down and up at the same point (5, 300), so the ball sees a tap rather than a drag.
        ball.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 300, 0));
        ball.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 300, 0));
        // The condition holds at once, so this only idles the main looper.
        waitFor("tap", () -> true);
    }

    /** Clicks the view with the given id in the dialog, as a player taps it. */
    public static void click(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        if (view == null) {
            // fail throws, so performClick is never reached with a null view.
            fail("No view " + id);
        }
        view.performClick();
        // Runs what the click posted before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
