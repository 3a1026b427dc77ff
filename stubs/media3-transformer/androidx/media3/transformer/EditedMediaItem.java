// Stand-in for androidx.media3.transformer, which no Maven registry serves at the media3 version
// the app uses. Only the members DownloadService calls; re-encoding is not available here, so
// every export reports an error and the app keeps its MediaExtractor copy.
package androidx.media3.transformer;

import androidx.media3.common.MediaItem;

public final class EditedMediaItem {
    private EditedMediaItem() {}

    public static final class Builder {
        public Builder(MediaItem mediaItem) {}

        public Builder setRemoveVideo(boolean removeVideo) { return this; }

        public EditedMediaItem build() { return new EditedMediaItem(); }
    }
}
