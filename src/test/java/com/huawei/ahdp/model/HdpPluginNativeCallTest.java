package com.huawei.ahdp.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;

import com.huawei.ahdp.TestHost;
import com.huawei.ahdp.apiredir.HdpApiRedirPlugin;
import com.huawei.ahdp.clipboard.ClipboardMgr;
import com.huawei.ahdp.clipboard.HdpClipboardPlugin;
import com.huawei.ahdp.fdredir.HdpFdRedirPlugin;
import com.huawei.ahdp.fileshare.HdpFileSharePlugin;
import com.huawei.ahdp.metrics.HdpMetricsPlugin;
import com.huawei.ahdp.printer.HdpPrinterPlugin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Plays the engine: calls the private static entry points of HdpPluginNativeCall the way the
 * native session does, with the plugins made as the session window makes them.
 */
@RunWith(RobolectricTestRunner.class)
public class HdpPluginNativeCallTest {
    private Application app;
    private Activity window;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        window = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static Object engine(String name, Class<?>[] types, Object... args) throws Exception {
        Method method = HdpPluginNativeCall.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(null, args);
    }

    @Test
    public void remoteClipboardTextReachesTheDeviceClipboardAndTheCache() throws Exception {
        TestHost.hostMemCacheService();
        HdpClipboardPlugin plugin = new HdpClipboardPlugin();
        plugin.init(window);
        shadowOf(Looper.getMainLooper()).idle();

        engine("onSetClipboardData", new Class<?>[] {byte[].class}, "héllo desk".getBytes(StandardCharsets.UTF_8));

        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("héllo desk", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("héllo desk", ClipboardMgr.getInstance().getText().toString());
        plugin.UnInit();
    }

    @Test
    public void removableVolumeIsGrantedThroughTheTreePicker() throws Exception {
        HdpFdRedirPlugin plugin = new HdpFdRedirPlugin();
        plugin.init(window);
        String volume = "/storage/1234-ABCD";
        FutureTask<Object> firstAsk = new FutureTask<>(() ->
                engine("onRequestStoragePermission", new Class<?>[] {String.class}, volume));
        new Thread(firstAsk).start();
        AlertDialog dialog = null;
        while (dialog == null) {
            shadowOf(Looper.getMainLooper()).idle();
            dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        }

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(-1, firstAsk.get(5, TimeUnit.SECONDS));
        ShadowActivity.IntentForResult picker = shadowOf(window).getNextStartedActivityForResult();
        assertEquals(HdpFdRedirPlugin.REQ_STORAGE_PERM, picker.requestCode);
        Intent chosen = picker.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, chosen.getAction());
        // The user picks the volume's root; the session window hands the result on.
        plugin.grantPermission(window, new Intent().setData(
                Uri.parse("content://com.android.externalstorage.documents/tree/1234-ABCD%3A")));

        FutureTask<Object> secondAsk = new FutureTask<>(() ->
                engine("onRequestStoragePermission", new Class<?>[] {String.class}, volume));
        new Thread(secondAsk).start();
        while (!secondAsk.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, secondAsk.get());
    }

    @Test
    public void fileShareAnswersTheDownloadFolder() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new HdpFileSharePlugin().init(window);

        String path = (String) engine("getDefaultPath", new Class<?>[0]);

