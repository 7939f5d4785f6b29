/*
 * Maps a span of characters in a DataWrapper to one of the HTML element names listed in this enum,
 * ignoring letter case, or to null when the span names none of them. getHtmlTagToken first
 * switches on the span length and hands off to a helper for that length, so each helper only
 * compares names of equal length. Inside a helper the first character picks a branch, and the
 * remaining characters are checked either one by one with charAt or in one matchIgnoreCase call
 * against the rest of the name. No state is kept; every method is static and only reads the
 * buffer.
 */
package valvirel.core.lexer.html.model;

import valvirel.core.lexer.DataWrapper;

/**
 * Constants are grouped by name length, shortest first, matching the order of the length helpers
 * below, and each constant name is the uppercase tag text.
 */
public enum HtmlTagToken {
	A, B, I, P, Q, S, U, BR, DD, DL, DT, EM, H1, H2, H3, H4, H5, H6, HR, LI
	, OL, RB, RP, RT, TD, TH, TR, UL, BDI, BDO, COL, DFN, DIV, KBD, PRE, RTC
	, SUB, SUP, VAR, WBR, ABBR, CITE, CODE, DATA, FORM, MAIN, MARK, RUBY, SAMP
	, SPAN, TIME, FRAME, SMALL, TABLE, TBODY, TFOOT, THEAD, FIGURE, IFRAME
	, STRONG, ADDRESS, CAPTION, COLGROUP, BLOCKQUOTE, FIGCAPTION
	;

	/**
	 * fromIndex is inclusive and toIndex exclusive, so their difference is the name length; for
	 * example div at indexes 5 to 8 gives length 3, goes to getHtmlTagTokenOfLength3, matches 'd'
	 * and then "IV" from index 6, and returns DIV.
	 */
	public static HtmlTagToken getHtmlTagToken(DataWrapper data, int fromIndex, int toIndex) {
		switch(toIndex - fromIndex) {
		case 1:
			return getHtmlTagTokenOfLength1(data, fromIndex);
		case 2:
			return getHtmlTagTokenOfLength2(data, fromIndex);
		case 3:
			return getHtmlTagTokenOfLength3(data, fromIndex);
		case 4:
			return getHtmlTagTokenOfLength4(data, fromIndex);
		case 5:
			return getHtmlTagTokenOfLength5(data, fromIndex);
		case 6:
			return getHtmlTagTokenOfLength6(data, fromIndex);
		case 7:
			return getHtmlTagTokenOfLength7(data, fromIndex);
		case 8:
			return getHtmlTagTokenOfLength8(data, fromIndex);
		case 10:
			return getHtmlTagTokenOfLength10(data, fromIndex);
		// Lengths with no known tag, such as 9, 0, a negative difference from swapped indexes, or
		// anything above 10, return null without reading the buffer.
		default:
			break;
		}
		return null;
	}

	/**
	 * Single-letter names list the uppercase and lowercase letter as separate cases, which gives
	 * case-insensitive matching without converting the character.
	 */
	private static HtmlTagToken getHtmlTagTokenOfLength1(DataWrapper buffer, int fromIndex) {
		switch(buffer.charAt(fromIndex)) {
		case 'A':
		case 'a':
			return HtmlTagToken.A;
		case 'B':
		case 'b':
			return HtmlTagToken.B;
		case 'I':
		case 'i':
			return HtmlTagToken.I;
		case 'P':
		case 'p':
			return HtmlTagToken.P;
		case 'Q':
		case 'q':
			return HtmlTagToken.Q;
		case 'S':
		case 's':
			return HtmlTagToken.S;
		case 'U':
		case 'u':
			return HtmlTagToken.U;
		default:
			break;
		}
		return null;
	}

