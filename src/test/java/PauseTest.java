/*
 * Leaves a level three ways: the left soft key over the level dialog, the left soft key while
 * aiming, and hiding the canvas behind another screen. Each way must land in the menu with
 * Continue first, and Continue must return to state 9 with the scene as it was left. The first
 * pause must also stop the music and keep the dialog text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class PauseTest {
	@Test
	public void pauseAndHidingGoToTheMenuAndContinueResumes() throws Exception {
		Phone.start();
		Phone.newGame();
		String dialog = Dialog.text;
		Phone.tap(Phone.LEFT_SOFT);
		Phone.waitFor(() -> State.get() == 4, 2000);
		assertEquals(Resources.text(100), Phone.menuLabels()[0]);
		assertNull("the music stops", Phone.get(Sound.class, "player"));
		Phone.choose(100);
		Phone.waitFor(() -> State.get() == 9, 2000);
		assertEquals("the level dialog is reopened", 9, Phone.scene());
		assertTrue(Dialog.shown);
		assertEquals(dialog, Dialog.text);

		Phone.tap(Phone.FIRE);
		Phone.waitFor(() -> Phone.scene() == 1, 2000);
		Phone.tap(Phone.LEFT_SOFT);
		Phone.waitFor(() -> State.get() == 4, 2000);
		assertEquals("a second pause keeps the level", Resources.text(100), Phone.menuLabels()[0]);
		Phone.choose(100);
		Phone.waitFor(() -> State.get() == 9, 2000);
		assertEquals(1, Phone.scene());

		Display display = Display.getDisplay(Phone.game);
		Displayable canvas = display.getCurrent();
		// Showing a Form hides the canvas, and its hideNotify requests a pause while in state 9.
		display.setCurrent(new Form("call"));
		Phone.waitFor(() -> State.get() == 4, 2000);
		// The canvas is shown again before choosing, so the menu keys reach it.
		display.setCurrent(canvas);
		Phone.choose(100);
		Phone.waitFor(() -> State.get() == 9, 2000);
		assertEquals(1, Phone.scene());
	}
}
