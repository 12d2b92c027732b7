/**
 * The game's screen size: a full screen of 176x208.
 */
public interface h {
	int b_3 = 176;
	int c_4 = 208;
}
