/*
 * Opens each settings screen with an Intent or from the screen that calls it, then clicks its
 * preferences or views. Each test then checks what lands in HDPSettings, the shared preferences,
 * the socket factory, the USB state or the next started Intent. Settings are seeded in HDPSettings
 * first so that each toggle has a known start, and controllers are paused before values are read.
 * The client certificate test writes a real PKCS12 file and walks through the picker, the password
 * dialog and the keychain preferences. setUp hosts the clipboard cache service the screens bind
 * to, and the socket factory is destroyed after each test.
 */
package com.huawei.ahdp.impl.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.huawei.ahdp.R;
import com.huawei.ahdp.TestHost;
import com.huawei.ahdp.impl.session.VmWindowActivity;
import com.huawei.ahdp.stub.WiServer;
import com.huawei.ahdp.utils.HwUc;
import com.huawei.ahdp.utils.VersionUtils;
import com.huawei.ahdptc.session.UsbInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Properties;
import com.huawei.ahdp.HwHdpApplication;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.Switch;

import com.huawei.ahdp.model.HDPSettings;
import com.huawei.ahdp.permission.PermissionsActivity;
import com.huawei.ahdp.settings.GestureHelp;
import com.huawei.ahdp.utils.KmcEncrypter;
import com.huawei.ahdp.utils.SSLSocketFactoryEx;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;

