import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The main menu (state 4), and b(kind), the way back to it when the game hands control back: 1
 * the level is over or was quit, 2 the game is suspended.
 */
public class a_7 {
	private static final int CONTINUE = 100;
	private static final int NEW_GAME = 102;
	private static final int BONUS_LEVEL = 103;
	private static final int SOUND_ON = 104;
	private static final int SOUND_OFF = 105;
	private static final int MORE_GAMES = 106;
	private static final int EXIT = 107;
	private static int selected;

	public static void b(int kind) {
		int state = i.a();
		if (kind == 1) {
			if (state == 5 || state == 6) {
				i.b_2(7);
			} else if (state == 8) {
				i.b(7, 4);
				i.b_2(9);
			} else if (state == 9 || state == 10) {
				i.b(7, 1);
				i.b_2(8);
			}
		} else if (kind == 2) {
			if (state == 7) {
				i.b_2(4);
			} else if (state == 9 || state == 10) {
				i.b_2(i.a(7) == 0 ? 4 : 6);
			}
		}
	}

	/**
	 * The entries' text ids; Continue only while a level can be resumed.
	 */
	private static int[] entries() {
		int[] all = new int[] { a_7.CONTINUE, a_7.NEW_GAME, a_7.BONUS_LEVEL,
				i.a(3) == 0 ? a_7.SOUND_ON : a_7.SOUND_OFF, a_7.MORE_GAMES, a_7.EXIT };
		if (i.a(7) == 0) {
			return all;
		}
		int[] ids = new int[all.length - 1];
		System.arraycopy(all, 1, ids, 0, ids.length);
		return ids;
	}

	static void keyPressed(GameMIDlet game, int keyCode, int gameAction) {
		int[] ids = a_7.entries();
		a_7.selected = Math.min(a_7.selected, ids.length - 1);
		if (keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP) {
			a_7.selected = (a_7.selected + ids.length - 1) % ids.length;
		} else if (keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) {
			a_7.selected = (a_7.selected + 1) % ids.length;
		} else if (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) {
			a_7.choose(game, ids[a_7.selected]);
		}
	}

	private static void choose(GameMIDlet game, int id) {
		switch (id) {
		case CONTINUE:
			i.b(7, 3);
			i.b_2(9);
			break;
		case NEW_GAME:
			i.b(7, 4);
			i.b_2(9);
			break;
		case BONUS_LEVEL:
			i.b_2(10);
			break;
		case SOUND_ON:
		case SOUND_OFF:
			i.b(3, i.a(3) == 0 ? 1 : 0);
			game.h();
			break;
		case MORE_GAMES:
			i.b_2(5);
			break;
		case EXIT:
			game.destroyApp(true);
			game.notifyDestroyed();
			break;
		default:
			break;
		}
		if (i.a() != 4) {
			a_7.selected = 0;
		}
	}

	static void paint(Graphics graphics) {
		int[] ids = a_7.entries();
		a_7.selected = Math.min(a_7.selected, ids.length - 1);
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		int lineHeight = font.getHeight() + 6;
		int y = (h.c_4 - ids.length * lineHeight) / 2;
		graphics.setColor(7169638);
		graphics.fillRect(0, 0, h.b_3, h.c_4);
		graphics.setFont(font);
		for (int index = 0; index < ids.length; index++) {
			if (index == a_7.selected) {
				graphics.setColor(16771910);
				graphics.fillRect(10, y, h.b_3 - 20, lineHeight);
				graphics.setColor(0);
			} else {
				graphics.setColor(16777215);
			}
			graphics.drawString(a.a_7(ids[index]), h.b_3 / 2, y + 3, Graphics.TOP | Graphics.HCENTER);
			y += lineHeight;
		}
	}
}
