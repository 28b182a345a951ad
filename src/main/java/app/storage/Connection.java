package app.storage;

import java.io.IOException;
import java.io.InputStream;

/**
 * A connection to a URL: connect first, then read its content.
 */
public interface Connection {

	void connect(String url) throws IOException;

	InputStream openStream() throws IOException;

	String getContentType();

	void closeConnection() throws IOException;
}
