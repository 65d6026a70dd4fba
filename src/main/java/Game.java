import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The top-level manager for the game's lifecycle, menus, and board panels.
 */
public final class Game {
	/** Menu screen */
	public static MenuScreen menu;
	public static Decoder scene;
	public static Board board;

	/** Current mode, set by setMode() */
	public static int mode;

	public static Font font;
	public static Font menuFont;

	/** Whether the tutorial is offered when play starts */
	public static boolean offerTutorial;

	public static final byte[] bestScores = new byte[6];

	/** Whether the scripted phase sequence in update() is active */
	public static boolean tutorialRunning;

	/** Set when the scripted phase sequence has been completed */
	public static boolean finished;

	public static boolean ready;

	public static char[][] tutorialChars = new char[7][];

	public static char[][] tutorialOffsets = new char[7][];

	public static char[][] tutorialLengths = new char[7][];

	public static String[] tutorialTexts = new String[7];

	/** Current phase of the scripted sequence */
	public static int state;

	public static int selection;

	/** Whether the menu has accepted the current selection */
	private static boolean pending;

	/** One row of pixels used to draw the fade overlay */
	private static int[] fadeBuffer;

	/** Current alpha of the fade overlay */
	private static int fadeAlpha;

	/** Whether the current fade has finished */
	public static boolean fadeDone;

	/** Whether the overlay is fading towards opaque */
	private static boolean fadingOut;

	/** Length of the fade buffer */
	private static int fadeWidth;

	/**
	 * Loads user preferences
	 */
	public static void loadSettings() {
		if (SaveStore.hasRecord(1)) {
			// Record 1 holds seven bytes: byte 0 is 1 when the tutorial is offered, and bytes 1 to
			// 6 are the best scores, the layout saveSettings() writes.
			byte[] data = SaveStore.readRecord(1, 1);
			offerTutorial = data[0] == 1;
			for (int i = 0; i < 6; i++) {
				bestScores[i] = data[i + 1];
			}
		} else {
			offerTutorial = true;
			for (int i = 0; i < 6; i++) {
				bestScores[i] = 0;
			}
		}
	}

	/**
	 * Saves user preferences
	 */
	public static void saveSettings() {
		// Only data[1] is stored, as the seven-byte record loadSettings() reads back.
		byte[][] data = new byte[4][7];
		data[1][0] = (byte)(offerTutorial ? 1 : 0);
		for (int i = 0; i < 6; i++) {
			data[1][i + 1] = bestScores[i];
		}
		SaveStore.writeRecord(1, 1, data[1]);
	}

	/**
	 * Resets user preferences
	 */
	public static void resetSettings() {
		offerTutorial = true;
		for (int i = 0; i < bestScores.length; i++) {
			bestScores[i] = 0;
		}
	}

	/**
	 * Determines whether any key is pressed
	 *
	 * @return whether any key is pressed as a boolean
	 */
	public static boolean isInputActive() {
		if (Input.keys != 0) {
			return true;
		}
		return false;
	}

	public Game() {
		menu = new MenuScreen();
		scene = new Decoder();
		board = new Board();
		// Sized to the longer screen side so one fade row still spans the screen width if width
		// and height swap.
		fadeWidth = Math.max(GameCore.bufferWidth, GameCore.bufferHeight);
		fadeBuffer = new int[fadeWidth];
	}

	/**
	 * Switches to the specified mode
	 *
	 * @param value new mode, as integer
	 * @param fading passed on to MenuScreen.resetSidebar()
	 */
	public static void setMode(int value, boolean fading) {
		// The mode is recorded for any value, but only 0 and 1 change the panel and sidebar; mode
		// 2 is entered without either.
		mode = value;
		switch (value) {
			case 0: {
				menu.setPanelVisible(false);
				MenuScreen.resetSidebar(0, fading);
				break;
			}
			case 1: {
				menu.setPanelVisible(true);
				Board.step = 0;
				MenuScreen.resetSidebar(1, fading);
				return;
			}
		}
	}

