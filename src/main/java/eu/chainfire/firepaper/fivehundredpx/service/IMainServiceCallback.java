/*
 * Defines the Binder interface through which MainService hands one image result, an optional
 * Database.Image plus a file name, back to the process that asked for it. Stub is the receiving
 * end: it unpacks an incoming transaction and calls onImage. Proxy is the sending end: it packs
 * the same arguments into a Parcel and transacts on the remote binder. The wire order is the
 * interface token, an int flag of 1 or 0, the image's parcel data only when the flag is 1, and
 * then the file name. Both ends must keep that order.
 */
package eu.chainfire.firepaper.fivehundredpx.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import eu.chainfire.firepaper.fivehundredpx.data.Database;

public interface IMainServiceCallback extends IInterface {

    abstract class Stub extends Binder implements IMainServiceCallback {
        private static final String DESCRIPTOR = "eu.chainfire.firepaper.fivehundredpx.service.IMainServiceCallback";
        /**
         * Proxy sends this code and onTransact matches on it, so both must use the same value.
         */
        static final int TRANSACTION_onImage = (IBinder.FIRST_CALL_TRANSACTION + 0);


        /**
         * Cast an IBinder object into an IMainServiceCallback interface,
         * generating a proxy if needed.
         */
        public static IMainServiceCallback asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // For a binder that lives in this process, this returns the object attached in the
            // Stub constructor, so local calls skip Parcel marshaling entirely.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IMainServiceCallback))) {
                return ((IMainServiceCallback) iin);
            }
            return new Proxy(obj);
        }

        public Stub() {
            // Registers this object under DESCRIPTOR so asInterface can find it through
            // queryLocalInterface.
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the system's descriptor query so a caller can check which interface this
                // binder implements.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onImage: {
                    // Checks the token that Proxy writes with writeInterfaceToken before any
                    // argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    Database.Image _arg0;
                    // Reads the presence flag that Proxy writes: 0 means the image was null, and
                    // any other value means the image's fields follow.
                    if (0 != data.readInt()) {
                        _arg0 = Database.Image.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    String _arg1;
                    _arg1 = data.readString();
                    this.onImage(_arg0, _arg1);
                    // Writes the no-exception header that Proxy's readException expects in the
                    // reply.
                    reply.writeNoException();
                    return true;
                }
            }
            // Any unknown code falls through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IMainServiceCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onImage(Database.Image image, String filename) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((image != null)) {
                        _data.writeInt(1);
                        image.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeString(filename);
                    // Flags 0 make this a blocking call that returns only after the remote
                    // onTransact has finished.
                    mRemote.transact(Stub.TRANSACTION_onImage, _data, _reply, 0);
                    // Rethrows on this side an exception that the remote side reported in the
                    // reply.
                    _reply.readException();
                } finally {
                    // Both Parcels come from a pool through obtain, so they are recycled in
                    // finally even when transact throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    void onImage(Database.Image image, String filename) throws RemoteException;

}
