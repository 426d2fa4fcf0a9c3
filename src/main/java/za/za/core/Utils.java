/*
 * Holds static image and string helpers: drawing a bitmap onto a Surface, scaling and rotating
 * bitmaps, turning YUV frames or JPEG buffers into bitmaps, converting I420 to NV21, placing a
 * preview rectangle inside a surface, formatting scaled integers, splitting file names and filling
 * a logarithmic 256-entry table. The helpers are independent except in two places:
 * get_bmp_from_yuy2 goes through make_jpeg_from_buffer, and the file-name helpers use
 * scan_to_first_symbol_from_end.
 */
package za.za.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Build;
import android.view.Surface;

import java.io.ByteArrayOutputStream;

public class Utils {

    static int err;

    /**
     * Synchronized on the class, so only one thread at a time draws through this method, whatever
     * the surface. The bitmap is drawn unscaled, and only the rectangle's left and top are read,
     * or 0,0 when there is no rectangle.
     */
    public static synchronized void draw_frame(Bitmap bmp, Surface draw_into_surface, int drawable_width, int drawable_height, Rect rec_preview_to_display) {
        if ((bmp == null) || (draw_into_surface == null)) {
            return;
        }

        Canvas canvas = null;

        try {

            try {
                if (!draw_into_surface.isValid()) {
                    err = 0;
                    return;
                }

                // Locks the whole surface. Every lock must be paired with unlockCanvasAndPost, and
                // the finally block does that only while the surface is still valid.
                canvas = draw_into_surface.lockCanvas(null);

                synchronized (draw_into_surface) {
                    int left = 0;
                    int top = 0;

                    if (rec_preview_to_display != null) {
                        left = rec_preview_to_display.left;
                        top = rec_preview_to_display.top;
                    }

                    try {
                        Paint paint = new Paint();
                        paint.setAlpha(255);
                        canvas.drawBitmap(bmp, left, top, paint);
                    } catch (Exception e) {}
                }

            } catch (Exception e) {
                err = 0;
            }

        } finally {
            if (canvas != null) {
                try {
                    if (draw_into_surface.isValid()) {
                        draw_into_surface.unlockCanvasAndPost(canvas);
                        canvas = null;
                    } else {
                        err = 0;
                    }
                } catch (Exception e) {
                    err = 0;
                }
            }
        }
    }

