/*
 * Holds shared MIDP fonts, metrics, menu labels and a key-code translation; static initialisers
 * run in textual order, so fontHeight exists before the static block uses it.
 */
import javax.microedition.lcdui.Font;

public final class UiResources {
	public static final Font smallFont = Font.getFont(0, 1, 8);
	public static final Font defaultFont = Font.getFont(0, 1, 0);
	public static final Font titleFont = Font.getFont(64, 1, 16);
	public static final int fontHeight = smallFont.getHeight();
	public static final int baseline;
	public static final int baselineOffset;
	public static final String[] menuLabels;

	/**
	 * Codes 48 to 57 give their digit value, e.g. 53 gives 5, some small codes share those
	 * results, and unlisted codes return 0 like 48.
	 */
	public static final int mapKey(int key) {
		switch (key) {
			case -1:
				return 14;
			case 1:
			case 50:
				return 2;
			case 2:
			case 56:
				return 8;
			case 3:
			case 52:
				return 4;
			case 4:
			case 54:
				return 6;
			case 5:
			case 53:
				return 5;
			case 6:
				return 12;
			case 7:
				return 13;
			case 35:
				return 11;
			case 42:
				return 10;
			case 48:
				return 0;
			case 49:
				return 1;
			case 51:
				return 3;
			case 55:
				return 7;
			case 57:
				return 9;
		}
		return 0;
	}

	static {
		smallFont.stringWidth("\u5bbd");
		baseline = smallFont.getBaselinePosition();
		// Offset from the text's vertical centre to its baseline, e.g. baseline 12, height 16
		// gives 4.
		baselineOffset = baseline - (fontHeight >> 1);
		menuLabels = new String[]{"\u521d\u5165\u6c5f\u6e56", "\u518d\u5f81\u6c99\u573a", "\u5173\u4e8e", "\u5e2e\u52a9", "\u6392\u884c\u699c", "\u5378\u7532\u5f52\u7530"};
	}
}
