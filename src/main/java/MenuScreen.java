import javax.microedition.lcdui.Graphics;

public final class MenuScreen {
	private static CacheEntry[] imageCache;

	private static ProgressBar backdrop;

	private CacheEntry[] frameTiles;

	private CacheEntry upArrow;

	private CacheEntry downArrow;

	private CacheEntry arrows;

	private static CacheEntry leftSoftKey;

	private static CacheEntry rightSoftKey;

	private static CacheEntry splashImage;

	private int textClipX;

	private int textClipY;

	private int textClipWidth;

	private int textClipHeight;

	public static int loadStep;

	public int selectedWorld;

	private ProgressBar worldAnimation;

	private ProgressBar captionAnimation;

	private ProgressBar arrowAnimation;

	private ProgressBar badgeAnimation;

	private int[] worldStartTimes = new int[6];

	private int[] worldEndTimes = new int[6];

	private int worldTime;

	private String[] worldNames = new String[6];

	private char[][] worldNameChars;

	private char[][] worldNameOffsets;

	private char[][] worldNameLengths;

	private int captionTime;

	private ProgressBar scoreAnimation;

	private int[][] resultPositions = new int[8][2];

	private int[] scoreTargets = new int[8];

	private int[] scoreTimes = new int[8];

	private static ProgressBar sidebarAnimation;

	private static int sidebarTime;

	private CacheEntry slotFrame;

	private CacheEntry selectorCorner;

	private CacheEntry[] pieceIcons;

	// Per slot: [0] = shown position, [1] = hidden position, each as x/y
	private short[][][] slotPositions = new short[8][2][2];

	private short[] slotOrder = new short[8];

	private short[][] slotCurrent = new short[8][2];

	private int cursorOffsetX;

	private int cursorOffsetY;

	private int cursorStep;

	public boolean slotsInPlace;

	private int panelTargetY;

	private boolean panelVisible;

	private boolean panelArrived;

	private int panelAnchor = 40;

	private int panelRows = 3;

	private int panelY = GameCore.bufferHeight + (this.panelRows << 5);

	private int textScroll = this.panelRows << 5;

	private String[] pieceDescriptions = new String[8];

	private char[][] descriptionChars;

	private char[][] descriptionOffsets;

	private char[][] descriptionLengths;

	private CacheEntry hintArrow;

	private int idleTimer;

	private CacheEntry menuPointer;

	private CacheEntry menuFrame;

	private static CacheEntry splashTitle;

	public static int menuLoadStep;

	public static ProgressBar menuCursorAnimation;

	public static int cursorTime;

	public static boolean cursorAnimating;

	public static int chosenState;

	private static int blinkTimer;

	public static boolean showSplash;

	private static int visibleRows;

	private static int firstVisibleRow;

	private static Object[] menuLabels;

	public static boolean itemChosen;

	private CacheEntry gameSoftKey;

	private static int optionsRowHeight;

	private static Object[] optionsLabels;

	private static int pauseRowHeight;

	private char[] helpChars;

	private char[] helpOffsets;

	private char[] helpLengths;

	private static int helpScroll;

	private char[] aboutChars;

	private char[] aboutOffsets;

	private char[] aboutLengths;

	private static int choiceIndex;

	public static boolean firstChoiceTaken;

	private static int choiceRowHeight;

	private static char[] dialogChars;
	private static char[] dialogOffsets;
	private static char[] dialogLengths;
	private static String secondOption;
	private static String firstOption;
	private static int secondOptionY;
	private static int firstOptionY;
	private static int dialogSize;
	private static int dialogX;
	private static int dialogY;
	private static int highlightWidth;
	private static char[] noticeChars;
	private static char[] noticeOffsets;
	private static char[] noticeLengths;

	public static boolean secondSelected;

	public static boolean showWaitMessage;

	static {
		imageCache = new CacheEntry[58];
	}

	public static void fillBackground(Graphics g) {
		ScreenClip.fillBackground(g, 39244);
	}

	/**
	 * Per-frame update: idle timer, slot slide in/out, selector wobble,
	 * sidebar animation, slot navigation and panel text scrolling.
	 */
	public final void onUpdate(int ticks) {
		int i;

		if (!Board.gameOver) {
			this.idleTimer -= ticks;
			if (this.idleTimer <= 0) {
				this.idleTimer = Random.randomNumber();
			}
		}

		if (!Board.gameOver && Game.mode == 1 && Game.fadeDone) {
			// Slide the slots toward their shown positions
			boolean inPlace = true;
			for (i = 0; i < Game.scene.pieceCount; i++) {
				if (this.slotCurrent[i][0] < this.slotPositions[this.slotOrder[i]][0][0]) {
					this.slotCurrent[i][0] += 20;
					if (this.slotCurrent[i][0] > this.slotPositions[this.slotOrder[i]][0][0]) {
						this.slotCurrent[i][0] = this.slotPositions[this.slotOrder[i]][0][0];
					}
					inPlace = false;
				}
				if (this.slotCurrent[i][0] > this.slotPositions[this.slotOrder[i]][0][0]) {
					this.slotCurrent[i][0] -= 20;
					if (this.slotCurrent[i][0] < this.slotPositions[this.slotOrder[i]][0][0]) {
						this.slotCurrent[i][0] = this.slotPositions[this.slotOrder[i]][0][0];
					}
					inPlace = false;
				}
			}
			this.slotsInPlace = inPlace;
			// Wobble effect on selector
			if (this.cursorOffsetX >= 8 || this.cursorOffsetX <= 5) {
				this.cursorStep = -this.cursorStep;
			}
			this.cursorOffsetX += this.cursorStep;
			this.cursorOffsetY += this.cursorStep;
		} else {
			// Slide the slots back to their hidden positions
			this.slotsInPlace = false;
			for (i = 0; i < Game.scene.pieceCount; i++) {
				if (this.slotCurrent[i][0] > this.slotPositions[this.slotOrder[i]][1][0]) {
					this.slotCurrent[i][0] -= 20;
					if (this.slotCurrent[i][0] < this.slotPositions[this.slotOrder[i]][1][0]) {
						this.slotCurrent[i][0] = this.slotPositions[this.slotOrder[i]][1][0];
					}
				}
				if (this.slotCurrent[i][0] < this.slotPositions[this.slotOrder[i]][1][0]) {
					this.slotCurrent[i][0] += 20;
					if (this.slotCurrent[i][0] > this.slotPositions[this.slotOrder[i]][1][0]) {
						this.slotCurrent[i][0] = this.slotPositions[this.slotOrder[i]][1][0];
					}
				}
			}
		}

		// Sidebar runs backwards in phase 1 and forwards in phase 0
		if (Game.mode == 1) {
			if (sidebarTime > 0 && (sidebarTime -= ticks) < 0) {
				sidebarTime = 0;
			}
		} else if (Game.mode == 0 && sidebarTime < sidebarAnimation.getDuration()
				&& (sidebarTime += ticks) > sidebarAnimation.getDuration()) {
			sidebarTime = sidebarAnimation.getDuration();
		}
		sidebarAnimation.reset();
		sidebarAnimation.advance(sidebarTime);

		if (!Game.tutorialRunning && !Board.gameOver && Game.mode == 1 && this.slotsInPlace) {
			if (Input.isPressed(256)) {
				Board.selectedIndex = (Board.selectedIndex - 1 + this.pieceIcons.length) % this.pieceIcons.length;
				this.textScroll = 0;
			} else if (Input.isPressed(128)) {
				Board.selectedIndex = (Board.selectedIndex + 1) % this.pieceIcons.length;
				this.textScroll = 0;
			} else if (Input.isPressed(64)) {
				if (Game.scene.pieceCount == 6 || Game.scene.pieceCount == 8) {
					Board.selectedIndex = (Board.selectedIndex + Game.scene.pieceCount / 2) % Game.scene.pieceCount;
					this.textScroll = 0;
				}
			} else if (Input.isPressed(32)) {
				if (Game.scene.pieceCount == 6 || Game.scene.pieceCount == 8) {
					Board.selectedIndex = (Board.selectedIndex - Game.scene.pieceCount / 2 + Game.scene.pieceCount)
							% Game.scene.pieceCount;
					this.textScroll = 0;
				}
			} else if ((Input.isPressed(16) || Input.isPressed(32768)) && Game.scene.isIdle() && Game.fadeDone
					&& Game.board.confirmSelection(true)) {
				this.setPanelVisible(false);
				Sound.cachePlayer(218104238);
				Sound.startPlayback(218104238, false);
			}
		}
		if (this.panelVisible && this.panelArrived) {
			if (Input.isHeld(524288)) {
				this.textScroll += 5;
				return;
			}
			if (Input.isHeld(8192)) {
				this.textScroll -= 5;
			}
		}
	}

	/**
	 * Per-frame render: sliding info panel, slots with their icons,
	 * selector corners, sidebar and soft key.
	 */
	public final void render(Graphics g) {
		if (this.panelVisible && Game.fadeDone) {
			if (this.panelY > this.panelTargetY) {
				this.panelY -= 20;
				if (this.panelY < this.panelTargetY) {
					this.panelY = this.panelTargetY;
				}
			} else {
				this.panelArrived = true;
			}
			this.drawPanel(g, GameCore.halfWidth, this.panelY, 7, 3);
		} else {
			this.panelArrived = false;
			if (this.panelY < this.panelTargetY) {
				this.panelY += 20;
				if (this.panelY > this.panelTargetY) {
					this.panelY = this.panelTargetY;
				}
				this.drawPanel(g, GameCore.halfWidth, this.panelY, 7, 3);
			}
		}
		for (int i = 0; i < Game.scene.pieceCount; i++) {
			this.slotFrame.drawCentered(g, this.slotCurrent[i][0], this.slotCurrent[i][1]);
			if (Board.available[i]) {
				this.pieceIcons[i].drawCentered(g, this.slotCurrent[i][0], this.slotCurrent[i][1]);
			}
		}
		this.selectorCorner.drawFrame(g, this.slotCurrent[Board.selectedIndex][0] - this.cursorOffsetX,
				this.slotCurrent[Board.selectedIndex][1] - this.cursorOffsetY, Graphics.BOTTOM | Graphics.RIGHT, 3);
		this.selectorCorner.drawFrame(g, this.slotCurrent[Board.selectedIndex][0] + this.cursorOffsetX,
				this.slotCurrent[Board.selectedIndex][1] - this.cursorOffsetY, Graphics.BOTTOM | Graphics.LEFT, 1);
		this.selectorCorner.drawFrame(g, this.slotCurrent[Board.selectedIndex][0] - this.cursorOffsetX,
				this.slotCurrent[Board.selectedIndex][1] + this.cursorOffsetY, Graphics.TOP | Graphics.RIGHT, 2);
		this.selectorCorner.drawFrame(g, this.slotCurrent[Board.selectedIndex][0] + this.cursorOffsetX,
				this.slotCurrent[Board.selectedIndex][1] + this.cursorOffsetY, Graphics.TOP | Graphics.LEFT, 0);
		if (Game.mode == 1 || Game.mode == 0) {
			sidebarAnimation.draw(g, GameCore.halfWidth, 0);
		}
		if (!Board.gameOver) {
			if (!Input.swapSoftKeys) {
				this.gameSoftKey.drawFrame(g, GameCore.bufferWidth, GameCore.bufferHeight, Graphics.BOTTOM | Graphics.RIGHT, 0);
				return;
			}
			this.gameSoftKey.drawFrame(g, 0, GameCore.bufferHeight, Graphics.BOTTOM | Graphics.LEFT, 0);
		}
	}

