/*
 * Runs the front-end state machine for every state below 100: startup loading, the language and
 * sound dialogs, the animated splash, the loading bar, the main, settings and pause menus, and the
 * confirmation dialog. States of 100 and above are handed to GameFlow. Each frame, updateState
 * reads the keys, picks a target state and passes it to enterState. enterState cleans up the state
 * being left, resolves redirect states such as 1 (pop) and 6, 32 and 34 (dialogs or text screens),
 * then builds the new screen and records it in state. render draws from the same state value.
 * pushState and the stack let back and dialog declines return to the screen and row that was left,
 * and static fields carry dialog targets and splash positions between these calls.
 */
import javax.microedition.lcdui.Graphics;

public final class Config {
    /** States >= this value are delegated to GameFlow for in-game state machine processing */
    public static final int GAME_STATE_THRESHOLD = 100;

    /**
     * Current menu array, or null when the screen has none. updateState reads menu[0] as the item
     * codes and menu[1][3] as the selected row, which matches the layout passed to Forms.dispatch
     * when each menu is built. pushState needs it to be non-null.
     */
    public static Object[] menu;
    /**
     * Text slots that buildMenuLabels reads through negative codes. Slot 0 holds the pending
     * dialog message, and state 30 splits it into slot 1 (title) and slot 2 (body), so code -1
     * shows text[1].
     */
    private static String[] text;
    /**
     * Current screen. Values at or above GAME_STATE_THRESHOLD belong to GameFlow.
     */
    public static int state;
    /**
     * Rebuilt after each localisation load in states 3 and 5 and shared with Cursor.
     */
    private static Font font;
    /**
     * Whether the last dialog ended on its confirm item. States 7 and 8 read it to set sound.
     */
    private static boolean confirmed;
    /**
     * Target of the confirm item in dialog state 30. Any other item leads to declineState. Leaving
     * state 30 resets these two to 0 and 1.
     */
    private static int confirmState;
    private static int declineState;
    /**
     * Decline target for the dialog opened through state 32. It is set to 1 from the main menu and
     * to 38 from state 33.
     */
    private static int returnState;
    /**
     * URL carried into state 36, which copies it to GameCore.pendingUrl, and into the text of
     * state 35.
     */
    private static String pendingUrl;
    // Saved states, each packed as state | selection << 16
    private static int[] stack;
    /**
     * Number of saved entries. While it is above zero, bit 2 is added to the commands and back
     * pops. The main menu 18 and every game state set it to 0.
     */
    public static int stackIndex;
    /**
     * Milliseconds gathered toward the next one-life decrement in game states. The remainder over
     * 500 is kept.
     */
    private static int livesTimer;
    /**
     * Position used by render for the splash frames. updateState resets both values to the centred
     * offsets every frame, and only state 9 moves them.
     */
    private static int drawX;
    private static int drawY;
    private static int slideDistance;
    /**
     * Gap above the centred splash sprite. The bounce in state 9 scales it between 0 and its full
     * value.
     */
    private static int dy;
    /**
     * Shared counter whose unit depends on the state: milliseconds in states 9 and 13, a frame
     * index in state 10.
     */
    private static int ticks;
    /**
     * Top-left corner that centres the splash sprite in the buffer.
     */
    private static int offsetX;
    private static int offsetY;
    /**
     * Whole splash image loaded in state 5, dropped to null when state 13 ends.
     */
    private static CacheEntry splashSprite;
    /**
     * Entry drawn for the splash right now. It is null before state 9 picks a frame.
     */
    private static CacheEntry splashFrame;
    private static CacheEntry[] splashFrames;
    /**
     * Count of frame images loadResources has finished, reset to 0 when it starts.
     */
    private static int loaded;
    /**
     * Next position in splashFrames for state 14. It goes back to 0 when the sequence ends.
     */
    private static int frameIndex;
    static {
        text = new String[4];
        state = 2;
        declineState = 1;
        stack = new int[10];
        stackIndex = 0;
    }

