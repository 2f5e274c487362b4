/*
 * Drives the server's notification through the server's life. onServerStarted builds it and puts
 * the service in the foreground. onServerError takes the service out of the foreground but reposts
 * the notification with the error text. Both calls end with notifyServerChanged so the rest of the
 * app sees the new state.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import it.valrevan.tftpcs.MainActivity;
import it.valrevan.tftpcs.R;
import it.valrevan.tftpcs.TftpService;

/** Keeps the server's foreground notification, whose icon shows whether transfers are active. */
public class ServiceListener extends ServiceListenerBase implements TftpServer.Listener {
    /**
     * Client transfers number their notifications from the value after this one, so none collides
     * with the server's.
     */
    public static final int NOTIFICATION_ID = 1;

    public TftpServer server;
    public NotificationCompat.Builder notificationBuilder;
    public int notificationId = NOTIFICATION_ID;

    public ServiceListener(TftpService service) {
        super(service);
    }

    /**
     * server must be set before this call, since its port goes into the text. The tap intent opens
     * MainActivity with the show_stask_list action.
     */
    public void onServerStarted() {
        Intent intent = new Intent(service, MainActivity.class).setAction("show_stask_list");
        notificationBuilder = new NotificationCompat.Builder(service, service.getNotificationChannelId())
                .setSmallIcon(R.drawable.ic_stat_tftp_server_idle)
                .setContentTitle(service.getString(R.string.app_name))
                .setContentText(service.getString(R.string.tftp_server_running, server.port))
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(service, 0, intent, PendingIntent.FLAG_IMMUTABLE));
        service.startForeground(notificationId, notificationBuilder.build());
        service.notifyServerChanged();
    }

    /** The server could not run: the notification shows why, and the service may stop. */
    public void onServerError(String text) {
        // Leaving the foreground removes the ongoing notification. It is then posted again as
        // non-ongoing, so the user can still read and dismiss the error. This relies on
        // onServerStarted having built notificationBuilder.
        service.stopForeground(true);
        notificationBuilder.setOngoing(false).setContentText(text);
        service.showNotification(notificationId, notificationBuilder.build());
        service.notifyServerChanged();
    }
}
