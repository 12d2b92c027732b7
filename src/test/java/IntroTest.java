/*
 * Boots without skipping and walks through the intro. Key 49 moves from stage 0 to paged text
 * (stage 1), and further taps turn the page and then reach the splash (stage 2), whose music
 * player must be started. The intro must end in state 4 with stage -1. The test then forces stage
 * 2 with an expired timer and no splash image, and calls stepIntro by reflection, expecting false.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.media.Player;

import org.junit.Test;

public class IntroTest {
	@Test
	public void logoTextPagesAndSplashEndInTheMainMenu() throws Exception {
		Phone.boot();
		Phone.waitFor(() -> Phone.intField(Phone.game, "stage") == 0, 5000);
		Phone.tap(49);
		Phone.waitFor(() -> Phone.intField(Phone.game, "stage") == 1, 2000);
		String[][] pages = (String[][]) Phone.get(Phone.game, "pageLines");
		assertTrue("the intro text has several pages", pages.length > 1);
		assertEquals(0, Phone.intField(Phone.game, "pageIndex"));
		Phone.tap(49);
		Phone.waitFor(() -> Phone.intField(Phone.game, "pageIndex") == 1, 2000);
		// Taps inside the condition on every poll until stage 2, however many pages the text has.
		Phone.waitFor(() -> {
			Phone.tap(49);
			return Phone.intField(Phone.game, "stage") == 2;
		}, 5000);
		Phone.waitFor(() -> Phone.get(Sound.class, "player") != null, 2000);
		assertEquals("the splash starts its music", Player.STARTED,
				((Player) Phone.get(Sound.class, "player")).getState());
		Phone.waitFor(() -> State.get() == 4, 7000);
		assertEquals(-1, Phone.intField(Phone.game, "stage"));

		Phone.set("stage", Integer.valueOf(2));
		// A timer of Integer.MAX_VALUE makes the splash time already spent.
		Phone.set("stageTimer", Integer.valueOf(Integer.MAX_VALUE));
		Phone.set("splashImage", null);
		Method step = Cannonball.class.getDeclaredMethod("stepIntro", int.class, int.class);
		step.setAccessible(true);
		assertEquals("an intro without its splash image ends", Boolean.FALSE, step.invoke(Phone.game, 0, 0));
	}
}
