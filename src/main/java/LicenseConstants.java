/**
 * Shared string-array constants, inherited by implementing classes such as LicenseChecker.
 */
public interface LicenseConstants {

	final String[] EMPTY_STRINGS = new String[0];

	final String[] NO_STRINGS = null;

}
