/*
 * Starts a new game and checks that loading finished, that slot 7 is 0, and that the level dialog
 * shows text 55 upper-cased, two line breaks and text 78. Fire then closes the dialog into aiming,
 * where the angle moves, and a launch carries the shot more than 50 px right.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {
	@Test
	public void newGameLoadsShowsTheLevelDialogAimsAndFires() throws Exception {
		Phone.start();
		Phone.newGame();
		assertTrue(Phone.intField(Phone.game, "loadTotal") > 0);
		assertTrue("the loading bar is full", Phone.intField(Phone.game, "loadProgress")
				>= Phone.intField(Phone.game, "loadTotal"));
		assertEquals(0, State.slot(7));
		assertTrue(Dialog.shown);
		// "\\n\\n" is Dialog's break marker twice, leaving an empty line between the title and the
		// text.
		assertEquals(Resources.text(55).toUpperCase() + "\\n\\n" + Resources.text(78), Dialog.text);

		Phone.tap(Phone.FIRE);
		Phone.waitFor(() -> Phone.scene() == 1, 2000);
		int angle = Phone.intField(Phone.game, "angle");
		Phone.waitFor(() -> Phone.intField(Phone.game, "angle") != angle, 2000);

		Phone.launchAt(16000, 48000);
		int x = Phone.shot().x();
		Phone.waitFor(() -> Phone.shot().x() > x + 50, 2000);
	}
}
