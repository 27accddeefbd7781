package dorriria.util;

public class StringUtil {

	/** Pads s with spaces on the left to the given width; a longer s stays as it is. */
	public static String lpad(int width, String s) {
		return String.format("%" + width + "s", s);
	}

	/** Pads s with spaces on the right to the given width; a longer s stays as it is. */
	public static String rpad(int width, String s) {
		return String.format("%-" + width + "s", s);
	}
}
