/*
 * Reshapes Farsi and Arabic letters into their contextual presentation-form glyphs on devices
 * below API 11, and supplies a shared typeface loaded from assets. Convert walks the input once
 * and looks each letter up in the glyph table. It picks the initial, medial, final or isolated
 * form from whether the neighbouring characters join, then merges lam-alef pairs into ligatures.
 * Two predicate methods classify letters by how they join. Separate helpers reverse strings or
 * reorder left-to-right and right-to-left runs.
 */
package com.quanevio.agahi;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;

public final class Farsi {

	/**
	 * One row of the glyph table: a base letter plus its final, initial, medial and isolated
	 * forms, from which Convert picks one according to whether the letter joins on either side.
	 */
	private static final class struc {
		public char character;
		public char endGlyph;
		public char iniGlyph;
		public char midGlyph;
		public char isoGlyph;

		public struc(char Character, char EndGlyph, char IniGlyph,
				char MidGlyph, char IsoGlyph) {
			character = Character;
			endGlyph = EndGlyph;
			iniGlyph = IniGlyph;
			midGlyph = MidGlyph;
			isoGlyph = IsoGlyph;
		}
	}

/**
 * Filled on the first GetFarsiFont call and then reused by every later caller.
 */
private static Typeface typeface = null;

/**
 * Equals the number of rows in arrStruc; Convert's lookup stops here, so it has to track the table
 * size, and a letter without a row leaves the search at this value and is copied unchanged.
 */
static private final int N_DISTINCT_CHARACTERS = 43;
	/**
	 * When false, Convert returns its input untouched even on old API levels.
	 */
	static public boolean isFarsiConversionNeeded = true;
	/**
	 * Initial lam followed by final alef, the pair Convert writes for a lam-alef with no joining
	 * letter before it; it is swapped for the single glyph in szLa.
	 */
	static private final String szLamAndAlef = Character.toString('\ufedf')
			+ Character.toString('\ufe8e');
	/**
	 * Medial lam followed by final alef, written when the lam is joined to a preceding letter; it
	 * is swapped for the glyph in szLaStick.
	 */
	static private final String szLamStickAndAlef = Character.toString('\ufee0')
			+ Character.toString('\ufe8e');
	static private final String szLa = Character.toString('\ufefb');
	static private final String szLaStick = Character.toString('\ufefc');

