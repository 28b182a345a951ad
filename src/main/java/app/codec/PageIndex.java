/*
 * Finds entries in a paged, key-ordered index and decodes their bytes to strings. The pages
 * directory set by initialize lists each page's number, entry count and first key; a global entry
 * id becomes a page plus a position in it by subtracting counts page by page. loadPageInfo reads
 * one page at a time from the source into a shared buffer, which it reuses while the same page is
 * asked for, and decodes the entry table at the page start. seekEntry chooses a page from the
 * directory keys and then binary searches inside it; readFrom then counts how many entries in a
 * row match. setSource and then initialize must run before any lookup.
 */
package app.codec;

import app.ads2.TimestampHolder;
import java.io.IOException;
import app.logs.Debug2;

class PageIndex {

	private Source 				source;
	private PageDirectory.Entry[]	pages;
	private RuleCollator 	collator;
	/**
	 * Holds one whole page as returned by source.read. It is allocated once at 65535 bytes and
	 * overwritten whenever loadPageInfo switches page, so positions taken from an earlier page are
	 * stale afterwards.
	 */
	private byte[] nativeBuffer;
	/**
	 * Byte count source.read returned for bufferPage; table and region bounds are checked against
	 * this, not against the array size.
	 */
	private int nativeBufferLength;
	private int bufferPage; // the page that is in the buffer already


	/**
	 * Subtracts each page's count until id falls inside a page. For example, with counts 3 and 5,
	 * id 4 gives the second page with offset 1. An id at or past the total fails the assertion and
	 * returns -1.
	 */
	protected static int getPageSpan(PageDirectory.Entry[] pages, int id, TimestampHolder offset) {
		for (int x=0;x<pages.length;x++) {
			PageDirectory.Entry entry=pages[x];
			int count=entry.count;
			if (id<count) {
				if (offset!=null)offset.value=id;
				return entry.page;
			}
			id-=count;
		}
		Debug2.assertTrue(false);
		return -1;
	}

	/**
	 * Number of global entry ids; readFrom uses it as its upper bound.
	 */
	protected static int getTotalSpan(PageDirectory.Entry[] pages) {
		int s=0;
		for (int x=0;x<pages.length;x++) {
			s+=pages[x].count;
		}
		return s;
	}

	// an entry starting with 0x00 carries a length byte and a first part ahead of the rest
	protected static void parseHeader(byte[] data, int start, int length, TimestampHolder part_start, TimestampHolder part_length, TimestampHolder raw_start, TimestampHolder raw_length) {
		// Example: bytes 00 03 a b c d e at start 0 with length 7 give a part of 3 bytes at 2 and
		// a raw region of 2 bytes at 5. Any other first byte, or length 1, makes both regions the
		// whole entry.
		int raw_end;
		int region_length;
		if (length>1 && data[start]==(byte)0) {
			start++;
			int p=((int)data[start])&0xFF;
			start++;
			Debug2.assertTrue(length>=(p+2));
			// Clamps p when assertions are off, so both regions stay inside the entry.
			if (p>length-2) p=length-2;
			raw_end=start+p;
			length-=2;
			region_length=length-p;
			length=p;
		} else {
			raw_end=start;
			region_length=length;
		}
		if (part_start!=null) part_start.value=start;
		if (part_length!=null) part_length.value=length;
		if (raw_start!=null) raw_start.value=raw_end;
		if (raw_length!=null) raw_length.value=region_length;
	}

	/**
	 * Only the page matters here; the offset within the page is dropped.
	 */
	private int findPage(int r) {
		TimestampHolder offset=new TimestampHolder();
		int page=getPageSpan(pages, r, offset);
		Debug2.assertTrue(page>=0);
		return page;
	}

	void setSource(Source source) {
		this.source=source;
		pages=null;
		// 65535 stands for no page loaded, so the next loadPageInfo reads from the new source.
		// pages stays null until initialize runs.
		bufferPage=65535;
	}

	/**
	 * seekEntry takes the first page whose key is not below the needle, so baseOffsets is expected
	 * in ascending key order.
	 */
	void initialize(RuleCollator collator, PageDirectory.Entry[] baseOffsets) {
		this.collator=collator;
		pages=baseOffsets;
	}

	/**
	 * Requests a missing page only when the source is not busy, then checks once more; a page that
	 * is still absent throws instead of waiting.
	 */
	protected void checkPage(int page) throws CorruptDataException {
		if (!source.isAvailable(page)) {
			if (!source.isBusy()) source.requestPage(page);
			if (!source.isAvailable(page)) throw new CorruptDataException();
		}
	}


