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
	private static final Font SMALL = Font.getFont(0, 0, 8);

	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
	}

	@Test
	public void textBreaksAtSpacesAndBackslashNWithinTheWidthAndInPages() {
		String text = "Aim the cannon and fire yourself as far as you can.\\n\\nHold FIRE.";
		String[] lines = c.a(text, 80, RulesTest.SMALL);
		assertTrue(lines.length > 3);
		for (int index = 0; index < lines.length; index++) {
			assertTrue(lines[index], RulesTest.SMALL.stringWidth(lines[index]) <= 80);
			assertFalse(lines[index].contains("\\"));
		}
		assertEquals("", lines[lines.length - 2]);
		assertEquals("Hold FIRE.", lines[lines.length - 1]);
		String[][] pages = c.a(text, 2, 80, RulesTest.SMALL);
		assertEquals((lines.length + 1) / 2, pages.length);
		assertArrayEquals(new String[] { lines[2], lines[3] }, pages[1]);
	}

	@Test
	public void dialogTurnsPagesWithinItsTextAndCloses() throws Exception {
		c.a(10, 20, 156, 40, 255, 1, null);
		c.a(a.a_7(68));
		assertTrue(c.a_4);
		c.a(-1);
		assertEquals(0, Phone.intField(c.class, "page"));
		assertFalse(c.a_3());
		c.a(1);
		assertEquals(1, Phone.intField(c.class, "page"));
		c.a(100);
		assertTrue(c.a_3());
		c.a();
		assertFalse(c.a_4);
	}

	@Test
	public void resourcesMaskTheTopBitAndAnswerNullForNoneOrAbsent() throws Exception {
		assertNull(a.a_4(-1));
		assertNull(a.a_4(51));
		assertNotNull(a.a_4(-2147483594));
		assertEquals(3, a.a_3(-2147483562).read());
		assertTrue(a.a_7(68).contains("\\n"));
		assertEquals("OK", a.a_7(13));
	}

	@Test
	public void resultRanksUnlocksAndPlaysTheGoalMusic() throws Exception {
		Method load = Cannonball.class.getDeclaredMethod("loadResources");
		load.setAccessible(true);
		load.invoke(Phone.game);
		Image[] medals = (Image[]) Phone.get(Phone.game, "medalImages");

		RulesTest.finish(7000, true);
		assertEquals(a.a_7(83) + "\\n" + a.a_7(84) + "\\n" + a.a_7(85), c.a_7);
		assertSame("the medal stays within the four images", medals[3], Phone.get(Phone.game, "medalImage"));
		assertEquals(2, Phone.intField(Phone.game, "unlockedLevels"));
		assertEquals(5 + 3, ((int[]) Phone.get(Phone.game, "bestScores"))[1]);
		assertNotNull("the goal music plays", Phone.get(a_6.class, "player"));

		RulesTest.finish(4000, false);
		assertEquals("without the goal the rank stops at 2", a.a_7(82) + "\\n" + a.a_7(86), c.a_7);
		assertEquals(2, Phone.intField(Phone.game, "unlockedLevels"));
		assertEquals("only the best result is kept", 8, ((int[]) Phone.get(Phone.game, "bestScores"))[1]);
		assertNull(Phone.get(a_6.class, "player"));
	}

	private static void finish(int score, boolean goalMet) throws Exception {
		Phone.set("levelIndex", Integer.valueOf(1));
		Phone.set("totalScore", Integer.valueOf(score));
		Phone.set("levelGoalMet", Boolean.valueOf(goalMet));
		Method finish = Cannonball.class.getDeclaredMethod("finishLevel");
		finish.setAccessible(true);
		finish.invoke(Phone.game);
	}
}
