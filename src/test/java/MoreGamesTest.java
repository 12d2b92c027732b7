/*
 * Chooses More games and checks that state 5, scene 7 holds text 99 wrapped to the screen width
 * less 10 in the current font. The left soft key must return to the menu and print the download
 * link to standard output, and the right soft key must also return to the menu.
 */
import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Font;

import org.junit.Test;

public class MoreGamesTest {
	@Test
	public void continueAsksForTheDownloadPageAndMenuGoesBack() throws Exception {
		Phone.start();
		Phone.choose(106);
		Phone.waitFor(() -> State.get() == 5 && Phone.scene() == 7, 2000);
		assertArrayEquals(Dialog.wrap(Resources.text(99), Screen.WIDTH - 10, (Font) Phone.get(Phone.game, "fontCurrent")),
				(String[]) Phone.get(Phone.game, "menuLines"));
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// Standard output is captured only for the left soft key, and finally restores it even on
		// a timeout.
		System.setOut(new PrintStream(log, true));
		try {
			Phone.tap(Phone.LEFT_SOFT);
			Phone.waitFor(() -> State.get() == 4, 2000);
			Phone.waitFor(() -> log.toString().contains("http://downloads.example/test/index.wml"), 2000);
		} finally {
			System.setOut(out);
		}

		Phone.choose(106);
		Phone.waitFor(() -> State.get() == 5, 2000);
		Phone.tap(Phone.RIGHT_SOFT);
		Phone.waitFor(() -> State.get() == 4, 2000);
	}
}