	public static void initialize() {
		LevelLoader.init();
		Game.font = new Font(144116382127096195L);
		leftSoftKey = new CacheEntry(Localisation.loadImage(33554802), 1);
	}

	/**
	 * Loads the shared menu resources one step per call and returns the current step.
	 */
	public final int load() {
		if (loadStep == 0) {
			loadStep = 10;
			return 10;
		}
		if (loadStep == 10) {
			LevelLoader.loadGroup(8, 0);
			backdrop = new ProgressBar();
			backdrop.setGroup(8);
			backdrop.setLooping(false);
			loadStep = 20;
		} else if (loadStep == 20) {
			loadStep = 30;
		} else if (loadStep == 30) {
			this.frameTiles = new CacheEntry[9];
			this.frameTiles[0] = new CacheEntry(Images.load(33554749));
			this.frameTiles[1] = new CacheEntry(Images.load(33554748));
			this.frameTiles[2] = new CacheEntry(Images.load(33554747));
			this.frameTiles[3] = new CacheEntry(Images.load(33554743));
			this.frameTiles[4] = new CacheEntry(Images.load(33554744));
			this.frameTiles[5] = new CacheEntry(Images.load(33554741));
			this.frameTiles[6] = new CacheEntry(Images.load(33554742));
			this.frameTiles[7] = new CacheEntry(Images.load(33554745));
			this.frameTiles[8] = new CacheEntry(Images.load(33554746));
			this.upArrow = new CacheEntry(Images.load(33554790));
			this.downArrow = new CacheEntry(Images.load(33554789));
			int min = Math.min(GameCore.bufferWidth, GameCore.bufferHeight);
			String helpText = Localisation.getString(570360136);
			char[][] parsed = Game.font.wrap(helpText, min * 3 / 4);
			this.helpChars = parsed[0];
			this.helpOffsets = parsed[1];
			this.helpLengths = parsed[2];
			loadStep = 40;
		} else if (loadStep == 40) {
			rightSoftKey = new CacheEntry(Localisation.loadImage(33554809), 1);
			this.arrows = new CacheEntry(Localisation.loadImage(33554801), 9);
			loadStep = 50;
			showSplash = true;
			splashImage = new CacheEntry(Localisation.loadImage(33554803), 1);
			splashTitle = new CacheEntry(Localisation.loadImage(587137369), 1);
		}
		return loadStep;
	}

	/**
	 * Draws the background colour and the top and bottom border animations.
	 */
	private static void drawBackground(Graphics g) {
		ScreenClip.fillBackground(g, 1149517);
		backdrop.setAnimation(0);
		backdrop.draw(g, GameCore.halfWidth, 0);
		backdrop.setAnimation(1);
		backdrop.draw(g, GameCore.halfWidth, GameCore.bufferHeight);
	}

	/**
	 * Draws the left soft key.
	 */
	public static void drawLeftSoftKey(Graphics g) {
		if (!Input.swapSoftKeys) {
			leftSoftKey.drawFrame(g, 0, GameCore.bufferHeight, Graphics.BOTTOM | Graphics.LEFT, 0);
			return;
		}
		leftSoftKey.drawFrame(g, GameCore.bufferWidth, GameCore.bufferHeight, Graphics.BOTTOM | Graphics.RIGHT, 0);
	}

	/**
	 * Draws the right soft key.
	 */
	private static void drawRightSoftKey(Graphics g) {
		if (!Input.swapSoftKeys) {
			rightSoftKey.drawFrame(g, GameCore.bufferWidth, GameCore.bufferHeight, Graphics.BOTTOM | Graphics.RIGHT, 0);
			return;
		}
		rightSoftKey.drawFrame(g, 0, GameCore.bufferHeight, Graphics.BOTTOM | Graphics.LEFT, 0);
	}

	private int getPanelWidth() {
		return 7 * this.frameTiles[0].getWidth() - 40;
	}

	private int getPanelHeight() {
		return 3 * this.frameTiles[0].getHeight() - 28;
	}

	public final void release() {
		this.worldAnimation = null;
		this.captionAnimation = null;
		this.arrowAnimation = null;
		this.badgeAnimation = null;
		this.worldNameChars = null;
		this.worldNameOffsets = null;
		this.worldNameLengths = null;
	}

	public final void begin() {
		this.selectedWorld = 1;
		this.worldTime = this.worldStartTimes[this.selectedWorld];
		this.badgeAnimation.reset();
		this.worldAnimation.reset();
		Input.resetKeys(3);
	}

	public final void loadWorldSelect() {
		if (menuLoadStep == 20) {
			this.selectedWorld = 0;
			this.worldAnimation = new ProgressBar();
			this.worldAnimation.setGroup(13);
			this.worldAnimation.setLooping(false);
			this.worldAnimation.setAnimation(1);
			menuLoadStep = 25;
		} else if (menuLoadStep == 25) {
			this.captionAnimation = new ProgressBar();
			this.captionAnimation.setGroup(13);
			this.captionAnimation.setLooping(false);
			this.captionAnimation.setAnimation(5);
			this.arrowAnimation = new ProgressBar();
			this.arrowAnimation.setGroup(13);
			this.arrowAnimation.setLooping(true);
			this.arrowAnimation.setAnimation(6);
			menuLoadStep = 30;
		} else if (menuLoadStep == 30) {
			this.badgeAnimation = new ProgressBar();
			this.badgeAnimation.setGroup(13);
			this.badgeAnimation.setLooping(false);
			this.badgeAnimation.setAnimation(3);
			// Each world owns an equal share of the world animation's timeline
			int i = 0;
			int j = this.worldAnimation.getDuration() / 6;
			for (int k = 0; k < 6; k++) {
				this.worldStartTimes[k] = i;
				this.worldEndTimes[k] = this.worldStartTimes[k] + j - 1;
				i += j;
			}
			this.worldTime = this.worldStartTimes[this.selectedWorld];
			menuLoadStep = 35;
		} else if (menuLoadStep == 35) {
			this.worldNames[0] = Localisation.getString(570360237);
			this.worldNames[1] = Localisation.getString(570360197);
			this.worldNames[2] = Localisation.getString(570360252);
			this.worldNames[3] = Localisation.getString(570360078);
			this.worldNames[4] = Localisation.getString(570360198);
			this.worldNames[5] = Localisation.getString(570360219);
			this.worldNameChars = new char[6][];
			this.worldNameOffsets = new char[6][];
			this.worldNameLengths = new char[6][];
			for (int i = 0; i < 6; i++) {
				char[][] parsed = Game.font.wrap(this.worldNames[i], 120);
				this.worldNameChars[i] = parsed[0];
				this.worldNameOffsets[i] = parsed[1];
				this.worldNameLengths[i] = parsed[2];
			}
			menuLoadStep = 40;
		} else if (menuLoadStep == 40) {
			this.captionTime = 0;
			menuLoadStep = 45;
		}
	}

	/**
	 * Handles the world selection keys and advances its animations.
	 * Returns the next state id, or 0 to stay.
	 */
	public final int pollInput(int ticks) {
		boolean keyLeft = Input.isPressed(64);
		boolean keyRight = Input.isPressed(32);

		if (keyLeft) {
			int total = 6;
			// The trial version may limit the number of worlds
			if (GameCore.features[2] && GameCore.demoLevels > 0 && GameCore.demoLevels > 0 && GameCore.demoLevels < 6) {
				total = GameCore.demoLevels;
			}
			this.selectedWorld = (this.selectedWorld - 1 + total) % total;
			this.worldTime = this.worldStartTimes[this.selectedWorld];
			this.captionTime = 0;
			this.badgeAnimation.reset();
		} else if (keyRight) {
			int total = 6;
			if (GameCore.features[2] && GameCore.demoLevels > 0 && GameCore.demoLevels > 0 && GameCore.demoLevels < 6) {
				total = GameCore.demoLevels;
			}
			this.selectedWorld = (this.selectedWorld + 1) % total;
			this.worldTime = this.worldStartTimes[this.selectedWorld];
			this.captionTime = 0;
			this.badgeAnimation.reset();
		}

		int returnValue = 0;
		boolean backPressed = Input.isPressed(8388608);
		boolean selectPressed = Input.isPressed(16777216);

		if (backPressed) {
			returnValue = 18;
		} else if (selectPressed) {
			returnValue = 107;
		}

		if (this.worldTime < this.worldEndTimes[this.selectedWorld]) {
			this.worldTime += 100;
			if (this.worldTime > this.worldEndTimes[this.selectedWorld]) {
				this.worldTime = this.worldEndTimes[this.selectedWorld];
			}
		}

		if (this.captionTime < this.captionAnimation.getDuration()) {
			this.captionTime += this.captionAnimation.getDuration() / 15;
			if (this.captionTime > this.captionAnimation.getDuration()) {
				this.captionTime = this.captionAnimation.getDuration();
			}
		}

		this.captionAnimation.reset();
		this.captionAnimation.advance(this.captionTime);
		this.badgeAnimation.advance(ticks);
		this.arrowAnimation.advance(ticks);

		return returnValue;
	}

