/*
 * Holds an axis-aligned box with inclusive edges, stores left and right as short, and measures its
 * overlap area with another box.
 */
package unnamed;

import multime.MultiME;

final class Rect {
	
	short left;
	int top;
	short right;
	int bottom;

	static {
		MultiME.classLoaded("aj");
	}

	Rect() {
	}


	Rect(Rect r) {
		left = r.left;
		top = r.top;
		right = r.right;
		bottom = r.bottom;
	}


	Rect(int left, int top, int width, int height) {
		this.left = (short) left;
		this.top = top;
		// Edges are inclusive: left 10 with width 5 gives right 14, and getWidth returns 14 - 10 +
		// 1 = 5.
		this.right = (short) (this.left + width - 1);
		this.bottom = this.top + height - 1;
	}


	final void setBounds(int left, int top, int width, int height) {
		this.left = (short) left;
		this.top = top;
		this.right = (short) (this.left + width - 1);
		this.bottom = this.top + height - 1;
	}


	final void setHeight(int h) {
		this.bottom = this.top + h - 1;
	}


	final int getWidth() {
		return this.right - this.left + 1;
	}


	final int getHeight() {
		return this.bottom - this.top + 1;
	}


	/**
	 * The overlap runs from the larger left and top to the smaller right and bottom. (0,0)-(9,9)
	 * against (5,5)-(14,14) gives 5 by 5, so 25; no overlap gives 0.
	 */
	final int intersectionArea(Component c) {
		short rleft = left >= c.left ? left : c.left;
		int rtop = top >= c.top ? top : c.top;
		int rw = right <= c.right ? right - rleft + 1 : c.right - rleft + 1;
		int rh = bottom <= c.bottom ? bottom - rtop + 1 : c.bottom - rtop + 1;
		if (rw > 0 && rh > 0)
			return rw * rh;
		return 0;
	}


	final int intersectionArea(Rect r) {
		short rleft = left >= r.left ? left : r.left;
		int rtop = top >= r.top ? top : r.top;
		int rw = right <= r.right ? right - rleft + 1 : r.right - rleft + 1;
		int rh = bottom <= r.bottom ? bottom - rtop + 1 : r.bottom - rtop + 1;
		if (rw > 0 && rh > 0)
			return rw * rh;
		return 0;
	}

	
	public static void staticClinitSuperClone() { MultiME.classLoaded("aj"); }
	public static void staticSuperCleaningRoutine() {}

}
