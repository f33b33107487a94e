/*
 * Defines a four-method callback contract carried over Android Binder. A holder of an IBinder gets
 * an IDCoreListener from Stub.asInterface, which is either the local object itself or a Proxy that
 * turns each call into a Parcel. The Proxy writes the interface token and arguments and sends them
 * with a transaction code. On the receiving side, Stub.onTransact checks the token, reads the
 * arguments in the same order and calls the concrete implementation. Both sides share the
 * transaction codes, the descriptor string and the argument order, so all three must stay in step.
 * Default supplies no-op methods.
 */
package com.ellerix.background.notification;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDCoreListener extends IInterface {
    void updateSignature(String signature) throws RemoteException;

    void onLoginSuccess(int loginResult, String dcAccount, String drmToken, String signature) throws RemoteException;

    void onLoginFail(int loginResult, String msg) throws RemoteException;

    void onConnectionClose(int code, String msg) throws RemoteException;

    /**
     * Subclass this to receive calls and implement the four methods; the instance is itself the
     * Binder, so asBinder returns this.
     */
    abstract class Stub extends Binder implements IDCoreListener {
        private static final String DESCRIPTOR = "com.ellerix.background.notification.IDCoreListener";
        /**
         * Proxy and onTransact must use the same codes; a mismatch either runs the wrong method or
         * falls through to the default branch.
         */
        static final int TRANSACTION_updateSignature = 1;
        static final int TRANSACTION_onLoginSuccess = 2;
        static final int TRANSACTION_onLoginFail = 3;
        static final int TRANSACTION_onConnectionClose = 4;

        public Stub() {
            // Registering the descriptor lets queryLocalInterface find this object, so callers of
            // asInterface in the same process skip the Proxy and its Parcel copying.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IDCoreListener asInterface(IBinder iBinder) {
            // A null binder yields null rather than a Proxy.
            if (iBinder == null) {
                return null;
            }

            IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);

            // A local match is returned directly; any other binder is wrapped so that calls are
            // marshalled through transact.
            if (iInterface != null && iInterface instanceof IDCoreListener) {
                return (IDCoreListener) iInterface;
            } else {
               return new Proxy(iBinder);
            }
        }

        @Override
        public boolean onTransact(int transactionCode, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (transactionCode) {
                // INTERFACE_TRANSACTION asks for the descriptor, so it is answered without calling
                // enforceInterface.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_updateSignature:
                    // enforceInterface throws SecurityException when the token written by the
                    // caller differs from DESCRIPTOR, so a parcel meant for another interface is
                    // rejected before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    updateSignature(data.readString());
                    // Marks success in the reply, which the Proxy's readException then consumes.
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onLoginSuccess:
                    data.enforceInterface(DESCRIPTOR);
                    // Reads follow the exact write order in Proxy.onLoginSuccess: the int first,
                    // then three strings. Swapping any two reads silently mixes up the values.
                    int loginResult = data.readInt();
                    String dcAccount = data.readString();
                    String drmToken = data.readString();
                    String signature = data.readString();
                    this.onLoginSuccess(loginResult, dcAccount, drmToken, signature);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onLoginFail:
                    data.enforceInterface(DESCRIPTOR);
                    this.onLoginFail(data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onConnectionClose:
                    data.enforceInterface(DESCRIPTOR);
                    this.onConnectionClose(data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
                default:
                    // Unknown codes go to Binder's own handling, which returns false for codes it
                    // does not know.
                    return super.onTransact(transactionCode, data, reply, flags);
            }

        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IDCoreListener {
            /**
             * Target of every transact; set once in the constructor.
             */
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            @Override
            public IBinder asBinder()
            {
                return mRemote;
            }

            /**
             * Fallback shared by all Proxy instances, used only when transact returns false. It is
             * set through Stub.setDefaultImpl.
             */
            public static IDCoreListener sDefaultImpl;
            @Override
            public void updateSignature(String signature) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(signature);

                    // Flags 0 makes this a two-way call, so it blocks until the other side has
                    // handled it and filled _reply. A false result means the code was not handled
                    // there.
                    boolean _status = mRemote.transact(TRANSACTION_updateSignature, _data, _reply, 0);
                    // If the remote did not handle the call and a fallback exists, the call is
                    // replayed on the fallback. The finally block still recycles both parcels on
                    // this early return.
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().updateSignature(signature);
                        return;
                    }
                    // Rethrows an exception the remote side wrote into the reply; after
                    // writeNoException it just returns.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onLoginSuccess(int loginResult, String dcAccount, String drmToken, String signature) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(loginResult);
                    _data.writeString(dcAccount);
                    _data.writeString(drmToken);
                    // This write order defines what onTransact reads for
                    // TRANSACTION_onLoginSuccess.
                    _data.writeString(signature);
                    boolean _status = mRemote.transact(TRANSACTION_onLoginSuccess, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onLoginSuccess(loginResult, dcAccount, drmToken, signature);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onLoginFail(int loginResult, String msg) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(loginResult);
                    _data.writeString(msg);
                    boolean _status = mRemote.transact(TRANSACTION_onLoginFail, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onLoginFail(loginResult, msg);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onConnectionClose(int code, String msg) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(code);
                    _data.writeString(msg);

                    boolean _status = mRemote.transact(TRANSACTION_onConnectionClose, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onConnectionClose(code, msg);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }
        }

        static public boolean setDefaultImpl(IDCoreListener impl)
        {
            // Only the first non-null impl is kept. Once it is set, later calls return false and
            // can neither replace nor clear it, and a null argument also returns false.
            if (Proxy.sDefaultImpl == null && impl != null)
            {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static IDCoreListener getDefaultImpl()
        {
            return Proxy.sDefaultImpl;
        }
    }

    /**
     * No-op implementation whose asBinder returns null, so it has no binder to hand to another
     * process. It fits local uses such as the setDefaultImpl fallback.
     */
    class Default implements IDCoreListener {
        @Override
        public void updateSignature(String signature) throws RemoteException {
        }

        @Override
        public void onLoginSuccess(int loginResult, String dcAccount, String drmToken, String signature) throws RemoteException {
        }

        @Override
        public void onLoginFail(int loginResult, String msg) throws RemoteException {
        }

        @Override
        public void onConnectionClose(int code, String msg) throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
