import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MenuTest {
	@Test
	public void menuMovesChoosesTogglesSoundAndExits() throws Exception {
		Phone.start();
		assertArrayEquals("no Continue while no level is in progress", new String[] { a.a_7(102),
				a.a_7(103), a.a_7(104), a.a_7(106), a.a_7(107) }, Phone.menuLabels());
		Phone.tap(Phone.UP);
		Phone.waitFor(() -> Phone.intField(a_7.class, "selected") == 4, 2000);
		Phone.tap(56);
		Phone.waitFor(() -> Phone.intField(a_7.class, "selected") == 0, 2000);

		Phone.choose(104);
		Phone.waitFor(() -> i.a(3) == 1, 2000);
		assertEquals(a.a_7(105), Phone.menuLabels()[2]);
		assertNull("sound off stops the music", Phone.get(a_6.class, "player"));
		Phone.choose(105);
		Phone.waitFor(() -> i.a(3) == 0, 2000);

		Phone.choose(107);
		Phone.waitFor(Phone::destroyed, 5000);
		assertNull("the game thread ends", Phone.get(Phone.game, "thread"));
	}
}