	/**
	 * Leaves out at the global id of the first matching entry and sets found to the number of
	 * consecutive entries from there whose first part matches. found is 0 whenever seekEntry
	 * reports no exact hit.
	 */
	protected void readFrom(byte[] needle, boolean strict, TimestampHolder out, TimestampHolder found) throws DecodeException,CorruptDataException, IOException {
		if (!seekEntry(needle,strict,out)) {
			found.value=0;
			return;
		}


		int m=getTotalSpan(pages);

		TimestampHolder loc=new TimestampHolder();
		TimestampHolder requested=new TimestampHolder();

		int x;
		// Crosses page boundaries through getPageSpan and stops at the first non-match or at the
		// total count.
		for (x=(int)out.value;x<m;x++) {
			int page=getPageSpan(pages, x, loc);
			Debug2.assertTrue(page>=0);
			// loc goes in as the position in the page and comes back as the entry's byte start,
			// and requested receives the entry's length.
			loadPageInfo(page, (int)loc.value, null, null, loc, requested);
			parseHeader(nativeBuffer, (int)loc.value, (int)requested.value, loc, requested, null, null); // narrow to the first part

			int match=collator.compareFrom(needle,0,needle.length,nativeBuffer,(int)loc.value,(int)requested.value,strict);
			if (match!=0) {
				break;
			}
		}
		// Example: out=10, entries 10 to 12 match and 13 does not, so found=3.
		found.value=x-out.value;
	}

	protected boolean seekEntry(byte[] needle, boolean strict, TimestampHolder out) throws DecodeException,CorruptDataException, IOException {
		int page=-1,entryCount=0;

		// Grows by each skipped page's count, so it ends as a global id rather than a position in
		// one page.
		out.value=0;

		for (int x=0;x<pages.length;x++) {
			int result=collator.compareSimple(needle,pages[x].key,strict);
			if (result>0) {
				out.value+=pages[x].count;
			} else {
				page=pages[x].page;
				entryCount=pages[x].count;
				checkPage(page);
				break;
			}
		}



		// The needle is above every page key; out is then the total count.
		if (page==-1) {
			return false;
		}

		TimestampHolder loc=new TimestampHolder();
		TimestampHolder requested=new TimestampHolder();
		TimestampHolder raw_start=new TimestampHolder();
		TimestampHolder raw_length=new TimestampHolder();

		boolean exact=true;

		Debug2.assertTrue(entryCount>0);

		// Binary search over the closed range [startpoint, endpoint]. A needle above middle moves
		// right past it; otherwise endpoint keeps middle as a candidate.
		int startpoint=0,endpoint=(int)entryCount-1;

		int match=0;

		while (true) {
			int middle=( (endpoint+startpoint) / 2 );

			loadPageInfo(page, middle,null,null,loc,requested);
			parseHeader(nativeBuffer, (int)loc.value, (int)requested.value,raw_start,raw_length,null,null);

			match=collator.compareFrom(needle,0,needle.length,nativeBuffer,(int)raw_start.value,(int)raw_length.value,strict);
			if (match==0) {
				endpoint=middle;
				break;
			}
			if (startpoint!=endpoint) {
				if (match>0) {
					startpoint=middle+1;
					Debug2.assertTrue(endpoint>=startpoint);
				} else {
					endpoint=middle;
				}
			} else {
				// the range shrank to a single entry without a match
				Debug2.assertTrue(middle==startpoint);
				exact=false;
				break;
			}
		}

		// Whether or not there is a match, out becomes the global id of the entry where the search
		// stopped.
		out.value+=endpoint;

		// The search can land on any of several equal entries, so it steps back while earlier
		// entries still match and lowers out by one for each.
		if (match==0) {
			while (endpoint!=0) { // ensure it starts at the first matching entry
				endpoint--;
				loadPageInfo(page, endpoint,null,null,loc,requested);
				parseHeader(nativeBuffer, (int)loc.value, (int)requested.value,raw_start,raw_length,null,null);
				match=collator.compareFrom(needle,0,needle.length,nativeBuffer,(int)raw_start.value,(int)raw_length.value,strict);
				if (match!=0) {
					break;
				}
				out.value-=1;
			}
		} else
		if (strict) {
			// Only repositions out: the call resets out and searches again non-strictly, and its
			// return value is ignored, so a strict miss still returns false.
			seekEntry(needle,false,out);

			return false;
		}
		// Reached on a match (true) or a non-strict miss (false).
		return exact;
	}


