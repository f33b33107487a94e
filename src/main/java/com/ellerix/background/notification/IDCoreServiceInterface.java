/*
 * Declares DCoreService's remote interface together with its Binder plumbing. A client passes the
 * IBinder it got from binding to asInterface. In the same process it gets the Stub itself and
 * calls it directly. Otherwise it gets a Proxy, which writes the interface token and arguments
 * into a Parcel and transacts by code. The Stub's onTransact checks the token, reads the arguments
 * in the same order, calls the implementation and writes the reply. Proxy and onTransact must
 * agree on every code and on the order and encoding of the arguments.
 */
package com.ellerix.background.notification;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Every method may throw RemoteException because a Proxy call crosses processes; the
 * implementation in DCoreService declares none itself.
 */
public interface IDCoreServiceInterface extends IInterface {
    void setListener(IDCoreListener listener) throws RemoteException;

    void login(String loginInfo) throws RemoteException;

    void logout() throws RemoteException;

    boolean isConnected() throws RemoteException;

    void setProject(String project) throws RemoteException;

    void setLoggerServer(String loggerServer) throws RemoteException;

    void setForegroundStatus(boolean isForeground) throws RemoteException;

    abstract class Stub extends Binder implements IDCoreServiceInterface {
        /**
         * Written first by every Proxy call and checked by enforceInterface. asInterface also
         * looks up the local object by it, so both sides must use the same string.
         */
        private static final String DESCRIPTOR = "com.ellerix.background.notification.IDCoreServiceInterface";
        /**
         * The codes start at 1, the value of IBinder.FIRST_CALL_TRANSACTION. Each method needs its
         * own code, shared by onTransact and Proxy.
         */
        static final int TRANSACTION_setListener = 1;
        static final int TRANSACTION_login = 2;
        static final int TRANSACTION_logout = 3;
        static final int TRANSACTION_isConnected = 4;
        static final int TRANSACTION_setProject = 5;
        static final int TRANSACTION_setLoggerServer = 6;
        static final int TRANSACTION_setForegroundStatus = 7;

        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface on it returns it and
            // same-process callers skip the Parcel path.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IDCoreServiceInterface asInterface(IBinder iBinder) {
            // A null binder, such as one from a failed bind, gives a null interface.
            if (iBinder == null) {
                return null;
            }

            IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);

            // A same-process caller gets the Stub and calls it without Parcels; any other binder
            // is wrapped in a Proxy.
            if (iInterface != null && iInterface instanceof IDCoreServiceInterface) {
                return (IDCoreServiceInterface) iInterface;
            } else {
               return new Proxy(iBinder);
            }
        }

        @Override
        public boolean onTransact(int transactionCode, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (transactionCode) {
                // The system's descriptor query; it is answered without checking the token.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_setListener:
                    // Throws SecurityException when the token in the Parcel is not this
                    // DESCRIPTOR, before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    this.setListener(IDCoreListener.Stub.asInterface(data.readStrongBinder()));
                    // The no-exception header must come before any return value, because the
                    // Proxy's readException consumes it first.
                    reply.writeNoException();
                    return true;
                case TRANSACTION_login:
                    data.enforceInterface(DESCRIPTOR);
                    this.login(data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_logout:
                    data.enforceInterface(DESCRIPTOR);
                    this.logout();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_isConnected:
                    data.enforceInterface(DESCRIPTOR);
                    // The value is written after the header, in the order the Proxy reads it back.
                    boolean isConnected = this.isConnected();
                    reply.writeNoException();
                    // Parcels carry booleans as ints here: 1 for true, 0 for false.
                    reply.writeInt(isConnected ? 1 : 0);
                    return true;
                case TRANSACTION_setProject:
                    data.enforceInterface(DESCRIPTOR);
                    this.setProject(data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_setLoggerServer:
                    data.enforceInterface(DESCRIPTOR);
                    this.setLoggerServer(data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_setForegroundStatus:
                    data.enforceInterface(DESCRIPTOR);
                    // Any nonzero int counts as true.
                    this.setForegroundStatus(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                default:
                    // Other codes go to Binder.onTransact, which handles the remaining system
                    // codes and returns false for unknown ones.
                    return super.onTransact(transactionCode, data, reply, flags);
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Client side: each method packs its arguments, makes a synchronous transact and unpacks
         * the reply.
         */
        private static class Proxy implements IDCoreServiceInterface {
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            @Override
            public IBinder asBinder()
            {
                return mRemote;
            }

            @Override
            public void setListener(IDCoreListener listener) throws RemoteException {
                // Parcels come from a pool and are recycled in finally, even when transact or
                // readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null listener is sent as a null binder.
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    // Flags 0 make the call synchronous: it blocks until the service's onTransact
                    // has written the reply.
                    mRemote.transact(TRANSACTION_setListener, _data, _reply, 0);
                    // Rethrows an exception that the service side wrote into the reply; after
                    // writeNoException it just returns.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void login(String loginInfo) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(loginInfo);
                    // This waits only until the service has queued the login. The outcome arrives
                    // later through the listener, not in this reply.
                    mRemote.transact(TRANSACTION_login, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void logout() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_logout, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean isConnected() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_isConnected, _data, _reply, 0);
                    _reply.readException();
                    // Read only after readException has consumed the header.
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setProject(String project) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(project);
                    mRemote.transact(TRANSACTION_setProject, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setLoggerServer(String loggerServer) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(loggerServer);
                    mRemote.transact(TRANSACTION_setLoggerServer, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setForegroundStatus(boolean isForeground) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Matches onTransact's readInt() != 0.
                    _data.writeInt(isForeground ? 1 : 0);
                    mRemote.transact(TRANSACTION_setForegroundStatus, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
