/*
 * Defines a Binder callback through which one process tells another about a session's state, asks
 * it to fetch an access token again, or signals a VM event. Proxy turns each call into a
 * transaction: it writes the interface token and arguments into a Parcel and sends it with a fixed
 * code. Stub.onTransact on the receiving side checks the token, reads the arguments back in the
 * same order and calls the local implementation. asInterface chooses between the local object and
 * a Proxy, and a static default implementation can take a call locally when the remote side does
 * not handle the code.
 */
package com.huawei.ahdp.session;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback interface used to report a session's state changes across processes.
 */
public interface IVmCallback extends IInterface {
    /**
     * param may be null; the Proxy sends a presence flag so that null survives the trip.
     */
    void vmStateChanged(HwCloudParam param, int state, int arg, int argVal) throws RemoteException;
    /**
     * The no-op default bodies let implementers override only vmStateChanged.
     */
    default void reGetAccessToken() throws RemoteException {
    }

    default void onVmEvent() throws RemoteException {
    }

    abstract class Stub extends Binder implements IVmCallback {
        private static final String DESCRIPTOR = "com.huawei.ahdp.session.IVmCallback";

        /**
         * These codes must be identical on both sides of the connection; changing or reordering
         * them makes a peer dispatch to the wrong method or to super.onTransact.
         */
        static final int TRANSACTION_vmStateChanged = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_reGetAccessToken = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_onVmEvent = (IBinder.FIRST_CALL_TRANSACTION + 2);

        /**
         * Attaching itself under DESCRIPTOR lets queryLocalInterface find this object, so callers
         * in the same process get it directly instead of a Proxy.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IVmCallback getDefaultImpl() {
            return IVmCallback.Stub.Proxy.sDefaultImpl;
        }

        /**
         * Accepts only the first non-null implementation; once one is set, later calls return
         * false and leave it in place.
         */
        public static boolean setDefaultImpl(IVmCallback imp) {
            if (IVmCallback.Stub.Proxy.sDefaultImpl == null && imp != null) {
                IVmCallback.Stub.Proxy.sDefaultImpl = imp;
                return true;
            }

            return false;
        }

        /**
         * Returns null for a null binder, the local object when the binder lives in this process,
         * and otherwise a Proxy that marshals every call.
         */
        public static IVmCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            } else {
                IInterface iface = binder.queryLocalInterface(DESCRIPTOR);
                if (iface != null && iface instanceof IVmCallback) {
                    return  (IVmCallback) iface;
                } else {
                    return new IVmCallback.Stub.Proxy(binder);
                }
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_vmStateChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    HwCloudParam param = null;
                    // A leading 0 means the caller passed null, so no HwCloudParam data follows.
                    if (0 != data.readInt()) {
                        param = HwCloudParam.CREATOR.createFromParcel(data);
                    }

                    // Read in the order the Proxy writes: state, arg, argVal.
                    int state = data.readInt();
                    int arg = data.readInt();
                    int argVal = data.readInt();
                    this.vmStateChanged(param, state, arg, argVal);
                    // Writes the success marker that the Proxy's readException consumes.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_reGetAccessToken: {
                    data.enforceInterface(DESCRIPTOR);
                    this.reGetAccessToken();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onVmEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onVmEvent();
                    reply.writeNoException();
                    return true;
                }
                // Unknown codes go to Binder, which answers its own system codes and returns false
                // for the rest, letting the Proxy fall back to the default implementation.
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements IVmCallback {
            /**
             * Shared by every Proxy and set only through Stub.setDefaultImpl.
             */
            public static IVmCallback sDefaultImpl;

            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void vmStateChanged(HwCloudParam param, int state, int arg, int argVal) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (param != null) {
                        _data.writeInt(1);
                        param.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeInt(state);
                    _data.writeInt(arg);
                    _data.writeInt(argVal);
                    boolean status = this.remote.transact(TRANSACTION_vmStateChanged, _data, _reply, 0);
                    // When the code was handled, or no fallback is set, the reply is read and any
                    // exception the remote side reported is rethrown. Only an unhandled code with
                    // a default implementation set runs the call locally instead.
                    if (status || getDefaultImpl() == null) {
                        _reply.readException();
                        return;
                    }
                    getDefaultImpl().vmStateChanged(param, state, arg, argVal);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void reGetAccessToken() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean status = this.remote.transact(TRANSACTION_reGetAccessToken, _data, _reply, 0);
                    if (status || getDefaultImpl() == null) {
                        _reply.readException();
                        return;
                    }
                    getDefaultImpl().reGetAccessToken();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onVmEvent() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean status = this.remote.transact(TRANSACTION_onVmEvent, _data, _reply, 0);
                    if (status || getDefaultImpl() == null) {
                        _reply.readException();
                        return;
                    }
                    getDefaultImpl().onVmEvent();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    /**
     * No-op implementation; asBinder returns null because there is no Binder behind it, and
     * onVmEvent comes from the interface's default body.
     */
    class Default implements IVmCallback {
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void vmStateChanged(HwCloudParam param, int state, int arg, int argVal) throws RemoteException {
        }

        @Override
        public void reGetAccessToken() throws RemoteException {
        }
    }
}
