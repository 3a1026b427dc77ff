// Stand-in for androidx.media3.transformer, which no Maven registry serves at the media3 version
// the app uses. Only the members DownloadService calls; re-encoding is not available here, so
// every export reports an error and the app keeps its MediaExtractor copy.
package androidx.media3.transformer;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class Transformer {
    public interface Listener {
        default void onCompleted(Composition composition, ExportResult exportResult) {}

        default void onError(Composition composition, ExportResult exportResult, ExportException exportException) {}
    }

    public static final class Builder {
        public Builder(Context context) {}

        public Builder setAudioMimeType(String audioMimeType) { return this; }

        public Transformer build() { return new Transformer(); }
    }

    private final List<Listener> listeners = new ArrayList<>();

    private Transformer() {}

    public void addListener(Listener listener) { listeners.add(listener); }

    public void start(EditedMediaItem editedMediaItem, String path) {
        Composition composition = new Composition();
        ExportException error = new ExportException("Re-encoding is not available in this build.");
        for (Listener l : listeners) l.onError(composition, new ExportResult(), error);
    }
}
