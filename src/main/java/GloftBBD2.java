/*
 * Entry point of the MIDlet. On the first start it publishes itself in midlet, shows a new Game
 * and starts the game's thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftBBD2 extends MIDlet {
	public static MIDlet midlet;

	private Game game;

	protected void startApp() {
		// A later resume keeps the existing game.
		if (game != null)
			return;
		midlet = this;
		game = new Game();
		Display.getDisplay(this).setCurrent(game);
		new Thread(game).start();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
