/*
 * Defines a Binder IPC contract for a session service with twelve calls, covering callback
 * registration, connect and close, an enable flag, status and readiness queries, an app list, a
 * config lookup and a test value. A client turns an IBinder into an IVmService through
 * Stub.asInterface, which returns either a local implementation or a Proxy over the remote binder.
 * Each Proxy method writes DESCRIPTOR and its arguments into a pooled Parcel, sends them under a
 * fixed transaction code, rethrows any remote exception, then reads the result. On the serving
 * side Stub.onTransact checks the token, reads the same arguments in the same order, and calls the
 * matching implementation method (for code 12, the test hook). It then writes the no-exception
 * marker followed by the result. _Parcel supplies the null-marker format for Parcelable values,
 * and Default gives an inert implementation.
 */
package com.huawei.ahdp.session;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.huawei.ahdp.sdk.HdpSharedConfig;
import com.huawei.ahdp.session.tools.TestInterface;
import com.huawei.ahdp.utils.Log;
import com.huawei.ahdp.wi.cs.App;

import java.util.List;

/**
 * Binder interface. Proxy and Stub must agree on every transaction code (1 to 12) and on the order
 * in which arguments and results are written to the parcel.
 */
public
interface IVmService extends IInterface
{
    
    /**
     * Server-side base: a concrete subclass supplies the IVmService methods and getTestInterface,
     * and onTransact turns each incoming transaction into one of those calls. It is its own
     * binder, so asBinder returns the object itself.
     */
    static abstract class Stub extends Binder implements IVmService
    {
        public static class Proxy implements IVmService
        {
            @Override
            public final IBinder asBinder()
            {
                // Returns the wrapped remote binder, not the Proxy, so callers get back the same
                // binder the Proxy was built from.
                return remote;
            }
            
            @Override
            public final void close() throws RemoteException
            {
                // Steps shared by every Proxy method: obtain request and reply parcels from the
                // pool, write the token and arguments, transact, rethrow any remote exception,
                // read the result, and recycle both parcels in finally.
                Parcel data =
                    Parcel.obtain();
                
                Parcel reply =
                    Parcel.obtain();
                
                try
                {
                    // The token must be written first because Stub.onTransact calls
                    // enforceInterface before reading anything else for codes 1 to 0xffffff.
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Code 4 maps to case 4 in onTransact; flags 0 makes this a two-way call, so
                    // the calling thread waits until the reply parcel is filled.
                    remote.transact(4,
                            data,
                            reply,
                            0);
                    // Stub writes the no-exception marker before any result, so this read must
                    // come first; if the service side failed, the exception written in its place
                    // is rethrown here instead.
                    reply.readException();
                }
                finally
                {
                    // Recycling in finally returns both parcels to the pool even when transact or
                    // readException throws; neither parcel may be touched after this.
                    reply.recycle();
                    data.recycle();
                }
            }
            
