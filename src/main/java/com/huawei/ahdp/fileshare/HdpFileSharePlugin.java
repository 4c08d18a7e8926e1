/*
 * Acts as the file-share plugin. It registers itself with the HdpPluginNativeCall singleton as the
 * file-share listener when constructed, stores the context given to init, and reports a default
 * download directory under the primary external storage.
 */
package com.huawei.ahdp.fileshare;

import android.content.Context;
import android.os.Environment;

import androidx.annotation.Keep;

import com.huawei.ahdp.model.HdpPluginNativeCall;
import com.huawei.ahdp.model.IHdpPlugin;
import com.huawei.ahdp.utils.Log;

import java.io.File;

@Keep
public class HdpFileSharePlugin implements IHdpPlugin, HdpPluginNativeCall.FileShareListener {

    private static final String TAG = "HdpFileSharePlugin";

    private Context mContext = null;

    public HdpFileSharePlugin() {
        HdpPluginNativeCall.getInstance().SetFileShareListener(this);
    }

    @Override
    public void init(Context context) {
        mContext = context;
    }

    @Override
    public void UnInit() {
    }

    @Override
    public String getDefaultPath() {
        // Returns null unless external storage is mounted.
        if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            Log.d(TAG, "SD card is not avaiable/writeable right now.");
            return null;
        }

        try {
            // Produces the canonical storage root plus "/Download", creating the directories when
            // they are absent or the path is not a directory. Any exception is logged and gives
            // null.
            String path = Environment.getExternalStorageDirectory().getCanonicalPath()+"/Download";
            File f = new File(path);
            if( !f.exists() ) {
               f.mkdirs();
            } else {
                if (!f.isDirectory())
                   f.mkdirs();
            }
            return path;
        } catch (Exception e) {
            Log.d(TAG, "getDefaultPath failed! Exception: " + e.getMessage());
        }
        return null;
    }
}
