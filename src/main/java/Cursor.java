import javax.microedition.lcdui.Graphics;

/**
 * A box that shows a menu, text, a message, an image-like entry or a numbered list.
 */
public final class Cursor {
	/** Main font */
	public static Font font;

	/** Entry drawn by box type 4 */
	private static CacheEntry source;

	/** Displaying items */
	private static Object[] items;

	/** Array for item IDs */
	static int[] itemIds;

	/** Array for values against each item */
	private static int[] itemValues;

	/** Timeout duration */
	private static int timeout;

	/** Current box type */
	public static int boxType;

	/** Accumulated elapsed time */
	private static int frameTicks;

	/** Title */
	private static char[] titleChars;

	/** Subtitle */
	private static char[] subtitleChars;

	/** Position of x-axis */
	private static int originX;

	/** Position of y-axis */
	private static int originY;

	/** Width of the box */
	private static int width;

	/** Height of the box */
	private static int height;

	/** Alignment and sizing flags */
	private static int flags;

	/** Whether the content has been laid out */
	public static boolean ready;

	/** Result buffer for layoutAxis() and layoutAxisFixed() */
	private static int[] layoutResult = new int[2];

	/** Selected row/index in the menu */
	public static int selectedIndex;

	/** Wrapped text lines */
	private static char[][] wrappedLines;

	/** Number of visible rows */
	private static int visibleRows;

	/** Maximum of scrolling */
	private static int maxScroll;

	/** First visible index, as integer */
	private static int scrollOffset;

	public static boolean visible = true;

	/**
	 * Activates and initializes a box.
	 *
	 * @param value type of box
	 */
	public static void setBoxType(int value) {
		boxType = value;
		ready = false;
		originX = 0;
		originY = 0;
		width = GameCore.bufferWidth;
		height = GameCore.bufferHeight;
		flags = 0;
		source = null;
		items = null;
		wrappedLines = null;
		setTitles(null, null);
	}

	/**
	 * Creates the menu box.
	 *
	 * @param options options of the menu
	 * @param mask bit i keeps option i in the menu
	 * @param title title of menu
	 * @param subtitle subtitle of menu
	 */
	public static void showOptions(String[] options, int mask, String title, String subtitle) {
		setBoxType(1);
		Object[] pair = Paginator.paginate(options, mask);
		items = (Object[])pair[0];
		itemIds = (int[])pair[1];
		selectedIndex = 0;
		setTitles(title, subtitle);
		buildContent();
	}

	private static void setTitles(String title, String subtitle) {
		titleChars = null;
		subtitleChars = null;
		if (title != null) {
			titleChars = title.toCharArray();
		}
		if (subtitle != null) {
			subtitleChars = subtitle.toCharArray();
		}
	}

	/**
	 * Creates the text box.
	 *
	 * @param str a string to display
	 */
	public static void showText(String str) {
		setBoxType(2);
		items = new String[]{str};
		setTitles(null, null);
		buildContent();
	}

	/**
	 * Creates the message box.
	 *
	 * @param message a message to display
	 */
	public static void showMessage(String message) {
		setBoxType(3);
		timeout = 0;
		setTitles(message, null);
		buildContent();
	}

	/**
	 * Creates the box that draws an image.
	 *
	 * @param image the image to display
	 */
	public static void showImage(CacheEntry image) {
		setBoxType(4);
		source = image;
		timeout = 3000;
		buildContent();
	}

	/**
	 * Create the numbered list of name and value pairs.
	 *
	 * @param names names in list
	 * @param values mapped numbers
	 */
	public static void showList(String[] names, int[] values) {
		setBoxType(5);
		items = names;
		itemValues = values;
		setTitles(null, null);
		buildContent();
	}

	/**
	 * Builds content to layouting
	 */
	private static void buildContent() {
		String string = null;

		switch (boxType) {
			case 1: {
				StringBuffer sb = new StringBuffer(500);
				for (int idx = 0; idx < items.length; idx++) {
					sb.append('\u000b').append(items[idx]).append('\n');
				}
				string = sb.toString();
				break;
			}

			case 2: {
				string = (String)items[0];
				break;
			}

			case 3: {
				layoutAxes(width, height);
				break;
			}

			case 4: {
				layoutAxes(source.getWidth(), source.getHeight());
				break;
			}

			case 5: {
				string = buildNumberedList();
				break;
			}
		}

		if (string != null) {
			layoutText(string);
		}

		ready = true;
	}

