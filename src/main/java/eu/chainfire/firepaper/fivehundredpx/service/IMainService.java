/*
 * Defines a Binder IPC interface to the main service: a caller ID source, image requests carrying
 * a callback binder, seen, history and pinned-image calls, and typed preference reads. Stub is the
 * receiving side and Proxy the sending side for a binder in another process; asInterface decides
 * which one a caller gets. Each Proxy method writes the interface token and its arguments into a
 * Parcel in a fixed order and sends them under a transaction code. Stub.onTransact reads the same
 * fields in the same order, calls the implementation and writes back an exception header and the
 * result.
 */
package eu.chainfire.firepaper.fivehundredpx.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMainService extends IInterface {
	
	public abstract static class Stub extends Binder implements IMainService {
		/**
		 * Written first in every request and checked by enforceInterface on receipt; it is also
		 * the lookup key for queryLocalInterface, so both ends must use the identical string.
		 */
		private static final String DESCRIPTOR = "eu.chainfire.firepaper.fivehundredpx.service.IMainService";

		public Stub() {
			// Registering under DESCRIPTOR lets queryLocalInterface on this same binder find the
			// object, so in-process callers skip parceling.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * A null binder gives null. A binder in this process registered under DESCRIPTOR is
		 * returned directly, cast to IMainService. Any other binder is wrapped in a new Proxy on
		 * every call.
		 */
		public static IMainService asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IMainService))) {
				return ((IMainService)iin);
			}
			return new Proxy(obj);
		}

		public IBinder asBinder() {
			return this;
		}

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION in declaration order; for example
         * prefsGetBoolean is FIRST_CALL_TRANSACTION + 8. Inserting or reordering entries shifts
         * the codes, so sender and receiver must share this exact table.
         */
        static final int TRANSACTION_getNextCallerID = IBinder.FIRST_CALL_TRANSACTION + 0;
		static final int TRANSACTION_getNextImage = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_setImageSeen = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_getHistoryIdFromPxId = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_getPinnedImageId = IBinder.FIRST_CALL_TRANSACTION + 4;
		static final int TRANSACTION_prefsGetString = IBinder.FIRST_CALL_TRANSACTION + 5;
		static final int TRANSACTION_prefsGetInt = IBinder.FIRST_CALL_TRANSACTION + 6;
		static final int TRANSACTION_prefsGetLong = IBinder.FIRST_CALL_TRANSACTION + 7;
		static final int TRANSACTION_prefsGetBoolean = IBinder.FIRST_CALL_TRANSACTION + 8;
		static final int TRANSACTION_prefsGetFloat = IBinder.FIRST_CALL_TRANSACTION + 9;

        @Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
            case TRANSACTION_getNextCallerID:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // Takes no arguments; the request carries only the token.
                    int _result = this.getNextCallerID();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getNextImage: {
					data.enforceInterface(DESCRIPTOR);
					// The callback arrives as a binder and is turned into an IMainServiceCallback,
					// through which the implementation can reach the requester.
					IMainServiceCallback _arg0 = IMainServiceCallback.Stub.asInterface(data.readStrongBinder());
					int _arg1 = data.readInt();
					int _arg2 = data.readInt();
					int _arg3 = data.readInt();
					boolean _result = this.getNextImage(_arg0, _arg1, _arg2, _arg3);
					reply.writeNoException();
					// Booleans cross the parcel as ints: true is written as 1, false as 0, and any
					// non-zero int reads back as true.
					reply.writeInt(_result ? 1 : 0);
					return true;
				}
				case TRANSACTION_setImageSeen: {
					data.enforceInterface(DESCRIPTOR);
					long _arg0 = data.readLong();
					// No result follows; the reply carries only the no-exception marker, which the
					// Proxy still reads.
					this.setImageSeen(_arg0);
					reply.writeNoException();
					return true;
				}
                case TRANSACTION_getHistoryIdFromPxId: {
					data.enforceInterface(DESCRIPTOR);
                    long _arg0 = data.readLong();
                    long _result = this.getHistoryIdFromPxId(_arg0);
                    reply.writeNoException();
                    reply.writeLong(_result);
                    return true;
                }
                case TRANSACTION_getPinnedImageId: {
                    data.enforceInterface(DESCRIPTOR);
                    // The landscape flag is read inline and mapped with != 0, matching the Proxy's
                    // 1 or 0.
                    long _result = this.getPinnedImageId(data.readInt() != 0);
                    reply.writeNoException();
                    reply.writeLong(_result);
                    return true;
                }
                case TRANSACTION_prefsGetString: {
					data.enforceInterface(DESCRIPTOR);
					String _arg0 = data.readString();
					String _arg1 = data.readString();
					String _result = this.prefsGetString(_arg0, _arg1);
					reply.writeNoException();
					reply.writeString(_result);
					return true;
				}
				case TRANSACTION_prefsGetInt: {
					data.enforceInterface(DESCRIPTOR);
					String _arg0 = data.readString();
					int _arg1 = data.readInt();
					int _result = this.prefsGetInt(_arg0, _arg1);
					reply.writeNoException();
					reply.writeInt(_result);
					return true;
				}
				case TRANSACTION_prefsGetLong: {
					data.enforceInterface(DESCRIPTOR);
					String _arg0 = data.readString();
					long _arg1 = data.readLong();
					long _result = this.prefsGetLong(_arg0, _arg1);
					reply.writeNoException();
					reply.writeLong(_result);
					return true;
				}
				case TRANSACTION_prefsGetBoolean: {
					data.enforceInterface(DESCRIPTOR);
					String _arg0 = data.readString();
					boolean _arg1 = (0 != data.readInt());
					boolean _result = this.prefsGetBoolean(_arg0, _arg1);
					reply.writeNoException();
					reply.writeInt(_result ? 1 : 0);
					return true;
				}
				case TRANSACTION_prefsGetFloat: {
					data.enforceInterface(DESCRIPTOR);
					String _arg0 = data.readString();
					float _arg1 = data.readFloat();
					float _result = this.prefsGetFloat(_arg0, _arg1);
					reply.writeNoException();
					reply.writeFloat(_result);
					return true;
				}
			}

			// Codes not listed here fall back to Binder's own handling.
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Caller side for a remote binder. Each method takes two Parcels from the pool and makes a
		 * two-way transact with flags 0, so it waits for the reply. Both parcels are recycled in
		 * finally, even when transact or readException throws.
		 */
		private static class Proxy implements IMainService {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			public IBinder asBinder() {
				// Returns the wrapped remote binder rather than the proxy object.
				return mRemote;
			}

			/**
			 * Not part of IMainService; it reports the same token that every request carries.
			 */
			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

            @Override
            public int getNextCallerID() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getNextCallerID, _data, _reply, 0);
                    _reply.readException();
                    // readException rethrows any exception the service reported in the reply
                    // header, so the result is read only after a successful call.
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
			public boolean getNextImage(IMainServiceCallback callback,
                                        int flags, int refresh, int callerID) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// A null callback goes over as a null binder. The fields go callback, flags,
					// refresh, callerID, in the order the Stub case reads them.
					_data.writeStrongBinder(((callback != null) ? callback.asBinder() : null));
					_data.writeInt(flags);
					_data.writeInt(refresh);
                    _data.writeInt(callerID);
                    mRemote.transact(Stub.TRANSACTION_getNextImage, _data, _reply, 0);
					_reply.readException();
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void setImageSeen(long pxID) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeLong(pxID);
					mRemote.transact(Stub.TRANSACTION_setImageSeen, _data, _reply, 0);
					// Even with no return value, the reply is awaited and checked, so a failure on
					// the service side reaches the caller.
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
			
			@Override
			public long getHistoryIdFromPxId(long pxID)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                long _result;
                try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeLong(pxID);
                    mRemote.transact(Stub.TRANSACTION_getHistoryIdFromPxId, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readLong();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
			}

            @Override
            public long getPinnedImageId(boolean landscape)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                long _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Encoded as 1 or 0 to match the Stub's != 0 read.
                    _data.writeInt(landscape ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_getPinnedImageId, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readLong();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
			public String prefsGetString(String key, String defValue) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				String _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(key);
					// writeString and readString carry null as well, so a null key or default goes
					// over as null.
					_data.writeString(defValue);
					mRemote.transact(Stub.TRANSACTION_prefsGetString, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readString();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public int prefsGetInt(String key, int defValue) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(key);
					_data.writeInt(defValue);
					mRemote.transact(Stub.TRANSACTION_prefsGetInt, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public long prefsGetLong(String key, long defValue) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				long _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(key);
					_data.writeLong(defValue);
					mRemote.transact(Stub.TRANSACTION_prefsGetLong, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readLong();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public boolean prefsGetBoolean(String key, boolean defValue) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(key);
					// Same encoding the Stub decodes: 1 for true, 0 for false.
					_data.writeInt(((defValue) ? (1) : (0)));
					mRemote.transact(Stub.TRANSACTION_prefsGetBoolean, _data, _reply, 0);
					_reply.readException();
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public float prefsGetFloat(String key, float defValue) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				float _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(key);
					_data.writeFloat(defValue);
					mRemote.transact(Stub.TRANSACTION_prefsGetFloat, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readFloat();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

        }
	}

    /**
     * Through a Proxy, every method can throw RemoteException when the transaction fails or the
     * service reports an exception.
     */
    int getNextCallerID() throws RemoteException;

	boolean getNextImage(IMainServiceCallback callback, int flags, int refresh, int callerID)
			throws RemoteException;

	void setImageSeen(long pxID) throws RemoteException;
	
	long getHistoryIdFromPxId(long pxID) throws RemoteException;

    long getPinnedImageId(boolean landscape) throws RemoteException;

    /**
     * The preference readers send the key together with the caller's default; the service works
     * out the value and sends it back.
     */
    String prefsGetString(String key, String defValue) throws RemoteException;

	int prefsGetInt(String key, int defValue) throws RemoteException;

	long prefsGetLong(String key, long defValue) throws RemoteException;

	boolean prefsGetBoolean(String key, boolean defValue) throws RemoteException;

	float prefsGetFloat(String key, float defValue) throws RemoteException;

}
