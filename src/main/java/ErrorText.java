public class ErrorText {
	private int code;

	private int textIndex;

	public ErrorText(int code, int textIndex) {
		this.code = code;
		this.textIndex = textIndex;
	}

	public static int getCode(ErrorText e) {
		return e.code;
	}

	public static int getTextIndex(ErrorText e) {
		return e.textIndex;
	}
}
