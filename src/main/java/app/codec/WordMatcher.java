package app.codec;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * How the word list filters match a word (already stripped of markup) against what was typed.
 */
public abstract class WordMatcher {

	/** The word is the query, letter case aside. */
	public static boolean matchExact(String word, String query) {
		return word.equalsIgnoreCase(query.trim());
	}

	/**
	 * The word begins with the query as the collator's first level compares them, so "Cat" and
	 * "cat" both begin with "ca"; without a collator, letter case aside in the language's rules.
	 */
	public static boolean matchPrefix(String word, String query, RuleCollator collator, String language) {
		query = query.trim();
		if (collator == null) {
			Locale locale = language == null ? Locale.ROOT : new Locale(language);
			return word.toLowerCase(locale).startsWith(query.toLowerCase(locale));
		}
		Charset charset = (collator.flags & 0x20) != 0 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1;
		return collator.matchTables(word.getBytes(charset), query.getBytes(charset));
	}

	/**
	 * The query, where "*" stands for any run of characters and "?" for one, matches the whole
	 * word, letter case aside: "*tion" ends the word, "dict*" begins it.
	 */
	public static boolean matchTruncation(String word, String query) {
		StringBuilder regex = new StringBuilder();
		for (String part : query.trim().split("((?<=[*?])|(?=[*?]))")) {
			if (part.equals("*"))
				regex.append(".*");
			else if (part.equals("?"))
				regex.append('.');
			else if (part.length() > 0)
				regex.append(Pattern.quote(part));
		}
		return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)
				.matcher(word).matches();
	}

	/**
	 * What a pinned search adds below its pinned results: the words that begin with the query.
	 */
	public static boolean matches(String text, String query, RuleCollator collator, String language) {
		return matchPrefix(text, query, collator, language);
	}
}
