import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen for full screen display
 *
 */
public abstract class ScreenCanvas extends Canvas implements Screen {
	
	/**
	 * Screen title bar
	 */
	public Component titleBar;
	
	/**
	 * Render title bar on top of background
	 */
	private boolean titleAtTop;
	
	/**
	 * Style applied to the title bar
	 */
	private Localizer titleStyle;

	/**
	 * Optional bar below the title bar
	 */
	private Component secondaryBar;
	
	/**
	 * Height of the secondary bar
	 */
	public int secondaryBarHeight;
	
	/**
	 * Height of the title bar
	 */
	public int titleBarHeight;

	/**
	 * Background image and color
	 */
	public Background background;
	
	/**
	 * Overlay image
	 */
	public Painter overlay;
	
	/**
	 * Attributes
	 */
	public Localizer spec;
	
	/**
	 * Integer - Visible height
	 */
	public int visibleHeight;

	/**
	 * Integer - Height used when not in full screen mode
	 */
	public int fullHeight;

	/**
	 * Integer - Screen width
	 */
	public int width;

	/**
	 * Soft key items...
	 */
	private SoftKeyBar softKeyBar;
	
	/**
	 * Screen title
	 */
	public String title;

	/**
	 * Command Event Listener
	 */
	private CommandListenerHolder commandListener;

	/**
	 * Main content menu
	 */
	public ItemHost menu;

	/**
	 * Boolean - Center Aligned
	 */
	private boolean centerAligned;

	/**
	 * Boolean - Right Aligned
	 */
	private boolean rightAligned;

	/**
	 * Boolean - Center content vertically
	 */
	private boolean alignVCenter;

	/**
	 * Boolean - Align bottom
	 */
	private boolean alignBottom;

	/**
	 * Boolean - Size to content
	 */
	private boolean sizeToContent;

	/**
	 * Boolean - Fit height
	 */
	private boolean fitHeight;

	/**
	 * Boolean - Initialized
	 */
	private boolean initialized;

	/**
	 * Integer - Screen height
	 */
	public int height;

	/**
	 * Integer - Command Area Height
	 */
	public int commandAreaHeight;

	/**
	 * Boolean - Command Bar hidden
	 */
	private boolean commandsHidden;
	
	/**
	 * Command fired by the FIRE game action.
	 */
	private Command okCommand;
	
	/**
	 * Command bar
	 */
	private final CommandController commandBar;
	
	/**
	 * Component owning current commands
	 */
	public Component commandOwner;

	/**
	 * Boolean - Title Visible
	 */
	private boolean titleVisible = true;

	/**
	 * Ticker text item
	 */
	private TextItem ticker;

	/**
	 * Boolean - Ticker visible
	 */
	private boolean tickerVisible;

	/**
	 * Integer - Spacing
	 */
	public int spacing;

	/**
	 * Image - Splash image
	 */
	private Image splashImage;

	/**
	 * Integer - X Axis Splash Image
	 */
	private int splashX;

	/**
	 * Splash Image - Y Axis
	 */
	private int splashY;

	/**	
	 * Integer - X Axis Content 
	 */
	public int contentX;
	
	/**	
	 * Integer - Y Axis Content 
	 */
	public int contentY;

	/**
	 * Integer - Width Content
	 */
	public int contentWidth;
	
	/**
	 * Integer - Height content
	 */
	public int contentHeight;

	/**
	 * Margin - Left
	 */	
	private int marginLeft;

	/**
	 * Margin - Right
	 */
	private int marginRight;

	/** 
	 * Padding - Top
	 */
	private int paddingTop;

	/**
	 * Padding - Bottom
	 */
	private int paddingBottom;

	/** 
	 * Boolean - Show previous screen
	 */
	private boolean showPrevious;

	/**
	 * Previous screen
	 */
	private Screen previousScreen;

	/**
	 * Fade overlay
	 */
	private Background fadeOverlay;
	
	/**
	 * Event listener - Action
	 */
	public EventListener actionListener;

	/**
	 * Boolean - Action sent
	 */
	private boolean actionSent;
	
	/**
	 * Listener - item
	 */
	public ItemListener itemListener;
	
	/**
	 * Screen lock for atomic update and paint
	 */
	private final Object lock = new Object();
	
	/**
	 * Commands added by current owner or menu item
	 */
	private CommandList addedCommands;
	
	/**
	 * Last event time
	 */
	public long lastEventTime;

	/**
	 * Boolean - Command running
	 */
	private boolean commandRunning;

	/**
	 * Boolean - Handling key
	 */
	public boolean handlingKey;

	/**
	 * Boolean - Repaint pending
	 */
	public boolean repaintPending;

