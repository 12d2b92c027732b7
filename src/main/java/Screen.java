/**
 * The game's screen size: a full screen of 176x208.
 */
public interface Screen {
	int WIDTH = 176;
	int HEIGHT = 208;
}
