/*
 * MIDlet entry point. Its constructor registers the MIDlet with GameCore and keeps the canvas
 * GameCore creates. startApp shows that canvas and resumes the game, and pauseApp suspends it.
 * run() serves worker threads chosen by GameCore.threadIndex: 0 loads resources, and 2 and 3 end
 * the app.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * The main MIDlet
 * (Lifecycle management and screen switching)
 */
public class Game_TST_2P
extends MIDlet
implements Runnable
{
	private static GameCanvas canvas;
	private static Displayable displayable;

	public Game_TST_2P() {
		GameCore.midlet = this;
		displayable = canvas = GameCore.createCanvas();
	}

	public void pauseApp()
	{
		GameCore.suspendGame(true);
	}

	public void startApp()
	{
		if(displayable != null)
		{
			if(GameCore.display.getCurrent() != displayable)
			{
				GameCore.display.setCurrent(displayable);
			}
		}

		// Resumes only when the canvas is the displayable being shown.
		if(displayable == canvas)
		{
			GameCore.resumeGame();
		}
	}

	public void run()
	{
		GameCore.busyThreads++;
		// Exceptions are swallowed so the busy count always drops and the thread slot is cleared.
		try {
			switch(GameCore.threadIndex) {
			case 0:
				Config.loadResources();
				break;
			case 2:
				platformRequest(null);
				Random.sleep(100);
				notifyDestroyed();
				break;
			case 3:
				notifyDestroyed();
				break;
			}
		} catch (Exception e) {
		}
		GameCore.busyThreads--;
		GameCore.threads[GameCore.threadIndex] = null;
	}

	public final String getPropertyOrDefault(String name, String defaultValue) {
		String value = getAppProperty(name);
		if(value == null) {
			return defaultValue;
		} else {
			// A value that is found comes back with surrounding whitespace trimmed.
			return value.trim();
		}
	}

	public void destroyApp(boolean forced) {
	}
}