    /**
     * Switches to newState in three steps: cleanup of the state being left, resolution of redirect
     * states into the state really shown, then setup of that screen and its input commands. state
     * is assigned only at the end, so the setup code still sees the previous state (state 20
     * checks for 28).
     */
    private static void enterState(int newState) {
        try {
            // When GameFlow asks for it, the game is reset first, using the requested state rather
            // than the resolved one.
            if (GameFlow.releaseOnStateChange) {
                GameFlow.resetGame(newState);
            }
            // Row to preselect in a rebuilt menu. It stays 0 unless the stack is popped.
            int savedSelection = 0;
            // Clean up the state being left
            switch (state) {
                case 23: {
                    // Leaving the settings screen saves through GameCore once per visit, not once
                    // per toggle.
                    GameCore.saveGame();
                    break;
                }
                case 30: {
                    // Restores the dialog defaults, so the next dialog starts with no message,
                    // confirm 0 and decline 1 (pop).
                    text[0] = null;
                    confirmState = 0;
                    declineState = 1;
                    break;
                }
                default:
                    break;
            }
            // Command set for Input.setCommands. Bit 2 is added later whenever the stack is not
            // empty.
            int commands = 0;
            switch (newState) {
                // State 1 never becomes current itself. It pops the stack and stands for the state
                // saved there. Example: an entry of 196626 gives state 18 with row 3. At least one
                // saved entry is expected.
                case 1: {
                    // Pop the previous state together with its menu selection
                    int entry = stack[--stackIndex];
                    newState = entry & 0xFFFF;
                    // savedSelection is passed as the fourth int of each menu built below, so a popped
                    // menu opens on the row the user had left.
                    savedSelection = entry >>> 16;
                    break;
                }
                case 6: {
                    // The first dialog. Confirm goes to 7 and decline to 8, and both of those
                    // states read confirmed and continue to the splash at 9.
                    confirmState = 7;
                    declineState = 8;
                    text[0] = Localisation.getString(570360099);
                    newState = 30;
                    MenuScreen.prepareVerticalDialog(text[0]);
                    break;
                }
                case 14: {
                    // Each entry into 14 shows the next frame. After the last frame the array is
                    // dropped and the flow moves to 17, which creates the Game. updateState
                    // re-enters 14 when Cursor's box type was 6 at the start of the frame.
                    if (frameIndex < splashFrames.length) {
                        splashFrame = splashFrames[frameIndex];
                        frameIndex++;
                        break;
                    }
                    splashFrames = null;
                    frameIndex = 0;
                    splashFrame = null;
                    newState = 17;
                    break;
                }
                case 24: {
                    // MenuScreen.showWaitMessage is cleared only when the reset is asked for in
                    // state 23. This wipes storage and settings once per confirmation, even if 24
                    // is entered again.
                    if (!MenuScreen.showWaitMessage) {
                        for (int i = 0; i < 4; ++i) {
                            SaveStore.deleteStore(i);
                        }
                        SaveData.reset();
                        Game.resetSettings();
                        MenuScreen.showWaitMessage = true;
                    }
                    break;
                }
                case 27: {
                    if (GameCore.features[2]) {
                        // In this mode, a demo limited by levels ends at the demo-end screen once
                        // no start level remains; otherwise state 27 counts the play below.
                        if (GameCore.demoLevels > 0 && GameCore.startLevel <= 0) {
                            newState = 110;
                            break;
                        }
                    }
                    break;
                }
                case 32: {
                    // With upsellValue "1", the demo URL is offered in a dialog with no message:
                    // confirm goes to 36 with the URL pending, and decline goes to returnState.
                    // Otherwise text screen 35 opens with commands 2, which case 35 does not
                    // overwrite.
                    if ("1".equals(GameCore.upsellValue)) {
                        pendingUrl = GameCore.demoUrl;
                        text[0] = null;
                        confirmState = 36;
                        declineState = returnState;
                        newState = 30;
                        break;
                    }
                    commands = 2;
                    newState = 35;
                    break;
                }
                case 34: {
                    // Same choice for the other upsell entry, with its own text and URL.
                    // declineState is left as it was, 1 by default.
                    if ("1".equals(GameCore.upsellValue)) {
                        pendingUrl = GameCore.upsellUrl;
                        text[0] = Localisation.getString(570360244);
                        confirmState = 36;
                        newState = 30;
                        break;
                    }
                    newState = 35;
                    break;
                }
                default:
                    break;
            }
            // Game states clear the stack, so back in the game never pops into menus. They also
            // skip the menu setup, the command update and the frame flags below.
            if (newState >= GAME_STATE_THRESHOLD) {
                stackIndex = 0;
                GameFlow.handleCommand(newState);
            } else {
                switch (newState) {
                    case 4: {
                        // Language list. buildMenuLabels sees type -1 and labels each row with its
                        // language name.
                        menu = Forms.dispatch(0, 0, new Object[]{Localisation.languageItems, new int[]{Choices.pickAll(Localisation.languageItems.length), Choices.pickAll(Localisation.languageItems.length), -1, savedSelection}, null}, null);
                        createMenu(GameCore.halfWidth, GameCore.halfHeight, 0, 240);
                        commands = 1;
                        break;
                    }
                    case 9: {
                        Cursor.ready = false;
                        int height = splashSprite.getHeight();
                        // Three-entry sequence for state 10: two entries built from the splash
                        // sprite with different arguments, then the whole sprite.
                        splashFrames = new CacheEntry[3];
                        splashFrames[0] = new CacheEntry(splashSprite, 0, 60, height);
                        splashFrames[1] = new CacheEntry(splashSprite, 0, 79, height);
                        splashFrames[2] = splashSprite;
                        ticks = 0;
                        // The addition binds tighter than the shift, so this is half of the sum.
                        // With bufferWidth 240 and a sprite 100 wide it is 170, and the slide ends at
                        // 240 - 170 = 70, which equals offsetX.
                        slideDistance = GameCore.bufferWidth + splashSprite.getWidth() >> 1;
                        // dy and offsetY are the same centred top. The bounce of state 9 therefore
                        // starts each period on the centre position.
                        dy = (GameCore.bufferHeight - height) / 2;
                        offsetX = (GameCore.bufferWidth - splashSprite.getWidth()) / 2;
                        offsetY = dy;
                        Sound.play(184549811);
                        break;
                    }
                    case 10: {
                        ticks = 0;
                        // State 10 starts at the centred position with frame index 0, and
                        // InputPoller timer 1 paces the frames.
                        drawX = offsetX;
                        drawY = offsetY;
                        InputPoller.init();
                        break;
                    }
                    case 11: {
                        splashFrame = splashSprite;
                        // Holds the whole sprite until the 800 ms timer fires or a key is pressed.
                        InputPoller.startTimer(1, 800);
                        break;
                    }
                    case 12: {
                        // Shows a message under the sprite and starts worker thread 0. State 12
                        // waits until GameCore.threads[0] is null again.
                        Cursor.showMessage(Localisation.getString(570360079));
                        Cursor.setBounds(GameCore.halfWidth, offsetY + splashSprite.getHeight() + font.getHeight() + 10, splashSprite.getWidth(), 10, 16);
                        GameCore.startThread(0);
                        break;
                    }
                    case 13: {
                        ticks = 0;
                        Cursor.ready = false;
                        // Starts the fade of state 13. ticks counts milliseconds again for the
                        // bands drawn in render, and the sound started in state 9 is stopped and
                        // released.
                        InputPoller.startTimer(1, 1000);
                        Sound.stopPlayback();
                        Sound.release(184549811);
                        break;
                    }
                    case 14: {
                        // splashFrame is null only once the sequence has ended, and then the
                        // redirect above has already moved to 17.
                        if (splashFrame != null) {
                            Cursor.showImage(splashFrame);
                            Cursor.setBounds(GameCore.halfWidth, GameCore.halfHeight, 0, 0, 240);
                        }
                        break;
                    }
                    case 18: {
                        // Main menu. Its items depend on GameCore.features, and the same mask is
                        // passed twice. The stack is cleared because the main menu is the root
                        // that back returns to.
                        int mask = Choices.pick(new boolean[]{GameCore.features[2], GameCore.features[2], !GameCore.features[2], GameCore.features[0], true, true, true, GameCore.features[1], true});
                        menu = Forms.dispatch(0, 0, new Object[]{new int[]{570360077, 570360255, 570360230, 570360196, 570360232, 570360226, 570360070, 570360196, 570360246}, new int[]{mask, mask, -2, savedSelection}, new int[]{570360074, 32767}}, null);
                        createMenu(GameCore.halfWidth, GameCore.halfHeight, 0, 432);
                        pendingUrl = null;
                        commands = 3;
                        stackIndex = 0;
                        MenuScreen.loadRows();
                        Sound.play(184549813);
                        if (MenuScreen.showSplash) {
                        }
                        break;
                    }
                    case 20: {
                        Cursor.showList(SaveData.entryNames, SaveData.entryValues);
                        Cursor.setBounds(GameCore.halfWidth, GameCore.halfHeight, GameCore.bufferWidth * 3 / 4, 0, 176);
                        // Coming from 28, which has just cleared game state 0 and saved, the stack
                        // is dropped so back cannot return there.
                        if (state == 28) {
                            stackIndex = 0;
                            commands = 1;
                        }
                        break;
                    }
                    case 23: {
                        // Settings list built with menu type -5, so its labels carry the current
                        // sound and vibrate status.
                        showSettingsMenu(-5, savedSelection);
                        commands = 4;
                        MenuScreen.initPauseMenu();
                        break;
                    }
                    case 25: {
                        Cursor.showText(Localisation.getString(570360192));
                        Cursor.setBounds(0, GameCore.halfHeight, 0, GameCore.halfHeight, 288);
                        break;
                    }
                    case 26: {
                        String about = BoolParser.format(Localisation.getString(570360189), new String[]{"Bugs Bunny", GameCore.version, Localisation.getString(570360102), Localisation.getString(570360106), Localisation.getString(570360213), "$Name:  $"});
                        Cursor.showText(about);
                        Game.menu.loadAbout();
                        break;
                    }
                    case 27: {
                        // In a demo limited by levels, each start uses up one level, and the count
                        // left is stored as a single byte. Example: startLevel 3 becomes 2 and
                        // byte 2 is written. Once it reaches 0, the next entry into 27 goes to 110
                        // instead.
                        if (GameCore.features[2] && GameCore.demoLevels > 0) {
                            GameCore.startLevel--;
                            SaveStore.writeRecord(2, 1, new byte[]{(byte) GameCore.startLevel});
                        }
                        stackIndex = 0;
                        // Clears Input.keyState before state 27 moves on to game state 100 on its
                        // next update.
                        Input.keyState = 0;
                        break;
                    }
                    case 29: {
                        // Pause menu, drawn near the bottom of the buffer. Its five items are
                        // handled in case 29 of updateState, and playback stops while it is open.
                        menu = Forms.dispatch(0, 0, new Object[]{new int[]{570360218, 570360084, 570360199, 570360226, 570360074}, new int[]{31, 31, -3, savedSelection}, new int[]{570360221, 32767}}, null);
                        createMenu(GameCore.halfWidth, GameCore.bufferHeight - font.getHeight(), 0, 408);
                        commands = 1;
                        Sound.stopPlayback();
                        break;
                    }
                    case 30: {
                        // The message may hold a title and a body separated by '|'
                        String message = text[0];
                        String title = message;
                        String body = null;
                        int splitIdx;
                        // indexOf(124) looks for '|'. Example: "Quit?|Progress is lost" gives
                        // title "Quit?" and body "Progress is lost". Without '|' the whole text is
                        // the title and body is null, and a null message leaves both null.
                        if (message != null && (splitIdx = message.indexOf(124)) != -1) {
                            title = message.substring(0, splitIdx);
                            body = message.substring(splitIdx + 1);
                        }
                        text[1] = title;
                        text[2] = body;
                        // Two items, and only the second, 570360248, confirms. The codes -1 and -2
                        // in the last array point at text[1] and text[2] under the negative-code
                        // rule of buildMenuLabels.
                        menu = Forms.dispatch(0, 0, new Object[]{new int[]{570360239, 570360248}, new int[]{3, 3, -6, savedSelection}, new int[]{-1, -2}}, null);
                        createMenu(GameCore.halfWidth, GameCore.halfHeight, GameCore.bufferWidth / 3, 176);
                        commands = 1;
                        MenuScreen.prepareDialog(message);
                        break;
                    }
                    case 31: {
                        commands = 1;
                        break;
                    }
                    case 32: {
                        String template = BoolParser.replace(null, "|", "\n");
                        Cursor.showText(BoolParser.format(template, new String[]{GameCore.demoUrl}));
                        Cursor.setBounds(GameCore.halfWidth, GameCore.halfHeight, 0, 0, 240);
                        stackIndex = 0;
                        commands = 1;
                        break;
                    }
                    case 33: {
                        stackIndex = 0;
                        commands = 1;
                        break;
                    }
                    case 35: {
                        // '|' in the localised text becomes a line break, and %0s is replaced with
                        // pendingUrl.
                        String template = BoolParser.replace(Localisation.getString(570360140), "|", "\n");
                        Cursor.showText(BoolParser.replace(template, "%0s", pendingUrl));
                        Cursor.setBounds(GameCore.halfWidth, GameCore.halfHeight, 0, 0, 240);
                        break;
                    }
                    case 36:
                    case 38: {
                        // Both end states save settings, hide the cursor and clear the stack.
                        // State 36 also hands the pending URL to GameCore on its next update and
                        // then moves to 38.
                        Game.saveSettings();
                        Cursor.ready = false;
                        stackIndex = 0;
                        break;
                    }
                    case 39: {
                        MenuScreen.resetHelpScroll();
                        break;
                    }
                    case 40: {
                        // Entering 40 restarts the menu loading count at 0.
                        MenuScreen.menuLoadStep = 0;
                        break;
                    }
                    case 42: {
                        commands = 1;
                        break;
                    }
                    default:
                        break;
                }
                // A non-empty stack adds bit 2 to whatever the screen asked for, so commands 1
                // become 3.
                if (stackIndex > 0) {
                    commands |= 2;
                }
                Input.setCommands(commands);
                Cursor.visible = true;
                GameCore.firstFrame = true;
            }
            // If the popped entry is itself 1, the transition runs again and pops once more.
            // Otherwise the resolved state becomes current.
            if (newState == 1) {
                enterState(newState);
                return;
            }
            state = newState;
        }
        catch (Exception e) {
            // Any exception is printed and swallowed. state is assigned last, so a failed
            // transition leaves the previous state current, although the steps before the failure
            // have already run.
            e.printStackTrace();
        }
    }

