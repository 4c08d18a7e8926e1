/*
 * Lets a user change their password on the server at serverUrl. onCreate reads server and account
 * details from the launching intent's extras. layoutViews then sizes the logo, the form, three
 * masked password fields and a button as fractions of the screen's shorter and longer sides, and
 * runs again on each configuration change. Releasing the button checks the fields and calls
 * WIInterface.onChangeUserPwd, whose callbacks post messages to a static UiHandler that shows or
 * dismisses the progress dialog, cancels the request or finishes. On success, finishWithResult
 * encrypts the new password, writes it to the server-list row when rememberPassword is 1, and sets
 * the activity result for the caller.
 */
package com.huawei.ahdp.impl.wi;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.ActionMode;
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
import android.widget.LinearLayout.LayoutParams;

import com.huawei.ahdp.BaseAppCompatActivity;
import com.huawei.ahdp.R;
import com.huawei.ahdp.impl.utils.Constants;
import com.huawei.ahdp.impl.utils.HandleErrorCode;
import com.huawei.ahdp.impl.wi.bs.utils.AuthUtils;
import com.huawei.ahdp.impl.wi.cs.MyPasswordTransformationMethod;
import com.huawei.ahdp.utils.CustomProgressDialog;
import com.huawei.ahdp.utils.KmcEncrypter;
import com.huawei.ahdp.utils.LocaleHelper;
import com.huawei.ahdp.utils.Log;
import com.huawei.ahdp.utils.TimerHandler;
import com.huawei.ahdp.wi.cs.GetVMListRsp;
import com.huawei.ahdp.wi.cs.LoginRSP;
import com.huawei.ahdp.wi.cs.WIInterface;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class ChangeUserPwdActivity extends BaseAppCompatActivity implements WIInterface.WIInterfaceListener, TimerHandler.OnTimerListener,
        CustomProgressDialog.CustomProgressListener {
    private static final String TAG = "ChangeUserPwdActivity";

    /**
     * logo view height ratio
     */
    private float logoHeightRatio = 0.1F;
    /**
     * logo view width ratio
     */
    private float logoWidthRatio = 0.5F;
    /**
     * logo view top margin ratio
     */
    private float logoTopMarginRatio = 0.15625F;

    /**
     * login layout width ratio
     */
    private float layoutWidthRatio = 0.75F;
    /**
     * login layout height ratio
     */
    private float layoutHeightRatio = 0.38F;
    /**
     * login layout padding ratio
     */
    private float layoutPaddingRatio = 0.0334F;

    /**
     * edit view height ratio
     */
    private float editHeightRatio = 0.1F;

    /**
     * edit view margin ratio
     */
    private float editMarginRatio = 0.016F;

    /**
     * edit padding ratio
     */
    private float editPaddingRatio = 0.016F;

    /**
     * buttton height ratio
     */
    private float buttonHeightRatio = 0.08F;

    /**
     * buttton top margin ratio
     */
    private float buttonTopMarginRatio = 0.03F;

    /**
     * buttton margin ratio
     */
    private float buttonMarginRatio = 0.016F;

    /**
     * edit text size ratio, set for some languages
     */
    private float textSizeRatio = 0;

    /**
     * server name
     */
    private String serverName = null;

    /**
     * CS address
     */
    private String serverUrl = null;

    /**
     * user name
     */
    private String userName = null;

    /**
     * user password
     */
    private String userPassword = null;

    /**
     * user Id
     */
    private int userId = 0;

    /**
     * Remember password
     */
    private int rememberPassword = 0;

    /**
     * User domain
     */
    private String domain = null;

    /**
     * Ignore Certificate check
     */
    private int ignoreCert = 0;

    /**
     * whether opened during login; decides the result code returned
     */
    private boolean isLogin = false;

    /**
     * Each of the three password fields is looked up again on every layoutViews run;
     * submitPasswordChange and finishWithResult read their text.
     */
    private EditText oldPwdEdit = null;
    private EditText newPwdFirstEdit = null;
    private EditText newPwdSecondEdit = null;
    /**
     * companyId and apnSettings come only from the extras and are written back unchanged by
     * updateById.
     */
    private String companyId = null;
    private String apnSettings = null;

    /**
     * Created lazily by showProgress or submitPasswordChange and set back to null by
     * dismissProgress, so the next show builds a new dialog.
     */
    private CustomProgressDialog progressDialog = null;

    /**
     * Built on first need in finishWithResult and opened and closed around the single update.
     */
    private ServerListAdapter serverListAdapter = null;

    /**
     * Created in onCreate with the serverUrl from the extras, before submitPasswordChange rewrites
     * that field to its https form.
     */
    private HandleErrorCode errorHandler = null;

    /**
     * What-codes handled by UiHandler; the user-cancel case uses the literal 50 instead of a named
     * constant.
     */
    public final static int DIS_PROGRESS = 1;
    public final static int DES_PROGRESS = 2;
    public final static int CHANGE_PWD_SUCCESS = 3;

    /**
     * Hands super a context wrapped by LocaleHelper.onAttach, so resources resolve through the
     * returned context.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    /**
     * Static, so each onCreate replaces it; it holds the activity weakly, and messages arriving
     * after the activity is collected are dropped.
     */
    private static UiHandler uiHandler;

    /**
     * Re-sizes every view for the new orientation before passing the change on to super.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        layoutViews(newConfig.orientation);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_user_pwd);

        final Intent intent = getIntent();
        // Without an intent the method returns before the layout, the listener, uiHandler and
        // errorHandler are set up.
        if (intent == null) {
            return;
        } else {

            // Missing extras leave the defaults: null strings, zero ints and isLogin false. An
            // exception is logged and setup goes on with whatever was read before it.
            try {
                Bundle userData = intent.getExtras();
                if (userData != null) {
                    serverName = userData.getString("servername");
                    serverUrl = userData.getString("serverurl");
                    userName = userData.getString("username");
                    userPassword = userData.getString("userpassword");
                    userId = userData.getInt("_id");
                    rememberPassword = userData.getInt("userrememberpassword");
                    domain = userData.getString("domain");
                    ignoreCert = userData.getInt("ignorecert");
                    companyId = userData.getString("companyId");
                    apnSettings = userData.getString("apn_settings");
                    isLogin = userData.getBoolean("isLogin");
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception:" + e);
            }
        }
        layoutViews(getResources().getConfiguration().orientation);
        // WIInterface.setListener is a static call; onResume repeats it.
        WIInterface.setListener(this);// set callback listener
        uiHandler = new UiHandler(this);
        errorHandler = new HandleErrorCode(this, serverUrl);
    }

    /**
     * Every size is short side × ratio or long side × ratio, plus 0.5 and then truncated, which
     * rounds to the nearest pixel. On a 1080×1920 screen the logo is 1080×0.5+0.5 = 540.5 → 540
     * wide and 1920×0.1+0.5 = 192.5 → 192 high.
     */
    private void layoutViews(int orientation) {
        float textSizeId;

        String mLanguage = Locale.getDefault().getLanguage();

        // Only these four languages set a ratio and later call setTextSize. For any other language
        // textSizeRatio keeps its earlier value and the field text size from the layout is kept.
        // For French at a width of 1080 the size is 1080×0.025 = 27 px.
        if ("fr".equals(mLanguage)) {
            textSizeRatio = 0.025F;
        } else if ("es".equals(mLanguage)) {
            textSizeRatio = 0.0265F;
        } else if ("de".equals(mLanguage)) {
            textSizeRatio = 0.039F;
        } else if ("pt".equals(mLanguage)) {
            textSizeRatio = 0.0365F;
        }
        Rect rect = new Rect();
        // The visible display frame is read first so it can stand in for the decor view size.
        getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        // Get screen size
        touchStartX = getWindow().getDecorView().getWidth();
        touchStartY = getWindow().getDecorView().getHeight();

        // Before the first layout pass (as in onCreate) the decor view reports 0 for its width and
        // height, so the window's visible frame is used instead.
        if (0 == touchStartX || 0 == touchStartY) {
            touchStartX = rect.width();
            touchStartY = rect.height();
        }

        // Taking the min and max makes the ratios apply to the short and long sides whatever the
        // orientation: 1920×1080 in landscape still gives screenWidth 1080 and screenHeight 1920.
        float screenWidth = (touchStartX > touchStartY ? touchStartY : touchStartX);
        float screenHeight = (touchStartX > touchStartY ? touchStartX : touchStartY);

        // In landscape the top margin almost vanishes: 1920×0.001+0.3 = 2.22 → 2 px. In portrait
        // it is 1920×0.15625+0.5 = 300.5 → 300 px.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            logoTopMarginRatio = 0.001F;
        } else {
            logoTopMarginRatio = 0.15625F;
        }
        // layout logo
        ImageView logoImageView = findViewById(R.id.loginLogo);
        if (null != logoImageView) {
            LayoutParams layoutParam = (LayoutParams) logoImageView.getLayoutParams();
            layoutParam.width = (int) (screenWidth * logoWidthRatio + 0.5F);
            layoutParam.height = (int) (screenHeight * logoHeightRatio + 0.5F);
            // top margin is rounded differently in landscape
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                layoutParam.topMargin = (int) (screenHeight * logoTopMarginRatio + 0.3F);
            } else {
                layoutParam.topMargin = (int) (screenHeight * logoTopMarginRatio + 0.5F);
            }
            logoImageView.setLayoutParams(layoutParam);
            logoImageView.setVisibility(View.VISIBLE);
        }

        // layout login Layout
        LinearLayout loginLayout = findViewById(R.id.loginLayout);
        if (null != loginLayout) {
            ViewGroup.LayoutParams layoutParam = loginLayout.getLayoutParams();
            // At 1080×1920 the form is 810.5 → 810 wide and 1920×0.38+0.5 = 730.1 → 730 high, with
            // 1080×0.0334+0.5 = 36.57 → 36 px of padding on each side.
            layoutParam.width = (int) (screenWidth * layoutWidthRatio + 0.5F);
            layoutParam.height = (int) (screenHeight * layoutHeightRatio + 0.5F);
            loginLayout.setLayoutParams(layoutParam);
            int padding = (int) (screenWidth * layoutPaddingRatio + 0.5F);
            loginLayout.setPadding(padding, padding, padding, padding);
        }

        // layout old pwd Edit
        oldPwdEdit = findViewById(R.id.oldpwd);
        if (null != oldPwdEdit) {
            LayoutParams layoutParam = (LayoutParams) oldPwdEdit.getLayoutParams();
            // Each field is 192 px high at 1080×1920, with margins of 1080×0.016+0.5 = 17.78 → 17
            // px on all four sides. The padding uses the same ratio.
            layoutParam.height = (int) (screenHeight * editHeightRatio + 0.5F);
            layoutParam.topMargin = (int) (screenWidth * editMarginRatio + 0.5F);
            layoutParam.leftMargin = (int) (screenWidth * editMarginRatio + 0.5F);
            layoutParam.rightMargin = (int) (screenWidth * editMarginRatio + 0.5F);
            layoutParam.bottomMargin = (int) (screenWidth * editMarginRatio + 0.5F);
            oldPwdEdit.setLayoutParams(layoutParam);
            if ("fr".equals(mLanguage) || "de".equals(mLanguage) || "es".equals(mLanguage) || "pt".equals(mLanguage)) {
                oldPwdEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, (screenWidth * textSizeRatio));
            }
            int padding = (int) (screenWidth * editPaddingRatio + 0.5F);
            oldPwdEdit.setPadding(padding, padding, padding, padding);
            oldPwdEdit.setTransformationMethod(new MyPasswordTransformationMethod());
            // Mask the old password text
            oldPwdEdit.setTransformationMethod(new MyPasswordTransformationMethod());
            // Long press is off and there is no full-screen extract editor. Because
            // onCreateActionMode returns false, the selection action mode is never started, so no
            // copy, cut or paste menu appears for the password field.
            oldPwdEdit.setLongClickable(false);
            oldPwdEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            oldPwdEdit.setCustomSelectionActionModeCallback(new ActionMode.Callback() {

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    return false;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                }

                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    return false;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    return false;
                }
            });
        }
        // layout new pwd first Edit
        newPwdFirstEdit = findViewById(R.id.newpwdfir);
        if (null != newPwdFirstEdit) {
            LayoutParams layoutParam = (LayoutParams) newPwdFirstEdit.getLayoutParams();
            layoutParam.height = (int) (screenHeight * editHeightRatio + 0.5F);
            layoutParam.topMargin = (int) (screenWidth * editMarginRatio + 0.5F);
            layoutParam.leftMargin = (int) (screenWidth * editMarginRatio + 0.5F);
            layoutParam.rightMargin = (int) (screenWidth * editMarginRatio + 0.5F);
            layoutParam.bottomMargin = (int) (screenWidth * editMarginRatio + 0.5F);
            newPwdFirstEdit.setLayoutParams(layoutParam);
            if ("fr".equals(mLanguage) || "de".equals(mLanguage) || "es".equals(mLanguage) || "pt".equals(mLanguage)) {
                newPwdFirstEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, (screenWidth * textSizeRatio));
            }
            int padding = (int) (screenWidth * editPaddingRatio + 0.5F);
            newPwdFirstEdit.setPadding(padding, padding, padding, padding);

            // Mask the new password text
            newPwdFirstEdit.setTransformationMethod(new MyPasswordTransformationMethod());
            newPwdFirstEdit.setTransformationMethod(new MyPasswordTransformationMethod());
            newPwdFirstEdit.setLongClickable(false);
            newPwdFirstEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            // This action-mode callback also refuses to create the mode, so the first new-password
            // field cannot be copied from or pasted into.
            newPwdFirstEdit.setCustomSelectionActionModeCallback(new ActionMode.Callback() {

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    return false;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                }

                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    return false;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    return false;
                }
            });

        }
        // layout new pwd second Edit
        newPwdSecondEdit = findViewById(R.id.newpwdsec);
        if (null != newPwdSecondEdit) {
            LayoutParams layoutParam = (LayoutParams) newPwdSecondEdit.getLayoutParams();
            layoutParam.height = (int) (screenHeight * editHeightRatio + 0.5F);
            layoutParam.topMargin = (int) (screenWidth * editMarginRatio + 0.5F);
            layoutParam.leftMargin = (int) (screenWidth * editMarginRatio + 0.5F);
            layoutParam.rightMargin = (int) (screenWidth * editMarginRatio + 0.5F);
            layoutParam.bottomMargin = (int) (screenWidth * editMarginRatio + 0.5F);
            newPwdSecondEdit.setLayoutParams(layoutParam);
            if ("fr".equals(mLanguage) || "de".equals(mLanguage) || "es".equals(mLanguage) || "pt".equals(mLanguage)) {
                newPwdSecondEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, (screenWidth * textSizeRatio));
            }
            int padding = (int) (screenWidth * editPaddingRatio + 0.5F);
            newPwdSecondEdit.setPadding(padding, padding, padding, padding);

            // Mask the repeated new password text
            newPwdSecondEdit.setTransformationMethod(new MyPasswordTransformationMethod());
            newPwdSecondEdit.setTransformationMethod(new MyPasswordTransformationMethod());
            newPwdSecondEdit.setLongClickable(false);
            newPwdSecondEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            // The same callback blocks the copy and paste menu for the repeated new-password
            // field.
            newPwdSecondEdit.setCustomSelectionActionModeCallback(new ActionMode.Callback() {

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    return false;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                }

                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    return false;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    return false;
                }
            });
        }
        // layout Change Password button
        Button changePasswdButton = findViewById(R.id.changePassword);
        if (null != changePasswdButton) {
            LayoutParams layoutParam = (LayoutParams) changePasswdButton.getLayoutParams();
            // At 1080×1920 the button is 1920×0.08+0.5 = 154.1 → 154 px high, has a 32 px top
            // margin and has 17 px side and bottom margins.
            layoutParam.height = (int) (screenHeight * buttonHeightRatio + 0.5F);
            layoutParam.topMargin = (int) (screenWidth * buttonTopMarginRatio + 0.5F);
            layoutParam.leftMargin = (int) (screenWidth * buttonMarginRatio + 0.5F);
            layoutParam.rightMargin = (int) (screenWidth * buttonMarginRatio + 0.5F);
            layoutParam.bottomMargin = (int) (screenWidth * buttonMarginRatio + 0.5F);

            changePasswdButton.setLayoutParams(layoutParam);
            // Button text is 3.5% of the short side, set in pixels: 1080×0.035 = 37.8 px.
            textSizeId = screenWidth * 0.035F;
            changePasswdButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeId);

            // The original background is kept so it can be put back after the blue pressed colour.
            final Drawable drawable = changePasswdButton.getBackground();

            // ACTION_DOWN turns the button blue, and ACTION_UP restores the saved background and
            // submits. Returning true consumes every event, so this listener is the only place the
            // button reacts to input.
            changePasswdButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        changePasswdButton.setBackgroundColor(Color.BLUE);
                    }
                    if (MotionEvent.ACTION_UP == event.getAction()) {
                        changePasswdButton.setBackground(drawable);
                        submitPasswordChange();
                    }
                    return true;
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // setupActionBar runs first, and its result is returned after the title text is set to the
        // change-password string.
        boolean return1 = setupActionBar();
        userMenuText.setText(getString(R.string.modify_pwd));
        return return1;
    }

    @Override
    public void onCustomProgressCancel() {
        // Cancel work is posted to uiHandler, so dismissing the dialog and calling
        // WIInterface.cancelRequest run on the handler's looper (the thread that ran onCreate).
        Message message = new Message();
        message.what = 50;
        if (uiHandler != null) {
            uiHandler.sendMessage(message);
        }
    }

    /**
     * Static nested class holding only a WeakReference, so queued messages do not keep a finished
     * activity alive.
     */
    static class UiHandler extends Handler {

        WeakReference<ChangeUserPwdActivity> activityRef;

        UiHandler(ChangeUserPwdActivity activity) {
            activityRef = new WeakReference<ChangeUserPwdActivity>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            // The reference is null once the activity has been collected; the message is then
            // ignored.
            ChangeUserPwdActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            switch (message.what) {
                case DIS_PROGRESS:

                    activity.showProgress();

                    break;
                case DES_PROGRESS:
                    activity.dismissProgress();
                    break;

                case CHANGE_PWD_SUCCESS:
                    finishWithResult(activity);
                    break;
                // progress dialog cancelled by the user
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
     * Sets the activity result and finishes. The new password, not the old one from the extras,
     * becomes the stored and returned value. The URL stored is the normalised one set by
     * submitPasswordChange.
     */
    private static void finishWithResult(ChangeUserPwdActivity activity) {
        Intent data = new Intent();
        // The text of the first new-password field is encrypted with KmcEncrypter and replaces
        // userPassword.
        String changePwd = activity.newPwdFirstEdit.getText().toString();
        if (changePwd != null) {
            activity.userPassword = KmcEncrypter.encrypt(changePwd);
        }

        // The database update and the CHANGE_PWD extra happen only when rememberPassword is 1;
        // otherwise the caller gets no password back.
        if (activity.rememberPassword == 1) {
            try {
                if (null == activity.serverListAdapter) {
                    activity.serverListAdapter = new ServerListAdapter(activity);
                }
                activity.serverListAdapter.open();
                // The server URL and user name are encrypted before storage, like the password. A
                // non-zero return from updateById is logged as a failed update.
                String serverUrl4db = KmcEncrypter.encrypt(activity.serverUrl);
                String userName4db = KmcEncrypter.encrypt(activity.userName);
                long ownerId = activity.serverListAdapter.updateById(activity.userId, activity.serverName,
                        serverUrl4db, userName4db, activity.userPassword, activity.rememberPassword,
                        activity.domain, activity.ignoreCert, activity.apnSettings, activity.companyId);
                if (ownerId != 0) {
                    Log.e(TAG, "Update pwd fail after change pwd success");
                }
                activity.serverListAdapter.close();
            } catch (Exception e) {
                Log.e(TAG, "Exception: " + e);
            }
            data.putExtra("CHANGE_PWD", activity.userPassword);
        }
        // When opened during login the result is RESULT_OK plus CURID (the row id). Otherwise it
        // is 1, the value of Activity.RESULT_FIRST_USER.
        if (activity.isLogin) {
            data.putExtra("CURID", activity.userId);
            activity.setResult(RESULT_OK, data);
        } else {
            activity.setResult(1, data);
        }
        activity.finish();
    }

    private void submitPasswordChange() {
        serverUrl = serverUrl.toLowerCase(Locale.ENGLISH);
        if (!(serverUrl.startsWith("https://") || serverUrl.startsWith("http://"))) {
            serverUrl = "https://" + serverUrl;
        } else if (!serverUrl.startsWith("https://") && serverUrl.startsWith("http://")) {
            serverUrl = "https://" + serverUrl.substring(7);
        }
        // Checks run in order: old password, new password, repeat, then equality. The first
        // failure shows one toast and no request is sent.
        final String oldPassword = oldPwdEdit.getText().toString();
        if (null != oldPassword && !oldPassword.isEmpty()) {
            final String newPassword1 = newPwdFirstEdit.getText().toString();
            final String newPassword2 = newPwdSecondEdit.getText().toString();

            if (null != newPassword1 && !newPassword1.isEmpty()) {
                if (null != newPassword2 && !newPassword2.isEmpty()) {
                    if (newPassword1.equals(newPassword2)) {

                        if (progressDialog == null) {
                            progressDialog = new CustomProgressDialog(ChangeUserPwdActivity.this, true, this);
                        }
                        progressDialog.show();
                        // The old and new passwords go to the server as plain text from the
                        // fields. The first callback gets the result code, and the second gets a
                        // token.
                        WIInterface.onChangeUserPwd(serverUrl, domain, userName, oldPassword, newPassword1, Constants.unsetValue, new WIInterface.OnResultCallback<Integer>() {

                            @Override
                            public void onResult(Integer result) {
                                // The dialog is dismissed through uiHandler, so the dismissal runs
                                // on the handler's looper whatever thread delivers the result.
                                requestDismissProgress();
                                Log.i(TAG, "onChangeUserPwd: result=" + result);
                                // 0 means success and leads to finishWithResult through
                                // CHANGE_PWD_SUCCESS. -1 shows the connection-error toast. Any
                                // other code goes to showErrorCode.
                                if (result.intValue() == 0) {
                                    errorHandler.showErrorMessageToast(getString(R.string.pwd_modify_success_toast));
                                    Message message = new Message();
                                    message.what = CHANGE_PWD_SUCCESS;
                                    if (uiHandler != null) {
                                        uiHandler.sendMessage(message);
                                    }
                                } else if (result.intValue() == -1) {
                                    errorHandler.showErrorCodeToast(getString(R.string.connect_wi_error));
                                } else {
                                    errorHandler.showErrorCode(result);
                                }
                            }
                        }, new WIInterface.OnPwdCallback<String>() {

                            @Override
                            public void setPwd(String token) {
                                // The returned token is stored for this user name through
                                // AuthUtils.setToken.
                                AuthUtils.setToken(token, userName);
                            }
                        });
                    } else {
                        errorHandler.showErrorMessageToast(getString(R.string.pwd_not_same));
                    }
                } else {
                    errorHandler.showErrorMessageToast(getString(R.string.input_new_pwd_twice));
                }
            } else {
                errorHandler.showErrorMessageToast(getString(R.string.input_new_pwd));
            }
        } else {
            errorHandler.showErrorMessageToast(getString(R.string.input_old_pwd));
        }
    }

    /**
     * Reuses the existing dialog or creates one with this activity as its cancel listener.
     */
    public void showProgress() {
        if (progressDialog == null) {
            progressDialog = new CustomProgressDialog(ChangeUserPwdActivity.this, true, this);
        }
        progressDialog.show();
    }

    /****
     * Callback interface Network request result processing
     ***/

    @Override
    public void onLoginDone(LoginRSP loginRsp, int result) {
    }

    /**
     * The login and VM-list callbacks do nothing on this screen; the password change result
     * arrives through the per-call OnResultCallback.
     */
    @Override
    public void onGetVmlistDone(GetVMListRsp getVmListRsp, int result) {
    }

    /**
     * @describe Processing for request timeout
     ***/
    @Override
    public void onTimeOut(int whichTimer) {
        // Every timer id is handled the same way: the progress dialog is dismissed through
        // uiHandler and a timeout toast is shown.
        Message message = new Message();
        message.what = DES_PROGRESS;
        if (uiHandler != null) {
            uiHandler.sendMessage(message);
        }
        errorHandler.showErrorCodeToast(getString(R.string.connect_wi_timeout));
    }

    /**
     * Setting the field to null makes a second call a no-op and forces the next show to build a
     * new dialog.
     */
    public void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Posts DES_PROGRESS so that dismissProgress runs on uiHandler's looper; nothing is sent if
     * uiHandler was never created.
     */
    public void requestDismissProgress() {
        Message message = new Message();
        message.what = DES_PROGRESS;
        if (uiHandler != null) {
            uiHandler.sendMessage(message);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Registers again each time the activity returns to the foreground, not only in onCreate.
        WIInterface.setListener(this);// set callback listener
    }
}
