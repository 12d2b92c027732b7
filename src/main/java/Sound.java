/*
 * Plays resources as MIDI through a single MMAPI player. Starting any sound first closes the
 * current one, so music and effects share that player. Nothing plays when sound is off or the id
 * is -1, and a failure to create or start the player leaves it null.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Sound: one MIDI player at a time through MMAPI. A host without audio leaves the game silent.
 */
public class Sound {
	private static Player player;
	private static boolean soundOn = true;

	public static void playMusic(int id, int loops) {
		if (id == -1 || !Sound.soundOn) {
			return;
		}
		Sound.stop();
		try {
			Sound.player = Manager.createPlayer(Resources.data(id), "audio/midi");
			Sound.player.setLoopCount(loops);
			Sound.player.start();
		} catch (Exception noAudio) {
			Sound.player = null;
		}
	}

	public static void playEffect(int id, int loops) {
		Sound.playMusic(id, loops);
	}

	public static void stop() {
		if (Sound.player != null) {
			try {
				Sound.player.close();
			} catch (Exception noAudio) {
			}
			Sound.player = null;
		}
	}

	public static void setOn(boolean on) {
		Sound.soundOn = on;
		if (!on) {
			// Turning sound off also closes whatever is playing.
			Sound.stop();
		}
	}
}