	/**
	 * Screen constructor.
	 * 
	 * @param title Screen title
	 * @param spec The specification associated.
	 * @param withMenu Set to <code>true</code> if there is a menu to display.
	 */
	public ScreenCanvas(String title, Localizer spec, boolean withMenu) {
		if (withMenu) {
			menu = new ItemHost(true);
			menu.screen = this;
			menu.focused = true;
		}

		this.spec = spec;
		commandListener = new CommandListenerHolder(this);
		commandBar = new CommandController(this, AppDisplay.keyMap);
		super.setFullScreenMode(true);

		// Set the title
		setTitle(title);
	}

	/**
	 * Initialize menu and screen item components. Invoked on first show or paint.
	 */
	private void initialize() {
		UpdateThread eventThread = null;

		// Update full screen size
		super.setFullScreenMode(true);
		height = getHeight();
		visibleHeight = getHeight();
		fullHeight = visibleHeight;
		width = getWidth();

		// Fall back to a default size if the width is unknown
		if (width == 0) {
			// A width of 0 is treated as unknown, and a 240 by 320 size is used in its place. The
			// visible and full heights keep their values from the reads above.
			width = 240;
			height = 320;
		}

		// Launch the update thread once
		if (AppDisplay.updateThread == null) {
			// The thread is only started at the end of this method, after initialized is set, so
			// its first drawFrame call does not return early.
			eventThread = AppDisplay.updateThread = new UpdateThread();
		}

		// Set screen attributes
		if (spec != null) {
			// Applying the constructor spec first sets the margins and flags before the title and
			// command bar are measured.
			applySpec(spec);
		}

		// Set the title and apply spec
		if (spec == null) {
			title = computeTitle();
			applySpec(AppDisplay.specFor(this));
		} else {
			title = spec.name;
		}

		// Compute height of command bar
		commandAreaHeight = commandBar.getItemHeight(width, width);

		// Compute heights of menu
		int titleSkip = fullHeight - visibleHeight;
		// Example: height 320 and a command area of 40 give a fullHeight of 280. With a titleSkip
		// of 0, visibleHeight is also 280.
		fullHeight = height - commandAreaHeight;
		visibleHeight = fullHeight - titleSkip;

		// Assign a menu screen owner
		if (menu != null) {
			menu.screen = this;
		}

		int maxWidth = width - marginLeft - marginRight;
		if (titleBar != null) {
			titleBarHeight = titleBar.getItemHeight(maxWidth, maxWidth);
		}
			
		// Layout screen items
		commandBar.relativeY = visibleHeight;
		layoutContent(0, 0, width, visibleHeight);

		// Set initialized and launch update thread
		initialized = true;
		if (eventThread != null) {
			eventThread.start();
		}
	}
	
	/**
	 * Mark the screen for a new layout on next paint when its size depends
	 * on the content.
	 */
	public void markRepaint() {
		// Only screens whose size follows their content need a new layout. For any other screen,
		// the next paint skips layoutContent.
		if (sizeToContent || fitHeight) {
			repaintPending = true;
		}
	}

	/**
	 * Repaint all
	 */
	public void refresh() {
		// Refreshes are skipped while a key is being handled. keyPressed refreshes once itself
		// after the key is processed.
		if (!handlingKey) {
			DisplayUtil.refresh(this);
		}
	}
	
	/**
	 * Repaint a specific region bounded by {@code x,y,width,height}
	 * 
	 * @param x Paint region
	 * @param y Paint region
	 * @param w Paint region
	 * @param h Paint region
	 */
	public void repaintRegion(int x, int y, int w, int h) {
		if (!handlingKey) {
			DisplayUtil.refreshRegion(this, x, y, w, h);
		}
	}
	
	/**
	 * Layout all screen content bounded by {@code x,y,width,height}.
	 * Noop if {@code w} or {@code h} is below {@code 1}.
	 * 
	 * @param x Paint region
	 * @param y Paint region
	 * @param w Paint region
	 * @param h Paint region
	 */
	public void layoutContent(int x, int y, int w, int h) {
		// A zero or negative area leaves the previous content bounds untouched.
		if (w < 1 || h < 1) {
			return;
		}

		// Measure screen elements
		int maxWidth = width - marginLeft - marginRight;
		if (titleBar != null) {
			titleBarHeight = titleBar.getItemHeight(maxWidth, maxWidth);
		}
		if (secondaryBar != null) {
			secondaryBar.relativeX = marginLeft;
			secondaryBar.relativeY = titleBarHeight;
			secondaryBarHeight = secondaryBar.getItemHeight(maxWidth, maxWidth);
		}

		// Calculate bounds of screen elements
		int left = x + marginLeft;
		int contentWidth = w - (marginLeft + marginRight);
		int contentY = y + paddingTop;
		int contentHeight = h - (paddingTop + paddingBottom);
		// The content starts below the title bar, the secondary bar and the spacing. The soft keys
		// are taken off the remaining height at the bottom.
		int barsHeight = titleBarHeight + secondaryBarHeight + spacing;
		int contentBottom = contentY + barsHeight;
		int softKeysHeight = 0;
		if (softKeyBar != null) {
			softKeysHeight = softKeyBar.getItemHeight(contentWidth, contentWidth);
		}
		// Example: h 280 with no padding, a title of 30, a secondary bar of 0, spacing 4 and soft
		// keys of 20 gives contentY 34 and contentHeight 226.
		int contentResidual = contentHeight - (barsHeight + softKeysHeight);

		// Layout content screen elements
		this.contentX = left;
		this.contentY = contentBottom;
		this.contentWidth = contentWidth;
		this.contentHeight = contentResidual;
		if (menu != null) menu.setScrollHeight(contentResidual);
	}

