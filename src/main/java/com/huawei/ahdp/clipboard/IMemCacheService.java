/*
 * Binder interface for setting and reading a CharSequence across processes. Stub runs in the
 * serving process, unpacks each transaction code and calls the matching method. Proxy runs in the
 * client and packs calls into parcels, and Default does nothing and returns null. A CharSequence
 * travels as an int flag, 1 for present or 0 for null, followed by the text written with
 * TextUtils. asInterface returns the local object within the same process, so calls there skip
 * parcelling.
 */
package com.huawei.ahdp.clipboard;

public interface IMemCacheService extends android.os.IInterface
{
  /** Default implementation for IMemCacheService. */
  public static class Default implements com.huawei.ahdp.clipboard.IMemCacheService
  {
    @Override public void setText(java.lang.CharSequence text) throws android.os.RemoteException
    {
    }
    @Override public java.lang.CharSequence getText() throws android.os.RemoteException
    {
      return null;
    }
    @Override
    public android.os.IBinder asBinder() {
      return null;
    }
  }
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements com.huawei.ahdp.clipboard.IMemCacheService
  {
    private static final java.lang.String DESCRIPTOR = "com.huawei.ahdp.clipboard.IMemCacheService";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.huawei.ahdp.clipboard.IMemCacheService interface,
     * generating a proxy if needed.
     */
    public static com.huawei.ahdp.clipboard.IMemCacheService asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof com.huawei.ahdp.clipboard.IMemCacheService))) {
        return ((com.huawei.ahdp.clipboard.IMemCacheService)iin);
      }
      return new com.huawei.ahdp.clipboard.IMemCacheService.Stub.Proxy(obj);
    }
    @Override public android.os.IBinder asBinder()
    {
      return this;
    }
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      java.lang.String descriptor = DESCRIPTOR;
      switch (code)
      {
        // Answers the descriptor query that Binder uses to check the interface.
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(descriptor);
          return true;
        }
        case TRANSACTION_setText:
        {
          // Rejects parcels whose interface token is not this descriptor, as written by
          // writeInterfaceToken in Proxy.
          data.enforceInterface(descriptor);
          java.lang.CharSequence _arg0;
          // Reads the null flag first, in the same order Proxy.setText writes it.
          if ((0!=data.readInt())) {
            _arg0 = android.text.TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(data);
          }
          else {
            _arg0 = null;
          }
          this.setText(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_getText:
        {
          data.enforceInterface(descriptor);
          java.lang.CharSequence _result = this.getText();
          reply.writeNoException();
          // The reply carries the no-exception header, then the flag, then the text, and
          // Proxy.getText reads them in that order.
          if ((_result!=null)) {
            reply.writeInt(1);
            android.text.TextUtils.writeToParcel(_result, reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          }
          else {
            reply.writeInt(0);
          }
          return true;
        }
        default:
        {
          // Unknown codes go to Binder, which returns false, and Proxy then falls back to the
          // default implementation if one is set.
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    /**
     * Client side of the binder: each call obtains two parcels, transacts synchronously with flags
     * 0 and recycles both in finally, even when transact throws.
     */
    private static class Proxy implements com.huawei.ahdp.clipboard.IMemCacheService
    {
      private android.os.IBinder mRemote;
      Proxy(android.os.IBinder remote)
      {
        mRemote = remote;
      }
      @Override public android.os.IBinder asBinder()
      {
        return mRemote;
      }
      @Override public void setText(java.lang.CharSequence text) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          if ((text!=null)) {
            _data.writeInt(1);
            android.text.TextUtils.writeToParcel(text, _data, 0);
          }
          else {
            _data.writeInt(0);
          }
          // A false status means the remote side did not handle the code; the default
          // implementation, when set, is used instead.
          boolean _status = mRemote.transact(Stub.TRANSACTION_setText, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().setText(text);
            return;
          }
          // Rethrows an exception that the remote side wrote into the reply.
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public java.lang.CharSequence getText() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        java.lang.CharSequence _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getText, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getText();
          }
          _reply.readException();
          if ((0!=_reply.readInt())) {
            _result = android.text.TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(_reply);
          }
          else {
            _result = null;
          }
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      public static com.huawei.ahdp.clipboard.IMemCacheService sDefaultImpl;
    }
    /**
     * Codes follow declaration order from FIRST_CALL_TRANSACTION, and both sides must use the same
     * values.
     */
    static final int TRANSACTION_setText = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_getText = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    /**
     * Sets the fallback only once and ignores null: a second call returns false and keeps the
     * first implementation.
     */
    public static boolean setDefaultImpl(com.huawei.ahdp.clipboard.IMemCacheService impl) {
      if (Stub.Proxy.sDefaultImpl == null && impl != null) {
        Stub.Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }
    public static com.huawei.ahdp.clipboard.IMemCacheService getDefaultImpl() {
      return Stub.Proxy.sDefaultImpl;
    }
  }
  public void setText(java.lang.CharSequence text) throws android.os.RemoteException;
  public java.lang.CharSequence getText() throws android.os.RemoteException;
}
