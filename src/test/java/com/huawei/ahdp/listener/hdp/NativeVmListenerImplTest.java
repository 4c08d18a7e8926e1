/*
 * Drives the video window callbacks the way the session engine does and checks the overlay inside
 * the session window's video container. onCreateVideoWin adds a surface view as the container's
 * first child, and onResizeVideoWin places it through its frame layout margins. After
 * onDestroyVideoWin empties the container, a second create must add a fresh, visible view instead
 * of reusing the old one.
 */
package com.huawei.ahdp.listener.hdp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;

import com.huawei.ahdp.R;
import com.huawei.ahdp.impl.session.VmWindowActivity;
import com.huawei.ahdp.session.HdpVideoSurfaceView;
import com.huawei.ahdp.session.InputSessionFixture;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Overlays the session engine asks for, in an open session window.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeVmListenerImplTest {
    @Rule
    public final InputSessionFixture session = new InputSessionFixture();

    @Test
    public void videoWindowComesBackAfterTheEngineClosedIt() throws Exception {
        VmWindowActivity window = session.openSession();
        FrameLayout container = window.findViewById(R.id.hdpVideoSurfaceView);
        InputSessionFixture.nativeCall("onCreateVideoWin");
        View first = container.getChildAt(0);
        assertTrue(first instanceof HdpVideoSurfaceView);
        // Only the first argument is checked. It becomes the left margin of the view that the
        // create call made.
        InputSessionFixture.nativeCall("onResizeVideoWin", 10, 20, 320, 180);
        assertEquals(10, ((FrameLayout.LayoutParams) first.getLayoutParams()).leftMargin);

        InputSessionFixture.nativeCall("onDestroyVideoWin");
        assertEquals(0, container.getChildCount());
        InputSessionFixture.nativeCall("onCreateVideoWin");
        assertEquals(1, container.getChildCount());
        // The old reference, kept in first, proves that the child after the second create is a new
        // view.
        assertNotSame(first, container.getChildAt(0));
        assertEquals(View.VISIBLE, container.getChildAt(0).getVisibility());
    }
}
