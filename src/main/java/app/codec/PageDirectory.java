package app.codec;

/**
 * The directory of the word index pages, in collation order.
 */
public class PageDirectory {

	/**
	 * One page: its last (highest) entry, how many entries it holds, and its page number.
	 */
	public static class Entry {

		public final byte[] key;

		public final int count;

		public final int page;

		public Entry(byte[] key, int count, int page) {
			this.key = key;
			this.count = count;
			this.page = page;
		}
	}
}
