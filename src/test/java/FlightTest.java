/*
 * Aims within an angle range, holds fire until fuel drops, then releases it, and follows the
 * flight from scene 5 to scene 10 while sampling landing timers against the wall clock. It then
 * checks the score, the rank text that starts the result dialog, the medal image and the stored
 * best score. Finally it checks that fire leads to state 8.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.IdentityHashMap;
import java.util.Map;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class FlightTest {
	@Test
	public void boostLandingAndResult() throws Exception {
		Phone.start();
		Phone.play();
		Phone.launchAt(28000, 36000);
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> Phone.shot().state == 1, 2000);
		int fuel = Phone.intField(Phone.game, "fuel");
		Phone.waitFor(() -> Phone.intField(Phone.game, "fuel") < fuel, 2000);
		Phone.release(Phone.FIRE);
		Phone.waitFor(() -> Phone.shot().state != 1, 2000);

		// watchLandings always returns true, so it only samples, once per poll, while the scene
		// condition decides when waiting ends.
		Phone.waitFor(() -> FlightTest.watchLandings() && Phone.scene() == 5, 30000);
		Phone.waitFor(() -> FlightTest.watchLandings() && Phone.scene() == 10, 10000);
		assertTrue("a landing stayed in view", FlightTest.fastest > 0);
		// A rate under 1.5 timer ms per clock ms rules out a landing's timer advancing twice per
		// frame.
		assertTrue("a landing in view moves once a frame", FlightTest.fastest < 1.5);
		int score = Phone.intField(Phone.game, "totalScore");
		assertTrue(score > 0);
		// For example, score 4000 gives 4000 * 3 / 5000 = 2.
		int rank = score * 3 / 5000;
		String[] rankTexts = { Resources.text(80), Resources.text(81), Resources.text(82), Resources.text(83) };
		boolean goalMet = ((Boolean) Phone.get(Phone.game, "levelGoalMet")).booleanValue();
		// Without the goal, the rank index is capped at 2; with it, at 3.
		assertTrue(Dialog.text.startsWith(rankTexts[Math.min(goalMet ? rank : Math.min(rank, 2), 3)]));
		Image[] medals = (Image[]) Phone.get(Phone.game, "medalImages");
		assertSame(medals[Math.min(goalMet ? rank : Math.min(rank, 2), 3)], Phone.get(Phone.game, "medalImage"));
		int[] best = (int[]) Phone.get(Phone.game, "bestScores");
		// For example, score 4000 gives min(4, 5) = 4, plus 3 when the goal is met, making 7.
		assertEquals(Math.min(score * 5 / 5000, 5) + (goalMet ? 3 : 0), best[1]);

		Phone.tap(Phone.FIRE);
		Phone.waitFor(() -> State.get() == 8, 3000);
	}

	/**
	 * Keyed by entity identity: the timer and clock time when the landing was first seen.
	 */
	private static final Map<Entity, long[]> firstSeen = new IdentityHashMap<>();
	private static double fastest;

	/** Records how fast each landing's timer runs against the clock while it is in view. */
	private static boolean watchLandings() throws Exception {
		Entity[] landings = (Entity[]) Phone.get(Phone.game, "landings");
		long now = System.currentTimeMillis();
		for (int index = Phone.intField(Phone.game, "landingStart"); landings != null
				&& index < Phone.intField(Phone.game, "landingEnd"); index++) {
			long[] seen = FlightTest.firstSeen.computeIfAbsent(landings[index],
					landing -> new long[] { landing.timer, now });
			// Samples only after 300 ms of watching, so short intervals don't skew the rate.
			if (now - seen[1] >= 300) {
				FlightTest.fastest = Math.max(FlightTest.fastest,
						(landings[index].timer - seen[0]) / (double) (now - seen[1]));
			}
		}
		return true;
	}
}