	/**
	 * Updates the game and menus
	 *
	 * @param elapsed the elapsed time for a single frame
	 *
	 * @return 0, or the code of the next screen (40, 104 or 110)
	 */
	public static int update(int elapsed) {
		int done;

		if (tutorialRunning) {
			done = 0;
			boolean confirmPressed = Input.isPressed(0x1000000);
			boolean togglePressed = Input.isPressed(0x200);

			// Scripted sequence, advanced by key presses and finished fades
			switch (state) {
				case 0: {
					// Phases step by 3 from 0 to 45, and each case moves to the next one only when
					// its key, fade or idle condition is met.
					state = 3;
					menu.setPanelVisible(true);
					menu.resetScroll();
					break;
				}

				case 3: {
					if (togglePressed && mode == 0) {
						setMode(1, false);

						break;
					}
					// The first toggle opens the panel in mode 1, and the second returns to mode 0
					// and fades out into phase 6.
					if (togglePressed && mode == 1) {
						setMode(0, false);
						state = 6;
						startFadeOut();
					}
					break;
				}

				case 6: {
					// The scene is reset and the panel shown only once the overlay is fully
					// opaque, then the overlay fades back in.
					if (fadeDone) {
						startFadeIn();
						state = 9;
						menu.setPanelVisible(true);
						scene.reset();
						menu.resetScroll();
						setMode(1, true);
					}
					break;
				}

				case 9: {
					if (togglePressed && menu.isPanelVisible()) {
						setMode(0, false);
						break;
					}
					if (!menu.isPanelVisible()) {
						if (togglePressed) {
							startFadeOut();
							state = 12;
						}
						scene.updateLook();
					}
					break;
				}

				case 12: {
					if (fadeDone) {
						startFadeIn();
						state = 15;
						menu.setPanelVisible(true);
						scene.reset();
						menu.resetScroll();
					}
					break;
				}

				case 15: {
					if (togglePressed) {
						setMode(1, false);
						state = 18;
						menu.setPanelVisible(false);
					}
					break;
				}

				case 18: {
					// Waits here until the panel hidden in the previous phase is no longer
					// settled.
					if (!menu.isPanelSettled()) {
						menu.setPanelVisible(true);
						state = 21;
						selection = -1;
						pending = false;
						menu.resetScroll();
					}
					break;
				}

				case 21: {
					// handleSelect() is polled each frame until it accepts; after that the phase
					// waits for both the scene and the board to be idle.
					if (!pending) {
						pending = menu.handleSelect(true);
						break;
					}

					if (scene.isIdle() && board.isIdle()) {
						startFadeOut();
						state = 24;
					}
					break;
				}

				case 24: {
					if (fadeDone) {
						startFadeIn();
						state = 27;
						menu.setPanelVisible(true);
						menu.resetScroll();
						MenuScreen.resetSidebar(0, true);
						// Set directly instead of through setMode(0), which would hide the panel
						// shown just above.
						mode = 0;
					}
					break;
				}

				case 27: {
					if (fadeDone && togglePressed) {
						setMode(1, false);
						state = 30;
						menu.setPanelVisible(false);
					}
					break;
				}

				case 30: {
					if (!menu.isPanelSettled()) {
						menu.setPanelVisible(true);
						state = 33;
						selection = -1;
						pending = false;
						menu.resetScroll();
					}
					break;
				}

				case 33: {
					if (!pending) {
						pending = menu.handleSelect(true);
						break;
					}

					if (scene.isIdle() && board.isIdle()) {
						state = 36;
					}
					break;
				}

				case 36: {
					// This phase lasts one frame and arms the next selection.
					setMode(1, false);
					state = 39;
					pending = false;
					menu.resetScroll();
					break;
				}

				case 39: {
					if (!pending) {
						pending = menu.handleSelect(true);
						break;
					}

					if (scene.isIdle() && board.isIdle()) {
						startFadeOut();
						state = 42;
					}
					break;
				}

				case 42: {
					if (fadeDone) {
						startFadeIn();
						state = 45;
						menu.setPanelVisible(true);
						menu.resetScroll();
					}
					break;
				}

				// Last phase: waits for the confirm key
				case 45: {
					if (confirmPressed) {
						done = 1;
					}
					break;
				}
			}

			// Completing the sequence stops the tutorial from being offered again and returns 110
			// or 40 depending on GameCore.features[2].
			if (done != 0) {
				offerTutorial = false;
				MenuScreen.firstChoiceTaken = true;
				finished = true;

				if (GameCore.features[2]) {
					return 0x6E;
				} else {
					return 0x28;
				}
			}
		}

		switch (mode) {
			case 0: {
				// The free mode toggles are skipped during the tutorial, where the scripted phases
				// drive the mode changes.
				if (!tutorialRunning) {
					scene.updateLook();
					if (Input.isPressed(512)) {
						setMode(1, false);
					}
				}
				break;
			}

			case 1: {
				if (!tutorialRunning) {
					// Leaving the panel is refused until its slots are in place.
					if (Input.isPressed(512) && menu.slotsInPlace) {
						setMode(0, false);
					}
				}
				scene.updateSelect();
				break;
			}

			case 2: {
				scene.updatePlay();
				if (scene.isIdle() && scene.activeRow == -1) {
					if (!board.isIdle()) {
						// Loads the next queued entry into the board's cell
						board.cell.load(board.current);
						board.current = board.current.next;
						switch (board.cell.type) {
							case 0: {
								scene.startRow(board.cell.value);
								scene.lookAtRow(board.cell.value);
							}

						}
					} else if (!tutorialRunning) {
						// Reaching the goal arms the end sequence once; otherwise play returns to
						// mode 1.
						if (!Board.gameOver && Board.goal == scene.progress) {
							Board.endPhase = 1;
							Board.gameOver = true;
							Board.endTimer = 0;
						}
						if (!Board.gameOver) {
							Board.step = 0;
							setMode(1, false);
						}
					}
				}
				break;
			}
		}

		scene.tick(elapsed);
		menu.onUpdate(elapsed);
		// End sequence: 1500 ms after the scene goes idle the overlay fades out, and 104 is
		// returned once the fade is done.
		if (Board.gameOver && scene.isIdle()) {
			if (Board.endPhase == 1) {
				Board.endTimer += elapsed;
				if (Board.endTimer > 1500) {
					startFadeOut();
					Board.endPhase = 2;
				}
			}
			if (Board.endPhase == 2 && fadeDone) {
				return 104;
			}
		}

		return 0;
	}

