/*
 * Binder plumbing for a remote interface with one call, runRemoteAction. Stub.asInterface gives
 * callers either the local object or a Proxy. The Proxy sends the call as transaction 1, and
 * onTransact on the serving side unpacks it and runs the implementation. The descriptor string
 * must be identical everywhere it appears for enforceInterface and queryLocalInterface to succeed.
 */
package app.common;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMServiceInterface extends IInterface {

    void runRemoteAction() throws RemoteException;

    public abstract static class Stub extends Binder implements IMServiceInterface {

        private static class Proxy implements IMServiceInterface {
            private IBinder remote;
            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void runRemoteAction() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.pelrelio.parent.IMService");
                    // Flags 0 makes a blocking two-way call. readException rethrows any exception
                    // the remote side reported, and the finally block returns both parcels to the
                    // pool even then.
                    this.remote.transact(1, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        public Stub() {
            this.attachInterface(this, "com.pelrelio.parent.IMService");
        }

        public static IMServiceInterface asInterface(IBinder binder) {
            IMServiceInterface imsi;
            if (binder == null) {
                imsi = null;
            }
            else{
                IInterface iinterface = binder.queryLocalInterface("com.pelrelio.parent.IMService");
                // A local object of this type means caller and service share a process, so it is
                // used directly without marshalling; otherwise calls go through a Proxy.
                if (iinterface == null || !(iinterface instanceof IMServiceInterface)) {
                    imsi = new Proxy(binder);
                }
                else {
                    imsi = (IMServiceInterface)iinterface;
                }
            }
            return imsi;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int id, Parcel parcelRq, Parcel parcelRs, int flags) throws RemoteException {
            boolean ret = false;
            switch (id) {
                default:
                    ret = super.onTransact(id, parcelRq, parcelRs, flags);
                    break;
                case INTERFACE_TRANSACTION: /* 1598968902 */
                    parcelRs.writeString("com.pelrelio.parent.IMService");
                    ret = true;
                    break;
                case 1: {
                    // enforceInterface throws SecurityException on a token mismatch before the
                    // action runs; writeNoException afterwards lets the proxy's readException
                    // finish normally.
                    parcelRq.enforceInterface("com.pelrelio.parent.IMService");
                    ret = true;
                    this.runRemoteAction();
                    parcelRs.writeNoException();
                }
            }
            return ret;
        }
    }

}
