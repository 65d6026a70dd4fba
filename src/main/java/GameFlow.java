/*
 * Runs each game state on top of Config.state: update does one frame of the current state and
 * returns a command code, handleCommand sets up the state a command enters, resetGame frees what a
 * state loaded, and render draws the current state. Loading a level in state 107 is spread over
 * several frames through levelLoadStep, which update advances and render reads to size a progress
 * bar. The static fields are shared with Game, Board and the menu classes. Play updates and all
 * drawing are skipped while game is null.
 */
import javax.microedition.lcdui.Graphics;

public final class GameFlow
{
    public static boolean releaseOnStateChange = true;

    /**
     * Both update (in state 101) and render check this against null, so a null value halts play
     * updates and all drawing.
     */
    public static Game game = null;

    /**
     * When set, the next update in state 101 opens the pause menu; every handleCommand call clears
     * it.
     */
    public static boolean paused = false;

    /**
     * Demo countdown in milliseconds, set by command 108 and reduced by update during play; once
     * it is negative, update returns 110 instead of running the game.
     */
    private static int timeLeft;

    /**
     * Staged-load progress for state 107, which render also reads as a percentage;
     * handleCommand(107) sets it to 0, and any value above 100 means loading is finished and the
     * story is shown.
     */
    public static int levelLoadStep = 0;

    // Pushes play (state 101) on Config's stack, so the pause menu returns to it
    private static void pushPlayState(int code)
    {
        // Config.state is put back after the push, so only the stack changes and the caller's
        // state is untouched; the code parameter is not read.
        int cachedState = Config.state;

        Config.state = 101;

        Config.pushState();

        Config.state = cachedState;
    }

    /**
     * Code 40 drops the board arrays (including those load step 60 allocates), the scene and menu
     * assets and resource group 12, while 107 releases the menu and group 13; both then free every
     * cached sound, and any other code does nothing.
     */
    public static void resetGame(int code)
    {
        switch (code)
        {
            case 40:
                Game.board.slots = null;
                Game.board.initialSlots = null;
                Game.board.unitIds = null;
                Game.board.moveFlags = null;
                Game.board.animationIds = null;
                Game.board.ring = null;
                Game.board.startXs = null;
                Game.board.groups = null;
                Game.board.cell = null;
                Game.board.slotPool = null;

                Game.scene.unload();

                Game.menu.unload();

                Game.menu.clearScoreBars();
                Game.menu.unloadSprites();

                LevelLoader.unloadGroup(12, 0);
                Sound.releaseAll();
                break;

            case 107:
                Game.menu.release();
                Game.menu.releaseMenu();

                LevelLoader.unloadGroup(13, 0);
                Sound.releaseAll();
                break;
        }
    }

    /**
     * Each command gets one-time setup for the state it enters; commands 100, 102, 103 and 106
     * need none.
     */
    public static void handleCommand(int command)
    {
        paused = false;
        switch (command)
        {
            case 109:
                MenuScreen.initChoiceMenu();
                Sound.stopPlayback();
                break;

            case 104:
                Game.menu.startScoreBars();
                break;

            case 108:
                // Restarting reuses the board arrays built by load step 60 rather than allocating
                // new ones, so a level must already be loaded; pieces go back to their
                // initialSlots positions and the counters are cleared.
                Game.scene.reset();
                Board board = Game.board;
                Board.collected = 0;
                for (int i = 0; i < Board.available.length; i++)
                {
                    Board.available[i] = true;
                }
                for (int i = 0; i < board.initialSlots.length; i++)
                {
                    board.slots[i].x = board.initialSlots[i].x;
                    board.slots[i].y = board.initialSlots[i].y;
                }
                Board.score = 0;
                Board.collected = 0;
                Board.gameOver = false;
                Board.bonus = 0;
                board.reset();
                Game.menu.reset();
                // Level 0 starts in mode 0 at tutorial step 0; other levels start in mode 1.
                if (Game.menu.selectedWorld == 0) {
                    Game.setMode(0, true);
                    Game.state = 0;
                } else {
                    Game.setMode(1, true);
                }
                Game.startFadeIn();

                // The countdown is only armed in the demo (features[2]) when a positive limit is
                // set, converting seconds to milliseconds, e.g. 90 gives 90000.
                if (GameCore.features[2]) {
                    if (GameCore.demoDuration > 0) {
                        timeLeft = GameCore.demoDuration * 1000;
                    }
                }
                Input.resetKeys(3);
                break;

            case 103:
                break;

            case 110:
                MenuScreen.loadTips();
                break;

            case 100:
                break;

            case 107:
                levelLoadStep = 0;
                MenuScreen.prepareStory();
                break;

            case 106:
                break;

            case 105:
                Game.menu.begin();
                break;

            case 101:
                Cursor.ready = false;
                break;

            case 111:
                MenuScreen.secondSelected = false;
                MenuScreen.prepareConfirm();
                break;

            case 102:
                break;
        }
    }