	/**
	 * For two-letter names the first character narrows the candidates and a nested switch on the
	 * second character picks the tag; a first letter with no branch, or an unmatched second
	 * letter, leaves the outer switch and returns null.
	 */
	private static HtmlTagToken getHtmlTagTokenOfLength2(DataWrapper buffer, int fromIndex) {
		switch(buffer.charAt(fromIndex)) {
		case 'B':
		case 'b':
			switch(buffer.charAt(fromIndex + 1)) {
			case 'R':
			case 'r':
				return HtmlTagToken.BR;
			default:
				break;
			}
			break;
		case 'D':
		case 'd':
			switch(buffer.charAt(fromIndex + 1)) {
			case 'D':
			case 'd':
				return HtmlTagToken.DD;
			case 'L':
			case 'l':
				return HtmlTagToken.DL;
			case 'T':
			case 't':
				return HtmlTagToken.DT;
			default:
				break;
			}
			break;
		case 'E':
		case 'e':
			switch(buffer.charAt(fromIndex + 1)) {
			case 'M':
			case 'm':
				return HtmlTagToken.EM;
			default:
				break;
			}
			break;
		case 'H':
		case 'h':
			// Digits have no case, so 1 through 6 appear once each, while R is listed in both
			// cases for HR.
			switch(buffer.charAt(fromIndex + 1)) {
			case '1':
				return HtmlTagToken.H1;
			case '2':
				return HtmlTagToken.H2;
			case '3':
				return HtmlTagToken.H3;
			case '4':
				return HtmlTagToken.H4;
			case '5':
				return HtmlTagToken.H5;
			case '6':
				return HtmlTagToken.H6;
			case 'R':
			case 'r':
				return HtmlTagToken.HR;
			default:
				break;
			}
			break;
		case 'L':
		case 'l':
			switch(buffer.charAt(fromIndex + 1)) {
			case 'I':
			case 'i':
				return HtmlTagToken.LI;
			default:
				break;
			}
			break;
		case 'O':
		case 'o':
			switch(buffer.charAt(fromIndex + 1)) {
			case 'L':
			case 'l':
				return HtmlTagToken.OL;
			default:
				break;
			}
			break;
		case 'R':
		case 'r':
			switch(buffer.charAt(fromIndex + 1)) {
			case 'B':
			case 'b':
				return HtmlTagToken.RB;
			case 'P':
			case 'p':
				return HtmlTagToken.RP;
			case 'T':
			case 't':
				return HtmlTagToken.RT;
			default:
				break;
			}
			break;
		case 'T':
		case 't':
			switch(buffer.charAt(fromIndex + 1)) {
			case 'D':
			case 'd':
				return HtmlTagToken.TD;
			case 'H':
			case 'h':
				return HtmlTagToken.TH;
			case 'R':
			case 'r':
				return HtmlTagToken.TR;
			default:
				break;
			}
			break;
		case 'U':
		case 'u':
			switch(buffer.charAt(fromIndex + 1)) {
			case 'L':
			case 'l':
				return HtmlTagToken.UL;
			default:
				break;
			}
			break;
		}
		return null;
	}

	/**
	 * From length 3 onward the tail after the first character is compared with matchIgnoreCase,
	 * and a tag is accepted only when the returned value equals the tail's length, here 2.
	 */
	private static HtmlTagToken getHtmlTagTokenOfLength3(DataWrapper buffer, int fromIndex) {
		switch(buffer.charAt(fromIndex)) {
		case 'B':
		case 'b':
			// Two tags start with b, so the DI tail is tried first and the DO tail only when the
			// first call does not return 2; d and s below follow the same pattern.
			switch(buffer.matchIgnoreCase(fromIndex + 1, "DI")){
			case 2:
				return HtmlTagToken.BDI;
			default:
				break;
			}
			switch(buffer.matchIgnoreCase(fromIndex + 1, "DO")){
			case 2:
				return HtmlTagToken.BDO;
			default:
				break;
			}
			break;
		case 'C':
		case 'c':
			switch(buffer.matchIgnoreCase(fromIndex + 1, "OL")){
			case 2:
				return HtmlTagToken.COL;
			default:
				break;
			}
			break;
		case 'D':
		case 'd':
			switch(buffer.matchIgnoreCase(fromIndex + 1, "IV")){
			case 2:
				return HtmlTagToken.DIV;
			default:
				break;
			}
			switch(buffer.matchIgnoreCase(fromIndex + 1, "FN")){
			case 2:
				return HtmlTagToken.DFN;
			default:
				break;
			}
			break;
		case 'K':
		case 'k':
			switch(buffer.matchIgnoreCase(fromIndex + 1, "BD")){
			case 2:
				return HtmlTagToken.KBD;
			default:
				break;
			}
			break;
		case 'P':
		case 'p':
			switch(buffer.matchIgnoreCase(fromIndex + 1, "RE")){
			case 2:
				return HtmlTagToken.PRE;
			default:
				break;
			}
			break;
		case 'R':
		case 'r':
			switch(buffer.matchIgnoreCase(fromIndex + 1, "TC")){
			case 2:
				return HtmlTagToken.RTC;
			default:
				break;
			}
			break;
		case 'S':
		case 's':
			switch(buffer.matchIgnoreCase(fromIndex + 1, "UB")){
			case 2:
				return HtmlTagToken.SUB;
			default:
				break;
			}
			switch(buffer.matchIgnoreCase(fromIndex + 1, "UP")){
			case 2:
				return HtmlTagToken.SUP;
			default:
				break;
			}
			break;
		case 'V':
		case 'v':
			switch(buffer.matchIgnoreCase(fromIndex + 1, "AR")){
			case 2:
				return HtmlTagToken.VAR;
			default:
				break;
			}
			break;
		case 'W':
		case 'w':
			switch(buffer.matchIgnoreCase(fromIndex + 1, "BR")){
			case 2:
				return WBR;
			default:
				break;
			}
			break;
		}
		return null;
	}

