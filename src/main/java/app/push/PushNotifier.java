package app.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.pelrelio.genio.R;

/**
 * Posts a notice as an Android notification whose id is the notice's kind, so
 * ChatNotifier.cancelNotification(kind) takes it away. A later notice of the same kind replaces it.
 */
public class PushNotifier {
    private static final String CHANNEL = "chat";

    /** Tapping it opens the app. */
    public static void show(Context context, PushPayload payload) {
        show(context, payload, context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    /** Tapping it opens the given screen. */
    public static void show(Context context, PushPayload payload, Intent open) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, context.getString(R.string.mensajes), NotificationManager.IMPORTANCE_DEFAULT));
        }
        long when = payload.timeserver > 0 ? payload.timeserver : payload.timestamp;
        PendingIntent tap = PendingIntent.getActivity(context, payload.kind, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_chat_black_24dp)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(payload.text)
                .setWhen(when > 0 ? when : System.currentTimeMillis())
                .setContentIntent(tap)
                .setAutoCancel(true)
                .build();
        manager.notify(payload.kind, notification);
    }
}