    /**
     * Returns 0 when the current state has nothing to issue; states not listed also return 0.
     */
    public static int update(int elapsed)
    {
        int cmd = 0;
        boolean backPressed = Input.isPressed(8388608);

        switch (Config.state)
        {
            // State 100 issues 106 at once, and update in state 106 then issues 111 (the tutorial
            // confirm) when offerTutorial is set, or 105 otherwise.
            case 100:
                Cursor.ready = false;
                cmd = 106;
                break;

            case 101:
                // While paused, or when back is pressed before the board is finished, play is pushed
                // and command 29 (the pause menu) is returned instead of a normal update.
                if (paused)
                {
                    pushPlayState(101);
                    cmd = 29;
                }
                else if (backPressed)
                {
                    // Back pressed on a finished board is ignored and the normal update is also
                    // skipped for this frame, so cmd stays 0.
                    if (!Board.gameOver)
                    {
                        pushPlayState(101);
                        cmd = 29;
                    }
                }
                else if (game != null)
                {
                    // Game.update runs in every branch except an expired demo; with demoDuration
                    // 90 and 16 ms frames, timeLeft reaches 0 after 5625 frames, still runs at
                    // frame 5626 (leaving -16), and frame 5627 returns 110.
                    if (GameCore.features[2])
                    {
                        if (GameCore.demoDuration > 0)
                        {
                            if (timeLeft < 0)
                            {
                                cmd = 110;
                            }
                            else
                            {
                                timeLeft -= elapsed;
                                cmd = Game.update(elapsed);
                            }
                        }
                        else
                        {
                            cmd = Game.update(elapsed);
                        }
                    }
                    else
                    {
                        cmd = Game.update(elapsed);
                    }
                }
                break;

            case 107:
                // Level loading, one step per frame; the state doubles as the progress percentage
                switch (GameFlow.levelLoadStep)
                {
                    // Each case performs one load step and sets the next value, so the work is
                    // spread over frames; the values are chosen to track rough progress, e.g. the
                    // five loadNext calls step through 20, 25, 33, 41 and 50.
                    case 0:
                        Localisation.cache.clear();
                        GameFlow.levelLoadStep = 10;
                        break;

                    case 10:
                        Game.scene.load();
                        GameFlow.levelLoadStep = 20;
                        break;

                    case 20:
                        Game.scene.loadNext();
                        GameFlow.levelLoadStep = 25;
                        break;

                    case 25:
                        Game.scene.loadNext();
                        GameFlow.levelLoadStep = 33;
                        break;

                    case 33:
                        Game.scene.loadNext();
                        GameFlow.levelLoadStep = 41;
                        break;

                    case 41:
                        Game.scene.loadNext();
                        GameFlow.levelLoadStep = 50;
                        break;

                    case 50:
                        Game.scene.loadNext();
                        GameFlow.levelLoadStep = 60;
                        break;

                    case 60:
                        Localisation.cache.clear();

                        // The map chosen here depends on selectedWorld; a world outside 0 to 5
                        // loads no map at all.
                        Board board = Game.board;
                        switch (Game.menu.selectedWorld)
                        {
                            case 0: board.loadMap(50332047); break;
                            case 1: board.loadMap(50332101); break;
                            case 2: board.loadMap(50332100); break;
                            case 3: board.loadMap(50332103); break;
                            case 4: board.loadMap(50332099); break;
                            case 5: board.loadMap(50332044); break;
                        }

                        board.ring = new Cell[20];
                        for (int i = 0; i < 20; i++)
                        {
                            board.ring[i] = new Cell();
                        }
                        for (int i = 0; i < 20; i++)
                        {
                            // The modulo links cell 19 back to cell 0, so walking next around the
                            // ring never ends.
                            board.ring[i].next = board.ring[(i + 1) % 20];
                        }
                        board.reset();

                        board.cell = new Cell();

                        // The slots are new objects that copy from board.initialSlots, so their
                        // count matches it, and initialSlots stays unchanged for command 108 to
                        // restore positions from.
                        board.slots = new Slot[board.initialSlots.length];
                        for (int i = 0; i < board.initialSlots.length; i++)
                        {
                            board.slots[i] = new Slot();
                            board.slots[i].x = board.initialSlots[i].x;
                            board.slots[i].y = board.initialSlots[i].y;
                        }

                        // Availability and stars are sized by the scene's piece count, one entry
                        // per piece, and all pieces start out available.
                        Board.available = new boolean[Game.scene.pieceCount];
                        for (int i = 0; i < Board.available.length; i++)
                        {
                            Board.available[i] = true;
                        }

                        Board.score = 0;
                        Board.collected = 0;
                        Board.gameOver = false;
                        Board.bonus = 0;

                        Board.stars = new byte[Game.scene.pieceCount];

                        board.slotPool = new Slot[20];
                        for (int i = 0; i < 20; i++)
                        {
                            board.slotPool[i] = new Slot();
                        }

                        board.poolIndex = 0;
                        GameFlow.levelLoadStep = 70;
                        break;

                    case 70:
                        LevelLoader.loadGroup(12, 0);
                        Game.menu.loadResources();
                        GameFlow.levelLoadStep = 80;
                        break;

                    case 80:
                        Game.menu.createScoreBars();
                        GameFlow.levelLoadStep = 90;
                        break;

                    case 90:
                        Game.menu.loadSprites();
                        GameFlow.levelLoadStep = 100;
                        break;

                    // Every value after 90 pins levelLoadStep at 101 and passes each frame to the
                    // story update, whose result becomes the command; render then switches from
                    // the progress bar to a plain background.
                    default:
                        GameFlow.levelLoadStep = 101;
                        cmd = MenuScreen.updateStory(elapsed);
                        break;
                }
                break;

            case 104:
                cmd = Game.menu.updateResults();
                break;

            case 105:
                cmd = Game.menu.pollInput(elapsed);
                break;

            case 108:
                cmd = 101;
                break;

            case 111:
                int result = MenuScreen.handleConfirm();
                // Result 0 selects world 0 and loads it (107), 1 goes to world selection (105) and
                // clears offerTutorial so state 106 does not ask again, and -2 returns 18; any
                // other result leaves cmd at 0.
                if (result == 0)
                {
                    Game.menu.selectedWorld = 0;
                    cmd = 107;
                }
                else if (result == 1)
                {
                    cmd = 105;
                    Game.offerTutorial = false;
                }
                else if (result == -2)
                {
                    cmd = 18;
                }
                break;

            case 109:
                cmd = MenuScreen.handleChoiceMenu();
                break;

            case 106:
                if (Game.offerTutorial)
                {
                    cmd = 111;
                }
                else
                {
                    cmd = 105;
                }
                break;
        }

        return cmd;
    }