	/**
	 * Draws the world selection screen with the world name and best score.
	 */
	public final void drawWorldSelect(Graphics g) {
		drawBackground(g);
		int[] piecesPerWorld = {0, 4, 6, 6, 6, 8};
		int maxStars = piecesPerWorld[this.selectedWorld] * 5;
		int bestStars = Game.bestScores[this.selectedWorld];
		String scoreText = bestStars + "/" + maxStars;
		if (GameCore.bufferHeight >= GameCore.bufferWidth) {
			this.worldAnimation.reset();
			this.worldAnimation.advance(this.worldTime);
			this.worldAnimation.draw(g, GameCore.halfWidth, GameCore.halfHeight);
			this.arrowAnimation.setTransform(0);
			this.arrowAnimation.draw(g, GameCore.halfWidth / 4, GameCore.halfHeight);
			this.arrowAnimation.setTransform(2);
			this.arrowAnimation.draw(g, GameCore.bufferWidth - GameCore.halfWidth / 4, GameCore.halfHeight);
			this.captionAnimation.draw(g, GameCore.halfWidth, GameCore.halfHeight + (GameCore.halfHeight << 1) / 3);
			if (this.captionTime >= this.captionAnimation.getDuration() / 2) {
				int lineOffsetY = this.worldNameOffsets[this.selectedWorld].length > 1 ? -Game.font.getHeight() / 2 + 2 : 0;
				for (int j = 0; j < this.worldNameOffsets[this.selectedWorld].length; j++) {
					if (j > 0) {
						lineOffsetY--;
					}
					Game.font.drawLine(g, this.worldNameChars[this.selectedWorld],
							this.worldNameOffsets[this.selectedWorld][j],
							this.worldNameLengths[this.selectedWorld][j], GameCore.halfWidth,
							j * Game.font.getHeight() + GameCore.halfHeight + (GameCore.halfHeight << 1) / 3 + lineOffsetY,
							0, 0, GameCore.bufferWidth, GameCore.bufferHeight, Graphics.HCENTER | Graphics.VCENTER);
				}
			}
			if (this.selectedWorld > 0) {
				Game.font.drawString(g, scoreText, GameCore.halfWidth + 31, GameCore.halfHeight + 34, Graphics.TOP | Graphics.RIGHT);
				this.badgeAnimation.draw(g, (GameCore.halfWidth << 1) / 3 + 10, GameCore.halfHeight + GameCore.halfHeight / 3 * 12 / 11);
			}
		} else {
			this.worldAnimation.reset();
			this.worldAnimation.advance(this.worldTime);
			this.worldAnimation.draw(g, GameCore.halfWidth, (GameCore.halfHeight << 1) / 3);
			this.captionAnimation.draw(g, GameCore.halfWidth, GameCore.halfHeight + GameCore.halfHeight / 2);
			if (this.captionTime >= this.captionAnimation.getDuration() / 2) {
				for (int i = 0; i < this.worldNameOffsets[this.selectedWorld].length; i++) {
					Game.menuFont.drawLine(g, this.worldNameChars[this.selectedWorld],
							this.worldNameOffsets[this.selectedWorld][i],
							this.worldNameLengths[this.selectedWorld][i], GameCore.halfWidth,
							i * Game.menuFont.getHeight() + 1 + GameCore.halfHeight + GameCore.halfHeight / 2,
							0, 0, GameCore.bufferWidth, GameCore.bufferHeight, Graphics.HCENTER | Graphics.VCENTER);
				}
			}
			this.arrowAnimation.setTransform(0);
			this.arrowAnimation.draw(g, GameCore.halfWidth / 4, (GameCore.halfHeight << 1) / 3);
			this.arrowAnimation.setTransform(2);
			this.arrowAnimation.draw(g, GameCore.bufferWidth - GameCore.halfWidth / 4, (GameCore.halfHeight << 1) / 3);
			if (this.selectedWorld > 0) {
				Game.font.drawString(g, scoreText,
						GameCore.halfWidth + GameCore.halfWidth / 3 * 99 / 100,
						GameCore.halfHeight * 100 / 99, Graphics.TOP | Graphics.RIGHT);
				this.badgeAnimation.draw(g, GameCore.halfWidth * 3 / 4, GameCore.halfHeight + 14);
			}
		}
		drawLeftSoftKey(g);
		drawRightSoftKey(g);
	}

	public final void clearScoreBars() {
		this.scoreAnimation = null;
	}

	public final void createScoreBars() {
		this.scoreAnimation = new ProgressBar();
		this.scoreAnimation.setGroup(12);
		this.scoreAnimation.setAnimation(4);
		this.scoreAnimation.setLooping(false);
	}

	/**
	 * Sets the score bar targets from the earned stars and stores a new best score.
	 */
	public final void startScoreBars() {
		int totalStars = 0;
		for (int j = 0; j < Game.scene.pieceCount; j++) {
			this.scoreTargets[j] = this.scoreAnimation.getDuration() * Board.stars[j] / 5;
			this.scoreTimes[j] = 0;
			totalStars += Board.stars[j];
		}

		this.scoreAnimation.reset();
		if (totalStars > Game.bestScores[this.selectedWorld]) {
			Game.bestScores[this.selectedWorld] = (byte) totalStars;
		}
	}

	/**
	 * Draws the result grid: each slot with its icon and score bar.
	 */
	public final void drawGrid(Graphics g) {
		drawBackground(g);
		switch (Game.scene.pieceCount) {
			case 3:
				this.resultPositions[0][0] = GameCore.halfWidth;
				this.resultPositions[0][1] = GameCore.halfHeight / 2;
				this.resultPositions[1][0] = GameCore.halfWidth / 2;
				this.resultPositions[1][1] = GameCore.halfHeight;
				this.resultPositions[2][0] = GameCore.halfWidth + GameCore.halfWidth / 2;
				this.resultPositions[2][1] = GameCore.halfHeight;
				break;
			case 4:
				this.resultPositions[0][0] = GameCore.halfWidth;
				this.resultPositions[0][1] = GameCore.halfHeight / 2;
				this.resultPositions[1][0] = GameCore.halfWidth / 2;
				this.resultPositions[1][1] = GameCore.halfHeight;
				this.resultPositions[2][0] = GameCore.halfWidth + GameCore.halfWidth / 2;
				this.resultPositions[2][1] = GameCore.halfHeight;
				this.resultPositions[3][0] = GameCore.halfWidth;
				this.resultPositions[3][1] = GameCore.halfHeight + GameCore.halfHeight / 2;
				break;
			case 6:
				// Two columns in portrait, two rows in landscape
				if (GameCore.bufferWidth < GameCore.bufferHeight) {
					this.resultPositions[0][0] = GameCore.halfWidth / 2;
					this.resultPositions[0][1] = GameCore.halfHeight / 2;
					this.resultPositions[1][0] = GameCore.halfWidth / 2;
					this.resultPositions[1][1] = GameCore.halfHeight;
					this.resultPositions[2][0] = GameCore.halfWidth / 2;
					this.resultPositions[2][1] = GameCore.halfHeight + GameCore.halfHeight / 2;
					this.resultPositions[3][0] = GameCore.halfWidth + GameCore.halfWidth / 2;
					this.resultPositions[3][1] = GameCore.halfHeight / 2;
					this.resultPositions[4][0] = GameCore.halfWidth + GameCore.halfWidth / 2;
					this.resultPositions[4][1] = GameCore.halfHeight;
					this.resultPositions[5][0] = GameCore.halfWidth + GameCore.halfWidth / 2;
					this.resultPositions[5][1] = GameCore.halfHeight + GameCore.halfHeight / 2;
				} else {
					this.resultPositions[0][0] = GameCore.halfWidth / 2;
					this.resultPositions[0][1] = GameCore.halfHeight / 2;
					this.resultPositions[1][0] = GameCore.halfWidth;
					this.resultPositions[1][1] = GameCore.halfHeight / 2;
					this.resultPositions[2][0] = GameCore.halfWidth / 2 + GameCore.halfWidth;
					this.resultPositions[2][1] = GameCore.halfHeight / 2;
					this.resultPositions[3][0] = GameCore.halfWidth / 2;
					this.resultPositions[3][1] = GameCore.halfHeight + GameCore.halfHeight / 2;
					this.resultPositions[4][0] = GameCore.halfWidth;
					this.resultPositions[4][1] = GameCore.halfHeight + GameCore.halfHeight / 2;
					this.resultPositions[5][0] = GameCore.halfWidth + GameCore.halfWidth / 2;
					this.resultPositions[5][1] = GameCore.halfHeight + GameCore.halfHeight / 2;
				}
				break;
			case 8:
				if (GameCore.bufferWidth < GameCore.bufferHeight) {
					int gap = GameCore.bufferHeight / 5;
					int pos0 = GameCore.halfWidth / 2;
					int pos1 = GameCore.halfWidth + GameCore.halfWidth / 2;
					this.resultPositions[0][0] = pos0;
					this.resultPositions[0][1] = gap;
					this.resultPositions[1][0] = pos0;
					this.resultPositions[1][1] = gap << 1;
					this.resultPositions[2][0] = pos0;
					this.resultPositions[2][1] = gap * 3;
					this.resultPositions[3][0] = pos0;
					this.resultPositions[3][1] = gap << 2;
					this.resultPositions[4][0] = pos1;
					this.resultPositions[4][1] = gap;
					this.resultPositions[5][0] = pos1;
					this.resultPositions[5][1] = gap << 1;
					this.resultPositions[6][0] = pos1;
					this.resultPositions[6][1] = gap * 3;
					this.resultPositions[7][0] = pos1;
					this.resultPositions[7][1] = gap << 2;
				} else {
					int gap = GameCore.bufferWidth / 5;
					int pos0 = GameCore.halfHeight / 2;
					int pos1 = GameCore.halfHeight + GameCore.halfHeight / 2;
					this.resultPositions[0][0] = gap;
					this.resultPositions[0][1] = pos0;
					this.resultPositions[1][0] = gap << 1;
					this.resultPositions[1][1] = pos0;
					this.resultPositions[2][0] = gap * 3;
					this.resultPositions[2][1] = pos0;
					this.resultPositions[3][0] = gap << 2;
					this.resultPositions[3][1] = pos0;
					this.resultPositions[4][0] = gap;
					this.resultPositions[4][1] = pos1;
					this.resultPositions[5][0] = gap << 1;
					this.resultPositions[5][1] = pos1;
					this.resultPositions[6][0] = gap * 3;
					this.resultPositions[6][1] = pos1;
					this.resultPositions[7][0] = gap << 2;
					this.resultPositions[7][1] = pos1;
				}
				break;
			default:
				break;
		}

		for (int i = 0; i < Game.scene.pieceCount; i++) {
			this.slotFrame.drawCentered(g, this.resultPositions[i][0], this.resultPositions[i][1]);
			this.pieceIcons[i].drawCentered(g, this.resultPositions[i][0], this.resultPositions[i][1]);
			this.scoreAnimation.reset();
			if (Game.fadeDone) {
				this.scoreAnimation.advance(this.scoreTimes[i]);
			}
			this.scoreAnimation.draw(g, this.resultPositions[i][0],
					this.resultPositions[i][1] + (this.slotFrame.getHeight() << 2) / 5);
		}
		drawLeftSoftKey(g);
	}

