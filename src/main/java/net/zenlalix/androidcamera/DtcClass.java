package net.zenlalix.androidcamera;

import android.content.Context;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Motion detector over luminance (Y) frames of width x height bytes. The frame is cut into a
 * grid of square cells, summa_matrix_width x summa_matrix_height; a cell has changed when the
 * mean absolute difference of its pixels against the previous frame reaches the threshold of the
 * smartness setting. Changed cells that touch each other (also diagonally) make one area.
 */
public class DtcClass
{
    public static final int MAX_SUPER_REGIONS_TO_VIEW=8;
    /**
     * Cells across the frame width. The cell side is width/CELLS_ACROSS pixels, so 1280x720 gives
     * 40-pixel cells in a 32x18 grid; pixels left over at the right and bottom are not looked at.
     */
    static final int CELLS_ACROSS=32;
    /**
     * Mean absolute luminance difference (0..255) per pixel of a cell that counts as a change,
     * indexed by the smartness list index 0..3 ("0" reacts to any change, "3" ignores the most).
     */
    static final int[] THRESHOLD_BY_SMARTNESS={5,8,12,18};

    /** 1 while the last detected frame had a changed cell, else 0. */
    public int motion_detected=0;
    /** The longest time one invoke_detector took, in ms. */
    public int max_process_frame_ms=0;
    public int summa_matrix_width;
    public int summa_matrix_height;

    final private Object mSync=new Object();
    int width;
    int height;
    int cell_size;
    int period_ms;
    long last_dtc_ms=0;
    int threshold;
    boolean have_prev_frame=false;
    byte[] prev_frame;
    boolean[] changed_cells;
    Runnable callback;

    /**
     * The context is not used by the detector. fps is how many frames a second check_can_dtc lets
     * through; callback runs on the caller's thread after every invoke_detector.
     */
    public DtcClass(Context context, int width, int height, int fps, int smartness, Runnable callback)
    {
        this.width=width;
        this.height=height;
        this.callback=callback;
        period_ms=1000/Math.max(1,fps);
        cell_size=Math.max(1,width/CELLS_ACROSS);
        summa_matrix_width=width/cell_size;
        summa_matrix_height=height/cell_size;
        prev_frame=new byte[width*height];
        changed_cells=new boolean[summa_matrix_width*summa_matrix_height];
        setup_DTC_params(smartness);
    }

    /**
     * True when at least 1000/fps ms have passed since the last detected frame.
     */
    public boolean check_can_dtc()
    {
        return System.currentTimeMillis()-last_dtc_ms>=period_ms;
    }

    /**
     * Index out of the smartness list; values outside 0..3 take the nearest end.
     */
    public void setup_DTC_params(int smartness)
    {
        int i=Math.max(0,Math.min(THRESHOLD_BY_SMARTNESS.length-1,smartness));
        synchronized (mSync)
        {
            threshold=THRESHOLD_BY_SMARTNESS[i];
        }
    }

    /**
     * Compares the first width*height bytes of frame with the previous frame and keeps it for the
     * next one. The first frame after creation finds no motion.
     */
    public void invoke_detector(byte[] frame)
    {
        long start_ms=System.currentTimeMillis();
        last_dtc_ms=start_ms;
        synchronized (mSync)
        {
            boolean any=false;
            int limit=threshold*cell_size*cell_size;
            for (int cy=0; cy<summa_matrix_height; cy++)
            {
                for (int cx=0; cx<summa_matrix_width; cx++)
                {
                    boolean changed=false;
                    if (have_prev_frame)
                    {
                        int sum=0;
                        int row=cy*cell_size*width+cx*cell_size;
                        for (int y=0; y<cell_size; y++, row+=width)
                        {
                            for (int k=row; k<row+cell_size; k++)
                            {
                                sum+=Math.abs((frame[k]&0xFF)-(prev_frame[k]&0xFF));
                            }
                        }
                        changed=(sum>=limit);
                    }
                    changed_cells[cy*summa_matrix_width+cx]=changed;
                    if (changed) any=true;
                }
            }
            System.arraycopy(frame,0,prev_frame,0,width*height);
            have_prev_frame=true;
            motion_detected=any ? 1:0;
        }
        int ms=(int)(System.currentTimeMillis()-start_ms);
        if (ms>max_process_frame_ms) max_process_frame_ms=ms;
        if (callback!=null) callback.run();
    }

    /**
     * The bounding rectangles, in cells, of the groups of changed cells of the last detected
     * frame, largest first, at most max of them. Edges are inclusive: a single cell (3,2) gives
     * Rect(3,2,3,2).
     */
    public ArrayList<Rect> generate_list_of_super_areas_gabarit(int max)
    {
        ArrayList<Rect> list=new ArrayList<Rect>();
        synchronized (mSync)
        {
            if (changed_cells==null) return list;
            int mw=summa_matrix_width;
            int n=changed_cells.length;
            boolean[] seen=new boolean[n];
            int[] stack=new int[n];
            for (int c=0; c<n; c++)
            {
                if ((!changed_cells[c])||(seen[c])) continue;
                Rect r=new Rect(c%mw,c/mw,c%mw,c/mw);
                int top_of_stack=0;
                stack[top_of_stack++]=c;
                seen[c]=true;
                while (top_of_stack>0)
                {
                    int cur=stack[--top_of_stack];
                    int x=cur%mw;
                    int y=cur/mw;
                    r.union(x,y);
                    for (int ny=Math.max(0,y-1); ny<=Math.min(summa_matrix_height-1,y+1); ny++)
                    {
                        for (int nx=Math.max(0,x-1); nx<=Math.min(mw-1,x+1); nx++)
                        {
                            int k=ny*mw+nx;
                            if ((changed_cells[k])&&(!seen[k]))
                            {
                                seen[k]=true;
                                stack[top_of_stack++]=k;
                            }
                        }
                    }
                }
                list.add(r);
            }
        }
        Collections.sort(list,new Comparator<Rect>()
        {
            @Override
            public int compare(Rect a, Rect b)
            {
                return area(b)-area(a);
            }
        });
        while (list.size()>max) list.remove(list.size()-1);
        return list;
    }

    private static int area(Rect r)
    {
        return (r.right-r.left+1)*(r.bottom-r.top+1);
    }

    /**
     * Drops the frame buffers; motion_detected becomes 0. The object is not used after this.
     */
    public void Free_detector()
    {
        synchronized (mSync)
        {
            prev_frame=null;
            changed_cells=null;
            have_prev_frame=false;
            motion_detected=0;
        }
    }
}
