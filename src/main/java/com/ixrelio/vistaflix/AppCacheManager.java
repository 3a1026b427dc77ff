/*
 * Shows a dialog reporting the size of the app's internal and external cache directories and lets
 * the user empty them. Measuring and deleting both run on background threads, and each result is
 * posted back to the UI thread, where it is dropped if the activity is ending or the dialog was
 * closed. The clear button stays disabled until a size above zero is known.
 */
package com.ixrelio.vistaflix;

import android.app.Activity;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import java.io.File;

public final class AppCacheManager {
    private AppCacheManager() {}

    public static void show(Activity activity, Runnable afterClear) {
        // The positive button gets a null listener here and its real click handler in the show
        // listener, replacing the default handler so the dialog stays open to show the result.
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("App cache").setMessage("Checking current cache size…\n\nDownloads are not affected.").setNegativeButton("Close", null).setPositiveButton("Clear cache", null).create();
        dialog.setOnShowListener(ignored -> {
            Button clear = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            clear.setEnabled(false);
            clear.setOnClickListener(v -> {
                clear.setEnabled(false);
                dialog.setMessage("Clearing app cache…\n\nYour downloads are not affected.");
                new Thread(() -> {
                    boolean allRemoved = clearCache(activity);
                    long after = cacheSize(activity);
                    activity.runOnUiThread(() -> {
                        if (activity.isFinishing() || activity.isDestroyed() || !dialog.isShowing()) return;
                        dialog.setMessage((allRemoved ? "App cache cleared." : "Some cache files could not be cleared.") + "\nCurrent cache: " + Downloads.fmtBytes(after) + "\n\nDownloads are not affected.");
                        // If anything remains the button can be pressed again; otherwise it reads
                        // "Cleared" and stays disabled.
                        clear.setText(after > 0 ? "Clear remaining" : "Cleared");
                        clear.setEnabled(after > 0);
                        // Runs only after a clear finishes and while the dialog is still open.
                        if (afterClear != null) afterClear.run();
                    });
                }, "vistaflix-clear-cache").start();
            });
        });
        dialog.show();
        new Thread(() -> {
            long size = cacheSize(activity);
            activity.runOnUiThread(() -> {
                if (activity.isFinishing() || activity.isDestroyed() || !dialog.isShowing()) return;
                dialog.setMessage("Current app cache: " + Downloads.fmtBytes(size) + "\n\nClearing cache will not remove downloads or files saved to your phone.");
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(size > 0);
            });
        }, "vistaflix-cache-size").start();
    }

    private static long cacheSize(Activity activity) {
        long size = directorySize(activity.getCacheDir());
        File external = activity.getExternalCacheDir();
        // The external directory is added only when it differs from the internal one, so the same
        // files are not counted twice.
        if (external != null && !external.equals(activity.getCacheDir())) size += directorySize(external);
        return size;
    }

    private static long directorySize(File file) {
        if (file == null || !file.exists()) return 0L;
        if (file.isFile()) return file.length();
        File[] children = file.listFiles();
        // A directory that cannot be listed counts as zero bytes.
        if (children == null) return 0L;
        long size = 0L;
        for (File child : children) size += directorySize(child);
        return size;
    }

    private static boolean clearCache(Activity activity) {
        boolean ok = clearContents(activity.getCacheDir());
        File external = activity.getExternalCacheDir();
        if (external != null && !external.equals(activity.getCacheDir())) ok &= clearContents(external);
        return ok;
    }

    /**
     * Deletes what is inside the directory but keeps the directory itself; a directory that cannot
     * be listed reports failure.
     */
    private static boolean clearContents(File directory) {
        if (directory == null || !directory.exists()) return true;
        if (!directory.isDirectory()) return directory.delete();
        File[] children = directory.listFiles();
        if (children == null) return false;
        boolean ok = true;
        for (File child : children) ok &= deleteRecursively(child);
        return ok;
    }

    private static boolean deleteRecursively(File file) {
        if (file == null || !file.exists()) return true;
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children == null) return false;
            boolean ok = true;
            for (File child : children) ok &= deleteRecursively(child);
            // Children go first because a directory must be empty before File.delete can remove
            // it; any failure makes the result false, though deletion continues for the rest.
            return file.delete() && ok;
        }
        return file.delete();
    }
}
