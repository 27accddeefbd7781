package dorriria.util;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Date;

public class FileUtil {
	/**
	 * Writes the date into the file "timestamp" in dir, as an ISO-8601 instant that
	 * java.time.Instant.parse reads back.
	 */
	public static void writeTimestampFile(File dir, Date timestamp) {
		try {
			Files.writeString(new File(dir, "timestamp").toPath(), timestamp.toInstant().toString());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
