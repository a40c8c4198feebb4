/**
 * Pairs an error code with an index into some text table; both are set at construction and only
 * read afterwards.
 */
public class ErrorText {
	private int code;

	private int textIndex;

	public ErrorText(int code, int textIndex) {
		this.code = code;
		this.textIndex = textIndex;
	}

	public int getCode() {
		return code;
	}

	public int getTextIndex() {
		return textIndex;
	}
}
