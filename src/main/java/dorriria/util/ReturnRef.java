package dorriria.util;

/**
 * Holds a value that an inner class hands back to its caller.
 */
public class ReturnRef<T> {
	public T object;
}