	/**
	 * Renders game screen
	 *
	 * @param g Reference to the Graphics object to be used
	 */
	public static void render(Graphics g) {
		scene.render(g);
		menu.render(g);
		menu.drawHintArrows(g);

		if (tutorialRunning) {
			if(state == 45) {
				MenuScreen.drawLeftSoftKey(g);
			}
		}
		if (Board.gameOver && scene.isIdle()) {
			MenuScreen.drawResultBanner(g);
		}

		if (fadingOut) {
			// Alpha rises by 0x14 per render, not per elapsed time: 0, 20 ... 240, then 260 is
			// clamped to 255, so fadeDone turns true on the 14th render.
			if (fadeAlpha >= 0xFF) {
				fadeAlpha = 0xFF;
			}
			drawFade(g, fadeAlpha << 24, 0, fadeWidth, GameCore.bufferHeight);
			if (fadeAlpha >= 0xFF) {
				fadeDone = true;
			} else {
				fadeAlpha += 0x14;
				fadeDone = false;
			}
		} else {
			// Fading in runs 255, 235 ... 15, then -5 is clamped to 0, also taking 14 renders.
			if (fadeAlpha <= 0) {
				fadeAlpha = 0;
			}
			drawFade(g, fadeAlpha << 24, 0, fadeWidth, GameCore.bufferHeight);
			if (fadeAlpha <= 0) {
				fadeDone = true;
			} else {
				fadeAlpha -= 0x14;
				fadeDone = false;
			}
		}
	}

	/**
	 * Resets the scripted sequence to its first phase
	 */
	public static void resetState() {
		state = 0;
	}

	private static void startFadeOut() {
		fadeAlpha = 0;
		fadingOut = true;
		fadeDone = false;
	}

	public static void startFadeIn() {
		fadeAlpha = 0xFF;
		fadingOut = false;
		fadeDone = false;
	}

	private static void drawFade(Graphics g, int color, int y, int width, int height) {
		for(int x = 0; x < width; x++) {
			fadeBuffer[x] = color;
		}
		// The host copies drawRGB pixels without blending them, so the row is drawn as an image
		Image row = Image.createRGBImage(fadeBuffer, width, 1, true);
		// The one-row image is drawn once per screen line, even when alpha is 0.
		for (int line = 0; line < height; line++) {
			g.drawImage(row, 0, line, Graphics.TOP | Graphics.LEFT);
		}
	}
}
