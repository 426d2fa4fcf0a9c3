/*
 * Feeds DtcClass synthetic 64x48 luminance frames and checks what it reports as motion. The first
 * frame serves as the reference, and small noise must be ignored. The smartness setting decides
 * whether a faint 10-level change counts, and two strong blocks give one listed area.
 */
package net.zenlalix.androidcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** DtcClass on luminance frames: noise, smartness and its frame-rate gate. */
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
    public void noiseIgnoredSmartnessSetsWhatCountsAndFpsGates() {
        // check_can_dtc is true before any frame and false once the first frame has been fed.
        DtcClass dtc = new DtcClass(RuntimeEnvironment.getApplication(), 64, 48, 6, 0, null);
        assertTrue(dtc.check_can_dtc());
        byte[] noisy = frame(100, 0, 0, 100);
        // Every third byte is raised by 2 levels, which is small noise that must leave
        // motion_detected at 0 and produce no area with argument 8.
        for (int k = 0; k < noisy.length; k += 3) noisy[k] = 102;
        dtc.invoke_detector(frame(100, 0, 0, 100));
        assertFalse(dtc.check_can_dtc());
        dtc.invoke_detector(noisy);
        assertEquals(0, dtc.motion_detected);
        assertTrue(dtc.generate_list_of_super_areas_gabarit(8).isEmpty());

        // A faint change (10 levels) counts at smartness 0, not at 3.
        dtc.invoke_detector(frame(100, 8, 8, 110));
        assertEquals(1, dtc.motion_detected);
        // After setup_DTC_params(3), the same 10-level step, now from 110 back to 100, no longer
        // counts.
        dtc.setup_DTC_params(3);
        dtc.invoke_detector(frame(100, 8, 8, 100));
        assertEquals(0, dtc.motion_detected);

        // Two frames with level-200 blocks at x 8 and then x 40; listing with argument 1 must give
        // exactly one area.
        dtc.invoke_detector(frame(100, 8, 8, 200));
        dtc.invoke_detector(frame(100, 40, 8, 200));
        assertEquals(1, dtc.generate_list_of_super_areas_gabarit(1).size());
    }
}
