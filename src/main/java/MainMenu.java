/*
 * Draws and drives the main menu, and handBack picks the next state when the game returns control.
 * The entries are rebuilt from entries() on every paint and key, so the list follows slot 3 (the
 * sound label) and slot 7 (whether Continue shows). selected is clamped to the current list each
 * time. Choosing an entry only sets slots and the state; the game loop acts on them in its next
 * frame.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The main menu (state 4), and handBack(kind), the way back to it when the game hands control
 * back: 1 the level is over or was quit, 2 the game is suspended.
 */
public class MainMenu {
	private static final int CONTINUE = 100;
	private static final int NEW_GAME = 102;
	private static final int BONUS_LEVEL = 103;
	private static final int SOUND_ON = 104;
	private static final int SOUND_OFF = 105;
	private static final int MORE_GAMES = 106;
	private static final int EXIT = 107;
	private static int selected;

	public static void handBack(int kind) {
		int state = State.get();
		if (kind == 1) {
			// Kind 1: from states 5 or 6 go to 7; from 8, ask for a new game and play (9); from a
			// level, mark no level and show the replay screen (8).
			if (state == 5 || state == 6) {
				State.set(7);
			} else if (state == 8) {
				State.setSlot(7, 4);
				State.set(9);
			} else if (state == 9 || state == 10) {
				State.setSlot(7, 1);
				State.set(8);
			}
		} else if (kind == 2) {
			if (state == 7) {
				State.set(4);
			} else if (state == 9 || state == 10) {
				// Kind 2 from a level: while slot 7 is 0 go to the menu, otherwise go to 6.
				State.set(State.slot(7) == 0 ? 4 : 6);
			}
		}
	}

	/**
	 * The entries' text ids; Continue only while a level can be resumed.
	 */
	private static int[] entries() {
		int[] all = new int[] { MainMenu.CONTINUE, MainMenu.NEW_GAME, MainMenu.BONUS_LEVEL,
				State.slot(3) == 0 ? MainMenu.SOUND_ON : MainMenu.SOUND_OFF, MainMenu.MORE_GAMES, MainMenu.EXIT };
		// Slot 7 other than 0 drops Continue, the first entry, leaving five entries.
		if (State.slot(7) == 0) {
			return all;
		}
		int[] ids = new int[all.length - 1];
		System.arraycopy(all, 1, ids, 0, ids.length);
		return ids;
	}

	static void keyPressed(GameMIDlet game, int keyCode, int gameAction) {
		int[] ids = MainMenu.entries();
		// The list may have shrunk since the last key, for example when Continue is dropped, so
		// the selection is clamped first.
		MainMenu.selected = Math.min(MainMenu.selected, ids.length - 1);
		if (keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP) {
			// Moves up with wrap-around: from 0 with 5 entries, (0 + 4) % 5 gives 4, the last
			// entry.
			MainMenu.selected = (MainMenu.selected + ids.length - 1) % ids.length;
		} else if (keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) {
			MainMenu.selected = (MainMenu.selected + 1) % ids.length;
		} else if (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) {
			MainMenu.choose(game, ids[MainMenu.selected]);
		}
	}

	private static void choose(GameMIDlet game, int id) {
		switch (id) {
		case CONTINUE:
			State.setSlot(7, 3);
			State.set(9);
			break;
		case NEW_GAME:
			State.setSlot(7, 4);
			State.set(9);
			break;
		case BONUS_LEVEL:
			State.set(10);
			break;
		case SOUND_ON:
		case SOUND_OFF:
			// Toggles slot 3 between 0 and 1, then lets the game apply the new setting.
			State.setSlot(3, State.slot(3) == 0 ? 1 : 0);
			game.applySound();
			break;
		case MORE_GAMES:
			State.set(5);
			break;
		case EXIT:
			game.destroyApp(true);
			game.notifyDestroyed();
			break;
		default:
			break;
		}
		// Leaving the menu resets the selection, so the next visit starts on the first entry.
		if (State.get() != 4) {
			MainMenu.selected = 0;
		}
	}

	static void paint(Graphics graphics) {
		int[] ids = MainMenu.entries();
		MainMenu.selected = Math.min(MainMenu.selected, ids.length - 1);
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		int lineHeight = font.getHeight() + 6;
		// Centres the list vertically. For example, 6 entries at 20 px give (208 - 120) / 2 = 44.
		int y = (Screen.HEIGHT - ids.length * lineHeight) / 2;
		graphics.setColor(7169638);
		graphics.fillRect(0, 0, Screen.WIDTH, Screen.HEIGHT);
		graphics.setFont(font);
		for (int index = 0; index < ids.length; index++) {
			if (index == MainMenu.selected) {
				graphics.setColor(16771910);
				graphics.fillRect(10, y, Screen.WIDTH - 20, lineHeight);
				graphics.setColor(0);
			} else {
				graphics.setColor(16777215);
			}
			graphics.drawString(Resources.text(ids[index]), Screen.WIDTH / 2, y + 3, Graphics.TOP | Graphics.HCENTER);
			y += lineHeight;
		}
	}
}
