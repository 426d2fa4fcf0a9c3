package net.zenlalix.androidcamera;

import android.content.Context;
import android.graphics.Rect;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import net.peltanex.usby2.R;

/**
 * Draws motion areas as red frames (ImageViews) over a camera page's layout. all_rect is where
 * the frame is drawn inside the layout's padding; when it is null (the phone camera's preview
 * fills the whole view) the layout's inner size is used.
 */
public class ShowerMotionClass
{
    RelativeLayout layout;
    Rect all_rect;
    Context mcontext;
    ArrayList<ImageView> views=new ArrayList<ImageView>();

    public ShowerMotionClass(RelativeLayout layout, Rect all_rect, Context context)
    {
        this.layout=layout;
        this.all_rect=all_rect;
        this.mcontext=context;
    }

    /**
     * x, y, w, h are in cells of a grid of cells_width x cells_height cells spread over all_rect.
     * For example cell (8,6) of size 4x3 in a 32x24 grid over Rect(0,0,640,480) is drawn at
     * 160,120 with size 80x60. i is the area's place in its list.
     */
    public void create_imageView(int i, int x, int y, int w, int h, int cells_width, int cells_height)
    {
        Rect r=all_rect;
        if (r==null)
        {
            r=new Rect(0,0,layout.getWidth()-layout.getPaddingLeft()-layout.getPaddingRight(),layout.getHeight()-layout.getPaddingTop()-layout.getPaddingBottom());
        }
        int left=r.left+x*r.width()/cells_width;
        int top=r.top+y*r.height()/cells_height;
        int right=r.left+(x+w)*r.width()/cells_width;
        int bottom=r.top+(y+h)*r.height()/cells_height;

        ImageView v=new ImageView(mcontext);
        v.setBackgroundResource(R.drawable.rect_web_red);
        RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(right-left,bottom-top);
        lp.leftMargin=left;
        lp.topMargin=top;
        layout.addView(v,lp);
        views.add(v);
    }

    /**
     * Removes every frame this object added.
     */
    public void clear()
    {
        for (ImageView v : views)
        {
            layout.removeView(v);
        }
        views.clear();
    }
}
