/*
 * Full-screen canvas that passes platform callbacks to GameCore and Input. Key presses, key
 * releases and commands go to Input. Visibility changes suspend or resume the game unless
 * GameCore.ignoreNotify is set. Size changes resize the buffer, and run() hosts the game loop.
 * Pointer events are ignored.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * A canvas object that receives events
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {
	public GameCanvas() {
		setFullScreenMode(true);
	}

	public final void hideNotify() {
		if (!GameCore.ignoreNotify) {
			GameCore.suspendGame(true);
		}
	}

	public final void showNotify() {
		if (!GameCore.ignoreNotify) {
			GameCore.resumeGame();
		}
	}

	public final void keyPressed(int keyCode) {
		Input.onKey(keyCode, true);
	}

	public final void keyReleased(int keyCode) {
		Input.onKey(keyCode, false);
	}

	public final void pointerDragged(int x, int y) {
	}

	public final void pointerPressed(int x, int y) {
	}

	public final void pointerReleased(int x, int y) {
	}

	/**
	 * Runs GameCore.runGameLoop on whichever thread is started with this canvas as its Runnable.
	 */
	public final void run() {
		GameCore.runGameLoop();
	}

	public final void paint(Graphics g) {
		GameCore.paint(g);
	}

	public final void commandAction(Command command, Displayable displayable) {
		Input.onCommand(command);
	}

	public final void sizeChanged(int w, int h) {
		GameCore.setBufferSize(w, h);
	}
}