            @Override
            public final int getStatus() throws RemoteException
            {
                Parcel data =
                    Parcel.obtain();
                
                Parcel reply =
                    Parcel.obtain();
                
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Code 11; the reply carries the int returned by the service's getStatus,
                    // passed through unchanged.
                    remote.transact(11,
                            data,
                            reply,
                            0);
                    reply.readException();
                    return
                        reply.readInt();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            @Override
            public final void registerCallback(IVmCallback callback)
                throws RemoteException
            {
                Parcel data =
                    Parcel.obtain();
                
                Parcel reply =
                    Parcel.obtain();
                
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Only the callback's binder crosses the process boundary; onTransact case 1
                    // rebuilds an IVmCallback from it with IVmCallback.Stub.asInterface.
                    data.writeStrongInterface(callback);
                    remote.transact(1,
                            data,
                            reply,
                            0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            /**
             * Binder of the remote service; asInterface sets it right after construction, and
             * every method dereferences it, so it must be non-null before any call.
             */
            public IBinder remote;
            
            @Override
            public final void releaseVm() throws RemoteException
            {
                Parcel data =
                    Parcel.obtain();
                
                Parcel reply =
                    Parcel.obtain();
                
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Code 9 sends no arguments and expects nothing back beyond the exception
                    // marker.
                    remote.transact(9,
                            data,
                            reply,
                            0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            @Override
            public final void setEnabled(boolean flag) throws RemoteException
            {
                Parcel data =
                    Parcel.obtain();
                
                Parcel reply =
                    Parcel.obtain();
                
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Booleans travel as ints, true as 1 and false as 0; onTransact case 5 treats
                    // any nonzero value as true.
                    data.writeInt(flag ? 1 : 0);
                    remote.transact(5,
                            data,
                            reply,
                            0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            @Override
            public final boolean connect(HwCloudParam hwcloudparam)
                throws RemoteException
            {
                Parcel data =
                    Parcel.obtain();
                
                Parcel reply =
                    Parcel.obtain();
                
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Writes a presence int before the object: 1 followed by its fields, or only 0
                    // when hwcloudparam is null, which case 3 decodes back to null.
                    _Parcel.writeParcelable(data,
                            hwcloudparam,
                            0);
                    remote.transact(3,
                            data,
                            reply,
                            0);
                    reply.readException();
                    // Case 3 replies 1 for a successful connect and 0 otherwise, so a reply int of
                    // 1 yields true.
                    return
                        reply.readInt() != 0;
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            @Override
            public final List getAppList() throws RemoteException
            {
                Parcel data =
                    Parcel.obtain();
                
                Parcel reply =
                    Parcel.obtain();
                
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(7,
                            data,
                            reply,
                            0);
                    reply.readException();
                    // Matches the layout case 7 writes: a count, or -1 for a null list, then for
                    // each element a 1 marker followed by its fields, which createTypedArrayList
                    // rebuilds with App.CREATOR; a count of -1 gives back null.
                    return
                        reply.createTypedArrayList(App.CREATOR);
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            @Override
            public final boolean isReady() throws RemoteException
            {
                Parcel data =
                    Parcel.obtain();
                
                Parcel reply =
                    Parcel.obtain();
                
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(8,
                            data,
                            reply,
                            0);
                    reply.readException();
                    return
                        reply.readInt() != 0;
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            @Override
            public final void unregisterCallback(IVmCallback callback)
                throws RemoteException
            {
                Parcel data =
                    Parcel.obtain();
                
                Parcel reply =
                    Parcel.obtain();
                
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Sends the callback in the same binder-only form as registerCallback, but
                    // under code 2.
                    data.writeStrongInterface(callback);
                    remote.transact(2,
                            data,
                            reply,
                            0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            @Override
            public final String queryConfig(HdpSharedConfig config, String key)
                throws RemoteException
            {
                Parcel data =
                    Parcel.obtain();
                
                Parcel reply =
                    Parcel.obtain();
                
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Argument order is fixed: config with its presence marker, then key; case 10
                    // reads them in exactly this order, so swapping them would misread the parcel.
                    _Parcel.writeParcelable(data,
                            config,
                            0);
                    data.writeString(key);
                    remote.transact(10,
                            data,
                            reply,
                            0);
                    reply.readException();
                    // A null string written by the service arrives here as null, since writeString
                    // and readString both carry null.
                    return
                        reply.readString();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            @Override
            public final boolean isSessionActive() throws RemoteException
            {
                Parcel data =
                    Parcel.obtain();
                
                Parcel reply =
                    Parcel.obtain();
                
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(6,
                            data,
                            reply,
                            0);
                    reply.readException();
                    return
                        reply.readInt() != 0;
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final String getTestValue(int option) throws RemoteException
            {
                Parcel data =
                    Parcel.obtain();
                
                Parcel reply =
                    Parcel.obtain();
                
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The option int is the only argument; case 12 reads it before consulting the
                    // test hook.
                    data.writeInt(option);
                    remote.transact(12,
                            data,
                            reply,
                            0);
                    reply.readException();
                    return
                        reply.readString();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
        
        
        /**
         * Null in gives null out; a local implementation found under DESCRIPTOR is returned
         * directly so calls skip parceling, otherwise a new Proxy wraps the binder on each call.
         */
        public static IVmService asInterface(IBinder ibinder)
        {
            if (ibinder == null)
            {
                return null;
            }
            IInterface iinterface =
                ibinder.queryLocalInterface(DESCRIPTOR);
            
            if (iinterface != null && iinterface instanceof IVmService)
            {
                return (IVmService) iinterface;
            }
            else
            {
                Proxy proxy = new Proxy();
                proxy.remote = ibinder;
                return proxy;
            }
        }
        
        @Override
        public final IBinder asBinder()
        {
            return this;
        }
        
        @Override
        public final boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException
        {
            // Only codes from 1 to 0xffffff (16777215) must carry the interface token;
            // enforceInterface reads the token the Proxy wrote and rejects a mismatched one before
            // any argument is read.
            if (code >= 1 && code <= 0xffffff)
            {
                data.enforceInterface(DESCRIPTOR);
            }
            // This code lies above 0xffffff, so no token was checked; it is answered with the
            // descriptor string alone, letting a caller learn which interface this binder serves.
            if (code == 1598968902)
            {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            
            String testValue = null;
            List list = null;
            switch (code)
            {
                default:
                    // Unhandled codes, such as 13, fall through to Binder.onTransact, whose result
                    // is returned unchanged.
                    return
                        super.onTransact(code, data, reply, flags);

                case 1:
                    // Reads the binder the Proxy wrote with writeStrongInterface and wraps it;
                    // registration runs before the reply marker is written, so an exception from
                    // it leaves no marker from this case.
                    IVmCallback ivmcallback =
                        IVmCallback.Stub.asInterface(data.readStrongBinder());
                    
                    registerCallback(ivmcallback);
                    reply.writeNoException();
                    return true;

                case 2:
                    IVmCallback callback =
                        IVmCallback.Stub.asInterface(data.readStrongBinder());
                    
                    unregisterCallback(callback);
                    reply.writeNoException();
                    return true;

                case 3:
                    // The presence int decides between null and a parsed object; for example, a
                    // leading 0 gives connect a null argument and reads nothing more.
                    HwCloudParam hwcloudparam =
                        data.readInt() == 0 ? null : (HwCloudParam)
                        HwCloudParam.CREATOR.createFromParcel(data);

                    boolean connected =
                        connect(hwcloudparam);
                    reply.writeNoException();
                    reply.writeInt(connected ? 1 : 0);
                    return true;

                case 4:
                    close();
                    reply.writeNoException();
                    return true;

                case 5:
                    // Any nonzero int enables, so 1 and 2 both give true and only 0 gives false.
                    boolean enable =
                        data.readInt() != 0;
                    
                    setEnabled(enable);
                    reply.writeNoException();
                    return true;

                case 6:
                    boolean enabled =
                        isSessionActive();
                    
                    reply.writeNoException();
                    reply.writeInt(enabled ? 1 : 0);
                    return true;

                case 7:
                    list = getAppList();
                    
                    reply.writeNoException();
                    // A null list is encoded as count -1 with no elements, which the Proxy's
                    // createTypedArrayList turns back into null.
                    if (list == null)
                    {
                        reply.writeInt(-1);
                        return true;
                    }
                    else
                    {
                        // Example: two apps give the int 2, then for each app a 1 marker followed
                        // by its fields.
                        int size = list.size();
                        
                        reply.writeInt(size);
                        for (int index = 0; index < size; index++)
                        {
                            // Flag 1 is Parcelable.PARCELABLE_WRITE_RETURN_VALUE, marking each
                            // element as a return value; every element must be Parcelable or the
                            // cast throws ClassCastException.
                            _Parcel.writeParcelable(reply,
                                ((Parcelable) (list.get(index))),
                                1);
                        }
                        
                    }
                    return true;

                case 8:
                    boolean ready = isReady();
                    
                    reply.writeNoException();
                    reply.writeInt(ready ? 1 : 0);
                    return true;

                case 9:
                    releaseVm();
                    reply.writeNoException();
                    return true;

                case 10:
                    // Decoded like case 3: presence int first, then the config fields only when
                    // that int is nonzero.
                    HdpSharedConfig hdpsharedconfig =
                        data.readInt() == 0 ? null : (HdpSharedConfig)
                        HdpSharedConfig.CREATOR.createFromParcel(data);

                    // The key is read after the config, mirroring the Proxy's write order.
                    String key =
                        data.readString();
                    
                    String value =
                        queryConfig(hdpsharedconfig,
                                key);
                    
                    reply.writeNoException();
                    // The reply holds the marker and then the value string, which may be null,
                    // matching the Proxy's readException then readString.
                    reply.writeString(value);
                    return true;

                case 11:
                    int state =
                        getStatus();
                    
                    reply.writeNoException();
                    reply.writeInt(state);
                    return true;

                // Code 12 reads an option int and replies with a string, which is "not_ready"
                // while the test hook is null.
                case 12:
                    int option =
                        data.readInt();
                    
                    // Answers from the test hook rather than from getTestValue, so an
                    // implementation's getTestValue is not called from this switch.
                    TestInterface testInterface = getTestInterface();
                    
                    Log.v("VmService",
                        "getTestValue option " + option + ", mTestInterface " +
                             testInterface);
                    if (testInterface == null)
                    {
                        testValue = "not_ready";
                    }
                    else
                    {
                        testValue = testInterface.getTestValue(option);
                    }
                    // Marker first and then one string, the same shape the Proxy reads for code
                    // 12.
                    reply.writeNoException();
                    reply.writeString(testValue);
                    return true;
            }
        }
        
        // Test hook of the service implementation; null while not ready.
        protected abstract TestInterface getTestInterface();
    }
    
    
    /**
     * Writes nullable Parcelables in the marker form that the CREATOR-based reads in onTransact
     * and createTypedArrayList expect.
     */
    class _Parcel
    {
        /**
         * Example: a non-null object produces int 1 followed by whatever its writeToParcel emits
         * with the given flags; null produces only int 0.
         */
        public static void writeParcelable(Parcel parcel,
                Parcelable parcelable, int flags)
        {
            if (parcelable != null)
            {
                parcel.writeInt(1);
                parcelable.writeToParcel(parcel, flags);
            }
            else
            {
                parcel.writeInt(0);
            }
        }
    }
    
    
     /**
      * Inert implementation: calls do nothing and queries return 0, false or null; asBinder
      * returns null, so no binder backs it.
      */
     static class Default
        implements IVmService
    {
        @Override
        public final
        IBinder asBinder()
        {
            return null;
        }
        @Override
        public final
        void close()
        {
        }
        @Override
        public final
        int getStatus()
        {
            return 0;
        }
        @Override
        public final
        void registerCallback(IVmCallback ivmcallback)
        {
        }
        @Override
        public final
        void releaseVm()
        {
        }
        @Override
        public final
        void setEnabled(boolean flag)
        {
        }
        @Override
        public final
        boolean connect(HwCloudParam hwcloudparam)
        {
            return false;
        }
        @Override
        public final
        List getAppList()
        {
            return null;
        }
        @Override
        public final
        boolean isReady()
        {
            return false;
        }
        @Override
        public final
        void unregisterCallback(IVmCallback ivmcallback)
        {
        }
        @Override
        public final
        String queryConfig(HdpSharedConfig hdpsharedconfig, String s)
        {
            return null;
        }
        @Override
        public final
        boolean isSessionActive()
        {
            return false;
        }
        @Override
        public final
        String getTestValue(int option)
        {
            return null;
        }
    }
    
    
    /**
     * Interface token: every Proxy request starts with it, onTransact checks it, asInterface uses
     * it as the local lookup key, and onTransact answers code 1598968902 with it.
     */
    java.lang.String DESCRIPTOR = "com.huawei.ahdp.session.IVmService";
    
    void close()
        throws RemoteException;
    
    /**
     * Through the Proxy, config travels with a presence marker and key as a plain string, in that
     * order.
     */
    String queryConfig(HdpSharedConfig hdpsharedconfig, String s)
        throws RemoteException;
    
    /**
     * Raw List; through the Proxy its elements are App objects rebuilt from the reply, and null
     * stays null.
     */
    List getAppList()
        throws RemoteException;
    
    int getStatus()
        throws RemoteException;
    
    boolean isSessionActive()
        throws RemoteException;
    
    /**
     * Carried as an int, so the remote side's true arrives here as 1 and is turned back into true.
     */
    boolean isReady()
        throws RemoteException;
    
    void registerCallback(IVmCallback ivmcallback)
        throws RemoteException;
    
    void releaseVm()
        throws RemoteException;
    
    void setEnabled(boolean flag)
        throws RemoteException;
    
    boolean connect(HwCloudParam hwcloudparam)
        throws RemoteException;
    
    void unregisterCallback(IVmCallback ivmcallback)
        throws RemoteException;
    
    /**
     * Remote calls land in Stub case 12, which answers from getTestInterface rather than from this
     * method.
     */
    String getTestValue(int option)
        throws RemoteException;
}
