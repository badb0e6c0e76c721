/*
 * Drives an Activity under Robolectric the way a device would. It builds the page, then repeatedly
 * takes the services the app asked to start and idles the main looper until a condition holds or
 * ten seconds pass. Every intent taken is recorded in order. IntentService classes get a fresh
 * instance per intent; any other service is created once and kept, so its state carries across
 * start commands until stop() destroys it. The test waits for the grid to fill, clicks its first
 * child, then waits for an alert dialog.
 */
package com.renlera.song;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.AlertDialog;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part, as the README's example: starts the page named by -Dpage (Audioplayer by
 * default), runs the services it starts as Android would, taps the first track and prints the
 * grid's titles and dialog 2's text. stubs/audio/ must be served on port 8000.
 */
@RunWith(RobolectricTestRunner.class)
public class StartPage {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> started = new ArrayList<Intent>();
    /**
     * Built from the first plain-Service intent; every later plain-Service intent is started on
     * this same controller.
     */
    private ServiceController<? extends Service> audioCache;
    /**
     * Grows by one per startCommand, so the ids run 1, 2, 3 across the kept service's starts.
     */
    private int startId;

    /** Runs each service started so far: an IntentService per intent, a plain Service kept alive. */
    @SuppressWarnings("unchecked")
    void runServices() throws ClassNotFoundException {
        // getNextStartedService removes the intent it returns, so each is handled once, and
        // services started by one just run are picked up in the same loop.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(intent);
            final Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) {
                Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().handleIntent().destroy();
            }
            else {
                if (audioCache == null) {
                    audioCache = Robolectric.buildService((Class<? extends Service>) type, intent).create();
                }
                audioCache.withIntent(intent).startCommand(0, ++startId);
            }
            // Idling after each service lets the main-thread work it posted run before the next
            // intent.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the services and the main looper until done holds, for ten seconds at most. */
    void runUntil(final BooleanSupplier done) throws Exception {
        // The condition is checked before each round, so nothing runs if it already holds; on
        // timeout the method returns quietly and the caller must check.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            runServices();
            shadowOf(Looper.getMainLooper()).idle();
            // The pause gives other threads time to post their results.
            Thread.sleep(10);
        }
    }

    /** Ends the services kept alive, as Android does when the app goes. */
    void stop() {
        if (audioCache != null) {
            audioCache.destroy();
        }
    }

    List<Intent> started() {
        return started;
    }

    static RecyclerView grid(final Activity page) {
        // Expects the RecyclerView to be the first child of the content view; any other view there
        // throws ClassCastException.
        return (RecyclerView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
    }

    static List<String> titles(final Activity page) {
        final List<String> titles = new ArrayList<String>();
        // Counts only the children the RecyclerView has laid out, which may be fewer than the
        // adapter's items.
        for (int i = 0; i < grid(page).getChildCount(); i++) {
            titles.add(((TextView) grid(page).getChildAt(i)).getText().toString());
        }
        return titles;
    }

    @Test
    public void start() throws Exception {
        final String name = System.getProperty("page", "Audioplayer");
        final Activity page = Robolectric.buildActivity(Class.forName("com.renlera.song." + name).asSubclass(Activity.class)).setup().get();
        runUntil(() -> titles(page).size() > 0);
        System.out.println("Grid of " + name + ": " + titles(page));

        grid(page).getChildAt(0).performClick();
        runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog is null when none appeared within ten seconds, and then "(none)" is printed.
        System.out.println("Dialog 2:\n" + (dialog == null ? "(none)" : shadowOf(dialog).getMessage()));
    }
}
