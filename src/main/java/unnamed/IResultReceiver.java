package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/** Binder interface of a result receiver, under the support library's descriptor. */
public interface IResultReceiver extends IInterface {
    /** The local side: a Binder that answers queryLocalInterface with itself. */
    class Stub extends Binder implements IResultReceiver {
        public Stub() {
            // Registers this object under the descriptor, so queryLocalInterface with that
            // descriptor returns this Stub in the same process.
            attachInterface(this, "android.support.v4.os.IResultReceiver");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /** A receiver in another process, reached through its binder. */
        public static class Proxy implements IResultReceiver {
            public final IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                // A proxy hands out the remote binder, not itself.
                return remote;
            }
        }
    }
}
