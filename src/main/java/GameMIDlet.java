/*
 * Creates one shared GameScreen on the first startApp call and reuses it afterwards; pauseApp sets
 * GameScreen.paused only while GameScreen.state is 12.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet
{
	public final Display display = Display.getDisplay(this);

	public static GameScreen engine;

	protected final void startApp()
	{
		if (null == engine)
		{
			engine = new GameScreen(this);
		}
	}

	protected final void pauseApp()
	{
		if(GameScreen.state == 12)
		{
			GameScreen.paused = true;
		}
	}

	protected final void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
}
