/*
 * Turns numeric error codes into text for the user and shows it as a toast or a modal dialog on
 * the main thread. Each public entry point builds a Message and posts it to the main-looper
 * handler. The handler shows a toast for what 1 and an alert dialog for what 2. Codes are first
 * resolved by getErrorInfo, which asks the server at wiServerUrl for a localized message. If the
 * server gives no usable text, it falls back to getHDPErrorCodeString and then
 * getWIErrorCodeString. The context is cast to Activity in every liveness check, so it must be an
 * Activity, and lastErrorMessage is what a toast flagged with -1 shows.
 */
package com.huawei.ahdp.impl.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.huawei.ahdp.R;
import com.huawei.ahdp.dialog.CustomAlertDialog;
import com.huawei.ahdp.utils.HttpMethod;
import com.huawei.ahdp.utils.Log;
import com.huawei.ahdp.wi.cs.WIInterface;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class HandleErrorCode {
    private static final String TAG = "HandleErrorCode";

    /**
     * Message.what for a toast; showErrorCodeToast and showErrorMessageToast also put this value
     * in arg1, so the handler takes the obj branch rather than the last-error branch.
     */
    public static final int DIS_WI_ERROR_CODE_TOAST = 1;

    /**
     * Message.what for the dialog path; the text to show must be in msg.obj.
     */
    public static final int DIS_HDP_ERROR_CODE_DIALOG = 2;

    /**
     * Value of arg1 that makes the handler toast lastErrorMessage instead of msg.obj;
     * showErrorCode(-1) sends it without any lookup, even though -1 also has an entry in
     * getHDPErrorCodeString.
     */
    public static final int SHOW_LAST_ERROR_FLAG = -1;

    private Context context = null;

    private String wiServerUrl = "";

    /**
     * Query path appended to wiServerUrl; getErrorInfo adds the local and resultCode parameters
     * after the trailing question mark.
     */
    private String codeMessagePath = "/services/api/auth/getCodeMessage?";

    /**
     * Shown when a toast message has arg1 equal to -1; it stays empty until setLastErrorMessage is
     * called.
     */
    private String lastErrorMessage = "";

    /**
     * Bound to the main looper, so messages posted from any thread, including lookup callbacks,
     * are shown on the UI thread.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DIS_WI_ERROR_CODE_TOAST:
                    // Checked again when the toast is about to show, because a lookup may finish
                    // after the Activity has gone; in that case the message is dropped.
                    if (!((Activity) context).isDestroyed() && !((Activity) context).isFinishing()) {
                        // Only arg1 -1 may leave obj unset; every other sender of a toast message
                        // must fill obj, since it is converted with toString.
                        if (SHOW_LAST_ERROR_FLAG == msg.arg1) {
                            Toast.makeText(context, lastErrorMessage, Toast.LENGTH_SHORT).show();
                        }
                        else {
                            Toast.makeText(context, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                case DIS_HDP_ERROR_CODE_DIALOG:
                    // showErrorDialog does its own null and liveness checks, so none are needed
                    // here.
                    showErrorDialog(msg.obj.toString());
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * wiServerUrl may be null or empty, in which case every lookup uses only the local string
     * tables.
     */
    public HandleErrorCode(Context context, String wiServerUrl) {
        this.context = context;
        this.wiServerUrl = wiServerUrl;
    }

    /**
     * <p>Display error messages</p>
     */
    public void showErrorCode(int errorCode) {
        // The message is built before the lookup, so the callback below only has to fill obj and
        // post it.
        Message msg = new Message();
        msg.arg1 = errorCode;
        msg.what = DIS_WI_ERROR_CODE_TOAST;
        // For any code other than -1, the toast is sent from the lookup callback.
        if (errorCode != SHOW_LAST_ERROR_FLAG) {
            // This early return means no lookup is started for a dead Activity; the handler still
            // re-checks at display time.
            if(null == context || ((Activity) context).isDestroyed() || ((Activity) context).isFinishing()) {
                Log.e(TAG, "mContext is null.");
                return;
            }
            getErrorInfo(errorCode, errorMsg -> {
                // For code 410101 the toast reads the Login_ErrorCode string, then 410101 and a
                // comma, then the Login_ErrorMessage string followed by the looked-up message.
                msg.obj = context.getString(R.string.Login_ErrorCode) + errorCode + "," + context.getString(R.string.Login_ErrorMessage)
                    + errorMsg;
                if (handler != null) {
                    handler.sendMessage(msg);
                }
            });
        }
        else {
            // For -1 no lookup is made and obj stays null, so the handler shows lastErrorMessage.
            if (handler != null) {
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Shows the given text as is, with no lookup; arg1 is 1, not -1, so the handler toasts obj.
     */
    public void showErrorCodeToast(String errorCode) {
        Log.i(TAG, "ShowErrorCodeToast String. " + errorCode);
        Message msg = new Message();
        msg.arg1 = DIS_WI_ERROR_CODE_TOAST;
        msg.what = DIS_WI_ERROR_CODE_TOAST;
        msg.obj = errorCode;
        if (handler != null) {
            handler.sendMessage(msg);
        }
    }

    /**
     * <p>Display error messages and detailed prompts</p>
     */
    public void showErrorWithDetails(final int errorCode, final String errorMsg, final int delay) {
        // A code of 0 skips the lookup, so the dialog shows only errorMsg with one line break. For
        // any other code, e.g. 410101 with errorMsg X, the dialog shows X, a blank line, a code
        // line and a message line.
        if (errorCode != 0) {
            getErrorInfo(errorCode, new WIInterface.OnResultCallback<String>() {
                @Override
                public void onResult(String wiErrorMsg) {
                    String errorDetailStr = errorMsg + "\r\n" + "\r\n";
                    errorDetailStr += context.getResources().getString(R.string.Login_ErrorCode) + errorCode + "\r\n";
                    errorDetailStr += context.getResources().getString(R.string.Login_ErrorMessage) + wiErrorMsg + "\r\n";
                    // The delay is counted from when the lookup returns, so the dialog appears
                    // after the lookup time plus delay.
                    sendDelayedHdpError(errorDetailStr, errorCode, delay);
                }
            });
        }
        else {
            String errorDetailStr = errorMsg + "\r\n";
            sendDelayedHdpError(errorDetailStr, errorCode, delay);
        }
    }

    /**
     * Delay is in milliseconds, as Handler.sendMessageDelayed takes it; arg1 carries the code, but
     * the dialog branch reads only obj.
     */
    private void sendDelayedHdpError(String errorDetailStr, int errorCode, int delay) {
        Message msg = new Message();
        msg.arg1 = errorCode;
        msg.what = DIS_HDP_ERROR_CODE_DIALOG;
        msg.obj = errorDetailStr;
        if (handler != null) {
            handler.sendMessageDelayed(msg, delay);
        }
    }

    /**
     * Same posting as showErrorCodeToast but without the log line; the text is toasted unchanged.
     */
    public void showErrorMessageToast(String errorMsg) {
        Message msg = new Message();
        msg.arg1 = DIS_WI_ERROR_CODE_TOAST;
        msg.what = DIS_WI_ERROR_CODE_TOAST;
        msg.obj = errorMsg;
        if (handler != null) {
            handler.sendMessage(msg);
        }
    }

    public void showErrorDialog(String errorMsg) {
        Log.w(TAG, "ErrorMsg: " + errorMsg);
        // A dialog needs a live Activity window, so nothing is shown if the context is null,
        // destroyed or finishing.
        if (null == context || ((Activity) context).isDestroyed() || ((Activity) context).isFinishing()) {
            return;
        }
        CustomAlertDialog.DefaultDialog errorDialog = new CustomAlertDialog.DefaultDialog(context);
        errorDialog.setIcon(R.drawable.icon_dialog_disconnect);
        errorDialog.setTitle(context.getString(R.string.Connect_fail));
        errorDialog.setMessage(errorMsg);
        // The OK button is given no click listener.
        errorDialog.setPositiveButton(context.getString(R.string.hdp_commons_ok), null);
        CustomAlertDialog customDialog = errorDialog.create();
        // The user must press OK; a touch outside the dialog does not dismiss it.
        customDialog.setCanceledOnTouchOutside(false);
        customDialog.show();
    }

    /**
     * <p>Obtain the error information</p>
     */
    public void getErrorInfo(final int errorCode, final WIInterface.OnResultCallback<String> resultCallback) {
        String urlPath = "";
        // Locale sent as language_country, e.g. en_US, in the local parameter.
        String mLanguage = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
        Log.w(TAG, "The language code is: " + mLanguage);

        // Codes 6031 and 6032 never reach the server.
        if (wiServerUrl != null && !wiServerUrl.isEmpty() && errorCode != 6031 && errorCode != 6032) {
            // For code 410101 and locale en_US the request is wiServerUrl followed by
            // codeMessagePath and local=en_US&resultCode=410101.
            urlPath = wiServerUrl + codeMessagePath + "local=" + mLanguage + "&resultCode=" + errorCode;
            HttpMethod.doGetMethod(urlPath, new HttpMethod.OnResponseCallback() {
                @Override
                public void onResponse(Object result) {
                    String message = "";
                    // The response is cast to String, and an empty body skips parsing and goes
                    // straight to the local fallback.
                    String responseInfo = (String) result;
                    if (!responseInfo.isEmpty()) {
                        try {
                            JSONObject returnResult = new JSONObject(responseInfo);
                            // optString gives an empty string when the key is missing and the text
                            // null when the value is JSON null, which is why both are tested
                            // below.
                            message = returnResult.optString("message");
                        }
                        catch (JSONException e) {
                            Log.w(TAG, "JSONException: " + e.getMessage());
                        }
                    }
                    // An empty, unparseable or JSON-null message all lead to the local table text,
                    // so the callback always gets some text.
                    if (message.isEmpty() || message.equals("null")) {
                        // 服务端未返回信息时使用本地错误码文案
                        message = getLocalErrorInfo(errorCode);
                        Log.w(TAG, "getErrorInfo from  wi failed! Native errorCode："
                                + errorCode + ", errorMsg: " + message);
                    }
                    else {
                        Log.w(TAG, "getErrorInfo from wi success! errorCode："
                                + errorCode + ", errorMsg: " + message);
                    }
                    // With a null callback the result is only logged.
                    if (null != resultCallback) {
                        resultCallback.onResult(message);
                    }
                }
            });
        }
        else {
            // Without a server URL, and for codes 6031 and 6032, the local text is used.
            Log.w(TAG, "wiServerURL is null.");
            if (null != resultCallback) {
                resultCallback.onResult(getLocalErrorInfo(errorCode));
            }
        }
    }

    /**
     * The two tables share no code, so trying the HDP table first does not change the result. For
     * example, 10026 gets 0 from the HDP table and WI_ErrorCode_10026 from the WI table, while an
     * unmapped code gets Unknown_Wi_Error.
     */
    private String getLocalErrorInfo(int errorCode) {
        int id = getHDPErrorCodeString(errorCode);
        if (0 == id) {
            id = getWIErrorCodeString(errorCode);
        }
        return context.getString(0 != id ? id : R.string.Unknown_Wi_Error);
    }

    /**
     * Later lookups use the new URL; setting null or empty switches them to local text only.
     */
    public void setWiServerUrl(String wiServerUrl) {
        this.wiServerUrl = wiServerUrl;
    }

    public void setLastErrorMessage(String errorMsg) {
        this.lastErrorMessage = errorMsg;
    }

    /**
     * Returns a string resource id for the code, or 0 when it is unmapped; getLocalErrorInfo
     * treats 0 as not found. Some negative codes share a string with a positive one, e.g. -5 and
     * 6020 both give Connect_ErrorCode_6020.
     */
    public static int getHDPErrorCodeString(int errorCode) {
        switch (errorCode) {
            case -13:
            case -12:
            case -10:
                return R.string.Connect_ErrorCode_6046;

            case -9:
                return R.string.Connect_ErrorCode_6044;

            case -7:
                return R.string.Connect_ErrorCode_6039;

            case -6:
                return R.string.Connect_ErrorCode_6025;

            case -5:
                return R.string.Connect_ErrorCode_6020;

            case -4:
                return R.string.Connect_ErrorCode_6024;

            case -3:
                return R.string.Connect_ErrorCode_6023;

            case -2:
            case -1:
            case 6031:
                return R.string.Connect_ErrorCode_6031;

            case 6001:
                return R.string.Connect_ErrorCode_6001;

            case 6002:
                return R.string.Connect_ErrorCode_6002;

            case 6005:
                return R.string.Connect_ErrorCode_6005;

            case 6008:
                return R.string.Connect_ErrorCode_6008;

            case 6009:
                return R.string.Connect_ErrorCode_6009;

            case 6010:
                return R.string.Connect_ErrorCode_6010;

            case 6016:
                return R.string.Connect_ErrorCode_6016;

            case 6017:
                return R.string.Connect_ErrorCode_6017;

            case 6018:
                return R.string.Connect_ErrorCode_6018;

            case 6019:
                return R.string.Connect_ErrorCode_6019;

            case 6020:
                return R.string.Connect_ErrorCode_6020;

            case 6023:
                return R.string.Connect_ErrorCode_6023;

            case 6024:
                return R.string.Connect_ErrorCode_6024;

            case 6025:
                return R.string.Connect_ErrorCode_6025;

            case 6030:
                return R.string.Connect_ErrorCode_6030;

            case 6032:
                return R.string.Connect_ErrorCode_6032;

            case 6033:
                return R.string.Connect_ErrorCode_6033;

            case 6039:
                return R.string.Connect_ErrorCode_6039;

            case 6040:
                return R.string.Connect_ErrorCode_6040;

            case 6041:
                return R.string.Connect_ErrorCode_6041;

            case 6042:
                return R.string.Connect_ErrorCode_6042;

            case 6043:
                return R.string.Connect_ErrorCode_6043;

            case 6044:
                return R.string.Connect_ErrorCode_6044;

            case 6045:
                return R.string.Connect_ErrorCode_6045;

            case 6046:
                return R.string.Connect_ErrorCode_6046;

            case 6047:
                return R.string.Connect_ErrorCode_6047;

            case 6048:
                return R.string.Connect_ErrorCode_6048;

            case 6049:
                return R.string.Connect_ErrorCode_6049;

            case 6050:
                return R.string.Connect_ErrorCode_6050;

            case 6051:
                return R.string.Connect_ErrorCode_6051;

            case 6052:
                return R.string.Connect_ErrorCode_6052;

            case 6053:
                return R.string.Connect_ErrorCode_6053;

            case 6054:
                return R.string.Connect_ErrorCode_6054;

            case 6055:
                return R.string.Connect_ErrorCode_6055;

            case 6056:
                return R.string.Connect_ErrorCode_6056;

            case 6057:
                return R.string.Connect_ErrorCode_6057;

            case 6058:
                return R.string.Connect_ErrorCode_6058;

            case 6059:
                return R.string.Connect_ErrorCode_6059;

            case 6060:
                return R.string.Connect_ErrorCode_6060;

            case 6061:
                return R.string.Connect_ErrorCode_6061;

            case 6062:
                return R.string.Connect_ErrorCode_6062;

            case 6063:
                return R.string.Connect_ErrorCode_6063;

            case 6064:
                return R.string.Connect_ErrorCode_6064;

            case 6065:
                return R.string.Connect_ErrorCode_6065;

            case 6066:
                return R.string.Connect_ErrorCode_6066;

            case 7000:
                return R.string.Connect_ErrorCode_7000;

            default:
                return 0;
        }
    }

    /**
     * Returns a string resource id, or 0 when the code is unmapped. Some codes share one string:
     * 11561 uses WI_ErrorCode_10025, and 10066 and 10067 use WI_ErrorCode_10026.
     */
    public static int getWIErrorCodeString(int errorCode) {
        switch (errorCode) {
            case 10002:
                return R.string.WI_ErrorCode_10002;
            case 10003:
                return R.string.WI_ErrorCode_10003;
            case 10025:
            case 11561:
                return R.string.WI_ErrorCode_10025;
            case 10026:
            case 10066:
            case 10067:
                return R.string.WI_ErrorCode_10026;
            case 10027:
                return R.string.WI_ErrorCode_10027;
            case 10028:
                return R.string.WI_ErrorCode_10028;
            case 10031:
                return R.string.WI_ErrorCode_10031;
            case 10041:
                return R.string.WI_ErrorCode_10041;
            case 11022:
                return R.string.WI_ErrorCode_11022;
            case 11062:
                return R.string.WI_ErrorCode_11062;
            case 11064:
                return R.string.WI_ErrorCode_11064;
            case 11070:
                return R.string.WI_ErrorCode_11070;
            case 11500:
                return R.string.WI_ErrorCode_11500;
            case 11606:
                return R.string.WI_ErrorCode_11606;
            case 20001:
                return R.string.WI_ErrorCode_20001;
            case 20002:
                return R.string.WI_ErrorCode_20002;
            case 60021:
                return R.string.WI_ErrorCode_60021;
            case 60022:
                return R.string.WI_ErrorCode_60022;
            case 60030:
                return R.string.WI_ErrorCode_60030;
            case 400201:
                return R.string.WI_ErrorCode_400201;
            case 400205:
                return R.string.WI_ErrorCode_400205;
            case 400207:
                return R.string.WI_ErrorCode_400207;
            case 400212:
                return R.string.WI_ErrorCode_400212;
            case 400213:
                return R.string.WI_ErrorCode_400213;
            case 400215:
                return R.string.WI_ErrorCode_400215;
            case 400703:
                return R.string.WI_ErrorCode_400703;
            case 400800:
                return R.string.WI_ErrorCode_400800;
            case 410101:
                return R.string.WI_ErrorCode_410101;
            case 410102:
                return R.string.WI_ErrorCode_410102;
            case 410103:
                return R.string.WI_ErrorCode_410103;
            case 410111:
                return R.string.WI_ErrorCode_410111;
            case 410112:
                return R.string.WI_ErrorCode_410112;
            case 410113:
                return R.string.WI_ErrorCode_410113;
            case 410114:
                return R.string.WI_ErrorCode_410114;
            case 410115:
                return R.string.WI_ErrorCode_410115;
            case 410116:
                return R.string.WI_ErrorCode_410116;
            case 410201:
                return R.string.WI_ErrorCode_410201;
            case 410202:
                return R.string.WI_ErrorCode_410202;
            case 410203:
                return R.string.WI_ErrorCode_410203;
            case 410204:
                return R.string.WI_ErrorCode_410204;
            case 410206:
                return R.string.WI_ErrorCode_410206;
            case 410207:
                return R.string.WI_ErrorCode_410207;
            case 410208:
                return R.string.WI_ErrorCode_410208;
            case 410209:
                return R.string.WI_ErrorCode_410209;
            case 410212:
                return R.string.WI_ErrorCode_410212;
            case 410213:
                return R.string.WI_ErrorCode_410213;
            case 410214:
                return R.string.WI_ErrorCode_410214;
            case 410215:
                return R.string.WI_ErrorCode_410215;
            case 410216:
                return R.string.WI_ErrorCode_410216;
            case 410223:
                return R.string.WI_ErrorCode_410223;
            case 410224:
                return R.string.WI_ErrorCode_410224;
            case 410225:
                return R.string.WI_ErrorCode_410225;
            case 410226:
                return R.string.WI_ErrorCode_410226;
            case 410227:
                return R.string.WI_ErrorCode_410227;
            case 410233:
                return R.string.WI_ErrorCode_410233;
            case 410239:
                return R.string.WI_ErrorCode_410239;
            case 410242:
                return R.string.WI_ErrorCode_410242;
            case 410255:
                return R.string.WI_ErrorCode_410255;
            case 410408:
                return R.string.WI_ErrorCode_410408;
            case 410409:
                return R.string.WI_ErrorCode_410409;
            case 410888:
                return R.string.WI_ErrorCode_410888;
            case 411003:
                return R.string.WI_ErrorCode_411003;
            case 411004:
                return R.string.WI_ErrorCode_411004;
            case 411006:
                return R.string.WI_ErrorCode_411006;

            default:
                return 0;
        }
    }
}