	/**
	 * Advances the score bars and returns the next state id when confirmed, else 0.
	 */
	public final int updateResults() {
		for (int i = 0; i < Game.scene.pieceCount; i++) {
			if (Game.fadeDone && this.scoreTimes[i] < this.scoreTargets[i]) {
				this.scoreTimes[i] += 100;
				if (this.scoreTimes[i] > this.scoreTargets[i]) {
					this.scoreTimes[i] = this.scoreTargets[i];
				}
			}
		}
		if (Input.isPressed(16777216)) {
			if (GameCore.features[2]) {
				return 110;
			}
			return 109;
		}
		return 0;
	}

	public final void unload() {
		this.slotFrame = null;
		this.selectorCorner = null;
		this.pieceIcons = null;
		this.descriptionChars = null;
		this.descriptionOffsets = null;
		this.descriptionLengths = null;
		this.hintArrow = null;
		sidebarAnimation = null;
		for (int i = 0; i < 8; i++) {
			imageCache[i] = null;
		}
		imageCache[18] = null;
		imageCache[19] = null;
		imageCache[20] = null;
		imageCache[21] = null;
		imageCache[22] = null;
	}

	/**
	 * Sets the sidebar animation time for the given phase, optionally at the opposite end.
	 */
	public static void resetSidebar(int phase, boolean reversed) {
		if (phase == 1) {
			sidebarTime = sidebarAnimation.getDuration();
			if (reversed) {
				sidebarTime = 0;
				return;
			}
		} else if (phase == 0) {
			sidebarTime = 0;
			if (reversed) {
				sidebarTime = sidebarAnimation.getDuration();
			}
		}
	}

	/**
	 * Loads the slot images, slot positions and piece descriptions of the selected world.
	 */
	public final void loadResources() {
		this.slotFrame = new CacheEntry(Images.load(33554714));
		this.selectorCorner = new CacheEntry(Images.load(33554713), 15);
		this.pieceIcons = new CacheEntry[Game.scene.pieceCount];
		for (int i = 0; i < Game.scene.pieceCount; i++) {
			this.pieceIcons[i] = new CacheEntry(Localisation.loadImage(Icons.idFor(Game.scene.pieceNames[i])), 1);
			Game.scene.pieceNames[i] = null;
		}

		sidebarAnimation = new ProgressBar();
		sidebarAnimation.setGroup(12);
		sidebarAnimation.setLooping(false);
		sidebarAnimation.setAnimation(6);
		this.hintArrow = new CacheEntry(Images.load(33554804), 105);
		this.hintArrow = new CacheEntry(Images.load(33554804), 1);
		// Left column of slots; hidden position is 75 pixels further out
		for (int i = 0; i < 4; i++) {
			this.slotPositions[i][0][0] = 20;
			this.slotPositions[i][0][1] = (short) (20 + i * (this.slotFrame.getHeight() + 2));
			this.slotPositions[i][1][0] = (short) (this.slotPositions[i][0][0] - 75);
			this.slotPositions[i][1][1] = this.slotPositions[i][0][1];
		}
		// Right column of slots
		for (int i = 4; i < 8; i++) {
			this.slotPositions[i][0][0] = (short) (GameCore.bufferWidth - 20);
			this.slotPositions[i][0][1] = (short) (20 + (i - 4) * (this.slotFrame.getHeight() + 2));
			this.slotPositions[i][1][0] = (short) (this.slotPositions[i][0][0] + 75);
			this.slotPositions[i][1][1] = this.slotPositions[i][0][1];
		}
		switch (this.selectedWorld) {
			case 0:
				this.pieceDescriptions[0] = Localisation.getString(570360138);
				this.pieceDescriptions[1] = Localisation.getString(570360247);
				this.pieceDescriptions[2] = Localisation.getString(570360203);
				Game.tutorialTexts[0] = Localisation.getString(570360133);
				Game.tutorialTexts[1] = Localisation.getString(570360132);
				Game.tutorialTexts[2] = Localisation.getString(570360135);
				Game.tutorialTexts[3] = Localisation.getString(570360134);
				Game.tutorialTexts[4] = Localisation.getString(570360130);
				Game.tutorialTexts[5] = Localisation.getString(570360129);
				Game.tutorialTexts[6] = Localisation.getString(570360131);
				for (int i = 0; i < 7; i++) {
					char[][] parsed = Game.font.wrap(Game.tutorialTexts[i],
							this.getPanelWidth());
					Game.tutorialChars[i] = parsed[0];
					Game.tutorialOffsets[i] = parsed[1];
					Game.tutorialLengths[i] = parsed[2];
				}
				break;

			case 1:
				this.pieceDescriptions[0] = Localisation.getString(570360273);
				this.pieceDescriptions[1] = Localisation.getString(570360075);
				this.pieceDescriptions[2] = Localisation.getString(570360228);
				this.pieceDescriptions[3] = Localisation.getString(570360139);
				break;

			case 2:
				this.pieceDescriptions[0] = Localisation.getString(570360111);
				this.pieceDescriptions[1] = Localisation.getString(570360115);
				this.pieceDescriptions[2] = Localisation.getString(570360190);
				this.pieceDescriptions[3] = Localisation.getString(570360254);
				this.pieceDescriptions[4] = Localisation.getString(570360100);
				this.pieceDescriptions[5] = Localisation.getString(570360271);
				break;

			case 3:
				this.pieceDescriptions[0] = Localisation.getString(570360276);
				this.pieceDescriptions[1] = Localisation.getString(570360236);
				this.pieceDescriptions[2] = Localisation.getString(570360231);
				this.pieceDescriptions[3] = Localisation.getString(570360215);
				this.pieceDescriptions[4] = Localisation.getString(570360257);
				this.pieceDescriptions[5] = Localisation.getString(570360107);
				break;

			case 4:
				this.pieceDescriptions[0] = Localisation.getString(570360112);
				this.pieceDescriptions[1] = Localisation.getString(570360188);
				this.pieceDescriptions[2] = Localisation.getString(570360082);
				this.pieceDescriptions[3] = Localisation.getString(570360229);
				this.pieceDescriptions[4] = Localisation.getString(570360275);
				this.pieceDescriptions[5] = Localisation.getString(570360269);
				break;

			case 5:
				this.pieceDescriptions[0] = Localisation.getString(570360108);
				this.pieceDescriptions[1] = Localisation.getString(570360142);
				this.pieceDescriptions[2] = Localisation.getString(570360137);
				this.pieceDescriptions[3] = Localisation.getString(570360126);
				this.pieceDescriptions[4] = Localisation.getString(570360072);
				this.pieceDescriptions[5] = Localisation.getString(570360109);
				this.pieceDescriptions[6] = Localisation.getString(570360250);
				this.pieceDescriptions[7] = Localisation.getString(570360214);
				break;

			default:
				break;
		}
		this.descriptionChars = new char[Game.scene.pieceCount][];
		this.descriptionOffsets = new char[Game.scene.pieceCount][];
		this.descriptionLengths = new char[Game.scene.pieceCount][];
		for (int i = 0; i < Game.scene.pieceCount; i++) {
			char[][] parsed = Game.font.wrap(this.pieceDescriptions[i], this.getPanelWidth());
			this.descriptionChars[i] = parsed[0];
			this.descriptionOffsets[i] = parsed[1];
			this.descriptionLengths[i] = parsed[2];
		}
		// Map each piece to one of the eight slot positions
		switch (Game.scene.pieceCount) {
			case 3:
			case 4:
			case 8:
				for (int i = 0; i < Game.scene.pieceCount; i++) {
					this.slotOrder[i] = (short) i;
				}
				break;

			case 6:
				this.slotOrder[0] = 0;
				this.slotOrder[1] = 1;
				this.slotOrder[2] = 2;
				this.slotOrder[3] = 4;
				this.slotOrder[4] = 5;
				this.slotOrder[5] = 6;
				break;

			default:
				break;
		}
		for (int i = 0; i < Game.scene.pieceCount; i++) {
			this.slotCurrent[i][0] = this.slotPositions[this.slotOrder[i]][1][0];
			this.slotCurrent[i][1] = this.slotPositions[this.slotOrder[i]][1][1];
		}
		Sound.cachePlayer(218104238);
		Sound.cachePlayer(184549802);
	}

	/**
	 * Initialize animation variables for state start.
	 */
	public final void reset() {
		this.cursorStep = 1;
		this.cursorOffsetX = 8;
		this.cursorOffsetY = 6;
		this.slotsInPlace = false;
		this.panelAnchor = 40;
		this.panelY = GameCore.bufferHeight + (this.panelRows << 5);
		this.textScroll = 0;
		this.setPanelVisible(true);
		resetSidebar(1, true);
		this.idleTimer = 0;
	}

