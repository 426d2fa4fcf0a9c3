package net.zenlalix.androidcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Rect;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 9: DtcClass on luminance frames, its areas drawn by ShowerMotionClass as MainActivity does. */
@RunWith(RobolectricTestRunner.class)
public class MotionDetectionTest {

    // 64x48 frames: 2-pixel cells, a 32x24 grid.
    static byte[] frame(int level, int blockX, int blockY, int blockLevel) {
        byte[] f = new byte[64 * 48];
        Arrays.fill(f, (byte) level);
        for (int y = blockY; y < blockY + 8; y++)
            for (int x = blockX; x < blockX + 8; x++) f[y * 64 + x] = (byte) blockLevel;
        return f;
    }

    @Test
    public void movedBlockIsDetectedAndDrawnOverThePage() {
        Context c = RuntimeEnvironment.getApplication();
        int[] callbacks = {0};
        DtcClass dtc = new DtcClass(c, 64, 48, 6, 2, () -> callbacks[0]++);
        assertEquals(32, dtc.summa_matrix_width);
        assertEquals(24, dtc.summa_matrix_height);

        dtc.invoke_detector(frame(100, 8, 8, 200));
        dtc.invoke_detector(frame(100, 8, 8, 200));
        assertEquals(0, dtc.motion_detected);
        dtc.invoke_detector(frame(100, 24, 16, 200));
        assertEquals(1, dtc.motion_detected);
        assertEquals(3, callbacks[0]);

        ArrayList<Rect> areas = dtc.generate_list_of_super_areas_gabarit(DtcClass.MAX_SUPER_REGIONS_TO_VIEW);
        assertEquals(Arrays.asList(new Rect(4, 4, 7, 7), new Rect(12, 8, 15, 11)), areas);

        RelativeLayout layout = new RelativeLayout(c);
        ShowerMotionClass shower = new ShowerMotionClass(layout, new Rect(0, 0, 640, 480), c);
        for (int i = 0; i < areas.size(); i++) {
            Rect r = areas.get(i);
            shower.create_imageView(i, r.left, r.top, r.right - r.left + 1, r.bottom - r.top + 1, dtc.summa_matrix_width, dtc.summa_matrix_height);
        }
        assertEquals(2, layout.getChildCount());
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) layout.getChildAt(1).getLayoutParams();
        assertEquals(Arrays.asList(240, 160, 80, 80), Arrays.asList(lp.leftMargin, lp.topMargin, lp.width, lp.height));
        shower.clear();
        assertEquals(0, layout.getChildCount());
    }

    @Test
    public void noiseIgnoredSmartnessSetsWhatCountsAndFpsGates() {
        DtcClass dtc = new DtcClass(RuntimeEnvironment.getApplication(), 64, 48, 6, 0, null);
        assertTrue(dtc.check_can_dtc());
        byte[] noisy = frame(100, 0, 0, 100);
        for (int k = 0; k < noisy.length; k += 3) noisy[k] = 102;
        dtc.invoke_detector(frame(100, 0, 0, 100));
        assertFalse(dtc.check_can_dtc());
        dtc.invoke_detector(noisy);
        assertEquals(0, dtc.motion_detected);
        assertTrue(dtc.generate_list_of_super_areas_gabarit(8).isEmpty());

        // A faint change (10 levels) counts at smartness 0, not at 3.
        dtc.invoke_detector(frame(100, 8, 8, 110));
        assertEquals(1, dtc.motion_detected);
        dtc.setup_DTC_params(3);
        dtc.invoke_detector(frame(100, 8, 8, 100));
        assertEquals(0, dtc.motion_detected);

        dtc.invoke_detector(frame(100, 8, 8, 200));
        dtc.invoke_detector(frame(100, 40, 8, 200));
        assertEquals(1, dtc.generate_list_of_super_areas_gabarit(1).size());
    }
}
