/*
 * Pinch-zoom and drag-pan state for one camera frame. set_frame_size and set_all_rect must run
 * first, or window computations return early. set_new_coord takes each touch event: two points go
 * through compute_vector and compute_new_window, which step the zoom by fixed amounts, while one
 * point pans through compute_center_only. Results land in new_left/new_top/new_w/new_h/new_zoom
 * under the shared mSync lock, and the caller reports the window it applied through set_window,
 * which later steps start from.
 */
package za.za.core;

import android.graphics.Rect;

public class My_multitouch {
	/**
	 * Lock shared with the object passed to the constructor; a null object makes set_window and
	 * set_new_window throw.
	 */
	Object mSync = null;
	final int MAX_N_ZOOM = 8;
	int cam_index;
	int width_frame_origin, height_frame_origin;
	/**
	 * Holds the last zoom step: 0.15, -0.32 or 0.
	 */
	public float max_scale = -1.0f;
 	int min_avail_width_frame = -1;
	int old_X1, old_X2, old_Y1, old_Y2;
	int X1, X2, Y1, Y2;
	int win_left, win_top, win_width, win_height;
	int new_left_tested, new_top_tested;
	int new_left, new_top, new_w, new_h;
	public float win_zoom = 1;
	float new_zoom = 1;
	public int center_x = 0, center_y = 0;
	/**
	 * A spread change above POROG_MIN_vector (2 px) adds 0.15 to the zoom; a pinch subtracts 0.32.
	 */
	float KVANT_ONE_SCALE  = 0.15f;
	float KVANT_ONE_SCALE_NEGATIVE  = -1 * 0.32f;
	int POROG_MIN_vector = 2;

		boolean change_center_only;
	/**
	 * Pan multiplier: a 10 px finger move right sets center_x to -30.
	 */
	int SPEED_MOVE_CENTER = 3;
	
	int vector_x = 0, vector_y = 0;
	public My_multitouch(Object obj) {
		mSync = obj;
		clear();}
	Rect all_rect = null;
	public void set_all_rect(int cam_index, Rect rect) {
		all_rect = new Rect(rect);
		this.cam_index = cam_index;
	}

	/**
	 * old_X1 of -1 marks no earlier touch, so the next event only records coordinates.
	 */
	public void clear() {	old_X1 = -1; vector_x = 0; vector_y = 0;}
	public void set_new_coord(int x1, int y1, int x2, int y2) {
		this.X1 = x1;
		this.Y1 = y1;
		if (x2 != -1) X2 = x2;
		if (y2 != -1) Y2 = y2;
		// a single touch point (no second coordinate) only moves the center
		change_center_only = (x2 == -1);
		if (change_center_only) compute_center_only();
		else compute_vector();
		this.old_X1 = this.X1;
		this.old_Y1 = this.Y1;
		if (this.X2 != -1) this.old_X2 = this.X2;
		if (this.Y2 != -1) this.old_Y2 = this.Y2;
	}

	public void compute_vector() {
		if (old_X1 == -1) return;
		// Change in finger distance per axis: fingers 100 px apart that are now 110 px apart give
		// +10.
		vector_x = Math.abs(old_X1 - old_X2);
		vector_x = Math.abs(X1 - X2) - vector_x;
		vector_y = Math.abs(old_Y1 - old_Y2);
		vector_y = Math.abs(Y1 - Y2) - vector_y;
		center_x = (X1 + X2) / 2;
		center_y = (Y1 + Y2) / 2;
		compute_new_window();
	}

	public void compute_new_window() {
		// Uses the axis with the larger change. For a 1920-wide frame at zoom 1, a +10 spread
		// gives zoom 1.15 and width 1669, which is passed back as zoom 1920/1669 ≈ 1.150. Zoom at
		// or below 1 resets to the full frame, and width never falls below width/8.
		if (all_rect == null || width_frame_origin == 0) return ;
		int vector_multitouch = vector_y;
		if (Math.abs(vector_x) > Math.abs(vector_y)) {
			vector_multitouch = vector_x;}
		if (Math.abs(vector_multitouch) > POROG_MIN_vector) {
			if (vector_multitouch > 0) max_scale = KVANT_ONE_SCALE;
			else max_scale = KVANT_ONE_SCALE_NEGATIVE;
		} else max_scale = 0;
		float new_win_zoom = win_zoom + max_scale;
		if (new_win_zoom <= 1) set_new_window(0, 0, width_frame_origin, height_frame_origin, 1);
		else {
			int min_width = (int)(width_frame_origin / new_win_zoom);
			if (min_width >= width_frame_origin) {set_new_window(0, 0, width_frame_origin, height_frame_origin, 1);}
			else {
				if (min_width < min_avail_width_frame) min_width = min_avail_width_frame;
 		compute_new_left_top( min_width,  height_frame_origin * min_width / width_frame_origin, (max_scale > 0)?((float)width_frame_origin / min_width):new_win_zoom );
		}}}

