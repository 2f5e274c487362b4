/*
 * Hands intents to receivers in the same process without going through the system. sendBroadcast
 * matches under the receivers lock, which is the same lock the registering callers hold. It then
 * posts delivery to the main thread, so onReceive always runs there whatever thread sent the
 * intent.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Broadcasts intents inside the app. Receivers are registered into receivers and actions (the
 * callers fill both maps under the lock on receivers); delivery happens on the main thread.
 */
public class LocalBroadcastHub {
    /**
     * One hub per process, built from the application context, so it holds no activity.
     */
    private static LocalBroadcastHub instance;

    public final HashMap<BroadcastReceiver, ArrayList<ReceiverRecord>> receivers = new HashMap<>();
    public final HashMap<String, ArrayList<ReceiverRecord>> actions = new HashMap<>();
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private LocalBroadcastHub(Context context) {
        this.context = context;
    }

    public static synchronized LocalBroadcastHub getInstance(Context context) {
        if (instance == null)
            instance = new LocalBroadcastHub(context.getApplicationContext());
        return instance;
    }

    /** Delivers the intent, on the main thread, to each live receiver whose filter matches it. */
    public boolean sendBroadcast(final Intent intent) {
        final ArrayList<ReceiverRecord> matches = new ArrayList<>();
        // Matching records are copied out under the lock, so delivery later runs without holding
        // it while registrations keep changing.
        synchronized (receivers) {
            ArrayList<ReceiverRecord> records = actions.get(intent.getAction());
            if (records != null)
                for (ReceiverRecord record : records)
                    if (record.filter.match(context.getContentResolver(), intent, false, "LocalBroadcastHub") >= 0)
                        matches.add(record);
        }
        // Nothing is posted when no filter matched. The false result tells the caller that no
        // receiver will get the intent.
        if (matches.isEmpty())
            return false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // dead is checked at delivery time, so a receiver marked dead between the send and
                // this run is skipped.
                for (ReceiverRecord record : matches)
                    if (!record.dead)
                        record.receiver.onReceive(context, intent);
            }
        });
        return true;
    }

    public static class ReceiverRecord {
        public final IntentFilter filter;
        public final BroadcastReceiver receiver;
        /**
         * Volatile because it can be set on one thread and read by the posted delivery on the main
         * thread.
         */
        public volatile boolean dead;

        public ReceiverRecord(IntentFilter filter, BroadcastReceiver receiver) {
            this.filter = filter;
            this.receiver = receiver;
        }
    }
}
