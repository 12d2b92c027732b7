import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game screen's commands on the two soft keys: OK and SCREEN on the left, BACK and CANCEL on
 * the right. The screen passed is always null, the game canvas.
 */
public class a_5 {
	static final int LEFT_SOFT_KEY = -6;
	static final int RIGHT_SOFT_KEY = -7;
	private static Command leftCommand;
	private static Command rightCommand;

	public static void a(Command command, Displayable screen) {
		int type = command.getCommandType();
		if (type == Command.OK || type == Command.SCREEN) {
			a_5.leftCommand = command;
		} else {
			a_5.rightCommand = command;
		}
	}

	public static void a(Command command) {
		if (a_5.leftCommand == command) {
			a_5.leftCommand = null;
		}
		if (a_5.rightCommand == command) {
			a_5.rightCommand = null;
		}
	}

	static Command commandFor(int keyCode) {
		if (keyCode == a_5.LEFT_SOFT_KEY) {
			return a_5.leftCommand;
		}
		return keyCode == a_5.RIGHT_SOFT_KEY ? a_5.rightCommand : null;
	}

	static void drawLabels(Graphics graphics, int width, int height) {
		graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		graphics.setColor(16777215);
		if (a_5.leftCommand != null) {
			graphics.drawString(a_5.leftCommand.getLabel(), 2, height, Graphics.BOTTOM | Graphics.LEFT);
		}
		if (a_5.rightCommand != null) {
			graphics.drawString(a_5.rightCommand.getLabel(), width - 2, height, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}
}
