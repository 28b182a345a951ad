/*
 * Wraps a URLConnection. connect opens it with a 3-second connect timeout. openStream,
 * getContentType and closeConnection all use the stored connection, so connect must be called
 * before any of them.
 */
package app.media;

import app.storage.Connection;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class UrlConnectionWrapper implements Connection {

	URLConnection connection;

	@Override
	public InputStream openStream() throws IOException {
		return connection.getInputStream();
	}

	@Override
	public void connect(String path) throws IOException {
		URL url= new URL(path);
	    connection = url.openConnection();
	    connection.setConnectTimeout(3000);
	    connection.connect();
	}

	@Override
	public void closeConnection() throws IOException {
		connection.getInputStream().close();
	}

	@Override
	public String getContentType() {
		return connection.getContentType();
	}

}
