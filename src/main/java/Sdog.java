/*
 * MIDlet lifecycle: startApp shows a single shared MainCanvas, and destroyApp stops sound and
 * saves records before signalling exit.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Sdog extends MIDlet
{
	public static MainCanvas iCanvas;
	public Display iDisplay;
	
	public Sdog()
	{
		GlomoRegStarter.start(this);
	}

	public void startApp()
	{
		// The static canvas is built only on the first start, so a later startApp call reuses it
		// and keeps its state.
		if(iCanvas == null) iCanvas = new MainCanvas(this);
		iDisplay = Display.getDisplay(this);
		iDisplay.setCurrent(iCanvas);
	}
	
	public void pauseApp() { }
	
	public void destroyApp(boolean force)
	{
		Screen.soundPlayer.stop();
		Screen.saveRecords();
		System.gc();
		notifyDestroyed();
	}
}