	/**
	 * Initialize the display screen if the screen has not been initialized.
	 * Populate {@link ScreenCanvas#fadeOverlay} to enable screen fade in transitions. 
	 * End by layout content.
	 */
	public void showNotify() {
		ScreenCanvas prev = null;
		
		// Initialize screen once
		try {
			if (!initialized) {
				initialize();
			}
			
			// Show the previous screen behind this one with a fade overlay
			if (showPrevious) {
				// A new overlay is made on every show because hideNotify() drops it.
				fadeOverlay = new PolygonFill(0xFFFFFF);
				Displayable last = DisplayUtil.getCurrent(AppDisplay.display);
				// When the last shown displayable resolves to this screen, the current screen is
				// used as the backdrop candidate instead.
				if (last == this) last = AppDisplay.currentScreen;
				if (last != this && last instanceof Screen) {
					prev = (last instanceof ScreenCanvas) ? (ScreenCanvas) last : null;
					if (prev != null) {
						ScreenCanvas walker = prev;
						// Walk back through the chain of previous screens starting at the last
						// shown one. If the chain leads back to this screen, the screen this one
						// was stacked on is used instead, so two screens never paint each other as
						// their backdrop.
						while (walker != null && walker.previousScreen instanceof ScreenCanvas) {
							walker = (ScreenCanvas) walker.previousScreen;
							if (walker == this) {
								last = (Displayable) walker.previousScreen;
								prev = (last instanceof ScreenCanvas) ? (ScreenCanvas) last : null;
								break;
							}
						}
					}
					
					// If this screen already has a backdrop and the new one does not point back
					// here, the new one replaces it. If the new one does point back here, its link
					// is cut instead, so the two screens never reference each other and paint()
					// cannot recurse between them.
					if (previousScreen != null && prev != null) {
						if (prev.previousScreen != this) {
							previousScreen = prev;
						} else {
							prev.previousScreen = null;
						}
					} else {
						previousScreen = (Screen) last;
					}
				}
			}
			
			Component[] items = getChildren();
			for (int i = 0; i < items.length; i++) {
				items[i].screen = this;
				items[i].showNotify();
			}
			if (menu != null) menu.showNotify();
			if (softKeyBar != null) softKeyBar.showNotify();


			// Layout screen elements
			int maxWidth = width - (marginLeft + marginRight);
			if (!commandBar.valid) {
				commandBar.doLayout(width, width);
			}
			if (menu != null && !menu.valid) {
				menu.doLayout(maxWidth, maxWidth);
			}
			if (titleBar != null && !titleBar.valid) {
				titleBar.doLayout(maxWidth, maxWidth);
			}
			if (softKeyBar != null && !softKeyBar.valid) {
				softKeyBar.doLayout(maxWidth, maxWidth);
			}

			layoutContent(0, 0, width, visibleHeight);
		} catch (Exception ignore) {
		}

		// Set current screen and event time
		AppDisplay.currentScreen = this;
		lastEventTime = System.currentTimeMillis();
	}

	/**
	 * Hide all. Reset fade overlay.
	 */
	public void hideNotify() {
		fadeOverlay = null;
		Component[] items = getChildren();
		for (int i = 0; i < items.length; i++) { items[i].hideNotify(); }
		if (menu != null) menu.hideNotify();
		if (softKeyBar != null) softKeyBar.hideNotify();
	}
	
