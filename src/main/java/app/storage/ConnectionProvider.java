package app.storage;

/**
 * Makes the connections the sound storage downloads through.
 */
public interface ConnectionProvider {

	Connection createConnection();
}
