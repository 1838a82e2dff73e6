package superuser.shell;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

/**
 * A simple <code>Thread</code> that monitors a <code>InputStream</code>, and
 * is designed to intercept all output in the stream.
 *
 * <p>It can also optionally fill a <code>List</code> with all the content,
 * which make other pieces of code easier.</p>
 */
public class StreamGobbler extends Thread {
/**
 * Interface to a <code>LineListener</code> .
 *
 * <p><code>StreamGobbler</code> will call the <code>onLine</code> function for
 * every line it reads from the stream.</p>
 */

	public interface LineListener {
		/**
		 * Called whenever a new line of text is read from the input stream.
		 *
		 * @param line line of text that was read
		 */
		void onLine(String line);
	}

	private String tag = null;
	private BufferedReader reader = null;
	private List<String> sink = null;
	private LineListener listener = null;

	/**
	 * @param shortname tag used to prefix logged lines
	 * @param instream InputStream to monitor
	 * @param outlist  A list to fill with output, or null to fill no list
	 */
	public StreamGobbler(String shortname, InputStream instream, List<String> outlist) {
		tag = shortname;
		// Decodes with the platform default charset.
		reader = new BufferedReader(new InputStreamReader(instream));
		sink = outlist;
	}

	@Override
	public void run() {
		String line = null;
		try {
			// readLine returns null at end of stream, i.e. once the other side closes. Only then
			// does the loop end normally.
			while ((line = reader.readLine()) != null) {
				ShellLog.logOutput(String.format("[%s] %s", tag, line));
				// The list is filled from this gobbler thread, not the caller's.
				if (sink != null) sink.add(line);
				if (listener != null) listener.onLine(line);
			}
		} catch (IOException e) {
			// reading failed, stop gobbling
		}
		// Runs after both normal end and a read failure. Closing the reader also closes the
		// wrapped stream.
		try {
			reader.close();
		} catch (IOException e) {
			// nothing to do
		}
	}

}
