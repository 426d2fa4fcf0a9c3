/*
 * Tests how CameraService copies a YUV_420_888 Image into flat byte arrays, using a hand-built 4x4
 * image whose planes have padded rows and spaced chroma samples. Every sample holds a distinct
 * value and every gap holds 99, so the expected arrays show exactly which buffer position fed each
 * output byte. The test reads luminance alone, then the full frame in NV21, I420 and NV12 order,
 * then luminance again.
 */
package net.zenlalix.androidcamera;

import static org.junit.Assert.assertArrayEquals;

import android.graphics.ImageFormat;
import android.media.Image;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** CameraService copies a YUV_420_888 Image with padded rows and interleaved chroma. */
@RunWith(RobolectricTestRunner.class)
public class CameraServiceTest {

    /**
     * A plane over a plain byte array whose strides are set by the test instead of by a camera.
     */
    static class FakePlane extends Image.Plane {
        final ByteBuffer buf;
        final int rowStride, pixelStride;

        // w x h samples from first on, counting up; the gaps hold 99.
        FakePlane(int w, int h, int rowStride, int pixelStride, int first) {
            this.rowStride = rowStride;
            this.pixelStride = pixelStride;
            // The buffer ends at the last sample, not at the end of a full last row. For Y that is
            // 5*3 + 3*1 + 1 = 19 bytes, and for U or V it is 5*1 + 1*2 + 1 = 8.
            byte[] b = new byte[rowStride * (h - 1) + (w - 1) * pixelStride + 1];
            java.util.Arrays.fill(b, (byte) 99);
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++) b[y * rowStride + x * pixelStride] = (byte) (first + y * w + x);
            buf = ByteBuffer.wrap(b);
        }

        @Override public int getRowStride() { return rowStride; }
        @Override public int getPixelStride() { return pixelStride; }
        @Override public ByteBuffer getBuffer() { return buf; }
    }

    static class FakeImage extends Image {
        /**
         * Row stride 5 pads each 4-wide Y row. Pixel stride 2 spaces the chroma samples as an
         * interleaved layout does, so a 99 in the output would show that padding was read.
         */
        final Plane[] planes = {
            new FakePlane(4, 4, 5, 1, 1),    // Y 1..16
            new FakePlane(2, 2, 5, 2, 20),   // U 20..23
            new FakePlane(2, 2, 5, 2, 30)};  // V 30..33

        @Override public int getFormat() { return ImageFormat.YUV_420_888; }
        @Override public int getWidth() { return 4; }
        @Override public int getHeight() { return 4; }
        @Override public long getTimestamp() { return 0; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public Plane[] getPlanes() { return planes; }
        @Override public void close() {}
    }

    static final byte[] Y = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};

    /**
     * Builds an expected 24-byte 4x4 frame: the 16 Y bytes, then the 8 chroma bytes in the given
     * order.
     */
    static byte[] withY(int... chroma) {
        byte[] b = new byte[24];
        System.arraycopy(Y, 0, b, 0, 16);
        for (int i = 0; i < 8; i++) b[16 + i] = (byte) chroma[i];
        return b;
    }

    @Test
    public void yPlaneAndEveryFormatFromAKnownImage() {
        Image im = new FakeImage();
        byte[] bw = new byte[16];
        // get_bw copies only luminance and skips the 99 padding at the end of each row.
        CameraService.get_bw(bw, im);
        assertArrayEquals(Y, bw);

        byte[] out = new byte[24];
        // NV21 interleaves V before U, I420 puts all of U then all of V, and NV12 interleaves U
        // before V. For example, NV21 starts 30, 20 from V and U at the first chroma position.
        CameraService.get_Data_From_Image(out, CameraService.FORMAT_NV21, im);
        assertArrayEquals(withY(30, 20, 31, 21, 32, 22, 33, 23), out);
        CameraService.get_Data_From_Image(out, CameraService.FORMAT_I420, im);
        assertArrayEquals(withY(20, 21, 22, 23, 30, 31, 32, 33), out);
        CameraService.get_Data_From_Image(out, CameraService.FORMAT_NV12, im);
        assertArrayEquals(withY(20, 30, 21, 31, 22, 32, 23, 33), out);
        // A second luminance read after the three conversions gives the same bytes, so positions
        // moved by earlier reads do not shift it.
        CameraService.get_bw(bw, im);
        assertArrayEquals(Y, bw);
    }
}