	/**
	 * Apply screen attributes. Read and set member variables from spec.
	 * 
	 * @param spec The {@link Localizer} specification.
	 */
	public void applySpec(Localizer spec) {
		// Release a previously set Localizer
		if (spec != this.spec && this.spec != null) {
			this.spec.notifyChanged();
		}
		this.spec = spec;

		// Background and overlay image
		background = spec.background;
		overlay = spec.border;

		// Padding and margins
		paddingTop = spec.paddingTop;
		paddingBottom = spec.paddingBottom;
		marginLeft = marginRight = spec.marginLeft;
		if (menu != null) {
			menu.applySpec(spec, true);
		}

		// Layout flags
		alignVCenter = (spec.layout & 0x30) == 48;
		alignBottom = !alignVCenter && (spec.layout & 0x20) == 32;
		// The same pattern applies here: 3 needs both low bits for centering, and right alignment
		// needs only bit 2 without centering.
		centerAligned = (spec.layout & 3) == 3;
		rightAligned = !centerAligned && (spec.layout & 2) == 2;
		sizeToContent = (spec.layout & 0x400) == 1024;
		fitHeight = (spec.layout & 0x1000) == 4096;

		// Optional title styling
		titleStyle = (Localizer) spec.getObject(2);
		if (titleStyle != null && titleBar != null) {
			titleBar.applyStyle(titleStyle);
			int maxWidth = width - (marginLeft + marginRight);
			titleBarHeight = titleBar.getItemHeight(maxWidth, maxWidth);
		} else if (titleBar != null && titleBar.valid) {
			titleBar.valid = false;
			int maxWidth = width - (marginLeft + marginRight);
			titleBarHeight = titleBar.getItemHeight(maxWidth, maxWidth);
		}

		// Optional splash image and its position
		String path = this.spec.getString(52);
		if (path == null) {
			splashImage = null;
		} else try {
			splashImage = AppDisplay.loadImage(path, null, true);
			Integer value = this.spec.getInteger(53);
			if (value != null) splashX = value.intValue();
			value = this.spec.getInteger(54);
			if (value != null) splashY = value.intValue();
		} catch (IOException ignore) {}

		// Show previous menu underneath current menu
		Boolean showPrevValue = spec.getBoolean(116);
		if (showPrevValue != null) showPrevious = showPrevValue.booleanValue();
	}

	/**
	 * Update screen state
	 * 
	 * @param time Time to update
	 * @param gc The Surface instance
	 */
	public void drawFrame(long time, Surface gc) {
		if (!initialized) return;

		// Lock screen to ensure stability of screen elements
		synchronized (lock) {
			try {
				boolean needsRepaint = false;

				// Repaint if anything in flight
				if (background != null) {
					// Any changing background, transparent overlay or subclass request invalidates
					// the whole screen rather than a region.
					needsRepaint |= background.isSelectable();
				}
				if (overlay != null) {
					needsRepaint |= overlay.isTransparent();
				}
				needsRepaint |= needsRepaint();
				if (needsRepaint) {
					gc.add(0, 0, width, height);
				}

				// Update command bar state
				commandBar.animate(time, gc);
				if (menu != null) menu.animate(time, gc);
				if (titleBar != null) titleBar.animate(time, gc);
			} catch (Exception ignore) {}
		}
	}
	
	/**
	 * Test if any component needs MIDP repaint
	 * 
	 * @return Always returns {@code false}
	 */
	public boolean needsRepaint() {
		return false;
	}

