/*
 * Builds text descriptions of the preview resolutions of a back and a front camera and stores them
 * in public fields that a caller reads after running one enumeration. EnumCamera2List uses camera2
 * characteristics, and EnumCameraList uses the legacy Camera API. Both prefix each result with
 * "DeviceIndex=0;" or "DeviceIndex=1;" and leave a field empty when nothing was found. The camera2
 * path filters sizes by area in EnumCamera2ResolutionList, while the legacy path opens each camera
 * in EnumCameraResolutionList.
 */
package com.huawei.ahdp.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Size;

import androidx.annotation.Keep;
import androidx.annotation.RequiresApi;

import com.huawei.ahdp.utils.Log;

import java.util.Iterator;
import java.util.List;

@Keep
public class HDPCameraService {
    private static final String TAG = "HDPCameraService";

    /**
     * Legacy camera index that EnumCameraList must not open, with -1 meaning none; it is static,
     * so every instance shares it.
     */
    public static int BusyCameraID = -1;

    /**
     * Legacy index treated as the back camera, and the device ID the plugin sends with the back
     * list.
     */
    public int BackdeviceID = 0;

    public int FrontdeviceID = 1;

    /**
     * Empty until an enumeration fills it; the camera2 path checks for this empty value when
     * placing cameras whose ID is neither "0" nor "1".
     */
    public String FrontCameraInfoString = "";

    public String BackCameraInfoString = "";

    @Keep
    private String EnumCameraResolutionList(int cameraIndex) {
        Camera camera = null;
        try
        {
            camera = Camera.open(cameraIndex);

            camera.setErrorCallback(new Camera.ErrorCallback() {
                @Override
                public void onError(int error, Camera camera) {
                    if (error == Camera.CAMERA_ERROR_SERVER_DIED)
                    {
                        Log.e(TAG, "Camera Media server died! cameraIndex=" + cameraIndex);
                    }
                    else
                    {
                        Log.e(TAG, "Error unknown with the camera: " + error);
                    }
                }
            });

            List<Camera.Size> list = camera.getParameters().getSupportedPreviewSizes();
            String cameraInfoString = "numberResolution=";
            cameraInfoString += list.size();
            cameraInfoString += ";Resolutions=";
            for (Iterator<Camera.Size> iterator = list.iterator(); iterator.hasNext(); ) {
                Camera.Size size2 = iterator.next();
                cameraInfoString += String.valueOf(size2.width);
                cameraInfoString += "x";
                cameraInfoString += String.valueOf(size2.height);
                if (iterator.hasNext())
                    cameraInfoString += ",";
            }

            Log.i(TAG, "getSupportedPreviewSizes: " + cameraInfoString);
            // Released before returning so the camera is not left held by this enumeration.
            camera.release();
            return cameraInfoString;
        }
        catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
            Log.e(TAG, "Open camera Exception: " + e.getMessage());
            if (camera != null) {
                camera.release();
            }
            return "";
        }
    }

    @RequiresApi
    @Keep
    public void EnumCamera2List(Context context) {
        try {
            CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            for (String cameraID : manager.getCameraIdList()) {
                try {
                    CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraID);
                    String resolution = EnumCamera2ResolutionList(characteristics);
                    if (resolution == null) {
                        Log.i(TAG, "The camera " + cameraID + " resolution is null");
                    }
                    else if ("0".equals(cameraID)) {
                        BackCameraInfoString = "DeviceIndex=0;" + resolution;
                    }
                    else if ("1".equals(cameraID)) {
                        FrontCameraInfoString = "DeviceIndex=1;" + resolution;
                    }
                    else if (BackCameraInfoString.equals("")) {
                        BackCameraInfoString = "DeviceIndex=0;" + resolution;
                    }
                    else if (FrontCameraInfoString.equals("")) {
                        FrontCameraInfoString = "DeviceIndex=1;" + resolution;
                    }
                } catch (IllegalArgumentException e) {
                    Log.i(TAG, "getCameraCharacteristics failed! Exception: " + e.getMessage());
                }
            }
        }
        catch (CameraAccessException e) {
            Log.i(TAG, "EnumCamera2 failed! Exception: " + e.getMessage());
        }
    }

    @Keep
    private String EnumCamera2ResolutionList(CameraCharacteristics cameraCharacteristics) {
        StreamConfigurationMap configs = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        final Size[] sizes = configs.getOutputSizes(ImageFormat.YUV_420_888);
        if (sizes == null || sizes.length == 0) {
            return null;
        }

        String cameraInfoString = "numberResolution=";
        cameraInfoString += sizes.length;
        cameraInfoString += ";Resolutions=";
        for (Size s : sizes) {
            if (s.getHeight() * s.getWidth() <= (1920 * 1080) && s.getHeight() * s.getWidth() > (192 * 132)) {
                cameraInfoString += s.toString();
                cameraInfoString += ",";
            }
        }
        return cameraInfoString;
    }

    @Keep
    @RequiresApi
    public void EnumCameraList() {
        int number = Camera.getNumberOfCameras();
        Log.i(TAG, "Enum camera list, Camera number is " + number);
        String[] mCameraInfoArray = new String[] {BackCameraInfoString, FrontCameraInfoString};
        FrontCameraInfoString = "";
        BackCameraInfoString = "";
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for(int i = 0; i < number; i++){
            // A busy camera is not opened again; its previous info is kept
            if (i == BusyCameraID) {
                if (BusyCameraID == BackdeviceID){
                    BackCameraInfoString = mCameraInfoArray[i];
                } else {
                    FrontCameraInfoString = mCameraInfoArray[i];
                }
                continue;
            }

            Camera.getCameraInfo(i, cameraInfo);
            if(i == BackdeviceID){
                String cameraInfoString = EnumCameraResolutionList(i);
                if (!cameraInfoString.isEmpty())
                    BackCameraInfoString = "DeviceIndex=0;" + cameraInfoString;
            } else if(i == FrontdeviceID){
                String cameraInfoString = EnumCameraResolutionList(i);
                if (!cameraInfoString.isEmpty())
                    FrontCameraInfoString = "DeviceIndex=1;" + cameraInfoString;
            } else {
                Log.e(TAG, "Unknow device index.");
            }
            Log.i(TAG, "BackCameraInfoString: " + BackCameraInfoString);
            Log.i(TAG, "FrontCameraInfoString: " + FrontCameraInfoString);
        }
    }
}