	/**
	 * Builds a padded list of name and number pairs into a single string
	 *
	 * @return padded string as String
	 */
	private static String buildNumberedList() {
		int spaceWidth = font.charWidth(' ');
		StringBuffer sb = new StringBuffer(500);
		String[] numbers = new String[itemValues.length];
		int maxNumWidth = 0;
		for (int idx = 0; idx < itemValues.length; idx++) {
			numbers[idx] = String.valueOf(idx + 1);
			maxNumWidth = Math.max(maxNumWidth, font.stringWidth(numbers[idx]));
		}
		int prefixWidth = maxNumWidth + font.stringWidth(". ");

		for (int idx = 0; idx < itemValues.length; idx++) {
			String valueText = String.valueOf(itemValues[idx]);
			int gap = width - 4 - 4 - 1 - prefixWidth - font.stringWidth((String)items[idx]) - font.stringWidth(valueText);
			int padLeft = maxNumWidth - font.stringWidth(numbers[idx]);
			while (--padLeft >= 0) {
				sb.append('\u0002');
			}
			sb.append(numbers[idx]).append(". ").append(items[idx]);
			int spaces = gap / spaceWidth;
			int extra = gap - spaces * spaceWidth;
			while (--spaces >= 0) {
				sb.append(' ');
			}
			while (--extra >= 0) {
				sb.append('\u0002');
			}
			sb.append(valueText).append('\n');
		}

		return sb.toString();
	}

	/**
	 * Computes layout for wrapped text lines with respect to text insets and widget borders.
	 *
	 * @param text text to be formatted
	 */
	private static void layoutText(String text) {
		if (text != null) {
			int lineCount = (wrappedLines = font.wrap(text, width - 4 - 4))[1].length;
			int available = height - 4;
			int gap = font.getHeight() + 2;
			if (titleChars != null) {
				available -= gap;
			}
			if (subtitleChars != null) {
				available -= gap;
			}
			visibleRows = Math.min(lineCount, available / font.getHeight());
			maxScroll = lineCount - visibleRows + 1;
			scrollOffset = 0;

			int maxWidth = 0;
			if ((flags & 0x40) != 0) {
				for (int i = 0; i < wrappedLines[3].length; i++) {
					maxWidth = Math.max(wrappedLines[3][i], maxWidth);
				}
			} else {
				maxWidth = width;
			}
			layoutAxes(maxWidth + 4 + 4, visibleRows * font.getHeight() + 4);
		}
	}

	/**
	 * Moves the selection to given index (only for type 1).
	 *
	 * @param requestedIndex index to be selected
	 */
	public static void moveSelection(int requestedIndex) {
		if (boxType == 1){
			selectedIndex = (requestedIndex + items.length) % items.length;
			if (selectedIndex < scrollOffset) {
				scrollOffset = selectedIndex;
			} else if (selectedIndex >= scrollOffset + visibleRows) {
				scrollOffset = selectedIndex - visibleRows + 1;
			}
		}
	}

	/**
	 * Updates selections and such.
	 *
	 * @param elapsed elapsed time for single frame
	 */
	public static void update(int elapsed) {
		if (!ready) {
			return;
		}

		boolean inputActive = Input.keys != 0;
		boolean up = Input.isPressed(256);
		boolean down = Input.isPressed(128);
		frameTicks += elapsed;

		if (Config.menu != null) {
			int[] entry = (int[])Config.menu[1];
			if(Config.state == 26) {
				MenuScreen.updateAbout();
				return;
			}
			if(Config.state == 39) {
				MenuScreen.updateHelp();
				return;
			}
			if (Config.state != 30 && Config.state != 8 && Config.state != 7) {
				if (Config.state == 18) {
					MenuScreen.updateMenu(elapsed);
				}
			} else if (Config.stackIndex > 0 && entry[2] == -6) {
			}
		}

		switch (boxType) {
			case 1: {
				switch (Config.state){
					case 18: {
						if (!MenuScreen.showSplash) {
							if (!MenuScreen.itemChosen) {
								MenuScreen.itemChosen = true;
								return;
							}
							if (MenuScreen.showSplash) {
								if (Input.isPressed(256) || Input.isPressed(128) || Input.isPressed(64) || Input.isPressed(32) || Input.isPressed(512)) {
									MenuScreen.showSplash = false;
								}
							} else if (!MenuScreen.cursorAnimating) {
								if (up) {
									moveSelection(selectedIndex - 1);
									MenuScreen.adjustScroll();
									return;
								} else if (down) {
									moveSelection(selectedIndex + 1);
									MenuScreen.adjustScroll();
									return;
								}
							}
						}
						break;
					}
					default: {
						if (up) {
							moveSelection(selectedIndex - 1);
						} else if (down) {
							moveSelection(selectedIndex + 1);
						}
						break;
					}
				}
				break;
			}

			case 2:
			case 5: {
				if (up) {
					scrollOffset = Math.max(0, scrollOffset - 1);
				} else if (down) {
					scrollOffset = Math.min(scrollOffset + 1, maxScroll - 1);
				}
				break;
			}

			case 3: {
				break;
			}

			case 4: {
				if (!InputPoller.isActive()){
					InputPoller.startTimer(0, timeout);
					break;
				}
				if (InputPoller.tick(0, elapsed) || inputActive) {
					boxType = 6;
				}
				break;
			}
		}

	}