	/**
	 * Overrides Canvas paint logic.
	 * 
	 * @param g Graphics context
	 */
	public void paint(Graphics g) {
		if (!initialized) {
			initialize();
		} else if (repaintPending) {
			layoutContent(0, 0, width, visibleHeight);
			repaintPending = false;
		}

		// Lock for atomic render operations
		synchronized (lock) {
		
			// Show previous menu
			if (showPrevious && previousScreen != null) {
				previousScreen.paint(g);
				if (fadeOverlay != null) {
					fadeOverlay.paint(0, 0, width, height, g);
				}
			} else {
				// Margins and padding are cleared too, so nothing of the screen before stays there.
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, width, height);
			}
			
			int contentWidth = width - marginLeft - marginRight;
			int left = marginLeft;
			int right = left + contentWidth;
			int contentHeight = height - paddingTop - paddingBottom;
			int y = paddingTop;
			int commandsHeight = commandBar.getItemHeight(width, width);
			contentHeight -= commandsHeight;

			// Align for fit width, center and right align
			if (sizeToContent) {
				int maxWidth = this.contentWidth;
				if (menu != null) {
					maxWidth = menu.getItemWidth(contentWidth, contentWidth);
					if (titleBar != null && titleBar.width > maxWidth) {
						titleBarHeight = titleBar.getItemHeight(maxWidth, maxWidth);
					}
				}
				contentWidth = maxWidth;
				if (rightAligned) {
					// Shift screen over
					left = right - contentWidth;
				} else if (centerAligned) {
					// Center screen
					int leftOver = right - left - contentWidth;
					left += (leftOver >> 1);
					right -= (leftOver >> 1);
				} else {
					right = left + contentWidth;
				}
			}

			// Shrink to content height, then align bottom or center vertically
			if (fitHeight) {
				int maxHeight = this.contentHeight;
				if (menu != null) {
					int preferred = menu.getItemHeight(contentWidth, contentWidth);
					if (preferred < maxHeight) maxHeight = preferred;
				}
				contentHeight = maxHeight + titleBarHeight;

				if (alignBottom) {
					// The extra 1 leaves a one-pixel gap above the command bar.
					y = visibleHeight - (paddingBottom + contentHeight + 1);
				} else if (alignVCenter) {
					int leftOver = visibleHeight - (paddingBottom + paddingTop + contentHeight);
					y = leftOver >> 1;
				}
			}

			// Remember the top of the clip
			int oldCY = g.getClipY();

			// Paint background *inside padded region*
			if (background != null) {
				int bh = contentHeight;
				int by = y;
				
				// Add in command height to background
				if (!commandsHidden) {
					bh += commandBar.getItemHeight(width, width);
				}

				// Offset for optional title bar
				if (titleAtTop) {
					bh -= titleBarHeight;
					by += titleBarHeight;
				}
				background.paint(left, by, contentWidth, bh, g);
			} else {
				int bh = contentHeight;
				int by = y;
				// Commands are hidden. Fill remaining in white
				if (commandsHidden) {
					// With the commands hidden, the white fill covers the whole visible height
					// minus the padding, plus one pixel.
					bh = visibleHeight - paddingTop - paddingBottom + 1;
				}

				// Offset for optional title bar
				if (titleAtTop) {
					bh -= titleBarHeight;
					by += titleBarHeight;
				}
				g.setColor(0xFFFFFF);
				g.fillRect(left, by, contentWidth, bh);
			}

			// Paint optional title bar
			int rowY = y;
			if (titleBar != null && titleVisible) {
				if (oldCY < y + titleBarHeight) {
					titleBar.paint(left, y, left, right, g);
				}
				rowY += titleBarHeight;
			}
			
			// Paint optional secondary menu bar
			if (secondaryBar != null) {
				secondaryBar.paint(left, rowY, left, right, g);
				secondaryBar.relativeY = rowY;
				rowY += secondaryBarHeight;
			}
			
			// Paint content menu
			int menuHeight = rowY;
			paintMenu(g);
			
			// Paint the animating ticker banner
			if (tickerVisible) {
				ticker.paint(marginLeft, menuHeight, marginLeft, right, g);
			}

			// Paint the soft system keys
			int softKeysY = contentY + this.contentHeight;
			if (softKeyBar != null) {
				softKeyBar.relativeX = marginLeft;
				softKeyBar.relativeY = softKeysY;
				softKeyBar.paint(marginLeft, softKeysY, marginLeft, right, g);
				softKeysY += softKeyBar.height;
			}
			
			// Paint optional overlay element
			if (overlay != null) {
				// The overlay starts one pixel above the content top.
				overlay.paint(left, y - 1, contentWidth, contentHeight, g);
			}
			
			// Paint the command bar
			commandBar.paint(0, visibleHeight, 0, width, g);
			
			// Paint optional splash image
			if (splashImage != null) {
				g.drawImage(splashImage, splashX, splashY, Graphics.TOP|Graphics.LEFT);
			}
		}
	}

	/**
	 * Override this method to paint the menu inside the content bounds of the screen
	 * 
	 * @param g Graphics context
	 */
	public void paintMenu(Graphics g) {

		// Clip to the content bounds
		int oldCX = g.getClipX(), oldCY = g.getClipY();
		int oldCW = g.getClipWidth(), oldCH = g.getClipHeight();
		int clipY = contentY;
		int clipX = contentX;
		int clipH = contentHeight;
		int clipW = contentWidth;
		g.clipRect(clipX, clipY, clipW, clipH);

		// Paint menu items if there is a menu and the height is not 0
		if (g.getClipHeight() > 0 && menu != null) {
			
			// Center or tail menu if height is less than available
			int preferredHeight = menu.getItemHeight(clipW, clipW);
			// Realignment only happens when the whole menu fits within the content height.
			if (preferredHeight <= clipH) {
				if (alignVCenter) {
					// Tighten and center vertically
					clipY += (clipH - preferredHeight) >> 1;
					// Example: clipH 200 and a preferred height of 100 move the menu down by 50
					// and set the viewport height to 150.
					menu.scrollHeight = clipH - ((clipH - preferredHeight) >> 1);
				} else if (alignBottom) {
					// Bottom align the menu
					clipY += (clipH - preferredHeight);
					menu.scrollHeight = preferredHeight;
				}
			}

			// Clip to preferred width and center horizontally
			int menuWidth = menu.width;
			if (centerAligned) {
				// Clip to the preferred width
				clipX += (clipW - menuWidth) >> 1;
				clipW -= (clipW - menuWidth);
			} else if (rightAligned) {
				int shiftRight = clipW - menuWidth;
				clipX += shiftRight;
				clipW -= shiftRight;
			}

			// Position menu
			menu.relativeX = clipX;
			menu.relativeY = clipY;
			
			// Paint menu clipped and centered after padding
			menu.paint(clipX, clipY, clipX, clipX + clipW, g);
		}
		g.setClip(oldCX, oldCY, oldCW, oldCH);
	}
	
	/**
	 * Return the text title of the screen
	 * 
	 * @return String value
	 */
	public String getTitle() {
		if (titleBar == null) return null;
		if (!(titleBar instanceof TextItem)) return null;
		return ((TextItem) titleBar).getText();
	}

	/**
	 * Set the menu title
	 * 
	 * @param title String title
	 */
	public void setTitle(String title) {
		setTitleItem(title, null);
	}

	/**
	 * Same as {@link #setTitle(String)} but accepts an optional {@link Localizer}
	 *
	 * @param title String title
	 * @param spec Allow for styling of title
	 */
	public void setTitleItem(String title, Localizer spec) {
		if (title != null) {
			// A null title removes the bar and its height. A new bar takes the given style, or
			// falls back to the spec's title style.
			titleBar = new TextItem(null, title, AppDisplay.defaultTextStyle);
			titleBar.screen = this;
			if (spec != null) titleBar.applyStyle(spec);
			else if (titleStyle != null) titleBar.applyStyle(titleStyle);
		} else {
			titleBar = null;
			titleBarHeight = 0;
		}
		
		// Only refresh if already showing.
		if (initialized && DisplayUtil.isVisible(this)) {
			// The title is only measured and laid out again when the screen is initialized and
			// showing. Otherwise, initialize() handles it later.
			if (titleBar != null) {
				int w = width - marginLeft - marginRight;
				titleBarHeight = titleBar.getItemHeight(w, w);
			}
			layoutContent(0, 0, width, visibleHeight);
			DisplayUtil.refresh(this);
		}
	}

	/**
	 * Key down event
	 *
	 * @param keyCode Key code
	 */
	public void keyPressed(int keyCode) {
		lastEventTime = System.currentTimeMillis();
		synchronized (lock) {
			try {
				handlingKey = true;

				// Look up game action, ignoring errors
				int gameAction = -1;
				try {
					gameAction = getGameAction(keyCode);
				} catch (Exception ignore) { }

				boolean navigated = false;

				// Check if command bar is locked
				if (!commandBar.active) {
					// Let the menu handle the key
					navigated = handleMenuKeyDown(keyCode, gameAction);
				}

				// Let the command bar handle the key if the menu did not
				if (navigated == false) {
					if (commandBar.handleKeyPressed(keyCode, gameAction) == true) {
						DisplayUtil.refresh(this);
						return;
					} else if (commandBar.keyHandled == true) {
						return;
					}
				}

				// Fire Action if not handled, and not the 5 key
				if (!navigated && gameAction == Canvas.FIRE && keyCode != Canvas.KEY_NUM5 && okCommand != null) fireCommand(okCommand);

				// Repaint and send action
				if (navigated) {
					notifyAction();
					DisplayUtil.refresh(this);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				handlingKey = false;
				actionSent = false;
			}
		}
	}

	/**
	 * Key repeat event
	 * 
	 * @param keyCode Key code
	 */
	public void keyRepeated(int keyCode) {
		try {
			handlingKey = true;

			lastEventTime = System.currentTimeMillis();
			// Unlike keyPressed, repeat and release default the game action to 0 and do not take
			// the screen lock.
			int gameAction = 0;
			try {
				gameAction = getGameAction(keyCode);
			} catch (Exception ignore) { }

			// Check if command bar processes key
			if (commandBar.handleKeyRepeated(keyCode, gameAction) == true) {
				DisplayUtil.refresh(this);
			} else if (commandBar.active) {
				// Command bar is locked, skip repainting
				return;
			} else if (handleMenuKeyRepeat(keyCode, gameAction) == true) {
				DisplayUtil.refresh(this);
			}
		} finally {
			handlingKey = false;
		}
	}

	/**
	 * Key up event
	 * 
	 * @param keyCode Key code
	 */
	public void keyReleased(int keyCode) {
		try {
			handlingKey = true;

			lastEventTime = System.currentTimeMillis();
			int gameAction = 0;
			try {
				gameAction = getGameAction(keyCode);
			} catch (Exception ignore) { }

			// Check if command bar processes key
			if (commandBar.handleKeyReleased(keyCode, gameAction) == true) {
				DisplayUtil.refresh(this);
			} else if (commandBar.active) {
				// Command bar is locked, skip repainting
				return;
			} else if (handleMenuKeyUp(keyCode, gameAction)) {
				DisplayUtil.refresh(this);
			}
		} finally {
			handlingKey = false;
		}
	}

	/**
	 * Override this method to create a dynamic method title
	 *
	 * @return Returns title
	 */
	public abstract String computeTitle();

	/**
	 * Return the child components of this screen. Empty by default.
	 *
	 * @return The child components
	 */
	public Component[] getChildren() {
		return new Component[0];
	}

	/**
	 * Override to handle internal keyDown events
	 * 
	 * @param keyCode The keycode
	 * @param gameAction The game action
	 * @return <code>true</code>, if action handled
	 */
	public boolean handleMenuKeyDown(int keyCode, int gameAction) {
		if (menu == null) return false;
		return menu.handleKeyPressed(keyCode, gameAction);
	}

	/**
	 * Override to handle internal keyRepeat events
	 *
	 * @param keyCode The keycode
	 * @param gameAction The game action
	 * @return <code>true</code>, if action handled
	 */
	public boolean handleMenuKeyRepeat(int keyCode, int gameAction) {
		if (menu == null) return false;
		return menu.handleKeyRepeated(keyCode, gameAction);
	}

	/**
	 * Override to handle internal keyUp events
	 *
	 * @param keyCode The keycode
	 * @param gameAction The game action
	 * @return <code>true</code>, if action handled
	 */
	public boolean handleMenuKeyUp(int keyCode, int gameAction) {
		if (menu == null) return false;
		return menu.handleKeyReleased(keyCode, gameAction);
	}

	/**
	 * Notify the Event listener that an action has happened
	 */
	public void notifyAction() {
		if (actionListener != null && actionSent == false) {
			actionSent = true;
			actionListener.onAction(this);
		}
	}
	
	/**
	 * Set the command listener.
	 * 
	 * @param listener The {@link CommandListener} for this component
	 */
	public void setCommandListener(CommandListener listener) {
		commandListener.next = listener;
	}
	
	/**
	 * Get the {@link CommandListener} for this screen
	 * 
	 * @return The {@link CommandListener} if available
	 */
	public CommandListener getCommandListener() {
		return commandListener.next;
	}
	
	/**
	 * Add a command (proxy for add command with style)
	 * 
	 * @param cmd {@link Command} to add
	 */
	public void addCommand(Command cmd) {
		addCommandWithStyle(cmd, AppDisplay.defaultStyle);
	}
	
	/**
	 * Add a command with a given style
	 * 
	 * @param cmd {@link Command} to Add
	 * @param style {@link Localizer} parameters describing command style
	 */
	public void addCommandWithStyle(Command cmd, Localizer style) {
		// Among OK commands, the one with the greater priority value wins. On a tie, the first
		// added is kept.
		if (cmd.getCommandType() == Command.OK && (okCommand == null || okCommand.getPriority() < cmd.getPriority())) {
			okCommand = cmd;
		}
		
		// Add command
		commandBar.addCommandWithStyle(cmd, style);
		
		// Measure and layout commands
		if (commandAreaHeight == 0 && initialized) {
			commandAreaHeight = commandBar.getItemHeight(width, width);
			visibleHeight = height - commandAreaHeight;
		}
		
		if (DisplayUtil.isVisible(this)) {
			DisplayUtil.refresh(this);
		}
	}
	
	/**
	 * Remove a command
	 * 
	 * @param cmd The {@link Command} to remove
	 */
	public void removeCommand(Command cmd) {
		commandBar.removeCommand(cmd);
		if (DisplayUtil.isVisible(this)) {
			DisplayUtil.refresh(this);
		}
	}
	
	/**
	 * Set the commands owner for the command controller
	 * 
	 * @param owner The owner of a command
	 */
	public void setCommandOwner(Component owner) {
		commandOwner = owner;
		
		// Add the listed commands to the command bar
		if (owner.commands != null) {
			Object[] cmds = owner.commands.toArray();
			if (addedCommands == null) {
				addedCommands = new CommandList(cmds.length);
			}

			for (int i = 0; i < cmds.length; i++) {
				Command cmd = (Command) cmds[i];
				if (cmd == null) break;
				boolean added = !commandBar.menuCommands.contains(cmd);
				if (added) {
					addCommand(cmd);
					addedCommands.add(cmd);
				}
			}
		} else if (addedCommands != null) {
			addedCommands.clear();
		}

		if (DisplayUtil.isVisible(this)) {
			DisplayUtil.refresh(this);
		}
	}
	
	/**
	 * Remove the commands set on the command owner
	 * 
	 * @param owner The {@link Component} owner. If this is the commandOwner, the
	 *  commandOwner value will be set to null.
	 */
	public void clearCommandOwner(Component owner) {
		if (owner.commands != null && addedCommands != null) {
			Object[] cmds = addedCommands.toArray();
			for (int i = 0; i < cmds.length; i++) {
				Command cmd = (Command) cmds[i];
				if (cmd == null) break;
				commandBar.removeCommand(cmd);
				
				// Reset the command area height when no commands remain
				if (commandBar.getCommandCount() == 0) {
					commandAreaHeight = 0;
				}
			}
			addedCommands.clear();
		}
		if (commandOwner == owner) {
			commandOwner = null;
		}
		
		if (DisplayUtil.isVisible(this)) {
			DisplayUtil.refresh(this);
		}
	}
	
	/**
	 * Fire the selected command
	 * 
	 * @param command {@link Command} to fire. Deactivates the command bar and passes
	 *  the command to the command listener with this screen as source.
	 */
	public void fireCommand(Command command) {
		commandBar.setActive(false);
		if (commandListener != null) {
			try {
				commandListener.commandAction(command, this);
			} catch (Exception ignore) {
			}
		}
	}
	
	/**
	 * Set the full screen mode for the {@link ScreenCanvas}
	 * 
	 * @param enable Enable full screen mode
	 */
	public void setFullScreenMode(boolean enable) {
		titleVisible = !enable;
		if (enable) {
			visibleHeight = height;
		} else {
			visibleHeight = fullHeight;
		}
		DisplayUtil.refresh(this);
	}

	/**
	 * Size the screen when the containing {@link javax.microedition.lcdui.Display} has
	 * a callback for resize events.
	 *
	 * @param width The new width of the screen
	 * @param height The new height of the screen
	 */
	public void sizeChanged(int width, int height) {
		if (!initialized) return;
		
		// Check that size has changed
		boolean changed = width != this.width || height != this.height;
		if (changed) {
			this.height = height;
			this.visibleHeight = height - commandAreaHeight;
			this.fullHeight = visibleHeight;
			this.width = width;
		}

		// Re-initialize the screen
		if (changed) {
			if (menu != null) menu.invalidate();
			if (titleBar != null) titleBar.valid = false;
			initialize();
		}
	}

	/**
	 * Sets the current item index for the menu
	 *
	 * @param index The index
	 */
	public void selectMenuIndex(int index) {
		// An index of -1 clears the current menu item. Any other index requires a menu.
		Component item = null;
		if (index != -1) {
			item = menu.get(index);
		} 
		setMenuItem(index, item, false);
	}
	
	/**
	 * Focuses the given item of the menu; an item the menu does not hold is ignored.
	 *
	 * @param item The menu item
	 */
	public void focus(Component item) {
		int index = menu == null ? -1 : menu.items.indexOf(item);
		if (index != -1) {
			setMenuItem(index, item, true);
		}
	}

	/**
	 * Sets a menu item
	 *
	 * @param index The index
	 * @param item The menu item
	 * @param force Boolean flag indicating if the menu item should be forced in
	 */
	public void setMenuItem(int index, Component item, boolean force) {
		
		// If the given item is not null and not visible and not forcing
		// don't set item index
		if (!(index == -1 || item == null) && (item.appearanceMode != 0 || force)) {
			menu.focus(index, item, 0);
		} else if (index == -1) {
			
			// By default, reset current menu item by setting to -1
			menu.focus(-1);			
		}
	}

	/**
	 * Test if current screen is this screen.
	 *
	 * @return The shown status of the screen
	 */
	public boolean isShown() {
		return AppDisplay.currentScreen == this;
	}

	/**
	 * Get current item - if showAll is set on the menu, the current item is the
	 * first visible item from the first visible index on
	 * 
	 * @return The current menu item
	 */
	public Component getCurrentItem() {
		if (menu != null) {
			if (menu.showAll) {
				Component[] items = menu.getItems();
				for (int i = 0; i < items.length; i++) {
					if (i >= menu.firstVisible && items[i].appearanceMode != 0) {
						return items[i];
					}
				}
			}
			return menu.focusedItem;
		} 
		return commandOwner;
	}
	
	/**
	 * Test if command bar is hidden or locked
	 * 
	 * @return The {@link CommandController} locked preference
	 */
	public boolean isCommandBarHidden() {
		return commandBar.active;
	}
	
	/**
	 * Invoke the item listener
	 * 
	 * @param item The {@link Component} triggering the {@link ItemListener} notification
	 */
	public void notifyItemChanged(Component item) {
		if (itemListener != null) {
			itemListener.onItemChanged(item);
		}
	}

	/**
	 * Command listener wrapper
	 */
	private static class CommandListenerHolder implements CommandListener {
		public CommandListener next;
		private final ScreenCanvas owner;

		CommandListenerHolder(ScreenCanvas owner) {
			this.owner = owner;
		}
		public void commandAction(Command c, Displayable d) {
			owner.commandRunning = true;
			
			try {
				// Climb menu hierarchy and fire local commands
				Component focused = owner.getCurrentItem();
				boolean handled = false;
				if (focused != null && focused.commandHandler != null && focused.commands != null) {
					if (focused.commands.contains(c)) {
						focused.commandHandler.onItemCommand(c, focused);
						handled = true;
					}
				} else if (focused instanceof ItemHost) {
					focused = ((ItemHost) focused).focusedItem;
					while (focused != null) {
						if (focused.commandHandler != null && focused.commands != null) {
							if (focused.commands.contains(c)) {
								focused.commandHandler.onItemCommand(c, focused);
								handled = true;
								break;
							}
						}
						
						if (focused instanceof ItemHost) {
							focused = ((ItemHost) focused).focusedItem;
						} else {
							focused = null;
						}
					}
				}

				// Notify the outer listener
				if (!handled && next != null) next.commandAction(c, d);
			} finally {
				// Cleared in finally, so a throwing handler cannot leave the screen marked as
				// running a command. markRepaint then lays the screen out again if its size
				// follows content.
				owner.commandRunning = false;
				owner.markRepaint();
			}
		}
	}
}