	/**
	 * Page layout: a 2-byte big-endian count, then one 6-byte record per entry holding three
	 * big-endian 16-bit fields (index, length, offset from the end of the table), then the entry
	 * bytes. An entry's region runs from its offset up to the next entry's offset.
	 */
	protected void loadPageInfo(int page, int offset, TimestampHolder index, TimestampHolder length_in_pg, TimestampHolder in_pg, TimestampHolder in_pg_len) throws DecodeException,CorruptDataException, IOException {
		// Reads the source only when a different page is wanted; repeated lookups on one page
		// reuse the buffer.
		if (page!=bufferPage) {
			checkPage(page);
			if (nativeBuffer==null) {
				nativeBuffer=new byte[65535];
			}
			nativeBufferLength=source.read(page, 0, nativeBuffer);
			bufferPage=page;
		}
		int m=nativeBufferLength;
		if (m<2) { // header-length must fit
			throw new DecodeException();
		}

		int count=((int)nativeBuffer[0]&(int)0xFF);
		count = (count<<8) | ( (int)nativeBuffer[1]&(int)0xFF);

		if  (offset<0 || count<=offset) {
			throw new DecodeException();
		}

		int header=count*6+2; // size of the entry table
		if (header>m) {
			throw new DecodeException();
		}

		// Record position of this entry; for example, offset 1 starts at byte 8.
		int nat=(int)offset*6+2;
		Debug2.assertTrue(nat<m);

		int k=(((int)nativeBuffer[nat]&(int)0xFF)<<8) | ((int)nativeBuffer[nat+1]&(int)0xFF);
		if (index!=null) index.value=(long)k;

		k=(((int)nativeBuffer[nat+2]&(int)0xFF)<<8) | ((int)nativeBuffer[nat+3]&(int)0xFF);
		if (length_in_pg!=null) length_in_pg.value=(long)k;

		// Stored offsets count from the end of the table. For example, with 3 entries the header
		// is 20 bytes, so a stored 5 means byte 25.
		int k_pos=((((int)nativeBuffer[nat+4]&(int)0xFF)<<8) | ((int)nativeBuffer[nat+5]&(int)0xFF))+header;
		Debug2.assertTrue(k_pos<=nativeBufferLength);
		if (k_pos>nativeBufferLength) {
			throw new DecodeException();
		}
		if (in_pg!=null) in_pg.value=(long)k_pos;

		// the region ends where the next entry starts, or at the end of the page
		if (offset+1==count) {
			if (in_pg_len!=null) in_pg_len.value=(int)nativeBufferLength-k_pos;
		} else {
			// nat+10 and nat+11 are the offset field of the next record, six bytes further on; it
			// exists because offset+1 is below count.
			int next_k=((int)nativeBuffer[nat+10]&(int)0xFF);
			next_k=((next_k<<8) | ((int)nativeBuffer[nat+11]&(int)0xFF))+header;
			if (next_k<k_pos || next_k>nativeBufferLength) {
				throw new DecodeException();
			}

			if (in_pg_len!=null) in_pg_len.value=next_k-k_pos;
		}
	}

	/**
	 * Turns a global entry id into its page and position, then fills the same outputs as
	 * loadPageInfo.
	 */
	protected void resolve(int offset, TimestampHolder index, TimestampHolder length_in_pg, TimestampHolder in_pg, TimestampHolder in_pg_len) throws DecodeException,CorruptDataException, IOException {
		TimestampHolder loc=new TimestampHolder();
		int page=getPageSpan(pages, offset, loc);
		Debug2.assertTrue(page>=0);
		loadPageInfo(page, (int)loc.value,index,length_in_pg,in_pg,in_pg_len);
	}

	/**
	 * Decodes the entry's first part, or the whole entry when it has no 0x00 header, with the
	 * named charset. It relies on nativeBuffer still holding the page that resolve loaded.
	 */
	public String getString(int offset, String encoding) throws DecodeException,CorruptDataException, IOException {
		TimestampHolder start=new TimestampHolder();
		TimestampHolder length=new TimestampHolder();

		resolve(offset,null,null,start,length);
		// here, start=offset of the body; length=length of the body
		parseHeader(nativeBuffer,(int)start.value,(int)length.value,start,length,null,null); // start=start of content; length=length of content
		return new String(nativeBuffer,(int)start.value,(int)length.value,encoding);
	}

	/**
	 * Same as getString but decodes the raw region that follows the first part.
	 */
	public String getCompareable(int offset, String encoding) throws DecodeException,CorruptDataException, IOException {
		TimestampHolder start=new TimestampHolder();
		TimestampHolder length=new TimestampHolder();

		resolve(offset,null,null,start,length);
		// here, start=offset of the body; length=length of the body
		parseHeader(nativeBuffer,(int)start.value,(int)length.value,null,null,start,length); // start=start of content; length=length of content
		return new String(nativeBuffer,(int)start.value,(int)length.value,encoding);
	}

	/**
	 * Asks the source to schedule the page that holds offset, passing dispatch along; while the
	 * source is busy nothing is scheduled.
	 */
	public void precache(int offset, Runnable dispatch) {
		int page=findPage(offset);
		if (!source.isBusy()) {
			source.schedule(page, dispatch);
		}
	}

	/**
	 * Reports whether the page for offset is available from the source, without loading it.
	 */
	public boolean isCached(int offset) {
		int page=findPage(offset);
		return source.isAvailable( page );
	}
}
