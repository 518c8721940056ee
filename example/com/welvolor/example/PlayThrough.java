/*
 * Plays the example game from start to finish under Robolectric and acts as the player on each
 * screen in turn. The test starts the API server, registers the game's id and key, builds
 * GameActivity, then waits for the protocol activity, the agreement, login, pay and notice dialogs
 * in that order, answering each with a click. Every wait goes through waitFor, which advances the
 * main looper and sleeps on the real clock so work on other threads can finish between checks. The
 * server is stopped in a finally block whatever the outcome.
 */
package com.welvolor.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.welvolor.android.R;
import com.welvolor.android.ui.AgreementDialog;
import com.welvolor.android.ui.BRUIAgreement;
import com.welvolor.android.ui.LoginDialog;
import com.welvolor.android.ui.NoticeDialog;
import com.welvolor.android.ui.PayDialog;
import com.welvolor.stub.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Runs the example game under Robolectric against the API stand-in, on the port the shipped
 * welvolor_config.json names, and answers the SDK's screens as a player would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = GameApplication.class)
public class PlayThrough {
    @Test
    public void play() {
        // The port must match the one the packaged config points the SDK at, or every request
        // fails.
        ApiServer server = ApiServer.start(18930);
        server.registerApp(GameActivity.GAME_ID, GameActivity.GAME_KEY);
        try {
            Application app = RuntimeEnvironment.getApplication();
            // Runs a second of main-looper time before the activity exists, so work posted during
            // application start has run.
            step(Duration.ofSeconds(1));
            Robolectric.buildActivity(GameActivity.class).setup();

            // Robolectric records the started protocol activity without launching it, so the test
            // takes its intent and builds the screen itself.
            waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
            Intent protocol = shadowOf(app).getNextStartedActivity();
            say("agrees to the protocol screen");
            BRUIAgreement screen = Robolectric.buildActivity(BRUIAgreement.class, protocol).setup().get();
            screen.findViewById(R.id.brAgree).performClick();

            // Each dialog is awaited before it is touched, because it appears only after the
            // previous step's event and request have completed.
            Dialog agreement = waitDialog(AgreementDialog.class);
            say("agrees to the user agreement");
            tap(agreement, R.id.brAgree);

            Dialog login = waitDialog(LoginDialog.class);
            say("types an account and a password");
            ((EditText) login.findViewById(R.id.brAccount)).setText("player1");
            ((EditText) login.findViewById(R.id.brPassword)).setText("secret1");
            tap(login, R.id.brLogin);

            Dialog payPage = waitDialog(PayDialog.class);
            say("closes the pay page without paying");
            // Closing without paying still produces a pay event, and the game's chain then moves
            // on to logout and exit.
            tap(payPage, R.id.brClose);

            Dialog notice = waitDialog(NoticeDialog.class);
            say("reads the notice and closes it");
            tap(notice, R.id.brClose);
            // A final second of looper time lets the exit work finish before the server stops.
            step(Duration.ofSeconds(1));
            System.out.println("[player] done");
        } finally {
            // Stopping in finally frees the port even when a wait fails with an assertion.
            server.stop();
        }
    }

    private static void say(String action) {
        System.out.println("[player] " + action);
    }

    private static void tap(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        // A zero step runs only the tasks already due, which delivers the click's posted work
        // without moving the clock.
        step(Duration.ZERO);
    }

    private static Dialog waitDialog(Class<? extends Dialog> type) {
        // Both the type and isShowing are checked, because the latest dialog can still be an
        // earlier screen or one already dismissed.
        waitFor(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static void waitFor(BooleanSupplier condition) {
        // 20_000_000_000 ns is 20 seconds of wall-clock time.
        long end = System.nanoTime() + 20_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) throw new AssertionError("The game waited too long");
            // Each pass advances 50 ms of looper time but sleeps at least 10 ms, so the 20-second
            // limit allows at most about 2000 passes, or about 100 seconds of looper time.
            step(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupted sleep is turned into a test failure rather than a silent retry.
                throw new AssertionError(e);
            }
        }
    }

    private static void step(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }
}
