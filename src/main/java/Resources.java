import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Resources by id: images /id.png, data /id.bin, texts from /text.txt. The top bit of an id only
 * marks an entry that may be missing; -1 means none.
 */
public class Resources {
	private static Hashtable texts;

	public static Image image(int id) {
		if (id == -1) {
			return null;
		}
		try {
			return Image.createImage("/" + (id & 0x7fffffff) + ".png");
		} catch (IOException missing) {
			return null;
		}
	}

	public static DataInputStream data(int id) {
		InputStream in = Resources.class.getResourceAsStream("/" + (id & 0x7fffffff) + ".bin");
		return in == null ? null : new DataInputStream(in);
	}

	/**
	 * The table has one entry a line: the id, a space and the text.
	 */
	public static String text(int id) {
		if (Resources.texts == null) {
			Resources.texts = new Hashtable();
			try {
				InputStream in = Resources.class.getResourceAsStream("/text.txt");
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				int read;
				while ((read = in.read()) != -1) {
					bytes.write(read);
				}
				in.close();
				String table = new String(bytes.toByteArray(), "UTF-8");
				int start = 0;
				while (start < table.length()) {
					int end = table.indexOf('\n', start);
					if (end < 0) {
						end = table.length();
					}
					String line = table.substring(start, end).trim();
					int space = line.indexOf(' ');
					if (space > 0) {
						Resources.texts.put(Integer.valueOf(line.substring(0, space)), line.substring(space + 1));
					}
					start = end + 1;
				}
			} catch (IOException unreadable) {
			}
		}
		return (String) Resources.texts.get(new Integer(id));
	}

	public static void freeMemory() {
		System.gc();
	}
}
