package com.huawei.ahdp.audio;

import static com.huawei.ahdp.session.InputSessionFixture.pluginCall;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.huawei.ahdp.impl.session.VmWindowActivity;
import com.huawei.ahdp.session.InputSessionFixture;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * The session window's audio plugin answers the engine's output format and tells it when a
 * headset is plugged or pulled.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPluginTest {
    @Rule
    public final InputSessionFixture session = new InputSessionFixture();

    @Test
    public void outputFormatIsAnsweredAndHeadsetPlugsReachTheEngine() throws Exception {
        VmWindowActivity window = session.openSession();

        // Robolectric's audio system reports no primary output, so the device's pair is {0, 0}.
        assertArrayEquals(new int[] {0, 0}, (int[]) pluginCall("onRequestNativePlayFormot"));

        window.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        window.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        InputSessionFixture.idle();

        assertEquals(Arrays.asList("headset plugged", "headset unplugged"),
                session.nativeInput().stream().filter(call -> call.startsWith("headset")).collect(Collectors.toList()));
    }
}
