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

	protected abstract void c();

	protected abstract void d();

	protected abstract void e();

	protected abstract void f();

	protected abstract void g();

	protected abstract boolean a_3(int delta, int timeMs);

	protected abstract void a(Graphics graphics);

	protected abstract void h();

	public abstract void b();

	public abstract void a_4();

	public abstract void a(Graphics graphics, boolean bool);

	public abstract void a(int step, int millis);

	public abstract void b(int keyCode, int gameAction);

	public abstract void c(int keyCode, int gameAction);

	public abstract void a(Command command);

	protected void startApp() {
		this.c();
		if (this.screen == null) {
			this.h();
			this.f();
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
		this.e();
		this.thread = null;
	}

	protected void destroyApp(boolean unconditional) {
		this.e();
		this.thread = null;
	}

	public void run() {
		this.lastTime = System.currentTimeMillis() - this.startTime;
		while (this.thread == Thread.currentThread()) {
			long now = System.currentTimeMillis() - this.startTime;
			int delta = (int) (now - this.lastTime);
			this.lastTime = now;
			this.handleKeys();
			if (this.introRunning) {
				if (!this.a_3(delta, (int) now)) {
					this.g();
					this.introRunning = false;
					i.b_2(4);
				}
			} else {
				this.enterState();
				if (GameMIDlet.isGameState(i.a())) {
					this.a(delta, (int) now);
					this.a_4();
					this.enterState();
				}
			}
			this.k();
			long spent = System.currentTimeMillis() - this.startTime - now;
			try {
				Thread.sleep(Math.max(1, GameMIDlet.FRAME_MS - spent));
			} catch (InterruptedException interrupted) {
			}
		}
	}

	/**
	 * Calls b() once each time the state has taken a new value in states 5..10, before the frame
	 * is painted.
	 */
	private void enterState() {
		int state = i.a();
		if (state != this.lastState && GameMIDlet.isGameState(state)) {
			this.b();
		}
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
			boolean playing = !this.introRunning && GameMIDlet.isGameState(i.a());
			if (playing && (keyCode == a_5.LEFT_SOFT_KEY || keyCode == a_5.RIGHT_SOFT_KEY)) {
				Command command = a_5.commandFor(keyCode);
				if (pressed && command != null) {
					this.a(command);
				}
			} else if (this.introRunning || playing) {
				if (pressed) {
					this.b(keyCode, this.screen.getGameAction(keyCode));
				} else {
					this.c(keyCode, this.screen.getGameAction(keyCode));
				}
			} else if (i.a() == 4 && pressed) {
				a_7.keyPressed(this, keyCode, this.screen.getGameAction(keyCode));
			}
		}
	}

	/**
	 * Paints now, on the calling thread's turn.
	 */
	protected void k() {
		this.screen.repaint();
		this.screen.serviceRepaints();
	}

	/**
	 * The game switched scene: the key events still queued belong to the old one.
	 */
	protected void l() {
		this.keyEvents.removeAllElements();
	}

	private class GameScreen extends Canvas {
		GameScreen() {
			this.setFullScreenMode(true);
		}

		protected void paint(Graphics graphics) {
			int state = i.a();
			boolean playing = !GameMIDlet.this.introRunning && GameMIDlet.isGameState(state);
			if (GameMIDlet.this.introRunning) {
				GameMIDlet.this.a(graphics);
			} else if (state == 4) {
				a_7.paint(graphics);
			} else if (playing) {
				GameMIDlet.this.a(graphics, false);
			}
			graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
			graphics.setClip(0, 0, this.getWidth(), this.getHeight());
			graphics.setColor(0);
			graphics.fillRect(0, h.c_4, this.getWidth(), this.getHeight() - h.c_4);
			if (playing) {
				a_5.drawLabels(graphics, this.getWidth(), this.getHeight());
			}
		}

		protected void keyPressed(int keyCode) {
			GameMIDlet.this.keyEvents.addElement(new int[] { 1, keyCode });
		}

		protected void keyReleased(int keyCode) {
			GameMIDlet.this.keyEvents.addElement(new int[] { 0, keyCode });
		}

		protected void hideNotify() {
			if (i.a() == 9 || i.a() == 10) {
				GameMIDlet.this.d();
			}
		}
	}
}
