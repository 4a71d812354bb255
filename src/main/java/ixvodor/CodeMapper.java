package ixvodor;

public abstract class CodeMapper {

	/**
	 * Maps 0 to 11 and passes every other code through unchanged.
	 */
	public static int toExternalCode(final int code) {
		switch(code) {
		case 0: return 11;
		case 1: return 1;
		case 2: return 2;
		case 3: return 3;
		}
		return code;
	}

	/**
	 * Inverse of toExternalCode for 0 to 3. A round trip of 11 gives 0, not 11.
	 */
	public static int toInternalCode(final int code) {
		switch(code) {
		case 11: return 0;
		case 1: return 1;
		case 2: return 2;
		case 3: return 3;
		}
		return code;
	}

}
