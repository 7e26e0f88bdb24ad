/*
 * Checks that table invalidations reach a callback built on the generated stub, both in-process
 * and through a Binder proxy. A Recorder subclass of the stub keeps the last table array it
 * receives. asInterface hands back the stub itself for a local object. For a plain Binder that
 * forwards each transaction to the stub, asInterface hands back a different proxy object.
 */
package androidx.room;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RoomCallbackTest {
    /**
     * Holds only the most recent array that was delivered.
     */
    private static class Recorder extends IMultiInstanceInvalidationCallback.Stub {
        String[] tables;

        @Override
        public void onInvalidation(String[] tables) {
            this.tables = tables;
        }
    }

    @Test
    public void invalidationReachesStubInProcessAndThroughProxy() throws RemoteException {
        Recorder stub = new Recorder();
        assertSame(stub, IMultiInstanceInvalidationCallback.Stub.asInterface(stub));

        // This Binder has no interface attached, so asInterface must wrap it in a proxy that
        // marshals calls into parcels.
        IBinder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return stub.transact(code, data, reply, flags);
            }
        };
        IMultiInstanceInvalidationCallback proxy = IMultiInstanceInvalidationCallback.Stub.asInterface(remote);
        assertNotSame(stub, proxy);
        proxy.onInvalidation(new String[] {"users", "rooms"});
        assertArrayEquals(new String[] {"users", "rooms"}, stub.tables);

        Parcel wrong = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // A foreign interface token must be refused with a SecurityException carried back in the
        // reply.
        wrong.writeInterfaceToken("other.Interface");
        wrong.writeStringArray(new String[] {"x"});
        remote.transact(IBinder.FIRST_CALL_TRANSACTION, wrong, reply, 0);
        assertThrows(SecurityException.class, reply::readException);
        // The unchanged array shows that the refused call never reached onInvalidation.
        assertArrayEquals(new String[] {"users", "rooms"}, stub.tables);
        wrong.recycle();
        reply.recycle();
    }
}
