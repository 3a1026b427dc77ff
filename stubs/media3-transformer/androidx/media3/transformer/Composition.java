// Stand-in for androidx.media3.transformer, which no Maven registry serves at the media3 version
// the app uses. Only the members DownloadService calls; re-encoding is not available here, so
// every export reports an error and the app keeps its MediaExtractor copy.
package androidx.media3.transformer;

public final class Composition {
    Composition() {}
}