	/**
	 * Renders the box.
	 *
	 * @param g reference to the Graphics object to be used
	 */
	public static void paint(Graphics g) {
		if (Config.state == 110) {
			MenuScreen.drawTips(g);
			return;
		}

		if (!ready) {
			return;
		}

		if (Config.state == 42) {
			MenuScreen.drawTrialInfo(g);
			return;
		}

		if (Config.state != 27 && Config.state != 100) {
			if (Config.menu != null) {
				int[] entry = (int[])Config.menu[1];
				if(Config.state == 26) {
					Game.menu.drawAbout(g);
					return;
				}

				if(Config.state == 39) {
					Game.menu.drawHelp(g);
					return;
				}

				if(Config.state == 105) {
					return;
				}

				if(Config.state == 24) {
					MenuScreen.drawWaitMessage(g);
					return;
				}

				if (Config.state == 18) {
					Game.menu.drawMenuList(g);
					return;
				}

				if (entry[2] == -1) {
					MenuScreen.drawLanguageMenu(g);
					return;
				}

				if (Config.state == 108) {
					return;
				}

				if (Config.state == 107) {
					return;
				}

				if (Config.state != 30 && Config.state != 8 && Config.state != 7) {
					if (entry[2] == -3) {
						MenuScreen.drawOptionsMenu(g);
						return;
					}
					if (entry[2] == -5) {
						MenuScreen.drawPauseMenu(g);
						return;
					}
				} else {
					if (Config.stackIndex <= 0) {
						MenuScreen.drawVerticalDialog(g);
						return;
					}
					if (entry[2] == -6) {
						MenuScreen.drawDialog(g);
						return;
					}
				}
			}

			if (!visible) {
				Random.sleep(85);
				return;
			}

			// Box bounds
			int x = originX;
			int y = originY;
			int w = width;
			int h = height;

			// Top of the clip, moved up for the subtitle and title rows
			int startY = y;
			int subtitleY = startY;
			// Height of one title row
			int rowHeight = font.getHeight() + 2;
			// Widest of the box, title and subtitle
			int clipWidth = w;
			// Extra height taken by title and subtitle
			int extraHeight = 0;

			if(subtitleChars != null) {
				subtitleY -= rowHeight;
				clipWidth = Math.max(clipWidth, font.stringWidth(subtitleChars));
				extraHeight = rowHeight;
			}

			if(titleChars != null) {
				startY = subtitleY - rowHeight;
				clipWidth = Math.max(clipWidth, font.stringWidth(titleChars));
				extraHeight += rowHeight;
			}

			// Clip widened and centred to fit the title and subtitle
			int extraWidth = clipWidth - w;
			int clipHeight = h + extraHeight;

			g.setClip(x - (extraWidth / 2), startY, clipWidth, clipHeight);

			if (boxType != 3) {
				ScreenClip.fillBackground(g, 0);
			}

			// Title and subtitle rows above the box, then the visible lines inside it
			if (titleChars != null) {
				font.drawLine(g, titleChars, 0, titleChars.length, x + w / 2, startY, x - (extraWidth / 2), startY, clipWidth, clipHeight, Graphics.TOP | Graphics.HCENTER);
			}
			if (subtitleChars != null) {
				font.drawLine(g, subtitleChars, 0, subtitleChars.length, x + w / 2, subtitleY, x - (extraWidth / 2), startY, clipWidth, clipHeight, Graphics.TOP | Graphics.HCENTER);
			}
			switch (boxType) {
				case 1:
				case 2:
				case 5: {
					for (int row = 0; row < visibleRows && scrollOffset + row < wrappedLines[1].length; row++) {
						int line = scrollOffset + row;
						font.drawLine(g, wrappedLines[0], wrappedLines[1][line], wrappedLines[2][line], x + 4, y + 2 + row * font.getHeight(), x, y, w, h, Graphics.TOP | Graphics.LEFT);
					}
					return;
				}

				case 3: {
					visible = true;
					return;
				}

				case 4: {
					source.draw(g, x, y);
					break;
				}
			}
		}
	}

