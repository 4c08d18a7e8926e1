/*
 * Runs the login form for a workspace server. It sizes the form to the window, collects the user
 * name, the password and an optional dynamic code or image verify code, and sends the login
 * through WIInterface. Replies arrive asynchronously in onLoginDone, which fetches the VM list;
 * onGetVmlistDone then fetches the app list, and the counts decide whether LocalWIActivity is
 * launched or the screen closes. Every UI change from those callbacks is posted as a message code
 * to the static uiHandler, and a second handler with a 60-second CountDownTimer runs the get-code
 * button countdown. The shared flags cancelRequested and isGetMessage decide whether a reply is
 * dropped, and whether it answers a code request or a real login.
 */
package com.huawei.ahdp.impl.wi.cs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.ahdp.BaseAppCompatActivity;
import com.huawei.ahdp.R;
import com.huawei.ahdp.dialog.CustomAlertDialog;
import com.huawei.ahdp.impl.utils.Constants;
import com.huawei.ahdp.impl.utils.HandleErrorCode;
import com.huawei.ahdp.impl.wi.ChangeUserPwdActivity;
import com.huawei.ahdp.impl.wi.bs.utils.AuthUtils;
import com.huawei.ahdp.service.LibHDP;
import com.huawei.ahdp.utils.CustomProgressDialog;
import com.huawei.ahdp.utils.KmcEncrypter;
import com.huawei.ahdp.utils.LocaleHelper;
import com.huawei.ahdp.utils.Log;
import com.huawei.ahdp.utils.NetInfoUtils;
import com.huawei.ahdp.utils.TimerHandler;
import com.huawei.ahdp.wi.cs.GetVMListRsp;
import com.huawei.ahdp.wi.cs.LoginRSP;
import com.huawei.ahdp.wi.cs.VerifyCodeRsp;
import com.huawei.ahdp.wi.cs.VmModel;
import com.huawei.ahdp.wi.cs.WIInterface;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

/**
 * LocalWiLoginActivity class. login
 * 
 */
