/*
 * Shows a selectable list either as a drop-down under a ListBox on the page or, in popup mode, as
 * a full-view list with a title band and a fixed action code. Both constructors fill items and
 * call layout, which sets the bounds, visibleRows, topIndex and, for long lists, the scroll bar.
 * showMenu or showSelectMenu then sets the soft keys and makes this the active popup. After that,
 * paint draws from topIndex, and the key, drag and press handlers move selectedIndex and topIndex.
 * handleCommand runs soft key commands; Select (0x75) acts on selectedIndex by popupAction, or
 * writes the choice back to the ListBox, and then closes.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

final class OptionMenu extends Screen {

	/**
	 * Command id that the 0x7F case puts back on the left soft key. showMenu sets it to 124, while
	 * showSelectMenu leaves it at 0.
	 */
	private int menuCommand  = 0;
	private ListBox listBox = null;
	/**
	 * Index of the first drawn item; layout and every scroll path clamp it to 0 through
	 * items.length - visibleRows.
	 */
	private int topIndex = 0;
	private int visibleRows = 1;
	private int selectedIndex = 0;
	/**
	 * Created by layout only when items exceed visibleRows, so short lists have none and
	 * handleDrag returns false for them.
	 */
	private ScrollBar scrollBar = null;
	private boolean popupMode = false;
	private String title = "BROWSER";
	private int popupAction = 0;
	private String[] items = null;
	private BitmapFont textMetrics = null;

	/**
	 * When menuFont is null, item rows are measured and drawn with the bitmap textMetrics instead.
	 */
	private static Font menuFont;
	private static Font titleFont;

	/**
	 * Caller-supplied context for popup actions: read as a String by action 0x1E and as a
	 * ButtonElement by action 0x04.
	 */
	Object payload = null;

	static {
		MultiME.classLoaded("ai");
		menuFont = ScreenMetrics.menuFont;
		titleFont = ScreenMetrics.titleFont;
	}


	OptionMenu(ListBox listBox) {
		this.listBox = listBox;
		// Copied so that Select can tell whether the choice changed before writing it back to the
		// list box.
		this.selectedIndex = this.listBox.selectedIndex;
		this.items = new String[this.listBox.items.size()];
		this.listBox.items.copyInto(this.items);
		this.textMetrics = this.listBox.fontMetrics;

		// Converts the list box's page position to canvas position by subtracting the scroll and
		// the canvas origin. top is then raised by one text line, and layout clamps both.
		left = (short) (this.listBox.left - this.listBox.page.getScrollX() - THJava.app.getPageCanvas().originX);
		top = (this.listBox.top - this.listBox.page.getScrollY() - THJava.app.getPageCanvas().originY) - this.listBox.fontMetrics.getHeight();
		if (THJava.app.getPageCanvas().layoutMode == 2)
			top += THJava.app.getPageCanvas().toolbarHeight + 1;

		layout();
	}


	OptionMenu(String[] items, String title, int selected, int popupAction) {
		this.selectedIndex = selected;
		popupMode = true;
		this.items = items;
		this.popupAction = popupAction;
		this.title = title;

		// Popup mode measures rows with the popup bitmap font, so it is loaded before layout runs.
		PageCommandReader.loadPopupFont();
		this.textMetrics = PageCommandReader.popupFont;
		
		layout();
	}


	final void showMenu() {
		// Only one OptionMenu can be the active popup; a call while one is shown does nothing.
		if (UiState.activePopup instanceof OptionMenu) {
			return;
		}

		menuCommand = 124;

		prepareShow();

		// An empty list has nothing to act on, so the left soft key offers Set Folder (126)
		// instead of the Menu (124) submenu.
		if (items.length > 0) {
			MenuHolder.softKeys.setCommand("Menu", 124, 0);
			MenuHolder.softKeys.setCommand("Cancel", 2, 1);
		} else {
			MenuHolder.softKeys.setCommand("Set Folder", 126, 0);
			MenuHolder.softKeys.setCommand("Cancel", 2, 1);
		}

		THJava.beginOverlay();

		UiState.popupVisible = true;
		if (THJava.touchMode || THJava.pointerMode)
			THJava.app.getPageCanvas().resetInput();

		// Registered as the active popup after the soft keys and overlay are set up, then the
		// canvas repaints.
		UiState.activePopup = this;
		THJava.app.getPageCanvas().repaint();
	}


	final void showSelectMenu() {
		if (UiState.activePopup instanceof OptionMenu) {
			return;
		}

		prepareShow();

		MenuHolder.softKeys.setCommand("Select", 117, 0);
		MenuHolder.softKeys.setCommand("Cancel", 2, 1);

		THJava.beginOverlay();

		UiState.popupVisible = true;
		if (THJava.touchMode || THJava.pointerMode)
			THJava.app.getPageCanvas().resetInput();

		UiState.activePopup = this;
		THJava.app.getPageCanvas().repaint();
	}


	final void paint(Graphics g) {
		int w = getWidth();
		int h = getHeight();

		// In popup mode top is the title band height, so the title gradient spans 0 to top and the
		// body gradient runs from top to the bottom of the view.
		if (popupMode) {
			// draw title rectangle
			MenuHolder.drawGradient(g, 0, 0, w + 5, top, 0x148FC2, 0xD6E4F2, 0, 0, 0, 0, 0);

			// draw body rectangle
			MenuHolder.drawGradient(g, 0, top, w + 5, THJava.app.getPageCanvas().getViewHeight() - top, 0xF0B62B, 0xFFFFFF, 0, 0, 0, 0, 0);
			g.setColor(0xFFFFFF);

			// draw logo
			int xPos = 5;
			if (AppStorage.logo != null) {
				g.drawImage(AppStorage.logo, 5, 0, Graphics.TOP | Graphics.LEFT);
				xPos = 5 + (AppStorage.logo.getWidth() + 2);
			}

			// draw title
			if (menuFont != null) {
				g.setFont(titleFont);
				g.drawString(title, xPos, 2, Graphics.TOP | Graphics.LEFT);
			}
			else {
				PageCommandReader.headerFont.drawString(g, title, xPos, PageCommandReader.headerFont.getBaseline() + 2);
			}
			g.setColor(0x000000);
		}
		else {
			// draw shadow, background and border
			g.setColor(0x8FB58B);
			// A 3 pixel shadow is drawn along the right and bottom edges before the white box and
			// its border.
			g.fillRect(left + w, top + 3, 3, h - 2);
			g.fillRect(left + 3, top + h, w, 3);
			g.setColor(0xFFFFFF);
			g.fillRect(left, top, w, h);
			g.setColor(0x000000);
			g.drawRect(left, top, w, h);
		}

		int scrollBarWidth = 0;
		int count = items.length;
		// A 6 pixel column is kept for the scroll bar only when not all items fit. The list clip
		// below excludes that column, so rows and the highlight stay out of it.
		if (visibleRows < count)
			scrollBarWidth = 6;

		// save context
		int oldClipX = g.getClipX();
		int oldClipY = g.getClipY();
		int oldClipW = g.getClipWidth();
		int oldClipH = g.getClipHeight();

		// clip to the list area
		g.setClip(left, top, w - scrollBarWidth, h);

		int itemHeight = 0;
		int dotsWidth = 0;

		if (menuFont != null) {
			itemHeight = menuFont.getHeight();
			dotsWidth = menuFont.stringWidth("...");
		}
		else {
			itemHeight = textMetrics.getHeight();
			dotsWidth = textMetrics.stringWidth(TextUtil.ellipsis);
		}
		int x = left + 1;
		int y = top + 1;

		Font oldFont = g.getFont();
		g.setFont(menuFont);

		for (int i = topIndex; i < count; ++i) {
			String item = items[i];
			// Null items are skipped without advancing y, so they take no row.
			if (item == null) {
				continue;
			}

			if (selectedIndex == i) {
				// highlight current item
				g.setColor(0x0F49D4);
				g.fillRect(x, y, w - scrollBarWidth, itemHeight);
				g.setColor(0xFFFFFF);
			}

			if (menuFont != null) {
				// truncate too long items
				item = TextUtil.fit(item, w - scrollBarWidth, menuFont, dotsWidth);

				// draw item
				g.drawString(item, x + 1, y, Graphics.TOP | Graphics.LEFT);
			}
			else {
				item = TextUtil.fitBitmap(item, w - scrollBarWidth, textMetrics, dotsWidth);

				// draw item
				textMetrics.drawString(g, item, x + 1, y + textMetrics.getBaseline());
			}
			y += itemHeight;

			if (selectedIndex == i)
				g.setColor(0x000000);

			// Stops after the first row that reaches past the bottom edge; the clip trims that
			// row.
			if (y > top + h)
				break;
		}

		if (visibleRows < count) {
			g.setClip(left + w - scrollBarWidth - 1, top, 7, h + 1);

			// Thumb size and position are proportional: h 100, visibleRows 5, count 20 and
			// topIndex 10 give a 25 pixel thumb starting 50 pixels down.
			int thumbHeight = h * visibleRows / count;
			int thumbTop = h * topIndex / count;
			scrollBar.setThumbBounds(left + w - scrollBarWidth, top + thumbTop + 1, scrollBarWidth - 1, thumbHeight);

			scrollBar.draw(g, 0, 0);
		}

		g.setFont(oldFont);

		// restore clipping
		g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);

	}


	private void layout() {
		int menuWidth = 0;
		int menuHeight = 0;
		if (popupMode) {
			// Popup mode fills the view. The list starts below a title band one row plus one pixel
			// tall, or as tall as the logo if that is taller.
			left = 5;
			if (menuFont != null)
				top = menuFont.getHeight() + 1;
			else
				top = Metrics.lineHeight + 1;
			if (AppStorage.logo != null && AppStorage.logo.getHeight() > top)
				top = AppStorage.logo.getHeight();

			menuWidth = THJava.app.getPageCanvas().getViewWidth() - 5;
			menuHeight = ScreenMetrics.height - Metrics.lineHeight - 1;
		}
		else {
			// compute rect of menu
			if (top < Metrics.lineHeight)
				top = Metrics.lineHeight;

			// Together with the top clamp above, keeps the drop-down at least one line from the
			// top and 5 pixels from the left.
			if (left < 5)
				left = 5;

			if (menuFont != null)
				menuHeight = items.length * menuFont.getHeight() + 5;
			else
				menuHeight = items.length * textMetrics.getHeight() + 5;

			menuWidth = listBox.getWidth();
			int limit = ScreenMetrics.height - Metrics.lineHeight - 5;
			// Height is capped, and the box is moved up to stay above the bottom limit. For
			// example, screen height 320 and line height 20 give limit 295 and cap 275. 30 rows of
			// 15 give 455, which is capped to 275, and top 100 then moves to 20.
			if (menuHeight > limit - Metrics.lineHeight)
				menuHeight = limit - Metrics.lineHeight;
			if (top + menuHeight > limit)
				top = limit - menuHeight;

			// Width starts as the list box width less its height, then grows to fit the widest
			// item plus 6 pixels.
			menuWidth -= listBox.getHeight();
			for (int j = 0; j < items.length; j++) {
				byte[] itemBytes = BitmapFont.encode(items[j]);
				int itemWidth = listBox.fontMetrics.bytesWidth(itemBytes) + 6;
				if (itemWidth > menuWidth) {
					menuWidth = itemWidth;
				}
			}
			// Width is capped at the view width less 10. A box that would pass that limit is
			// shifted left to end 5 pixels from the view's right edge.
			limit = THJava.app.getPageCanvas().getViewWidth() - 10;
			if (menuWidth > limit)
				menuWidth = limit;
			if (left + menuWidth > limit)
				left = (short) (THJava.app.getPageCanvas().getViewWidth() - 5 - menuWidth);
		}

		setWidth(menuWidth);
		setHeight(menuHeight);

		// calc number of rows and top index
		if (menuFont != null)
			visibleRows = (menuHeight - 2) / menuFont.getHeight();
		else
			visibleRows = (menuHeight - 2) / textMetrics.getHeight();

		// Starting one row above the selection keeps the previous item visible. topIndex is then
		// clamped so the last page is full and not negative; selectedIndex 0 gives -1, then 0.
		topIndex = selectedIndex - 1;
		if (topIndex + visibleRows > items.length)
			topIndex = items.length - visibleRows;

		if (topIndex < 0)
			topIndex = 0;

		if (visibleRows < items.length)
			scrollBar = new ScrollBar(left + getWidth() - 6, top + 1, 7, getHeight() - 1);
	}


	final void handleCommand(int command) {
		switch (command) {
		// Without the file API, this and Set Folder return early and the menu stays open.
		case 0x7D:
			// "Delete"
			if (!THJava.fileApiAvailable)
				return;

			if (items.length > 0) {
				BackgroundJob job = new BackgroundJob(4, (byte) 0);

				// AppStorage.entries holds two elements per item with the path second, so item 3
				// reads element 7.
				BackgroundJob.setPath(AppStorage.entries.elementAt((selectedIndex << 1) + 1).toString());

				BackgroundJob.targetIndex = selectedIndex;

				job.start();
			}
			// The popup closes even when the list was empty and no job started.
			UiState.popupVisible = false;
			close();
			break;

		case 0x7E:
			// "Set Folder"
			if (!THJava.fileApiAvailable)
				return;

			UiState.popupVisible = false;
			close();

			// Browsing starts from the saved page folder with choosingFolder set, which the 0x14
			// popup action checks.
			BackgroundJob.choosingFolder = true;
			BackgroundJob.setPath(AppStorage.savedPageFolder);
			BackgroundJob.browse((byte) 0);
			break;

		// Reached by the submenu's Cancel (127): restores this menu's soft keys and removes the
		// submenu. activePopup is cleared while the soft keys change, then set back to this menu.
		case 0x7F:
			// cancel
			UiState.activePopup = null;
			MenuHolder.softKeys.setCommand("Menu", menuCommand, 0);
			MenuHolder.softKeys.setCommand("Cancel", 2, 1);
			UiState.activePopup = this;
			MenuHolder.setMenu(null);

			THJava.updateOverlay();
			break;

		case 0x02:
			// "Cancel"
			UiState.popupVisible = false;
			close();
			break;

		case 0x7C: {
			// "Menu"
			CommandMenu menu = new CommandMenu(3, 0, ScreenMetrics.width, false);
			// The submenu's soft keys are Select 101 and Cancel 127, so cancelling returns to the
			// 0x7F case above.
			menu.addItem(117, "Select", 0, null);
			menu.addItem(125, "Delete", 1, null);
			menu.addItem(126, "Set Folder", 2, null);
			UiState.activePopup = null;
			MenuHolder.softKeys.setCommand("Select", 101, 0);
			MenuHolder.softKeys.setCommand("Cancel", 127, 1);
			UiState.activePopup = this;
			MenuHolder.setMenu(menu);
			break;
		}

		case 0x75:
			if (popupMode) {
				switch (popupAction) {
				case 0x13:
					// A break inside these branches only leaves the inner switch, so, as on every
					// 0x75 path, the popup still closes at the end.
					if (selectedIndex == 0) {
						new MenuAction(0, this);

					} else if (selectedIndex == 1) {
						// license agreement
						if (THJava.fileApiAvailable && THJava.fullScreen)
							THJava.app.leaveFullScreen();
						// Indexes 1 to 3 leave full screen when the file API is present and full
						// screen is on, then request a fixed page and show the page canvas.
						THJava.sendRequest(NetworkTask.urlTag("http://portal.example/license-agreement.html"));
						UiState.show(THJava.app.getPageCanvas());
						break;

					} else if (selectedIndex == 2) {
						// FAQ
						if (THJava.fileApiAvailable && THJava.fullScreen)
							THJava.app.leaveFullScreen();
						THJava.sendRequest(NetworkTask.urlTag("http://portal.example/faq.html"));
						UiState.show(THJava.app.getPageCanvas());
						break;

					} else if (selectedIndex == 3) {
						// Support
						if (THJava.fileApiAvailable && THJava.fullScreen)
							THJava.app.leaveFullScreen();
						THJava.sendRequest(NetworkTask.urlTag("http://portal.example/support.html"));
						UiState.show(THJava.app.getPageCanvas());
						break;
					} else if (selectedIndex == 4) {
						new MenuAction(1, this);
					}
					break;

				case 0x1E:
					if (payload != null) {
						Bookmarks.open((String) payload, selectedIndex == 1);
					}
					break;

				case 0x04:
					if (payload != null) {
						int width = 0;
						int height = 0;
						ButtonElement button = (ButtonElement) payload;
						// Index 1 sends both canvas dimensions, 2 only the width and 3 only the
						// height; any other index leaves both at 0.
						if (selectedIndex == 1) {
							width = THJava.app.getPageCanvas().getWidth();
							height = THJava.app.getPageCanvas().getHeight();

						} else if (selectedIndex == 2) {
							width = THJava.app.getPageCanvas().getWidth();

						} else if (selectedIndex == 3) {
							height = THJava.app.getPageCanvas().getHeight();
						}

						String request = button.buildRequest();
						// Rewrites the button's "<mc,...>\r\n" request into "<mp,...,w,h>\r\n".
						// For example, "<mc,abc>\r\n" becomes ",abc>\r\n", then ",abc", then
						// "<mp,abc,320,240>\r\n".
						request = request.substring(request.indexOf("<mc,") + 3);

						request = new StringBuffer().append("<mp").append(request.substring(0, request.length() - 3)).append(",").append(width)
								.append(",").append(height).append(">\r\n").toString();
						THJava.sendRequest(request);
					}
					break;

				case 0x14:
					if (THJava.fileApiAvailable) {
						BackgroundJob.targetIndex = selectedIndex;

						// Outside the root folder, index 0 acts on the folder: it starts a new job
						// while choosing a folder, otherwise it calls selectFolder. Index 2 starts
						// a reload, and anything else refreshes.
						if (!BackgroundJob.getPath().equals("/") && selectedIndex == 0) {
							if (BackgroundJob.choosingFolder) {
								new BackgroundJob(1, (byte) 0).start();
							} else {
								BackgroundJob.selectFolder();
							}
						} else if (selectedIndex == 2) {
							new ReloadTask(1).start();
						} else {
							BackgroundJob.refresh();
						}
					}
					break;

				case 0x15:
					if (THJava.fileApiAvailable && items.length > 0) {
						BackgroundJob job = new BackgroundJob(2, (byte) 0);

						BackgroundJob.setPath(AppStorage.entries.elementAt((selectedIndex << 1) + 1).toString());

						BackgroundJob.targetIndex = selectedIndex;

						job.start();
					}
					break;

				case 0x16: {
					BackgroundJob job = new BackgroundJob(5, (byte) 1);
					BackgroundJob.targetIndex = selectedIndex;
					BackgroundJob.refresh();
					job.start();
					break;
				}

				case 0x17:
					THJava.quit();
					break;

				default:
					break;
				}

			}
			// we're in a menu, the command was "Select"
			else if (listBox.selectedIndex != selectedIndex) {
				// List mode writes back only a changed selection. With no listener, it marks the
				// network busy and sends the list box request followed by "<dm," for drop-downs or
				// "<lm," and the new index.
				listBox.selectedIndex = (short) selectedIndex;

				if (listBox.listener == null) {
					NetworkTask.busy = true;
					THJava.sendCommand(new StringBuffer().append(listBox.buildRequest()).append(listBox.dropDown ? "<dm," : "<lm,")
							.append(listBox.selectedIndex).append(">\r\n").toString());
				} else {
					listBox.listener.listChanged(listBox, 0);
				}

				listBox.page.beginUpdate();
				listBox.drawItem();
				listBox.page.endUpdate();
			}
			// Every Select closes the popup, whichever action ran.
			UiState.popupVisible = false;
			close();

			break;

		default:
			break;
		}
	}


	final boolean handleKey(int keyCode, boolean quiet) {
		int action = mapKey(keyCode);
		boolean redraw = false;
		boolean moved = false;
		switch (action) {
		case Canvas.UP:
		case Canvas.LEFT:
		case Canvas.KEY_NUM2: {
			moved = true;
			if (selectedIndex > 0) {
				selectedIndex -= 1;
			} else {
				// Moving up from the first item wraps to the last and scrolls so that item sits on
				// the bottom row.
				selectedIndex = items.length - 1;
				topIndex = Math.max(selectedIndex - visibleRows + 1, 0);
			}

			if (selectedIndex < topIndex && topIndex > 0)
				topIndex -= 1;

			redraw = true;
			break;
		}
		case Canvas.RIGHT:
		case Canvas.DOWN:
		case Canvas.KEY_NUM8: {
			moved = true;
			if (selectedIndex < items.length - 1) {
				selectedIndex += 1;
			} else {
				// Moving down from the last item wraps to the first and scrolls back to the top.
				selectedIndex = 0;
				topIndex = 0;
			}

			if (selectedIndex >= topIndex + visibleRows)
				topIndex += 1;

			redraw = true;
			break;
		}
		case Canvas.FIRE:
			handleCommand(0x75);
			return true;
		}
		if (redraw) {
			THJava.redraw();
		}
		// Outside touch mode, a movement key is also passed to the page canvas unless quiet. Every
		// key is consumed, since true is returned.
		if (!THJava.touchMode) {
			if (moved && !quiet) {
				THJava.app.getPageCanvas().forwardKey(keyCode);
			}
		}
		return true;
	}


	final boolean handleDrag(int x, int y) {
		if (scrollBar != null) {
			// dragY 0 means no drag yet; a drag starts only when the touch lands strictly inside
			// the thumb.
			if (dragY == 0) {
				// test whether we're dragging the scrollbar or not
				if (x > scrollBar.left && x < scrollBar.right
						&& y > scrollBar.thumb.top && y < scrollBar.thumb.bottom)
					dragY = y;
			} else {
				int total = items.length;
				// Scrolls only after the finger moves more pixels than one hidden row's share of
				// the box height.
				if (Math.abs(dragY - y) > (bottom - top) / (total - visibleRows)) {
					// Rows are counted in 1/64 steps, and the fraction builds up in dragRemainder.
					// Height 100, 20 items and a 12 pixel move give 153: 2 rows now, with 25/64
					// carried.
					int rows = ((Math.abs(dragY - y) * total) << 6) / (bottom - top);
					dragRemainder += (rows & 63);
					rows = rows >> 6;
					if (dragRemainder > 64) {
						rows += 1;
						dragRemainder -= 64;
					}

					if (y < dragY) {
						topIndex -= rows;
					} else {
						topIndex += rows;
					}

					if ((topIndex + visibleRows) > total)
						topIndex = (short) (total - visibleRows);
					if (topIndex < 0)
						topIndex = 0;

					// The reference point follows the finger, so each step measures only new
					// movement.
					dragY = y;

					// request paint
					THJava.app.getPageCanvas().repaint();
				}
			}
			return true;
		}
		return false;
	}


	final void handlePointerPressed(int x, int y) {
		// test whether the scrollbar got pressed or not
		dragY = 0;
		// Starts by ending any drag in progress. A press in the scroll bar column below the thumb
		// pages down, and one above pages up, each by visibleRows - 1 so one row stays in view. A
		// press on the thumb itself changes nothing.
		if (scrollBar != null && x > scrollBar.left
				&& x < scrollBar.right && y > top && y < bottom) {

			// scroll one page up or down
			int total = items.length;
			if (y > scrollBar.thumb.bottom) {
				topIndex += visibleRows - 1;
			} else if (y < scrollBar.thumb.top) {
				topIndex -= (visibleRows - 1);
			}
			if ((topIndex + visibleRows) > total)
				topIndex = total - visibleRows;
			if (topIndex < 0)
				topIndex = 0;
			return;
		}

		if (contains(x, y)) {
			// calc index of selected menuitem
			int index;

			if (menuFont != null) {
				// Row under the press, counted from topIndex and clamped to the last item.
				index = topIndex + (y - top) / menuFont.getHeight();
			} else {
				index = topIndex + (y - top) / textMetrics.getHeight();
			}
			if (index >= items.length)
				index = items.length - 1;

			// A tap on the row that is already selected acts as Select; otherwise the tap only
			// moves the selection.
			if (selectedIndex == index) {
				handleCommand(0x75);
			} else {
				// update menu selection and redraw
				selectedIndex = index;
				THJava.redraw();
			}
		}
	}

	
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("ai");
		OptionMenu.menuFont = ScreenMetrics.menuFont;
		OptionMenu.titleFont = ScreenMetrics.titleFont;
	}


	/**
	 * Drops the font references; staticClinitSuperClone reads them from ScreenMetrics again.
	 */
	public static void staticSuperCleaningRoutine() {
		OptionMenu.menuFont = null;
		OptionMenu.titleFont = null;
	}

	
}
