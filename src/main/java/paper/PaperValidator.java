package paper;

/**
 * Checks of a paper quad found by the native detectors: four corners as x,y pairs in the order
 * top left, top right, bottom right, bottom left.
 */
public abstract class PaperValidator {

	/**
	 * A quad is valid when its corners run clockwise on the screen (y grows downwards) and it is
	 * convex: every turn from one edge to the next bends the same way, with an area above 0. An
	 * all-zero quad (nothing found) is not valid.
	 */
	public static boolean isValidQuad(int[] c) {
		if (c == null || c.length < 8) {
			return false;
		}
		for (int i = 0; i < 4; i++) {
			int ax = c[i * 2], ay = c[i * 2 + 1];
			int bx = c[((i + 1) % 4) * 2], by = c[((i + 1) % 4) * 2 + 1];
			int cx = c[((i + 2) % 4) * 2], cy = c[((i + 2) % 4) * 2 + 1];
			long cross = (long) (bx - ax) * (cy - by) - (long) (by - ay) * (cx - bx);
			if (cross <= 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A quad is degenerate when it is not valid or one of its sides is shorter than minSide
	 * pixels.
	 */
	public static boolean isDegenerate(int[] c, int minSide) {
		if (!isValidQuad(c)) {
			return true;
		}
		for (int i = 0; i < 4; i++) {
			long dx = c[((i + 1) % 4) * 2] - c[i * 2];
			long dy = c[((i + 1) % 4) * 2 + 1] - c[i * 2 + 1];
			if (dx * dx + dy * dy < (long) minSide * minSide) {
				return true;
			}
		}
		return false;
	}
}
