/*
 * Turns a stream of numbered binary commands into a PageModel of boxes, text, links, images, form
 * controls and colours, and can also build a local start page without any stream. A caller first
 * hands the stream to read(), which wraps it in the shared CommandStream and resets the progress
 * counters, then calls finishRead(), which loops over one-byte opcodes, decodes their varint and
 * length-prefixed arguments, and adds elements to currentPage under whichever box is current. Most
 * state is static and shared with the canvas and app classes: the current and cached pages, the
 * three bitmap font styles, the font and favourite rebuild flags, and the view bounds. navigate()
 * puts the start page in place of the current page and sets flags that the next page-start and
 * page-info commands consume.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

import multime.FakeDisplay;
import multime.MultiME;

/**
 * Apart from the per-pass flags and counters, every member is static, so all instances share one
 * stream, one pair of pages and one set of styles; each constructor call replaces the shared
 * storage.
 */
final class PageCommandReader {
	/**
	 * Shared history, favourites, feeds and key-value entries; written by the page-info,
	 * favourite, feed-status and feed-link commands and read by computePageHeight.
	 */
	public static AppStorage storage = null;
	/**
	 * Page being filled by finishRead or built by navigate; command 1 and navigate replace it, and
	 * the drawing commands dereference it without a null check.
	 */
	public static PageModel currentPage = null;
	/**
	 * Page that was showing when navigate opened the start page; command 1 and the replacing
	 * branch of command 3 drop it.
	 */
	public static PageModel cachedPage = null;

	/**
	 * Root box position plus canvas offset, and viewport size, captured by updateViewBounds when
	 * navigate caches the outgoing page.
	 */
	static int viewX = 0;
	static int viewY = 0;
	static int viewWidth = 0;
	static int viewHeight = 0;

    /**
     * Set when a page starts (command 1 or navigate); turns on progress reporting and the
     * low-memory check after each command.
     */
    public boolean loading = false;
	/**
	 * Set when a command ends the pass by sending a request or failing to store font data; read()
	 * then keeps bytesRead instead of zeroing it, and finishRead clears the flag on entry.
	 */
	public boolean aborted = false;
	/** True while an answer is stored that must not change the screen (a page being saved). */
	public boolean background = false;
    
    public static Graphics graphics = null;
    /**
     * 1 when BitmapFont reports support for the app, else 0; passed as the last argument to every
     * BitmapFont built here.
     */
    private static int supportsAlpha;
    
    /**
     * Style picked by the latest text-size command 19; initStyles starts it at small and navigate
     * sets medium.
     */
    public static BitmapFont activeStyle = null;    
    public static BitmapFont smallStyle = null;
    public static BitmapFont mediumStyle = null;
    public static BitmapFont largeStyle = null;
    public static BitmapFont linkFont = null;
    public static BitmapFont headerFont = null;
    public static BitmapFont popupFont = null;

    /**
     * Pixel sizes of the small, medium and large styles at indexes 0, 1 and 2, loaded by
     * initStyles and resetState; styleFor and initStyles index it directly.
     */
    public static int[] styleSizes = null;

    /**
     * One stream for all instances: a second read() call replaces the stream under any pass still
     * running.
     */
    private static CommandStream commandStream = null;
    /**
     * Count returned by finishRead and used for the progress ratio; this class only zeroes and
     * reads it.
     */
    static long bytesRead = 0L;
    /**
     * Value of bytesRead at the last progress update; the next update waits until bytesRead is
     * reportInterval past it.
     */
    long reportedBytes = 0L;
    /**
     * Bytes between progress updates; command 1 sets it to a fiftieth of the expected size, so the
     * bar moves about every two percent, and a page under 50 bytes gives 0, which updates after
     * every command.
     */
    private int reportInterval = 1;
    private static String latestVersion = null;
    public static String pendingUrl = null;
    private static String latestVersionUrl = null;
    /**
     * Set by command 69 after a favourite is stored; command 3 then saves favourites and clears
     * it.
     */
    private static boolean needsPageRebuild = false;
    /**
     * Set by command 2 when font data arrives or the font state changes; command 3 then rebuilds
     * the styles and clears it.
     */
    private static boolean needsFontRebuild = false;
    public static String defaultUrl = "";
    /**
     * Colour commands seen since the page started, reset by command 1 and navigate; the second
     * colour becomes pageBackground.
     */
    private static int paletteCount = 0;
    public static int pageBackground = 0xFFFFFF;
    /**
     * Estimated bytes per decoded pixel from computeBytesPerPixel, used to size an image before
     * deciding whether to decode it.
     */
    private int bytesPerPixel = 0;
    
    /**
     * 0 until enough commands arrive to show a first partial render, 1 after that, and 2 once the
     * first image command has flushed; each step up flushes pending output unless a load is
     * already pending.
     */
    int parseStage = 0;

    /**
     * URL of the page last replaced; navigate puts it on the start page and command 2 sends it
     * back when storing font data fails.
     */
    private static String currentUrl = null;
    /**
     * Page style saved by navigate; when non-zero, the next root box of command 28 switches the
     * canvas to mode 2 and clears it.
     */
    static byte pendingMode = 0;
    /**
     * Total heap size at construction, refreshed whenever an image estimate reaches it; an image
     * whose estimate is at or above it is kept undecoded.
     */
    private static long memoryBaseline = 0L;

    /**
     * Tab passed to the last navigate call, later handed to AlertScreen.show by command 3.
     */
    public static byte navigationType = 2;
    /**
     * URL offered for download, set by command 30 or by the version check in command 37.
     */
    static String downloadUrl = null;

    /**
     * MIDlet-Version property; command 37 parses it as one major digit, a separator, then minor
     * digits up to the next dot.
     */
    static String appVersion = null;

    static
    {
        // Same values as staticClinitSuperClone sets for these fields.
        MultiME.classLoaded("bj");
        supportsAlpha = BitmapFont.isSupported(THJava.app) ? 1 : 0;
        appVersion = THJava.app.getAppProperty("MIDlet-Version");
    }
	
    /**
     * Creates new shared storage, the styles when the current protocol state is supported, and the
     * pixel estimate; memoryBaseline is sampled last, after those allocations.
     */
    public PageCommandReader()
    {
    	storage = new AppStorage();
        if (THJava.isSupported(ProtocolState.state)) {
            PageCommandReader.initStyles();
        }
        // A canvas without a back buffer triggers a full app reset before the display depth is
        // read.
        if (THJava.app.getPageCanvas().getBuffer() == null) {
            THJava.resetApp();
        }
        bytesPerPixel = computeBytesPerPixel();
    	memoryBaseline = Runtime.getRuntime().totalMemory();
    }
    
    /**
     * Needs the styles built by initStyles or ensureStyles, since getStyle may return null before
     * that.
     */
    static int getStyleHeight(int styleId) {
        return PageCommandReader.getStyle(styleId).getLineHeight();
    }
	    
    /**
     * 0 selects small, 1 medium, and any other value, negative ones included, large.
     */
    static BitmapFont getStyle(int styleId) {
        if (styleId == 0)
        {
        	return PageCommandReader.smallStyle;
        }
        else if (styleId == 1)
        {
			return PageCommandReader.mediumStyle;
        }
        else
        {
			return PageCommandReader.largeStyle;
        }
    }

    /** The style of a text size (command 19): large from the large size on, medium at the medium size. */
    static BitmapFont styleFor(int size) {
        // Example with sizes {8, 12, 16}: 20 and 16 give large, 12 gives medium, and 14 falls
        // through to small because only an exact match selects medium.
        if (size >= PageCommandReader.styleSizes[2]) {
            return PageCommandReader.largeStyle;
        } else if (size == PageCommandReader.styleSizes[1]) {
            return PageCommandReader.mediumStyle;
        }
        return PageCommandReader.smallStyle;
    }

    /**
     * saveClip and restoreClip act on this Graphics, so it must be set before either runs.
     */
    public static void setGraphics(Graphics g) {
    	PageCommandReader.graphics = g;
    }

	public static void closeCommandStream()
	{
		// Any close failure is ignored so the reset below still gets a chance to run.
		try {
    		PageCommandReader.commandStream.close();
 		} catch (Exception ex) {
		}

    	// The stream is reset after closing only while the alert screen is visible.
    	if (AlertScreen.instance.visible) {
            PageCommandReader.commandStream.reset();
    	}
	}

	/**
	 * Must run before finishRead, which reads from the stream set here; reopen asks the new stream
	 * to prepare itself first.
	 */
	public final void read(InputStream stream, boolean reopen)
	{
		PageCommandReader.commandStream = new CommandStream(stream);
		// Lifts the repaint hold set by pauseLayout so the answer now being read can redraw the
		// screen.
		PageCanvas.suppressRepaint = false;
    	if (reopen)
    	{
    		PageCommandReader.commandStream.prepare();
    	}
		// After an aborted pass the byte count is kept rather than zeroed, so progress continues
		// across the retry.
		if (!aborted)
		{
			PageCommandReader.bytesRead = 0L;
		}
		// Progress starts over with a one-byte interval until command 1 supplies the page size.
		this.reportedBytes = 0L;
		this.reportInterval = 1;
	}

	/**
	 * Empty string when there is no page or root box; otherwise the root box's on-screen position
	 * followed by its own x and y. Example: getX 0 and getY 40 with canvas offset (0, -10) and
	 * fields 0 and 40 give <XY,0,30,0,40,0> and CRLF.
	 */
	static final String getPositionTag() {
        PageBox box;
        if (currentPage == null || (box = currentPage.rootBox) == null) {
            return "";
        }
        int x = box.getX() + THJava.app.getPageCanvas().offsetX;
        int y = box.getY() + THJava.app.getPageCanvas().offsetY;
        StringBuffer tag = new StringBuffer("<XY,");
        tag.append(x).append(",").append(y).append(",");
        tag.append(box.x).append(",").append(box.y).append(",0>\r\n");
        return tag.toString();
    }

	// Values are sent in 7-bit groups; a set high bit marks the last byte
	private static int readVarInt() {
		// Big-endian groups: bytes 0x01 then 0x85 give 1, then (1 << 7) | 5 = 133, while a single
		// 0x81 gives 1. No group limit is applied, so a run longer than five bytes shifts early
		// bits out of the int.
		int value = 0;
    	do {
			// readByte yields a signed byte, so a terminating byte arrives negative; masking with
			// 0x7F keeps the same seven payload bits either way.
			byte b = PageCommandReader.commandStream.readByte();
			value = value << 7 | b & 0x7F;
			if ((b & 0x80) != 0)
			{
				break;
			}
     	} while (true);
    	return value;
	}

