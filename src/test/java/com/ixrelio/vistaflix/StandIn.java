package com.ixrelio.vistaflix;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import standin.StandInServer;

/** Starts the stand-in server once per JVM and points the app's base URLs at it. */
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

    /** Runs the main looper until the condition holds (20 s at most). */
    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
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
