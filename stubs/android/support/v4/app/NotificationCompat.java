// Stand-in for the Android support library class android.support.v4.app.NotificationCompat (with its Builder):
// the served support-v4 r7 jar has a Builder without build() and setProgress(...), which the project calls.
// This class shadows the jar's NotificationCompat and NotificationCompat$Builder; it is own code written from
// the callers (HudManager, AlarmReceiver, MusicService, GCMIntentService), not the support library, and hands
// every call on to the framework's android.app.Notification.Builder.
package android.support.v4.app;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

public class NotificationCompat {

    /**
     * Id of the single notification channel the builder posts to on Android 8.0 and later, where a
     * notification without a channel is dropped by the system.
     */
    static final String DEFAULT_CHANNEL_ID = "default";

    /**
     * Builds a notification through the framework builder. Every setter returns this builder so
     * calls can be chained, as the callers do.
     */
    public static class Builder {
        private final Notification.Builder builder;

        @SuppressWarnings("deprecation")
        public Builder(Context context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ensureDefaultChannel(context);
                builder = new Notification.Builder(context, DEFAULT_CHANNEL_ID);
            } else {
                builder = new Notification.Builder(context);
            }
        }

        @SuppressWarnings("deprecation")
        public Builder setDefaults(int defaults) {
            builder.setDefaults(defaults);
            return this;
        }

        public Builder setAutoCancel(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        public Builder setWhen(long when) {
            builder.setWhen(when);
            return this;
        }

        public Builder setSmallIcon(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        public Builder setTicker(CharSequence tickerText) {
            builder.setTicker(tickerText);
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        @SuppressWarnings("deprecation")
        public Builder setVibrate(long[] pattern) {
            builder.setVibrate(pattern);
            return this;
        }

        public Builder setLargeIcon(Bitmap icon) {
            builder.setLargeIcon(icon);
            return this;
        }

        /**
         * Shows a progress bar in the notification: max and progress give a determinate bar,
         * indeterminate true gives a spinning one (HudManager passes 0, 0, true).
         */
        public Builder setProgress(int max, int progress, boolean indeterminate) {
            builder.setProgress(max, progress, indeterminate);
            return this;
        }

        @SuppressWarnings("deprecation")
        public Notification build() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                return builder.build();
            }
            return builder.getNotification();
        }
    }

    /**
     * Creates the default channel once, named after the application. createNotificationChannel
     * leaves an existing channel with the same id unchanged, so repeated calls are harmless.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private static void ensureDefaultChannel(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null || manager.getNotificationChannel(DEFAULT_CHANNEL_ID) != null) {
            return;
        }
        CharSequence name = context.getApplicationInfo().loadLabel(context.getPackageManager());
        manager.createNotificationChannel(new NotificationChannel(DEFAULT_CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT));
    }
}