	/**
	 * Handles slot navigation and the select key; returns true when the selection starts play.
	 * In tutorial steps 21 and 33 only the expected slot may be chosen.
	 */
	public final boolean handleSelect(boolean fromKey) {
		if (!Board.gameOver && Game.mode == 1 && this.slotsInPlace) {
			if (Input.isPressed(256)) {
				Board.selectedIndex = (Board.selectedIndex - 1 + this.pieceIcons.length) % this.pieceIcons.length;
				Game.selection = -1;
				this.textScroll = 0;
			} else if (Input.isPressed(128)) {
				Board.selectedIndex = (Board.selectedIndex + 1) % this.pieceIcons.length;
				Game.selection = -1;
				this.textScroll = 0;
			} else if (Input.isPressed(16)) {
				if (21 == Game.state) {
					if (Board.selectedIndex != 0) {
						Game.selection = 0;
						return false;
					}
				} else if (33 == Game.state && Board.selectedIndex != 2) {
					Game.selection = 0;
					return false;
				}
				if (Game.scene.isIdle()) {
					if (Game.board.confirmSelection(true)) {
						if (this.panelVisible) {
							Sound.startPlayback(218104238, false);
							this.setPanelVisible(false);
						}
						return true;
					}
					return false;
				}
				return false;
			}
		}
		return false;
	}

	/**
	 * Draws the four hint arrows around the screen when a hint is due.
	 */
	public final void drawHintArrows(Graphics g) {
		boolean show = false;
		if (Game.tutorialRunning) {
			if (Game.state == 9 && !this.panelVisible) {
				show = true;
			}
		} else if (Game.mode == 0) {
			show = true;
		}
		if (show) {
			this.hintArrow.drawFrame(g, GameCore.halfWidth, GameCore.bufferHeight - GameCore.halfHeight / 3, Graphics.HCENTER | Graphics.VCENTER, 0);
			this.hintArrow.drawFrame(g, GameCore.halfWidth / 3, GameCore.halfHeight, Graphics.HCENTER | Graphics.VCENTER, 5);
			this.hintArrow.drawFrame(g, GameCore.halfWidth, GameCore.halfHeight / 3, Graphics.HCENTER | Graphics.VCENTER, 3);
			this.hintArrow.drawFrame(g, GameCore.bufferWidth - GameCore.halfWidth / 3, GameCore.halfHeight, Graphics.HCENTER | Graphics.VCENTER, 6);
		}
	}

	/**
	 * Resets scroll offset.
	 */
	public final void resetScroll() {
		this.textScroll = 0;
	}

	/**
	 * Shows or hides the panel and updates the slide target position.
	 */
	public final void setPanelVisible(boolean visible) {
		this.panelVisible = visible;
		if (visible) {
			this.panelTargetY = GameCore.bufferHeight - 5;
			return;
		}
		this.panelTargetY = GameCore.bufferHeight + 32 * this.panelRows;
	}

	/**
	 * Returns whether the panel is currently visible.
	 */
	public final boolean isPanelVisible() {
		return this.panelVisible;
	}

	/**
	 * Returns whether any part of the panel is still on screen.
	 */
	public final boolean isPanelSettled() {
		return this.panelY < GameCore.bufferHeight + 32 * this.panelRows;
	}

	/**
	 * Draws the tiled info panel at the given anchor point and its scrollable text:
	 * the selected piece's description, or the current tutorial text in the first world.
	 */
	private void drawPanel(Graphics g, int x, int y, int width, int height) {
		int top = y;
		int left = x;
		if ((this.panelAnchor & 8) != 0) {
			left -= (width * this.frameTiles[0].getWidth()) / 2;
		} else if ((this.panelAnchor & 1) != 0) {
			left = x;
		} else if ((this.panelAnchor & 16) != 0) {
			left -= width * this.frameTiles[0].getWidth();
		}
		if ((this.panelAnchor & 4) != 0) {
			top -= (height * this.frameTiles[0].getHeight()) / 2;
		} else if ((this.panelAnchor & 2) != 0) {
			top = y;
		} else if ((this.panelAnchor & 32) != 0) {
			top -= height * this.frameTiles[0].getHeight();
		}
		this.textClipX = left + 10;
		this.textClipY = top + 14;
		this.textClipWidth = width * this.frameTiles[0].getWidth() - 20;
		this.textClipHeight = height * this.frameTiles[0].getHeight() - 28;
		for (int row = 0, tileY = top; row < height; row++) {
			for (int col = 0, tileX = left; col < width; col++) {
				if (row == 0) {
					if (col == 0) {
						this.frameTiles[0].draw(g, tileX, tileY);
					} else if (col == width - 1) {
						this.frameTiles[6].draw(g, tileX, tileY);
					} else {
						this.frameTiles[3].draw(g, tileX, tileY);
					}
				} else if (row == height - 1) {
					if (col == 0) {
						this.frameTiles[2].draw(g, tileX, tileY);
					} else if (col == width - 1) {
						this.frameTiles[8].draw(g, tileX, tileY);
					} else {
						this.frameTiles[5].draw(g, tileX, tileY);
					}
				} else {
					if (col == 0) {
						this.frameTiles[1].draw(g, tileX, tileY);
					} else if (col == width - 1) {
						this.frameTiles[7].draw(g, tileX, tileY);
					} else {
						this.frameTiles[4].draw(g, tileX, tileY);
					}
				}
				tileX += this.frameTiles[0].getWidth();
			}
			tileY += this.frameTiles[0].getHeight();
		}
		top = y - height * this.frameTiles[0].getHeight();
		y++;
		if (this.selectedWorld != 0) {
			int lineCount = this.descriptionOffsets[Board.selectedIndex].length;
			int h = lineCount * Game.font.getHeight() - getPanelHeight();
			if (h < 0) {
				this.textScroll = 0;
			} else if (this.textScroll > 0) {
				this.textScroll = 0;
			} else if (this.textScroll < -h) {
				this.textScroll = -h;
			}
			if (Board.available[Board.selectedIndex]) {
				if (h >= 0) {
					if (this.textScroll > -h) {
						this.downArrow.drawFrame(g, GameCore.halfWidth, y + 1 - 14, Graphics.TOP | Graphics.HCENTER, 0);
					}
					if (this.textScroll < 0) {
						this.upArrow.drawFrame(g, GameCore.halfWidth, top - 1 + 14, Graphics.BOTTOM | Graphics.HCENTER, 0);
					}
				}
				for (int i = 0; i < this.descriptionOffsets[Board.selectedIndex].length; i++) {
					Game.font.drawLine(g, this.descriptionChars[Board.selectedIndex],
							this.descriptionOffsets[Board.selectedIndex][i],
							this.descriptionLengths[Board.selectedIndex][i], x,
							this.textScroll + i * Game.font.getHeight() + top + 14, this.textClipX, this.textClipY,
							this.textClipWidth,
							this.textClipHeight, Graphics.TOP | Graphics.HCENTER);
				}
			}
			return;
		}
		// First world: text follows the tutorial step
		char[] str = null;
		char[] offsets = null;
		char[] lengths = null;
		switch (Game.state) {
			case 3:
				str = Game.tutorialChars[0];
				offsets = Game.tutorialOffsets[0];
				lengths = Game.tutorialLengths[0];
				break;
			case 9:
				str = Game.tutorialChars[1];
				offsets = Game.tutorialOffsets[1];
				lengths = Game.tutorialLengths[1];
				break;
			case 15:
				str = Game.tutorialChars[2];
				offsets = Game.tutorialOffsets[2];
				lengths = Game.tutorialLengths[2];
				break;
			case 21:
				if (Game.selection == -1) {
					if (Board.available[Board.selectedIndex]) {
						str = this.descriptionChars[Board.selectedIndex];
						offsets = this.descriptionOffsets[Board.selectedIndex];
						lengths = this.descriptionLengths[Board.selectedIndex];
					} else {
						str = null;
					}
				} else {
					str = Game.tutorialChars[4];
					offsets = Game.tutorialOffsets[4];
					lengths = Game.tutorialLengths[4];
				}
				break;
			case 27:
				str = Game.tutorialChars[3];
				offsets = Game.tutorialOffsets[3];
				lengths = Game.tutorialLengths[3];
				break;
			case 33:
				if (Game.selection == -1) {
					if (Board.available[Board.selectedIndex]) {
						str = this.descriptionChars[Board.selectedIndex];
						offsets = this.descriptionOffsets[Board.selectedIndex];
						lengths = this.descriptionLengths[Board.selectedIndex];
					} else {
						str = null;
					}
				} else {
					str = Game.tutorialChars[5];
					offsets = Game.tutorialOffsets[5];
					lengths = Game.tutorialLengths[5];
				}
				break;
			case 39:
				if (Board.available[Board.selectedIndex]) {
					str = this.descriptionChars[Board.selectedIndex];
					offsets = this.descriptionOffsets[Board.selectedIndex];
					lengths = this.descriptionLengths[Board.selectedIndex];
				} else {
					str = null;
				}
				break;
			case 45:
				str = Game.tutorialChars[6];
				offsets = Game.tutorialOffsets[6];
				lengths = Game.tutorialLengths[6];
				break;
			default:
				break;
		}
		if (str != null) {
			int h = offsets.length * Game.font.getHeight() - getPanelHeight();
			if (h < 0) {
				this.textScroll = 0;
			} else if (this.textScroll > 0) {
				this.textScroll = 0;
			} else if (this.textScroll < -h) {
				this.textScroll = -h;
			}
			if (h >= 0) {
				if (this.textScroll > -h) {
					this.downArrow.drawFrame(g, GameCore.halfWidth, y + 1 - 14, Graphics.TOP | Graphics.HCENTER, 0);
				}
				if (this.textScroll < 0) {
					this.upArrow.drawFrame(g, GameCore.halfWidth, top - 1 + 14, Graphics.BOTTOM | Graphics.HCENTER, 0);
				}
			}
			if (Game.state == 33 || Game.state == 21 || Game.state == 39) {
				if (Board.available[Board.selectedIndex]) {
					for (int i = 0; i < offsets.length; i++) {
						Game.font.drawLine(g, str, offsets[i], lengths[i], x,
								this.textScroll + i * Game.font.getHeight() + top + 14, this.textClipX,
								this.textClipY, this.textClipWidth, this.textClipHeight, Graphics.TOP | Graphics.HCENTER);
					}
				}
			} else {
				for (int i = 0; i < offsets.length; i++) {
					Game.font.drawLine(g, str, offsets[i], lengths[i], x,
							this.textScroll + i * Game.font.getHeight() + top + 14, this.textClipX,
							this.textClipY, this.textClipWidth, this.textClipHeight, Graphics.TOP | Graphics.HCENTER);
				}
			}
		}
	}

	public final void releaseMenu() {
		splashImage = null;
		this.menuPointer = null;
		this.menuFrame = null;
		menuLabels = null;
		menuCursorAnimation = null;
		splashTitle = null;
		Game.menuFont = null;
	}

