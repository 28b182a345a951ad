package com.fenlerel.msdict.viewer;

import java.util.Map;

/**
 * A dictionary that ships with the app, as its HEADER describes it (see app.codec.DictionaryReader).
 * Its key names it everywhere: lookup keys start with it ("en?article&idx=5"), and the current
 * language, the "LastOpenDict" preference and the name in article links are this key.
 */
public class DictionaryInfo {

	/** The folder of its files: assets/dictionaries/<shortName>/ and <root>/<shortName>/. */
	public final String shortName;

	/** The title shown for it. */
	public final String label;

	/** Its key, as links name their dictionary (attribute 3 of a link node). */
	public final String name;

	public final String identifier;

	private final String filePath;

	private final Map<String, String> properties;

	public DictionaryInfo(String shortName, String filePath, Map<String, String> properties) {
		this.shortName = shortName;
		this.filePath = filePath;
		this.properties = properties;
		this.name = properties.get("key");
		this.identifier = name;
		this.label = properties.containsKey("label") ? properties.get("label") : name;
	}

	public String getKey() {
		return name;
	}

	public String getId() {
		return name;
	}

	public String getName() {
		return name;
	}

	public String getPrimaryKey() {
		return name;
	}

	public String getLanguage() {
		return name;
	}

	/** The base of its lookup keys. */
	public String getUrl() {
		return name;
	}

	public String getRootUrl() {
		return name;
	}

	public String getLink() {
		return name;
	}

	/** Another spelling of the key, or null. */
	public String getAltKey() {
		return properties.get("altkey");
	}

	/** Only premium users may open it. */
	public boolean isPremiumOnly() {
		return "1".equals(properties.get("premium"));
	}

	/** It has word of the day notifications. */
	public boolean isAutoSelectEnabled() {
		return "1".equals(properties.get("autoselect"));
	}

	/** Where its database is downloaded, or null. */
	public String getDownloadUrl() {
		return onServer("download");
	}

	/** The key that signs its purchases (Base64 X.509), or null. */
	public String getPurchaseSource() {
		return properties.get("source");
	}

	/** Where premium users download its database, or null. */
	public String getPremiumUrl() {
		return onServer("download.premium");
	}

	/** Where the date of its newest database is asked for, or null. */
	public String getTimestampUrl() {
		return onServer("timestamp");
	}

	public String getPremiumTimestampUrl() {
		return onServer("timestamp.premium");
	}

	/**
	 * The HEADER names its files on the dictionary server by their path; the server's address is
	 * the setting "dictionary.server" (a Java system property, this machine unless set).
	 */
	private String onServer(String property) {
		String path = properties.get(property);
		return path != null ? System.getProperty("dictionary.server", "http://localhost") + path : null;
	}

	/** The asset folder it is copied from. */
	public String getFilePath() {
		return filePath;
	}
}
