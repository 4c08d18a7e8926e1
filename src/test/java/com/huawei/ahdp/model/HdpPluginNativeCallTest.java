/*
 * Each test opens a session window through the fixture, then calls one of the engine's private
 * static callbacks by name through reflection. It then checks what the plugins made by that window
 * did: the device clipboard, storage permission dialogs and the tree picker, the download and
 * metrics folders, module copies for API redirection, and print jobs. Calls that block until the
 * user answers run on their own thread in a FutureTask. Meanwhile the test thread clicks dialog
 * buttons and drains the main looper with idle, where the dialogs and results are handled. What
 * went back to the engine is read from nativeInput, which holds only the native calls logged since
 * the last mark.
 */
package com.huawei.ahdp.model;

import static com.huawei.ahdp.TestHost.await;
import static com.huawei.ahdp.session.InputSessionFixture.pluginCall;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;

import com.huawei.ahdp.clipboard.ClipboardMgr;
import com.huawei.ahdp.fdredir.HdpFdRedirPlugin;
import com.huawei.ahdp.impl.session.VmWindowActivity;
import com.huawei.ahdp.session.InputSessionFixture;
import com.huawei.ahdp.utils.Log;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Plays the engine: calls the private static entry points of HdpPluginNativeCall the way the
 * native session does, answered by the plugins that the session window made.
 */
@RunWith(RobolectricTestRunner.class)
public class HdpPluginNativeCallTest {
    @Rule
    public final InputSessionFixture session = new InputSessionFixture();

