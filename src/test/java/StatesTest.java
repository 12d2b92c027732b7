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
			i.b_2(rows[row][0]);
			i.b(7, rows[row][1]);
			a_7.b(rows[row][2]);
			assertEquals("row " + row, rows[row][3], i.a());
			assertEquals("row " + row, rows[row][4], i.a(7));
		}
	}

	@Test
	public void objectsMoveByVelocityAndAccelerationWithoutOverflow() {
		e shot = new e(1);
		shot.a(10, 100);
		shot.f = 2000000;
		shot.i = -700;
		shot.a(1000);
		assertEquals(1000, shot.c);
		assertEquals(-700000, shot.g);
		assertEquals(963, shot.c());
		assertEquals(-234, shot.d());
		shot.a(3000);
		assertEquals(3824, shot.a());
	}
}
