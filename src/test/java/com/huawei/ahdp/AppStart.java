package com.huawei.ahdp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.huawei.ahdp.impl.MainActivity;
import com.huawei.ahdp.stub.WiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start command (see README): does the host's part and no more. It starts the stand-in WI
 * server, hosts the clipboard cache service that the screens bind, creates the app from its manifest with the launcher activity, opens the screen that the
 * start flow opens (the terms), agrees to them and opens the server form that follows; it saves a
 * screenshot of each under target/ and prints their texts and the address to type in the server form.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        WiServer server = WiServer.start(0);
        TestHost.hostMemCacheService();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A fresh install first shows the terms (Enable_Term_Always in UserConfigs.ini).
        Intent termsIntent = next(main);
        Activity terms = open(termsIntent);
        show(terms, "target/start-screen.png");

        // The user agrees: the start goes on to the server form.
        terms.findViewById(R.id.btn_agree).performClick();
        shadowOf(main).receiveResult(termsIntent, shadowOf(terms).getResultCode(), shadowOf(terms).getResultIntent());
        show(open(next(main)), "target/server-form.png");
        System.out.println("Server address to type: " + server.url()
                + "  (user alice, password Alice#2024, company id ws-1001)");
        server.stop();
    }

    /** The activity that the screen starts next, as the host would start it. */
    private static Intent next(Activity screen) throws InterruptedException {
        Intent next = null;
        for (long end = System.currentTimeMillis() + 20000; next == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(screen).getNextStartedActivity();
            Thread.sleep(50);
        }
        return next;
    }

    private static Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Saves a screenshot of the screen and prints its texts. */
    private static void show(Activity screen, String file) throws IOException {
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(file);
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("Screen: " + screen.getClass().getName());
        printTexts(root);
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = view instanceof EditText ? ((EditText) view).getHint() : null;
            if (text != null && text.length() > 0) {
                System.out.println("  " + text);
            } else if (hint != null && hint.length() > 0) {
                System.out.println("  [" + hint + "]");
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
