import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
		Phone.waitFor(() -> {
			Phone.tap(49);
			return Phone.intField(Phone.game, "stage") == 2;
		}, 5000);
		Phone.waitFor(() -> Phone.get(a_6.class, "player") != null, 2000);
		assertEquals("the splash starts its music", Player.STARTED,
				((Player) Phone.get(a_6.class, "player")).getState());
		Phone.waitFor(() -> i.a() == 4, 7000);
		assertEquals(-1, Phone.intField(Phone.game, "stage"));
	}
}