	// data table: character, end, initial, middle and isolated glyphs
	//
	static struc arrStruc[] = { new struc('ذ', (char) 0xfeac, (char) 0xfeab,
			(char) 0xfeac, (char) 0xfeab), new struc('د', (char) 0xfeaa, (char) 0xfea9,
			(char) 0xfeaa, (char) 0xfea9), new struc('ج', (char) 0xfe9e, (char) 0xfe9f,
			(char) 0xfea0, (char) 0xfe9d), new struc('ح', (char) 0xfea2, (char) 0xfea3,
			(char) 0xfea4, (char) 0xfea1), new struc('خ', (char) 0xfea6, (char) 0xfea7,
			(char) 0xfea8, (char) 0xfea5), new struc('ه', (char) 0xfeea, (char) 0xfeeb,
			(char) 0xfeec, (char) 0xfee9), new struc('ع', (char) 0xfeca, (char) 0xfecb,
			(char) 0xfecc, (char) 0xfec9), new struc('غ', (char) 0xfece, (char) 0xfecf,
			(char) 0xfed0, (char) 0xfecd), new struc('ف', (char) 0xfed2, (char) 0xfed3,
			(char) 0xfed4, (char) 0xfed1), new struc('ق', (char) 0xfed6, (char) 0xfed7,
			(char) 0xfed8, (char) 0xfed5), new struc('ث', (char) 0xfe9a, (char) 0xfe9b,
			(char) 0xfe9c, (char) 0xfe99), new struc('ص', (char) 0xfeba, (char) 0xfebb,
			(char) 0xfebc, (char) 0xfeb9), new struc('ض', (char) 0xfebe, (char) 0xfebf,
			(char) 0xfec0, (char) 0xfebd), new struc('ط', (char) 0xfec2, (char) 0xfec3,
			(char) 0xfec4, (char) 0xfec1), new struc('\u0643', (char) 0xfeda, (char) 0xfedb,
			(char) 0xfedc, (char) 0xfed9), new struc('م', (char) 0xfee2, (char) 0xfee3,
			(char) 0xfee4, (char) 0xfee1), new struc('ن', (char) 0xfee6, (char) 0xfee7,
			(char) 0xfee8, (char) 0xfee5), new struc('ت', (char) 0xfe96, (char) 0xfe97,
			(char) 0xfe98, (char) 0xfe95), new struc('ا', (char) 0xfe8e, (char) 0xfe8d,
			(char) 0xfe8e, (char) 0xfe8d), new struc('ل', (char) 0xfede, (char) 0xfedf,
			(char) 0xfee0, (char) 0xfedd), new struc('ب', (char) 0xfe90, (char) 0xfe91,
			(char) 0xfe92, (char) 0xfe8f), new struc('\u064a', (char) 0xfef2, (char) 0xfef3,
			(char) 0xfef4, (char) 0xfef1), new struc('س', (char) 0xfeb2, (char) 0xfeb3,
			(char) 0xfeb4, (char) 0xfeb1), new struc('ش', (char) 0xfeb6, (char) 0xfeb7,
			(char) 0xfeb8, (char) 0xfeb5), new struc('ظ', (char) 0xfec6, (char) 0xfec7,
			(char) 0xfec8, (char) 0xfec5), new struc('ز', (char) 0xfeb0, (char) 0xfeaf,
			(char) 0xfeb0, (char) 0xfeaf), new struc('و', (char) 0xfeee, (char) 0xfeed,
			(char) 0xfeee, (char) 0xfeed), new struc('ة', (char) 0xfe94, (char) 0xfe93,
			(char) 0xfe93, (char) 0xfe93), new struc('\u0649', (char) 0xfef0, (char) 0xfeef,
			(char) 0xfef0, (char) 0xfeef), new struc('ر', (char) 0xfeae, (char) 0xfead,
			(char) 0xfeae, (char) 0xfead), new struc('ؤ', (char) 0xfe86, (char) 0xfe85,
			(char) 0xfe86, (char) 0xfe85), new struc('ء', (char) 0xfe80, (char) 0xfe80,
			(char) 0xfe80, (char) 0xfe80), new struc('ئ', (char) 0xfe8a, (char) 0xfe8b,
			(char) 0xfe8c, (char) 0xfe89), new struc('أ', (char) 0xfe84, (char) 0xfe83,
			(char) 0xfe84, (char) 0xfe83), new struc('آ', (char) 0xfe82, (char) 0xfe81,
			(char) 0xfe82, (char) 0xfe81), new struc('إ', (char) 0xfe88, (char) 0xfe87,
			(char) 0xfe88, (char) 0xfe87), new struc('پ', (char) 0xfb57, (char) 0xfb58,
			(char) 0xfb59, (char) 0xfb56), new struc('چ', (char) 0xfb7b, (char) 0xfb7c,
			(char) 0xfb7d, (char) 0xfb7a), new struc('ژ', (char) 0xfb8b, (char) 0xfb8a,
			(char) 0xfb8b, (char) 0xfb8a), new struc('\u06a9', (char) 0xfb8f, (char) 0xfb90,
			(char) 0xfb91, (char) 0xfb8e), new struc('گ', (char) 0xfb93, (char) 0xfb94,
			(char) 0xfb95, (char) 0xfb92), new struc('\u06cc', (char) 0xfbfd, (char) 0xfef3,
			(char) 0xfef4, (char) 0xfbfc), new struc('\u06c0', (char) 0xfba5, (char) 0xfba4,
			(char) 0xfba5, (char) 0xfba4) };