    public static void render(Graphics g)
    {
        // While game is null nothing is drawn in any state; state 106 also draws nothing.
        if (game == null)
        {
            return;
        }

        switch (Config.state)
        {
            case 101:
                Game.render(g);
                break;

            case 107:
                if (GameFlow.levelLoadStep <= 100)
                {
                    MenuScreen.fillBackground(g);

                    // The bar is two thirds of the smaller half-dimension, e.g. halfWidth 120 and
                    // halfHeight 160 give (120 << 1) / 3 = 80 px; it is centred on halfWidth, 18
                    // px above the buffer's bottom edge.
                    int barWidth = (Math.min(GameCore.halfWidth, GameCore.halfHeight) << 1) / 3;
                    int barY = GameCore.bufferHeight - 18;

                    g.setColor(16777215);
                    // The frame extends 2 px past the bar on every side: width plus 4 and height
                    // 15 against the bar's 11.
                    g.fillRect(GameCore.halfWidth - barWidth / 2 - 2, barY - 2, barWidth + 4, 15);

                    g.setColor(16756227);
                    // The fill is levelLoadStep percent of the bar minus 2 px, e.g. 80 px at step
                    // 50 gives 38 px; at step 0 the width is -2, so fillRect draws nothing.
                    g.fillRect(GameCore.halfWidth - barWidth / 2, barY, (barWidth * GameFlow.levelLoadStep) / 100 - 2, 11);
                }
                else
                {
                    ScreenClip.fillBackground(g, 39244);
                }

                // The story is drawn over both the loading bar and the later plain background.
                MenuScreen.drawStory(g);
                break;

            case 104:
                Game.menu.drawGrid(g);
                break;

            case 105:
                Game.menu.drawWorldSelect(g);
                break;

            case 109:
                MenuScreen.drawChoiceMenu(g);
                break;

            case 111:
                MenuScreen.drawConfirm(g);
                break;

            case 106:
                break;
        }
    }
}
