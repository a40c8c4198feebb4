/*
 * Performs one HTTP POST on a background thread and leaves the outcome in public fields for
 * polling. send records the URL and body and starts the thread, and isBusy stays true until that
 * thread finishes or reset clears it. run posts the message and reads the whole reply into
 * response. An InterruptedIOException sets timedOut instead, and any other failure leaves response
 * null.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

// Sends one POST request at a time on a thread of its own.
public class HttpAgent implements Runnable {
	public static String useTestValues;
	public static String subscriberNumber;
	public static String callingLineId;
	public static String uplink;

	public String response;
	public boolean timedOut;

	// The thread of the request in flight; a reply from any other is dropped.
	private Thread thread;
	private String url;
	private String message;

	public synchronized void send(String url, String message) {
		this.url = url;
		this.message = message;
		thread = new Thread(this);
		thread.start();
	}

	public synchronized boolean isBusy() {
		return thread != null;
	}

	public synchronized void reset() {
		thread = null;
		response = null;
		timedOut = false;
	}

	public void run() {
		String body = null;
		boolean timeout = false;
		HttpConnection c = null;
		try {
			// The true flag asks the platform for timeout exceptions, which the
			// InterruptedIOException branch turns into timedOut.
			c = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
			c.setRequestMethod(HttpConnection.POST);
			String type = LicenseChecker.forceContentType;
			// An empty forceContentType falls back to form encoding.
			c.setRequestProperty("Content-Type", type.length() > 0 ? type : "application/x-www-form-urlencoded");
			// Only the exact string "true" adds the three static header values. A null field then
			// leaves them off.
			if ("true".equals(useTestValues)) {
				c.setRequestProperty("X-Up-Subno", subscriberNumber);
				c.setRequestProperty("X-Up-Calling-Line-Id", callingLineId);
				c.setRequestProperty("X-Up-Uplink", uplink);
			}
			OutputStream out = c.openOutputStream();
			out.write(message.getBytes());
			out.close();
			InputStream in = c.openInputStream();
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			// Reads byte by byte until end of stream, so the reply length need not be known.
			for (int ch = in.read(); ch != -1; ch = in.read())
				b.write(ch);
			in.close();
			// The bytes are decoded with the platform's default charset.
			body = new String(b.toByteArray());
		} catch (InterruptedIOException ex) {
			timeout = true;
		} catch (Exception ex) {
			Debug.log("Request failed: " + ex);
		}
		// Closing happens on success and failure alike, and any error from close is ignored.
		try {
			if (c != null)
				c.close();
		} catch (Exception ex) {
		}
		synchronized (this) {
			if (thread == Thread.currentThread()) {
				response = body;
				timedOut = timeout;
				thread = null;
			}
		}
	}
}
