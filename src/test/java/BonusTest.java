/*
 * Chooses the bonus level and checks that it reaches state 10 and scene 3 with scripted obstacle
 * and landing types at fixed indices. As travel grows, certain entities must go inactive and the
 * script must reach a 0 entry. Finally the MIDlet must be destroyed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class BonusTest {
	@Test
	public void bonusLevelFliesItsScriptAndEndsTheMidlet() throws Exception {
		Phone.start();
		Phone.choose(103);
		Phone.waitFor(() -> State.get() == 10 && Phone.scene() == 3, 10000);
		Entity[] obstacles = (Entity[]) Phone.get(Phone.game, "obstacles");
		Entity[] landings = (Entity[]) Phone.get(Phone.game, "landings");
		// Pairs of obstacle index and expected type.
		int[][] scripted = { { 13, 13 }, { 16, 12 }, { 19, 16 }, { 23, 11 } };
		for (int index = 0; index < scripted.length; index++) {
			assertEquals(scripted[index][1], obstacles[scripted[index][0]].type);
		}
		assertEquals(25, landings[2].type);
		assertEquals(26, landings[5].type);
		assertEquals(26, landings[6].type);

		Phone.waitFor(() -> Phone.intField(Phone.game, "travel") > 2000, 5000);
		assertFalse("op 12 knocked the ball away", obstacles[16].active);
		Phone.waitFor(() -> Phone.intField(Phone.game, "travel") > 6300, 10000);
		assertFalse("op 5 pushed the pillar", landings[2].active);
		assertFalse("op 4 pushed the flag", landings[6].active);
		// Past travel 6300, the script entry at scriptPos must be 0.
		assertEquals(0, ((int[]) Phone.get(Phone.game, "script"))[Phone.intField(Phone.game, "scriptPos")]);
		Phone.waitFor(Phone::destroyed, 10000);
	}
}
