/*
 * Checks crash capture and log rotation under the application's files directory. The first test
 * installs a recording default handler before CrashHandler.init and raises an exception through
 * the resulting default handler. It then restores the original handler in finally, even if the
 * call throws. The second test fills the log folder with one large file so that
 * checkLogDirCapacity archives it and logging restarts.
 */
package com.huawei.ahdp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {
    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void crashIsWrittenToTheCrashFolderAndTheMetricsConfig() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The system's handler, to which the crash goes on.
        AtomicReference<Throwable> passedOn = new AtomicReference<>();
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        // Set before init so the assertSame at the end can show that the same Throwable reached
        // this handler after the crash was written.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> passedOn.set(throwable));
        CrashHandler.getInstance().init(app);
        Log.initLog(app.getFilesDir().getPath(), app);
        IllegalStateException crash = new IllegalStateException("session view lost");

        try {
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }

        // Exactly one file must appear under hdplog/crash, holding the exception's class and
        // message.
        File[] crashFiles = new File(app.getFilesDir(), "hdplog/crash").listFiles();
        assertEquals(1, crashFiles.length);
        assertTrue(read(crashFiles[0]).contains("java.lang.IllegalStateException: session view lost"));
        // The metrics config must flag the dump and name that crash file.
        String ini = read(new File(app.getFilesDir(), "conf/MetricsConfig.ini"));
        assertTrue(ini, ini.contains("clientDump=true"));
        assertTrue(ini, ini.contains(crashFiles[0].getName()));
        assertSame(crash, passedOn.get());
    }

    @Test
    public void fullLogFolderIsArchivedAndLoggingStartsAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String root = app.getFilesDir().getPath();
        Log.initLog(root, app);
        String firstLog = Log.getLogCatFilePath();
        assertTrue(new File(firstLog).isFile());
        try (RandomAccessFile big = new RandomAccessFile(new File(root, "hdplog/old.log"), "rw")) {
            // setLength makes a 50 × 1024 × 1024 = 52,428,800-byte file without writing data,
            // enough for the capacity check to act.
            big.setLength(50L * 1024 * 1024);
        }

        Log.checkLogDirCapacity();

        // One archive named hdpLog_ must exist and the big file must be gone. A log path and the
        // crash folder must be present again.
        File[] archives = new File(root, "archive").listFiles();
        assertEquals(1, archives.length);
        assertTrue(archives[0].getName().startsWith("hdpLog_"));
        assertTrue(!new File(root, "hdplog/old.log").exists());
        assertNotNull(Log.getLogCatFilePath());
        assertTrue(new File(root, "hdplog/crash").isDirectory());
    }
}
