/*
 * Defines a binder interface for listing, checking, reading and setting display standard codes,
 * together with both ends of its transport. Stub runs in the service: onTransact checks the
 * interface token, reads the int argument, calls the matching abstract method, then writes a
 * no-exception header followed by the result. Proxy runs in the client: each method writes the
 * same token and argument, makes a blocking transact with the matching code, then reads the header
 * and the result in that order. Stub.asInterface decides whether to call a local object directly
 * or to wrap a remote binder in a Proxy.
 */
package android.os.display;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDisplayService extends IInterface
{
  public abstract int[] getAllSupportStandards()
    throws RemoteException;

  public abstract int getCurrentStandard()
    throws RemoteException;

  public abstract boolean isSupportStandard(int standard)
    throws RemoteException;

  public abstract void setDisplayStandard(int standard)
    throws RemoteException;

  public static abstract class Stub extends Binder
    implements IDisplayService
  {
    /**
     * Proxy passes these codes as literals (2, 4, 1, 3) rather than through these constants.
     * Renumbering one here means changing the matching transact call too, or calls will reach the
     * wrong method.
     */
    static final int TRANSACTION_getAllSupportStandards = 2;
    static final int TRANSACTION_getCurrentStandard = 4;
    static final int TRANSACTION_isSupportStandard = 1;
    static final int TRANSACTION_setDisplayStandard = 3;

    /**
     * A null binder gives null. If queryLocalInterface yields an IDisplayService for this
     * descriptor, that object is used directly and no parceling happens; otherwise calls go
     * through a new Proxy.
     */
    public static IDisplayService asInterface(IBinder binder)
    {
      if (binder == null)
        return null;
      IInterface localInterface = binder.queryLocalInterface("android.os.display.IDisplayService");
      if ((localInterface != null) && ((localInterface instanceof IDisplayService)))
        return (IDisplayService)localInterface;
      // Proxy has no constructor that takes the binder, so remote must be assigned before any
      // method is called.
      Proxy proxy = new Proxy();
      proxy.remote = binder;
      return proxy;
    }

    @Override
    public final IBinder asBinder()
    {
      return this;
    }

    // Every transaction code, known or not, is reported as handled.
    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      switch (code)
      {
      case TRANSACTION_isSupportStandard:
        // enforceInterface checks for the descriptor that every Proxy method writes with
        // writeInterfaceToken, before any argument is read.
        data.enforceInterface("android.os.display.IDisplayService");
        // The boolean travels as the int 1 or 0; Proxy treats any nonzero int as true.
        int supported = isSupportStandard(data.readInt()) ? 1 : 0;
        reply.writeNoException();
        reply.writeInt(supported);
        break;
      case TRANSACTION_getAllSupportStandards:
        data.enforceInterface("android.os.display.IDisplayService");
        int[] standards = getAllSupportStandards();
        reply.writeNoException();
        // A null array is written with a length of -1, which createIntArray on the Proxy side
        // turns back into null.
        reply.writeIntArray(standards);
        break;
      case TRANSACTION_setDisplayStandard:
        data.enforceInterface("android.os.display.IDisplayService");
        setDisplayStandard(data.readInt());
        // No result follows, but the header is still written so that Proxy's readException has
        // something to read.
        reply.writeNoException();
        break;
      case TRANSACTION_getCurrentStandard:
        data.enforceInterface("android.os.display.IDisplayService");
        int currentStandard = getCurrentStandard();
        reply.writeNoException();
        reply.writeInt(currentStandard);
        break;
      // Answers with the descriptor string alone, without checking a token or calling any method.
      case 1598968902:
        reply.writeString("android.os.display.IDisplayService");
        break;
      default:
        break;
      }
      return true;
    }

    public static class Proxy
      implements IDisplayService
    {
      /**
       * Binder of the service; every call is sent through it, and asBinder returns it.
       */
      public IBinder remote;

      @Override
      public final IBinder asBinder()
      {
        return remote;
      }

      @Override
      public final int[] getAllSupportStandards()
        throws RemoteException
      {
        // Both parcels are recycled in finally, even when transact or readException throws, so
        // neither may be used after the method returns.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("android.os.display.IDisplayService");
          // Flags 0 makes a blocking call that waits for the reply.
          remote.transact(2, data, reply, 0);
          // Rethrows any exception the Stub wrote in place of the no-exception header. The result
          // is read only after this check, matching the order in which the Stub writes them.
          reply.readException();
          int[] standards = reply.createIntArray();
          return standards;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public final int getCurrentStandard()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("android.os.display.IDisplayService");
          remote.transact(4, data, reply, 0);
          reply.readException();
          int standard = reply.readInt();
          return standard;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public final boolean isSupportStandard(int standard)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("android.os.display.IDisplayService");
          data.writeInt(standard);
          remote.transact(1, data, reply, 0);
          reply.readException();
          // Nonzero means supported, mirroring the 1 or 0 the Stub writes.
          boolean supported = reply.readInt() != 0;
          return supported;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public final void setDisplayStandard(int standard)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("android.os.display.IDisplayService");
          data.writeInt(standard);
          remote.transact(3, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
    }
  }
}
