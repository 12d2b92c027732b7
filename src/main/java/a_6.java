import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Sound: one MIDI player at a time through MMAPI. A host without audio leaves the game silent.
 */
public class a_6 {
	private static Player player;
	private static boolean soundOn = true;

	public static void b(int id, int loops) {
		if (id == -1 || !a_6.soundOn) {
			return;
		}
		a_6.c();
		try {
			a_6.player = Manager.createPlayer(a.a_3(id), "audio/midi");
			a_6.player.setLoopCount(loops);
			a_6.player.start();
		} catch (Exception noAudio) {
			a_6.player = null;
		}
	}

	public static void a(int id, int loops) {
		a_6.b(id, loops);
	}

	public static void c() {
		if (a_6.player != null) {
			try {
				a_6.player.close();
			} catch (Exception noAudio) {
			}
			a_6.player = null;
		}
	}

	public static void a(boolean on) {
		a_6.soundOn = on;
		if (!on) {
			a_6.c();
		}
	}
}
