import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: runs Cannonball in MicroEmulator's headless phone, in this JVM (one per test
 * class), and presses its keys as a player would.
 */
public class Phone {
	static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	static Cannonball game;

	interface Condition {
		boolean holds() throws Exception;
	}

	/** Starts the MIDlet and waits for the main menu, skipping the intro's pages with keys. */
	static Cannonball start() throws Exception {
		Phone.boot();
		Phone.waitFor(() -> {
			if (Phone.intField(Phone.game, "stage") == 1) {
				Phone.tap(Phone.FIRE);
			}
			return State.get() == 4;
		}, 20000);
		return Phone.game;
	}

	static void boot() {
		Headless.main(new String[] { "--appclassloader", "system", "Cannonball" });
		Phone.game = (Cannonball) MIDletBridge.getCurrentMIDlet();
	}

	static int intField(Object target, String name) throws Exception {
		return ((Integer) Phone.get(target, name)).intValue();
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(Phone.game).getDisplayAccess();
	}

	static void press(int keyCode) {
		Phone.display().keyPressed(keyCode);
	}

	static void release(int keyCode) {
		Phone.display().keyReleased(keyCode);
	}

	static void tap(int keyCode) throws InterruptedException {
		Phone.press(keyCode);
		Phone.release(keyCode);
		Thread.sleep(100);
	}

	static void waitFor(Condition condition, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}

	static Object get(Object target, String name) throws Exception {
		Class type = target instanceof Class ? (Class) target : target.getClass();
		while (true) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(target instanceof Class ? null : target);
			} catch (NoSuchFieldException notHere) {
				type = type.getSuperclass();
			}
		}
	}

	static void set(String name, Object value) throws Exception {
		Field field = Cannonball.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(Phone.game, value);
	}

	static int scene() throws Exception {
		return Phone.intField(Phone.game, "scene");
	}

	/** Chooses a main menu entry by its text id. */
	static void choose(int textId) throws Exception {
		String label = Resources.text(textId);
		for (int step = 0; step < 8; step++) {
			String[] shown = Phone.menuLabels();
			if (label.equals(shown[Phone.intField(MainMenu.class, "selected")])) {
				Phone.tap(Phone.FIRE);
				return;
			}
			Phone.tap(Phone.DOWN);
		}
		throw new AssertionError("no menu entry " + label);
	}

	static String[] menuLabels() throws Exception {
		java.lang.reflect.Method entries = MainMenu.class.getDeclaredMethod("entries");
		entries.setAccessible(true);
		int[] ids = (int[]) entries.invoke(null);
		String[] labels = new String[ids.length];
		for (int index = 0; index < ids.length; index++) {
			labels[index] = Resources.text(ids[index]);
		}
		return labels;
	}

	/** From the main menu: New game, until its level dialog shows. */
	static void newGame() throws Exception {
		Phone.choose(102);
		Phone.waitFor(() -> Phone.scene() == 9, 10000);
	}

	/** From the main menu: New game, its level dialog closed, aiming. */
	static void play() throws Exception {
		Phone.newGame();
		Phone.tap(Phone.FIRE);
		Phone.waitFor(() -> Phone.scene() == 1, 5000);
	}

	/** Fires once the barrel's angle (1024..64512 for 0..90 degrees) lies in the range. */
	static void launchAt(int minAngle, int maxAngle) throws Exception {
		Phone.waitFor(() -> {
			int angle = Phone.intField(Phone.game, "angle");
			return angle >= minAngle && angle <= maxAngle;
		}, 10000);
		Phone.tap(Phone.FIRE);
		Phone.waitFor(() -> Phone.scene() == 3, 2000);
	}

	/** Back to the main menu from wherever the game stands. */
	static void toMenu() throws Exception {
		Phone.waitFor(() -> {
			if (State.get() == 9 && Phone.scene() == 10) {
				Phone.tap(Phone.FIRE);
			} else if (State.get() != 4) {
				Phone.tap(Phone.RIGHT_SOFT);
			}
			return State.get() == 4;
		}, 10000);
	}

	static Entity shot() throws Exception {
		return (Entity) Phone.get(Phone.game, "shot");
	}

	static boolean destroyed() {
		return MIDletBridge.getCurrentMIDlet() != (MIDlet) Phone.game;
	}
}
