/*
 * Runs TFTP server and client transfers as a started service, with every command arriving as an
 * intent action in onStartCommand. The one server thread lives in a static field guarded by
 * serverLock, and client threads sit in a static list, newest first, that is its own lock. Both
 * are static, so getServerThread and isServerRunning can read them without a service instance. The
 * notify methods send local broadcasts, with progress updates throttled to one per second. After
 * each command the service stops itself once no server thread is alive and the client list is
 * empty.
 */
package it.valrevan.tftpcs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import java.net.Inet4Address;
import java.util.ArrayList;
import java.util.Iterator;

import unnamed.LocalBroadcastHub;
import unnamed.TftpClientThread;
import unnamed.TftpServerThread;
import unnamed.TftpSocket;

public class TftpService extends Service {
    /**
     * Time of the last progress broadcast, read and written only under progressLock.
     */
    public long lastProgressTime;
    public static TftpServerThread serverThread;
    public static Object serverLock = new Object();
    /**
     * Every access synchronizes on the list itself; index 0 holds the most recently started
     * client.
     */
    public static ArrayList<TftpClientThread> clientThreads = new ArrayList<TftpClientThread>();
    public LocalBroadcastHub broadcaster;
    public NotificationManager notificationManager;
    /**
     * Created on the first onStartCommand, so notifyProgressUpdate must not run before that, since
     * synchronizing on null throws.
     */
    public Object progressLock;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started with intents.
        return null;
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Initialize object members
        if (progressLock == null) {
            // Guarded so repeated commands keep the same lock and throttle time; setting the time
            // here drops any progress update within the first second.
            progressLock = new Object();
            lastProgressTime = System.currentTimeMillis();
        }
        if (broadcaster == null)
            broadcaster = LocalBroadcastHub.getInstance(this);

        // A sticky restart after the process was killed has no intent and nothing left to run
        if (intent == null) {
            stopIfIdle();
            return START_STICKY;
        }

        // Handle actions
        if ("tftp_server_start".equals(intent.getAction())) {
            // Falls back to 1069 when the intent has no port extra.
            int port = intent.getIntExtra("port", 1069);
            String rootFolderPath = intent.getStringExtra("local_folder");
            String onlyFromAddress = intent.getStringExtra("only_from_address");
            int onlyFromBits = intent.getIntExtra("only_from_bits", 0);
            // A second start while the server is alive is ignored, and its extras are discarded.
            if (isServerRunning())
                return START_STICKY;
            Inet4Address onlyFromFilterIPv4Address = null;
            // Any resolution failure, or a non-IPv4 result failing the cast, is swallowed and
            // leaves the filter null.
            try {
                onlyFromFilterIPv4Address = (Inet4Address) Inet4Address.getByName(onlyFromAddress);
            } catch (Exception e) {
            }
            synchronized (serverLock) {
                // Creating and starting under serverLock means isServerRunning and stopIfIdle,
                // which take the same lock, only see the thread once it is started.
                serverThread = new TftpServerThread(this, port, rootFolderPath, onlyFromFilterIPv4Address,
                        onlyFromBits);
                serverThread.start();
            }
        } else if ("tftp_server_stop".equals(intent.getAction())) {
            synchronized (serverLock) {
                if (serverThread != null) {
                    // The reference is cleared right after the interrupt, so isServerRunning
                    // reports false even while the old thread winds down.
                    serverThread.interrupt();
                    serverThread = null;
                }
            }
        } else if ("tftp_server_cleanup_requests".equals(intent.getAction())) {
            synchronized (serverLock) {
                if (serverThread != null) {
                    // A broadcast goes out only when cleanupRequests reports that something
                    // changed.
                    if (serverThread.cleanupRequests())
                        notifyServerChanged();
                }
            }
        } else if ("tftp_server_stop_request".equals(intent.getAction())) {
            synchronized (serverLock) {
                if (serverThread != null) {
                    int requestId = intent.getIntExtra("request_id", 0);
                    serverThread.stopRequest(requestId);
                }
            }
        } else if ("tftp_server_remove_request".equals(intent.getAction())) {
            synchronized (serverLock) {
                if (serverThread != null) {
                    int requestId = intent.getIntExtra("request_id", 0);
                    if (serverThread.removeRequest(requestId))
                        notifyServerChanged();
                }
            }
        } else if ("tftp_cleanup_clients".equals(intent.getAction())) {
            boolean notify = false;
            synchronized (clientThreads) {
                Iterator<TftpClientThread> iter = clientThreads.iterator();
                while (iter.hasNext()) {
                    TftpClientThread clientThread = iter.next();
                    // Only finished clients are dropped, each with its notification cancelled
                    // under the client's id; running ones stay listed.
                    if (!clientThread.isAlive()) {
                        iter.remove();
                        cancelNotification(clientThread.id);
                        notify = true;
                    }
                }
            }
            if (notify)
                notifyClientsChanged();
        } else if ("tftp_stop_client".equals(intent.getAction())) {
            synchronized (clientThreads) {
                Iterator<TftpClientThread> iter = clientThreads.iterator();
                // The stopped client leaves the list at once, without a client-changed broadcast
                // or a notification cancel here.
                int clientId = intent.getIntExtra("client_id", 0);
                while (iter.hasNext()) {
                    TftpClientThread clientThread = iter.next();
                    if (clientThread.id == clientId) {
                        iter.remove();
                        clientThread.interrupt();
                        break;
                    }
                }
            }
        } else if ("tftp_remove_client".equals(intent.getAction())) {
            boolean notify = false;
            synchronized (clientThreads) {
                Iterator<TftpClientThread> iter = clientThreads.iterator();
                int clientId = intent.getIntExtra("client_id", 0);
                while (iter.hasNext()) {
                    TftpClientThread clientThread = iter.next();
                    // A client is removed only if it has finished and its id matches; a matching
                    // client that is still running is left in place.
                    if (!clientThread.isAlive() && clientThread.id ==
                            clientId) {
                        iter.remove();
                        cancelNotification(clientId);
                        notify = true;
                    }
                }
            }
            if (notify)
                notifyClientsChanged();
        } else {
            // Any other action, including an unknown one, starts a client transfer: GET only for
            // tftp_client_get, PUT otherwise.
            TftpClientThread.RequestType requestType = "tftp_client_get".equals(intent.getAction()) ?
                    TftpClientThread.RequestType.GET : TftpClientThread.RequestType.PUT;
            // A missing or unknown mode extra makes valueOf throw before the thread exists;
            // numeric options default to 0.
            TftpClientThread clientThread = new TftpClientThread(
                    this, requestType, intent.getStringExtra("server"),
                    intent.getIntExtra("port", 69),
                    intent.getStringExtra("local_file"),
                    intent.getStringExtra("remote_file"),
                    TftpSocket.TransferMode.valueOf(intent.getStringExtra("mode")),
                    intent.getIntExtra("blksize", 0),
                    intent.getIntExtra("timeout", 0),
                    intent.getIntExtra("retries", 0));
            synchronized (clientThreads) {
                // Added before the thread starts, so the stopIfIdle call below sees a non-empty
                // list and keeps the service alive.
                clientThreads.add(0, clientThread);
            }
            clientThread.start();
        }