    /**
     * Per-frame driver. It computes targetState from the keys and the current state, enters it
     * through enterState, then advances the menu and Cursor by dt. A targetState of 0 means stay.
     */
    public static void updateState(int dt) {
        try {
            // Keys are read once here, so every branch sees the same input this frame.
            // previousBoxType is Cursor's box type before Cursor.update runs at the end.
            boolean anyKeyPressed = Input.keys != 0;
            int previousBoxType = Cursor.boxType;
            boolean backPressed = Input.isPressed(8388608);
            boolean selectPressed = Input.isPressed(16777216);
            int targetState = 0;

            // Reset to the centred position every frame. Only state 9 overrides them, so every
            // other splash state draws centred.
            drawX = offsetX;
            drawY = offsetY;

            if (state >= GAME_STATE_THRESHOLD) {
                // Lives never drop below 0. Example: with dt 300, the second frame brings
                // livesTimer to 600, so one life is taken and 100 carries over.
                if (Input.lives > 0 && (livesTimer += dt) > 500) {
                    livesTimer -= 500;
                    Input.lives--;
                }
                targetState = GameFlow.update(dt);
                // In demo-end state 110, back asks MenuScreen.handleTips for the next state, and
                // select offers the demo URL through state 36.
                if (backPressed) {
                    if (state == 110) {
                        targetState = MenuScreen.handleTips();
                    }
                } else if (selectPressed && state == 110) {
                    pendingUrl = GameCore.demoUrl;
                    targetState = 36;
                }
            } else {
                if (backPressed) {
                    // Back pops when it can. With an empty stack it acts only on the main menu
                    // with an item chosen, opening the exit dialog. State 18 is pushed first, so
                    // declining returns there.
                    if (stackIndex > 0) {
                        targetState = 1;
                    } else if (state == 18 && MenuScreen.itemChosen) {
                        text[0] = Localisation.getString(570360240);
                        confirmState = 38;
                        targetState = 30;
                        pushState();
                    }
                }
                if (selectPressed && menu != null) {
                    // The selected row indexes the code array, so menuId is the code of the chosen
                    // item.
                    int selected = ((int[]) menu[1])[3];
                    int menuId = ((int[]) menu[0])[selected];
                    switch (state) {
                        case 18: {
                            // While MenuScreen.showSplash is set, the main menu ignores select.
                            // Otherwise the item code maps to chosenState, and any code not listed
                            // opens the exit dialog.
                            if (!MenuScreen.showSplash) {
                                if (menuId == 570360230) {
                                    MenuScreen.chosenState = 27;
                                } else if (menuId == 570360255) {
                                    MenuScreen.chosenState = 42;
                                } else if (menuId == 570360094) {
                                    MenuScreen.chosenState = 20;
                                } else if (menuId == 570360232) {
                                    MenuScreen.chosenState = 23;
                                } else if (menuId == 570360105) {
                                    MenuScreen.chosenState = 25;
                                } else if (menuId == 570360226) {
                                    MenuScreen.chosenState = 39;
                                } else if (menuId == 570360070) {
                                    MenuScreen.chosenState = 26;
                                } else if (menuId == 570360196) {
                                    MenuScreen.chosenState = 34;
                                } else if (GameCore.features[2] && menuId == -3) {
                                    // returnState 1 makes the decline of the upsell dialog pop
                                    // back to the main menu.
                                    returnState = 1;
                                    MenuScreen.chosenState = 32;
                                } else if (menuId == 570360077) {
                                    pendingUrl = GameCore.demoUrl;
                                    MenuScreen.chosenState = 36;
                                } else {
                                    text[0] = Localisation.getString(570360240);
                                    confirmState = 38;
                                    MenuScreen.chosenState = 30;
                                }
                                MenuScreen.cursorAnimating = true;
                            }
                            break;
                        }
                        case 23: {
                            // Only the reset item leaves the screen. It also clears
                            // showWaitMessage so state 24 wipes once. The toggles change the
                            // flags, then the menu is rebuilt on the same row so its labels show
                            // the new status.
                            if (menuId == 570360191) {
                                text[0] = Localisation.getString(570360211);
                                confirmState = 24;
                                targetState = 30;
                                MenuScreen.showWaitMessage = false;
                                break;
                            }
                            if (menuId == 570360199) {
                                applySound(false);
                            }
                            if (menuId == 570360103) {
                                applySound(true);
                            }
                            showSettingsMenu(-5, selected);
                            break;
                        }
                        case 29: {
                            // The confirm dialog here leads to 108, help is 39, one item toggles
                            // sound, and exit asks for confirmation and leads to 110 with
                            // features[2] or to loading state 40 otherwise. Any other item resumes
                            // through 101. Keys are reset after every choice.
                            if (menuId == 570360084) {
                                text[0] = Localisation.getString(570360081);
                                confirmState = 108;
                                targetState = 30;
                            } else if (menuId == 570360226) {
                                targetState = 39;
                            } else if (menuId == 570360199) {
                                applySound(false);
                            } else if (menuId == 570360074) {
                                text[0] = Localisation.getString(570360242);
                                // With firstChoiceTaken false, loading in state 40 ends at main
                                // menu 18 unless the flag is set again first.
                                MenuScreen.firstChoiceTaken = false;
                                if (GameCore.features[2]) {
                                    confirmState = 110;
                                } else {
                                    confirmState = 40;
                                }
                                targetState = 30;
                            } else {
                                targetState = 101;
                            }
                            Input.resetKeys(-1);
                            break;
                        }
                        case 42: {
                            // Select on screen 42 leads to 27, which moves on to game state 100.
                            targetState = 27;
                            break;
                        }
                        default:
                            break;
                    }
                    // Only a state chosen in the switch above is pushed. The second switch sets
                    // targets for screens that are never pushed, so dialog 30 itself is not saved,
                    // and its decline of 1 pops to the screen that opened it.
                    if (targetState != 0) {
                        pushState();
                    }
                    switch (state) {
                        case 4: {
                            // The selected row picks the resource list to load, then the language
                            // images are released.
                            Localisation.load(Localisation.languageResources[((int[]) menu[1])[3]]);
                            targetState = 5;
                            MenuScreen.releaseLanguageImages();
                            break;
                        }
                        case 20: {
                            targetState = 18;
                            break;
                        }
                        case 24: {
                            // After a reset, select pops back to settings: 23 was pushed when the
                            // reset dialog opened, and 30 and 24 were not.
                            targetState = 1;
                            break;
                        }
                        case 30: {
                            // The dialog menu holds two items, and only its second item leads to
                            // `confirmState`. Any other choice leads to declineState, which
                            // defaults to 1 and so pops back through the stack.
                            targetState = menuId == 570360248 ? confirmState : declineState;
                            // A confirm that leads to loading state 40 also clears the stack.
                            if ((confirmed = menuId == 570360248) && confirmState == 40) {
                                stackIndex = 0;
                            }
                            break;
                        }
                        case 31: {
                            targetState = 105;
                            break;
                        }
                        case 32: {
                            targetState = 38;
                            break;
                        }
                        case 33: {
                            // State 33 enters the upsell flow with returnState 38, so a decline
                            // there ends in 38 instead of popping.
                            returnState = 38;
                            targetState = 32;
                            break;
                        }
                        default:
                            break;
                    }
                }
                // Per-state work that runs every frame, whether or not a key was pressed.
                switch (state) {
                    case 2: {
                        // Moves to 3 without calling enterState, so one frame of the "..." screen
                        // passes before the loading in 3 runs.
                        state = 3;
                        break;
                    }
                    case 3: {
                        // One-time startup: localisation, config, buffer size from the canvas,
                        // save data and font. A language of -1 means none has been chosen yet, so
                        // language menu 4 comes first.
                        Localisation.init();
                        GameCore.loadConfig(false);
                        GameCore.setBufferSize(GameCore.canvas.getWidth(), GameCore.canvas.getHeight());
                        GameCore.loadSaveData();
                        Cursor.setBoxType(0);
                        font = new Font(-65536L);
                        Cursor.font = font;
                        if (Localisation.language == -1) {
                            targetState = 4;
                        } else {
                            targetState = 5;
                        }
                        MenuScreen.initialize();
                        Game.loadSettings();
                        break;
                    }
                    case 5: {
                        // Loads the localised resources, the splash image and its sound, fills
                        // Input's three character arrays from localised strings, rebuilds the
                        // font, then opens the sound dialog through 6.
                        Localisation.load(Localisation.getIntArray(622002433));
                        splashSprite = new CacheEntry(Images.load(33554772));
                        Localisation.release(33554772);
                        Sound.cachePlayer(184549811);
                        Input.primaryChars = Localisation.getString(570360114).toCharArray();
                        Input.secondaryChars = Localisation.getString(570360274).toCharArray();
                        Input.tertiaryChars = Localisation.getString(570360127).toCharArray();
                        font = new Font(-65536L);
                        Cursor.font = font;
                        targetState = 6;
                        break;
                    }
                    case 7:
                    case 8: {
                        // The answer to the first dialog (confirmState 7, declineState 8) sets
                        // sound, and a yes also turns vibration off.
                        Sound.soundEnabled = confirmed;
                        if (confirmed) {
                            Sound.vibrateEnabled = false;
                        }
                        targetState = 9;
                        break;
                    }
                    case 9: {
                        // Each frame adds at most 200 ms, so a long stall cannot skip most of the
                        // bounce.
                        ticks += Math.min(dt, 200);
                        if (anyKeyPressed) {
                            targetState = 12;
                            break;
                        }
                        if (ticks > 1500) {
                            targetState = 10;
                            break;
                        }
                        // Bounce height follows a parabola over each 500 ms period
                        int phase = ticks % 500 - 250;
                        // phase runs from -250 to 249, so drawY is dy at each period boundary and
                        // 0 in the middle. Example: ticks 125 gives phase -125 and drawY = dy / 4.
                        drawY = dy * (phase * phase) / 62500;
                        // drawX moves linearly from bufferWidth at ticks 0 to bufferWidth -
                        // slideDistance at ticks 1500.
                        drawX = GameCore.bufferWidth - slideDistance
                                + slideDistance * (1500 - ticks) / 1500;
                        // The first entry is shown throughout the slide. Example with bufferWidth
                        // 240 and slideDistance 170: ticks 750 gives 70 + 85 = 155.
                        splashFrame = splashFrames[0];
                        break;
                    }
                    case 10: {
                        if (anyKeyPressed) {
                            targetState = 12;
                            break;
                        }
                        // Each time timer 1 fires, the frame index advances by one. Once it passes
                        // the last entry, state 11 follows.
                        if (InputPoller.tick(1, dt)) {
                            ticks++;
                        }
                        if (ticks < splashFrames.length) {
                            splashFrame = splashFrames[ticks];
                            break;
                        }
                        targetState = 11;
                        break;
                    }
                    case 11: {
                        // Leaves on a key or when the 800 ms timer set on entry fires.
                        if (!anyKeyPressed && !InputPoller.tick(1, dt)) {
                            break;
                        }
                        targetState = 12;
                        break;
                    }
                    case 12: {
                        // Waits for worker thread 0, started on entry to 12, to finish.
                        if (GameCore.threads[0] == null) {
                            targetState = 13;
                        }
                        break;
                    }
                    case 13: {
                        // Until a key is pressed or the 1000 ms timer fires, ticks grows by dt and
                        // deepens the fade drawn in render. Then the sprite reference is dropped
                        // and the frame sequence of 14 begins.
                        if (!anyKeyPressed && !InputPoller.tick(1, dt)) {
                            ticks += dt;
                            break;
                        }
                        splashSprite = null;
                        targetState = 14;
                        break;
                    }
                    case 14: {
                        // Re-entering 14 advances to the next frame. This happens when Cursor's
                        // box type was 6 at the start of the frame.
                        if (previousBoxType == 6) {
                            targetState = 14;
                        }
                        break;
                    }
                    case 17: {
                        targetState = 40;
                        // Creates the Game and marks it ready, then loading continues in state 40.
                        GameFlow.game = new Game();
                        Game.ready = true;
                        break;
                    }
                    case 18: {
                        // In the main menu the select key only records an action. The
                        // transition, and its push, happen once the animation reaches its duration.
                        if (MenuScreen.cursorAnimating && MenuScreen.cursorTime == MenuScreen.menuCursorAnimation.getDuration()) {
                            targetState = MenuScreen.chosenState;
                        }
                        if (targetState != 0) {
                            pushState();
                        }
                        break;
                    }
                    case 27: {
                        Sound.stopPlayback();
                        targetState = 100;
                        break;
                    }
                    case 28: {
                        // Clears saved game state 0, saves, and shows the save list.
                        SaveData.setGameState(0, null);
                        GameCore.saveGame();
                        targetState = 20;
                        break;
                    }
                    case 36: {
                        // Hands the URL to GameCore, then ends in 38, which saves settings.
                        GameCore.pendingUrl = pendingUrl;
                        targetState = 38;
                        break;
                    }
                    case 40: {
                        // With Game.ready set, loading waits for menuLoadStep 45, then clears
                        // ready. Without it, step 45 saves settings if the game is finished and
                        // moves to 50, and step 50 ends loading. Both paths then go to 105 when
                        // features[2] is off and firstChoiceTaken is set, and to 18 otherwise.
                        if (Game.ready) {
                            if (MenuScreen.menuLoadStep == 45) {
                                Game.ready = false;
                                if (!GameCore.features[2] && MenuScreen.firstChoiceTaken) {
                                    targetState = 105;
                                } else {
                                    targetState = 18;
                                }
                            } else if (50 == Game.menu.load()) {
                                LevelLoader.loadGroup(13, 0);
                                Game.menu.loadMainMenu();
                                Game.menu.loadWorldSelect();
                            }
                            Game.menu.load();
                            break;
                        }
                        if (MenuScreen.menuLoadStep == 50) {
                            if (!GameCore.features[2] && MenuScreen.firstChoiceTaken) {
                                targetState = 105;
                            } else {
                                targetState = 18;
                            }
                        } else if (MenuScreen.menuLoadStep == 45) {
                            if (Game.finished) {
                                Game.saveSettings();
                            }
                            MenuScreen.menuLoadStep = 50;
                        } else {
                            LevelLoader.loadGroup(13, 0);
                            Game.menu.loadMainMenu();
                            Game.menu.loadWorldSelect();
                        }
                        Game.menu.load();
                        break;
                    }
                    case 41: {
                        targetState = 18;
                        break;
                    }
                    default:
                        break;
                }
            }
            if (targetState != 0) {
                enterState(targetState);
            }
            if (menu != null) {
                // The menu is advanced after the transition, so a menu that enterState built this
                // frame already gets this frame's dt.
                Forms.dispatch(0, 3, new Object[]{new int[]{dt}}, menu);
            }
            Cursor.update(dt);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void render(Graphics g) {
        try {
            // Game states draw through GameFlow. Cursor and the current menu are painted on top in
            // every state, and the loading bar is drawn last in state 40.
            if (state >= GAME_STATE_THRESHOLD) {
                GameFlow.render(g);
            } else {
                switch (state) {
                    case 2:
                    case 3:
                    case 5: {
                        ScreenClip.resetClip(g);
                        ScreenClip.fillBackground(g, 0);
                        g.setColor(0xFFFFFF);
                        // Placeholder shown during the startup states.
                        g.drawString("...", GameCore.halfWidth, GameCore.bufferHeight / 2, Graphics.TOP | Graphics.HCENTER);
                        break;
                    }
                    case 9:
                    case 10:
                    case 11: {
                        GameCore.firstFrame = true;
                        // Draws the current frame at drawX and drawY. Nothing is drawn while
                        // splashFrame is still null.
                        if (splashFrame != null) {
                            splashFrame.draw(g, drawX, drawY);
                        }
                        break;
                    }
                    case 12: {
                        GameCore.firstFrame = true;
                        splashSprite.draw(g, offsetX, offsetY);
                        break;
                    }
                    case 13: {
                        GameCore.firstFrame = true;
                        g.setColor(0);
                        splashSprite.draw(g, offsetX, offsetY);
                        // Ten horizontal bands that thicken as time passes
                        int fadeHeight = (splashSprite.getHeight() * ticks << 2)
                                / 1000 / 10 / 3 + 1;
                        // For any sprite height h, fadeHeight reaches about h / 10, the band
                        // spacing, after 750 ms, and the black bands then cover the sprite.
                        // Example: height 120 and ticks 500 give 240000 / 1000 / 10 / 3 + 1 = 9
                        // lines per band.
                        for (int i = 0; i < 10; ++i) {
                            int spriteWidth = splashSprite.getWidth();
                            // drawX and drawY equal offsetX and offsetY here, because updateState
                            // resets them every frame outside state 9.
                            int y = drawY + splashSprite.getHeight() * i / 10;
                            for (int j = 0; j < fadeHeight; ++j) {
                                g.drawLine(drawX, y + j, drawX + spriteWidth, y + j);
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
            Cursor.paint(g);
            if (menu != null) {
                Forms.dispatch(0, 2, new Object[]{g}, menu);
            }
            if (state == 40) {
                // Loading progress bar
                ScreenClip.pushClip(g);
                ScreenClip.resetClip(g);
                MenuScreen.fillBackground(g);
                // The bar sits a third of the buffer height below the centre.
                int barOffset = GameCore.bufferHeight / 3;
                g.setColor(-65536);
                // Bar width is two thirds of the smaller half dimension. Example: halfWidth 120
                // and halfHeight 160 give 240 / 3 = 80.
                int fullW = (Math.min(GameCore.halfWidth,
                        GameCore.halfHeight) << 1)
                        / 3;
                g.setColor(-1);
                // White frame, 2 pixels wider than the fill on each side and 15 tall around the
                // 11-pixel fill.
                g.fillRect(GameCore.halfWidth - fullW / 2 - 2,
                        GameCore.halfHeight - 6 + 1 + barOffset - 2,
                        fullW + 4,
                        15);
                g.setColor(0xFFAE03);
                if (Game.ready) {
                    // After Game.ready the percentage is menuLoadStep + loadStep + 5. Before it,
                    // the percentage is menuLoadStep doubled. With menuLoadStep 25 before ready,
                    // the fill is 160 * 50 / 100 - 2 = 78 pixels.
                    g.fillRect(GameCore.halfWidth - fullW / 2,
                            GameCore.halfHeight - 6 + 1 + barOffset,
                            fullW * (MenuScreen.menuLoadStep + MenuScreen.loadStep + 5) / 100 - 2,
                            11);
                } else {
                    g.fillRect(GameCore.halfWidth - fullW / 2,
                            GameCore.halfHeight - 6 + 1 + barOffset,
                            fullW * (MenuScreen.menuLoadStep << 1) / 100 - 2,
                            11);
                }
                ScreenClip.popClip(g);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void pushState() {
        // Packs the current state into the low 16 bits and the selected menu row into the high
        // bits. Example: state 18 on row 3 stores 18 | 3 << 16 = 196626. It needs a non-null menu
        // and room in the 10-entry stack.
        stack[stackIndex++] = state | ((int[]) menu[1])[3] << 16;
    }

    /**
     * Flips one flag and keeps the other: false flips soundEnabled, true flips vibrateEnabled.
     * Example: with sound on and vibrate off, applySound(true) leaves sound on, turns vibrate on
     * and vibrates once. Turning sound off stops playback, and turning it on plays the sound used
     * by the splash.
     */
    private static void applySound(boolean vibrateMode) {
        boolean oldSound = Sound.soundEnabled;
        boolean oldVibrate = Sound.vibrateEnabled;
        Sound.soundEnabled = !vibrateMode && !oldSound || true & vibrateMode & oldSound;
        Sound.vibrateEnabled = vibrateMode && !oldVibrate || true & !vibrateMode & oldVibrate;
        if (vibrateMode && !oldVibrate) {
            Sound.vibrate();
            return;
        }
        if (!vibrateMode) {
            if (oldSound) {
                Sound.stopPlayback();
                return;
            }
            Sound.play(184549811);
        }
    }

    public static void loadResources() {
        // Pauses 20 ms before loading. loaded counts each frame image as it finishes, and
        // batchLoading is set only while the image loop runs.
        Random.sleep(20L);
        int[] ids = Localisation.getIntArray(622002434);
        int[] frameIds = Localisation.getIntArray(622002435);
        loaded = 0;
        Localisation.load(ids);
        Localisation.batchLoading = true;
        // Replaces splashFrames with the images listed in the localised id array. State 14 steps
        // through splashFrames on each entry.
        splashFrames = new CacheEntry[frameIds.length];
        for (int i = 0; i < frameIds.length; ++i) {
            splashFrames[i] = new CacheEntry(Images.load(frameIds[i]));
            ++loaded;
        }
        Localisation.batchLoading = false;
        // The default save name is taken from localised text once the resources are loaded.
        GameCore.defaultSaveName = Localisation.getString(570360220);
    }

    /**
     * With part 0 this builds one label per item code, with special text for the language list
     * (-1) and the sound settings (-5). With part 1 it returns the title and subtitle from form[5], or
     * null when that is absent.
     */
    public static Object[] buildMenuLabels(int formId, int part, Object[] form) {
        Object[] result = null;
        if (part == 0) {
            int menuType = ((int[]) form[1])[2];
            int[] codes = (int[]) form[0];
            result = new String[codes.length];
            for (int i = 0; i < result.length; ++i) {
                String label = null;
                // Special types fill only some rows, and any row left null falls back to its code.
                // Example: for settings type -5, rows 0 and 1 show their name and the on or off
                // string.
                if (menuType == -1) {
                    label = Localisation.languageNames[i];
                } else if (menuType == -5) {
                    if (i == 0) {
                        label = (new StringBuffer()).append(Localisation.getString(570360199)).append(" ").append(Sound.soundEnabled ? Localisation.getString(570360235) : Localisation.getString(570360073)).toString();
                    } else if (i == 1) {
                        label = (new StringBuffer()).append(Localisation.getString(570360103)).append(" ").append(Sound.vibrateEnabled ? Localisation.getString(570360235) : Localisation.getString(570360073)).toString();
                    }
                }
                if (label == null) {
                    // Negative codes refer to the local text slots
                    int code = codes[i];
                    // Example: code -2 shows text[2], the body of the last dialog.
                    label = code >= 0 ? Localisation.getString(code) : text[-code];
                }
                result[i] = label;
            }
        } else if (part == 1) {
            // Title codes follow the same rule: non-negative codes are looked up, and negative
            // ones read the text slots.
            int[] titleCodes = (int[]) form[5];
            if (titleCodes == null) {
                return null;
            }
            int titleCode = titleCodes[0];
            int subtitleCode = titleCodes[1];
            String title = titleCode >= 0 ? Localisation.getString(titleCode) : text[-titleCode];
            String subtitle = subtitleCode >= 0 ? Localisation.getString(subtitleCode) : text[-subtitleCode];
            return new String[]{title, subtitle};
        }
        return result;
    }

    /**
     * Applies position, width and flags to the current menu. The fourth value is always 0, and no
     * caller here uses the returned array.
     */
    private static Object[] createMenu(int x, int y, int width, int flags) {
        return Forms.dispatch(0, 1, new Object[]{new int[]{x, y, width, 0, flags}}, menu);
    }

    /**
     * Rebuilds the two-item settings menu with type -5 on selectedRow, so its labels are generated
     * again from the current sound flags.
     */
    private static void showSettingsMenu(int actionBase, int selectedRow) {
        int mask = Choices.pick(new boolean[]{true, true});
        menu = Forms.dispatch(0, 0, new Object[]{new int[]{570360199, 570360191}, new int[]{mask, mask, -5, selectedRow}, null}, null);
        createMenu(0, GameCore.halfHeight, 0, 416);
    }
}
