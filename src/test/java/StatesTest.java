/*
 * Table-tests MainMenu.handBack over combinations of state and level slot 7, and checks Entity
 * motion with values whose products exceed int range.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StatesTest {
	@Test
	public void theWayBackFromTheGameFollowsTheStateAndTheLevelSlot() {
		// state before, slot 7 before, kind, state after, slot 7 after
		int[][] rows = { { 5, 1, 1, 7, 1 }, { 6, 1, 1, 7, 1 }, { 8, 1, 1, 9, 4 }, { 9, 0, 1, 8, 1 },
				{ 10, 1, 1, 8, 1 }, { 7, 1, 2, 4, 1 }, { 9, 0, 2, 4, 0 }, { 9, 1, 2, 6, 1 },
				{ 10, 1, 2, 6, 1 }, { 5, 1, 2, 5, 1 }, { 7, 1, 1, 7, 1 } };
		for (int row = 0; row < rows.length; row++) {
			// Each row sets both state and slot 7 first, so no row depends on the result of the
			// one before.
			State.set(rows[row][0]);
			State.setSlot(7, rows[row][1]);
			MainMenu.handBack(rows[row][2]);
			assertEquals("row " + row, rows[row][3], State.get());
			assertEquals("row " + row, rows[row][4], State.slot(7));
		}
	}

	@Test
	public void objectsMoveByVelocityAndAccelerationWithoutOverflow() {
		Entity shot = new Entity(1);
		shot.setPosition(10, 100);
		shot.velX = 2000000;
		shot.accY = -700;
		shot.update(1000);
		assertEquals(1000, shot.timer);
		// Velocity gains acceleration times elapsed time: -700 × 1000 = -700000.
		assertEquals(-700000, shot.velY);
		assertEquals(963, shot.x());
		assertEquals(-234, shot.y());
		// 2000000 × 3000 is 6,000,000,000, beyond int range, so this step only passes if update
		// avoids wrapping; x advances about three times the first step's 953.
		shot.update(3000);
		assertEquals(3824, shot.x());
	}
}
