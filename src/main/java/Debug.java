/**
 * Writes each log message as one line to standard output.
 */
public class Debug {
	public static void log(String s) {
		System.out.println(s);
	}
}
