/*
 * Checks rules that can be called directly rather than through key presses: wrapping and paging of
 * dialog text, page turning, resource lookup, and what finishing a level produces. Phone.start
 * runs once for the class. The finish test sets fields with Phone.set and calls the private
 * loadResources and finishLevel by reflection, so it relies on Phone.game existing.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class RulesTest {
	/**
	 * One plain small system font is used both to wrap and to measure, so the width checks agree
	 * with the measurements wrap made.
	 */
	private static final Font SMALL = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
	}

	@Test
	public void textBreaksAtSpacesAndBackslashNWithinTheWidthAndInPages() {
		// In Java source "\\n" is a backslash followed by n, not a newline; wrap breaks on that
		// two-character marker, and two markers in a row give an empty line, which is why the
		// second-to-last line is "".
		String text = "Aim the cannon and fire yourself as far as you can.\\n\\nHold FIRE.";
		String[] lines = Dialog.wrap(text, 80, RulesTest.SMALL);
		assertTrue(lines.length > 3);
		for (int index = 0; index < lines.length; index++) {
			assertTrue(lines[index], RulesTest.SMALL.stringWidth(lines[index]) <= 80);
			assertFalse(lines[index].contains("\\"));
		}
		assertEquals("", lines[lines.length - 2]);
		assertEquals("Hold FIRE.", lines[lines.length - 1]);
		String[][] pages = Dialog.paginate(text, 2, 80, RulesTest.SMALL);
		// With two lines per page the count rounds up: 5 lines give (5 + 1) / 2 = 3 pages, the
		// last holding one line.
		assertEquals((lines.length + 1) / 2, pages.length);
		assertArrayEquals(new String[] { lines[2], lines[3] }, pages[1]);
	}

	@Test
	public void dialogTurnsPagesWithinItsTextAndCloses() throws Exception {
		Dialog.open(10, 20, 156, 40, 255, 1, null);
		Dialog.setText(Resources.text(68));
		assertTrue(Dialog.shown);
		// Turning back from page 0 stays at 0 and turning forward by 100 lands on the last page,
		// so turnPage clamps at both ends.
		Dialog.turnPage(-1);
		assertEquals(0, Phone.intField(Dialog.class, "page"));
		assertFalse(Dialog.onLastPage());
		Dialog.turnPage(1);
		assertEquals(1, Phone.intField(Dialog.class, "page"));
		Dialog.turnPage(100);
		assertTrue(Dialog.onLastPage());
		Dialog.close();
		assertFalse(Dialog.shown);
	}

	@Test
	public void resourcesMaskTheTopBitAndAnswerNullForNoneOrAbsent() throws Exception {
		assertNull(Resources.image(-1));
		assertNull(Resources.image(51));
		// Clearing the top bit of -2147483594 leaves 54, an image that exists, unlike 51 above.
		assertNotNull(Resources.image(-2147483594));
		assertEquals(3, Resources.data(-2147483562).read());
		// Text 68 keeps the marker as two characters; conversion happens only in wrap.
		assertTrue(Resources.text(68).contains("\\n"));
		assertEquals("OK", Resources.text(13));
	}

	@Test
	public void resultRanksUnlocksAndPlaysTheGoalMusic() throws Exception {
		// loadResources runs first so medalImages is filled before finishLevel picks a medal from
		// it.
		Method load = Cannonball.class.getDeclaredMethod("loadResources");
		load.setAccessible(true);
		load.invoke(Phone.game);
		Image[] medals = (Image[]) Phone.get(Phone.game, "medalImages");

		RulesTest.finish(7000, true);
		assertEquals(Resources.text(83) + "\\n" + Resources.text(84) + "\\n" + Resources.text(85), Dialog.text);
		// The top rank maps to index 3, the last of the four medal images.
		assertSame("the medal stays within the four images", medals[3], Phone.get(Phone.game, "medalImage"));
		assertEquals(2, Phone.intField(Phone.game, "unlockedLevels"));
		// The stored best for level 1 is 8 after this run; the lower run below must leave it
		// unchanged.
		assertEquals(5 + 3, ((int[]) Phone.get(Phone.game, "bestScores"))[1]);
		assertNotNull("the goal music plays", Phone.get(Sound.class, "player"));

		RulesTest.finish(4000, false);
		assertEquals("without the goal the rank stops at 2", Resources.text(82) + "\\n" + Resources.text(86), Dialog.text);
		assertEquals(2, Phone.intField(Phone.game, "unlockedLevels"));
		assertEquals("only the best result is kept", 8, ((int[]) Phone.get(Phone.game, "bestScores"))[1]);
		assertNull(Phone.get(Sound.class, "player"));
	}

	/**
	 * Each call overwrites the level, score and goal inputs but not the unlocks, best scores or
	 * player left by earlier calls.
	 */
	private static void finish(int score, boolean goalMet) throws Exception {
		Phone.set("levelIndex", Integer.valueOf(1));
		Phone.set("totalScore", Integer.valueOf(score));
		Phone.set("levelGoalMet", Boolean.valueOf(goalMet));
		Method finish = Cannonball.class.getDeclaredMethod("finishLevel");
		finish.setAccessible(true);
		finish.invoke(Phone.game);
	}
}