    /**
     * Without rotation the x factor is newHeight/width and the y factor newWidth/height. Without
     * stretch both use newWidth/width, which keeps the aspect: 1280x720 with newWidth 1080 scales
     * by 0.84375 to 1080x608. With rotation the bitmap turns about its centre, then x scales by
     * newWidth/width and y by newHeight/height. Returns null on any error, including a null bm.
     */
    public static Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight, int deg, boolean stretch) {
        try { 
            int width = bm.getWidth();
            int height = bm.getHeight();
            float scaleWidth = ((float) newHeight) / width;
            float scaleHeight = ((float) newWidth) / height;
            float scaleFine = scaleHeight;
            // CREATE A MATRIX FOR THE MANIPULATION
            Matrix matrix = new Matrix();
            // RESIZE THE BIT MAP
            if (deg != 0) {
                // Rotates about the centre, then scales; createBitmap sizes the result to the
                // transformed bounds. For example, 1280x720 turned 90 degrees with newWidth 640
                // and newHeight 360 comes out 360x640.
                matrix.postRotate(deg, width / 2, height / 2);
                matrix.postScale(((float) newWidth) / width, ((float) newHeight) / height);
            } else {
                if (stretch) {
                    matrix.postScale(scaleWidth, scaleFine);
                } else {
                    matrix.postScale(((float) newWidth) / width, ((float) newWidth) / width);
                }
            }

            // "RECREATE" THE NEW BITMAP
            Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);

            return resizedBitmap;

        } catch (Exception e) {
            return null;
        }
    }

    public static Bitmap get_bmp_from_yuy2(byte[] data, int width, int height, int imageFormat, int left, int top, int w, int h) {

        Bitmap photo = null;
        ByteArrayOutputStream stream = null;

        stream = new ByteArrayOutputStream();
        // Quality -1 makes make_jpeg_from_buffer use 80. Only the region left, top, w, h is
        // encoded, so the bitmap is w by h; if encoding fails the stream stays empty and decoding
        // returns null.
        make_jpeg_from_buffer(data, stream, width, height, imageFormat, left, top, w, h, -1);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.outConfig = Bitmap.Config.RGB_565;
            photo = BitmapFactory.decodeByteArray(stream.toByteArray(), 0, stream.size(), options);
        } else {
            photo = BitmapFactory.decodeByteArray(stream.toByteArray(), 0, stream.size());
        }

        return photo;
    }

    public static Bitmap get_bmp_from_jpeg(byte[] data, int cam_max_buffer, int left, int top, int w, int h) {
        Bitmap bm = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.outConfig = Bitmap.Config.RGB_565;
            bm = BitmapFactory.decodeByteArray(data, 0, cam_max_buffer, options);
        }

        bm = BitmapFactory.decodeByteArray(data, 0, cam_max_buffer);

        if ((bm != null)) {
            // The crop must lie inside the decoded image, or createBitmap throws and the exception
            // reaches the caller. An undecodable buffer gives null.
            bm = Bitmap.createBitmap(bm, left, top, w, h);
        }

        return bm;
    }

    public static boolean make_jpeg_from_buffer(byte[] data, ByteArrayOutputStream baos, int width, int height, int imageFormat, int left, int top, int w, int h, int quality) {
        
        // Built outside the try, so an unsupported imageFormat or badly sized data throws to the
        // caller instead of returning false; YuvImage accepts NV21 and YUY2.
        YuvImage yuvImage = new YuvImage(data, imageFormat, width, height, null);
        boolean success;
        int jpeg_quality = quality;
        
        try { 
            if ((jpeg_quality <= 0)) {
                jpeg_quality = 80;
            }
            // The crop is given as position plus size: left 100, top 50, w 640 and h 360 become
            // Rect(100, 50, 740, 410).
            yuvImage.compressToJpeg(new Rect(left, top, left + w, top + h), jpeg_quality, baos);
            success = true;
        } catch (Exception e) {
            success = false;
            System.gc();
        }

        return success;
    }

    public static void do_sleep(int delay_ms) {

        try { 
            // An interrupt ends the sleep early and is swallowed, which leaves the thread's
            // interrupt flag cleared.
            Thread.sleep(delay_ms);
        } catch (Exception e) {}
    }

    public static byte[] I420toNV21(byte[] data, byte[] swap, int w, int h) {
        if (swap == null) {
            swap = new byte[data.length];
        }
        // data must hold a w*h Y plane followed by U and V planes of w*h/4 bytes each. A swap that
        // is passed in needs at least w*h*3/2 bytes, and it is returned so it can be reused.
        int size = w * h;
        int quarter = size / 4;
        int u0 = size;
        int v0 = size + quarter;
        int a, u, v;

        a = 0;

        // copy Y plane intact
        System.arraycopy(data, a, swap, a, size);
        a += size;

        // swap U and V planes interleaved
        for (; a < v0; a += 2, u0++, v0++) {
            u = data[u0];
            v = data[v0];
            swap[a] = (byte) v;
            swap[a + 1] = (byte) u;
        }

        return swap;
    }
    
    public static Rect centering_rect_in_surface(int preview_width, int preview_height, int surface_width, int surface_height, boolean fill_screen) {
        Rect rec = new Rect(0, 0, surface_width, surface_height);
        int left = 0; 
        int top = 0;
        int bottom;

        int w = surface_width;
        int h = surface_height;

        int macro_h = 110;
        int macro;
        
        int preview_w = preview_width;
        int preview_h = preview_height;

        // A square surface takes the portrait branch.
        boolean is_landscape = (w > h);

        if (is_landscape) {

            if (fill_screen) {
                float mstretch_screen = 1.1f;
                // Fill mode scales the preview to the surface height and widens it by another 10
                // percent. A 1280x720 preview on 1920x1080 becomes 2112 wide, so left is -96,
                // which is clamped to 0 and the rectangle covers the full width.
                preview_w = (int) (((preview_w * h) * mstretch_screen) / preview_h);
                top = 0;
            } else {
                // Without fill the preview keeps its size and is centred: 1280x720 on 1920x1080
                // gives Rect(320, 180, 1600, 900).
                top = (h - preview_h) / 2;
            }

            left = (w - preview_w) / 2;

        } else {

            if (fill_screen) {
                final float mstretch_screen = 1.1f;
                preview_h = (int) (((preview_h * w) * mstretch_screen) / preview_w);
                left = 0;
            } else {
                left = (w - preview_w) / 2;
            }

            top = (h - preview_h) / 2;
        }

        if (left < 0) {
            left = 0;
        }
        if (top < 0) {
            top = 0;					
        }

        // The bottom margin mirrors the top, and the right margin mirrors the left, so the
        // rectangle stays centred.
        bottom = top;

        // if we have large (on top and bottom) margins we have to do narrowly on top and button
        if (!is_landscape) {

            // In portrait a top margin over 110 is cut to 110 and the excess moves to the bottom,
            // so the height is kept. A 720x1280 preview on 1080x1920 has top 320; it becomes top
            // 110 with a bottom margin of 530, giving Rect(180, 110, 900, 1390).
            macro = top - macro_h;

            if (macro > 0) {
                bottom = top + macro;
                top = macro_h;
            }
        }

        rec = new Rect(left, top, w - left, h - bottom);
        err = 0;

        return rec;
    }

    public static String get_float_from_multi_coeff(int cn_in_mili_part, int mili) {
        String value_str = "";

        if (cn_in_mili_part == 0) {
            return "";
        }

        // Splits mili into whole units and a remainder: with 10, mili 25 gives "2.5", 20 gives
        // "2.0" and 0 gives "0". The remainder is written without padding, a divisor of 1 drops
        // the fraction, and a divisor of 0 returns an empty string.
        int div = mili % cn_in_mili_part;
        int _int = mili / cn_in_mili_part;

        String float_string = "." + div;
        if (cn_in_mili_part == 1) {
            float_string = "";
        }

        value_str = _int + float_string;

        if ((_int == 0) && (div == 0)) {
            value_str = "0";
        }

        return value_str;
    }

    public static String scan_to_first_symbol_from_end(String str, char C1, char C2) {

        String first_parameter_from_end = str;

        if ((str == null)) {
            return first_parameter_from_end;
        }

        int  ind = -1;
        int  len = str.length();
        char ch;
        
        if (len > 0) {
            // Scans backwards, so the text after the last C1 or C2 is returned: "a/b.mp4" with '.'
            // gives "mp4". A string with neither comes back whole, and one that ends in a
            // separator gives an empty string.
            for (int i = len - 1; i >= 0; i--) {
                ch = str.charAt(i);

                if (((ch == C1) || (ch == C2))) {
                    ind = i;
                    break; 
                }
            }
        }

        if (ind != -1) {
            try { 
                first_parameter_from_end = str.substring(ind + 1, len);
            } catch (Exception e) {} 
        }

        return first_parameter_from_end;
    }

    public static String Get_ext_file_name_only(String filename_) {
        
        String ext_name_only = null;

        try { 
            // The slash scan only rules out null input. The extension is taken after the last dot
            // of the whole path, so "/x/clip.mp4" gives ".mp4", and a path without a dot gives a
            // dot plus the whole path.
            String leftFrom_slash_ = scan_to_first_symbol_from_end(filename_, '/', '/');
            if ((leftFrom_slash_ != null)) {
                String extension = scan_to_first_symbol_from_end(filename_, '.', '.');
                ext_name_only = "." + extension;
            }

        } catch (Exception e) {} 

        return ext_name_only;
    }

    public static String Get_file_name_only(String filename_) {
        
        String name_only = null;

        try { 
            String leftFrom_slash_ = scan_to_first_symbol_from_end(filename_, '/', '/');
            if ((leftFrom_slash_ != null)) {
                String extension = scan_to_first_symbol_from_end(filename_, '.', '.');
                String extension_ = "." + extension;
                // split treats its argument as a regular expression, so the leading dot matches
                // any character; for "clip.mp4" the name part is "clip". The part before
                // V.propusk_beetw_time_and_duration, which is also used as a pattern, is then
                // kept.
                String[] str_arr = leftFrom_slash_.split(extension_);
                
                if ((str_arr != null) && (str_arr.length > 0)) {
                    name_only = str_arr[0];
                    String[] str_arr_ = name_only.split(V.propusk_beetw_time_and_duration);
                    if (str_arr_.length > 0) {
                        name_only = str_arr_[0];
                    }
                }
            }

            // Leftover separators and runs of spaces shrink to single spaces, then every space
            // becomes an underscore. Null input ends here with the current time in milliseconds as
            // the name.
            if ((name_only != null)) {
                name_only = name_only.replaceAll(V.propusk_beetw_time_and_duration, " ");
                name_only = name_only.replaceAll("   ", " ");
                name_only = name_only.replaceAll("  ", " ");
                name_only = name_only.replaceAll(" ", "_");
            }
            if ((name_only == null)) {
                name_only = System.currentTimeMillis() + "";
            }
            
        } catch (Exception e) {} 

        return name_only;
    }

    public static void set_look_up_table(byte[] look_up_table, int level) {

        try { 
            // Integer arithmetic sets the black point v to 255 times level/3, divided by 100, with
            // a level/3 of 0 raised to 1: level 30 gives v 25, and the lowest possible v is 2.
            int thousand_ = level / 3;
            if (thousand_ == 0) {
                thousand_ = 1;
            }
            double v = ((255 * thousand_) / 100);
            double M = 255;

            double Lv = Math.log(v);
            double LM = Math.log(M);
            double dif = LM - Lv;
            if (LM <= Lv) {
                LM = Math.log(v + 10);
                dif = LM - Lv;
            }

            double d;
            for (int ii = 0; ii <= 255; ii++) {
                d = ii;
                if (d < v)  {
                    d = v;
                }
                if (d > M)  {
                    d = M;
                }
                // Inputs at or below v map to 0 and 255 maps to 255, with a logarithmic curve in
                // between. For v 25, input 80 gives (ln 80 - ln 25) * 255 / (ln 255 - ln 25),
                // about 127.7, stored as 127. Levels of 300 or more push v to 255 or beyond, and
                // the whole table becomes 0.
                int int_val = (int) ((Math.log(d) - Lv) * M / dif);
                if (int_val < 0) {
                    int_val = 0;
                }
                if (int_val > 255) {
                    int_val = 255;
                }
                // Stored as signed bytes, so entries above 127 read back negative unless masked
                // with 0xFF. The array needs at least 256 entries.
                look_up_table[ii] = (byte) int_val;

            }

        } catch (Exception e) {} 
    }

}
