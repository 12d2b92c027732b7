/**
 * The current state and the settings slots. States: 4 main menu, 5 more games, 6 after a
 * suspended game, 7 download page, 8 replay screen, 9 play a level, 10 play the bonus level; 0
 * until the intro ends. Slot 3 is the sound (0 on), slot 7 the level (0 in progress, 1 none, 3
 * resume asked, 4 new game asked).
 */
public class State {
	public static boolean dialogDrawn;
	private static int state;
	private static int[] slots = new int[] { 0, 0, 0, 0, 0, 0, 0, 1 };

	public static int get() {
		return State.state;
	}

	public static void set(int newState) {
		State.state = newState;
	}

	public static int slot(int slot) {
		return State.slots[slot];
	}

	public static void setSlot(int slot, int value) {
		State.slots[slot] = value;
	}
}
