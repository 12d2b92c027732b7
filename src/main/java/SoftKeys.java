import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game screen's commands on the two soft keys: OK and SCREEN on the left, BACK and CANCEL on
 * the right. The screen passed is always null, the game canvas.
 */
public class SoftKeys {
	static final int LEFT_SOFT_KEY = -6;
	static final int RIGHT_SOFT_KEY = -7;
	private static Command leftCommand;
	private static Command rightCommand;

	public static void add(Command command, Displayable screen) {
		int type = command.getCommandType();
		if (type == Command.OK || type == Command.SCREEN) {
			SoftKeys.leftCommand = command;
		} else {
			SoftKeys.rightCommand = command;
		}
	}

	public static void remove(Command command) {
		if (SoftKeys.leftCommand == command) {
			SoftKeys.leftCommand = null;
		}
		if (SoftKeys.rightCommand == command) {
			SoftKeys.rightCommand = null;
		}
	}

	static Command commandFor(int keyCode) {
		if (keyCode == SoftKeys.LEFT_SOFT_KEY) {
			return SoftKeys.leftCommand;
		}
		return keyCode == SoftKeys.RIGHT_SOFT_KEY ? SoftKeys.rightCommand : null;
	}

	static void drawLabels(Graphics graphics, int width, int height) {
		graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		graphics.setColor(16777215);
		if (SoftKeys.leftCommand != null) {
			graphics.drawString(SoftKeys.leftCommand.getLabel(), 2, height, Graphics.BOTTOM | Graphics.LEFT);
		}
		if (SoftKeys.rightCommand != null) {
			graphics.drawString(SoftKeys.rightCommand.getLabel(), width - 2, height, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}
}