        // Terminate the service if idle
        stopIfIdle();

        // The service has to be stopped explicitly
        return START_STICKY;
    }

    public static TftpServerThread getServerThread() {
        synchronized (serverLock) {
            return serverThread;
        }
    }

    public static boolean isServerRunning() {
        synchronized (serverLock) {
            return serverThread != null && serverThread.isAlive();
        }
    }

    public String getNotificationChannelId() {
        // Channels only exist from Android O on, so older versions get a null id.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return null;
        if (notificationManager == null)
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel id is the package name; it is created once with low importance and reused
        // afterwards.
        NotificationChannel notificationChannel = notificationManager.getNotificationChannel(getPackageName());
        if (notificationChannel == null) {
            notificationChannel = new NotificationChannel(getPackageName(), getString(R.string.status),
                    NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        return notificationChannel.getId();
    }

    public void cancelNotification(int id) {
        if (notificationManager == null)
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(id);
    }

    public void notifyClientsChanged() {
        Intent intent = new Intent("tfpt_client_add_remove");
        broadcaster.sendBroadcast(intent);
    }

    public void notifyProgressUpdate() {
        synchronized (progressLock) {
            long now = System.currentTimeMillis();
            // Example: with the last broadcast at 10000 ms, a call at 10600 ms sees 600 and is
            // dropped; one at 11000 ms passes and moves the mark to 11000. Checking and updating
            // under one lock lets only one concurrent caller through per second.
            if ((now - lastProgressTime) < 1000)
                return;
            lastProgressTime = now;
        }
        // The broadcast is sent outside the lock so other callers are not held up.
        Intent intent = new Intent("tfpt_progress_update");
        broadcaster.sendBroadcast(intent);
    }

    public void notifyServerChanged() {
        Intent intent = new Intent("tfpt_server_add_remove");
        broadcaster.sendBroadcast(intent);
    }

    public void showNotification(int id, Notification notification) {
        if (notificationManager == null)
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(id, notification);
    }

    /**
     * Finished clients still in the list count as work, so the service keeps running until a
     * cleanup or remove command empties the list.
     */
    public void stopIfIdle() {
        synchronized (serverLock) {
            if (serverThread != null && serverThread.isAlive())
                return;
        }
        synchronized (clientThreads) {
            if (clientThreads.size() != 0)
                return;
        }
        stopSelf();
    }
}