	/**
	 * Holds the same 43 letters in the same order as arrStruc, but with single-byte codes between
	 * 0x80 and 0xFF in place of presentation forms; several letters share an identical row of
	 * codes.
	 */
	static struc arrStrucWoosim[] = { new struc('ذ', (char) 0x00b5, (char) 0x0082,
		(char) 0x00b5, (char) 0x0082), new struc('د', (char) 0x00b4, (char) 0x0081,
		(char) 0x00b4, (char) 0x0081), new struc('ج', (char) 0x009b, (char) 0x00b1,
		(char) 0x00f9, (char) 0x00bf), new struc('ح', (char) 0x009c, (char) 0x00b2,
		(char) 0x00fa, (char) 0x00c0), new struc('خ', (char) 0x009d, (char) 0x00b3,
		(char) 0x00fe, (char) 0x00c1), new struc('ه', (char) 0x00ac, (char) 0x00e4,
		(char) 0x0093, (char) 0x00d5), new struc('ع', (char) 0x00c9, (char) 0x00d3,
		(char) 0x008b, (char) 0x00a4), new struc('غ', (char) 0x00ca, (char) 0x00dd,
		(char) 0x008c, (char) 0x00a5), new struc('ف', (char) 0x00a6, (char) 0x00de,
		(char) 0x008d, (char) 0x00cc), new struc('ق', (char) 0x00a7, (char) 0x00df,
		(char) 0x008e, (char) 0x00ce), new struc('ث', (char) 0x00bd, (char) 0x00af,
		(char) 0x00ea, (char) 0x0099), new struc('ص', (char) 0x00c4, (char) 0x00c8,
		(char) 0x0087, (char) 0x00a0), new struc('ض', (char) 0x00c5, (char) 0x00cb,
		(char) 0x0088, (char) 0x00a1), new struc('ط', (char) 0x00c6, (char) 0x00cd,
		(char) 0x00cd, (char) 0x00a2), new struc('\u0643', (char) 0x00cf, (char) 0x00e0,
		(char) 0x008f, (char) 0x00a8), new struc('م', (char) 0x00d2, (char) 0x00e2,
		(char) 0x0091, (char) 0x00aa), new struc('ن', (char) 0x00d4, (char) 0x00e3,
		(char) 0x0092, (char) 0x00ab), new struc('ت', (char) 0x00bd, (char) 0x00af,
		(char) 0x00ea, (char) 0x0099), new struc('ا', (char) 0x00bb, (char) 0x0080,
		(char) 0x00bb, (char) 0x0080), new struc('ل', (char) 0x00d1, (char) 0x00e1,
		(char) 0x0090, (char) 0x00a9), new struc('ب', (char) 0x00bc, (char) 0x00ae,
		(char) 0x00e9, (char) 0x0098), new struc('\u064a', (char) 0x00dc, (char) 0x00e6,
		(char) 0x0095, (char) 0x00dc), new struc('س', (char) 0x00c2, (char) 0x00b8,
		(char) 0x00b8, (char) 0x009e), new struc('ش', (char) 0x00c3, (char) 0x00b9,
		(char) 0x00b9, (char) 0x009f), new struc('ظ', (char) 0x00c7, (char) 0x00cd,
		(char) 0x00cd, (char) 0x00c7), new struc('ز', (char) 0x00b7, (char) 0x00b7,
		(char) 0x00b7, (char) 0x00b7), new struc('و', (char) 0x0094, (char) 0x0094,
		(char) 0x0094, (char) 0x0094), new struc('ة', (char) 0x00da, (char) 0x00da,
		(char) 0x00da, (char) 0x00da), new struc('\u0649', (char) 0x00dc, (char) 0x00e6,
		(char) 0x0095, (char) 0x00dc), new struc('ر', (char) 0x00b6, (char) 0x00b6,
		(char) 0x00b6, (char) 0x00b6), new struc('ؤ', (char) 0x00e7, (char) 0x00e7,
		(char) 0x00e7, (char) 0x00e7), new struc('ء', (char) 0x00ba, (char) 0x00ba,
		(char) 0x00ba, (char) 0x00ba), new struc('ئ', (char) 0x00d7, (char) 0x00e8,
		(char) 0x0097, (char) 0x00d7), new struc('أ', (char) 0x0080, (char) 0x0080,
		(char) 0x0080, (char) 0x0080), new struc('آ', (char) 0x0080, (char) 0x0080,
		(char) 0x0080, (char) 0x0080), new struc('إ', (char) 0x0080, (char) 0x0080,
		(char) 0x0080, (char) 0x0080), new struc('پ', (char) 0x00bc, (char) 0x00ae,
		(char) 0x00e9, (char) 0x0098), new struc('چ', (char) 0x009b, (char) 0x00b1,
		(char) 0x00f9, (char) 0x00bf), new struc('ژ', (char) 0x00b7, (char) 0x00b7,
		(char) 0x00b7, (char) 0x00b7), new struc('\u06a9', (char) 0x00cf, (char) 0x00e0,
		(char) 0x008f, (char) 0x00a8), new struc('گ', (char) 0x00cf, (char) 0x00e0,
		(char) 0x008f, (char) 0x00a8), new struc('\u06cc', (char) 0x00dc, (char) 0x00e6,
		(char) 0x0095, (char) 0x00dc), new struc('\u06c0', (char) 0x00ac, (char) 0x00e4,
		(char) 0x0093, (char) 0x00d5) };