/**
 * One test per settings screen, each opened the way its caller opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    /**
     * The Robolectric application used by every test, fetched again by setUp for each test.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The system binds the screens to the clipboard cache service.
        TestHost.hostMemCacheService();
    }

    /** The app keeps one socket factory per process; the next test starts without it, as a new process. */
    @After
    public void dropSocketFactory() {
        SSLSocketFactoryEx.destroy();
    }

    private static void click(PreferenceActivity screen, String key) {
        // Clicks through the preference's own performClick with its screen, as a tap in the list
        // would. It then idles the main looper so that work posted by the click runs before the
        // test checks.
        screen.findPreference(key).performClick(screen.getPreferenceScreen());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void advancedSettingsStoresTheKeyboardSwitch() {
        HDPSettings.set(app, HDPSettings.Sym.USER_SETTING_QWERT_KEYBOARD, 0);
        ActivityController<AdvancedSettings> controller =
                Robolectric.buildActivity(AdvancedSettings.class, new Intent(app, AdvancedSettings.class)).setup();
        AdvancedSettings screen = controller.get();
        // Seeded with 0, so the switch starts off.
        assertFalse(((SwitchPreference) screen.findPreference("key_qwert_keyboard")).isChecked());
        // Opened from the server form, not from a session: no USB entry.
        assertEquals(null, screen.findPreference("set_usb_device"));

        click(screen, "key_qwert_keyboard");
        // Pauses the screen before reading, as leaving it would; the stored value is checked only
        // after that.
        controller.pause();

        assertEquals(1, HDPSettings.get(app, HDPSettings.Sym.USER_SETTING_QWERT_KEYBOARD));
    }

    @Test
    public void certificateSettingsStoresIgnoreCertificate() {
        // Seeding 0 means a single click must store 1.
        HDPSettings.set(app, HDPSettings.Sym.USER_SETTING_IGNORE_CERTIFICATE, 0);
        ActivityController<CertSettingActivity> controller =
                Robolectric.buildActivity(CertSettingActivity.class, new Intent(app, CertSettingActivity.class)).setup();

        click(controller.get(), "key_ignore_certificate");
        controller.pause();

        assertEquals(1, HDPSettings.get(app, HDPSettings.Sym.USER_SETTING_IGNORE_CERTIFICATE));
    }

    @Test
    public void sslSwitchIsStoredAndTheSocketFactoryMadeAgain() {
        HDPSettings.set(app, HDPSettings.Sym.USER_SETTING_ENABLE_SSL, 0);
        // The factory taken before the toggle is compared by identity afterwards: turning SSL on
        // must replace the instance.
        SSLSocketFactoryEx before = SSLSocketFactoryEx.getInstance(app);
        ActivityController<SslAuthActivity> controller =
                Robolectric.buildActivity(SslAuthActivity.class, new Intent(app, SslAuthActivity.class)).setup();

        click(controller.get(), "ssl_auth_enable");
        controller.pause();

        assertEquals(1, HDPSettings.get(app, HDPSettings.Sym.USER_SETTING_ENABLE_SSL));
        assertNotSame(before, SSLSocketFactoryEx.getInstance(app));
    }

    @Test
    public void clientCertificateIsCheckedStoredEncryptedAndCleared() throws Exception {
        // Saves an empty PKCS12 key store with the password cert-pass on external storage, where
        // the picker lists files.
        File p12 = new File(Environment.getExternalStorageDirectory(), "client.p12");
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        try (FileOutputStream out = new FileOutputStream(p12)) {
            store.store(out, "cert-pass".toCharArray());
        }
        // Both storage permissions are granted so the import can reach the file without asking.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SslAuthActivity screen =
                Robolectric.buildActivity(SslAuthActivity.class, new Intent(app, SslAuthActivity.class)).setup().get();

        click(screen, "ssl_cert_import");
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(CertFilePickerActivity.class.getName(), pick.intent.getComponent().getClassName());
        CertFilePickerActivity picker = Robolectric.buildActivity(CertFilePickerActivity.class, pick.intent).setup().get();
        // Finds the picker row whose item is the file's name, then clicks it so the picker sets
        // its result.
        int row = 0;
        while (!"client.p12".equals(picker.getListAdapter().getItem(row))) {
            row++;
        }
        picker.getListView().performItemClick(null, row, row);
        // The keychain preferences hold the imported file's path and its encrypted password.
        SharedPreferences keychain = app.getSharedPreferences("keychain", 0);
        // The host's part: Android's PKCS12 key store is BouncyCastle's, which Robolectric puts last.
        Provider bouncyCastle = Security.getProvider("BC");
        // Moving BC to position 1 makes it the first provider asked for PKCS12 while the password
        // is checked. The finally block puts it back at the end for later tests.
        Security.removeProvider("BC");
        Security.insertProviderAt(bouncyCastle, 1);
        AlertDialog passwordDialog;
        try {
            // A wrong password shows the failure toast and stores neither key.
            enterCertificatePassword(screen, pick, picker, "wrong-pass");
            assertTrue(ShadowToast.showedToast(app.getString(R.string.SslCertImportPassFailedMsg)));
            assertFalse(keychain.contains("filepath"));
            assertFalse(keychain.contains("filepass"));

            // The right password stores the path as plain text and the password only in encrypted
            // form, which KmcEncrypter decrypts back to cert-pass.
            passwordDialog = enterCertificatePassword(screen, pick, picker, "cert-pass");
        } finally {
            Security.removeProvider("BC");
            Security.addProvider(bouncyCastle);
        }
        assertEquals(p12.getAbsolutePath(), keychain.getString("filepath", null));
        assertNotEquals("cert-pass", keychain.getString("filepass", null));
        assertEquals("cert-pass", KmcEncrypter.decrypt(keychain.getString("filepass", null)));

        // Passing the dialog's positive button to the screen's button handler afterwards clears
        // both entries.
        screen.onClickButton(passwordDialog.getButton(AlertDialog.BUTTON_POSITIVE));
        assertFalse(keychain.contains("filepath"));
        assertFalse(keychain.contains("filepass"));
    }

    /** Hands the picked file back to the screen and types the password into the dialog it shows. */
    private static AlertDialog enterCertificatePassword(SslAuthActivity screen, ShadowActivity.IntentForResult pick,
            CertFilePickerActivity picker, String password) {
        // Hands the picker's result code and Intent back to the screen, which then shows the
        // password dialog; the dialog's set view is the password field.
        shadowOf(screen).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        AlertDialog passwordDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(passwordDialog).getView()).setText(password);
        // Confirming and then idling lets the import finish before the caller checks the toast and
        // the keychain.
        passwordDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return passwordDialog;
    }

    @Test
    public void gestureHelpFromHelpAndSupportStoresTheStartSwitch() {
        // Seeded with 1, so the switch starts checked and one click turns it off.
        HDPSettings.set(app, HDPSettings.Sym.USER_SETTING_GESTURE, 1);
        HelperSupportActivity helper =
                Robolectric.buildActivity(HelperSupportActivity.class, new Intent(app, HelperSupportActivity.class))
                        .setup().get();

        // The gesture help row starts GestureHelp, whose switch comes from the core module's
        // resources.
        click(helper, "GestureHelp");
        Intent next = shadowOf(helper).getNextStartedActivity();
        GestureHelp gestureHelp = Robolectric.buildActivity(GestureHelp.class, next).setup().get();
        Switch startShow = gestureHelp.findViewById(com.huawei.ahdp.core.R.id.gesture_startshow_switch);
        assertTrue(startShow.isChecked());
        // Clicking the start switch stores 0 right away, with no pause.
        startShow.performClick();

        assertEquals(0, HDPSettings.get(app, HDPSettings.Sym.USER_SETTING_GESTURE));
    }

    @Test
    public void helpAndSupportShowsTheSameDeviceIdentifierEachTime() {
        // The device's own id, which Android answers from its secure settings and Robolectric from
        // the system ones, where the app asks.
        Settings.System.putString(app.getContentResolver(), Settings.System.ANDROID_ID, "5f3a9c21d07e4b68");
        // The help screen is built twice from scratch, and both identifier summaries must match.
        String[] shown = new String[2];
        for (int i = 0; i < 2; i++) {
            HelperSupportActivity helper = Robolectric.buildActivity(HelperSupportActivity.class,
                    new Intent(app, HelperSupportActivity.class)).setup().get();
            shown[i] = helper.findPreference("Identifier").getSummary().toString();
        }
        assertEquals(shown[0], shown[1]);
    }

    @Test
    public void usbScreenFromTheSessionSharesTheDeviceTheDesktopReports() {
        HwUc hwUc = HwUc.getInstance();
        UsbManager usbManager =
                (UsbManager) HwHdpApplication.getInstance().getApplication().getSystemService(Context.USB_SERVICE);
        // A USB stick attached to the device, with serial 1 and the same vendor and product ids as
        // the desktop's entry below.
        UsbDevice stick = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0951, 0x1666, 0, 0, 0, "Kingston",
                "DataTraveler", "1.0", new UsbConfiguration[0], "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        // Adding the stick with permission granted lets the USB screen list it without asking.
        shadowOf(usbManager).addOrUpdateUsbDevice(stick, true);
        // The desktop's device list and policy, as the native side reports them.
        UsbInfo reported = new UsbInfo();
        reported.mName = "DataTraveler";
        reported.mVid = 0x0951;
        reported.mPid = 0x1666;
        reported.mState = UsbInfo.DEV_CONNECTED;
        hwUc.getServerUsbManager().updateUsbDevices(new ArrayList<>(Collections.singletonList(reported)));
        // Turns on the USB policy under which the desktop's device can be shared.
        hwUc.setUsbPolicy(true);
        // VM_START marks AdvancedSettings as opened from a session, which adds the USB entry that
        // the server-form case leaves out.
        AdvancedSettings advanced = Robolectric.buildActivity(AdvancedSettings.class,
                new Intent(app, AdvancedSettings.class).putExtra(VmWindowActivity.VM_START, true)).setup().get();

        click(advanced, "set_usb_device");
        UsbDeviceActivity screen = Robolectric.buildActivity(UsbDeviceActivity.class,
                shadowOf(advanced).getNextStartedActivity()).setup().get();
        // hw_server_usb_0 is the row for the first device the desktop reported, and it starts
        // unchecked.
        SwitchPreference row = (SwitchPreference) screen.findPreference("hw_server_usb_0");
        assertEquals("DataTraveler", row.getTitle());
        assertFalse(row.isChecked());
        // Clicking checks the row and marks the reported device as shared.
        click(screen, "hw_server_usb_0");

        assertTrue(row.isChecked());
        assertTrue(reported.mShared);
    }

    @Test
    public void aboutAndHelpOpenThePolicyCookieAndPersonalInfoPagesThatShip() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        TextView aboutEnd = about.findViewById(R.id.aboutEnd);
        // The about text includes the app's version name.
        assertTrue(aboutEnd.getText().toString().contains(VersionUtils.getAppVersionName(about)));

        View privacy = about.findViewById(R.id.privacypolicy);
        // The links are tapped with a down and up event pair at (1, 1) inside the view.
        privacy.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        privacy.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        Intent next = shadowOf(about).getNextStartedActivity();
        assertEquals(PolicyActivity.class.getName(), next.getComponent().getClassName());
        // The privacy link goes to PolicyActivity with the PRIVACY_POLICY type; the cookie and
        // personal information links go to WebViewActivity.
        assertEquals(PolicyActivity.PRIVACY_POLICY, next.getIntExtra(PolicyActivity.SERVICE_TERM_TYPE, -1));
        assertShippedPage(Robolectric.buildActivity(PolicyActivity.class, next).setup().get(), "Privacy Policy");

        View cookie = about.findViewById(R.id.cookiePolicy);
        cookie.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        cookie.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        next = shadowOf(about).getNextStartedActivity();
        assertShippedPage(Robolectric.buildActivity(WebViewActivity.class, next).setup().get(), "Cookie Policy");

        HelperSupportActivity helper = Robolectric.buildActivity(HelperSupportActivity.class,
                new Intent(app, HelperSupportActivity.class)).setup().get();
        click(helper, "personal_info_collected");
        next = shadowOf(helper).getNextStartedActivity();
        assertShippedPage(Robolectric.buildActivity(WebViewActivity.class, next).setup().get(), "Personal Information");
    }

    /** The screen's web view loaded a page of the app's assets that holds the title. */
    private static void assertShippedPage(Activity screen, String title) throws Exception {
        // Only the URL the web view was last given is checked, not any rendered content.
        String url = shadowOf((WebView) screen.findViewById(R.id.wv_policy_content)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("file:///android_asset/"));
        try (InputStream page = screen.getAssets().open(url.substring("file:///android_asset/".length()))) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains(title));
        }
    }

    @Test
    public void helpAndSupportOffersTheNewerClientTheServerReports() throws Exception {
        Properties newer = new Properties();
        // The stub server reports client version 99.0.0 for the update check.
        newer.setProperty("info.androidClientVersion", "99.0.0");
        WiServer wi = WiServer.start(0, newer);
        try {
            HelperSupportActivity helper = Robolectric.buildActivity(HelperSupportActivity.class,
                    new Intent(app, HelperSupportActivity.class).putExtra("serverurl", wi.url())).setup().get();

            helper.onClickUpdateButton(null);
            // The answer arrives later, so the test polls for up to 10 s, idling the main looper
            // every 50 ms so the dialog can be posted.
            long end = System.currentTimeMillis() + 10000;
            while (ShadowDialog.getLatestDialog() == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }

            // The dialog that shows names the reported version.
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            TextView version = ShadowDialog.getLatestDialog().findViewById(R.id.upgrade_version);
            assertTrue(version.getText().toString().contains("99.0.0"));
        } finally {
            // Stopping the server in finally frees its port even when an assertion fails.
            wi.stop();
        }
    }
}
