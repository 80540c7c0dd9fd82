/*
 * MIDlet entry point that keeps itself in a static field and shows one game canvas, created and
 * started on the first launch.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class IMARACE extends MIDlet
{

	public IMARACE()
	{
		instance = this;
	}

	public final void destroyApp(boolean flag)
	{
		notifyDestroyed();
	}

	public final void pauseApp()
	{
	}

	public final void startApp()
	{
		// A later startApp, such as a resume after a pause, reuses the existing canvas rather than
		// starting a second one.
		if(screen == null)
		{
			Display.getDisplay(this);
			screen = new GameCanvas();
			screen.startCanvas();
		}
		Display.getDisplay(instance).setCurrent(screen);
	}

	public static IMARACE instance;
	public static GameCanvas screen;
}
