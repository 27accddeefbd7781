package dorriria.api.log;

/**
 * Takes the plug-in's log lines. Handed in by the program that loads the plug-in.
 */
public interface ILogger {
	void log(String message);
}
