/*
 * Sends a license request over HTTP and interprets the reply, whose fields are separated by '|'.
 * The constructor copies billing settings from application properties into static state and
 * creates the shared HttpAgent. sendRequest or sendCancel starts a request and records its start
 * time. pollResponse or handleResponse is then called repeatedly until it returns true, having set
 * errorCode, which getStatus and getErrorMessage then report.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

public final class LicenseChecker implements LicenseConstants {
	protected static boolean started = false;

	/**
	 * Keys and values from the sixth reply field, matched by index; each parsed response appends
	 * to them and nothing here clears them.
	 */
	protected static Vector responseKeys = new Vector();
	protected static Vector responseValues = new Vector();
	protected String[] responseFields = null;

	public static boolean enabled = false;
	/**
	 * Start time of the current request, against which both polling methods measure timeoutMillis.
	 */
	public static long requestTime;

	/**
	 * Maps each outcome code to an index into Game.texts, first match winning. Codes -1 (busy), -2
	 * (timeout) and -100 (cancel sent) are set locally, and 40 marks a badly formatted reply.
	 */
	public static ErrorText[] errorTable = {
		new ErrorText(10001, 76),
		new ErrorText(10002, 77),
		new ErrorText(10003, 78),
		new ErrorText(10004, 79),
		new ErrorText(10005, 80),
		new ErrorText(10006, 81),
		new ErrorText(40010, 82),
		new ErrorText(40030, 83),
		new ErrorText(40040, 84),
		new ErrorText(40041, 85),
		new ErrorText(42020, 86),
		new ErrorText(99999, 88),
		new ErrorText(63490, 87),
		new ErrorText(0, 89),
		new ErrorText(-2, 79),
		new ErrorText(-1, 90),
		new ErrorText(26, 76),
		new ErrorText(40, 92),
		new ErrorText(-100, 91)
	};

	// Error code and message received from request.
	private int errorCode;

	private String errorMessage;

	private static String status = "";

	protected static HttpAgent con;

	/**
	 * Three minutes, measured from requestTime.
	 */
	public static int timeoutMillis = 180000;

	public static String forceContentType;

	private static String billingUrl;

	/**
	 * Seventh field of the last reply parsed by pollResponse; sendCancel sends to it.
	 */
	private static String cancelUrl;

	/**
	 * Constructs a LicenseChecker object, reading the billing settings from the
	 * application properties.
	 */

	public LicenseChecker(Canvas c) {
		MIDlet m = GloftBBD2.midlet;
		status = Game.statusTexts[1];
		// An exception here is only logged, so properties after the failing read stay unset.
		try {

			billingUrl =  m.getAppProperty("BILLING-URL");
			HttpAgent.useTestValues =  m.getAppProperty("USE-TEST-VALUES");
			HttpAgent.subscriberNumber = m.getAppProperty("X_UP_SUBNO");
			HttpAgent.callingLineId = m.getAppProperty("X_UP_CALLING_LINE_ID");
			HttpAgent.uplink =  m.getAppProperty("X_UP_UPLINK");

		} catch (Exception ex) {
			Debug.log("Exception loading fields from JAD.");
		}

		Debug.log("Readed from JAD. URL: " + billingUrl);
		Debug.log("Readed from JAD. USE_TEST_VALUES: " + HttpAgent.useTestValues);
		Debug.log("Readed from JAD. X_UP_SUBNO: " + HttpAgent.subscriberNumber);
		Debug.log("Readed from JAD. X_UP_CALLING_LINE_ID: " + HttpAgent.callingLineId);
		Debug.log("Readed from JAD. X_UP_UPLINK: " + HttpAgent.uplink);

		billingUrl = billingUrl.trim();
		con = new HttpAgent();
		forceContentType = m.getAppProperty("FORCE_CONTENTTYPE");
		if (forceContentType == null)
			forceContentType = "";
		else
			forceContentType = forceContentType.trim();
	}

	/**
	 * A busy agent reports -1 and a timed-out one -2, which wins if both hold; otherwise the last
	 * stored code is returned.
	 */
	public int getStatus() {
		if (con.isBusy())
			errorCode = -1;
		if (con.timedOut)
			errorCode = -2;
		return errorCode;
	}

	protected void sendRequest() {

		con.reset();
		started = true;
		requestTime = System.currentTimeMillis();
		// The version part joins the three numbers with underscores, e.g. V1_0_3.
		String message = "phoneId=" + Game.phoneId + "&unlock=V"
				+ Game.versionMajor + "_" + Game.versionMinor + "_"
				+ Game.versionRevision + "&language="
				+ Game.languageCodes[Game.languageIndex] + "&country="
				+ Game.countryCode;
		con.send(billingUrl, message);

	}

	/**
	 * Returns false while the request is pending and true once errorCode is settled: -2 after
	 * timeoutMillis, 0 for a parsed reply, 40 for an empty or unparsable one. An agent timeout
	 * returns true without changing errorCode; getStatus then reports -2.
	 */
	public boolean pollResponse() {
		if (con.isBusy()) {
			if (System.currentTimeMillis() - requestTime > timeoutMillis) {
				reset();
				errorCode = -2;
				return true;
			} else {
				return false;
			}
		} else if (con.timedOut) {
			return true;
		} else if (con.response != null && con.response != "") {
			// Process the response.
			String responseText = con.response;
			try {
				responseFields = new String[5];
				// separate out the first five response fields
				for (int field = 0; field < 5; field++) {
					responseFields[field] = getField(responseText, field);
				}
				String lines = getField(responseText, 5);
				String s = "";
				int i=0;
				// Each line of the sixth field is a "key: value" pair.
				while(s != null) {
					s = getSegment(lines, '\n', i);
					System.out.println("[" + s + "]");
					if(s != null) {
						// A line without a colon makes substring throw, which the catch turns into
						// 40; colon + 2 skips the colon and one space, so "id: 7" gives key "id"
						// and value "7".
						int colon = s.indexOf(':');
						String key = s.substring(0,colon);
						String value = s.substring(colon+2);

						responseKeys.addElement(key);
						responseValues.addElement(value);
					}
					i++;
				}
				cancelUrl = getField(responseText, 6);
				errorCode = 0;
				return true;
			} catch (Exception ex) {
				errorCode = 40;
				return true;
			}
		} else {
			errorCode = 40;
			return true;
		}
	}

	public void reset() {
		requestTime = 0;
		con.reset();
	}

	private String getField(String responseText, int field) {
		return getSegment(responseText, '|', field);
	}

	// Returns the given field of a text split by the token character, or null if there is none.
	private String getSegment(String responseText, char token, int field) {
		// Trace for "SUCCESS|abc|x" and field 1: tokenPos starts at 7, the loop moves oldTokenPos
		// to 7 and tokenPos to 11, the increment below gives 8, and characters 8 to 11 yield
		// "abc".
		int oldTokenPos = 0;
		int fieldPos = field;
		int tokenPos = responseText.indexOf(token, oldTokenPos + 1);
		// Advance to the requested field.
		while (field > 0) {
			// indexOf gave -1 on an earlier step, so the text has fewer fields than requested.
			if (oldTokenPos == -1) {
				return null;
			}
			oldTokenPos = tokenPos;
			tokenPos = responseText.indexOf(token, oldTokenPos + 1);
			field--;
		}
		// Done
		if (oldTokenPos == -1) {
			return null;
		}
		if (tokenPos == -1) {
			// It extends to the end of text.
			tokenPos = responseText.length();
		}
		if (fieldPos > 0)
			oldTokenPos++;

		// Adjacent separators give an empty field, not null.
		if (oldTokenPos == tokenPos) {
			return "";
		}
		if (oldTokenPos > tokenPos) {
			return null;
		}
		try {
			char[] segment = new char[tokenPos - oldTokenPos];
			responseText.getChars(oldTokenPos, tokenPos, segment, 0);
			return new String(segment);
		} catch (IndexOutOfBoundsException ex) {
			return null;
		}
	}

	/**
	 * Sets -100 so the pending cancel has its own errorTable text.
	 */
	public void sendCancel(int drCode) {
		con.reset();
		errorCode = -100;
		requestTime = System.currentTimeMillis();
		started = false;

		con.send(cancelUrl, "");
	}

	/**
	 * Reads only the first field: "FAILURE" in any case stores the second field as the message
	 * under 10005, "SUCCESS" marks the game licensed with 0, and anything else yields 40.
	 */
	public boolean handleResponse() {

		if (con.isBusy()) {
			// Then check the request timeout.
			if (System.currentTimeMillis() - requestTime > timeoutMillis) {
				// If so, reset the agent and mark it is an error.
				reset();
				errorCode = -2;
				return true;
			} else {
				return false;
			}
		} else if (con.timedOut) {
			// If the agent has timed-out, mark the request as a timeout.
			return true;
		} else if (con.response != null && con.response != "") {
			// Process the response.
			String responseText = con.response;
			String statusString = getField(responseText, 0);
			try {
				if (statusString.equalsIgnoreCase("FAILURE")) {
					errorMessage = getField(responseText, 1);
					errorCode = 10005;
					Debug.log("Last error lastErrorCode: " + errorCode);
					Debug.log("Last error lastErrorMessage: " + getErrorMessage());
					return true;
				}
			} catch (NumberFormatException ex) {
				errorCode = 40;
				return true;
			}

			if (statusString.equalsIgnoreCase("SUCCESS")) {
				Debug.log("License Handled Ok. SUCCESS!");
				Game.licensed = true;		
				errorCode = 0;
				return true;
			}

		}

		// Badly formatted response.
		errorCode = 40;
		return true;
	}

	/**
	 * Code 10005 returns the server's own message; a code missing from the table falls back to the
	 * raw response.
	 */
	public String getErrorMessage() {
		if (errorCode == 10005)
			return errorMessage;
		for (int i = 0; i < errorTable.length; i++) {
			if (errorCode == errorTable[i].getCode())
				return Game.texts[errorTable[i].getTextIndex()];
		}

		return con.response;
	}

}
