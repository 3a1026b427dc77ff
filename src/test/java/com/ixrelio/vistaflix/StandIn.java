package com.ixrelio.vistaflix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import standin.StandInServer;

/** Starts the stand-in server once per JVM and points the app's base URLs at it; the tests' view helpers. */
final class StandIn {
    private StandIn() {}

    static StandInServer server;

    /**
     * Call from a test class's static initializer, before any app class loads: the base URL
     * constants read vistaflix.server when their class loads.
     */
    static String start() {
        synchronized (System.class) {
            String url = System.getProperty("vistaflix.server");
            if (url == null) {
                server = StandInServer.start(0);
                url = server.url();
                System.setProperty("vistaflix.server", url);
            }
            return url;
        }
    }

    /** Runs the main looper until the condition holds (30 s at most). */
    static void waitFor(BooleanSupplier done) { waitFor(done, 0); }

    /** The same, moving the clock on by stepMs a round (ExoPlayer's retry delays). */
    static void waitFor(BooleanSupplier done, long stepMs) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs));
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    static View root(Activity a) { return a.getWindow().getDecorView(); }

    /** v and every view under it. */
    static List<View> views(View v) {
        List<View> out = new ArrayList<>();
        out.add(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) out.addAll(views(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    /** The texts shown under v. */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        for (View t : views(v)) if (t instanceof TextView && t.isShown()) out.add(((TextView) t).getText().toString());
        return out;
    }

    /** The view with this text under v, shown or not (the drawer is closed). */
    static TextView find(View v, String text) {
        for (View t : views(v)) if (t instanceof TextView && text.contentEquals(((TextView) t).getText())) return (TextView) t;
        return null;
    }

    /** Taps the view showing text, or the row holding it. */
    static void tap(View in, String text) {
        View v = find(in, text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts an API call with a callback and returns its result; an error fails the test. */
    static <T> T await(Function<MovieBox.Callback<T>, ?> call) {
        AtomicReference<Object> out = new AtomicReference<>();
        call.apply(new MovieBox.Callback<T>() {
            @Override public void onSuccess(T result) { out.set(new Object[]{result}); }
            @Override public void onError(String message) { out.set(message); }
        });
        waitFor(() -> out.get() != null);
        if (out.get() instanceof String) throw new AssertionError("API error: " + out.get());
        @SuppressWarnings("unchecked") T result = (T) ((Object[]) out.get())[0];
        return result;
    }
}