	/**
	 * Loads the menu font, pointer, frame and cursor animation, one step per call.
	 */
	public final void loadMainMenu() {
		if (menuLoadStep == 0) {
			Game.menuFont = new Font(144116377832128960L);
			this.menuPointer = new CacheEntry(Images.load(33554716), 5);
			menuLoadStep = 10;
		} else if (menuLoadStep == 10) {
			this.menuFrame = new CacheEntry(Images.load(33554778));
			visibleRows = (this.menuFrame.getHeight() - 36) / Game.menuFont.getHeight();
			menuCursorAnimation = new ProgressBar();
			menuCursorAnimation.setGroup(13);
			menuCursorAnimation.setLooping(false);
			menuCursorAnimation.setAnimation(0);
			menuLoadStep = 20;
		}
		firstVisibleRow = 0;
	}

	/**
	 * Builds the menu labels from the configured menu items.
	 */
	public static void loadRows() {
		int[] config = (int[]) Config.menu[0];
		int mask = ((int[]) Config.menu[1])[1];
		menuLabels = new String[config.length];
		for (int i = 0; i < menuLabels.length; i++) {
			menuLabels[i] = Localisation.getString(config[i]);
		}
		menuLabels = (Object[]) Paginator.paginate(menuLabels, mask)[0];
		if (visibleRows > menuLabels.length) {
			visibleRows = menuLabels.length;
		}
		menuCursorAnimation.reset();
		cursorAnimating = false;
		cursorTime = 0;
		itemChosen = false;
	}

	/**
	 * Keeps the selected row inside the visible window, wrapping at both ends.
	 */
	public static void adjustScroll() {
		int row = Cursor.selectedIndex;
		if (row == menuLabels.length - 1) {
			if (firstVisibleRow == 0) {
				firstVisibleRow = menuLabels.length - 1 - visibleRows + 1;
			}
		} else if (row == 0 && firstVisibleRow + visibleRows - 1 == menuLabels.length - 1) {
			firstVisibleRow = 0;
		}
		if (row < firstVisibleRow) {
			firstVisibleRow--;
			return;
		}
		if (row > firstVisibleRow + visibleRows - 1) {
			firstVisibleRow++;
		}
	}

	/**
	 * Draws the splash screen, or the menu list with its pointer and cursor.
	 */
	public final void drawMenuList(Graphics g) {
		if (showSplash) {
			splashImage.drawFrame(g, GameCore.halfWidth, GameCore.halfHeight, Graphics.HCENTER | Graphics.VCENTER, 0);
			boolean blink = blinkTimer % 500 < 250;
			splashTitle.drawFrame(g, GameCore.halfWidth, GameCore.halfHeight + 25, Graphics.HCENTER | Graphics.VCENTER, 0);
			if (blink) {
				Game.font.drawString(g, Localisation.getString(570360174), GameCore.halfWidth, GameCore.halfHeight + 55, Graphics.TOP | Graphics.HCENTER);
			}
			if (GameCore.features[2]) {
				Game.font.drawString(g, Localisation.getString(570360071), GameCore.halfWidth,
						GameCore.bufferHeight - (Game.font.getHeight() << 1), Graphics.TOP | Graphics.HCENTER);
			}
			return;
		}
		drawBackground(g);
		int firstRowY = GameCore.halfHeight - visibleRows / 2 * Game.menuFont.getHeight()
				- (visibleRows % 2 == 1 ? Game.menuFont.getHeight() / 2 : 0) + 8;
		String entry = (String) menuLabels[Cursor.selectedIndex];
		int pointerX = GameCore.halfWidth - Game.menuFont.stringWidth(entry.toCharArray()) / 2 - this.menuPointer.getWidth() / 4;
		int pointerY = firstRowY + (Cursor.selectedIndex - firstVisibleRow) * Game.menuFont.getHeight();
		this.menuFrame.drawCentered(g, GameCore.halfWidth, GameCore.halfHeight);
		this.arrows.drawFrame(g, GameCore.halfWidth, GameCore.halfHeight - this.menuFrame.getHeight() / 2 + 4 + 10, Graphics.HCENTER | Graphics.VCENTER, 3);
		this.arrows.drawFrame(g, GameCore.halfWidth, GameCore.halfHeight + this.menuFrame.getHeight() / 2 - 12, Graphics.HCENTER | Graphics.VCENTER, 0);
		boolean blink = blinkTimer % 500 < 250;
		for (int row = firstVisibleRow; row < firstVisibleRow + visibleRows; row++) {
			String label = (String) menuLabels[row];
			// Labels starting with \u0003 blink
			if (label.charAt(0) != '\u0003' || blink) {
				Game.menuFont.drawString(g, label, GameCore.halfWidth, firstRowY + (row - firstVisibleRow) * Game.menuFont.getHeight(), Graphics.HCENTER | Graphics.VCENTER);
			}
		}
		this.menuPointer.drawFrame(g, pointerX, pointerY, Graphics.VCENTER | Graphics.RIGHT, 2);
		if (cursorAnimating) {
			menuCursorAnimation.draw(g, GameCore.halfWidth, pointerY + Game.menuFont.getHeight() / 2);
		}
		drawLeftSoftKey(g);
		drawRightSoftKey(g);
	}

	/**
	 * Ends the splash on a key press and advances the blink timer and cursor animation.
	 */
	public static void updateMenu(int ticks) {
		if (showSplash && Game.isInputActive()) {
			showSplash = false;
		}
		blinkTimer += ticks;
		if (cursorAnimating) {
			if ((cursorTime += ticks) > menuCursorAnimation.getDuration()) {
				cursorTime = menuCursorAnimation.getDuration();
			}
			menuCursorAnimation.reset();
			menuCursorAnimation.advance(cursorTime);
		}
	}

	public final void unloadSprites() {
		this.gameSoftKey = null;
		imageCache[17] = null;
		imageCache[23] = null;
		imageCache[24] = null;
		imageCache[25] = null;
		imageCache[26] = null;
		imageCache[27] = null;
		optionsLabels = null;
	}

	public final void loadSprites() {
		this.gameSoftKey = new CacheEntry(Localisation.loadImage(33554810), 1);
		optionsRowHeight = Game.font.getHeight() << 1;
	}

	/**
	 * Draws the options list with the highlighted row and the sound state on the third row.
	 */
	public static void drawOptionsMenu(Graphics g) {
		drawBackground(g);
		if (Config.menu == null) {
			return;
		}
		int row = Cursor.selectedIndex;
		g.setColor(5621901);
		g.fillRect(GameCore.halfWidth - GameCore.bufferWidth / 2, GameCore.halfHeight / 2 + row * optionsRowHeight, GameCore.bufferWidth,
				Game.font.getHeight());
		int[] config = (int[]) Config.menu[0];
		int mask = ((int[]) Config.menu[1])[1];
		optionsLabels = new String[config.length];
		for (int i = 0; i < optionsLabels.length; i++) {
			optionsLabels[i] = Localisation.getString(config[i]);
		}
		optionsLabels = (Object[]) Paginator.paginate(optionsLabels, mask)[0];
		for (int i = 0; i < optionsLabels.length; i++) {
			if (i == 2) {
				String s = Sound.soundEnabled
						? (String) optionsLabels[i] + " " + Localisation.getString(570360235)
						: (String) optionsLabels[i] + " " + Localisation.getString(570360073);
				Game.font.drawString(g, s,
						GameCore.halfWidth, GameCore.halfHeight / 2 + i * optionsRowHeight, Graphics.TOP | Graphics.HCENTER);
			} else {
				Game.font.drawString(g, (String) optionsLabels[i],
						GameCore.halfWidth, GameCore.halfHeight / 2 + i * optionsRowHeight, Graphics.TOP | Graphics.HCENTER);
			}
		}
		drawLeftSoftKey(g);
		drawRightSoftKey(g);
	}

	public static void initPauseMenu() {
		pauseRowHeight = Game.font.getHeight() << 1;
	}

	/**
	 * Draws the pause menu with the sound state on the first row.
	 */
	public static void drawPauseMenu(Graphics g) {
		drawBackground(g);
		drawLeftSoftKey(g);
		drawRightSoftKey(g);
		int row = Cursor.selectedIndex;
		g.setColor(5621901);
		g.fillRect(GameCore.halfWidth - GameCore.bufferWidth / 2, GameCore.halfHeight - pauseRowHeight + row * pauseRowHeight,
				GameCore.bufferWidth, Game.font.getHeight());
		int[] config = (int[]) Config.menu[0];
		for (int i = 0; i < config.length; i++) {
			String s = Localisation.getString(config[i]);
			if (i == 0) {
				s = new StringBuffer().append(s).append(" ").append(Sound.soundEnabled
						? Localisation.getString(570360235)
						: Localisation.getString(570360073)).toString();
			}
			Game.font.drawString(g, s.toUpperCase(),
					GameCore.halfWidth, GameCore.halfHeight - pauseRowHeight + i * pauseRowHeight, Graphics.TOP | Graphics.HCENTER);
		}
	}

	public static void resetHelpScroll() {
		helpScroll = 0;
	}

	public final void drawHelp(Graphics g) {
		drawBackground(g);
		drawRightSoftKey(g);
		drawHelpText(g, 0);
	}

	public static void updateHelp() {
		scrollHelp();
	}