	/**
	 * A pinch keeps the current left/top, while a pan shifts them by win_width*(center_x/rect
	 * width), e.g. -30/1000 of 960 moves left by -28. The window is then clamped inside
	 * 0..frame-1; the new_w parameter hides the field.
	 */
	private void compute_new_left_top(int new_w, int new_h, float new_zoom) {
		if (all_rect == null || width_frame_origin == 0) return ; 
		int x = get_rect_width();
		int y = get_rect_height();
		float kx = ((float)center_x) / x;
		float ky = ((float)center_y) / y;
		float deltakx = 0.5f;
		float deltaky = 0.5f;
		if (change_center_only) deltakx = 0;
		if (change_center_only) deltaky = 0;
		
		if (change_center_only) {
			new_left_tested = (int) (win_left + win_width * (kx - deltakx));
			new_top_tested = (int) (win_top + win_height * (ky - deltaky));
		} else {
			new_left_tested = win_left;
			new_top_tested =  win_top;
		}
		check_legal_left_top();
		int new_right = new_left_tested + new_w;
      		if (new_right > (width_frame_origin - 1)) {
      			new_right = width_frame_origin - 1 ;
			new_left_tested = new_right - new_w;
		} 
		int new_bottom = new_top_tested + new_h;
 		if (new_bottom > (height_frame_origin - 1)) {
      		new_bottom = height_frame_origin - 1 ;
			new_top_tested = new_bottom - new_h;
		}
		 check_legal_left_top();
		// Width and height come from the clamped edges, so a window pushed back to 0 can shrink.
		new_w = new_right - new_left_tested;
		new_h = new_bottom - new_top_tested;
			 set_new_window(new_left_tested,  new_top_tested, new_w, new_h, new_zoom);
	}

	public void compute_center_only() {
		// A pan reuses the last computed size and zoom; at zoom 1 it resets to the full frame.
		if (old_X1 == -1) return;
		vector_x = 0; vector_y = 0;
		center_x =  - (X1 - old_X1) * SPEED_MOVE_CENTER ;
		center_y =  - (Y1 - old_Y1) * SPEED_MOVE_CENTER;
		 if (new_zoom == 1) set_new_window(0, 0, width_frame_origin, height_frame_origin, 1);
		 else compute_new_left_top(new_w, new_h, new_zoom);
	}
	public int get_rect_width() {return (all_rect.right - all_rect.left);}
	public int get_rect_height() {return (all_rect.bottom - all_rect.top);}
	private void check_legal_left_top() {
		if (new_left_tested < 0) new_left_tested = 0;
		if (new_top_tested < 0) new_top_tested = 0;
	} 

	public void set_frame_size(int width, int height) {
		width_frame_origin = width;
		height_frame_origin = height;
		// Sets the largest zoom: 1920 / 8 gives a minimum width of 240.
		min_avail_width_frame = width_frame_origin / MAX_N_ZOOM;
	}
	public void set_window(int win_l, int win_t, int width_view, int height_view, float zoom) {
		synchronized (mSync) { 
		this.win_left = win_l;
		this.win_top = win_t;
		this.win_width = width_view;
		this.win_height = height_view;
		this.win_zoom = zoom;
		}
	}
	public void set_new_window(int fac_w_left, int fac_w_top, int fac_w_width, int fac_w_height, float new_zoom) {
		synchronized (mSync) {
		this.new_w = fac_w_width;
		this.new_h = fac_w_height;
		this.new_left = fac_w_left;
		this.new_top = fac_w_top;
		this.new_zoom = new_zoom;
		}
	}
	public boolean check_visible_min_zoom() {
		// True while zoomed in.
		if (new_w >= width_frame_origin) return false;
		return true;
	}
	public boolean check_visible_max_zoom() {
		// True while the width can still shrink.
		if (new_w <= min_avail_width_frame) return false;	
	return true;}

	public void make_zoom_out() {
		// Fakes a spread of 4 px on y, past the 2 px threshold, for a +0.15 step; a larger
		// leftover vector_x still takes precedence.
		vector_y = POROG_MIN_vector * 2;
		compute_new_window();
	}
	public void make_zoom_in() {
		// Fakes -4 px on y for a -0.32 step.
		vector_y = POROG_MIN_vector * (-2);
		compute_new_window();
	}

}
