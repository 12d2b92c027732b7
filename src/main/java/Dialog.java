/*
 * Breaks text into lines that fit a pixel width, groups them into pages, and draws one page at a
 * time in a framed box held in static fields. Callers open the box first, which stores its
 * geometry and font. They then set the text, which wraps and paginates it to the inner size left
 * after the frame and margin on each side. turnPage moves between pages, and paint draws the
 * current page centred, one font height per line. setText must follow open because it reads
 * height, width and frame, and paint reads the pages that setText builds.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text wrapping and the paged dialog. A backslash followed by n in a text breaks the line. The
 * dialog keeps its box in x, y, width, height, grey (of the box), frame (in px) and font, its
 * text in text, and shown while it is open.
 */
public class Dialog {
	public static boolean shown;
	public static int x, y, width, height, grey, frame;
	public static Font font;
	public static String text;
	private static final int MARGIN = 4;
	private static String[][] pages;
	private static int page;

	public static String[] wrap(String text, int width, Font font) {
		Vector lines = new Vector();
		int start = 0;
		// Using <= lets a text that ends with the marker give a final empty line. After the last
		// paragraph, start is length + 2, which ends the loop. For example, "a\\nb" (4 chars)
		// gives "a", then start 3 gives "b", then start 6 stops. Empty text gives one empty line.
		while (start <= text.length()) {
			int end = text.indexOf("\\n", start);
			if (end < 0) {
				end = text.length();
			}
			Dialog.wrapParagraph(text.substring(start, end), width, font, lines);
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
			// A word always goes onto an empty line even when it is wider than width, so an
			// overlong word becomes a line of its own instead of stalling the loop.
			if (line.length() == 0 || font.stringWidth(joined) <= width) {
				line = joined;
			} else {
				lines.addElement(line);
				line = word;
			}
			// Two spaces in a row give an empty word, which still adds one more space to the line
			// being built.
			pos = space + 1;
		}
		// The last line is added unconditionally, so an empty paragraph still takes one line.
		lines.addElement(line);
	}

	public static String[][] paginate(String text, int lines, int width, Font font) {
		String[] all = Dialog.wrap(text, width, font);
		// Clamping to at least 1 keeps a zero or negative line count from dividing by zero below.
		int perPage = Math.max(1, lines);
		// Ceiling division: 7 lines at 3 per page give 3 pages, holding 3, 3 and 1 lines.
		String[][] result = new String[(all.length + perPage - 1) / perPage][];
		for (int index = 0; index < result.length; index++) {
			result[index] = new String[Math.min(perPage, all.length - index * perPage)];
			System.arraycopy(all, index * perPage, result[index], 0, result[index].length);
		}
		return result;
	}

	public static void open(int x, int y, int width, int height, int grey, int frame, Font font) {
		Dialog.x = x;
		Dialog.y = y;
		Dialog.width = width;
		Dialog.height = height;
		Dialog.grey = grey;
		Dialog.frame = frame;
		Dialog.font = font;
		Dialog.shown = true;
	}

	public static void setText(String text) {
		Dialog.text = text;
		// Lines per page is the inner height less frame and margin on both sides, divided by the
		// font height. For example, height 100, frame 2, margin 4 and a 14 px font give 88 / 14 =
		// 6 lines.
		Dialog.pages = Dialog.paginate(text, (Dialog.height - 2 * Dialog.frame - 2 * Dialog.MARGIN)
				/ Dialog.dialogFont().getHeight(), Dialog.width - 2 * Dialog.frame - 2 * Dialog.MARGIN,
				Dialog.dialogFont());
		Dialog.page = 0;
	}

	private static Font dialogFont() {
		return Dialog.font != null ? Dialog.font : Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

	public static void turnPage(int delta) {
		if (Dialog.pages == null) {
			return;
		}
		// Clamps the page to 0..pages.length-1, so turning past either end stays on the first or
		// last page.
		Dialog.page = Math.max(0, Math.min(Dialog.pages.length - 1, Dialog.page + delta));
	}

	public static boolean onLastPage() {
		return Dialog.page >= Dialog.pages.length - 1;
	}

	public static void close() {
		Dialog.shown = false;
	}

	public static void paint(Graphics graphics) {
		if (!Dialog.shown) {
			return;
		}
		graphics.setColor(0);
		graphics.fillRect(Dialog.x, Dialog.y, Dialog.width, Dialog.height);
		graphics.setColor(Dialog.grey, Dialog.grey, Dialog.grey);
		graphics.fillRect(Dialog.x + Dialog.frame, Dialog.y + Dialog.frame, Dialog.width - 2 * Dialog.frame,
				Dialog.height - 2 * Dialog.frame);
		graphics.setColor(0);
		graphics.setFont(Dialog.dialogFont());
		int lineY = Dialog.y + Dialog.frame + Dialog.MARGIN;
		for (int line = 0; line < Dialog.pages[Dialog.page].length; line++) {
			graphics.drawString(Dialog.pages[Dialog.page][line], Dialog.x + Dialog.width / 2, lineY,
					Graphics.TOP | Graphics.HCENTER);
			lineY += Dialog.dialogFont().getHeight();
		}
	}
}
