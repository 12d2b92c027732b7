/*
 * Checks the two warning dialogs during flight, starting each test from the menu and a new play.
 * Rapid FIRE taps bring scene 11 with text 90 and a one-second lockout, after which a tap resumes
 * flight. FIRE held after the launch at 61000, 64512 brings scene 11 with text 91.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class WarningTest {
	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
	}

	@Before
	public void fromTheMenu() throws Exception {
		Phone.toMenu();
		Phone.play();
	}

	@Test
	public void threeTapsWithinASecondWarnIgnoreFireForASecondThenFlightGoesOn() throws Exception {
		Phone.launchAt(12000, 24000);
		long first = System.currentTimeMillis();
		// The condition taps FIRE on every poll, so taps repeat until the warning scene appears.
		Phone.waitFor(() -> {
			Phone.tap(Phone.FIRE);
			return Phone.scene() == 11;
		}, 3000);
		// The warning must appear within a second of the first tap.
		assertTrue(System.currentTimeMillis() - first < 1000);
		assertEquals(Resources.text(90), Dialog.text);
		Phone.tap(Phone.FIRE);
		Thread.sleep(200);
		assertEquals("presses are ignored for a second", 11, Phone.scene());
		Thread.sleep(1000);
		// After the lockout a single tap closes the warning and flight goes on in scene 3 or 4.
		Phone.tap(Phone.FIRE);
		Phone.waitFor(() -> Phone.scene() == 3 || Phone.scene() == 4, 2000);
	}

	@Test
	public void boostHeldWhileTooSteepWarns() throws Exception {
		Phone.launchAt(61000, 64512);
		// FIRE is pressed without release, so it stays held until the warning shows.
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> Phone.scene() == 11, 3000);
		Phone.release(Phone.FIRE);
		assertEquals(Resources.text(91), Dialog.text);
	}
}
