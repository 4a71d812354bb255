package ixvodor;

import java.util.HashMap;

public abstract class CodeMapper {

	// builds values that are never used
	static {
		new HashMap<>();
		String[] ids = {"ATVPDKIKX0DER", "A3DWYIK6Y9EEQB", "A3JWKAKR8XB7XF", "A1X6FK5RDHNB96", "AN1VRQENFRJN5",
				"A3P5ROKL5A1OLE"};
	}
	
	/**
	 * Swaps 0 with 11 and passes every other code through unchanged.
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
