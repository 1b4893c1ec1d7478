/*
 * Lays out and draws a scrollable list of timed chat messages, newest first, each with a "time
 * ago" label, word-wrapped text runs, link spans and a sender avatar. addMessage turns markup into
 * positioned TextRun and LinkSpan objects, inserts the item by timestamp and trims the list to a
 * maximum. The shown window runs from firstVisible to lastVisible, with scrollOffset pixels of the
 * first item hidden above the top; updateVisibleEnd and updateVisibleStart keep it consistent
 * after inserts and selection moves. paint refreshes labels when a minute has passed, draws the
 * window, and wakes the run loop to ask the host for a repaint after an avatar first loads. The
 * layout sizes are static, so they are shared by all instances and set by each constructor.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.projectgoth.Roshan.MainCanvas;
import com.projectgoth.Roshan.MarkupTokenizer;
import com.projectgoth.Roshan.Resources;

import multime.MultiME;

public class MessageListView extends Thread {
	/**
	 * ItemInfo entries ordered by timestamp, newest at index 0.
	 */
	private Vector messages = new Vector();
	/**
	 * Index of the selected message, -1 while nothing is selected.
	 */
	public int selectedMessage = 0;
	/**
	 * Index into the selected message's links.
	 */
	private int selectedLink = 0;
	/**
	 * Both window bounds stay -1 until the first message arrives.
	 */
	private int firstVisible = -1;
	private int lastVisible = -1;
	/**
	 * Pixels of the firstVisible item scrolled above the top edge; paint starts drawing that far
	 * above the content area.
	 */
	private int scrollOffset = 0;
	public static int viewWidth;
	public static int viewHeight;
	private static int lineHeight;
	private static int textWidth;
	private static int leftMargin;
	/**
	 * Reset by relayoutAll; compared by isLayoutStale.
	 */
	private long lastLayoutTime = System.currentTimeMillis();
	static String minuteLabel;
	static String hourLabel;
	static String dayOldLabel;
	static String dayLabel;
	public static Font textFont;
	public static Font linkFont;
	private MainCanvas host;
	/**
	 * Avatar images by key; imageCacheKeys below lists the same keys, least recently used first.
	 */
	public Hashtable imageCache;
	public Vector imageCacheKeys;

	static {
		MultiME.classLoaded("cu");
		// Leaves a 2 pixel border on each side, matching the clip that paint sets.
		viewWidth = MainCanvas.screenWidth - 4;
		viewHeight = MainCanvas.screenHeight - MainCanvas.headerHeight - 4;
		minuteLabel = Resources.getString(188);
		hourLabel = Resources.getString(142);
		dayOldLabel = Resources.getString(337);
		dayLabel = Resources.getString(89);
		textFont = MainCanvas.textItem.getFont();
		// The same font link runs are drawn with.
		linkFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_SMALL);
	}

	public MessageListView(MainCanvas host) {
		this.host = host;
		this.selectedMessage = -1;
		this.selectedLink = 0;
		this.scrollOffset = 0;
		// Text sits right of an avatar column; with avatarSize 16 and viewWidth 172 the text is
		// 144 pixels wide and starts at x 26.
		lineHeight = MainCanvas.fontHeight + 6;
		textWidth = viewWidth - 12 - MainCanvas.avatarSize;
		leftMargin = 10 + MainCanvas.avatarSize;
		this.messages = new Vector();
		this.imageCache = new Hashtable();
		this.imageCacheKeys = new Vector();
	}

	/**
	 * Casting to long before multiplying keeps large second counts from overflowing int.
	 */
	public static long millisSince(int seconds) {
		return System.currentTimeMillis() - (long)seconds * 1000;
	}

	/**
	 * Picks a unit from elapsed seconds: under 60 shows "< 1" minute, under 3600 whole minutes,
	 * under 86400 whole hours, under 172800 a fixed one-day label, and beyond that whole days;
	 * 7500 s gives 7500 / 3600 = 2 hours.
	 */
	public String formatTimeAgo(long time) {
		int unit = 0;
		long now = System.currentTimeMillis();
		long elapsedMillis = now - time;
		int elapsed = (int) (elapsedMillis / 1000);
		int amount = 0;
		// A timestamp at or after the current time is shown as under one minute.
		if (elapsed > 0) {
			if (elapsed < 60) {
				amount = 1;
				unit = 0;
			} else if (elapsed < 3600) {
				amount = elapsed / 60;
				unit = 1;
			} else if (elapsed < 86400) {
				amount = elapsed / 3600;
				unit = 2;
			} else if (elapsed < 172800) {
				amount = elapsed / 86400;
				unit = 3;
			} else {
				amount = elapsed / 86400;
				unit = 4;
			}
		} else {
			amount = 1;
			unit = 0;
		}

		if (unit == 0) {
			return Resources.format(Resources.getString(188), "< 1");
		} else {
			String text;
			if (unit == 1) {
				text = String.valueOf(amount);
				text = Resources.format(Resources.getString(188), text);
				return text;
			} else if (unit == 2) {
				text = String.valueOf(amount);
				text = Resources.format(Resources.getString(142), text);
				return text;
			} else if (unit == 3) {
				return dayOldLabel;
			} else if (unit == 4) {
				text = String.valueOf(amount);
				text = Resources.format(Resources.getString(89), text);
				return text;
			} else {
				return "-";
			}
		}
	}

	/**
	 * True once more than 60 s have passed since the last relayoutAll or since construction.
	 */
	private boolean isLayoutStale() {
		return System.currentTimeMillis() - this.lastLayoutTime > 60000L;
	}

	/**
	 * Only the length of the first visible item's label is compared, so a new label of the same
	 * length counts as unchanged; needs firstVisible to be a valid index whenever messages is
	 * non-empty.
	 */
	private boolean isTimeLabelChanged(String oldLabel) {
		if (this.messages.size() > 0) {
			ItemInfo item = (ItemInfo)this.messages.elementAt(this.firstVisible);
			String label = item.timeLabel;
			return oldLabel.length() != label.length();
		} else {
			return false;
		}
	}

	/**
	 * Reflows every message's runs: a run that fits in the rest of the line follows the previous
	 * one after a space, else it starts one lineHeight below the previous run; the height is then
	 * taken from the first and last run's y, at least 8 + avatarSize.
	 */
	private void recomputeLineWidths() {
		for (int i = 0; i < this.messages.size(); ++i) {
			ItemInfo item = (ItemInfo) this.messages.elementAt(i);
			Vector runs = item.runs;
			int lineWidth = 0;

			for (int j = 0; j < runs.size(); ++j) {
				TextRun run;
				// lineWidth adds each run's width plus one space, and resets when a run opens a
				// new line.
				if (textFont.stringWidth((run = (TextRun) runs.elementAt(j)).text) > textWidth - lineWidth) {
					lineWidth = 0;
					run.x = leftMargin + textFont.stringWidth(" ");
					run.y = ((TextRun) runs.elementAt(j - 1)).y + lineHeight;
				} else {
					run.x = leftMargin + lineWidth + textFont.stringWidth(" ");
					if (j > 0) {
						run.y = ((TextRun) runs.elementAt(j - 1)).y;
					}
				}

				lineWidth += textFont.stringWidth(run.text + " ");
			}

			int textHeight = ((TextRun) runs.elementAt(runs.size() - 1)).y
					- ((TextRun) runs.elementAt(0)).y;
			if (8 + textHeight + lineHeight > 8 + MainCanvas.avatarSize) {
				item.height = 8 + textHeight + lineHeight;
			} else {
				item.height = 8 + MainCanvas.avatarSize;
			}
		}

	}

	/**
	 * Builds the item's runs: kind 3 for the label, 1 for plain words and 2 for words inside a
	 * link, each with x and a y relative to the item's top, then inserts the item, updates the
	 * window and trims the list.
	 */
	public void addMessage(int secondsAgo, byte type, String sender, String body) {
		boolean inLink = false;
		ItemInfo item = new ItemInfo(sender, secondsAgo, type);
		item.timestamp = millisSince(secondsAgo);
		// y starts 4 pixels below the item's top, and x at the text column.
		int x = leftMargin;
		int y = 4;
		int tokenIndex = 0;
		Vector tokens = MarkupTokenizer.tokenize(body);
		Vector runs = new Vector();
		Vector links = new Vector();
		LinkSpan link = null;
		String href = null;
		String pending = this.formatTimeAgo(item.timestamp) + ":";
		int lineWidth = 0;

		TextRun run;
		// The first run holds the "time ago:" label; the message text follows on the same line
		for (item.timeLabel = pending, run = new TextRun(3, pending), run.y = y, run.x = x, runs
				.addElement(run), lineWidth += textFont.stringWidth(pending), x += lineWidth, pending = ""; tokenIndex < tokens.size(); ++tokenIndex) {
			String token = tokens.elementAt(tokenIndex).toString();
			// An opening anchor tag starts link mode; the following text runs are given kind 2.
			if (token.startsWith("<a")) {
				inLink = true;
				Vector attributes = HtmlParser.parse(token);

				for (int i = 0; i < attributes.size(); ++i) {
					String attribute = (String) attributes.elementAt(i);
					if (attribute.toLowerCase().startsWith("href=")) {
						// Drops the "href=" prefix and the surrounding quotes: for href="go",
						// substring(6, 8) yields go.
						href = attribute.substring(6, attribute.length() - 1);
					}
				}

				// start is the index of the next run to be added; end is fixed when the closing
				// tag arrives.
				link = new LinkSpan(runs.size(), runs.size());
				link.href = href;
			} else if (token.equals("</a>")) {
				// The span covers every run added since the opening tag.
				link.end = runs.size() - 1;
				links.addElement(link);
				link = null;
				href = null;
				inLink = false;
			} else {
				// Splits the trimmed text at each single space; two spaces in a row give an empty
				// word.
				String text = token.trim();
				Vector words = new Vector();
				int start = 0;

				while (true) {
					int space;
					if ((space = text.indexOf(" ", start)) > 0) {
						words.addElement(text.substring(start, space));
					} else if (space == -1) {
						words.addElement(text.substring(start, text.length()));
						break;
					}

					start = space + 1;
				}

				for (int wordIndex = 0; wordIndex < words.size(); ++wordIndex) {
					int wordWidth = textFont.stringWidth(words.elementAt(wordIndex).toString());
					// The word and a space fit in the rest of the line, so it joins the pending
					// text without starting a new run.
					if (lineWidth > 0 && wordWidth + textFont.stringWidth(" ") <= textWidth - lineWidth) {
						if (x == lineWidth + leftMargin) {
							pending = pending.concat(words.elementAt(wordIndex).toString());
						} else {
							pending = pending.concat(" " + words.elementAt(wordIndex).toString());
						}

						lineWidth += textFont.stringWidth(" ") + wordWidth + textFont.stringWidth(" ");
						x += textFont.stringWidth(" ");
					} else if (lineWidth == 0 && textFont.stringWidth(words
							.elementAt(wordIndex).toString()) <= textWidth) {
						// On an empty line a word no wider than the text column starts the pending
						// text.
						pending = words.elementAt(wordIndex).toString();
						lineWidth += wordWidth;
					} else if (textFont.stringWidth(words.elementAt(wordIndex)
									.toString()) > textWidth) {
						// A word wider than a line is broken into pieces that fit
						String part = words.elementAt(wordIndex).toString();

						do {
							int count = 0;
							int pendingWidth = textFont.stringWidth(pending);

							// Grows count while the next prefix still fits, either after the
							// pending text on a partly used line or alone on an empty line.
							while (part.length() >= count + 1
									&& (lineWidth > 0 && pendingWidth
											+ textFont.stringWidth(" "
													+ part.substring(0, count + 1)) <= textWidth
											- lineWidth
									|| lineWidth == 0 && textFont.stringWidth(part
											.substring(0, count + 1)) <= textWidth)) {
								++count;
							}

							TextRun piece;
							// On a partly used line the piece carries the pending text in front of
							// it, so that text is not emitted twice.
							if (lineWidth > 0) {
								x += textFont.stringWidth(" ");
								piece = new TextRun(inLink ? 2 : 1, pending + " "
										+ part.substring(0, count));
							} else {
								piece = new TextRun(inLink ? 2 : 1, part
										.substring(0, count));
							}

							piece.x = x;
							piece.y = y;
							runs.addElement(piece);
							pending = "";
							part = part.substring(count, part.length());
							x = leftMargin;
							lineWidth = 0;
							y += lineHeight;
						} while (textFont.stringWidth(part) > textWidth
								- lineWidth);

						// Whatever is left once it fits on a line becomes the pending text of the
						// fresh line.
						pending = part;
						lineWidth = textFont.stringWidth(part);
					} else {
						TextRun lineRun;
						// The word does not fit, so the pending line is emitted as a run, except
						// for a token's first word, and the word opens the next line.
						if (wordIndex != 0) {
							lineRun = new TextRun(inLink ? 2 : 1, pending);
							lineRun.x = x;
							lineRun.y = y;
							runs.addElement(lineRun);
						}

						pending = words.elementAt(wordIndex).toString();
						y += lineHeight;
						x = leftMargin;
						lineWidth = textFont.stringWidth(pending);
					}

					// The token's last word flushes the pending text, so a token never shares a
					// run with the next token or tag.
					if (pending != null && pending.length() > 0
							&& wordIndex == words.size() - 1) {
						TextRun lineRun;
						if (inLink) {
							lineRun = new TextRun(2, pending);
						} else {
							lineRun = new TextRun(1, pending);
						}

						lineRun.x = x;
						lineRun.y = y;
						runs.addElement(lineRun);
						pending = "";
						x = leftMargin + lineWidth;
					}
				}
			}
		}

		item.runs = runs;
		item.links = links;
		// y is now the last line's offset, from which the height is taken.
		setItemHeight(item, y);

		// Messages are kept newest first
		int i;
		// Scans for the first older message and inserts in front of it, keeping the list newest
		// first.
		if (this.messages.size() != 0) {
			for (i = 0; i < this.messages.size(); ++i) {
				if (item.timestamp > ((ItemInfo) this.messages
						.elementAt(i)).timestamp) {
					// Landing above the first visible item shifts every later index, so a
					// selectedMessage other than -1 moves with it. When scrollOffset is smaller
					// than the new height, the else branch leaves it unchanged, since
					// height - (height - s) = s.
					if (item.timestamp > ((ItemInfo) this.messages
							.elementAt(this.firstVisible)).timestamp) {
						this.messages.insertElementAt(item, i);
						if (this.selectedMessage != -1) {
							++this.selectedMessage;
						}
						if (this.scrollOffset >= item.height) {
							this.scrollOffset -= item.height;
						} else {
							int remaining = item.height - this.scrollOffset;
							this.scrollOffset = item.height - remaining;
						}
					} else {
						this.messages.insertElementAt(item, i);
					}
					break;
				}

				// No older message exists, so the new one goes to the end.
				if (i == this.messages.size() - 1) {
					this.messages.addElement(item);
					break;
				}
			}
		} else {
			// The first message makes the window exactly that item.
			this.messages.addElement(item);
			this.scrollOffset = 0;
			this.firstVisible = 0;
			this.lastVisible = 0;
		}

		// Inserting can change which item is last in view.
		this.updateVisibleEnd();
		if (this.isLayoutStale()) {
			this.relayoutAll();
		}

		// Limit is MainCanvas.maxMessages when positive, else 10; one item over the limit is
		// handled per call.
		i = 10;
		if (MainCanvas.maxMessages > 0) {
			i = MainCanvas.maxMessages;
		}

		if (this.messages.size() > i) {
			// Keeps the selection off the oldest item before the list is shortened.
			if (this.selectedMessage == this.messages.size() - 1) {
				--this.selectedMessage;
				this.selectedLink = 0;
			}

			// When the oldest item is the last one in view, the window is anchored to end at the
			// selection and nothing is removed in this call; otherwise the oldest item is removed.
			if (this.lastVisible == this.messages.size() - 1) {
				this.lastVisible = this.selectedMessage;
				this.updateVisibleStart();
			} else {
				this.messages
						.removeElementAt(this.messages.size() - 1);
			}
		}

	}

	/**
	 * Walks down from firstVisible and stops at the first item whose bottom reaches viewHeight.
	 * With viewHeight 200, scrollOffset 10 and three 80 pixel items the checks give 70, 150, then
	 * 230, so lastVisible is 2; if none reach it, the list's last item is used.
	 */
	private void updateVisibleEnd() {
		int height = 0;

		for (int i = this.firstVisible; i < this.messages.size(); ++i) {
			if (((ItemInfo) this.messages.elementAt(i)).height
					- this.scrollOffset + height >= viewHeight) {
				this.lastVisible = i;
				break;
			}

			height += ((ItemInfo) this.messages.elementAt(i)).height;
			if (i == this.messages.size() - 1) {
				this.lastVisible = i;
				break;
			}
		}

	}

	/**
	 * Walks up from lastVisible until the items fill the view, then sets scrollOffset to the
	 * overflow so lastVisible's bottom meets the bottom edge. With viewHeight 200 and 80 pixel
	 * items the sums are 80, 160, then 240, giving firstVisible two above with offset 40; if all
	 * fit, the window starts at 0 with no offset.
	 */
	private void updateVisibleStart() {
		int height = 0;

		for (int i = this.lastVisible; i >= 0; --i) {
			if (((ItemInfo) this.messages.elementAt(i)).height + height >= viewHeight) {
				this.scrollOffset = height
						+ ((ItemInfo) this.messages
								.elementAt(i)).height - viewHeight;
				this.firstVisible = i;
				break;
			}

			height += ((ItemInfo) this.messages.elementAt(i)).height;
			if (i == 0) {
				this.scrollOffset = 0;
				this.firstVisible = i;
				break;
			}
		}

	}

	/**
	 * An item's height from its last line's y. For two lines y ends at 24, giving height 24 + 20 + 4
	 * = 48; the minimum is 8 + avatarSize.
	 */
	private void setItemHeight(ItemInfo item, int y) {
		if (y + lineHeight + 8 > 8 + MainCanvas.avatarSize) {
			item.height = y + lineHeight + 4;
		} else {
			item.height = 8 + MainCanvas.avatarSize;
		}
	}

	/**
	 * Refreshes time labels, re-flowing the first line only for messages whose label text changed
	 * (every line when the first no longer fits), then restarts the 60 s staleness timer.
	 */
	private void relayoutAll() {
		for (int i = 0; i < this.messages.size(); ++i) {
			ItemInfo item = (ItemInfo) this.messages.elementAt(i);
			Vector runs = item.runs;
			String label;
			// The label keeps the ":" that addMessage gave it.
			if (!(label = this.formatTimeAgo(item.timestamp).concat(":")).equals(item.timeLabel)) {
				// Label width plus one space, plus the widths of the other runs on the label's
				// line without their spaces.
				int firstLineWidth = textFont.stringWidth(label)
						+ textFont.stringWidth(" ");
				item.timeLabel = label;
				((TextRun) runs.elementAt(0)).text = item.timeLabel;
				// The first line's runs share the label's y.
				int y = ((TextRun) runs.elementAt(0)).y;

				for (int index = 1; index < runs.size(); ++index) {
					TextRun firstLineRun;
					if ((firstLineRun = (TextRun) runs.elementAt(index)).y != y) {
						break;
					}

					firstLineWidth += textFont.stringWidth(firstLineRun.text);
				}

				int x = leftMargin;
				TextRun run;
				if (firstLineWidth > textWidth) {
					// Every run after the label is placed again, a run that does not fit opening
					// the next line.
					int lineWidth = textFont.stringWidth(label) + textFont.stringWidth(" ");

					for (int j = 1; j < runs.size(); ++j) {
						run = (TextRun) runs.elementAt(j);
						if (textFont.stringWidth(run.text) + lineWidth > textWidth) {
							lineWidth = 0;
							y += lineHeight;
						}

						run.x = x + lineWidth;
						run.y = y;
						lineWidth += textFont.stringWidth(run.text) + textFont.stringWidth(" ");
					}

					setItemHeight(item, y);
				} else {
					// The first line still fits, so only its runs are shifted sideways, each
					// followed by a space; later lines keep their positions.
					for (int j = 0; j < runs.size(); ++j) {
						run = (TextRun) runs.elementAt(j);
						if (run.y != y) {
							break;
						}

						run.x = x;
						x += textFont.stringWidth(run.text);
						x += textFont.stringWidth(" ");
					}
				}
			}
		}

		// Heights may have changed, so the window's end is found again.
		this.updateVisibleEnd();
		this.lastLayoutTime = System.currentTimeMillis();
	}

	/**
	 * True only when the item is wholly in view: strictly inside the window, the first item only
	 * when nothing is scrolled off, the last only when the window's total height minus
	 * scrollOffset fits in contentHeight - 4.
	 */
	private boolean isItemVisible(int index) {
		if (this.messages.size() > 0) {
			if (index == -1) {
				return false;
			}

			if (index > this.firstVisible && index < this.lastVisible) {
				return true;
			}

			if (index == this.firstVisible && this.scrollOffset == 0) {
				return true;
			}

			if (index == this.lastVisible) {
				int visibleHeight = -this.scrollOffset;

				for (int i = this.firstVisible; i <= this.lastVisible; ++i) {
					visibleHeight += ((ItemInfo) this.messages.elementAt(i)).height;
				}

				if (visibleHeight > MainCanvas.contentHeight - 4) {
					return false;
				}

				return true;
			}
		}

		return false;
	}

	/**
	 * Returns true when the selection or the scroll position changed.
	 */
	public boolean selectNext() {
		if (this.messages.size() > 0) {
			// The first press selects the newest message and scrolls back to the top.
			if (this.selectedMessage == -1) {
				this.scrollOffset = 0;
				this.firstVisible = 0;
				this.selectedMessage = 0;
				this.selectedLink = 0;
				this.updateVisibleEnd();
				return true;
			} else if (this.isItemVisible(this.selectedMessage)) {
				// Steps through the message's links before moving to the next message.
				if (this.selectedLink < ((ItemInfo) this.messages
						.elementAt(this.selectedMessage)).links.size() - 1) {
					++this.selectedLink;
					return true;
				} else if (this.selectedMessage == this.messages.size() - 1) {
					return false;
				} else {
					++this.selectedMessage;
					this.selectedLink = 0;
					if (!this.isItemVisible(this.selectedMessage)) {
						// The newly selected message is brought in at the bottom of the view.
						this.lastVisible = this.selectedMessage;
						this.updateVisibleStart();
					}

					return true;
				}
			} else {
				// A selection out of view is scrolled back into view without being moved.
				this.lastVisible = this.selectedMessage;
				this.updateVisibleStart();
				return true;
			}
		} else {
			return false;
		}
	}

	/**
	 * Mirrors selectNext, but does nothing while no message is selected.
	 */
	public boolean selectPrevious() {
		if (this.messages.size() > 0 && this.selectedMessage != -1) {
			if (this.isItemVisible(this.selectedMessage)) {
				if (this.selectedLink > 0) {
					--this.selectedLink;
					return true;
				} else if (this.selectedMessage == 0) {
					return false;
				} else {
					--this.selectedMessage;
					// Starts on the last link of the message above, so stepping back walks its
					// links in reverse.
					this.selectedLink = ((ItemInfo) this.messages
							.elementAt(this.selectedMessage)).links.size() - 1;
					if (!this.isItemVisible(this.selectedMessage)) {
						// A message above the view is placed at the top with no offset.
						this.firstVisible = this.selectedMessage;
						this.scrollOffset = 0;
						this.updateVisibleEnd();
					}

					return true;
				}
			} else {
				this.lastVisible = this.selectedMessage;
				this.updateVisibleStart();
				return true;
			}
		} else {
			return false;
		}
	}

	/**
	 * Needs a valid message and link selection; locks the same Vector that paint holds while
	 * drawing.
	 */
	public String getSelectedHref() {
		synchronized (this.messages) {
			return ((LinkSpan) ((ItemInfo) this.messages
					.elementAt(this.selectedMessage)).links
					.elementAt(this.selectedLink)).href;
		}
	}

	/**
	 * Holds the messages lock while drawing so that getSelectedHref cannot run in the middle of a
	 * paint.
	 */
	public void paint(Graphics graphics) {
		synchronized (this.messages) {
			boolean imageLoaded = false;
			// firstVisible >= 0 means at least one message has been added.
			if (this.isLayoutStale() && this.firstVisible >= 0) {
				String oldLabel = ((ItemInfo) this.messages
						.elementAt(this.firstVisible)).timeLabel;
				this.relayoutAll();
				if (this.isTimeLabelChanged(oldLabel)) {
					this.recomputeLineWidths();
				}
			}

			Resources.drawPanelBackground(graphics, 0, MainCanvas.headerHeight, 2, MainCanvas.screenWidth, MainCanvas.contentHeight);
			// Clipping to the inner area cuts off the part of the first item scrolled above the
			// top.
			graphics.setClip(2, MainCanvas.headerHeight + 2, MainCanvas.screenWidth - 4, MainCanvas.contentHeight - 4);
			int totalHeight = 0;
			int left = 2;
			// Run y values are relative to their item's top, so each item is drawn at top plus
			// those offsets.
			int top = MainCanvas.headerHeight + 2 - this.scrollOffset;
			if (this.messages.size() > 0) {
				for (int i = this.firstVisible; i <= this.lastVisible; ++i) {
					ItemInfo item = (ItemInfo) this.messages
							.elementAt(i);
					Vector runs = item.runs;

					// After one avatar has loaded from storage, avatars are skipped for the
					// remaining items in this paint; the repaint triggered at the end draws the
					// cached one and lets the next one load.
					if (!imageLoaded && this.drawMessageImage(graphics, item.name,
							left + 4, top + 4)) {
						imageLoaded = true;
					}

					for (int j = 0; j < runs.size(); ++j) {
						TextRun run = (TextRun) runs.elementAt(j);
						// Kind 1 is plain text, 2 is link text, 3 is the time label, each drawn in
						// its own colour.
						switch (run.kind) {
						case 1:
							graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
							graphics.setColor(Resources.getColor(108));
							graphics.drawString(run.text, run.x, top
									+ run.y, Graphics.TOP | Graphics.LEFT);
							break;
						case 2:
							graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_SMALL));
							graphics.setColor(Resources.getColor(109));
							LinkSpan span;
							// Highlight the runs of the selected link
							if (i == this.selectedMessage
									&& j >= (span = (LinkSpan) item.links
											.elementAt(this.selectedLink)).start
									&& j <= span.end) {
								graphics.setColor(Resources.getColor(111));
								graphics.fillRect(run.x, top + run.y,
										textFont.stringWidth(run.text),
										lineHeight);
								graphics.setColor(Resources.getColor(110));
							}

							graphics.drawString(run.text, run.x, top
									+ run.y, Graphics.TOP | Graphics.LEFT);
							break;
						case 3:
							graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
							graphics.setColor(Resources.getColor(107));
							graphics.drawString(run.text, run.x, top
									+ run.y, Graphics.TOP | Graphics.LEFT);
						}
					}

					// The dotted line marks the item's bottom edge, with short solid ticks at the
					// left and right borders.
					totalHeight += item.height;
					top += item.height;
					graphics.setStrokeStyle(Graphics.DOTTED);
					graphics.setColor(Resources.getColor(125));
					graphics.drawLine(left, top - 1, MainCanvas.screenWidth - 4, top - 1);
					graphics.setStrokeStyle(Graphics.SOLID);
					graphics.setColor(Resources.getColor(124));
					graphics.drawLine(left, top - 2, left, top);
					graphics.drawLine(MainCanvas.screenWidth - 2 - 1, top - 2, MainCanvas.screenWidth - 2 - 1,
							top);
				}

				// Shown when any part of the list is hidden above the view.
				if (this.firstVisible != 0
						|| this.firstVisible == 0 && this.scrollOffset != 0) {
					Resources.drawUpArrow(graphics, MainCanvas.screenWidth - 2 - 12, MainCanvas.headerHeight + 2);
				}

				// Shown when later items exist or the last item runs past the bottom.
				if (this.lastVisible < this.messages.size() - 1
						|| this.lastVisible == this.messages.size() - 1
						&& totalHeight - this.scrollOffset > viewHeight) {
					Resources.drawDownArrow(graphics, MainCanvas.screenWidth - 2 - 12, MainCanvas.screenHeight - 2 - 12);
				}
			} else {
				// With no messages, a placeholder string is drawn instead of the list.
				graphics.setColor(Resources.getColor(48));
				graphics.drawString(Resources.getString(211), 4, MainCanvas.headerHeight + 2
						- this.scrollOffset, Graphics.TOP | Graphics.LEFT);
			}

			Resources.drawPanelBorder(graphics, 0, MainCanvas.headerHeight, 2, MainCanvas.screenWidth, MainCanvas.contentHeight);
			// Wake the thread that triggers a repaint once a new image was loaded
			if (imageLoaded) {
				// notify must be called while holding this object's monitor, the same one run
				// waits on.
				synchronized (this) {
					try {
						this.notify();
					} catch (Exception e) {
					}
				}
			}

		}
	}

	/**
	 * Returns true when loadImage gave an image. Only non-null images are cached, so a missing
	 * one is loaded again on every paint.
	 */
	public boolean drawMessageImage(Graphics graphics, String name, int x,
			int y) {
		boolean loaded = false;
		Image image;
		// Without a sender name or with avatars turned off, a fixed image is drawn centred in the
		// avatar box.
		if (name != null && this.host.settings.showAvatars) {
			String key = MainCanvas.imageKey(name);
			if (!this.imageCache.containsKey(key)) {
				image = MainCanvas.loadImage(key, true);
				loaded = true;
			} else {
				image = (Image) this.imageCache.get(key);
			}

			if (image != null) {
				// A fresh image is added to the cache; a cached one is marked as the most recently
				// used.
				this.cacheImage(key, image, loaded);
				graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
			} else {
				// The host is asked to fetch the missing avatar; nothing is drawn in its place
				// meanwhile.
				this.host.requestImage(name, -1, false);
			}
		} else {
			image = Resources.getImage(132);
			int drawX = x + MainCanvas.avatarSize / 2 - image.getWidth() / 2;
			int drawY = y + MainCanvas.avatarSize / 2 - image.getHeight() / 2;
			graphics.drawImage(image, drawX, drawY, Graphics.TOP | Graphics.LEFT);
		}

		return loaded && image != null;
	}

	// Keeps at most 15 images, dropping the least recently used one
	public void cacheImage(String key, Image image, boolean isNew) {
		int i = 0;
		// An existing key is moved to the end of the list, which makes it the most recently used.
		if (!isNew) {
			for (i = 0; i < this.imageCacheKeys.size(); ++i) {
				if (this.imageCacheKeys.elementAt(i).toString()
						.equals(key)) {
					this.imageCacheKeys.removeElementAt(i);
					this.imageCacheKeys.addElement(key);
					break;
				}
			}

		} else {
			// The key at the front is the least recently used, so it is removed from both the list
			// and the table.
			if (this.imageCacheKeys.size() >= 15) {
				this.imageCache.remove(this.imageCacheKeys.elementAt(0)
						.toString());
				this.imageCacheKeys.removeElementAt(0);
			}

			this.imageCache.put(key, image);
			this.imageCacheKeys.addElement(key);
		}
	}

	/**
	 * Waits for paint to signal, pauses 100 ms, then asks the host to refresh; exceptions are
	 * ignored and the loop goes on.
	 */
	public void run() {
		while (true) {
			try {
				synchronized (this) {
					this.wait();
				}

				Thread.sleep(100L);
				this.host.refresh(Integer.MAX_VALUE);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Repeats the static initializer's work.
	 */
	public static void staticClinitSuperClone() {
		multime.MultiME.classLoaded("cu");
		viewWidth = MainCanvas.screenWidth - 4;
		viewHeight = MainCanvas.screenHeight - MainCanvas.headerHeight - 4;
		minuteLabel = Resources.getString(188);
		hourLabel = Resources.getString(142);
		dayOldLabel = Resources.getString(337);
		dayLabel = Resources.getString(89);
		textFont = MainCanvas.textItem.getFont();
		linkFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_SMALL);
	}

	/**
	 * Resets the layout sizes and labels; the fonts keep their values.
	 */
	public static void staticSuperCleaningRoutine() {
		viewWidth = 0;
		viewHeight = 0;
		lineHeight = 0;
		textWidth = 0;
		leftMargin = 0;
		minuteLabel = null;
		hourLabel = null;
		dayOldLabel = null;
		dayLabel = null;
	}
}