	// shows whether ch is from set 1 ( ج ح خ ه ع غ ف ق ....)
	//
	static private final boolean isFromTheSet1(char ch) {
		// Letters that join to the following letter.
		final char set1[] = { 'ج', 'ح', 'خ', 'ه', 'ع', 'غ', 'ف', 'ق', 'ث', 'ص', 'ض',
				'ط', '\u0643', 'م', 'ن', 'ت', 'ل', 'ب', '\u064a', 'س', 'ش', 'ظ', 'پ', 'چ',
				'\u06a9', 'گ', '\u06cc', 'ئ' };
		// Linear scan of a local array built on each call; hamza on ya is listed because it joins
		// forward, while plain hamza is in neither set and so never joins.
		for (int i = 0; i < set1.length; ++i) {
			if (ch == set1[i])
				return true;
		}
		return false;
	}

	// shows whether ch is from set 2 ( ا د ذ ر و )
	//
	static private final boolean isFromTheSet2(char ch) {
		// Letters that join only to the previous letter, so the letter after one of them starts a
		// new joined form.
		final char set2[] = { 'ا', 'أ', 'إ', 'آ', 'د', 'ذ', 'ر', 'ز', 'و', 'ؤ', 'ة', '\u0649', 'ژ', '\u06c0' };
		// A character in either set can attach to the letter before it, which is what Convert
		// tests for the following character.
		for (int i = 0; i < set2.length; ++i) {
			if (ch == set2[i])
				return true;
		}
		return false;
	}

	// reverses the string
	//
	static private final String MakeReverse(String text) {
		// Appends from the last index down, so "abc" becomes "cba".
		String Result = "";
		char[] Ctext = text.toCharArray();
		for (int i = text.length() - 1; i >= 0; i--) {
			Result += Ctext[i];
		}
		return Result;
	}

	// reverses the string but keeps runs of digits and '/' in their original order
	//
	static private final String ArabicReverse(String s) {
		// Any exception leaves s as it stood at that point, so a null input is returned as null.
		try {
		// The whole string is reversed first and the loop then re-reverses each number run, so "ab
		// 12/3" becomes "3/21 ba" and finally "12/3 ba".
		s = MakeReverse(s);
		String Out = "";
		char[] ch = s.toCharArray();
		int i = 0;

		while (i < s.length()) {

			// A run starts only at a digit and then also takes '/', so "/21" stays as '/' followed
			// by the run "12", giving "/12".
			if (ch[i] >= '0' && ch[i] <= '9') {
				String rev = "";
				while ((i < s.length())
						&& ((ch[i] >= '0' && ch[i] <= '9') || ch[i] == '/')) {

					rev += ch[i];
					i++;
				}
				rev = MakeReverse(rev);
				Out += rev;
			} else {

				Out += ch[i];
				i++;
			}
		}
		s = Out;
		} catch (Exception e) {
		}
		return s;
	}

	/**
	 * Returns its argument as is; no mapping from presentation forms back to base letters is done.
	 */
	static public final String ConvertBackToRealFarsi(String In) {
		return In;
	}