        assertEquals(Environment.getExternalStorageDirectory().getCanonicalPath() + "/Download", path);
        assertTrue(new File(path).isDirectory());
    }

    @Test
    public void metricsConfigIsWrittenAndItsFolderAnswered() throws Exception {
        HdpMetricsPlugin.setLogFileName("/logs/workspace_client.log");
        new HdpMetricsPlugin().init(window);

        assertEquals(app.getFilesDir().getCanonicalPath(), engine("getMetricsConfigPath", new Class<?>[0]));
        String ini = new String(Files.readAllBytes(new File(app.getFilesDir(), "conf/MetricsConfig.ini").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(ini, ini.contains("clientDump=false"));
        assertTrue(ini, ini.contains("logFile=/logs/workspace_client.log"));
    }

    @Test
    public void apiRedirectionCopiesTheModuleTheEngineNames() throws Exception {
        new HdpApiRedirPlugin(window, app.getPackageName()).ensureFileExists();
        File module = new File(app.getCacheDir(), "libskf.so");
        Files.write(module.toPath(), new byte[] {1, 2, 3, 4});

        assertEquals(app.getPackageName(), engine("retrievePackageName", new Class<?>[0]));
        engine("updateModuleFile", new Class<?>[] {String.class}, module.getPath());

        String modDir = (String) engine("skfLibPath", new Class<?>[0]);
        assertEquals(app.getFilesDir().getCanonicalPath() + "/rpc/lib/abi", modDir);
        assertArrayEquals(new byte[] {1, 2, 3, 4}, Files.readAllBytes(new File(modDir, "libskf.so").toPath()));
        assertTrue(new File(app.getFilesDir(), "rpc/lib/abi.sha256/libskf.so").isFile());
    }

    @Test
    public void pdfBufferIsPrintedThroughThePrintManager() throws Exception {
        List<Object[]> jobs = new ArrayList<>();
        PrintManager printManager = (PrintManager) window.getSystemService(Context.PRINT_SERVICE);
        Class<?> service = Class.forName("android.print.IPrintManager");
        Field serviceField = PrintManager.class.getDeclaredField("mService");
        serviceField.setAccessible(true);
        // The system's print manager of this activity, and its print spooler that takes the job.
        Field contextField = PrintManager.class.getDeclaredField("mContext");
        contextField.setAccessible(true);
        contextField.set(printManager, window);
        serviceField.set(printManager, Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[] {service},
                (proxy, method, args) -> {
                    if ("print".equals(method.getName())) {
                        jobs.add(args);
                    }
                    return null;
                }));
        HdpPrinterPlugin plugin = new HdpPrinterPlugin();
        plugin.init(window);

        engine("onEnumPrinterList", new Class<?>[0]);
        Thread.sleep(500);
        engine("onSetPrintJobInfo", new Class<?>[] {String.class, String.class, int.class, int.class, int.class,
            int.class, int.class, int.class, int.class, int.class}, "Contoso Redirect Printer", "report.docx", 9, 1, 2,
            1, 300, 1, 1, 2);
        byte[] pdf = "%PDF-1.4 test document".getBytes(StandardCharsets.US_ASCII);
        engine("onSetPrintBuffer", new Class<?>[] {int.class, byte[].class}, pdf.length, pdf);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, jobs.size());
        assertEquals("report.pdf", jobs.get(0)[0]);
        PrintAttributes attributes = (PrintAttributes) jobs.get(0)[2];
        assertEquals(PrintAttributes.COLOR_MODE_COLOR, attributes.getColorMode());
        assertEquals(PrintAttributes.DUPLEX_MODE_LONG_EDGE, attributes.getDuplexMode());

        Field adapterField = jobs.get(0)[1].getClass().getDeclaredField("mDocumentAdapter");
        adapterField.setAccessible(true);
        PrintDocumentAdapter adapter = (PrintDocumentAdapter) adapterField.get(jobs.get(0)[1]);
        PrintAttributes letter = new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.NA_LETTER)
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
        adapter.onLayout(null, letter, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
        }, null);
        File out = new File(app.getCacheDir(), "spooled.pdf");
        ParcelFileDescriptor fd = ParcelFileDescriptor.open(out,
                ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_WRITE_ONLY);
        adapter.onWrite(new PageRange[] {PageRange.ALL_PAGES}, fd, new CancellationSignal(),
                new PrintDocumentAdapter.WriteResultCallback() {
                });
        assertArrayEquals(pdf, Files.readAllBytes(out.toPath()));
    }
}
