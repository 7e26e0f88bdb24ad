package androidx.room;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMultiInstanceInvalidationCallback extends IInterface {
    void onInvalidation(String[] strArr) throws RemoteException;

    /**
     * Attaching the descriptor lets queryLocalInterface return this object for callers in the same
     * process.
     */
    public static abstract class Stub extends Binder implements IMultiInstanceInvalidationCallback {
        public Stub() {
            attachInterface(this, "androidx.room.IMultiInstanceInvalidationCallback");
        }

        /**
         * Returns null for a null binder. A same-process binder is returned directly without
         * parceling, and any other binder is wrapped in a Proxy.
         */
        public static IMultiInstanceInvalidationCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("androidx.room.IMultiInstanceInvalidationCallback");
            if (queryLocalInterface != null && (queryLocalInterface instanceof IMultiInstanceInvalidationCallback)) {
                return (IMultiInstanceInvalidationCallback) queryLocalInterface;
            }
            return new Proxy(iBinder);
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            // Code 1 is onInvalidation. The other recognised code answers with the descriptor, and
            // all remaining codes go to Binder.
            if (i != 1) {
                if (i == 1598968902) {
                    parcel2.writeString("androidx.room.IMultiInstanceInvalidationCallback");
                    return true;
                }
                return super.onTransact(i, parcel, parcel2, i2);
            }
            // Fails unless the caller wrote the same interface token that Proxy writes first.
            parcel.enforceInterface("androidx.room.IMultiInstanceInvalidationCallback");
            onInvalidation(parcel.createStringArray());
            return true;
        }

        private static class Proxy implements IMultiInstanceInvalidationCallback {
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override // androidx.room.IMultiInstanceInvalidationCallback
            public void onInvalidation(String[] strArr) throws RemoteException {
                // Write order (token, then string array) must match the read order in onTransact.
                // The parcel is recycled even when transact throws.
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("androidx.room.IMultiInstanceInvalidationCallback");
                    obtain.writeStringArray(strArr);
                    // No reply parcel is passed, so nothing is read back from the callee.
                    this.mRemote.transact(1, obtain, null, 1);
                } finally {
                    obtain.recycle();
                }
            }
        }
    }
}