    @Test
    public void remoteClipboardTextReachesTheDeviceClipboardAndTheCache() throws Exception {
        session.openSession();

        // The text goes in as UTF-8 bytes, and the accented character checks that a multi-byte
        // character survives the decoding.
        pluginCall("onSetClipboardData", (Object) "héllo desk".getBytes(StandardCharsets.UTF_8));

        ClipboardManager clipboard = (ClipboardManager) session.app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("héllo desk", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Both the system clipboard and the clipboard manager's cached text must hold the remote
        // text.
        assertEquals("héllo desk", ClipboardMgr.getInstance().getText().toString());
    }

    @Test
    public void remoteTextCopiedAgainAfterALocalCopyReachesTheDesktop() throws Exception {
        session.openSession();
        ClipboardManager clipboard = (ClipboardManager) session.app.getSystemService(Context.CLIPBOARD_SERVICE);

        pluginCall("onSetClipboardData", (Object) "from desk".getBytes(StandardCharsets.UTF_8));
        // A local copy of other text comes first, then a copy of the same text the desktop sent.
        // That second copy must still be sent, although it equals the earlier remote text.
        clipboard.setPrimaryClip(ClipData.newPlainText("text", "local note"));
        clipboard.setPrimaryClip(ClipData.newPlainText("text", "from desk"));
        InputSessionFixture.idle();

        // Only clipboard calls are kept. The byte counts are UTF-8 lengths: "local note" is 10
        // single-byte characters and "from desk" is 9. The list holds exactly these two, so
        // receiving the remote text at the start sent nothing back to the desktop.
        assertEquals(Arrays.asList("clipboard (10 bytes): local note", "clipboard (9 bytes): from desk"),
                session.nativeInput().stream().filter(call -> call.startsWith("clipboard")).collect(Collectors.toList()));
    }

    @Test
    public void removableVolumeIsAskedForAgainAfterTheUserDeclined() throws Exception {
        session.openSession();
        String volume = "/storage/1234-ABCD";
        // The request blocks until the user answers, so it runs on its own thread while this
        // thread waits for the dialog to show.
        FutureTask<Object> firstAsk = new FutureTask<>(() -> pluginCall("onRequestStoragePermission", volume));
        new Thread(firstAsk).start();
        AlertDialog declined = await(() -> (AlertDialog) ShadowDialog.getLatestDialog());

        declined.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        InputSessionFixture.idle();
        // Declining answers -1 to the engine.
        assertEquals(-1, firstAsk.get(5, TimeUnit.SECONDS));

        FutureTask<Object> secondAsk = new FutureTask<>(() -> pluginCall("onRequestStoragePermission", volume));
        new Thread(secondAsk).start();
        // This waits up to 5000 ms for a dialog other than the declined one, so a volume the user
        // declined is asked about again rather than refused silently.
        AlertDialog asked = await(() -> ShadowDialog.getLatestDialog() != declined
                ? (AlertDialog) ShadowDialog.getLatestDialog() : null, 5000);
        assertTrue(asked.isShowing());
        asked.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        InputSessionFixture.idle();
        assertEquals(-1, secondAsk.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void removableVolumeIsGrantedThroughTheTreePicker() throws Exception {
        VmWindowActivity window = session.openSession();
        String volume = "/storage/1234-ABCD";
        FutureTask<Object> firstAsk = new FutureTask<>(() -> pluginCall("onRequestStoragePermission", volume));
        new Thread(firstAsk).start();
        AlertDialog dialog = await(() -> (AlertDialog) ShadowDialog.getLatestDialog());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        InputSessionFixture.idle();

        // Accepting the dialog still answers -1 to this first call, because the grant comes later
        // from the tree picker and not from the dialog.
        assertEquals(-1, firstAsk.get(5, TimeUnit.SECONDS));
        // The positive button starts a chooser for result with the plugin's request code. The
        // document-tree intent sits inside it as EXTRA_INTENT.
        ShadowActivity.IntentForResult picker = shadowOf(window).getNextStartedActivityForResult();
        assertEquals(HdpFdRedirPlugin.REQ_STORAGE_PERM, picker.requestCode);
        Intent chosen = picker.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, chosen.getAction());
        // The user picks the volume's root; the system hands the result to the session window.
        shadowOf(window).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(
                Uri.parse("content://com.android.externalstorage.documents/tree/1234-ABCD%3A")));

        // With the tree granted for that volume, the same request now answers 1 with no button
        // clicked.
        FutureTask<Object> secondAsk = new FutureTask<>(() -> pluginCall("onRequestStoragePermission", volume));
        new Thread(secondAsk).start();
        // The loop keeps draining the main looper, because answering may need work there, until
        // the call on the other thread completes.
        while (!secondAsk.isDone()) {
            InputSessionFixture.idle();
        }
        assertEquals(1, secondAsk.get());
    }

    @Test
    public void fileShareAnswersTheDownloadFolder() throws Exception {
        // The download path is built under external storage, so storage is marked as mounted
        // before the session opens.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        session.openSession();

        String path = (String) pluginCall("getDefaultPath");

        // The answer is the canonical external storage path plus /Download, and that folder must
        // exist as a directory after the call.
        assertEquals(Environment.getExternalStorageDirectory().getCanonicalPath() + "/Download", path);
        assertTrue(new File(path).isDirectory());
    }

    @Test
    public void metricsConfigIsWrittenAndItsFolderAnswered() throws Exception {
        session.openSession();
        File files = session.app.getFilesDir();

        // The answer is the app's files folder itself, while the config file is written under its
        // conf subfolder.
        assertEquals(files.getCanonicalPath(), pluginCall("getMetricsConfigPath"));
        String ini = new String(Files.readAllBytes(new File(files, "conf/MetricsConfig.ini").toPath()),
                StandardCharsets.UTF_8);
        // The whole ini is the failure message. The logFile entry must equal the client log path.
        assertTrue(ini, ini.contains("clientDump=false"));
        assertTrue(ini, ini.contains("logFile=" + Log.getLogCatFilePath()));
    }

    @Test
    public void apiRedirectionCopiesTheModuleTheEngineNames() throws Exception {
        session.openSession();
        // This creates a four-byte module file in the cache folder, and its path is what the
        // engine hands over.
        File module = new File(session.app.getCacheDir(), "libskf.so");
        Files.write(module.toPath(), new byte[] {1, 2, 3, 4});

        // The package name the engine asks for is the application's own.
        assertEquals(session.app.getPackageName(), pluginCall("retrievePackageName"));
        pluginCall("updateModuleFile", module.getPath());

        String modDir = (String) pluginCall("skfLibPath");
        // The module is copied byte for byte into files/rpc/lib/abi. A file of the same name is
        // also written under the sibling folder abi.sha256.
        assertEquals(session.app.getFilesDir().getCanonicalPath() + "/rpc/lib/abi", modDir);
        assertArrayEquals(new byte[] {1, 2, 3, 4}, Files.readAllBytes(new File(modDir, "libskf.so").toPath()));
        assertTrue(new File(session.app.getFilesDir(), "rpc/lib/abi.sha256/libskf.so").isFile());
    }

    @Test
    public void pdfBufferIsPrintedThroughThePrintManager() throws Exception {
        VmWindowActivity window = session.openSession();
        List<Object[]> jobs = new ArrayList<>();
        PrintManager printManager = (PrintManager) window.getSystemService(Context.PRINT_SERVICE);
        // Both private fields of the activity's PrintManager are replaced through reflection. The
        // context becomes the window. The binder becomes a proxy of the hidden IPrintManager
        // interface that records the arguments of each print call and answers null to every other
        // method.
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

        pluginCall("onEnumPrinterList");
        Thread.sleep(500);
        // The job info, naming the document report.docx, is set before its buffer is sent.
        pluginCall("onSetPrintJobInfo", "Contoso Redirect Printer", "report.docx", 9, 1, 2, 1, 300, 1, 1, 2);
        byte[] pdf = "%PDF-1.4 test document".getBytes(StandardCharsets.US_ASCII);
        pluginCall("onSetPrintBuffer", pdf.length, pdf);
        InputSessionFixture.idle();

        assertEquals(1, jobs.size());
        // The job is named after the document with its extension changed to .pdf, so report.docx
        // becomes report.pdf.
        assertEquals("report.pdf", jobs.get(0)[0]);
        PrintAttributes attributes = (PrintAttributes) jobs.get(0)[2];
        // The color mode and duplex mode of the job come from the job info set above.
        assertEquals(PrintAttributes.COLOR_MODE_COLOR, attributes.getColorMode());
        assertEquals(PrintAttributes.DUPLEX_MODE_LONG_EDGE, attributes.getDuplexMode());

        // The print call's second argument holds the document adapter in a private field. It is
        // taken out so the test can drive layout and writing as the print spooler would.
        Field adapterField = jobs.get(0)[1].getClass().getDeclaredField("mDocumentAdapter");
        adapterField.setAccessible(true);
        PrintDocumentAdapter adapter = (PrintDocumentAdapter) adapterField.get(jobs.get(0)[1]);
        PrintAttributes letter = new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.NA_LETTER)
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
        // In the print adapter protocol, layout comes before onWrite. This one uses US letter with
        // no margins, and the empty callbacks ignore the answers.
        adapter.onLayout(null, letter, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
        }, null);
        File out = new File(session.app.getCacheDir(), "spooled.pdf");
        ParcelFileDescriptor fd = ParcelFileDescriptor.open(out,
                ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_WRITE_ONLY);
        adapter.onWrite(new PageRange[] {PageRange.ALL_PAGES}, fd, new CancellationSignal(),
                new PrintDocumentAdapter.WriteResultCallback() {
                });
        // The spooled file must hold exactly the bytes that were sent, so the PDF passes through
        // unchanged.
        assertArrayEquals(pdf, Files.readAllBytes(out.toPath()));
    }
}
