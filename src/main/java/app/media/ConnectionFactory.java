/*
 * Lazily creates one shared provider whose createConnection returns a new UrlConnectionWrapper on
 * every call. clearInstance drops it so the next getInstance builds a fresh one.
 */
package app.media;

import app.storage.Connection;
import app.storage.ConnectionProvider;

public class ConnectionFactory implements ConnectionProvider {

	private static ConnectionFactory instance;
	
	private ConnectionFactory() {		
	}
		
	public static ConnectionFactory getInstance() {
		if (instance == null)
			instance = new ConnectionFactory();
		return instance;
	}
	
	public static void clearInstance() {
		instance = null;
	}
	
	@Override
	public Connection createConnection() {
		return new UrlConnectionWrapper();
	}

}
