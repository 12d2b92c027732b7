import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class FlightTest {
	@Test
	public void boostLandingAndResult() throws Exception {
		Phone.start();
		Phone.play();
		Phone.launchAt(28000, 36000);
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> Phone.gun().b == 1, 2000);
		int fuel = Phone.intField(Phone.game, "fuel");
		Phone.waitFor(() -> Phone.intField(Phone.game, "fuel") < fuel, 2000);
		Phone.release(Phone.FIRE);
		Phone.waitFor(() -> Phone.gun().b != 1, 2000);

		Phone.waitFor(() -> Phone.scene() == 5, 30000);
		Phone.waitFor(() -> Phone.scene() == 10, 10000);
		int score = Phone.intField(Phone.game, "totalScore");
		assertTrue(score > 0);
		int rank = score * 3 / 5000;
		String[] rankTexts = { a.a_7(80), a.a_7(81), a.a_7(82), a.a_7(83) };
		boolean goalMet = ((Boolean) Phone.get(Phone.game, "levelGoalMet")).booleanValue();
		assertTrue(c.a_7.startsWith(rankTexts[Math.min(goalMet ? rank : Math.min(rank, 2), 3)]));
		Image[] medals = (Image[]) Phone.get(Phone.game, "medalImages");
		assertSame(medals[Math.min(goalMet ? rank : Math.min(rank, 2), 3)], Phone.get(Phone.game, "medalImage"));
		int[] best = (int[]) Phone.get(Phone.game, "bestScores");
		assertEquals(Math.min(score * 5 / 5000, 5) + (goalMet ? 3 : 0), best[1]);

		Phone.tap(Phone.FIRE);
		Phone.waitFor(() -> i.a() == 8, 3000);
	}
}
