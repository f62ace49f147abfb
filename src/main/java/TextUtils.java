/*
 * Splits text on a separator and wraps text into lines that fit pixel widths measured with a Font;
 * the first line may have a different width from the rest. wrapText breaks on newlines and hands
 * lines that are too wide to wrapLine. wrapLine breaks at the last space or tab seen, or mid-word
 * when none was seen.
 */
import javax.microedition.lcdui.Font;

public final class TextUtils {

	/**
	 * Empty pieces are kept: 'a,,b,' on ',' gives a, empty, b, empty. With no separator the input
	 * is returned as the only element.
	 */
	public static String[] split(String str, char separator) {
		char[] ca = str.toCharArray();

		CommandList vc = null;
		int ss = 0;

		for (int i = 0; i < ca.length; ++i) {
			char c = ca[i];
			if (c != separator) continue;
			if (vc == null) vc = new CommandList();
			vc.add(new String(ca, ss, i - ss));
			ss = i + 1;
		}

		if (vc == null) return new String[]{str};

		vc.add(new String(ca, ss, ca.length - ss));

		return (String[]) vc.toArray(new String[vc.size()]);
	}


	/**
	 * w1 is the first line's width and w2 the width of every later line; a width of zero or less
	 * returns the text unwrapped. After each newline-separated piece w1 becomes w2, and a trailing
	 * newline adds a final empty line, e.g. 'ab' plus newline gives 'ab' and ''.
	 */
	public static String[] wrapText(String s, Font font, int w1, int w2) {
		if (w1 <= 0 || w2 <= 0) return new String[]{s};

		boolean nl = s.indexOf('\n') != -1;
		int textWidth = font.stringWidth(s);
		if (textWidth <= w1 && !nl) return new String[]{s};

		CommandList vc = new CommandList();
		if (!nl) {
			wrapLine(s, font, textWidth, w1, w2, vc);
		} else {

			char[] ca = s.toCharArray();
			int ss = 0;
			int i = 0;
			char c = ' ';
			for (; i < ca.length; ++i) {
				c = ca[i];
				if (! (c == '\n' || i == ca.length - 1)) {
					continue;
				}
				String ln;
				if (i == ca.length - 1 && c != '\n') ln = new String(ca, ss, i + 1 - ss);
				else ln = new String(ca, ss, i - ss);

				int tw = font.stringWidth(ln);

				if (tw <= w1) {
					vc.add(ln);
				} else {
					wrapLine(ln, font, tw, w1, w2, vc);
				}

				ss = i + 1;
				w1 = w2;
			}
			if (c == '\n') vc.add("");
		}

		return (String[]) vc.toArray(new String[vc.size()]);
	}



	/**
	 * Appends the lines to ret. Example with 10-pixel characters and max 50: in 'aaa bbb' the
	 * width reaches 50 at the first b, so 'aaa' is emitted and the space dropped. The width
	 * restarts at 10 for that b, leaving 'bbb' as the last line.
	 */
	public static void wrapLine(String s, Font font, int width, int w1, int w2, CommandList ret) {
		char[] ca = s.toCharArray();
		int ss = 0;
		int space = -1;
		int spaceW = 0;
		int w = 0;
		int max = w1;

		for (int i = 0; i < ca.length; ++i) {
			char c = ca[i];
			w += font.charWidth(c);

			if (c == '\n') {
				ret.add(new String(ca, ss, i - ss));
				space = -1;
				ss = i + 1;
				w = 0;
				max = w2;
				i = ss;
				continue;
			}

			if (w >= max && i > 0) {
				if (space == -1) {
					ret.add(new String(ca, ss, --i - ss));
					ss = i;
					w = 0;
				} else {
					w -= spaceW;
					ret.add(new String(ca, ss, space - ss));
					ss = space + 1;
					space = -1;
				}
				max = w2;
				continue;
			}

			if (c == ' ' || c == '\t') {
				space = i;
				spaceW = w;
			}
		}

		ret.add(new String(ca, ss, ca.length - ss));
	}

	/**
	 * Finds the last start of sub by repeating indexOf from one past each match, so overlapping
	 * matches count: 'aaa' and 'aa' give 1, and no match gives -1.
	 */
	public static int lastIndexOf(String str, String sub) {
		int i = -1;
		for (int pos = str.indexOf(sub); pos != -1; pos = str.indexOf(sub, i + 1)) {
			i = pos;
		}

		return i;
	}
}
