/*
 * Checked exception that the repository operations throw, built from a message or from a wrapped
 * cause.
 */
package dorriria.api.repo;

public class RepositoryPluginException extends Exception {
	private static final long serialVersionUID = 1L;

	public RepositoryPluginException(String message) {
		super(message);
	}

	public RepositoryPluginException(Throwable cause) {
		super(cause);
	}
}
