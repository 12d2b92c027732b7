/*
 * From a fresh start, checks that Continue is absent and that UP wraps to the last of five
 * entries. It checks that the sound entry toggles slot 3 and its label and stops the player, and
 * that Exit destroys the MIDlet and clears its thread.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MenuTest {
	@Test
	public void menuMovesChoosesTogglesSoundAndExits() throws Exception {
		Phone.start();
		assertArrayEquals("no Continue while no level is in progress", new String[] { Resources.text(102),
				Resources.text(103), Resources.text(104), Resources.text(106), Resources.text(107) }, Phone.menuLabels());
		Phone.tap(Phone.UP);
		Phone.waitFor(() -> Phone.intField(MainMenu.class, "selected") == 4, 2000);
		// 56 is KEY_NUM8, which moves down: (4 + 1) % 5 wraps back to 0.
		Phone.tap(56);
		Phone.waitFor(() -> Phone.intField(MainMenu.class, "selected") == 0, 2000);

		Phone.choose(104);
		Phone.waitFor(() -> State.slot(3) == 1, 2000);
		assertEquals(Resources.text(105), Phone.menuLabels()[2]);
		assertNull("sound off stops the music", Phone.get(Sound.class, "player"));
		Phone.choose(105);
		Phone.waitFor(() -> State.slot(3) == 0, 2000);

		Phone.choose(107);
		Phone.waitFor(Phone::destroyed, 5000);
		// destroyApp clears the thread field.
		assertNull("the game thread ends", Phone.get(Phone.game, "thread"));
	}
}