	private static long readVarLong() {
		// Same seven-bit scheme as readVarInt, accumulated in a long for ids that would overflow
		// an int.
		long value = 0L;
    	do {
			byte b = PageCommandReader.commandStream.readByte();
			value = value << 7 | b & 0x7F;
			if ((b & 0x80) != 0)
			{
				break;
			}
     	} while (true);
    	return value;
	}

    /**
     * Returns protocol and font state to defaults and reloads the size table, but builds no style
     * fonts; initStyles or ensureStyles must follow before drawing.
     */
    public static void resetState() {
        ProtocolState.state = 1;
        ProtocolState.pending = false;
        ProtocolState.reset();
        BitmapFont.reset();
        PageCommandReader.styleSizes = BitmapFont.loadSizes();
    }

    /**
     * Reads commands until the stream ends, an opcode returns early, or memory stays low, and
     * returns bytesRead, one more for opcode 44. Most drawing commands read coordinates halved
     * with rounding up, relative to the current box, and add Metrics.lineGap to y when that box
     * has depth 0.
     */
    public final long finishRead() {
    	// Cleared on entry; the commands that send a request and end the pass set it again.
    	this.aborted = false;
    	int commandCount = 0;
        byte opcode = 0;
        try {
        	// Start of this pass, measured for the partial-render thresholds below.
        	long startTime = Clock.now();
            // Next id for nested boxes opened by command 29; command 28 rebases it.
            int boxId = 0;
            // An opcode byte of -1 stops the loop the same way as end of stream.
            while ((opcode = PageCommandReader.commandStream.readByte()) != -1) {
            	if (this.loading && PageCommandReader.currentPage != null) {
            			// Example: basePercent 20 leaves 80 points; 5000 of 10000 expected bytes
            			// gives 5000 * 80 / 10000 = 40, and an underestimated size is capped at
            			// 80.
            			if (PageCommandReader.bytesRead - this.reportedBytes >= this.reportInterval) {
            				int progressRange = 100 - THJava.app.progressBar.basePercent;
            				int ratio = (int)(PageCommandReader.bytesRead * progressRange / PageCommandReader.currentPage.expectedSize);
            				if (ratio > progressRange) {
            					ratio = progressRange;
            				}
            				THJava.app.setProgress(ratio);
            				this.reportedBytes = PageCommandReader.bytesRead;
            			}
            	}
            	if (this.parseStage == 0) {
            		commandCount++;
            		long elapsed = Clock.now() - startTime;
            		// Partial render once 400 commands have arrived, or 100 after 8 seconds, or 50
            		// after 16; stage 1 stops further checks.
            		if (commandCount >= 400 || commandCount >= 100 && elapsed > 8000L || commandCount >= 50 && elapsed > 16000L) {
            			// Show what has been parsed so far
            			if (!THJava.app.getPageCanvas().pendingLoad) {
            				THJava.app.getPageCanvas().setLoading(true);
            				THJava.app.getPageCanvas().flushPending();
            			}
            			this.parseStage = 1;
            		}
            	}
                switch (opcode) {
                	// Restarts the stream's framing; failures are ignored and parsing carries on.
                	case 11: {
                		try {
                			PageCommandReader.commandStream.begin();
                			PageCommandReader.commandStream.start();
                		} catch (Exception ex) {                			
                		}
                   		break;
                	}
                	// Rewinds and resets the stream, then skips 3 bytes once it has restarted 8 or
                	// more times and 4 before that; any failure is ignored.
                	case 41: {
    					try {
    						int restartCount = PageCommandReader.commandStream.restartCount;
            				PageCommandReader.commandStream.rewind();
            				PageCommandReader.commandStream.reset();
        					if (restartCount >= 8) {
            					PageCommandReader.commandStream.skip(3);
        					} else {
        						PageCommandReader.commandStream.skip(4);
        					}
        				} catch (Exception ex) {
        				}
                		break;
                	}
                    // Length-prefixed payload handed to the app unchanged.
                    case 0: {
                    	int n = PageCommandReader.readVarInt();
                        byte[] data = new byte[n];
                        PageCommandReader.commandStream.readFully(data);
                        THJava.app.handleData(data);
                        break;
                    }
                    // Page start: tears down the previous page, player, dialogs and scroll state,
                    // then reads three varints, keeps only the second as the expected size, and
                    // makes a fresh PageModel.
                    case 1: {
                        THJava.activeLink = null;
                        // The current screen is closed only when no progress bar is showing.
                        if (!ProgressBar.visible) {
                            THJava.app.closeScreen();
                        }

                        // The player receives an empty update before it is closed and dropped.
                        if (THJava.activePlayer != null) {
                            THJava.activePlayer.update("");
                            THJava.activePlayer.close();
                            THJava.activePlayer = null;
                        }

                        PageCanvas.pageOffset = Metrics.lineGap;
                        THJava.app.getPageCanvas().pageOffsetReset = true;
                        this.loading = true;
                        
                        THJava.scrollX = 0;
                        THJava.scrollY = 0;
                        
                        // The layout cache hears the default URL only when that URL is non-null
                        // and non-empty.
                        if (THJava.layoutCache != null && !"".equals(defaultUrl) && defaultUrl != null) {
                            THJava.layoutCache.update(defaultUrl);
                        }
                        
                        PageCanvas.scrollPos = 0;
                        PageCanvas.pendingRender = null;
                        
                        if (THJava.keyOnLoad) {
                        	THJava.app.sendKey(97);
                        }
                        
                        if (!THJava.quietLoad)
                        {
                        	MenuHolder.softKeys.setCommand("Stop", 6, 1);
                            THJava.app.getPageCanvas().repaint();
                        }
                        
                        // Clearing children, links and controls on the cached root releases those
                        // element trees even if the root box is still referenced elsewhere.
                        if (PageCommandReader.cachedPage != null && PageCommandReader.cachedPage.rootBox != null) {
                        	PageCommandReader.cachedPage.rootBox.children = null;
                        	PageCommandReader.cachedPage.rootBox.links = null;
                        	PageCommandReader.cachedPage.rootBox.controls = null;
                        }
                        PageCommandReader.cachedPage = null;

                        // With removeOld set, the last text field's URL is removed from the cache
                        // before the field reference is cleared.
                        if (THJava.removeOld && TextField.current != null)
                        {
                        	THJava.removeCache(TextField.current.url);
                        }                        
                        TextField.current = null;

                        // A pending font-cache clear discards both pages when a snapshot exists;
                        // the flag is cleared either way.
                        if (THJava.clearFontCache) {
                            if (PageSnapshot.current != null) {
                                PageCommandReader.cachedPage = null;
                                PageCommandReader.currentPage = null;
                                PageSnapshot.current = null;
                            }
                            THJava.clearFontCache = false;
                        }
                        
                        // A page still marked as a replacement, such as navigate's start page, is
                        // detached and discarded here and the flag consumed.
                        if (THJava.replacingPage) {
                            if (PageCommandReader.currentPage != null && PageCommandReader.currentPage.rootBox != null) {
                            	PageCommandReader.currentPage.rootBox.children = null;
                            	PageCommandReader.currentPage.rootBox.links = null;
                            	PageCommandReader.currentPage.rootBox.controls = null;
                            }
                        	PageCommandReader.currentPage = null;
                            THJava.replacingPage = false;
                        }
                        
                        DialogScreen.closeAll();

                        THJava.refreshView();
                        
                        // currentUrl keeps the outgoing page's URL for navigate and for the
                        // command 2 failure request.
                        if (PageCommandReader.currentPage != null) {
                        	PageCommandReader.currentUrl = PageCommandReader.currentPage.url;
                        	if (PageCommandReader.currentPage.rootBox != null) {
                        		PageCommandReader.currentPage.rootBox.children = null;
                        		PageCommandReader.currentPage.rootBox = null;
                        	}
                        }
                        PageCommandReader.currentPage = null;
                        PageCommandReader.storage.clearKeyValues();
                        PageCommandReader.paletteCount = 0;
                        // Collection runs after every old page reference is gone and before the
                        // new page is allocated.
                        System.gc();
                        // The first and third varints are read only to stay aligned with the
                        // stream.
                        PageCommandReader.readVarInt();
                        int pageSize = PageCommandReader.readVarInt();
                        PageCommandReader.readVarInt();
                    	PageCommandReader.currentPage = new PageModel();
                    	PageCommandReader.currentPage.expectedSize = pageSize;
                    	
                        // Example: an expected size of 10000 bytes gives an update every 200
                        // bytes.
                        this.reportInterval = pageSize / 50;
                        PageCanvas.layoutWidth = THJava.app.getPageCanvas().pageWidth;
                        this.parseStage = 0;
                        PageCanvas.relayout();
                        AlertScreen.ready = true;
                        THJava.app.getPageCanvas().refreshAll();
                        TextField.current = null;
                        break;
                    }
                    // Font state: a state value and a font id; a non-zero id carries data that
                    // replaces the record store named FontData plus the id and flags a style
                    // rebuild for command 3.
                    case 2: {
                        int fontState = PageCommandReader.readVarInt();
                        int fontId = PageCommandReader.readVarInt();
                        if (fontId != 0) {
                            needsFontRebuild = true;
                            int n = PageCommandReader.readVarInt();
                            byte[] data = new byte[n];
                            PageCommandReader.commandStream.readFully(data);
                            RecordStore store = null;
                            String recordName = "FontData" + fontId;
                            // The old store is deleted first so the new data ends up as its only
                            // record; a missing store's error is ignored.
                            try {
                                MultiME.deleteRecordStore(recordName, "bj");
                            } catch (Exception ex) {
                            }
                            try {
                                store = MultiME.openRecordStore(recordName,
                                        true, "bj");
                                store.addRecord(data, 0, n);
                            } catch (RecordStoreFullException ex) {
                                try {
                                    if (store != null) {
                                        store.closeRecordStore();
                                    }
                                } catch (Exception ignored) {
                                }
                                BitmapFont.purge(fontState);
                                try {
                                    store = MultiME.openRecordStore(recordName,
                                            true, "bj");
                                    store.addRecord(data, 0, n);
                                } catch (Exception ignored) {
                                }
                            } catch (Exception ex) {
                                try {
                                    if (store != null) {
                                        store.closeRecordStore();
                                    }
                                } catch (Exception ignored) {
                                }
                                if (PageCommandReader.currentUrl == null) {
                                    PageCommandReader.currentUrl = "www.google.com";
                                }
                                PageCommandReader.resetState();
                                THJava.sendCommand("<FZ,1,1,8,9,10>\r\n" + NetworkTask.urlTag(PageCommandReader.currentUrl));
                                PageCommandReader.closeCommandStream();
                                this.aborted = true;
                                this.loading = false;
                                break;
                            }
                            // Closes the store after both the first attempt and the retry.
                            try {
                                if (store != null) {
                                    store.closeRecordStore();
                                }
                            } catch (Exception ignored) {
                            }
                        } else if (ProtocolState.state != fontState) {
                            needsFontRebuild = true;
                        }

                        // Truncated to a byte, so only the low eight bits of the state survive.
                        ProtocolState.state = (byte) fontState;
                        break;
                    }
                    // Page info. Pending rebuilds run first; on a replacing pass the three fields
                    // are read and dropped and, if a screen exists, the alert shows and the stream
                    // closes. Otherwise the URL, title and icon go onto the page and into history.
                    case 3: {
                        if (needsPageRebuild || needsFontRebuild) {
                            if(needsFontRebuild) {
                                PageCommandReader.initStyles();                            	
                            }
                            if(needsPageRebuild) {
                                ProtocolState.flagged = true;
                                PageCommandReader.storage.saveFavorites();                            	
                            }
                            needsPageRebuild = false;
                            needsFontRebuild = false;
                        	THJava.layoutCache = new Metrics(THJava.app.getPageCanvas().pageWidth);
                            PageCanvas canvas = THJava.app.getPageCanvas();
                            // Example: lineGap 4, marginLeft 2 and offsetY 10 give 4 - (-2 + 10) =
                            // -4.
                            PageCanvas.pageOffset = Metrics.lineGap - (-canvas.marginLeft + canvas.offsetY);
                            ProgressBar.loadingTextWidth = 0;
                            if (THJava.replacingPage) {
                                int n = PageCommandReader.readVarInt();
                                byte[] data = new byte[n];
                                PageCommandReader.commandStream.readFully(data);
                                n = PageCommandReader.readVarInt();
                                data = new byte[n];
                                PageCommandReader.commandStream.readFully(data);
                                // The third field may be empty, so its bytes are read only for a
                                // positive length.
                                n = PageCommandReader.readVarInt();
                                if (n > 0) {
                                    data = new byte[n];
                                    PageCommandReader.commandStream.readFully(data);
                                }
                                if(THJava.screen != null) {
                                	AlertScreen.show(navigationType);
                                	PageCommandReader.closeCommandStream();
                                }
                                PageCommandReader.cachedPage = null;
                                break;
                            }
                        }
                        int n = PageCommandReader.readVarInt();
                        byte[] data = new byte[n];
                        PageCommandReader.commandStream.readFully(data);
                        PageCommandReader.currentPage.url = BitmapFont.decodeString(data);
                        n = PageCommandReader.readVarInt();
                        byte[] title;
                        // An empty title falls back to the URL bytes.
                        if (n > 0) {
                            title = new byte[n];
                            PageCommandReader.commandStream.readFully(title);
                        } else {
                            title = data;
                        }
                        PageCommandReader.currentPage.title = BitmapFont.decodeString(title);
                        n = PageCommandReader.readVarInt();
                        byte[] favicon = null;
                        if (n > 0) {
                            favicon = new byte[n];
                            PageCommandReader.commandStream.readFully(favicon);
                        }
                        PageCommandReader.currentPage.data = favicon;
                        // A default URL matching the page is cleared first, so history records
                        // null for it.
                        if (UrlUtil.matches(PageCommandReader.currentPage.url, PageCommandReader.defaultUrl)) {
                        	PageCommandReader.defaultUrl = null;
                        }
                        PageCommandReader.storage.addHistoryItem(BitmapFont.decodeString(title),
                                BitmapFont.decodeString(data), PageCommandReader.defaultUrl, favicon);
                        if (THJava.layoutCache != null) {
                            THJava.layoutCache.update("");
                        }
                        break;
                    }
                    case 4: {
                        // Text element. Example: raw x 7 becomes (7 + 1) >> 1 = 4 pixels right of
                        // the current box; a negative length from an overflowing varint adds
                        // nothing.
                        int x = PageCommandReader.currentPage.box.x + (readVarInt() + 1 >> 1);
                        int y = PageCommandReader.currentPage.box.y + (readVarInt() + 1 >> 1) + (PageCommandReader.currentPage.box.depth == 0 ? Metrics.lineGap : 0);
                        int w = readVarInt() + 1 >> 1;
                        int h = readVarInt() + 1 >> 1;
                        int elementId = PageCommandReader.readVarInt();
                        int n = readVarInt();
                        if (n >= 0) {
                            byte[] data = new byte[n];
                            PageCommandReader.commandStream.readFully(data);
                            TextElement el = new TextElement(x, y, w, h,
                                    elementId, data,
                                    PageCommandReader.currentPage.box);
                            PageCommandReader.currentPage.addElement(el);
                        }
                        break;
                    }
                    // Same fields as command 4, with the element marked wrapped.
                    case 5: {
                        int x = PageCommandReader.currentPage.box.x + (readVarInt() + 1 >> 1);
                        int y = PageCommandReader.currentPage.box.y + (readVarInt() + 1 >> 1) + (PageCommandReader.currentPage.box.depth == 0 ? Metrics.lineGap : 0);
                        int w = readVarInt() + 1 >> 1;
                        int h = readVarInt() + 1 >> 1;
                        int elementId = PageCommandReader.readVarInt();
                        int n = readVarInt();
                        if (n >= 0) {
                            byte[] data = new byte[n];
                            PageCommandReader.commandStream.readFully(data);
                            TextElement el = new TextElement(x, y, w, h,
                                    elementId, data,
                                    PageCommandReader.currentPage.box);
                            el.wrapped = true;
                            PageCommandReader.currentPage.addElement(el);
                        }
                        break;
                    }
                    // Same fields as command 4 with the element underlined; the length counts two
                    // trailing bytes that are skipped, not stored, so n = 10 stores 8 and skips 2.
                    // The two-byte skip runs whatever n is.
                    case 6: {
                        int x = PageCommandReader.currentPage.box.x + (readVarInt() + 1 >> 1);
                        int y = PageCommandReader.currentPage.box.y + (readVarInt() + 1 >> 1) + (PageCommandReader.currentPage.box.depth == 0 ? Metrics.lineGap : 0);
                        int w = readVarInt() + 1 >> 1;
                        int h = readVarInt() + 1 >> 1;
                        int elementId = PageCommandReader.readVarInt();
                        int n = readVarInt();
                        if (n >= 2) {
                            byte[] data = new byte[n - 2];
                            PageCommandReader.commandStream.readFully(data, 0,
                                    n - 2);
                            TextElement el = new TextElement(x, y, w, h,
                                    elementId, data,
                                    PageCommandReader.currentPage.box);
                            el.underlined = true;
                            PageCommandReader.currentPage.addElement(el);
                        }
                        PageCommandReader.commandStream.skip(2);
                        break;
                    }
                    // Link of kind 4 holding two strings joined by a zero byte; lengths 3 and 2
                    // give six bytes with the zero at index 3. A zero first length stops reading
                    // there, and a zero second length skips the trailing varint that is otherwise
                    // read and dropped.
                    case 7: {
                        int x = PageCommandReader.currentPage.box.x + (readVarInt() + 1 >> 1);
                        int y = PageCommandReader.currentPage.box.y + (readVarInt() + 1 >> 1) + (PageCommandReader.currentPage.box.depth == 0 ? Metrics.lineGap : 0);
                        int n = readVarInt();
                        if (n != 0) {
                            byte[] data = new byte[n];
                            PageCommandReader.commandStream.readFully(data);
                            int secondLen = readVarInt();
                            if (secondLen != 0) {
                                byte[] secondData = new byte[secondLen];
                                PageCommandReader.commandStream.readFully(secondData);
                                byte[] combined = new byte[n + secondLen + 1];
                                System.arraycopy(data, 0, combined, 0, n);
                                combined[n] = 0;
                                System.arraycopy(secondData, 0, combined, n + 1,
                                        secondLen);
                                PageCommandReader.readVarInt();
                                LinkEntry link = new LinkEntry(x, y, combined,
                                        PageCommandReader.currentPage.box);
                                link.kind = 4;
                                PageCommandReader.currentPage.addElement(link);
                            }
                        }
                        break;
                    }
                    // Plain link carrying the payload bytes; a zero length adds nothing.
                    case 8: {
                        int x = PageCommandReader.currentPage.box.x + (readVarInt() + 1 >> 1);
                        int y = PageCommandReader.currentPage.box.y + (readVarInt() + 1 >> 1) + (PageCommandReader.currentPage.box.depth == 0 ? Metrics.lineGap : 0);
                        int n = readVarInt();
                        if (n != 0) {
                            byte[] data = new byte[n];
                            PageCommandReader.commandStream.readFully(data);
                            LinkEntry link = new LinkEntry(x, y, data,
                                    PageCommandReader.currentPage.box);
                            PageCommandReader.currentPage.addElement(link);
                        }
                        break;
                    }
                    // Command 10 adds a kind-1 link; command 9 adds a kind-3 link and makes it the
                    // active one. Whenever an active link exists, including one from an earlier
                    // command 9, and the page URL is not a favourite, that link is blanked to kind
                    // 0 with empty data.
                    case 9:
                    case 10: {
                        int x = PageCommandReader.currentPage.box.x + (readVarInt() + 1 >> 1);
                        int y = PageCommandReader.currentPage.box.y + (readVarInt() + 1 >> 1) + (PageCommandReader.currentPage.box.depth == 0 ? Metrics.lineGap : 0);
                        int n = readVarInt();
                        if (n != 0) {
                            byte[] data = new byte[n];
                            PageCommandReader.commandStream.readFully(data);
                            LinkEntry link = new LinkEntry(x, y, data,
                                    PageCommandReader.currentPage.box);
                            if (opcode == 10) {
                                link.kind = 1;
                            } else if (opcode == 9) {
                                THJava.activeLink = link;
                                link.kind = 3;
                            }
                            PageCommandReader.currentPage.addElement(link);
                            if (THJava.activeLink != null) {
                                PageCommandReader.storage.findFavorite(PageCommandReader.currentPage.url);
                                if (!PageCommandReader.storage.favoriteFound) {
                                    THJava.activeLink.data = BitmapFont.encodeString("");
                                    THJava.activeLink.kind = 0;
                                }
                            }
                        }
                        break;
                    }
                    // Image. The first image of a page flushes a partial render and raises
                    // parseStage to 2; two varints are skipped, then width, height, a 64-bit id
                    // and the data length follow.
                    case 12: {
                        if (this.parseStage < 2) {
                        	this.parseStage = 2;
                    		if (!THJava.app.getPageCanvas().pendingLoad) {
                    			THJava.app.getPageCanvas().setLoading(true);
                    			THJava.app.getPageCanvas().flushPending();
                    		}
                    	}
                        PageCommandReader.readVarInt();
                        PageCommandReader.readVarInt();
                        short imgWidth = (short) PageCommandReader.readVarInt();
                        short imgHeight = (short) PageCommandReader.readVarInt();
                        long imageId = PageCommandReader.readVarLong();
                        int n = PageCommandReader.readVarInt();
                        if (n > 0) {
                            byte[] imageData;
                            try {
                                // readFully may raise an IOException it does not declare
                                if (false) {
                                    throw new IOException();
                                }
                                imageData = new byte[n];
                                PageCommandReader.commandStream.readFully(imageData);
                            } catch (IOException ex) {
                                PageCommandReader.commandStream.skip(n);
                                throw ex;
                            } catch (OutOfMemoryError ex) {
                                PageCommandReader.commandStream.skip(n);
                                throw ex;
                            }
                            Image img = null;
                            // Decoding happens now only when the pixel estimate stays below
                            // memoryBaseline and exceeds the payload by under 100 bytes. Example:
                            // 10 x 10 at 3 bytes is 300; a 250-byte payload gives 50 and is
                            // decoded, a 150-byte one gives 150 and is kept raw.
                            int estimatedSize = imgWidth * imgHeight * this.bytesPerPixel;
                            if (estimatedSize < memoryBaseline) {
                                if (estimatedSize - n < 100) {
                                    img = ButtonElement.createImage(imageData);
                                }
                            }
                            else {
                            	// An estimate at or above the baseline refreshes it from the
                            	// current heap total, so later images compare against that.
                            	memoryBaseline = Runtime.getRuntime().totalMemory();
                            }
                            ImageElement imgElem;
                            // A decoded image is scaled to the declared size; otherwise the
                            // element keeps the raw bytes and the declared size.
                            if (img != null) {
                                img = THJava.scaleImage(img, imgWidth, imgHeight);
                                imgElem = new ImageElement(img, imageId);
                            }
                            else {
                                imgElem = new ImageElement(imageData, imageId,
                                        imgWidth, imgHeight);
                            }
                            // Images go straight into the element vector, bypassing addElement.
                            PageCommandReader.currentPage.elements.addElement(imgElem);
                        }
                        break;
                    }
                    case 13:
                    case 15:
                    {
                        // Commands 13 and 15 add a button at a halved position; 15 makes it kind 1
                        // and reads one more varint, where non-zero means checked.
                        long elemId = PageCommandReader.readVarLong();
                        int posX = PageCommandReader.currentPage.box.x + (readVarInt() + 1 >> 1);
                        int posY = PageCommandReader.currentPage.box.y + (readVarInt() + 1 >> 1) + (PageCommandReader.currentPage.box.depth == 0 ? Metrics.lineGap : 0);
                        ButtonElement btn = new ButtonElement(posX, posY,
                                elemId, PageCommandReader.currentPage.box);
                        if (opcode == 15)
                        {
                        	btn.kind = 1;
                        	if (PageCommandReader.readVarInt() != 0)
                        	{
                        		btn.checked = true;
                        	}
                        }

                        PageCommandReader.currentPage.addElement(btn);
                        break;
                    }
                    case 14: {
                        // Submit button with a halved position and size.
                        long elemId = PageCommandReader.readVarLong();
                        int posX = PageCommandReader.currentPage.box.x + (readVarInt() + 1 >> 1);
                        int posY = PageCommandReader.currentPage.box.y + (readVarInt() + 1 >> 1) + (PageCommandReader.currentPage.box.depth == 0 ? Metrics.lineGap : 0);
                        int btnWidth = readVarInt() + 1 >> 1;
                        int btnHeight = readVarInt() + 1 >> 1;
                        ButtonElement btn = new ButtonElement(posX, posY,
                                elemId, PageCommandReader.currentPage.box);
                        btn.setWidth(btnWidth);
                        btn.setHeight(btnHeight);
                        btn.submit = true;
                        PageCommandReader.currentPage.addElement(btn);
                        break;
                    }
                    case 18: {
                        // Each channel is masked to 8 bits and packed as 0xRRGGBB: 255, 128, 0
                        // gives 0xFF8000. The second colour of a page also becomes pageBackground.
                        int r = PageCommandReader.readVarInt();
                        int g = PageCommandReader.readVarInt();
                        int b = PageCommandReader.readVarInt();
                        paletteCount++;
                        ColorElement colorElem = new ColorElement((r & 0xFF) << 16 | (g & 0xFF) << 8 | b & 0xFF);
                        PageCommandReader.currentPage.addElement(colorElem);
                        if(paletteCount == 2) {
                        	PageCommandReader.pageBackground = (r & 0xFF) << 16 | (g & 0xFF) << 8 | b & 0xFF;
                        }
                        break;
                    }
                    case 19: {
                    	// Example: raw 23 gives 12, which styleFor then maps to a style.
                    	int size = PageCommandReader.readVarInt() + 1 >> 1;
                        StyleElement styleElement = new StyleElement(size);
                        PageCommandReader.currentPage.addElement(styleElement);
                        PageCommandReader.activeStyle = PageCommandReader.styleFor(size);
                        break;
                    }
                    case 20: {
                        // Rectangle at a halved position and size within the current box.
                        int x = PageCommandReader.currentPage.box.x + (readVarInt() + 1 >> 1);
                        int y = PageCommandReader.currentPage.box.y + (readVarInt() + 1 >> 1) + (PageCommandReader.currentPage.box.depth == 0 ? Metrics.lineGap : 0);
                        int w = readVarInt() + 1 >> 1;
                        int h = readVarInt() + 1 >> 1;
                        RectElement rectElem = new RectElement(x, y, w, h,
                                PageCommandReader.currentPage.box);
                        PageCommandReader.currentPage.addElement(rectElem);
                        break;
                    }
                    case 21: {
                        int n = PageCommandReader.readVarInt();
                        byte[] data = new byte[n];
                        PageCommandReader.commandStream.readFully(data);
                        AlertScreen.show(BitmapFont.decodeString(data));
                        break;
                    }
                    case 23: {
                        // Text block; these values are halved by a plain shift without rounding,
                        // so raw 7 gives 3, and a zero length adds nothing.
                        int x = PageCommandReader.currentPage.box.x + (readVarInt() >> 1);
                        int y = PageCommandReader.currentPage.box.y + (readVarInt() >> 1) + (PageCommandReader.currentPage.box.depth == 0 ? Metrics.lineGap : 0);
                        int w = readVarInt() >> 1;
                        int h = readVarInt() >> 1;
                        int len = PageCommandReader.readVarInt();
                        if (len != 0) {
                            byte[] data = new byte[len];
                            PageCommandReader.commandStream.readFully(data);
                            TextBlockElement el = new TextBlockElement(x, y, w,
                                    h, data, PageCommandReader.currentPage.box);
                            PageCommandReader.currentPage.addElement(el);
                        }
                        break;
                    }
                    case 24: {
                        // List box: halved geometry, one ignored varint, a row count cast to short
                        // and passed minus one, and a label block that may be empty; the last
                        // constructor flag is false.
                        int x = PageCommandReader.currentPage.box.x + (readVarInt() + 1 >> 1);
                        int y = PageCommandReader.currentPage.box.y + (readVarInt() + 1 >> 1) + (PageCommandReader.currentPage.box.depth == 0 ? Metrics.lineGap : 0);
                        int w = readVarInt() + 1 >> 1;
                        int h = readVarInt() + 1 >> 1;
                        PageCommandReader.readVarInt();
                        short rows = (short) PageCommandReader.readVarInt();
                        int len = readVarInt();
                        byte[] labels = new byte[len];
                        if (len > 0) {
                            PageCommandReader.commandStream.readFully(labels);
                        }
                        ListBox lb = new ListBox(x, y, w, h, labels,
                                rows - 1,
                                PageCommandReader.currentPage.box, false);
                        PageCommandReader.currentPage.addElement(lb);
                        break;
                    }
                    case 25: {
                        // List box with the item count passed as sent and the last constructor
                        // flag true.
                        int x = PageCommandReader.currentPage.box.x + (readVarInt() + 1 >> 1);
                        int y = PageCommandReader.currentPage.box.y + (readVarInt() + 1 >> 1) + (PageCommandReader.currentPage.box.depth == 0 ? Metrics.lineGap : 0);
                        int itemWidth = readVarInt() + 1 >> 1;
                        int itemHeight = readVarInt() + 1 >> 1;
                        short itemCount = (short) PageCommandReader.readVarInt();
                        int n = PageCommandReader.readVarInt();
                        byte[] labels = new byte[n];
                        PageCommandReader.commandStream.readFully(labels);
                        ListBox lb = new ListBox(x, y, itemWidth, itemHeight,
                                labels, itemCount,
                                PageCommandReader.currentPage.box, true);
                        PageCommandReader.currentPage.addElement(lb);
                        break;
                    }
                    case 26: {
                        // Options come before the position here; the position is halved without
                        // rounding, the element sits 2 pixels higher, and only a value of exactly
                        // 1 marks it selected.
                        int n = PageCommandReader.readVarInt();
                        byte[] optionsData = new byte[n];
                        PageCommandReader.commandStream.readFully(optionsData);
                        int posX = PageCommandReader.currentPage.box.x + (readVarInt() >> 1);
                        int posY = PageCommandReader.currentPage.box.y + (readVarInt() >> 1) + (PageCommandReader.currentPage.box.depth == 0 ? Metrics.lineGap : 0);
                        int selected = PageCommandReader.readVarInt();
                        SelectElement sel = new SelectElement(posX, posY - 2,
                                optionsData, (selected == 1),
                                PageCommandReader.currentPage.box, true);
                        PageCommandReader.currentPage.addElement(sel);
                        break;
                    }
                    case 27: {
                        // Same as command 26 with the last flag false, and the element is also
                        // recorded in secondaryElements.
                        int n = PageCommandReader.readVarInt();
                        byte[] optionsData = new byte[n];
                        PageCommandReader.commandStream.readFully(optionsData);
                        int posX = PageCommandReader.currentPage.box.x + (readVarInt() >> 1);
                        int posY = PageCommandReader.currentPage.box.y + (readVarInt() >> 1) + (PageCommandReader.currentPage.box.depth == 0 ? Metrics.lineGap : 0);
                        int selected = PageCommandReader.readVarInt();
                        SelectElement sel = new SelectElement(posX, posY - 2,
                                optionsData, (selected == 1),
                                PageCommandReader.currentPage.box, false);
                        PageCommandReader.currentPage.secondaryElements.addElement(sel);
                        PageCommandReader.currentPage.addElement(sel);
                        break;
                    }

                    case 28: {
                        // Box definition with halved sizes. boxId is rebased to (elemId + 1) <<
                        // 16, so elemId 0 makes later nested boxes 65536, 65537 and so on.
                        int elemId = PageCommandReader.readVarInt();
                        int x = readVarInt() + 1 >> 1;
                        int y = readVarInt() + 1 >> 1;
                        int viewW = readVarInt() + 1 >> 1;
                        int viewH = readVarInt() + 1 >> 1;
                        int contentW = readVarInt() + 1 >> 1;
                        int contentH = readVarInt() + 1 >> 1;
                        int parentId = readVarInt();
                        boxId = elemId + 1 << 16;
                        // Parent 0 is the root: menus close, content height grows by the menu
                        // height, the view takes the back-buffer size, and the page is cleared
                        // before the box is added.
                        if (parentId == 0) {
                            if (THJava.menuShown) {
                            	MenuHolder.setMenu(null);
                            	MenuHolder.softKeys.setCommand("Menu", 1, 0);
                            }
                            THJava.closeMenu();
                            contentH += ScreenMetrics.menuHeight;
                            PageCommandReader.currentPage.contentWidth = contentW;
                            PageCommandReader.currentPage.contentHeight = contentH;
                            THJava.app.getPageCanvas().resetView();
                            // Example: contentW 480 with baseWidth 240 and baseHeight 320 gives
                            // 480 * 240 / 320 = 360.
                            PageCanvas.scaledHeight = contentW * PageCanvas.baseWidth / PageCanvas.baseHeight;
                            viewW = THJava.app.getPageCanvas().getBuffer().getWidth();
                            viewH = THJava.app.getPageCanvas().getBuffer().getHeight();
                            // Restores the style navigate saved before it switched the canvas to
                            // mode 0.
                            if (pendingMode != 0) {
	                    		THJava.app.getPageCanvas().setMode(2);
	                    		pendingMode = 0;
	                    	}
                            if (PageCommandReader.currentPage != null) {
                            	PageCommandReader.currentPage.clearAll();
                            }
                        } else {
                            // A child is offset by its parent's position; an unknown parent id
                            // leaves the coordinates as sent.
                            PageBox parentNode = PageCommandReader.currentPage.getBoxById(parentId);
                            if (parentNode != null) {
                            	x += parentNode.x;
                                y += parentNode.y + (PageCommandReader.currentPage.box.depth == 0 ? Metrics.lineGap : 0);
                            }
                        }
                        PageBox box = new PageBox(elemId, x, y, viewW, viewH, contentW, contentH, parentId);
                        box.kind = 1;
                        PageCommandReader.currentPage.addElement(box);
                        break;
                    }
                    case 29: {
                        // Flag 0 closes the current box by returning to its parent; any other
                        // value opens a child one level deeper, numbered from boxId, and makes it
                        // current, so later commands position relative to it.
                        int flag = PageCommandReader.readVarInt();
                        if (flag == 0) {
                            PageCommandReader.currentPage.box = PageCommandReader.currentPage.box.getParent();
                        } else {
                            int x = PageCommandReader.currentPage.box.x + (readVarInt() + 1 >> 1);
                            int y = PageCommandReader.currentPage.box.y + (readVarInt() + 1 >> 1) + (PageCommandReader.currentPage.box.depth == 0 ? Metrics.lineGap : 0);
                            int w = readVarInt() + 1 >> 1;
                            int h = readVarInt() + 1 >> 1;
                            int contentW = readVarInt() + 1 >> 1;
                            int contentH = readVarInt() + 1 >> 1;
                            PageBox newBox = new PageBox(boxId++, x, y, w, h, contentW, contentH, PageCommandReader.currentPage.box.depth + 1);
                            newBox.kind = 1;
                            // The child is registered on the parent through both add and append
                            // before its parent link is set.
                            PageCommandReader.currentPage.box.add(newBox);
                            PageCommandReader.currentPage.box.append(newBox);
                            newBox.setParent(PageCommandReader.currentPage.box);
                            PageCommandReader.currentPage.box = newBox;
                        }
                        break;
                    }
                    case 30: {
                        // Download offer: a non-empty URL is kept in downloadUrl and a
                        // confirmation dialog opens; an empty one does nothing.
                        int n = PageCommandReader.readVarInt();
                        byte[] data = new byte[n];
                        PageCommandReader.commandStream.readFully(data);
                        String url = BitmapFont.decodeString(data);
                        if (url.length() > 0) {
                            downloadUrl = url;
                            DialogScreen dlg = DialogScreen.show("BOLT", "Download: " + downloadUrl + " \nDownloading this file might exit or suspend the browser! Do you want to continue?", 3, 109, 0);
                            dlg.okLabel = "Continue";
                        }
                        break;
                    }
                    case 31: {
                        // Scroll target, halved; ignored beyond the root box's size. y is capped
                        // so the toolbar fits: root height 500 and toolbar 40 cap it at 460.
                        int x = PageCommandReader.readVarInt() + 1 >> 1;
                        int y = PageCommandReader.readVarInt() + 1 >> 1;
                        if (PageCommandReader.currentPage.rootBox != null && (x <= PageCommandReader.currentPage.rootBox.width && y <= PageCommandReader.currentPage.rootBox.height)) {
                            if (y > PageCommandReader.currentPage.rootBox.height - THJava.app.getPageCanvas().toolbarHeight) {
                                y = PageCommandReader.currentPage.rootBox.height - THJava.app.getPageCanvas().toolbarHeight;
                            }
                            THJava.app.getPageCanvas().scrollTo(x, y);
                        }
                        break;
                    }
                    case 32: {
                        // Decoded text handed to ProtocolState as its message.
                        int n = PageCommandReader.readVarInt();
                        byte[] data = new byte[n];
                        PageCommandReader.commandStream.readFully(data);
                        ProtocolState.setMessage(BitmapFont.decodeString(data));
                        break;
                    }
                    case 34: {
                        // With text, a dialog asks whether to continue; with none, key 107 is sent
                        // and the pass aborted. Neither happens while NetworkTask is busy, and the
                        // pass ends here in every case.
                        int len = readVarInt();
                        if (len > 0) {
                            byte[] data = new byte[len];
                            PageCommandReader.commandStream.readFully(data);
                            if (!NetworkTask.busy) {
                                DialogScreen dlg = DialogScreen.show("BOLT", BitmapFont.decodeString(data) + ". Do you want to accept and continue any way ?", 3, 107, 108);
                                dlg.okLabel = "Continue";
                            }
                        } else if (!NetworkTask.busy) {
                        	THJava.app.sendKey(107);
                            this.aborted = true;
                        }
                        return PageCommandReader.bytesRead;
                    }
                    case 33: {
                        // Codes 0, 1, 5 and 6 open a dialog: code 0 uses type 1 and the others 3,
                        // code 6 has no OK action, and code 5 appends the popup text and labels OK
                        // as Popup. Other codes go to ErrorDialog; the pass ends here.
                        int errorCode = PageCommandReader.readVarInt();
                        int len = PageCommandReader.readVarInt();
                        byte[] data = new byte[len];
                        PageCommandReader.commandStream.readFully(data);
                        PageCanvas.suppressRepaint = false;
                        if (errorCode == 0 || errorCode == 1 || errorCode == 5 || errorCode == 6) {
                            String alertText = BitmapFont.decodeString(data);
                            if (errorCode == 5) {
                                alertText += "This site wants to open a new window. This could be an ad, but it may be some useful information such as a form or another page related to the site you are visiting. Please choose Popup or Cancel to proceed as you wish.";
                            }
                            DialogScreen dlg = DialogScreen.show("BOLT", alertText, errorCode == 0 ? 1 : 3, errorCode == 6 ? 0 : 114, 115);
                            if (errorCode == 5) {
                                dlg.okLabel = "Popup";
                            }
                        } else {
                            new ErrorDialog(errorCode, data);
                        }
                        return PageCommandReader.bytesRead;
                    }
                    case 35: {
                        // Unless a network task is already marked busy, marks one busy, sends a
                        // request and aborts; the pass ends here either way.
                        if (!NetworkTask.busy) {
                            NetworkTask.busy = true;
                            THJava.sendCommand("<NT>\r\n");
                            this.aborted = true;
                        }
                        return PageCommandReader.bytesRead;
                    }
                    case 36: {
                        // Only acts while a screen exists. The URL falls back to the page's, then
                        // to defaultUrl; read failures are ignored. A missing URL or one of 3
                        // bytes or fewer opens the report dialog if an error was shown, else the
                        // connect dialog; a longer one is reported at once.
                        if (THJava.screen != null) {
                            int urlLen = -1;
                            byte[] urlData = null;
                            try {
                                if ((urlLen = PageCommandReader.readVarInt()) > 0) {
                                    urlData = new byte[urlLen];
                                    PageCommandReader.commandStream.readFully(urlData);
                                }
                            } catch (Exception ignored) {
                            }
                            String urlStr = "";
                            if (urlLen > 0) {
                                urlStr = BitmapFont.decodeString(urlData);
                            } else if (PageCommandReader.currentPage != null) {
                                urlStr = PageCommandReader.currentPage.url;
                            }
                            if (urlStr == null) {
                                urlStr = PageCommandReader.defaultUrl;
                            }
                            AlertScreen.errorLog = NetworkTask.urlTag(urlStr);
                            AlertScreen.dismissed = false;
                            ErrorReporter.reportState = 2;
                            if (AlertScreen.errorShown && (urlData == null || urlData.length <= 3)) {
                                DialogScreen dlg = DialogScreen.show("BOLT Error Reporting", "Woops! BOLT has detected a problem. To help in improving the BOLT browsing experience, send us the error log by selecting Send from the Menu. You can also send us additional details on the error encountered by selecting Add Info from the Menu.", "Menu", 118, "Cancel", 120);
                                dlg.closable = false;
                            } else {
                                if (urlData == null || urlData.length <= 3) {
                                    DialogScreen dlg = DialogScreen.show("BOLT", "BOLT is not connected. Select Ok to establish your BOLT session.", "OK", 120, "", 0);
                                    dlg.closable = false;
                                } else {
                                    ErrorReporter.report();
                                }
                            }
                        }
                        break;
                    }
                    case 37: {
                        // Example: latest 2.5 against app version 2.3.1 gives majors 2 and 2 and
                        // minors 5 and 3, so the offer opens if more than 86400000 ms, one day,
                        // has passed since the last check.
                        int versionLen = PageCommandReader.readVarInt();
                        byte[] versionData = new byte[versionLen];
                        PageCommandReader.commandStream.readFully(versionData);
                        int urlLen = PageCommandReader.readVarInt();
                        byte[] urlData = new byte[urlLen];
                        PageCommandReader.commandStream.readFully(urlData);
                        PageCommandReader.latestVersion = BitmapFont.decodeString(versionData);
                        PageCommandReader.latestVersionUrl = BitmapFont.decodeString(urlData);
                        if (PageCommandReader.latestVersion != null && PageCommandReader.latestVersionUrl != null) {
                            int latestMajor = Integer.parseInt(PageCommandReader.latestVersion.substring(0, 1));
                            int latestMinor = Integer.parseInt(PageCommandReader.latestVersion.substring(2));
                            // With no later dot, or one before index 3, the minor runs to the end,
                            // so 2.13 gives 13.
                            int dotPos = PageCommandReader.appVersion.indexOf(".", 2);
                            if (dotPos < 3) {
                                dotPos = PageCommandReader.appVersion.length();
                            }
                            int currentMajor = Integer.parseInt(PageCommandReader.appVersion.substring(0, 1));
                            int currentMinor = Integer.parseInt(PageCommandReader.appVersion.substring(2, dotPos));
                            if ((latestMajor == currentMajor && latestMinor > currentMinor || latestMajor > currentMajor)
                                    && Clock.now() - ProtocolState.lastCheckTime > 86400000L) {
                                String msg = "A new version of BOLT ME (" + PageCommandReader.latestVersion + ") is available, do you want to download it?";
                                PageCommandReader.downloadUrl = PageCommandReader.latestVersionUrl;
                                DialogScreen dlg = DialogScreen.show("BOLT", msg, 3, 110, 111);
                                dlg.okLabel = "Download";
                            }
                        }
                        break;
                    }
                    case 38: {
                        // Two size hints stored on THJava as sent, without halving.
                        THJava.hintWidth = PageCommandReader.readVarInt();
                        THJava.hintHeight = PageCommandReader.readVarInt();
                        break;
                    }
                    case 39: {
                        // A 64-bit value read only to stay aligned.
                        PageCommandReader.readVarLong();
                        break;
                    }
                    case 40: {
                        // Decoded address handed to platformRequest; an exception shows an alert.
                        // The pass ends here.
                        int n = PageCommandReader.readVarInt();
                        if (n > 0) {
                            byte[] data = new byte[n];
                            PageCommandReader.commandStream.readFully(data);
                            String address = BitmapFont.decodeString(data);
                            try {
                            	THJava.app.platformRequest(address);
                            } catch (Exception ex) {
                                AlertScreen.show("Error", "This device does not support the mailto link");
                            }
                        }
                        return PageCommandReader.bytesRead;
                    }
                    case 42: {
                        // Media. Position is the root box plus a truncating halved value and a
                        // 4-pixel inset, and the size shrinks by 8. Type 1 opens the content
                        // through the platform, type 2 updates the active player, and any other
                        // type builds a player with two buttons.
                        int type = PageCommandReader.readVarInt();
                        int margin = 8;
                        int x = PageCommandReader.currentPage.rootBox.x + (PageCommandReader.readVarInt() >> 1) + margin / 2;
                        int y = PageCommandReader.currentPage.rootBox.y + (PageCommandReader.readVarInt() >> 1) + margin / 2 + (PageCommandReader.currentPage.box.depth == 0 ? Metrics.lineGap : 0);
                        int w = (PageCommandReader.readVarInt() >> 1) - margin;
                        int h = (PageCommandReader.readVarInt() >> 1) - margin;
                        int n = PageCommandReader.readVarInt();
                        byte[] data = new byte[n];
                        PageCommandReader.commandStream.readFully(data);
                        String content = BitmapFont.decodeString(data);
                        if (type == 1) {
                            try {
                            	THJava.app.platformRequest(content);
                            } catch (Exception ex) {
                                AlertScreen.show("Error", "Failed to open media url = " + content);
                            }
                        } else if (type == 2) {
                            if (THJava.activePlayer != null) {
                                THJava.activePlayer.update(content);
                            }
                        } else {
                            // Control bar 18 high, 22 above the bottom and inset 4 more. Its
                            // extent is split in thirds for play, stop and a status area, the last
                            // taking the remainder: extent 100 gives thirds of 33 starting at 0,
                            // 33 and 66, the last one 1 wider.
                            Rect controlBar = new Rect(x + margin / 2, y + h - 22, w - margin, 18);
                            int third = (controlBar.right - controlBar.left) / 3;
                            Rect leftRegion = new Rect(controlBar.left, controlBar.top, third + 1, controlBar.bottom - controlBar.top + 1);
                            Rect middleRegion = new Rect(controlBar.left + third, controlBar.top, third + 1, controlBar.bottom - controlBar.top + 1);
                            Rect rightRegion = new Rect(controlBar.left + (third << 1), controlBar.top, third + 1 + (controlBar.right - controlBar.left) % 3, controlBar.bottom - controlBar.top + 1);
                            PlayerElement player = null;
                            PlayerButton playButton = null;
                            PlayerButton stopButton = null;
                            // Player and buttons belong to the root box, so the current box is
                            // swapped and restored in finally even when construction throws.
                            PageBox savedBox = PageCommandReader.currentPage.box;
                            PageCommandReader.currentPage.box = PageCommandReader.currentPage.rootBox;
                            try {
                                THJava.activePlayer = player = new PlayerElement(x, y, w, h, content, PageCommandReader.currentPage.box);
                                player.statusArea = rightRegion;
                                PageCommandReader.currentPage.addElement(player);
                                playButton = new PlayerButton(leftRegion.left, leftRegion.top, leftRegion.getWidth(), leftRegion.getHeight(), player, PageCommandReader.currentPage.box, true);
                                PageCommandReader.currentPage.addElement(playButton);
                                stopButton = new PlayerButton(middleRegion.left, middleRegion.top, middleRegion.getWidth(), middleRegion.getHeight(), player, PageCommandReader.currentPage.box, false);
                                PageCommandReader.currentPage.addElement(stopButton);
                            } catch (Exception ignored) {
                            } finally {
                                PageCommandReader.currentPage.box = savedBox;
                            }
                            player.playButton = playButton;
                            player.stopButton = stopButton;
                        }
                        break;
                    }
                    case 43: {
                        // Feed link, saved as a key-value pair named after the given name or the
                        // page title, or empty when the title is null.
                        byte[] urlData = null;
                        byte[] nameData = null;
                        String name;
                        int len = PageCommandReader.readVarInt();
                        if (len > 0) {
                            urlData = new byte[len];
                            PageCommandReader.commandStream.readFully(urlData);
                        }
                        len = PageCommandReader.readVarInt();
                        if (len > 0) {
                            nameData = new byte[len];
                            PageCommandReader.commandStream.readFully(nameData);
                            name = BitmapFont.decodeString(nameData);
                        } else {
                            name = PageCommandReader.currentPage.title;
                            if (name == null) {
                                name = "";
                            }
                        }
                        // Names over 25 characters are cut to 22 plus three dots, then numbered: a
                        // 30-character title with 2 existing entries becomes its first 22
                        // characters, the dots, then RSS 3.
                        if (name.length() > 25) {
                            name = name.substring(0, 22) + "...";
                        }

                        name += " RSS " + (PageCommandReader.storage.keyCount + 1);
                        PageCommandReader.storage.addKeyValue(name, BitmapFont.decodeString(urlData));
                        break;
                    }
                    case 44:
                        // Ends the pass with one more than bytesRead, which sets this stop apart
                        // from every other return.
                        return PageCommandReader.bytesRead + 1L;
                    case 47: {
                        // Five varints and a data block, all discarded to stay aligned.
                        PageCommandReader.readVarInt();
                        PageCommandReader.readVarInt();
                        PageCommandReader.readVarInt();
                        PageCommandReader.readVarInt();
                        PageCommandReader.readVarInt();
                        int n = PageCommandReader.readVarInt();
                        if (n >= 0) {
                            byte[] data = new byte[n];
                            PageCommandReader.commandStream.readFully(data);
                        }
                        break;
                    }
                    case 68: {
                    	// Decoded text forwarded to the active player, if one exists.
                    	int n = PageCommandReader.readVarInt();
                        byte[] data = new byte[n];
                        PageCommandReader.commandStream.readFully(data);
                        if(THJava.activePlayer != null) {
                            THJava.activePlayer.update(BitmapFont.decodeString(data));
                        }
                        break;
                    }
                    case 69: {
                        // Favourite: URL, optional title (the URL when empty) and optional icon
                        // are stored, and a rebuild is flagged for command 3.
                        int n = PageCommandReader.readVarInt();
                        byte[] urlData = new byte[n];
                        PageCommandReader.commandStream.readFully(urlData);
                        n = PageCommandReader.readVarInt();
                        byte[] titleData = urlData;
                        if (n > 0) {
                            titleData = new byte[n];
                            PageCommandReader.commandStream.readFully(titleData);
                        }
                        n = PageCommandReader.readVarInt();
                        byte[] iconData = null;
                        if (n > 0) {
                            iconData = new byte[n];
                            PageCommandReader.commandStream.readFully(iconData);
                        }
                        PageCommandReader.storage.addFavorite(BitmapFont.decodeString(titleData),
                                BitmapFont.decodeString(urlData), iconData, true);
                        needsPageRebuild = true;
                        break;
                    }
                    case 70: {
                    	// A count, then that many URL and status pairs, each applied to storage; a
                    	// count of zero or less reads nothing more.
                    	int count = PageCommandReader.readVarInt();
                        while (count-- > 0) {
                            int n = PageCommandReader.readVarInt();
                            byte[] data = new byte[n];
                            PageCommandReader.commandStream.readFully(data);
                            int status = PageCommandReader.readVarInt();
                            String url = BitmapFont.decodeString(data);
                            PageCommandReader.storage.setFeedStatus(url, status);
                        }
                        break;
                    }
                    case 50: {
                        // Decoded URL kept in pendingUrl.
                        int n = PageCommandReader.readVarInt();
                        byte[] data = new byte[n];
                        PageCommandReader.commandStream.readFully(data);
                        pendingUrl = BitmapFont.decodeString(data);
                        break;
                    }
                    case 71: {
                        // Three points, each halved and made relative to the current box, passed
                        // to RectElement's six-coordinate constructor.
                        int x1 = PageCommandReader.currentPage.box.x + (readVarInt() + 1 >> 1);
                        int y1 = PageCommandReader.currentPage.box.y + (readVarInt() + 1 >> 1) + (PageCommandReader.currentPage.box.depth == 0 ? Metrics.lineGap : 0);
                        int x2 = PageCommandReader.currentPage.box.x + (readVarInt() + 1 >> 1);
                        int y2 = PageCommandReader.currentPage.box.y + (readVarInt() + 1 >> 1) + (PageCommandReader.currentPage.box.depth == 0 ? Metrics.lineGap : 0);
                        int x3 = PageCommandReader.currentPage.box.x + (readVarInt() + 1 >> 1);
                        int y3 = PageCommandReader.currentPage.box.y + (readVarInt() + 1 >> 1) + (PageCommandReader.currentPage.box.depth == 0 ? Metrics.lineGap : 0);
                        RectElement rectElem = new RectElement(x1, y1, x2, y2, x3, y3, PageCommandReader.currentPage.box);
                        PageCommandReader.currentPage.addElement(rectElem);
                        break;
                    }
                    case 73:
                    {
                    	// Makes the next command 36 with a short or missing URL open the report
                    	// dialog.
                    	AlertScreen.errorShown = true;
                    	break;
                    }
                    case 74: {
                    	// Labelled field: a frame, a selectable label over the left 60 percent and
                    	// a filled text block over the rest; w 100 gives a label 60 wide and a
                    	// block 39 wide starting 61 to the right. Values are halved without
                    	// rounding, and nothing is added without data.
                    	MultiME.out.println("Parse <FBT");
                		int x = PageCommandReader.currentPage.box.x + (readVarInt() >> 1);
                        int y = PageCommandReader.currentPage.box.y + (readVarInt() >> 1) + (PageCommandReader.currentPage.box.depth == 0 ? Metrics.lineGap : 0);
                        int w = readVarInt() >> 1;
                        int h = readVarInt() >> 1;
                        int sz = readVarInt();
                        if (sz > 0) {
                            byte[] data = new byte[sz];
                            PageCommandReader.commandStream.readFully(data);
                            sz = readVarInt();
                            byte[] text = null;
                            if (sz > 0) {
                            	text = new byte[sz];
                                PageCommandReader.commandStream.readFully(text);
                            }
                            RectElement rectElem = new RectElement(x, y, w, h, PageCommandReader.currentPage.box);
                            int labelWidth = w * 60 / 100;
                            if(text == null) {
                            	text = "".getBytes();
                            }
                            TextElement textElem = new TextElement(x, y, labelWidth, h, 0, text, PageCommandReader.currentPage.box);
                            textElem.selectable  = true;
                            TextBlockElement textBlock  = new TextBlockElement(x + labelWidth + 1, y, w - (labelWidth + 1), h, data, PageCommandReader.currentPage.box);
                            textBlock.fill  = true;
                            PageCommandReader.currentPage.addElement(rectElem);
                            PageCommandReader.currentPage.addElement(textElem);
                            PageCommandReader.currentPage.addElement(textBlock);
                        }
                		break;
                    }
                    case 75: {
                        // Dismisses any active dialog first, then asks to accept or cancel the
                        // decoded text.
                        byte[] data = new byte[PageCommandReader.readVarInt()];
                        PageCommandReader.commandStream.readFully(data);
                        if (PageCanvas.activeDialog != null) {
                        	PageCanvas.suppressRepaint = false;
                        	PageCanvas.activeDialog.dismiss();
                        }
                        DialogScreen.show("", BitmapFont.decodeString(data), "Accept", 129, "Cancel", 2);
                    	break;
                    }
                    case 17: {
                    	// Scroll position stored as sent, without halving.
                    	THJava.scrollX = PageCommandReader.readVarInt();
                    	THJava.scrollY = PageCommandReader.readVarInt();
                    	break;
                    }
                    case 16: {
                        // End of answer: collects garbage, repaints fully when paused or
                        // backgrounded at zoom level 0, and ends the pass.
                        System.gc();
                        if ((THJava.paused || THJava.backgrounded) && PageCanvas.zoomLevel == 0) {
                        	THJava.app.getPageCanvas().fullRepaint();
                        }
                        return PageCommandReader.bytesRead;
                    }
                    default:
                        break;
                }
                if (!THJava.paused) {
                	// While loading, free memory under half the threshold relays out and trims the
                	// page; if it is still under half after collection the loop stops and the
                	// partial page stands.
                	if (this.loading && Runtime.getRuntime().freeMemory() < THJava.memoryThreshold / 2) {
                		PageCommandReader.currentPage.relayoutAll();
                		PageCommandReader.currentPage.trim(THJava.memoryThreshold);
                		System.gc();
                		if (Runtime.getRuntime().freeMemory() < THJava.memoryThreshold / 2) {
                			break;
                		}
                	}
                }
            }
        } catch (IOException ex) {
            // End of stream ends the pass normally; other I/O errors leave unchecked through
            // rethrow.
            if (!(ex instanceof EOFException)) {
            	throw PageCommandReader.<RuntimeException>rethrow(ex);
            }
        } catch (OutOfMemoryError ex) {
            // Out of memory during an image command propagates; elsewhere the app's handler runs
            // and the count read so far is returned. Any other exception is swallowed.
            if (opcode == 12) {
            	throw ex;
            }
            THJava.handleOutOfMemory(THJava.memoryThreshold, null);
        } catch (Exception ex) {
        }
        return PageCommandReader.bytesRead;
    }
    
