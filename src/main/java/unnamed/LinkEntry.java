/*
 * Holds one run of page text drawn in the link font, placed from a baseline and sized from its
 * bytes. drawItem paints it offset by the page scroll, underlines kind 4 entries, and overlays the
 * current search match when highlighted is set. handleTap acts only on taps inside its bounds, and
 * acts by kind. Kind 4 opens the bytes after a zero separator as a link, and kind 3 dispatches a
 * key. Any other kind sends the entry's request unless a network task is already busy.
 */
package unnamed;

import multime.MultiME;

final class LinkEntry extends Component {
	
	/**
	 * For kind 4, handleTap expects a zero byte here, with the link payload after it.
	 */
	byte[] data;
	boolean highlighted;

	static {
		MultiME.classLoaded("al");
	}


	LinkEntry(int x, int y, byte[] text, PageBox page) {
		init();
		highlighted = false;

		if (text != null) {
			this.data = text;
			left = (short) x;
			bottom = y;

			BitmapFont font = PageCommandReader.linkFont;
			// The given y is the bottom row, so top is counted back inclusively: y 100 with text
			// height 12 gives top 89, rows 89 through 100.
			top = (bottom - font.getTextHeight()) + 1;

			setWidth(font.bytesWidth(data));
			setHeight(font.getHeight());
		}

		this.page = page;
	}

	
	final void drawItem() {
		if (UiState.suspended && UiState.suspendedBy != null) {
			return;
		}
		
		BitmapFont font = PageCommandReader.linkFont;
		int x = left - this.page.getScrollX();
		int y = top - this.page.getScrollY();
		PageCommandReader.saveClip();
		try {
			// The clip is widened above and below by the font overhangs so glyph parts outside the
			// line box still show. restoreClip in finally puts the old clip back, even on the
			// early return below.
			PageCommandReader.graphics.clipRect(x, y - font.overhangTop, getWidth(), getHeight() + font.overhangBottom);

			font.drawBytes(PageCommandReader.graphics, this.data, x, y + font.getBaseline());
			if (kind == 4) {
				// underline link entries
				int rgb = PageCommandReader.graphics.getColor();
				PageCommandReader.graphics.setColor(0xFF00);
				PageCommandReader.graphics.drawLine(x, y + font.getHeight() - 2, x + getWidth(), y
						+ font.getHeight() - 2);
				PageCommandReader.graphics.setColor(rgb);
			}

			// highlight the matched search text
			if (highlighted) {
				int searchIndex = Selection.start;
				int searchLength = Selection.length;

				String label = BitmapFont.decode(this.data);
				String substring;

				if (label.length() == 0)
					return;

				int matchX = 0;

				// Selection.start and Selection.length index into the decoded label. Out-of-range
				// values throw in substring, and the catch below then skips the highlight.
				if ((substring = label.substring(0, searchIndex)).length() > 0)
					matchX += font.stringWidth(substring);

				// draw background for searchstring
				if ((substring = label.substring(searchIndex, searchIndex
						+ searchLength)).length() > 0) {
					int width = font.stringWidth(substring);
					int rgb = PageCommandReader.graphics.getColor();

					PageCommandReader.graphics.setColor(0xFFFFFF);
					// A white box one pixel larger than the match is filled first, and the orange
					// fill then goes on top, leaving a one pixel frame.
					PageCanvas.fillBackground(x + matchX - 1, y - 1, width + 1,
							font.getHeight() + 1, PageCommandReader.graphics);

					PageCommandReader.graphics.setColor(0xFF9900);
					PageCanvas.fillBackground(x + matchX, y, width, font.getHeight(), PageCommandReader.graphics);


					// draw searchstring in blue
					PageCommandReader.graphics.setColor(0x0000FF);

					font.drawString(PageCommandReader.graphics, substring, x + matchX, y + font.getBaseline());

					PageCommandReader.graphics.setColor(rgb);

				}
			}
		} catch (Exception exc) {
		} finally {
			PageCommandReader.restoreClip();
		}
	}


	final boolean handleTap(int x, int y) {
		// check if hit on the this entry
		if (contains(x, y)) {
			if (kind == 4) {
				// select link
				int index = 0;
				// Finds the zero separator: with data {'a','b',0,'x','y'}, index ends at 2 and the
				// payload is the 2 bytes {'x','y'}.
				while (data[index] != 0)
					index++;
				byte[] payload = new byte[data.length - index - 1];
				System.arraycopy(data, index + 1, payload, 0, payload.length);
				THJava.openLink(payload);
			} else if (kind == 3) {
				// key event
				THJava.app.dispatchKey(0x1F);
			} else {
				// A tap while busy is still consumed by returning true, but sends nothing.
				if (NetworkTask.busy)
					return true;
				// draw the tapped state
				int screenX = left - this.page.getScrollX();
				int screenY = top - this.page.getScrollY();
				ButtonElement.drawPressed(PageCommandReader.graphics, screenX - 2, screenY,
						getWidth() + 2, getHeight() + 1);

				// Set before sending, so taps on entries that check busy do nothing while it stays
				// set.
				NetworkTask.busy = true;
				THJava.sendRequest(buildRequest());
			}
			return true;

		}
		return false;
	}
	

	public static void staticClinitSuperClone() { MultiME.classLoaded("al"); }
	public static void staticSuperCleaningRoutine() {}
	
}