	/**
	 * Four-letter names compare a three-character tail, so each match must return 3; under c, m
	 * and s two tails are tried in turn, CITE before CODE, MAIN before MARK, SPAN before SAMP.
	 */
	private static HtmlTagToken getHtmlTagTokenOfLength4(DataWrapper buffer, int fromIndex) {
		switch(buffer.charAt(fromIndex)) {
		case 'A':
		case 'a':
			switch(buffer.matchIgnoreCase(fromIndex + 1, "BBR")){
			case 3:
				return HtmlTagToken.ABBR;
			default:
				break;
			}
			break;
		case 'C':
		case 'c':
			switch(buffer.matchIgnoreCase(fromIndex + 1, "ITE")){
			case 3:
				return HtmlTagToken.CITE;
			default:
				break;
			}
			switch(buffer.matchIgnoreCase(fromIndex + 1, "ODE")){
			case 3:
				return HtmlTagToken.CODE;
			default:
				break;
			}
			break;
		case 'D':
		case 'd':
			switch(buffer.matchIgnoreCase(fromIndex + 1, "ATA")){
			case 3:
				return HtmlTagToken.DATA;
			default:
				break;
			}
			break;
		case 'F':
		case 'f':
			switch(buffer.matchIgnoreCase(fromIndex + 1, "ORM")){
			case 3:
				return HtmlTagToken.FORM;
			default:
				break;
			}
			break;
		case 'M':
		case 'm':
			switch(buffer.matchIgnoreCase(fromIndex + 1, "AIN")){
			case 3:
				return HtmlTagToken.MAIN;
			default:
				break;
			}
			switch(buffer.matchIgnoreCase(fromIndex + 1, "ARK")){
			case 3:
				return HtmlTagToken.MARK;
			default:
				break;
			}
			break;
		case 'R':
		case 'r':
			switch(buffer.matchIgnoreCase(fromIndex + 1, "UBY")){
			case 3:
				return HtmlTagToken.RUBY;
			default:
				break;
			}
			break;
		case 'S':
		case 's':
			switch(buffer.matchIgnoreCase(fromIndex + 1, "PAN")){
			case 3:
				return HtmlTagToken.SPAN;
			default:
				break;
			}
			switch(buffer.matchIgnoreCase(fromIndex + 1, "AMP")){
			case 3:
				return HtmlTagToken.SAMP;
			default:
				break;
			}
			break;
		case 'T':
		case 't':
			switch(buffer.matchIgnoreCase(fromIndex + 1, "IME")){
			case 3:
				return HtmlTagToken.TIME;
			default:
				break;
			}
			break;
		}
		return null;
	}