	/**
	 * Sets the origin and size of the box and lays out its content.<br/>
	 * Per axis, the flags select centring (0x10/0x20), alignment to the end (2/8),
	 * sizing to the screen (0x100/0x200) and sizing to the content (0x40/0x80).
	 *
	 * @param requestedX the x component of the box position
	 * @param requestedY the y component of the box position
	 * @param w the requested width
	 * @param h the requested height
	 * @param flags alignment and sizing flags
	 */
	public static void setBounds(int requestedX, int requestedY, int w, int h, int flags) {
		originX = requestedX;
		originY = requestedY;
		width = w;
		height = h;
		Cursor.flags = flags;
		layoutAxis(originX, width, GameCore.bufferWidth, (Cursor.flags & 0x10) != 0, (Cursor.flags & 2) != 0, (Cursor.flags & 0x100) != 0, (Cursor.flags & 0x40) != 0);
		originX = layoutResult[0];
		width = layoutResult[1];
		layoutAxis(originY, height, GameCore.bufferHeight, (Cursor.flags & 0x20) != 0, (Cursor.flags & 8) != 0, (Cursor.flags & 0x200) != 0, (Cursor.flags & 0x80) != 0);
		originY = layoutResult[0];
		height = layoutResult[1];
		buildContent();
	}

	private static void layoutAxes(int contentWidth, int contentHeight) {
		layoutAxisFixed(originX, width, contentWidth, (Cursor.flags & 0x10) != 0, (Cursor.flags & 2) != 0, (Cursor.flags & 0x40) != 0);
		originX = layoutResult[0];
		width = layoutResult[1];
		layoutAxisFixed(originY, height, contentHeight, (Cursor.flags & 0x20) != 0, (Cursor.flags & 8) != 0, (Cursor.flags & 0x80) != 0);
		originY = layoutResult[0];
		height = layoutResult[1];
		Cursor.flags = 0;
	}

	/**
	 * Calculates the new position and size on one axis and stores them in layoutResult.
	 *
	 * @param position current position
	 * @param size current length
	 * @param canvasExtent extent of the canvas on this axis
	 * @param center true to center on the position
	 * @param alignEnd true to end at the position
	 * @param sizeToCanvas true to size the axis from the canvas
	 * @param sizeToContent true to size the axis from the canvas before it is fitted to the content
	 */
	private static void layoutAxis(int position, int size, int canvasExtent, boolean center, boolean alignEnd, boolean sizeToCanvas, boolean sizeToContent) {
		if (sizeToCanvas || sizeToContent) {
			if(center) {
				size = canvasExtent;
			} else if(alignEnd) {
				size = position;
			} else {
				size = canvasExtent - position;
			}
		}
		if(center) {
			position -= size / 2;
		} else if(alignEnd) {
			position -= size;
		}
		layoutResult[0] = position;
		layoutResult[1] = size;
	}

	/**
	 * Fits one axis to the requested size, keeping its alignment, and stores the result in layoutResult.
	 *
	 * @param position current position
	 * @param size current size
	 * @param requestedSize requested size
	 * @param center true if the axis is centred
	 * @param alignEnd true if the axis is aligned to its end
	 * @param resize true to replace the size with the requested size
	 */
	private static void layoutAxisFixed(int position, int size, int requestedSize, boolean center, boolean alignEnd, boolean resize) {
		if (resize) {
			if (center) {
				position += (size - requestedSize) / 2;
			} else if (alignEnd) {
				position = size - requestedSize;
			}
			size = requestedSize;
		}
		layoutResult[0] = position;
		layoutResult[1] = size;
	}
}