	/**
	 * Draws the help (page 0) or about (page 1) text in a clipped, scrollable box.
	 */
	private void drawHelpText(Graphics g, int page) {
		switch (page) {
			case 0: {
				int boxWidth = Math.min(GameCore.bufferWidth, GameCore.bufferHeight) * 3 / 4;
				// Box height is the width rounded down to whole lines
				int boxHeight = boxWidth / Game.font.getHeight() * Game.font.getHeight();
				int boxX = GameCore.halfWidth - boxWidth / 2;
				int boxY = GameCore.halfHeight - boxHeight / 2;
				int totalHeight = this.helpOffsets.length * Game.font.getHeight();
				int overflowH = totalHeight - boxHeight;
				if (overflowH < 0) {
					helpScroll = 0;
				} else if (helpScroll > 0) {
					helpScroll = 0;
				} else if (helpScroll < -overflowH) {
					helpScroll = -overflowH;
				}
				if (overflowH >= 0) {
					if (helpScroll > -overflowH) {
						this.arrows.drawFrame(g, GameCore.halfWidth, boxY + boxHeight + 5, Graphics.TOP | Graphics.HCENTER, 0);
					}
					if (helpScroll < 0) {
						this.arrows.drawFrame(g, GameCore.halfWidth, boxY - 5, Graphics.BOTTOM | Graphics.HCENTER, 3);
					}
				}
				for (int i = 0; i < this.helpOffsets.length; i++) {
					Game.font.drawLine(g, this.helpChars, this.helpOffsets[i], this.helpLengths[i],
							GameCore.halfWidth, helpScroll + boxY + i * Game.font.getHeight(),
							boxX, boxY, boxWidth, boxHeight, Graphics.TOP | Graphics.HCENTER);
				}
				return;
			}
			case 1: {
				int boxWidth = Math.min(GameCore.bufferWidth, GameCore.bufferHeight) * 3 / 4;
				int boxHeight = boxWidth / Game.font.getHeight() * Game.font.getHeight();
				int boxX = GameCore.halfWidth - boxWidth / 2;
				int boxY = GameCore.halfHeight - boxHeight / 2;
				int lineTotal = this.aboutOffsets.length * Game.font.getHeight();
				int lineOverflow = lineTotal - boxHeight;
				if (lineOverflow < 0) {
					helpScroll = 0;
				} else if (helpScroll > 0) {
					helpScroll = 0;
				} else if (helpScroll < -lineOverflow) {
					helpScroll = -lineOverflow;
				}
				if (lineOverflow >= 0) {
					if (helpScroll > -lineOverflow) {
						this.arrows.drawFrame(g, GameCore.halfWidth, boxY + boxHeight + 5, Graphics.TOP | Graphics.HCENTER, 0);
					}
					if (helpScroll < 0) {
						this.arrows.drawFrame(g, GameCore.halfWidth, boxY - 5, Graphics.BOTTOM | Graphics.HCENTER, 3);
					}
				}
				for (int i = 0; i < this.aboutOffsets.length; i++) {
					Game.font.drawLine(g, this.aboutChars, this.aboutOffsets[i], this.aboutLengths[i],
							GameCore.halfWidth, helpScroll + boxY + i * Game.font.getHeight(),
							boxX, boxY, boxWidth, boxHeight, Graphics.TOP | Graphics.HCENTER);
				}
				break;
			}
			default:
				break;
		}
	}

	private static void scrollHelp() {
		if (Input.isHeld(256)) {
			helpScroll += 5;
			return;
		}
		if (Input.isHeld(128)) {
			helpScroll -= 5;
		}
	}

	/**
	 * Wraps the about text with the version number filled in.
	 */
	public final void loadAbout() {
		int panelW = Math.min(GameCore.bufferWidth, GameCore.bufferHeight);
		String aboutRaw = Localisation.getString(570360222);
		String aboutText = BoolParser.replace(aboutRaw, "#", "" + GameCore.version);
		char[][] parsed = Game.font.wrap(aboutText, panelW * 3 / 4);
		this.aboutChars = parsed[0];
		this.aboutOffsets = parsed[1];
		this.aboutLengths = parsed[2];
		helpScroll = 0;
	}

	public final void drawAbout(Graphics g) {
		drawBackground(g);
		drawRightSoftKey(g);
		drawHelpText(g, 1);
	}

	public static void updateAbout() {
		scrollHelp();
	}

	public static void initChoiceMenu() {
		choiceIndex = 0;
		choiceRowHeight = Game.font.getHeight() << 1;
	}

