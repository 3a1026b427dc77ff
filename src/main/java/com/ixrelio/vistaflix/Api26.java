/*
 * Static wrappers that build API-level-26 platform objects (a notification builder bound to a
 * channel, a notification channel, picture-in-picture params and a remote action) and pass
 * picture-in-picture calls on to a PlayerActivity; each method makes only that one platform call,
 * so callers must check the SDK level before using any of them.
 */
package com.ixrelio.vistaflix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.Context;
import android.graphics.drawable.Icon;

public final class Api26 {
    public static Notification.Builder notificationBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    public static NotificationChannel notificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static PictureInPictureParams.Builder pipParamsBuilder() {
        return new PictureInPictureParams.Builder();
    }

    public static RemoteAction remoteAction(Icon icon, CharSequence title, CharSequence contentDescription, PendingIntent intent) {
        return new RemoteAction(icon, title, contentDescription, intent);
    }

    public static void setPictureInPictureParams(PlayerActivity activity, PictureInPictureParams params) {
        activity.setPictureInPictureParams(params);
    }

    /**
     * The platform's boolean comes back unchanged: true when the activity is now in
     * picture-in-picture mode, false when the system declined.
     */
    public static boolean enterPictureInPictureMode(PlayerActivity activity, PictureInPictureParams params) {
        return activity.enterPictureInPictureMode(params);
    }
}
