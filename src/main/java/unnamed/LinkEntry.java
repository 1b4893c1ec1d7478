package unnamed;

import multime.MultiME;

final class LinkEntry extends Component {
	
	byte[] data;
	boolean highlighted;

	static {
		MultiME.classLoaded("al");
	}


	LinkEntry(int x, int y, byte[] s, PageBox p) {
		init();
		highlighted = false;

		if (s != null) {
			this.data = s;
			left = (short) x;
			bottom = y;

			BitmapFont m = PageCommandReader.linkFont;
			top = (bottom - m.getTextHeight()) + 1;

			setWidth(m.bytesWidth(data));
			setHeight(m.getHeight());
		}

		this.page = p;
	}

	
	final void drawItem() {
		if (UiState.suspended && UiState.suspendedBy != null) {
			return;
		}
		
		BitmapFont m = PageCommandReader.linkFont;
		int x = left - this.page.getScrollX();
		int y = top - this.page.getScrollY();
		PageCommandReader.saveClip();
		try {
			PageCommandReader.graphics.clipRect(x, y - m.overhangTop, getWidth(), getHeight() + m.overhangBottom);

			m.drawBytes(PageCommandReader.graphics, this.data, x, y + m.getBaseline());
			if (kind == 4) {
				// underline link entries
				int rgb = PageCommandReader.graphics.getColor();
				PageCommandReader.graphics.setColor(0xFF00);
				PageCommandReader.graphics.drawLine(x, y + m.getHeight() - 2, x + getWidth(), y
						+ m.getHeight() - 2);
				PageCommandReader.graphics.setColor(rgb);
			}

			// highlight the matched search text
			if (highlighted) {
				int searchIndex = Selection.start;
				int searchOffset = Selection.length;

				String label = BitmapFont.decode(this.data);
				String substring;

				if (label.length() == 0)
					return;

				int dstX = 0;

				if ((substring = label.substring(0, searchIndex)).length() > 0)
					dstX += m.stringWidth(substring);

				// draw background for searchstring
				if ((substring = label.substring(searchIndex, searchIndex
						+ searchOffset)).length() > 0) {
					int width = m.stringWidth(substring);
					int rgb = PageCommandReader.graphics.getColor();

					PageCommandReader.graphics.setColor(0xFFFFFF);
					PageCanvas.fillBackground(x + dstX - 1, y - 1, width + 1,
							m.getHeight() + 1, PageCommandReader.graphics);

					PageCommandReader.graphics.setColor(0xFF9900);
					PageCanvas.fillBackground(x + dstX, y, width, m.getHeight(), PageCommandReader.graphics);


					// draw searchstring in blue
					PageCommandReader.graphics.setColor(255);

					m.drawString(PageCommandReader.graphics, substring, x + dstX, y + m.getBaseline());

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
				while (data[index] != 0)
					index++;
				byte[] payload = new byte[data.length - index - 1];
				System.arraycopy(data, index + 1, payload, 0, payload.length);
				THJava.openLink(payload);
			} else if (kind == 3) {
				// key event
				THJava.app.dispatchKey(0x1F);
			} else {
				if (NetworkTask.busy)
					return true;
				// draw the tapped state
				int x2 = left - this.page.getScrollX();
				int y2 = top - this.page.getScrollY();
				ButtonElement.drawPressed(PageCommandReader.graphics, x2 - 2, y2,
						getWidth() + 2, getHeight() + 1);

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
