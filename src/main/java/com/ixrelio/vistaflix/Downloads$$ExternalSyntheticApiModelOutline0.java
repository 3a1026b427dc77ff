package com.ixrelio.vistaflix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.Context;
import android.graphics.drawable.Icon;

/**
 * Static wrappers around platform types that exist only from API 26; callers must check the SDK
 * level before using any of them.
 */
public final class Downloads$$ExternalSyntheticApiModelOutline0 {
    public static Notification.Builder m(Context context, String str) {
        return new Notification.Builder(context, str);
    }

    public static NotificationChannel m(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }

    public static void m_2() {
    }

    public static PictureInPictureParams.Builder m() {
        return new PictureInPictureParams.Builder();
    }

    public static RemoteAction m(Icon icon, CharSequence charSequence, CharSequence charSequence2, PendingIntent pendingIntent) {
        return new RemoteAction(icon, charSequence, charSequence2, pendingIntent);
    }

    public static void m(PlayerActivity playerActivity, PictureInPictureParams pictureInPictureParams) {
        playerActivity.setPictureInPictureParams(pictureInPictureParams);
    }

    /**
     * Returns whether the activity actually entered picture-in-picture mode.
     */
    public static boolean m_3(PlayerActivity playerActivity, PictureInPictureParams pictureInPictureParams) {
        return playerActivity.enterPictureInPictureMode(pictureInPictureParams);
    }
}