public class LocalWiLoginActivity extends BaseAppCompatActivity
		implements WIInterface.WIInterfaceListener, TimerHandler.OnTimerListener,
		CustomProgressDialog.CustomProgressListener {

	/**
	 * Constants show progress
	 */
	public static final int DIS_PROGRESS = 1;

	/**
	 * Constants dismiss Progress
	 */
	public static final int DES_PROGRESS = 2;

	/**
	 * Constants startLocalWI
	 */
	public static final int STAET_LOCAL_WI = 3;
	/**
	 * Constants guest verify code error toast
	 */
	public static final int GUEST_VERIFY_ERROR_TOAST = 4;

	/**
	 * Start change password
	 */
	public static final int START_CHANGE_PWD_ACTIVITY = 5;

	/**
	 * Message code that shows the Bitmap carried in message.obj as the verify image, or shows a
	 * failure toast when message.obj is null.
	 */
	public static final int DIS_VERIFY_IMAGE = 6;

	/**
	 * Constants clear verify code
	 */
	public static final int CLEAR_VERIFY_CODE = 7;

	/**
	 * Message code that empties the password field; onLoginDone posts it after result codes 410101
	 * or 410102, both for a code request and for a normal login.
	 */
	public static final int CLEAR_VERIFY_PWD = 8;

	/**
	 * Message code that empties the dynamic code field; onLoginDone posts it as the literal 9
	 * after a failed login when dynamic codes are enabled.
	 */
	public static final int CLEAR_DYNAMIC_CODE = 9;

	/**
	 * Message code that moves focus into the password field; the code-request branch of
	 * onLoginDone posts it as the literal 10.
	 */
	public static final int FOCUS_TRANSMIT = 10;

	/**
	 * TAG
	 */
	private static final String TAG = "LocalWiLoginActivity";

	/**
	 * logo_height_ratio
	 */
	private float logoHeightRatio = (float) 0.10;

	/**
	 * logo_width_ratio
	 */
	private float logoWidthRatio = (float) 0.50;

	/**
	 * 200/1280 logo_top_margin_ratio
	 */
	private float logoTopMarginRatio = (float) 0.15625;

	/**
	 * 960/1280 login_layout_width_ratio
	 */
	private float layoutWidthRatio = (float) 0.75;

	/**
	 * 394/1280 login_layout_height_ratio
	 */
	private float layoutHeightRatio = (float) 0.308;

	/**
	 * login_layout_padding_ratio
	 */
	private float layoutPaddingRatio = (float) 0.0334;

	/**
	 * login_edit_height_ratio
	 */
	private float editHeightRatio = (float) 0.05;

	/**
	 * login_edit_margin_ratio
	 */
	private float editMarginRatio = (float) 0.016;
	/**
	 * dynamicCode_top_margin_ratio
	 */
	private float dynamicCodeTopMarginRatio = (float) 0.01;
	/**
	 * login_edit_width_ratio
	 */
	private float editWidthRatio = (float) 0.37;
	/**
	 * login_button_width_ratio
	 */
	private float buttonWidthRatio = (float) 0.28;
	/**
	 * login_edit_padding_ratio
	 */
	private float editPaddingRatio = (float) 0.016;

	/**
	 * login_button_height_ratio
	 */
	private float loginButtonHeightRatio = (float) 0.06;

	/**
	 * login_button_top_margin_ratio
	 */
	private float loginButtonTopMarginRatio = (float) 0.03;

	/**
	 * login_button_margin_ratio
	 */
	private float loginButtonMarginRatio = (float) 0.016;

	/**
	 * guest_login_width_ratio
	 */
	private float guestLoginWidthRatio = (float) 0.8;

	/**
	 * guest_login_height_ratio
	 */
	private float guestLoginHeightRatio = (float) 0.13;

	/**
	 * guest_message_text_size_ratio
	 */
	private float guestMessageTextSizeRatio = (float) 0.05;

	/**
	 * serverName
	 */
	private String serverName = null;

	/**
	 * serverUrl
	 */
	private String serverUrl = null;

	/**
	 * userName
	 */
	private String userName = null;

	/**
	 * userPassword
	 */
	private String userPassword = null;

	/**
	 * pendingPassword: password handed over on guest login, cleared afterwards
	 */
	private String pendingPassword = null;

	/**
	 * recordId
	 */
	private int recordId = 0;

	/**
	 * rememberPassword
	 */
	private int rememberPassword = 0;

	/**
	 * domain
	 */
	private String domain = null;

	/**
	 * ignoreCert
	 */
	private int ignoreCert = 0;

	/**
	 * emergencyLogin
	 */
	private boolean isEmergencyLogin = false;

	/**
	 * smsOtpAuto
	 */
	private int smsOtpAuto = 0;
	/**
	 * dynamicCode
	 */
	private boolean dynamicCodeEnabled = false;

	/**
	 * anonymous
	 */
	private int anonymous = 0;

	/**
	 * guestLogin
	 */
	private int guestLogin = 0;

	/**
	 * anonymousEnString
	 */
	private String anonymousEnString = null;
	/**
	 * anonymousZhString
	 */
	private String anonymousZhString = null;

	/**
	 * dynamicCode
	 */
	private String dynamicCode = null;

	/**
	 * Text read from the verify code field at login; loginWi gets it together with hasVerifyCode,
	 * so the server only checks it when that flag is set.
	 */
	private String verifyCodeInput = null;

	/**
	 * isPasswordRight
	 */
	private int passwordRight = 0;

	/**
	 * Read from the "hasvcode" extra. When true, layoutViews shows the verify code row, login
	 * refuses to run with the field empty, and each failed login fetches a new image.
	 */
	private boolean hasVerifyCode = false;

	/**
	 * Decoded in onCreate from the "verifycode" bytes and replaced by every refreshed image, so
	 * layoutViews can show it again when it rebuilds the form after a rotation.
	 */
	private Bitmap verifyCodeBitmap = null;
	/**
	 * UserEdit
	 */
	private EditText userEdit = null;

	/**
	 * Static so that the static UiHandler and startLocalWIActivity can reach it without an
	 * activity reference; onDestroy sets it to null, but only when uiHandler still belongs to the
	 * instance being destroyed.
	 */
	private static EditText passwordEdit = null;

	/**
	 * Static for the same handler access as passwordEdit; it is only assigned when dynamic codes
	 * are enabled, so the handler checks it for null before use.
	 */
	private static EditText dynamicCodeEdit = null;

	/**
	 * Static and only assigned when a verify code is required; CLEAR_VERIFY_CODE handling skips it
	 * while it is null.
	 */
	private static EditText verifyCodeEdit = null;

	/**
	 * One handler shared by every instance. It is created at the end of onCreate, so messages sent
	 * before then, or after onDestroy clears it, are dropped by the null checks at each send.
	 */
	private static UiHandler uiHandler = null;

	/**
	 * Shows the anonymous-login notice chosen by the default locale's language; it is only bound
	 * when at least one notice string is non-empty.
	 */
	private TextView guestLoginMessage = null;

	/**
	 * getCodeButton
	 */
	private Button getCodeButton = null;

	/**
	 * scroll_root
	 */
	private ScrollView scrollRoot = null;

	/**
	 * Shows the verify image; a tap on it calls requestVerifyCode to fetch a new image.
	 */
	private ImageView verifyImage = null;
	/**
	 * vms count
	 */
	int vmCount = 0;

	/**
	 * apps count
	 */
	int appCount = 0;

	/**
	 * ProgressDialog
	 */
	private CustomProgressDialog progressDialog = null;

	/**
	 * true while requesting a dynamic code, false for a normal login
	 */
	private boolean isGetMessage = false;

	/**
	 * deviceId
	 */
	private String deviceId = null;

	/**
	 * context
	 */
	private Context context = null;

	/**
	 * cancelRequested
	 */
	boolean cancelRequested = false;

	/**
	 * timeCount
	 */
	private TimeCount timeCount = null;

	/**
	 * error Handler
	 */
	HandleErrorCode errorHandler = null;

	/**
     * 60秒获取验证码按钮刷新
     */
    @SuppressLint("HandlerLeak")
    private Handler dynamicCodeHandler = new Handler() {

        // Runs on the thread that created the handler. Message 0 restores the clickable get-code
        // button, 1 greys the button and shows the remaining seconds, and 2 greys it without
        // changing its text.
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
            case 0:
                getCodeButton.setClickable(true);
                getCodeButton.setBackgroundResource(R.drawable.wi_login_button);
                getCodeButton.setText(R.string.loginwi_get_identicode);
                break;
            case 1:
                getCodeButton.setClickable(false);
                getCodeButton.setBackgroundColor(Color.GRAY);
                // The seconds arrive boxed in msg.obj from TimeCount.onTick. For example, a value
                // of 59 becomes "59" followed by the dynamic_showtime string.
                int time = (Integer) msg.obj;
                getCodeButton.setText(time + getString(R.string.dynamic_showtime));
                break;
            case 2:
                getCodeButton.setClickable(false);
                getCodeButton.setBackgroundColor(Color.GRAY);
                break;
            default:
                break;
            }
        }

    };

	/**
	 * toast shown before starting the change password activity
	 */
	private String toastMessage = null;

	/**
	 * UI handler
	 * 
	 */
	static class UiHandler extends Handler {

		/**
		 * Handler activityRef
		 */
		WeakReference<LocalWiLoginActivity> activityRef;

		/**
		 * @param activity activity
		 */
		UiHandler(LocalWiLoginActivity activity) {

			// Holds the activity weakly, so messages still waiting in the queue do not keep a
			// finished activity reachable.
			activityRef = new WeakReference<>(activity);
		}

		/**
		 * handle message
		 * 
		 * @param message message
		 */
		@Override
		public void handleMessage(Message message) {

			// Resolves the activity for each message; every branch below uses it, or uses the
			// static fields that onDestroy clears together with this handler.
			LocalWiLoginActivity activity = activityRef.get();
			switch (message.what) {
			case DIS_PROGRESS:
				activity.showProgress();
				break;
			case DES_PROGRESS:
				activity.dismissProgress();
				break;
			// Launch request posted by sendStartLocalWi once the VM and app lists hold at least
			// one entry.
			case STAET_LOCAL_WI:
				startLocalWIActivity(activity);
				break;
			case GUEST_VERIFY_ERROR_TOAST:
				Toast.makeText(activity, activity.getString(R.string.get_verify_code_fail), Toast.LENGTH_LONG).show();
				break;
			case START_CHANGE_PWD_ACTIVITY:
				// toastMessage is set by onLoginDone just before this code is posted, so the toast
				// explains why the password change screen opens.
				Toast.makeText(activity, activity.toastMessage, Toast.LENGTH_LONG).show();
				activity.startChangePwd();
				break;
			case DIS_VERIFY_IMAGE:
				// The bitmap comes from requestVerifyCode or from the failed-login refresh; a null
				// bitmap produces a failure toast instead of an image.
				showVerifyImage(activity, (Bitmap) message.obj);
				break;
			case CLEAR_VERIFY_CODE:
				if (verifyCodeEdit != null)
				{
					verifyCodeEdit.setText("");
				}
				break;
			case CLEAR_DYNAMIC_CODE:
				if (dynamicCodeEdit != null)
				{
					dynamicCodeEdit.setText("");
				}
				break;
			case CLEAR_VERIFY_PWD:
				if (passwordEdit != null)
				{
					passwordEdit.setText("");
				}
				break;
			case FOCUS_TRANSMIT:
				if (passwordEdit != null)
				{
					passwordEdit.setFocusable(true);
					passwordEdit.requestFocusFromTouch();
				}
				break;
			// Code 50 is posted by onCustomProgressCancel. By then cancelRequested is already
			// true, so any reply that still arrives after cancelRequest is discarded by the
			// callbacks.
			case 50:
				activity.dismissProgress();
				WIInterface.cancelRequest();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * ask the UI handler to start LocalWIActivity
	 *
	 * @param activity activity
	 */
	private static void sendStartLocalWi(LocalWiLoginActivity activity) {

		// Routes the launch through uiHandler so it runs on the handler's thread; when uiHandler
		// is already null, the launch is silently dropped.
		Message message = new Message();
		message.what = STAET_LOCAL_WI;
		if (null != uiHandler) {
			uiHandler.sendMessage(message);
		}
	}

	/**
	 * start LocalWIActivity
	 * 
	 * @param activity activity
	 */
	private static void startLocalWIActivity(LocalWiLoginActivity activity) {

		// CLEAR_TOP removes any activities that sit above an existing LocalWIActivity in the task
		// before it is delivered.
		Intent intent = new Intent(activity, LocalWIActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		Bundle wiLoginBundle = new Bundle();
		wiLoginBundle.putString("servername", activity.serverName);
		wiLoginBundle.putString("serverurl", activity.serverUrl);
		wiLoginBundle.putString("username", activity.userName);
		// 游客登录，用户密码是空的
		if (activity.guestLogin == 1) {
			wiLoginBundle.putString("userpassword", KmcEncrypter.encrypt(activity.pendingPassword));
			activity.pendingPassword = null;
		} else {
			// passwordEdit is null after onDestroy, so in that case a null password is passed to
			// the encrypter.
			String password = passwordEdit != null ? passwordEdit.getText().toString() : null;
			wiLoginBundle.putString("userpassword", KmcEncrypter.encrypt(password));
		}
		// The record id, company, APN settings and remember flag are echoed from this screen's own
		// extras; vmcount and appcount come from the list fetches that ran after login.
		wiLoginBundle.putInt("_id", activity.recordId);
		wiLoginBundle.putString("companyId", activity.getIntent().getStringExtra("companyId"));
		wiLoginBundle.putString("apn_settings", activity.getIntent().getStringExtra("apn_settings"));
		wiLoginBundle.putInt("userrememberpassword", activity.rememberPassword);
		wiLoginBundle.putInt("vmcount", activity.vmCount);
		wiLoginBundle.putInt("appcount", activity.appCount);
		wiLoginBundle.putString("domain", activity.domain);
		wiLoginBundle.putInt("ignorecert", activity.ignoreCert);
		wiLoginBundle.putInt("guestlogin", activity.guestLogin);
		wiLoginBundle.putInt("ispasswordright", activity.passwordRight);
		wiLoginBundle.putBoolean("isEmergencyLogin", activity.isEmergencyLogin);
		intent.putExtras(wiLoginBundle);
		// Uses the layout id main_tab_layout as the request code; onActivityResult matches it and
		// finishes this screen whatever result comes back.
		activity.startActivityForResult(intent, R.layout.main_tab_layout);
	}

	/**
	 * showVerifyImage
	 *
	 * @param activity  activity
	 * @param bitmap bitmap
	 */
	private static void showVerifyImage(LocalWiLoginActivity activity, Bitmap bitmap)
	{
		// A null bitmap means decoding failed, so the user gets a toast and the previous image
		// stays on screen.
		if (bitmap == null)
		{
			Toast.makeText(activity, R.string.get_verify_code_fail, Toast.LENGTH_LONG).show();
		}
		else
		{
			if (null != activity.verifyImage)
			{
				activity.verifyImage.setImageBitmap(bitmap);
			}
		}
	}

	/**
	 * send message to UIHanlder
	 * 
	 * @param msgType msgType
	 */
	private void sendUiMessage(final int msgType) {

		// Sends a bare message code to uiHandler; nothing is sent when the handler has not been
		// created yet or has already been cleared.
		Message message = new Message();
		message.what = msgType;
		if (null != uiHandler) {
			uiHandler.sendMessage(message);
		}
	}

	/**
	 * layoutViews
	 * 
	 * @param conf conf
	 */
	private void layoutViews(int conf) {

		// Every size below is a ratio times either the shorter window side (standardValue) or the
		// longer side (horizontalStandardVal), plus 0.5 so that truncation to int rounds. For a
		// 720x1280 portrait window, the logo is 0.5*720+0.5 = 360 px wide and 0.10*1280+0.5 =
		// 128.5, truncated to 128 px, high.
		Rect displayFrame = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(displayFrame);

		float width = getWindow().getDecorView().getWidth();
		float height = getWindow().getDecorView().getHeight();

		// Before the first layout pass, as when this is called from onCreate, the decor view
		// reports zero size, so the visible display frame is used instead.
		if ((0 == width) || (0 == height)) {
			width = (float) displayFrame.width();
			height = (float) displayFrame.height();
		}

		// The window height stored here is used at the end of this method to scroll the form to
		// half the window height.
		touchStartX = width;

		touchStartY = height;

		float standardValue = 0;
		float horizontalStandardVal = 0;

		// standardValue is the shorter side, so horizontal widths and margins stay the same
		// whether the window is portrait or landscape.
		if (width > height) {
			standardValue = height;
		} else {
			standardValue = width;
		}

		// horizontalStandardVal is the longer side and sets row heights. For example, an edit row
		// is 0.05*1280+0.5 = 64 px high on a 720x1280 window.
		if (width > height) {
			horizontalStandardVal = width;
		} else {
			horizontalStandardVal = height;
		}

		// The ratio chosen here only takes effect in portrait, because the logo margin below tests
		// the current resource orientation and uses a fixed 3% in landscape.
		if (conf == Configuration.ORIENTATION_LANDSCAPE) {
			logoTopMarginRatio = (float) 0.05625;
		} else {
			logoTopMarginRatio = (float) 0.15625;
		}

		/** start to layout logo */
		ImageView logoView = (ImageView) findViewById(R.id.loginLogo);
		if (logoView != null) {
			LinearLayout.LayoutParams layoutParm = (LinearLayout.LayoutParams) logoView.getLayoutParams();
			float d = (float) 0.5;
			layoutParm.width = (int) (logoWidthRatio * standardValue + d);
			layoutParm.height = (int) (logoHeightRatio * horizontalStandardVal + 0.5F);

			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				// Landscape top margin is 3% of the longer side: 1280*0.03+0.5 = 38.9, truncated
				// to 38 px.
				layoutParm.topMargin = (int) (horizontalStandardVal * 0.03 + 0.5);
			} else {
				layoutParm.topMargin = (int) (logoTopMarginRatio * horizontalStandardVal + 0.5F);
			}

			logoView.setLayoutParams(layoutParm);
			logoView.setVisibility(View.VISIBLE);

		}

		/** start to layout login layout */
		LinearLayout loginLayout = (LinearLayout) findViewById(R.id.loginLayout);
		if (loginLayout != null) {
			ViewGroup.LayoutParams loginViewParm = loginLayout.getLayoutParams();
			// For a 720x1280 window the login panel becomes 0.75*720+0.5 = 540 px wide and
			// 0.308*1280+0.5 = 394 px high, with 0.0334*720+0.5 = 24 px padding.
			loginViewParm.width = (int) (layoutWidthRatio * standardValue + 0.5F);
			loginViewParm.height = (int) (layoutHeightRatio * horizontalStandardVal + 0.5F);
			loginLayout.setLayoutParams(loginViewParm);

			int padding = (int) (layoutPaddingRatio * standardValue + 0.5F);
			loginLayout.setPadding(padding, padding, padding, padding);
		}

		/** start to layout login view */
		RelativeLayout userLayout = (RelativeLayout) findViewById(R.id.loginUserLayout);
		// Shows the user name passed in the extras, or a hint when there is none; login later
		// reads the name back from this field.
		userEdit = (EditText) findViewById(R.id.loginUser);
		userEdit.setTypeface(null, Typeface.NORMAL);
		if (userName != null && !userName.isEmpty()) {
			userEdit.setText(userName);
		} else {
			userEdit.setHint(R.string.loginwi_username_hint);
		}

		if (userLayout != null) {
			LinearLayout.LayoutParams userViewParm = (LinearLayout.LayoutParams) userLayout.getLayoutParams();
			userViewParm.height = (int) (editHeightRatio * horizontalStandardVal + 0.5f);
			// All four margins use 0.016 of the shorter side: 0.016*720+0.5 = 12.02, truncated to
			// 12 px.
			userViewParm.topMargin = (int) (editMarginRatio * standardValue + 0.5f);
			userViewParm.leftMargin = (int) (editMarginRatio * standardValue + 0.5f);
			userViewParm.rightMargin = (int) (editMarginRatio * standardValue + 0.5f);
			userViewParm.bottomMargin = (int) (editMarginRatio * standardValue + 0.5f);
			userLayout.setLayoutParams(userViewParm);

			int padding = (int) (editPaddingRatio * standardValue + 0.5f);
			userLayout.setPadding(padding, padding, padding, padding);
		}

		RelativeLayout passwordLayout = (RelativeLayout) findViewById(R.id.loginPassLayout);
		if (passwordLayout != null) {
			LinearLayout.LayoutParams passViewParm = (LinearLayout.LayoutParams) passwordLayout.getLayoutParams();
			passViewParm.height = (int) (editHeightRatio * horizontalStandardVal + 0.5f);
			passViewParm.topMargin = (int) (editMarginRatio * standardValue + 0.5f);
			passViewParm.leftMargin = (int) (editMarginRatio * standardValue + 0.5f);
			passViewParm.rightMargin = (int) (editMarginRatio * standardValue + 0.5f);
			passViewParm.bottomMargin = (int) (editMarginRatio * standardValue + 0.5f);

			passwordLayout.setLayoutParams(passViewParm);

			int padding = (int) (editPaddingRatio * standardValue + 0.5f);
			passwordLayout.setPadding(padding, padding, padding, padding);

			passwordEdit = (EditText) findViewById(R.id.loginPass);
			passwordEdit.setTypeface(null, Typeface.NORMAL);
			passwordEdit.setTransformationMethod(new MyPasswordTransformationMethod());
			// With long click disabled and every action mode callback returning false, no text
			// selection menu appears, so the password cannot be copied or pasted through it.
			passwordEdit.setLongClickable(false);
			passwordEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
			passwordEdit.setCustomSelectionActionModeCallback(new ActionMode.Callback() {

				@Override
				public boolean onCreateActionMode(ActionMode mode, Menu menu) {

					return false;
				}

				@Override
				public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

					return false;
				}

				@Override
				public void onDestroyActionMode(ActionMode mode) {
				}

				@Override
				public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

					return false;
				}
			});
			// The stored password is kept in encrypted form and decrypted only for display in the
			// field.
			if (userPassword != null && !userPassword.isEmpty()) {
				String tempPassword = KmcEncrypter.decrypt(userPassword);
				passwordEdit.setText(tempPassword);
			} else {
				passwordEdit.setHint(R.string.enter_password);
			}
		}

		// 初始化动态码布局
		if (dynamicCodeEnabled) {
			// The dynamic code row uses the same height and margins as the edit rows, but its top
			// margin comes from dynamicCodeTopMarginRatio of the longer side.
			LinearLayout layout = (LinearLayout) findViewById(R.id.loginDynamiCodeLayout);
			layout.setVisibility(View.VISIBLE);
			LinearLayout.LayoutParams viewParm = (LinearLayout.LayoutParams) layout.getLayoutParams();
			viewParm.height = (int) (editHeightRatio * horizontalStandardVal + 0.5F);
			viewParm.topMargin = (int) (dynamicCodeTopMarginRatio * horizontalStandardVal + 0.5F);
			viewParm.leftMargin = (int) (editMarginRatio * standardValue + 0.5F);
			viewParm.rightMargin = (int) (editMarginRatio * standardValue + 0.5F);
			viewParm.bottomMargin = (int) (editMarginRatio * standardValue + 0.5F);
			layout.setLayoutParams(viewParm);

			int padding = (int) (editPaddingRatio * standardValue + 0.5F);
			// The row itself gets no padding; the computed padding goes on the code field instead.
			layout.setPadding(0, 0, 0, 0);

			dynamicCodeEdit = (EditText) findViewById(R.id.loginIndentiCode);
			dynamicCodeEdit.setTypeface(null, Typeface.NORMAL);
			getCodeButton = (Button) findViewById(R.id.logingetDenamiCode);
			// hide the get-code button unless SMS OTP is automatic
			if (smsOtpAuto == 0) {
				dynamicCodeEdit.setPadding(padding, padding, padding, padding);
				getCodeButton.setVisibility(View.INVISIBLE);
			} else {
				// In automatic SMS mode the field and the button share the row: on a 720 px short
				// side the field is 0.37*720+0.5 = 266 px and the button 0.28*720+0.5 = 202 px
				// wide.
				LinearLayout.LayoutParams viewParam2 = new LinearLayout.LayoutParams(
						(int) (editWidthRatio * standardValue + 0.5F), (int) (editHeightRatio * horizontalStandardVal + 0.5F));
				dynamicCodeEdit.setLayoutParams(viewParam2);
				dynamicCodeEdit.setPadding(padding, padding, padding, padding);

				LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
						(int) (buttonWidthRatio * standardValue + 0.5F), (int) (editHeightRatio * horizontalStandardVal + 0.5F));
				getCodeButton.setLayoutParams(param);
				getCodeButton.setPadding(0, 0, 0, 0);
				getCodeButton.setVisibility(View.VISIBLE);
			}

			// When both a user name and a stored password came in, focus goes straight to the
			// dynamic code field, because only the code is left to type.
			if (userName != null && userPassword != null) {
				dynamicCodeEdit.setFocusable(true);
				dynamicCodeEdit.requestFocusFromTouch();
			}
			// The listener is attached even when the button is invisible; an invisible view does
			// not receive touch events.
			getCodeButton.setOnClickListener(this::onGetCodeClick);
		}
		// The verify row mirrors the dynamic code row: a 37% field and a 28% image side by side at
		// edit-row height.
		if (hasVerifyCode) {
			LinearLayout layout = (LinearLayout) findViewById(R.id.loginVerifyCodeLayout);
			layout.setVisibility(View.VISIBLE);
			LinearLayout.LayoutParams viewParm = (LinearLayout.LayoutParams) layout.getLayoutParams();
			viewParm.height = (int) (editHeightRatio * horizontalStandardVal + 0.5F);
			viewParm.topMargin = (int) (dynamicCodeTopMarginRatio * horizontalStandardVal + 0.5F);
			viewParm.leftMargin = (int) (editMarginRatio * standardValue + 0.5F);
			viewParm.rightMargin = (int) (editMarginRatio * standardValue + 0.5F);
			viewParm.bottomMargin = (int) (editMarginRatio * standardValue + 0.5F);
			layout.setLayoutParams(viewParm);

			int padding = (int) (editPaddingRatio * standardValue + 0.5F);
			layout.setPadding(0, 0, 0, 0);
			verifyCodeEdit = (EditText) findViewById(R.id.loginVerifyCode);
			verifyCodeEdit.setTypeface(null, Typeface.NORMAL);
			verifyImage = (ImageView) findViewById(R.id.verifyimage);
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
					(int) (editWidthRatio * standardValue + 0.5F), (int) (editHeightRatio * horizontalStandardVal + 0.5F));
			verifyCodeEdit.setLayoutParams(param);
			verifyCodeEdit.setPadding(padding, padding, padding, padding);
			LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(
					(int) (buttonWidthRatio * standardValue + 0.5F), (int) (editHeightRatio * horizontalStandardVal + 0.5F));
			verifyImage.setLayoutParams(param2);
			verifyImage.setPadding(0, 0, 0, 0);
			verifyImage.setVisibility(View.VISIBLE);
			// Shows the cached image again, so a relayout after rotation keeps the current verify
			// code.
			if (verifyCodeBitmap != null) {
				verifyImage.setImageBitmap(verifyCodeBitmap);
			}
			// Tapping the image fetches a fresh code through requestVerifyCode.
			verifyImage.setOnClickListener(this::requestVerifyCode);
		}

		/** start to layout login button */
		LinearLayout loginButton = (LinearLayout) findViewById(R.id.loginButton);
		if (loginButton != null) {
			LinearLayout.LayoutParams loginViewParm = (LinearLayout.LayoutParams) loginButton.getLayoutParams();
			loginViewParm.height = (int) (loginButtonHeightRatio * horizontalStandardVal + 0.5f);
			loginViewParm.topMargin = (int) (loginButtonTopMarginRatio * standardValue + 0.5F);
			loginViewParm.leftMargin = (int) (loginButtonMarginRatio * standardValue + 0.5F);
			loginViewParm.rightMargin = (int) (loginButtonMarginRatio * standardValue + 0.5F);
			loginViewParm.bottomMargin = (int) (loginButtonMarginRatio * standardValue + 0.5F);
			loginButton.setLayoutParams(loginViewParm);

			float buttonFontRatio = (float) 0.035;

			// The label text size is 3.5% of the shorter side in pixels, for example 720*0.035 =
			// 25.2 px.
			float loginTextSize = standardValue * buttonFontRatio;
			TextView loginText = (TextView) findViewById(R.id.loginButtonText);
			loginText.setTextSize(TypedValue.COMPLEX_UNIT_PX, loginTextSize);
			// The original background is captured once so it can be restored after the blue
			// pressed state.
			final Drawable loginButtonBackground = loginButton.getBackground();
			loginButton.setOnTouchListener(new View.OnTouchListener() {

				@SuppressLint("NewApi")
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {

					// The listener returns true for every event, so it consumes the whole gesture:
					// down shows the pressed colour, and up restores the background and starts
					// login.
					if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
						loginButton.setBackgroundColor(Color.BLUE);
					}
					if (MotionEvent.ACTION_UP == motionEvent.getAction()) {
						loginButton.setBackground(loginButtonBackground);
						login();
					}
					return true;
				}
			});
		}

		// The guest area is shown only when at least one of the two anonymous notice strings is
		// non-empty.
		if (TextUtils.isEmpty(anonymousEnString) && TextUtils.isEmpty(anonymousZhString)) {
			Log.e(TAG, "anonymoutEnString is null");
		} else {
			LinearLayout guestLoginLayout = (LinearLayout) findViewById(R.id.GuestLogin);
			guestLoginLayout.setVisibility(View.VISIBLE);
			LinearLayout.LayoutParams guestLoginParam = (LinearLayout.LayoutParams) guestLoginLayout
					.getLayoutParams();
			guestLoginParam.width = (int) (guestLoginWidthRatio * standardValue + 0.5F);

			// Unlike the other sizes, this height is truncated without the 0.5 rounding term.
			guestLoginParam.height = (int) (guestLoginHeightRatio * horizontalStandardVal);

			guestLoginLayout.setLayoutParams(guestLoginParam);

			int padding = (int) (layoutPaddingRatio * standardValue + 0.5F);
			guestLoginLayout.setPadding(padding, 0, padding, 0);

			guestLoginMessage = (TextView) findViewById(R.id.GuestLoginMessage);
			guestLoginMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, guestMessageTextSizeRatio * standardValue);
			// Only the English and Chinese languages set the text; any other language leaves the
			// view's layout default.
			String language = Locale.getDefault().getLanguage();

			if ("en".equals(language)) {
				guestLoginMessage.setText(anonymousEnString);
				if (anonymousEnString == null || anonymousEnString.isEmpty()) {
					guestLoginMessage.setVisibility(View.INVISIBLE);
				}
			} else if ("zh".equals(language)) {
				guestLoginMessage.setText(anonymousZhString);
				if (anonymousZhString == null || anonymousZhString.isEmpty()) {
					guestLoginMessage.setVisibility(View.INVISIBLE);
				}
			}
		}

		/** start scroll layout */
		userEdit = (EditText) findViewById(R.id.loginUser);

		passwordEdit = (EditText) findViewById(R.id.loginPass);

		scrollRoot = (ScrollView) findViewById(R.id.scroll_root);
		// Scrolls the form down by half the window height, for example 640 px on a 1280 px window.
		scrollRoot.scrollTo(0, (int) touchStartY / 2);

		// Fields are collected so one key listener can be attached to each; optional fields are
		// included only when their row is enabled.
		ArrayList<EditText> edittexts = new ArrayList<>();
		edittexts.add(userEdit);
		edittexts.add(passwordEdit);
		if (dynamicCodeEnabled) {
			edittexts.add(dynamicCodeEdit);
		}
		if (hasVerifyCode) {
			edittexts.add(verifyCodeEdit);
		}
		for (EditText edittext : edittexts) {
			edittext.setOnKeyListener(new View.OnKeyListener() {

				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {

					// Only an Enter key release whose source is exactly SOURCE_KEYBOARD submits,
					// so Enter events from other sources fall through to default handling.
					if ((KeyEvent.ACTION_UP == event.getAction()) && (KeyEvent.KEYCODE_ENTER == event.getKeyCode())
							&& (InputDevice.SOURCE_KEYBOARD == event.getSource())) {
						login();
						return true;
					}
					return false;
				}
			});
		}
	}

	protected void login() {
		// 开始登录，判断服务器地址是否以http做开头，如果(1)以https://开头，不修改；
		// (2)如果以http://开头，改成https://； (3)如果都不是，则为其增加https://
		serverUrl = serverUrl.toLowerCase(Locale.ENGLISH);
		if (!serverUrl.startsWith("https://") && !serverUrl.startsWith("http://")) {
			serverUrl = new StringBuilder().append("https://").append(serverUrl).toString();
		} else if (!serverUrl.startsWith("https://") && serverUrl.startsWith("http://")) {
			serverUrl = new StringBuilder().append("https://")
					.append(serverUrl.substring(7)).toString();
		}

		// The user name is always read fresh from the field, so edits made after the screen opened
		// are used.
		if (null != userEdit) {
			userName = userEdit.getText().toString();
		}
		// The password is passed to the request as a char array, which clearPasswd wipes right
		// after the call.
		char[] realPassword = null;

		String password = passwordEdit.getText().toString();
		if (null != password) {
			realPassword = passwordEdit.getText().toString().toCharArray();
		}

		// 动态码登录需校验用户名、密码和动态码
		if (dynamicCodeEnabled) {
			// With dynamic codes the checks run in order: user name, then password, then code. The
			// first empty one shows an alert and stops the login.
			if (TextUtils.isEmpty(userName)) {
				showAlert(getString(R.string.loginwi_login_empty_username));
				return;
			}
			if (TextUtils.isEmpty(password)) {
				showAlert(getString(R.string.loginwi_login_empty_password));
				return;
			}
			if (null != dynamicCodeEdit) {
				dynamicCode = dynamicCodeEdit.getText().toString();
			}
			if (TextUtils.isEmpty(dynamicCode)) {
				showAlert(getString(R.string.loginwi_login_dynamicode_empty_msg));
				return;
			}
		}
		// The verify code is read here and checked in the next block; any non-empty text is
		// accepted and the server judges it.
		if (hasVerifyCode)
		{
			if (verifyCodeEdit != null)
			{
				verifyCodeInput = verifyCodeEdit.getText().toString();
			}
		}
		if (hasVerifyCode)
		{
			if (TextUtils.isEmpty(verifyCodeInput))
			{
				showAlert(getString(R.string.guest_verify_code));
				return;
			}
		}
		// The progress dialog is shown before any request; cancelling it sets cancelRequested,
		// which every later callback checks.
		showProgress();
		if (dynamicCodeEnabled) {
			cancelRequested = false;
			WIInterface.loginWi(serverUrl, domain, userName, realPassword, dynamicCode, deviceId, null, "android",
					Constants.unsetValue, false);
			AuthUtils.clearPasswd(realPassword);
		} else {
			// When anonymous login is allowed, an empty name or "Guest" in any case switches to
			// guest mode. The code then calls the verify code servlet instead of loginWi, and the
			// callback only dismisses the progress dialog.
			if (anonymous == 1) {
				if (TextUtils.isEmpty(userName) || userName.equalsIgnoreCase("Guest")) {
					guestLogin = 1;
					userName = "Guest";
					cancelRequested = false;
					WIInterface.verifyCodeServlet(serverUrl, new WIInterface.OnResultCallback() {
						@Override
						public void onResult(Object object) {
							disableGetCodeButton();
						}
					});
					return;
				} else {
					// A named user clears the guest flag, so a later launch sends the typed
					// password and not pendingPassword.
					guestLogin = 0;
				}
			}

			cancelRequested = false;

			WIInterface.loginWi(serverUrl, domain, userName, realPassword, dynamicCode, deviceId, verifyCodeInput, "android",
					Constants.unsetValue, hasVerifyCode);
			AuthUtils.clearPasswd(realPassword);
		}
	}

	/**
	 * Posts DES_PROGRESS, so the progress dialog is dismissed on the handler's thread; the
	 * get-code button itself is not changed here.
	 */
	public void disableGetCodeButton() {
		Message message = new Message();
		message.what = DES_PROGRESS;
		if (null != uiHandler)
		{
			uiHandler.sendMessage(message);
		}
	}

	/**
	 * Dismiss ProgressDialog
	 */
	public void dismissProgress() {

		// The field is set to null after dismissing, so the next showProgress builds a new dialog.
		if (null != progressDialog) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * show Progress
	 */
	public void showProgress() {

		// The dialog is reused while it exists; this activity is registered as its listener, so
		// cancelling it calls onCustomProgressCancel.
		if (null == progressDialog) {

			progressDialog = new CustomProgressDialog(this, true, this);
		}
		progressDialog.show();
	}

	/**
	 * Requests a dynamic code for the entered user
	 * @param v the clicked view
	 */
	public void onGetCodeClick(android.view.View v)
	{
		// The button is greyed first and isGetMessage is set, so onLoginDone treats the reply as a
		// code request. Each validation failure below restores both before returning.
		dynamicCodeHandler.sendEmptyMessage(2);
		isGetMessage = true;
		// Applies the same https normalisation as login, because this path sends a loginWi request
		// to the same server.
		serverUrl = serverUrl.toLowerCase(Locale.ENGLISH);
		if (!serverUrl.startsWith("https://") && !serverUrl.startsWith("http://"))
		{
			serverUrl = new StringBuilder().append("https://").append(serverUrl).toString();
		}
		else if (!serverUrl.startsWith("https://") && serverUrl.startsWith("http://"))
		{
			serverUrl = new StringBuilder()
					.append("https://")
					.append(serverUrl.substring(7))
					.toString();
		}
		if (null != userEdit)
		{
			userName = userEdit.getText().toString();
		}
		if (TextUtils.isEmpty(userName))
		{
			dynamicCodeHandler.sendEmptyMessage(0);
			isGetMessage = false;
			showAlert(getString(R.string.loginwi_login_empty_username));
			return;
		}
		String password = passwordEdit.getText().toString();
		if (TextUtils.isEmpty(password))
		{
			dynamicCodeHandler.sendEmptyMessage(0);
			isGetMessage = false;
			showAlert(getString(R.string.loginwi_login_empty_password));
			return;
		}
		char[] realPassword = passwordEdit.getText().toString().toCharArray();
		showProgress();
		cancelRequested = false;
		// The login is sent without a dynamic code; its reply triggers the 60-second countdown on
		// success, and the user then logs in normally with the received code.
		WIInterface.loginWi(serverUrl, domain, userName, realPassword, null, deviceId, null, "android", Constants.unsetValue, false);
		AuthUtils.clearPasswd(realPassword);
	}
	
	 public void requestVerifyCode(android.view.View v)
	    {
	        // Requests a new image with the fixed argument "1" and the device id. A null response
	        // posts the failure toast, a missing image string does nothing, and a decoded image is
	        // cached and posted for display.
	        WIInterface.verifyVcodeServlet(serverUrl, "1", deviceId, new WIInterface.OnResultCallback()
	        {
	            @Override
	            public void onResult(Object object)
	            {
	                VerifyCodeRsp rsp = (VerifyCodeRsp) object;
	                if (rsp == null)
	                {
	                    Message message = new Message();
	            		message.what = GUEST_VERIFY_ERROR_TOAST;
	            		if (null != uiHandler)
	            		{
	            			uiHandler.sendMessage(message);
	            		}
	            		return;
	                }
	                String codeImage = rsp.getCodeImage();
	                if (codeImage == null)
	                {
	                    return;
	                }
	                // The image arrives as a string and LibHDP converts it to a Bitmap; a null
	                // result leaves the old image on screen.
	                verifyCodeBitmap = LibHDP.stringToBitmap(codeImage);
	                if (verifyCodeBitmap != null)
	                {
	                    Message message = new Message();
	            		message.what = DIS_VERIFY_IMAGE;
	            		message.obj = verifyCodeBitmap;
	            		if (null != uiHandler)
	            		{
	            			uiHandler.sendMessage(message);
	            		}
	                }
	            }
	        });
	    }

	
	/**
	 * show Alert
	 * 
	 * @param strMessage strMessage
	 */
	public void showAlert(String strMessage) {

		// Shows a one-button alert; the null listener lets the dialog close on OK with no further
		// action.
		CustomAlertDialog.DefaultDialog builder = new CustomAlertDialog.DefaultDialog(LocalWiLoginActivity.this);
		builder.setMessage(strMessage);
		builder.setPositiveButton(getString(R.string.hdp_commons_ok), null);
		builder.create().show();
	}

	/**
	 * startChangePwd
	 */
	public void startChangePwd() {

		// Opens the password change screen with the server details and the stored password as
		// received in the extras (the encrypted form that layoutViews decrypts for display), not
		// the text in the field.
		Intent intent = new Intent(this, ChangeUserPwdActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		Bundle changePwdBundle = new Bundle();
		changePwdBundle.putString("servername", serverName);
		changePwdBundle.putString("serverurl", serverUrl);
		changePwdBundle.putString("username", userName);
		changePwdBundle.putString("userpassword", userPassword);
		changePwdBundle.putInt("_id", recordId);
		changePwdBundle.putInt("userrememberpassword", rememberPassword);
		changePwdBundle.putString("domain", domain);
		changePwdBundle.putInt("ignorecert", ignoreCert);
		changePwdBundle.putBoolean("isLogin", true);
		changePwdBundle.putString("companyId", getIntent().getStringExtra("companyId"));
		changePwdBundle.putString("apn_settings", getIntent().getStringExtra("apn_settings"));

		intent.putExtras(changePwdBundle);
		// The change_user_pwd layout id serves as the request code, which onActivityResult
		// matches.
		startActivityForResult(intent, R.layout.change_user_pwd);
	}

	/**
	 * onActivityResult
	 * 
	 * @param requestCode requestCode
	 * @param resultCode resultCode
	 * @param data data
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// After a password change this screen always finishes, passing CURID up when the result is
		// OK. A guest login result finishes it only on OK, and a return from the main tab always
		// finishes it.
		switch (requestCode) {
		case R.layout.change_user_pwd:
			if (resultCode == RESULT_OK) {
				int recordIdChange = data.getIntExtra("CURID", 0);
				Intent result = new Intent();
				result.putExtra("CURID", recordIdChange);
				setResult(RESULT_OK, result);
			}
			finish();
			break;
		case R.layout.guest_login:
			if (resultCode == RESULT_OK) {
				finish();
			}
			break;
		case R.layout.main_tab_layout:
			finish();
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		// Re-runs the whole layout with the new orientation, so every ratio-based size is
		// recomputed for the rotated window.
		int conf = newConfig.orientation;
		layoutViews(conf);
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * oncreate
	 * 
	 * @param savedInstanceState savedInstanceState
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");
		setContentView(R.layout.local_wi_login); // initialize view
		context = this;
		Intent intent = getIntent();
		// Without an intent the method returns before layout, so uiHandler, the timer and
		// errorHandler are never created.
		if (intent == null) {
			return;
		}
		try {
			Bundle wiLoginBundle = intent.getExtras();
			if (null != wiLoginBundle) {
				// The URL is normalised here as well, so errorHandler and the first request both
				// see the https form.
				serverUrl = wiLoginBundle.getString("serverurl");
				if (null != serverUrl) {
					serverUrl = serverUrl.toLowerCase(Locale.ENGLISH);
					if (!serverUrl.startsWith("https://") && !serverUrl.startsWith("http://")) {
						serverUrl = new StringBuilder().append("https://").append(serverUrl).toString();
					} else if (!serverUrl.startsWith("https://") && serverUrl.startsWith("http://")) {
						serverUrl = new StringBuilder().append("https://")
								.append(serverUrl.substring(7)).toString();
					}
				}
				serverName = wiLoginBundle.getString("servername");
				userName = wiLoginBundle.getString("username");
				userPassword = wiLoginBundle.getString("userpassword");
				recordId = wiLoginBundle.getInt("_id");
				rememberPassword = wiLoginBundle.getInt("userrememberpassword");
				smsOtpAuto = wiLoginBundle.getInt("smsotpauto");
				// These flags must be read before layoutViews runs, because layoutViews decides
				// which rows to show from them.
				dynamicCodeEnabled = wiLoginBundle.getBoolean("dynamicode");
				domain = wiLoginBundle.getString("domain");
				ignoreCert = wiLoginBundle.getInt("ignorecert");
				anonymous = wiLoginBundle.getInt("anonymous");
				anonymousEnString = wiLoginBundle.getString("anonymousenstring");
				anonymousZhString = wiLoginBundle.getString("anonymouszhstring");
				passwordRight = wiLoginBundle.getInt("ispasswordright");
				hasVerifyCode = wiLoginBundle.getBoolean("hasvcode");
				Log.i(TAG, "mHasvcode:" +hasVerifyCode);
				if (hasVerifyCode)
				{
					// The image bytes are decoded once here. If the array is absent, the length
					// access throws, the catch logs it and returns, and layout and handler setup
					// are skipped.
					byte[] verifyByte = wiLoginBundle.getByteArray("verifycode");
					verifyCodeBitmap = BitmapFactory.decodeByteArray(verifyByte, 0, verifyByte.length);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception:" + e);
			return;
		}

		// Layout runs only after every extra has been read; the decor view may still report zero
		// size here, which layoutViews handles.
		layoutViews(getResources().getConfiguration().orientation);

		// 如果未能获取到标识符，则引导用户进入系统设置进行打开操作
		deviceId = NetInfoUtils.getDeviceBindingIdentifier(context);
		if (TextUtils.isEmpty(deviceId)) {

			SharedPreferences sharedPreferences = getSharedPreferences("MainActivityShared", Context.MODE_PRIVATE);
			deviceId = sharedPreferences.getString("ID_IDENTIFIER", null);
			if (TextUtils.isEmpty(deviceId)) {
				CustomAlertDialog.DefaultDialog builder = new CustomAlertDialog.DefaultDialog(this);
				builder.setTitle(getString(R.string.hdp_commons_prompt));
				builder.setMessage(getString(R.string.message));
				builder.setPositiveButton(getString(R.string.go_set),
						view -> startActivity(new Intent(Settings.ACTION_SETTINGS)));
				builder.setNegativeButton(getString(R.string.hdp_commons_cancel), null);
				final CustomAlertDialog dialog = builder.create();
				dialog.setCancelable(true);
				dialog.show();
			}
		} else {

			SharedPreferences sharedPreferences = getSharedPreferences("MainActivityShared", Context.MODE_PRIVATE);
			String idInSharedPreferences = sharedPreferences.getString("ID_IDENTIFIER", null);
			// A fresh identifier is saved only when the preference holds none, so an already
			// stored value is never overwritten.
			if ((null == idInSharedPreferences) || (idInSharedPreferences.equals(""))) {

				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString("ID_IDENTIFIER", deviceId);
				editor.apply();
			}
		}

		// Registers this screen for login callbacks, then creates the handler, a countdown of
		// 60000 ms with 1000 ms ticks, and an error handler bound to the normalised URL.
		WIInterface.setListener(this);
		uiHandler = new UiHandler(this);
		timeCount = new TimeCount(60000, 1000);
		errorHandler = new HandleErrorCode(context, serverUrl);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// attach action bar
		boolean ret = setupActionBar();
		// userMenuText is set after setupActionBar, which provides the action bar views.
		userMenuText.setText(getString(R.string.hdp_commons_login));
		return ret;
	}

	@Override
	public void onCustomProgressCancel() {

		// Sets the flag before posting code 50, so a reply racing the cancel is already discarded
		// when it arrives.
		cancelRequested = true;
		Message message = new Message();
		message.what = 50;
		if (null != uiHandler)
		{
			uiHandler.sendMessage(message);
		}
	}

	@Override
	public void onGetVmlistDone(GetVMListRsp rsp, int errorCode) {

		// A cancelled login drops this reply and resets the flag, so only one reply is swallowed
		// per cancel.
		if (cancelRequested) {
			cancelRequested = false;
			return;
		}
		cancelRequested = false;
		// Fetches the app list; its callback combines the app count with vmCount from the earlier
		// VM list reply to decide the next screen.
		WIInterface.getAppList(serverUrl, new WIInterface.OnResultCallback() {

			@Override
			public void onResult(Object object) {

				GetVMListRsp appListRsp = (GetVMListRsp) object;

				// An empty or missing app list clears the LibHDP app list and counts zero apps;
				// otherwise the list is stored and counted.
				if ((null == appListRsp) || (null == appListRsp.getAppInfos())
						|| (0 == appListRsp.getAppInfos().size())) {
					if (cancelRequested) {
						cancelRequested = false;
						return;
					}
					appCount = 0;
					LibHDP.setAppListRsp(null);
				} else {
					if (cancelRequested) {
						cancelRequested = false;
						return;
					}
					appCount = appListRsp.getAppInfos().size();
					LibHDP.setAppListRsp(appListRsp);
				}
				// With 0 VMs and 0 apps the user gets the no_desktop_app toast and the screen
				// closes with RESULT_CANCELED. With, say, 2 VMs and 0 apps, LocalWIActivity is
				// launched instead.
				if ((0 == appCount) && (0 == vmCount)) {
					disableGetCodeButton();
					if (cancelRequested) {
						cancelRequested = false;
						return;
					}
					errorHandler.showErrorCodeToast(getString(R.string.no_desktop_app));
					setResult(RESULT_CANCELED);
					finish();
				} else {
					disableGetCodeButton();
					if (cancelRequested) {
						cancelRequested = false;
					} else {
						sendStartLocalWi(LocalWiLoginActivity.this);
					}
				}
			}

		});

	}

	@Override
	public void onLoginDone(LoginRSP rsp, int errorCode) {
		// isGetMessage splits the reply between a code request started by onGetCodeClick and a
		// real login started by login.
		Log.i(TAG, "onLoginDone Begin...isGetMessage: " + isGetMessage);
		// judge the message or login
		if (isGetMessage) {
			if (cancelRequested) {
				cancelRequested = false;
				return;
			}
			// Result 0 dismisses the progress and starts the countdown, which keeps the button
			// grey. Result 410224 restores the button without a message, and results 410101 or
			// 410102 clear and refocus the password and show the error.
			if (rsp != null && rsp.getResultCode() == 0) {
				disableGetCodeButton();
				timeCount.start();
			} else if (rsp != null && 410224 == rsp.getResultCode()) {
				dynamicCodeHandler.sendEmptyMessage(0);
				disableGetCodeButton();
			} else if (rsp != null && (410101 == rsp.getResultCode() ||
					410102 == rsp.getResultCode())) {
				dynamicCodeHandler.sendEmptyMessage(0);
				disableGetCodeButton();
				sendUiMessage(CLEAR_VERIFY_PWD);
				Message message = new Message();
				// The literal 10 is FOCUS_TRANSMIT, which moves focus to the now empty password
				// field.
				message.what = 10;
				if (null != uiHandler)
				{
					uiHandler.sendMessage(message);
				}
				errorHandler.showErrorCode(rsp.getResultCode());
			}
			else {
				dynamicCodeHandler.sendEmptyMessage(0);
				disableGetCodeButton();
				if (null != rsp) {

					errorHandler.showErrorCode(rsp.getResultCode());
				} else {

					// A null reply has no result code, so a generic failure toast is shown
					// instead.
					errorHandler.showErrorCodeToast(getString(R.string.get_message_fail));
				}
			}
			// Reset after every handled code request, so the next reply is treated as a login
			// again.
			isGetMessage = false;
		} else {
			// On success the user name reported by the server replaces the typed one, and the VM
			// list is fetched with a freshly read device identifier.
			if (null != rsp && errorCode == 0) {

				if (null != rsp.getUserName()) {
					userName = rsp.getUserName();
				}

				if (cancelRequested) {
					cancelRequested = false;
					return;
				}
				cancelRequested = false;
				String tempDeviceId = NetInfoUtils.getDeviceBindingIdentifier(this);
				WIInterface.getVmList(serverUrl, tempDeviceId, new WIInterface.OnResultCallback() {

					public void onResult(Object object) {

						GetVMListRsp vmListRsp = (GetVMListRsp) object;
						// The VM callback only records the count and the list; a reply with a
						// non-zero result code leaves vmCount and the stored list unchanged.
						if (null == vmListRsp) {
							vmCount = 0;
							LibHDP.setVmListRsp(null);
						} else if (vmListRsp.getResultCode() == 0) {

							ArrayList<VmModel> vmInfos = vmListRsp.getVms();
							if (null != vmInfos) {
								LibHDP.setVmListRsp(vmListRsp);
								vmCount = vmInfos.size();
							} else {
								vmCount = 0;
								LibHDP.setVmListRsp(null);
							}
						}
					}

				});
			} else {
				// The progress dialog is dismissed first on every failure path, so the form is
				// usable again whichever error follows.
				disableGetCodeButton();
				if ((errorCode != 0) && null != rsp) {
					int resultCode = rsp.getResultCode();
					// Result 410408 toasts the code, marks an emergency login (forwarded in the
					// launch bundle), and then continues to the VM list just as a success does.
					if (410408 == resultCode) {
						if (cancelRequested) {
							cancelRequested = false;
							return;
						} else {
							errorHandler.showErrorCodeToast(String.valueOf(resultCode));
							isEmergencyLogin = true;
							cancelRequested = false;
							String tempDeviceId = NetInfoUtils.getDeviceBindingIdentifier(this);

							WIInterface.getVmList(serverUrl, tempDeviceId, new WIInterface.OnResultCallback() {

								public void onResult(Object object) {

									GetVMListRsp vmListRsp = (GetVMListRsp) object;
									if (null == vmListRsp) {
										vmCount = 0;
										LibHDP.setVmListRsp(null);
									} else if (vmListRsp.getResultCode() == 0) {

										ArrayList<VmModel> vmInfos = vmListRsp.getVms();
										if (null != vmInfos) {
											LibHDP.setVmListRsp(vmListRsp);
											vmCount = vmInfos.size();
										} else {
											vmCount = 0;
											LibHDP.setVmListRsp(null);
										}
									}
								}

							});
						}
					} else if (410112 == resultCode) {
						// Result 410112 shows the error, stores the toast text, and posts
						// START_CHANGE_PWD_ACTIVITY so the password change screen opens.
						errorHandler.showErrorCode(resultCode);
						toastMessage = getString(R.string.WI_ErrorCode_410112);
						Message message = new Message();
						message.what = START_CHANGE_PWD_ACTIVITY;
						if (null != uiHandler)
						{
							uiHandler.sendMessage(message);
						}
					} else if (410101 == resultCode ||
							410102 == resultCode) {
						// Results 410101 or 410102 clear the password and move focus to it before
						// the error is shown.
						sendUiMessage(CLEAR_VERIFY_PWD);
						Message message = new Message();
						message.what = FOCUS_TRANSMIT;
						if (null != uiHandler)
						{
							uiHandler.sendMessage(message);
						}
						errorHandler.showErrorCode(resultCode);
					}else {
						errorHandler.showErrorCode(resultCode);
					}
					if (cancelRequested) {
						cancelRequested = false;
						return;
					}
				} else if (errorCode == -10) {
					// errorCode -10 is only logged and shows no message to the user.
					Log.e(TAG, "onLoginDone errocode == -10");

				} else {
					Log.e(TAG, "onLoginDone errocode:" + errorCode);
					if (cancelRequested) {
						cancelRequested = false;
						return;
					}
					errorHandler.showErrorCodeToast(getString(R.string.connect_wi_error));
				}
				// After a failed login the dynamic code is cleared (9 is CLEAR_DYNAMIC_CODE),
				// since a new code is needed for the next attempt.
				if ((dynamicCodeEnabled)) {
					sendUiMessage(9);
				}
				if (hasVerifyCode)
				{
					// The image verify code is refreshed after each failed login, using the same
					// callback handling as requestVerifyCode.
					WIInterface.verifyVcodeServlet(serverUrl, "1", deviceId, new WIInterface.OnResultCallback()
			        {
			            @Override
			            public void onResult(Object object)
			            {
			                VerifyCodeRsp response = (VerifyCodeRsp) object;
			                if (response == null)
			                {
			                    Message message = new Message();
			            		message.what = GUEST_VERIFY_ERROR_TOAST;
			            		if (null != uiHandler)
			            		{
			            			uiHandler.sendMessage(message);
			            		}
			            		return;
			                }
			                String codeImage = response.getCodeImage();
			                if (codeImage == null)
			                {
			                    return;
			                }
			                verifyCodeBitmap = LibHDP.stringToBitmap(codeImage);
			                if (verifyCodeBitmap != null)
			                {
			                    Message message = new Message();
			            		message.what = DIS_VERIFY_IMAGE;
			            		message.obj = verifyCodeBitmap;
			            		if (null != uiHandler)
			            		{
			            			uiHandler.sendMessage(message);
			            		}
			                }
			            }
			        });
				    // The literal 7 is CLEAR_VERIFY_CODE, which empties the field for the new
				    // image.
				    sendUiMessage(7);
				}
			}
		}
	}

	@Override
	protected void onResume() {

		super.onResume();

		// Registers again on every resume, so callbacks go to this instance whenever it returns to
		// the foreground.
		WIInterface.setListener(this);
	}

	@Override
	protected void onDestroy() {

		// Stops the countdown and drops pending button messages, so neither touches views after
		// destruction.
		if (null != timeCount) {
			timeCount.cancel();
		}
		dynamicCodeHandler.removeCallbacksAndMessages(null);
		// The shared statics are cleared only when uiHandler belongs to this instance; a newer
		// instance that replaced the handler keeps its own.
		if (null != uiHandler && uiHandler.activityRef.get() == this) {
			uiHandler.removeCallbacksAndMessages(null);
			uiHandler = null;
			passwordEdit = null;
			dynamicCodeEdit = null;
			verifyCodeEdit = null;
		}
		super.onDestroy();
	}

	@Override
	public void onTimeOut(int timerId) {

		// A timeout dismisses the progress dialog and shows the timeout toast.
		disableGetCodeButton();
		errorHandler.showErrorCodeToast(getString(R.string.connect_wi_timeout));
	}

	/**
	 * Counts down the wait before another dynamic code can be requested, sending button updates
	 * through dynamicCodeHandler.
	 */
	class TimeCount extends CountDownTimer {

		public TimeCount(long millisInFuture, long countDownInterval) {

			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {

			dynamicCodeHandler.sendEmptyMessage(0);
		}

		@Override
		public void onTick(long millisUntilFinished) {

			// Whole seconds are truncated, for example 45300 ms becomes 45.
			int time = (int) (millisUntilFinished / 1000);

			Message msg = Message.obtain();
			msg.what = 1;
			msg.obj = time;
			dynamicCodeHandler.sendMessage(msg);

		}

	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wraps the base context with LocaleHelper, so the resources and strings this screen loads
		// follow the locale LocaleHelper applies.
		super.attachBaseContext(LocaleHelper.onAttach(newBase));

	}
}
