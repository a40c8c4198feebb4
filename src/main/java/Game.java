/*
 * Runs a licence check on its own thread and paints the outcome. run creates a LicenseChecker,
 * sends its request, then repaints every 100 ms until handleResponse reports completion. If the
 * static licensed flag is true by then, it polls the response once more and offers a Cancel
 * command, and commandAction sends a cancel and marks the canvas cancelled. paint shows the
 * checker's error message and, when licensed, every responseKeys/responseValues pair, wrapping
 * each line through draw.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// The game's canvas: runs the licence check and shows its outcome.
public class Game extends Canvas implements Runnable, CommandListener {
	public static String[] statusTexts = { "", "Connecting..." };

	public static String[] texts = new String[93];

	static {
		String[] t = {
			"Unlock refused: error 10001.", // 76
			"Unlock refused: error 10002.",
			"Unlock refused: error 10003.",
			"Connection timed out.",
			"Unlock refused: error 10005.", // 80
			"Unlock refused: error 10006.",
			"Unlock refused: error 40010.",
			"Unlock refused: error 40030.",
			"Unlock refused: error 40040.",
			"Unlock refused: error 40041.", // 85
			"Unlock refused: error 42020.",
			"Unlock refused: error 63490.",
			"Unlock refused: error 99999.",
			"Game unlocked.",
			"Connecting...", // 90
			"Unlock cancelled.",
			"Bad reply from the billing server."
		};
		// Copies the 17 messages into slots 76 to 92, which exactly fills the 93-entry array;
		// slots 0 to 75 stay null.
		System.arraycopy(t, 0, texts, 76, t.length);
	}

	/**
	 * Read once at class load; null if the platform defines no such property.
	 */
	public static String phoneId = System.getProperty("microedition.platform");
	public static int versionMajor = 1;
	public static int versionMinor = 0;
	public static int versionRevision = 0;
	public static String[] languageCodes = { "en" };
	public static int languageIndex = 0;
	public static String countryCode = "GB";
	public static boolean licensed = false;

	LicenseChecker checker;

	private boolean cancelled;

	private Command cancel = new Command("Cancel", Command.SCREEN, 1);

	public void run() {
		checker = new LicenseChecker(this);
		checker.sendRequest();
		while (!checker.handleResponse()) {
			repaint();
			try {
				// An interrupt only cuts this wait short; the loop keeps polling.
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
		if (licensed) {
			checker.pollResponse();
			addCommand(cancel);
			setCommandListener(this);
		}
		repaint();
	}

	public void commandAction(Command c, Displayable d) {
		// Removing the command first means Cancel can be chosen only once per unlock.
		removeCommand(cancel);
		cancelled = true;
		checker.sendCancel(0);
		repaint();
	}

	protected void paint(Graphics g) {
		g.setColor(0xffffff);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0);
		// Until run has created the checker, only the blank white screen is painted.
		if (checker == null)
			return;
		// After a cancel, the status would read the cancel's request as connecting.
		if (!cancelled)
			checker.getStatus();
		int y = draw(g, checker.getErrorMessage(), 0);
		// Unlicensed runs show just the message, because licensed is part of the loop condition.
		for (int i = 0; licensed && i < LicenseChecker.responseKeys.size(); i++)
			y = draw(g, LicenseChecker.responseKeys.elementAt(i) + ": " + LicenseChecker.responseValues.elementAt(i), y);
	}

	// Draws the text wrapped at spaces to the screen's width; returns the y below it.
	private int draw(Graphics g, String s, int y) {
		Font f = g.getFont();
		while (s != null && s.length() > 0) {
			int n = s.length();
			// Keeping n above 1 guarantees at least one character per line, so the loop always
			// advances even when a single character is wider than the screen.
			while (n > 1 && f.stringWidth(s.substring(0, n)) > getWidth()) {
				int space = s.lastIndexOf(' ', n - 1);
				// Example: for "ab cd" too wide at n=5, lastIndexOf(' ', 4) is 2, so "ab" is
				// tried; with no earlier space, n drops by one character instead.
				n = space > 0 ? space : n - 1;
			}
			g.drawString(s.substring(0, n), 0, y, Graphics.TOP | Graphics.LEFT);
			y += f.getHeight();
			// Trimming drops the space the line broke at, so the next line starts with a word.
			s = s.substring(n).trim();
		}
		return y;
	}
}