	/**
	 * Draws the three-option choice menu.
	 */
	public static void drawChoiceMenu(Graphics g) {
		drawBackground(g);
		drawLeftSoftKey(g);
		g.setColor(5621901);
		g.fillRect(GameCore.halfWidth - GameCore.bufferWidth / 2, GameCore.halfHeight / 2 + choiceIndex * choiceRowHeight,
				GameCore.bufferWidth, Game.font.getHeight());
		Game.font.drawString(g, Localisation.getString(570360216), GameCore.halfWidth, GameCore.halfHeight / 2, Graphics.TOP | Graphics.HCENTER);
		Game.font.drawString(g, Localisation.getString(570360268), GameCore.halfWidth, GameCore.halfHeight / 2 + choiceRowHeight,
				Graphics.TOP | Graphics.HCENTER);
		Game.font.drawString(g, Localisation.getString(570360074), GameCore.halfWidth,
				GameCore.halfHeight / 2 + (choiceRowHeight << 1), Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Moves through the choice menu and returns the chosen state id, or 0.
	 */
	public static int handleChoiceMenu() {
		boolean keyUp = Input.isPressed(256);
		boolean keyDown = Input.isPressed(128);
		boolean keySelect = Input.isPressed(16777216);
		int action = 0;
		if (keyUp) {
			choiceIndex = (choiceIndex - 1 + 3) % 3;
		} else if (keyDown) {
			choiceIndex = (choiceIndex + 1) % 3;
		} else if (keySelect) {
			switch (choiceIndex) {
				case 0:
					action = 40;
					firstChoiceTaken = true;
					break;
				case 1:
					action = 108;
					break;
				case 2:
					action = 40;
					firstChoiceTaken = false;
					break;
				default:
					break;
			}
			Game.tutorialRunning = false;
		}
		return action;
	}

	/**
	 * Prepares a two-option dialog with the given text.
	 */
	public static void prepareDialog(String text) {
		if (Config.stackIndex <= 0) {
			return;
		}
		int panelW = Math.min(GameCore.bufferWidth, GameCore.bufferHeight);
		char[][] parsed = Game.font.wrap(text, (panelW << 1) / 3);
		dialogChars = parsed[0];
		dialogOffsets = parsed[1];
		dialogLengths = parsed[2];
		secondOption = Localisation.getString(570360248);
		firstOption = Localisation.getString(570360239);
		dialogSize = (Math.min(GameCore.bufferWidth, GameCore.bufferHeight) << 1) / 3;
		dialogX = GameCore.halfWidth - dialogSize / 2;
		dialogY = GameCore.halfHeight - dialogSize / 2;
		firstOptionY = dialogY + 1 + (1 + dialogOffsets.length) * Game.font.getHeight();
		secondOptionY = dialogY + 1 + (3 + dialogOffsets.length) * Game.font.getHeight();
		highlightWidth = Math.max(Game.font.stringWidth(secondOption.toCharArray()),
				Game.font.stringWidth(firstOption.toCharArray())) << 1;
	}

	/**
	 * Draws the dialog text and its two options.
	 */
	public static void drawDialog(Graphics g) {
		drawBackground(g);
		for (int i = 0; i < dialogOffsets.length; i++) {
			Game.font.drawLine(g, dialogChars, dialogOffsets[i], dialogLengths[i],
					GameCore.halfWidth, dialogY + 1 + i * Game.font.getHeight(),
					dialogX, dialogY, dialogSize, dialogSize, Graphics.TOP | Graphics.HCENTER);
		}
		g.setColor(5621901);
		g.fillRect(GameCore.halfWidth - highlightWidth / 2,
				Cursor.selectedIndex == 0 ? firstOptionY : secondOptionY, highlightWidth, Game.font.getHeight());
		Game.font.drawString(g, firstOption, GameCore.halfWidth, firstOptionY, Graphics.TOP | Graphics.HCENTER);
		Game.font.drawString(g, secondOption, GameCore.halfWidth, secondOptionY, Graphics.TOP | Graphics.HCENTER);
		drawLeftSoftKey(g);
		drawRightSoftKey(g);
	}

	/**
	 * Draws the result banner rated by the total of stars earned.
	 */
	public static void drawResultBanner(Graphics g) {
		g.setColor(9300973);
		g.fillRect(0, GameCore.halfHeight - 10, GameCore.bufferWidth, 20);
		g.drawLine(0, GameCore.halfHeight - 10 - 4, GameCore.bufferWidth, GameCore.halfHeight - 10 - 4);
		g.drawLine(0, GameCore.halfHeight - 10 - 2, GameCore.bufferWidth, GameCore.halfHeight - 10 - 2);
		g.drawLine(0, GameCore.halfHeight + 10 + 1, GameCore.bufferWidth, GameCore.halfHeight + 10 + 1);
		g.drawLine(0, GameCore.halfHeight + 10 + 3, GameCore.bufferWidth, GameCore.halfHeight + 10 + 3);
		int total = 0;
		for (int i = 0; i < Game.scene.pieceCount; i++) {
			total += Board.stars[i];
		}
		int rating;
		switch (Game.scene.pieceCount) {
			case 4:
				rating = total == 20 ? 0 : total >= 16 && total <= 19 ? 1 : 2;
				break;
			case 6:
				rating = total == 30 ? 0 : total >= 25 && total <= 29 ? 1 : 2;
				break;
			case 8:
				rating = total == 40 ? 0 : total >= 35 && total <= 39 ? 1 : 2;
				break;
			default:
				rating = 2;
				break;
		}
		if (rating == 0) {
			Game.font.drawString(g, Localisation.getString(570360113), GameCore.halfWidth, GameCore.halfHeight, Graphics.HCENTER | Graphics.VCENTER);
			return;
		}
		if (rating == 1) {
			Game.font.drawString(g, Localisation.getString(570360251), GameCore.halfWidth, GameCore.halfHeight, Graphics.HCENTER | Graphics.VCENTER);
			return;
		}
		Game.font.drawString(g, Localisation.getString(570360143), GameCore.halfWidth, GameCore.halfHeight, Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * Prepares a two-option dialog whose options are two lines apart.
	 */
	public static void prepareVerticalDialog(String text) {
		int panelW = Math.min(GameCore.bufferWidth, GameCore.bufferHeight);
		char[][] parsed = Game.font.wrap(text, (panelW << 1) / 3);
		dialogChars = parsed[0];
		dialogOffsets = parsed[1];
		dialogLengths = parsed[2];
		secondOption = Localisation.getString(570360248);
		firstOption = Localisation.getString(570360239);
		dialogSize = (Math.min(GameCore.bufferWidth, GameCore.bufferHeight) << 1) / 3;
		dialogX = GameCore.halfWidth - dialogSize / 2;
		dialogY = GameCore.halfHeight - dialogSize / 2;
		firstOptionY = dialogY + 1 + (dialogOffsets.length * Game.font.getHeight() << 1);
		secondOptionY = dialogY + 1 + ((1 + dialogOffsets.length) * Game.font.getHeight() << 1);
		highlightWidth = Math.max(Game.font.stringWidth(secondOption.toCharArray()),
				Game.font.stringWidth(firstOption.toCharArray())) << 1;
	}

	public static void drawVerticalDialog(Graphics g) {
		ScreenClip.fillBackground(g, 0);
		for (int i = 0; i < dialogOffsets.length; i++) {
			Game.font.drawLine(g, dialogChars, dialogOffsets[i], dialogLengths[i],
					GameCore.halfWidth, dialogY + 1 + i * Game.font.getHeight(),
					dialogX, dialogY, dialogSize, dialogSize, Graphics.TOP | Graphics.HCENTER);
		}
		g.setColor(5621901);
		g.fillRect(GameCore.halfWidth - highlightWidth / 2, (Cursor.selectedIndex * Game.font.getHeight() << 1) + firstOptionY,
				highlightWidth, Game.font.getHeight());
		Game.font.drawString(g, firstOption, GameCore.halfWidth, firstOptionY, Graphics.TOP | Graphics.HCENTER);
		Game.font.drawString(g, secondOption, GameCore.halfWidth, secondOptionY, Graphics.TOP | Graphics.HCENTER);
		drawLeftSoftKey(g);
	}

	public static void releaseLanguageImages() {
		for (int i = 0; i < Localisation.languageCodes.length; i++) {
			imageCache[i + 49] = null;
		}
	}

	/**
	 * Draws the language list centred on screen with the selected row highlighted.
	 */
	public static void drawLanguageMenu(Graphics g) {
		int gap = GameCore.halfHeight / (1 + Localisation.languageCodes.length);
		int blockHeight = Localisation.languageCodes.length / 2 * (gap + Game.font.getHeight())
				+ Localisation.languageCodes.length % 2 * (gap + Game.font.getHeight()) / 2;
		int top = GameCore.halfHeight - blockHeight;
		ScreenClip.fillBackground(g, 0);
		int widest = 0;
		for (int i = 0; i < Localisation.languageCodes.length; i++) {
			if (widest < Game.font.stringWidth(Localisation.languageNames[i])) {
				widest = Game.font.stringWidth(Localisation.languageNames[i]);
			}
		}
		int barWidth = widest * 3 / 2;
		g.setColor(5621901);
		g.fillRect(GameCore.halfWidth - barWidth / 2, top + Cursor.selectedIndex * (Game.font.getHeight() + gap), barWidth,
				Game.font.getHeight());
		for (int i = 0; i < Localisation.languageCodes.length; i++) {
			Game.font.drawString(g, Localisation.languageNames[i], GameCore.halfWidth,
					top + i * (Game.font.getHeight() + gap), Graphics.TOP | Graphics.HCENTER);
		}
		drawLeftSoftKey(g);
	}

	/**
	 * Draws the trial limit message with the remaining count filled in.
	 */
	public static void drawTrialInfo(Graphics g) {
		drawBackground(g);
		String s;
		if (GameCore.demoLevels > 0) {
			s = BoolParser.replace(Localisation.getString(570360193), "xx", "" + GameCore.demoLevels);
		} else {
			s = BoolParser.replace(Localisation.getString(570360087), "xx", "" + GameCore.demoDuration);
		}
		Game.font.drawString(g, s, GameCore.halfWidth, GameCore.halfHeight, Graphics.HCENTER | Graphics.VCENTER);
		drawLeftSoftKey(g);
		drawRightSoftKey(g);
	}

	public static void loadTips() {
		Input.resetKeys(3);
		int panelW = Math.min(GameCore.bufferWidth, GameCore.bufferHeight);
		String tipsRaw = Localisation.getString(570360104)
				+ "\n" + Localisation.getString(570360076);
		char[][] parsed = Game.font.wrap(tipsRaw, (panelW << 1) / 3);
		noticeChars = parsed[0];
		noticeOffsets = parsed[1];
		noticeLengths = parsed[2];
	}

	public static int handleTips() {
		if (Input.isPressed(8388608)) {
			return 40;
		}
		return 0;
	}

	/**
	 * Draws the notice text centred vertically with both soft key labels.
	 */
	public static void drawTips(Graphics g) {
		drawBackground(g);
		int startY = GameCore.halfHeight - noticeOffsets.length / 2 * Game.font.getHeight()
				- noticeOffsets.length % 2 * Game.font.getHeight() / 2;
		for (int i = 0; i < noticeOffsets.length; i++) {
			Game.font.drawLine(g, noticeChars, noticeOffsets[i], noticeLengths[i],
					GameCore.halfWidth, startY + i * Game.font.getHeight(), 0, 0, GameCore.bufferWidth, GameCore.bufferHeight, Graphics.TOP | Graphics.HCENTER);
		}
		if (!Input.swapSoftKeys) {
			Game.font.drawString(g, Localisation.getString(570360077),
					0, GameCore.bufferHeight, Graphics.BOTTOM | Graphics.LEFT);
			Game.font.drawString(g, Localisation.getString(570360074),
					GameCore.bufferWidth, GameCore.bufferHeight, Graphics.BOTTOM | Graphics.RIGHT);
			return;
		}
		Game.font.drawString(g, Localisation.getString(570360077),
				GameCore.bufferWidth, GameCore.bufferHeight, Graphics.BOTTOM | Graphics.RIGHT);
		Game.font.drawString(g, Localisation.getString(570360074),
				0, GameCore.bufferHeight, Graphics.BOTTOM | Graphics.LEFT);
	}

	/**
	 * Handles the confirm dialog: 0 or 1 for the chosen option, -2 for back, -1 otherwise.
	 */
	public static int handleConfirm() {
		if (Input.isPressed(16777216)) {
			if (secondSelected) {
				return 0;
			}
			return 1;
		}
		if (Input.isPressed(256)) {
			secondSelected = !secondSelected;
		} else if (Input.isPressed(128)) {
			secondSelected = !secondSelected;
		} else if (Input.isPressed(8388608)) {
			return -2;
		}
		return -1;
	}

	public static void prepareConfirm() {
		int panelW = Math.min(GameCore.bufferWidth, GameCore.bufferHeight);
		char[][] parsed = Game.font.wrap(Localisation.getString(570360241), panelW * 3 / 4);
		dialogChars = parsed[0];
		dialogOffsets = parsed[1];
		dialogLengths = parsed[2];
		secondOption = Localisation.getString(570360248);
		firstOption = Localisation.getString(570360239);
		dialogSize = Math.min(GameCore.bufferWidth, GameCore.bufferHeight) * 3 / 4;
		dialogX = GameCore.halfWidth - dialogSize / 2;
		dialogY = GameCore.halfHeight - dialogSize / 2;
		firstOptionY = dialogY + 1 + (dialogOffsets.length * Game.font.getHeight() << 1);
		secondOptionY = dialogY + 1 + ((1 + dialogOffsets.length) * Game.font.getHeight() << 1);
		highlightWidth = Math.max(Game.font.stringWidth(secondOption.toCharArray()),
				Game.font.stringWidth(firstOption.toCharArray())) << 1;
		Input.resetKeys(3);
	}

	public static void drawConfirm(Graphics g) {
		drawBackground(g);
		for (int i = 0; i < dialogOffsets.length; i++) {
			Game.font.drawLine(g, dialogChars, dialogOffsets[i], dialogLengths[i],
					GameCore.halfWidth, dialogY + 1 + i * Game.font.getHeight(),
					dialogX, dialogY, dialogSize, dialogSize, Graphics.TOP | Graphics.HCENTER);
		}
		g.setColor(5621901);
		g.fillRect(GameCore.halfWidth - highlightWidth / 2,
				((secondSelected ? 1 : 0) * Game.font.getHeight() << 1) + firstOptionY, highlightWidth,
				Game.font.getHeight());
		Game.font.drawString(g, firstOption, GameCore.halfWidth, firstOptionY, Graphics.TOP | Graphics.HCENTER);
		Game.font.drawString(g, secondOption, GameCore.halfWidth, secondOptionY, Graphics.TOP | Graphics.HCENTER);
		drawLeftSoftKey(g);
		drawRightSoftKey(g);
	}

	/**
	 * Wraps the story text of the world selected in the menu.
	 */
	public static void prepareStory() {
		int panelW = Math.min(GameCore.bufferWidth, GameCore.bufferHeight);
		int[] storyIds = {570360272, 570360202, 570360194, 570360233, 570360201, 570360128};
		char[][] parsed = Game.font.wrap(Localisation.getString(storyIds[Game.menu.selectedWorld]), panelW * 3 / 4);
		dialogChars = parsed[0];
		dialogOffsets = parsed[1];
		dialogLengths = parsed[2];
		dialogSize = Math.min(GameCore.bufferWidth, GameCore.bufferHeight) * 3 / 4;
		dialogX = GameCore.halfWidth - dialogSize / 2;
		dialogY = GameCore.halfHeight - dialogSize / 2;
	}

	public static int updateStory(int ticks) {
		if (Game.isInputActive()) {
			return 108;
		}
		blinkTimer += ticks;
		return 0;
	}

	public static void drawStory(Graphics g) {
		for (int i = 0; i < dialogOffsets.length; i++) {
			Game.font.drawLine(g, dialogChars, dialogOffsets[i], dialogLengths[i],
					GameCore.halfWidth, GameCore.halfHeight / 9 + 1 + i * Game.font.getHeight(),
					0, 0, GameCore.bufferWidth, GameCore.bufferHeight, Graphics.TOP | Graphics.HCENTER);
		}
		if (GameFlow.levelLoadStep > 100 && blinkTimer % 500 < 250) {
			Game.font.drawString(g, Localisation.getString(570360174),
					GameCore.halfWidth, GameCore.bufferHeight - (Game.font.getHeight() << 1), Graphics.TOP | Graphics.HCENTER);
		}
	}

	public static void drawWaitMessage(Graphics g) {
		if (showWaitMessage) {
			drawBackground(g);
			Game.font.drawString(g, Localisation.getString(570360200), GameCore.halfWidth, GameCore.halfHeight, Graphics.TOP | Graphics.HCENTER);
			drawRightSoftKey(g);
		}
	}
}
