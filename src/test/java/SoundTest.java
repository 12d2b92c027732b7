/*
 * Checks that a new game with sound on picks music id 83 and gets a started Player, and that
 * leaving the game to state 8 releases it. After menu entry 104 sets slot 3 to 1, a new game
 * leaves no player at all.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest {
	@Test
	public void levelMusicPlaysWithSoundOnAndNothingWithSoundOff() throws Exception {
		Phone.start();
		Phone.newGame();
		assertEquals(83, Phone.intField(Phone.game, "musicId"));
		Phone.waitFor(() -> Phone.get(Sound.class, "player") != null, 2000);
		assertEquals(Player.STARTED, ((Player) Phone.get(Sound.class, "player")).getState());
		Phone.tap(Phone.RIGHT_SOFT);
		Phone.waitFor(() -> State.get() == 8, 2000);
		assertNull("leaving the game stops the music", Phone.get(Sound.class, "player"));

		Phone.toMenu();
		Phone.choose(104);
		Phone.waitFor(() -> State.slot(3) == 1, 2000);
		Phone.newGame();
		// There is nothing to wait for when no player should start, so a fixed pause gives one
		// time to appear before checking it stayed null.
		Thread.sleep(300);
		assertNull("sound off is silent", Phone.get(Sound.class, "player"));
	}
}