	/**
	 * FRAME and SMALL are accepted when their four-character tail returns 4.
	 */
	private static HtmlTagToken getHtmlTagTokenOfLength5(DataWrapper buffer, int fromIndex) {
		switch(buffer.charAt(fromIndex)) {
		case 'F':
		case 'f':
			switch(buffer.matchIgnoreCase(fromIndex + 1, "RAME")){
			case 4:
				return HtmlTagToken.FRAME;
			default:
				break;
			}
			break;
		case 'S':
		case 's':
			switch(buffer.matchIgnoreCase(fromIndex + 1, "MALL")){
			case 4:
				return HtmlTagToken.SMALL;
			default:
				break;
			}
			break;
		case 'T':
		case 't':
			// Four of the five-letter tags begin with t, so the second character picks one of them
			// and only the last three letters are matched, from fromIndex plus 2, requiring a
			// result of 3.
			switch(buffer.charAt(fromIndex + 1)) {
			case 'A':
			case 'a':
				switch(buffer.matchIgnoreCase(fromIndex + 2, "BLE")){
				case 3:
					return HtmlTagToken.TABLE;
				default:
					break;
				}
				break;
			case 'B':
			case 'b':
				switch(buffer.matchIgnoreCase(fromIndex + 2, "ODY")){
				case 3:
					return HtmlTagToken.TBODY;
				default:
					break;
				}
				break;
			case 'F':
			case 'f':
				switch(buffer.matchIgnoreCase(fromIndex + 2, "OOT")){
				case 3:
					return HtmlTagToken.TFOOT;
				default:
					break;
				}
				break;
			case 'H':
			case 'h':
				switch(buffer.matchIgnoreCase(fromIndex + 2, "EAD")){
				case 3:
					return HtmlTagToken.THEAD;
				default:
					break;
				}
				break;
			default:
				break;
			}
			break;
		}
		return null;
	}

	/**
	 * Six-letter names need a five-character tail returning 5; a first letter other than f, i or s
	 * gives null.
	 */
	private static HtmlTagToken getHtmlTagTokenOfLength6(DataWrapper buffer, int fromIndex) {
		switch(buffer.charAt(fromIndex)) {
		case 'F':
		case 'f':
			switch(buffer.matchIgnoreCase(fromIndex + 1, "IGURE")){
			case 5:
				return HtmlTagToken.FIGURE;
			default:
				break;
			}
			break;
		case 'I':
		case 'i':
			switch(buffer.matchIgnoreCase(fromIndex + 1, "FRAME")){
			case 5:
				return HtmlTagToken.IFRAME;
			default:
				break;
			}
			break;
		case 'S':
		case 's':
			switch(buffer.matchIgnoreCase(fromIndex + 1, "TRONG")){
			case 5:
				return HtmlTagToken.STRONG;
			default:
				break;
			}
			break;
		}
		return null;
	}

	/**
	 * Seven-letter names follow the same pattern with a six-character tail that must return 6.
	 */
	private static HtmlTagToken getHtmlTagTokenOfLength7(DataWrapper buffer, int fromIndex) {
		switch(buffer.charAt(fromIndex)) {
			case 'A':
			case 'a':
				switch(buffer.matchIgnoreCase(fromIndex + 1, "DDRESS")){
					case 6:
						return HtmlTagToken.ADDRESS;
					default:
						break;
				}
				break;
			case 'C':
			case 'c':
				switch(buffer.matchIgnoreCase(fromIndex + 1, "APTION")){
					case 6:
						return HtmlTagToken.CAPTION;
					default:
						break;
				}
				break;
		}
		return null;
	}
	
	/**
	 * COLGROUP is the only eight-letter tag, so the whole span is matched from fromIndex against
	 * the constant's own name, and the result must equal 8, the full name length.
	 */
	private static HtmlTagToken getHtmlTagTokenOfLength8(DataWrapper buffer, int fromIndex) {
		switch(buffer.matchIgnoreCase(fromIndex, HtmlTagToken.COLGROUP.name())){
			case 8:
				return HtmlTagToken.COLGROUP;
			default:
				break;
			}
			return null;	
	}

	/**
	 * Both ten-letter tags are tested against their full constant names in turn, BLOCKQUOTE first;
	 * a span matching neither returns null.
	 */
	private static HtmlTagToken getHtmlTagTokenOfLength10(DataWrapper buffer, int fromIndex) {
		switch(buffer.matchIgnoreCase(fromIndex, HtmlTagToken.BLOCKQUOTE.name())){
			case 10:
				return HtmlTagToken.BLOCKQUOTE;
			default:
				break;
			}
		switch(buffer.matchIgnoreCase(fromIndex, HtmlTagToken.FIGCAPTION.name())){
			case 10:
				return HtmlTagToken.FIGCAPTION;
			default:
				break;
			}
			return null;	
	}
	
}