	/**
	 * Converts Farsi/Arabic letters to their contextual presentation-form
	 * glyphs on API levels below 11. A null input gives an empty string.
	 */
	static public final String Convert(String In) {

		// Both conditions must hold; on API 11 and later, or with the flag cleared, control falls
		// through to the final return and gives back In unchanged, including a null.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && isFarsiConversionNeeded) {
			if (In == null)
				In = "";
			else {

				String Out = In;

				// Always true inside the outer check; the loop below covers only the input's
				// length, so the appended newline is copied as is and the result ends with it.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					Out += "\n";
				}
				char[] chOut = Out.toCharArray();
				char[] chIn = In.toCharArray();

				// Each form depends only on the original neighbours in chIn, never on glyphs
				// already written to chOut.
				for (int i = 0; i < In.length(); ++i) {
					// find index of this character
					char ch = chIn[i];

					// The Arabic letter block plus the Persian letters outside it; a character in
					// this range without a table row fails the search below and is kept.
					if ((ch >= '\u0621' && ch <= '\u064a') || ch == '\u067e'
							|| ch == '\u0686' || ch == '\u0698' || ch == '\u06a9'
							|| ch == '\u06af' || ch == '\u06cc' || ch == '\u06c0') { // is a letter
						int j = 0;
						for (; j < N_DISTINCT_CHARACTERS; ++j) {

							if (arrStruc[j].character == chIn[i]) {
								break;
							}
						}

						// The next character counts as joinable when it is in either set; digits,
						// spaces, punctuation and the zero-width non-joiner break the join.
						boolean nextIsJoinable = false;
						if (i == In.length() - 1) // is last character
							nextIsJoinable = false;
						else {
							if (isFromTheSet1(chIn[i + 1])
									|| isFromTheSet2(chIn[i + 1]))
								nextIsJoinable = true;
							else
								nextIsJoinable = false;
						}

						// A set-2 predecessor does not count, since those letters never join to
						// what follows; the first character has no predecessor.
						boolean prevIsSet1 = i == 0 ? false : isFromTheSet1(chIn[i - 1]);

						// The four conditions are exclusive, so exactly one glyph is written: in
						// "بد", ba at index 0 has no predecessor and a joinable dal next, giving
						// initial 0xfe91; dal at index 1 follows set-1 ba and is last, giving
						// final 0xfeaa.
						if (j < N_DISTINCT_CHARACTERS) {
							if (prevIsSet1 && nextIsJoinable) // joined on both sides
								chOut[i] = arrStruc[j].midGlyph;
							if (prevIsSet1 && !nextIsJoinable) // joined to the previous letter only
								chOut[i] = arrStruc[j].endGlyph;
							if (!prevIsSet1 && nextIsJoinable) // joined to the next letter only
								chOut[i] = arrStruc[j].iniGlyph;
							if (!prevIsSet1 && !nextIsJoinable) // not joined
								chOut[i] = arrStruc[j].isoGlyph;
						}
						else
							chOut[i] = chIn[i]; // not in the table
					} else
						chOut[i] = chIn[i]; // not a letter
				}

				// Rebuilt from chOut, which includes the trailing newline.
				Out = "";

				for (int Count = 0; Count < chOut.length; Count++)
					Out += chOut[Count];

				// The zero-width non-joiner becomes a space; its neighbours already got unjoined
				// forms because it belongs to neither set.
				Out = Out.replace('\u200c', ' ');

				// lam-alef ligatures
				Out = Out.replace(szLamAndAlef, szLa);
				// These replacements must follow shaping, since they match shaped glyphs: "لا"
				// alone gives initial lam 0xfedf plus final alef 0xfe8e, which becomes 0xfefb; a
				// lam joined to a prior letter gives medial 0xfee0, and that pair becomes 0xfefc.
				Out = Out.replace(szLamStickAndAlef, szLaStick);

				return Out;
			}
		}
		return In;
	}

	/**
	 * reverses the order of runs of left-to-right and right-to-left characters
	 */
	private static final String reorderWords(String strIn) {
		String strOut = "";
		char arr[];
		String prevWord = "";
		// State 0 marks a right-to-left run and 1 a left-to-right one; starting at 0 lets leading
		// right-to-left text extend the first run without a switch.
		char state = 0;

		arr = strIn.toCharArray();

		for (int i = 0; i < arr.length; ++i) {
			// A change of direction prepends the finished run to strOut, so runs come out in
			// reverse order while each keeps its inner order; neutral characters such as spaces
			// join the open run, so "ab دد" gives "ددab ".
			if (charIsLTR(arr[i]) && state != 1) {
				state = 1;

				strOut = prevWord + strOut;
				prevWord = "";
				prevWord += arr[i];
			} else if (charIsRTL(arr[i]) && state != 0) {
				state = 0;

				strOut = prevWord + strOut;
				prevWord = "";
				prevWord += arr[i];
			} else {
				prevWord += arr[i];
			}
		}

		// The last open run goes in front of all earlier ones; an empty input gives an empty
		// string.
		return (prevWord + strOut);
	}

	private static boolean charIsLTR(char ch) {
		// The 'A' to 'z' range also takes in the symbols between 'Z' and 'a', and
		// Character.isDigit accepts digits of any script; since reorderWords tests this first,
		// such digits count as left-to-right.
		if ((ch <= 'z' & ch >= 'A') | Character.isDigit(ch))
			return true;
		else
			return false;
	}

	private static boolean charIsRTL(char ch) {
		// Every character from U+0621 upward counts, not only Arabic-script ones.
		if (ch >= 'ء')
			return true;
		else
			return false;
	}

	public static final Typeface GetFarsiFont(Context context) {
	    // The context is used only on the first call; later calls return the cached typeface
	    // whatever context they pass.
	    if (typeface == null) {
	        typeface = Typeface.createFromAsset(context.getAssets(),
                  "TAHOMA.TTF");
	    }
	    return typeface;
	}
}
