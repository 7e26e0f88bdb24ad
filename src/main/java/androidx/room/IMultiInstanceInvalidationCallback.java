/*
 * Binder interface with one call, onInvalidation, which carries a string array of table names
 * across a process boundary. Stub is the receiving side: it registers itself under the descriptor
 * string and unpacks incoming transactions into onInvalidation. asInterface returns the Stub
 * itself when the binder lives in the same process. Otherwise it wraps the binder in Proxy, whose
 * onInvalidation writes the descriptor and array into a Parcel and sends it one-way. Both sides
 * have to agree on the descriptor and the transaction code.
 */
package androidx.room;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMultiInstanceInvalidationCallback extends IInterface {
    void onInvalidation(String[] tables) throws RemoteException;

    public static abstract class Stub extends Binder implements IMultiInstanceInvalidationCallback {
        public Stub() {
            // Registering the descriptor lets queryLocalInterface find this object, so callers in
            // the same process skip parceling.
            attachInterface(this, "androidx.room.IMultiInstanceInvalidationCallback");
        }

        public static IMultiInstanceInvalidationCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface("androidx.room.IMultiInstanceInvalidationCallback");
            if (localInterface != null && (localInterface instanceof IMultiInstanceInvalidationCallback)) {
                return (IMultiInstanceInvalidationCallback) localInterface;
            }
            return new Proxy(binder);
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // FIRST_CALL_TRANSACTION is onInvalidation. INTERFACE_TRANSACTION answers with the
            // descriptor, and all remaining codes go to Binder.
            if (code != IBinder.FIRST_CALL_TRANSACTION) {
                if (code == IBinder.INTERFACE_TRANSACTION) {
                    reply.writeString("androidx.room.IMultiInstanceInvalidationCallback");
                    return true;
                }
                return super.onTransact(code, data, reply, flags);
            }
            // Throws SecurityException if the interface token written by the caller differs from
            // this descriptor.
            data.enforceInterface("androidx.room.IMultiInstanceInvalidationCallback");
            onInvalidation(data.createStringArray());
            return true;
        }

        private static class Proxy implements IMultiInstanceInvalidationCallback {
            private IBinder mRemote;

            Proxy(IBinder binder) {
                this.mRemote = binder;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override // androidx.room.IMultiInstanceInvalidationCallback
            public void onInvalidation(String[] tables) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("androidx.room.IMultiInstanceInvalidationCallback");
                    data.writeStringArray(tables);
                    // FLAG_ONEWAY with a null reply returns without waiting for the receiver, so
                    // no result and no receiver-side exception comes back.
                    this.mRemote.transact(IBinder.FIRST_CALL_TRANSACTION, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // Runs even when transact throws, so the Parcel is always returned to the
                    // pool.
                    data.recycle();
                }
            }
        }
    }
}
