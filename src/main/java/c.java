import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text wrapping and the paged dialog. A backslash followed by n in a text breaks the line. The
 * dialog keeps its box in a_5, b_2 (x, y), c, d (width, height), e (grey of the box), f (frame
 * in px) and a_6 (font), its text in a_7, and a_4 while it is open. Inside this class the field
 * c hides the class name, so its members are not qualified.
 */
public class c {
	public static boolean a_4;
	public static int a_5, b_2, c, d, e, f;
	public static Font a_6;
	public static String a_7;
	private static final int MARGIN = 4;
	private static String[][] pages;
	private static int page;

	public static String[] a(String text, int width, Font font) {
		Vector lines = new Vector();
		int start = 0;
		while (start <= text.length()) {
			int end = text.indexOf("\\n", start);
			if (end < 0) {
				end = text.length();
			}
			wrapParagraph(text.substring(start, end), width, font, lines);
			start = end + 2;
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	private static void wrapParagraph(String paragraph, int width, Font font, Vector lines) {
		String line = "";
		int pos = 0;
		while (pos < paragraph.length()) {
			int space = paragraph.indexOf(' ', pos);
			if (space < 0) {
				space = paragraph.length();
			}
			String word = paragraph.substring(pos, space);
			String joined = line.length() == 0 ? word : line + " " + word;
			if (line.length() == 0 || font.stringWidth(joined) <= width) {
				line = joined;
			} else {
				lines.addElement(line);
				line = word;
			}
			pos = space + 1;
		}
		lines.addElement(line);
	}

	public static String[][] a(String text, int lines, int width, Font font) {
		String[] all = a(text, width, font);
		int perPage = Math.max(1, lines);
		String[][] result = new String[(all.length + perPage - 1) / perPage][];
		for (int index = 0; index < result.length; index++) {
			result[index] = new String[Math.min(perPage, all.length - index * perPage)];
			System.arraycopy(all, index * perPage, result[index], 0, result[index].length);
		}
		return result;
	}

	public static void a(int x, int y, int width, int height, int fill, int frame, Font font) {
		a_5 = x;
		b_2 = y;
		c = width;
		d = height;
		e = fill;
		f = frame;
		a_6 = font;
		a_4 = true;
	}

	public static void a(String text) {
		a_7 = text;
		pages = a(text, (d - 2 * f - 2 * MARGIN) / dialogFont().getHeight(),
				c - 2 * f - 2 * MARGIN, dialogFont());
		page = 0;
	}

	private static Font dialogFont() {
		return a_6 != null ? a_6 : Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

	public static void a(int delta) {
		if (pages == null) {
			return;
		}
		page = Math.max(0, Math.min(pages.length - 1, page + delta));
	}

	public static boolean a_3() {
		return page >= pages.length - 1;
	}

	public static void a() {
		a_4 = false;
	}

	public static void a(Graphics graphics) {
		if (!a_4) {
			return;
		}
		graphics.setColor(0);
		graphics.fillRect(a_5, b_2, c, d);
		graphics.setColor(e, e, e);
		graphics.fillRect(a_5 + f, b_2 + f, c - 2 * f, d - 2 * f);
		graphics.setColor(0);
		graphics.setFont(dialogFont());
		int y = b_2 + f + MARGIN;
		for (int line = 0; line < pages[page].length; line++) {
			graphics.drawString(pages[page][line], a_5 + c / 2, y, Graphics.TOP | Graphics.HCENTER);
			y += dialogFont().getHeight();
		}
	}
}