    /**
     * A single saved clip: a second saveClip before restoreClip overwrites the first.
     */
    private static int savedClipX = 0;
    private static int savedClipY = 0;
    private static int savedClipWidth = 0;
    private static int savedClipHeight = 0;

    public static void saveClip() {
    	// Needs graphics set through setGraphics.
    	savedClipX = graphics.getClipX();
    	savedClipY = graphics.getClipY();
    	savedClipWidth = graphics.getClipWidth();
    	savedClipHeight = graphics.getClipHeight();
    }

    public static void restoreClip() {
        graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    // Estimates the bytes needed per pixel from the display's color and alpha depth
    private static int computeBytesPerPixel() {
        // Example: 65536 colours halve to 2 after 15 steps, giving 16 bits; 256 alpha levels give
        // 8; 24 bits make 3 bytes. With 2 alpha levels the first halving reaches 1, giving 1 bit,
        // and 17 bits round up to 3 bytes.
        int colorCount = FakeDisplay.getDisplay(THJava.app).numColors();
        int alphaCount = FakeDisplay.getDisplay(THJava.app).numAlphaLevels();
        int colorBits = 1;
        int alphaBits = 1;
        int levels = colorCount;
        int bits = 1;
        // Counts halvings until the value is 2 (bits + 1) or below 2 (bits), so a power of two
        // yields its exponent and other counts round down; the loop stops after 32 steps.
        while (bits <= 32) {
            levels >>= 1;
            if (levels == 2) {
                colorBits = bits + 1;
                break;
            }

            if (levels < 2) {
                colorBits = bits;
                break;
            }
            bits++;
        }
        levels = alphaCount;
        bits = 1;
        while (bits <= 32) {
            levels >>= 1;
            if (levels == 2) {
                alphaBits = bits + 1;
                break;
            }
            
            if (levels < 2) {
                alphaBits = bits;
                break;
            }
            bits++;
        }
        // Rounds the bit total up to whole bytes.
        if ((colorBits + alphaBits) % 8 == 0) {
        	return colorBits + alphaBits >> 3;
        } else {
        	return 1 + (colorBits + alphaBits >> 3);
        }
    }

    public static void initStyles() {
        // Rebuilds the three styles from a freshly loaded size table; link and header fonts alias
        // medium and large, the active style restarts at small, and popupFont is left as it was.
        BitmapFont.reset();
        styleSizes = BitmapFont.loadSizes();
        smallStyle = new BitmapFont("ABC", styleSizes[0], 0, supportsAlpha);
        mediumStyle = new BitmapFont("ABC", styleSizes[1], 0, supportsAlpha);
        largeStyle = new BitmapFont("ABC", styleSizes[2], 0, supportsAlpha);
        activeStyle = smallStyle;
        linkFont = mediumStyle;
        headerFont = largeStyle;
    }

    public static void loadPopupFont() {
        // Built once, bold at the medium size, and kept across initStyles.
        if (popupFont == null) {
            popupFont = new BitmapFont("ABC", styleSizes[1], javax.microedition.lcdui.Font.STYLE_BOLD, supportsAlpha);
        }
    }

    /** The screen keeps what it shows until the next answer is read. */
    public static void pauseLayout() {
        PageCanvas.suppressRepaint = true;
    }

    public static int computePageHeight() {
        // Height for the start page: history entries with no URL or the active URL, plus favourite
        // folders, make the row count; the largest of that, favourites and feeds, plus 10 spare
        // rows, times line height plus 10, plus lineGap and 30, never below the viewport. Example:
        // 5, 3 and 2 with line height 12 and lineGap 4 give 15 * 22 + 34 = 364.
        int viewportHeight = THJava.app.getPageCanvas().getBuffer().getHeight();
        
        int historyCount = PageCommandReader.storage.history.size();
        int favoriteCount = PageCommandReader.storage.favorites.size();
        int feedCount = PageCommandReader.storage.feeds.size();

        int lineHeight = PageCommandReader.largeStyle.getLineHeight();
        int rows = 0;
		for (int i = 0; i < historyCount; i++) {
		    FeedItem item;
		    if ((item = (FeedItem)PageCommandReader.storage.history.elementAt(i)) != null  && (item.url == null || "".equals(item.url) ||  item.url.equals(StartPageTab.activeUrl)))
		    {
		    	++rows ;
		    }
		}
        rows += PageCommandReader.storage.favFolders.size();
        int pageHeight = Math.max(Math.max(rows, favoriteCount), feedCount);
        pageHeight += 10;
        pageHeight = Math.max(pageHeight * (
                lineHeight +  10) + Metrics.lineGap + 30, viewportHeight);
        return pageHeight;
    }
    
    static boolean ensureStyles() {
        // Builds the styles only if one is missing, checking support with the protocol state set
        // to 1 for the check; state and pending flag are restored on both paths, and false means
        // no styles could be made.
        if (PageCommandReader.smallStyle == null || PageCommandReader.mediumStyle == null || PageCommandReader.largeStyle == null) {
            byte savedState = ProtocolState.state;
            boolean savedPending = ProtocolState.pending;
            ProtocolState.state = 1;
            if (!THJava.isSupported(1)) {
                ProtocolState.state = savedState;
                ProtocolState.pending = savedPending;
                return false;
            }
            PageCommandReader.initStyles();
            ProtocolState.state = savedState;
            ProtocolState.pending = savedPending;
        }
        return true;
    }

    public static void updateViewBounds() {
        // Needs currentPage and its root box; navigate calls it right after caching the page.
        viewX = currentPage.rootBox.getX() + THJava.app.getPageCanvas().offsetX;
        viewY = currentPage.rootBox.getY() + THJava.app.getPageCanvas().offsetY;
        viewWidth = THJava.app.getPageCanvas().viewportWidth;
        viewHeight = THJava.app.getPageCanvas().viewportHeight;
    }

    final void navigate(int navType) {
        // Builds the local start page in place of the current one: caches the outgoing page, lays
        // out a URL field, two divider lines and three chained tabs, and sets replacingPage so the
        // next command 1 or 3 discards this page. navType picks the selected tab and is kept in
        // navigationType.
        if (THJava.historyMode && THJava.useCache) {
            // In history mode with the cache in use, the default palette and saved hint width
            // return and the styles are rebuilt.
            ProtocolState.state = THJava.defaultPalette;
            PageCommandReader.initStyles();
            THJava.hintWidth = THJava.savedHintWidth;
        }
        
        navigationType = (byte)navType;
        // The player is told to stop before it is closed and dropped.
        if (THJava.activePlayer != null) {
            THJava.activePlayer.update("stop");
            THJava.activePlayer.close();
            THJava.activePlayer = null;
        }

        // Resources are released unless the app is suspended.
        if (!THJava.suspended) {
        	THJava.releaseResources();
        }

        // Without styles nothing is built, and the old page stays current.
        if (!PageCommandReader.ensureStyles()) {
            return;
        }
        THJava.layoutCache = new Metrics(THJava.app.getPageCanvas().pageWidth);
        PageCanvas canvas = THJava.app.getPageCanvas();
        PageCanvas.pageOffset = Metrics.lineGap - (-canvas.marginLeft + canvas.offsetY);
        ProgressBar.loadingTextWidth = 0;
        int yPos = Metrics.lineGap;
        this.loading = true;
        THJava.prevScrollX = THJava.scrollX;
        THJava.prevScrollY = THJava.scrollY;
        THJava.scrollX = 0;
        THJava.scrollY = 0;
        PageCanvas.scrollPos = 0;
        PageCanvas.pendingRender = null;
        String savedTitle = "";
        byte[] savedData = null;
        // The outgoing page is cached only if nothing is cached yet and it is not itself a
        // replacement, so a second navigate keeps the real page; its URL, title and data carry
        // over when the cache is not in use.
        if (PageCommandReader.currentPage != null && !THJava.useCache) {
            if (PageCommandReader.cachedPage == null && !THJava.replacingPage) {
            	PageCommandReader.cachedPage = PageCommandReader.currentPage;
            	PageCommandReader.updateViewBounds();
            }
        	PageCommandReader.currentUrl = PageCommandReader.currentPage.url;
            savedTitle = PageCommandReader.currentPage.title;
            savedData = PageCommandReader.currentPage.data;
        }
        THJava.useCache = false;

        PageCommandReader.currentPage = null;
        PageCommandReader.paletteCount = 0;

        // A repeated navigate keeps the style saved by the first one instead of the mode-0 style
        // set below.
        if(! THJava.replacingPage) {
        	pendingMode = (byte)THJava.app.getPageCanvas().pageStyle;
        }

        THJava.app.getPageCanvas().setMode(0);
        PageCommandReader.activeStyle = PageCommandReader.mediumStyle;
        PageCommandReader.currentPage = new PageModel();
        THJava.replacingPage = true;
        
        if (THJava.keyOnLoad)
        {
        	THJava.app.sendKey(97);
        }
        
        THJava.app.getPageCanvas().refreshAll();
        int pageWidth = THJava.app.getPageCanvas().pageWidth;
        int pageHeight = PageCommandReader.computePageHeight();
        int headerHeight = PageCommandReader.largeStyle.getLineHeight();
        PageCommandReader.currentPage.contentWidth = pageWidth;
        PageCommandReader.currentPage.contentHeight = pageHeight;
        if (PageCommandReader.currentUrl != null) {
        	PageCommandReader.currentPage.url = PageCommandReader.currentUrl;
            PageCommandReader.currentPage.title = savedTitle;
            PageCommandReader.currentPage.data = savedData;
        }
        int screenWidth = THJava.app.getPageCanvas().getBuffer().getWidth();
        int screenHeight = THJava.app.getPageCanvas().getBuffer().getHeight();
        // Root box of screen size with page-sized content, followed by a white rectangle filling
        // the page.
        PageBox rootBox = new PageBox(0, 0, 0, screenWidth, screenHeight, pageWidth, pageHeight, 0);
        rootBox.kind = 1;
        PageCommandReader.currentPage.addElement(rootBox);
        ColorElement white = new ColorElement(0xFFFFFF);
        PageCommandReader.currentPage.addElement(white);
        RectElement rectElem = new RectElement(0, 0, pageWidth, pageHeight, PageCommandReader.currentPage.box);
        PageCommandReader.currentPage.addElement(rectElem);
        yPos += 14;
        int fieldWidth = THJava.app.getPageCanvas().pageWidth - 16;
        // URL field inset 8 pixels on each side, 14 below lineGap, and made the start page's
        // active input.
        TextField urlField = new TextField(8, yPos, fieldWidth, 0, 0, 2, "www.", PageCommandReader.currentPage.box, false);
        urlField.kind = 1;
        PageCommandReader.currentPage.addElement(urlField);
        StartPageTab.activeInput = urlField;
        // rowY sits 4 pixels below the field; a gray and a light gray 1-pixel line go 4 and 5
        // below that, and the tabs 10 below.
        int rowY = yPos + (urlField.getHeight() + 4);
        ColorElement gray = new ColorElement(0x808080);
        ColorElement lightGray = new ColorElement(0xC0C0C0);
        PageCommandReader.currentPage.addElement(gray);
        rectElem = new RectElement(0, rowY + 4, THJava.app.getPageCanvas().pageWidth, 1, PageCommandReader.currentPage.box);
        PageCommandReader.currentPage.addElement(rectElem);
		PageCommandReader.currentPage.addElement(lightGray);
        rectElem = new RectElement(0, rowY + 5, THJava.app.getPageCanvas().pageWidth, 1, PageCommandReader.currentPage.box);
        PageCommandReader.currentPage.addElement(rectElem);
        rowY += 10;
        // Three tabs across the screen: width 240 gives segments of 80, the first two 78 wide for
        // a 2-pixel gap and the last a full 80; the tab matching navType is selected.
        int segWidth = screenWidth / 3;
        // All three tabs share an id 3 above the root's child count.
        int id = PageCommandReader.currentPage.rootBox.children.size() + 3;
        StartPageTab favoritesTab = new StartPageTab(0, rowY, segWidth - 2, headerHeight + 6, (byte)0, navType == 0, id, rootBox);
        favoritesTab.kind = 1;
        PageCommandReader.currentPage.addElement(favoritesTab);
        int middleX = segWidth;
        StartPageTab historyTab = new StartPageTab(middleX, rowY, segWidth - 2, headerHeight + 6, (byte)2, navType == 2, id, rootBox);
        historyTab.kind = 1;
        PageCommandReader.currentPage.addElement(historyTab);
        StartPageTab feedsTab = new StartPageTab(middleX + segWidth, rowY, segWidth, headerHeight + 6, (byte)1, navType == 1, id, rootBox);
        feedsTab.kind = 1;
        PageCommandReader.currentPage.addElement(feedsTab);
        // Tabs are chained in display order through next and prev.
        favoritesTab.next = historyTab;
        historyTab.prev = favoritesTab;
        historyTab.next = feedsTab;
        feedsTab.prev = historyTab;
        THJava.app.getPageCanvas().pageBackground = null;
        THJava.refreshView();
        THJava.app.getPageCanvas().setLoading(false);
    }

    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("bj");
		viewX = 0;
		viewY = 0;
		viewWidth = 0;
		viewHeight = 0;
	    graphics = null;
	    supportsAlpha = BitmapFont.isSupported(THJava.app)?1:0;
	    pendingUrl = null;
	    needsPageRebuild = false;
	    needsFontRebuild = false;
	    defaultUrl = "";
	    paletteCount = 0;
	    pageBackground = 0xFFFFFF;
	    currentUrl = null;
	    pendingMode = 0;
	    memoryBaseline = 0L;
	    navigationType = 2;
	    downloadUrl = null;
	    appVersion = THJava.app.getAppProperty("MIDlet-Version");
    }
    
    public static void staticSuperCleaningRoutine()
    {
    	storage = null;
		currentPage = null;
		cachedPage = null;	
		viewX = 0;
		viewY = 0;
		viewWidth = 0;
		viewHeight = 0;
	    graphics = null;
	    supportsAlpha = 0;	    	
	    activeStyle = null;    
	    smallStyle = null;
	    mediumStyle = null;
	    largeStyle = null;
	    styleSizes = null;	
	    commandStream = null;	
	    bytesRead = 0L;
	    latestVersion = null;
	    pendingUrl = null;
	    latestVersionUrl = null;
	    needsPageRebuild = false;
	    needsFontRebuild = false;
	    defaultUrl = null;
	    paletteCount = 0;
	    pageBackground = 0;
	    currentUrl = null;
	    pendingMode = 0;
	    memoryBaseline = 0L;
	    navigationType = 0;
	    downloadUrl = null;
	    appVersion = null;
	    savedClipX = 0;
	    savedClipY = 0;
	    savedClipWidth = 0;
	    savedClipHeight = 0;
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to a type variable is unchecked and erased, so the Throwable leaves unchanged;
        // the RuntimeException return type only lets callers write throw before the call.
        throw (T) thrown;
    }

}
