/*
 * MIDlet entry point that shows a single GameScreen, created on the first startApp and kept across
 * later resumes.
 */
package act_02;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Start extends MIDlet {
	/**
	 * Set in the constructor so other code can reach the running MIDlet.
	 */
	static Start instance;
	
	private static GameScreen menuScreen = null;
	private static Display display = null;
	
	public Start() {
		instance = this;
	}
	
	public void startApp() {
 
			if(display==null) display = Display.getDisplay(this);
			if(menuScreen==null) {
			menuScreen = new GameScreen();
			display.setCurrent(menuScreen);
		}
		
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		display.setCurrent(null);
		notifyDestroyed();		
	}

}
