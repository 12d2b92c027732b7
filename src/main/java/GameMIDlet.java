/*
 * Runs the MIDlet as one full-screen canvas and one game thread. The canvas queues each key press
 * and release as an int pair, and the game thread drains that queue at the start of every frame,
 * so all key handlers run on that thread. Each frame steps the intro until it reports done and
 * then sets state 4. After that, each frame announces newly entered game states, steps the game,
 * paints synchronously and sleeps out the rest of the 30 ms frame. pauseApp and destroyApp clear
 * the thread field, which ends the loop; startApp starts a fresh thread whenever that field is
 * null.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet shell: one full-screen canvas and one game thread that runs, about every 30 ms, the
 * intro, then the main menu (state 4) or the game's states 5 to 10. The canvas queues key events
 * and the loop hands them on.
 */
public abstract class GameMIDlet extends MIDlet implements Runnable {
	private static final int FRAME_MS = 30;
	private GameScreen screen;
	private Thread thread;
	private boolean introRunning = true;
	private int lastState;
	private long startTime;
	private long lastTime;
	private Vector keyEvents = new Vector();

	protected abstract void createCommands();

	protected abstract void requestPause();

	protected abstract void stopSound();

	protected abstract void loadIntro();

	protected abstract void releaseIntro();

	protected abstract boolean stepIntro(int delta, int timeMs);

	protected abstract void paintIntro(Graphics graphics);

	protected abstract void applySound();

	public abstract void stateEntered();

	public abstract void handleMenuRequest();

	public abstract void paintGame(Graphics graphics, boolean bool);

	public abstract void stepGame(int step, int millis);

	public abstract void keyPressed(int keyCode, int gameAction);

	public abstract void keyReleased(int keyCode, int gameAction);

	public abstract void commandAction(Command command);

	protected void startApp() {
		this.createCommands();
		// Sound, intro and canvas are set up only on the first start. A resume after pauseApp
		// reuses them and only shows the canvas and restarts the thread.
		if (this.screen == null) {
			this.applySound();
			this.loadIntro();
			this.screen = new GameScreen();
			this.startTime = System.currentTimeMillis();
		}
		Display.getDisplay(this).setCurrent(this.screen);
		if (this.thread == null) {
			this.thread = new Thread(this);
			this.thread.start();
		}
	}

	protected void pauseApp() {
		this.stopSound();
		// Once the field no longer matches, run's loop condition fails at its next check and the
		// thread ends.
		this.thread = null;
	}

	protected void destroyApp(boolean unconditional) {
		this.stopSound();
		this.thread = null;
	}

	public void run() {
		// Starting lastTime at the current time makes the first delta close to zero instead of the
		// whole time since startApp.
		this.lastTime = System.currentTimeMillis() - this.startTime;
		while (this.thread == Thread.currentThread()) {
			long now = System.currentTimeMillis() - this.startTime;
			// delta is the real time since the last frame, including the sleep, so it is usually
			// about FRAME_MS.
			int delta = (int) (now - this.lastTime);
			this.lastTime = now;
			this.handleKeys();
			if (this.introRunning) {
				if (!this.stepIntro(delta, (int) now)) {
					this.releaseIntro();
					this.introRunning = false;
					State.set(4);
				}
			} else {
				// enterState runs both before and after stepGame and handleMenuRequest. A state
				// change made during the step therefore gets its stateEntered call before the
				// frame is painted.
				this.enterState();
				if (GameMIDlet.isGameState(State.get())) {
					this.stepGame(delta, (int) now);
					this.handleMenuRequest();
					this.enterState();
				}
			}
			this.paintNow();
			// spent is this frame's work time, and the sleep fills the rest of the frame. For
			// example, spent 12 sleeps 18 ms, and spent 40 still sleeps 1 ms.
			long spent = System.currentTimeMillis() - this.startTime - now;
			try {
				Thread.sleep(Math.max(1, GameMIDlet.FRAME_MS - spent));
			} catch (InterruptedException interrupted) {
			}
		}
	}

	/**
	 * Calls stateEntered() once each time the state has taken a new value in states 5..10, before
	 * the frame is painted.
	 */
	private void enterState() {
		int state = State.get();
		if (state != this.lastState && GameMIDlet.isGameState(state)) {
			this.stateEntered();
		}
		// lastState also tracks non-game states, so going from 9 to the menu and back to 9 calls
		// stateEntered again.
		this.lastState = state;
	}

	private static boolean isGameState(int state) {
		return state >= 5 && state <= 10;
	}

	private void handleKeys() {
		while (!this.keyEvents.isEmpty()) {
			int[] event = (int[]) this.keyEvents.elementAt(0);
			this.keyEvents.removeElementAt(0);
			boolean pressed = event[0] == 1;
			int keyCode = event[1];
			boolean playing = !this.introRunning && GameMIDlet.isGameState(State.get());
			// While playing, soft keys act only through their commands and only on press; their
			// releases are dropped.
			if (playing && (keyCode == SoftKeys.LEFT_SOFT_KEY || keyCode == SoftKeys.RIGHT_SOFT_KEY)) {
				Command command = SoftKeys.commandFor(keyCode);
				if (pressed && command != null) {
					this.commandAction(command);
				}
			} else if (this.introRunning || playing) {
				if (pressed) {
					this.keyPressed(keyCode, this.screen.getGameAction(keyCode));
				} else {
					this.keyReleased(keyCode, this.screen.getGameAction(keyCode));
				}
			} else if (State.get() == 4 && pressed) {
				MainMenu.keyPressed(this, keyCode, this.screen.getGameAction(keyCode));
			}
		}
	}

	/**
	 * Paints now, on the calling thread's turn.
	 */
	protected void paintNow() {
		this.screen.repaint();
		// serviceRepaints returns after paint has run, so painting happens inside the game
		// thread's frame.
		this.screen.serviceRepaints();
	}

	/**
	 * The game switched scene: the key events still queued belong to the old one.
	 */
	protected void dropKeys() {
		this.keyEvents.removeAllElements();
	}

	private class GameScreen extends Canvas {
		GameScreen() {
			this.setFullScreenMode(true);
		}

		protected void paint(Graphics graphics) {
			int state = State.get();
			boolean playing = !GameMIDlet.this.introRunning && GameMIDlet.isGameState(state);
			if (GameMIDlet.this.introRunning) {
				GameMIDlet.this.paintIntro(graphics);
			} else if (state == 4) {
				MainMenu.paint(graphics);
			} else if (playing) {
				GameMIDlet.this.paintGame(graphics, false);
			}
			// The game painter may have left a translation and clip, so both are reset before the
			// rows below Screen.HEIGHT are blacked out.
			graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
			graphics.setClip(0, 0, this.getWidth(), this.getHeight());
			graphics.setColor(0);
			graphics.fillRect(0, Screen.HEIGHT, this.getWidth(), this.getHeight() - Screen.HEIGHT);
			if (playing) {
				SoftKeys.drawLabels(graphics, this.getWidth(), this.getHeight());
			}
		}

		protected void keyPressed(int keyCode) {
			GameMIDlet.this.keyEvents.addElement(new int[] { 1, keyCode });
		}

		protected void keyReleased(int keyCode) {
			GameMIDlet.this.keyEvents.addElement(new int[] { 0, keyCode });
		}

		protected void hideNotify() {
			// Hiding the canvas during a level (state 9 or 10) asks the game to pause.
			if (State.get() == 9 || State.get() == 10) {
				GameMIDlet.this.requestPause();
			}
		}
	}
}
