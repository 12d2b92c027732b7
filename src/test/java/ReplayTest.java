/*
 * Drives the running game through quitting mid-play, the screen that follows, the replay started
 * from it and the way back, checking the wrapped text and soft-key labels on that screen. It also
 * checks that nothing thrown from GameScreen.paint reaches standard error along the way.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Font;

import org.junit.Test;

public class ReplayTest {
	@Test
	public void quitShowsTheReplayScreenWithReplayAndMenu() throws Exception {
		// MicroEmulator prints what paint throws and goes on: the console must show none of it.
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		// Standard error is redirected before Phone.start, so anything printed during the whole
		// run lands in the buffer checked at the end; autoflush makes each printed line visible at
		// once.
		System.setErr(new PrintStream(console, true));
		Phone.start();
		Phone.play();
		Phone.tap(Phone.RIGHT_SOFT);
		Phone.waitFor(() -> State.get() == 8 && Phone.scene() == 7, 2000);
		// The expected lines come from the same wrap call, with screen width less 10 and the
		// game's current font, so the test follows whatever wrap produces instead of fixed
		// strings.
		assertArrayEquals(Dialog.wrap(Resources.text(101), Screen.WIDTH - 10, (Font) Phone.get(Phone.game, "fontCurrent")),
				(String[]) Phone.get(Phone.game, "menuLines"));
		assertEquals(Resources.text(96), SoftKeys.commandFor(Phone.LEFT_SOFT).getLabel());
		assertEquals(Resources.text(31), SoftKeys.commandFor(Phone.RIGHT_SOFT).getLabel());

		Phone.tap(Phone.LEFT_SOFT);
		// This wait is longer than the others because reaching state 9 and scene 9 takes more time
		// than the plain state changes.
		Phone.waitFor(() -> State.get() == 9 && Phone.scene() == 9, 10000);
		Phone.tap(Phone.RIGHT_SOFT);
		Phone.waitFor(() -> State.get() == 8, 2000);
		Phone.tap(Phone.RIGHT_SOFT);
		Phone.waitFor(() -> State.get() == 4, 2000);
		// The pause lets paint run after state 4 is reached, so an exception thrown there is
		// printed before the console is checked.
		Thread.sleep(200);
		assertFalse(console.toString(), console.toString().contains("GameScreen.paint"));
	}
}
