package app.codec;

import app.ads2.TimestampHolder;
import app.logs.Debug2;
import app.lookup.DictionaryLoader;
import rtf.Document;

public class RecordCursor {

	Document head, root;

	public RecordCursor(Document root) {
		reset(root);
	}

	protected static boolean parseRecordRef(Document innerTree, TimestampHolder returnOffset, TimestampHolder returnLength) {
		Debug2.assertTrue(innerTree!=null);
		Debug2.assertTrue(innerTree.kind()==9);

		Document c=innerTree.firstChild();
		Debug2.assertTrue(c!=null);
		Debug2.assertTrue(c.kind()==1 || c.kind()==7);
		Debug2.assertTrue(c.nextSibling()==null || c.nextSibling().kind()==8);

		if (c.kind()!=7)return false;

		String fullHandle=c.getAttribute(1);
		if (fullHandle==null) return false;

		Debug2.assertTrue(fullHandle.startsWith("rec://"));

		// skip the marker (rec://)
		int ptr_cv=6;
		returnOffset.value=0;

		// Stops at the first non-digit; with no digits the value stays 0.
		while (ptr_cv<fullHandle.length() && fullHandle.charAt(ptr_cv)>='0' && fullHandle.charAt(ptr_cv)<='9') {
			returnOffset.value*=10;
			returnOffset.value=returnOffset.value+((long)fullHandle.charAt(ptr_cv)-48L);
			ptr_cv++;
		}

		// skip the separator
		ptr_cv++;

		returnLength.value=0;

		while (ptr_cv<fullHandle.length() && fullHandle.charAt(ptr_cv)>='0' && fullHandle.charAt(ptr_cv)<='9') {
			returnLength.value*=10;
			returnLength.value=returnLength.value+((long)fullHandle.charAt(ptr_cv)-48L);
			ptr_cv++;
		}

		return true;
	}

	/**
	 * Returns attribute 2 of a kind 7 first child when present; otherwise resolves the kind 1
	 * node, which is either the first child itself or the kind 7 node's own first child.
	 */
	protected static String nameOf(Document dest) {
		Debug2.assertTrue(dest!=null);
		Debug2.assertTrue(dest.kind()==9);

		Document p=dest.firstChild();
		Debug2.assertTrue(p!=null);
		Debug2.assertTrue(p.nextSibling()==null || p.nextSibling().kind()==8);

		if (p.kind()==7) {
			if (p.getAttribute(2)!=null) {
				return p.getAttribute(2);
			}
			p=p.firstChild();
		}
		Debug2.assertTrue(p!=null);
		Debug2.assertTrue(p.kind()==1);

		return DictionaryLoader.resolve(p);
	}

	/**
	 * Like nameOf but ignores attribute 2, so a kind 7 entry yields its inner kind 1 text.
	 */
	protected static String valueOf(Document dest) {
		Debug2.assertTrue(dest!=null);
		Debug2.assertTrue(dest.kind()==9);

		Document p=dest.firstChild();
		Debug2.assertTrue(p!=null);
		Debug2.assertTrue(p.nextSibling()==null || p.nextSibling().kind()==8);

		if (p.kind()==7) {
			p=p.firstChild();
			Debug2.assertTrue(p!=null && p.nextSibling()==null);
		}
		Debug2.assertTrue(p.kind()==1);
		return DictionaryLoader.resolve(p);
	}

	public boolean findRecord(String name, TimestampHolder returnOffset, TimestampHolder returnLength) {
		if (name==null)return false;
		Document p=head;
		// Walks with getNext from head, not only root's children. The first exact match in that
		// order wins.
		while (p!=null) {
			if (p.kind()==9) {
				String t=nameOf(p);
				if (t!=null) {
					if (t.compareTo(name)==0){
						// Stops at the first name match even when its reference cannot be parsed,
						// and returns false in that case.
						return parseRecordRef(p,returnOffset,returnLength);
					}
				}
			}
			p=p.getNext();
		}
		return false;
	}

	/**
	 * The new cursor shares this cursor's head, so lookups on it still walk from the same start.
	 */
	public RecordCursor child(int idx) {
		Debug2.assertTrue(hasChildren(idx));
		Document src=nodeAt(idx);
		return new RecordCursor(head,src);
	}

	public boolean hasChildren(int idx) {
		Document src=nodeAt(idx);
		// childCount on the child cursor counts only kind 8 content, which this test checks.
		return src.content().kind()==8;
	}

	/**
	 * Steps idx siblings from the first child of root's content; idx must be below childCount.
	 */
	protected Document nodeAt(int idx) {
		Debug2.assertTrue(idx<childCount());
		Debug2.assertTrue(root.kind()==0 || root.kind()==9);
		Document p=root.content().firstChild();
		for (;idx>0;idx--) p=p.nextSibling();
		return p;
	}

	public int childCount() {
		if (root==null)return 0;
		Debug2.assertTrue(root.kind()==0 || root.kind()==9);
		Document result=root.content();

		Debug2.assertTrue(result!=null);

		int m=0;
		// Returns 0 for a null root or for content that is not kind 8.
		if (result.kind()!=8)return 0;
		Document p=result.firstChild();
		while (p!=null) {
			Debug2.assertTrue(p.kind()==9);
			p=p.nextSibling();
			m=m+1;
		}
		return m;
	}

	public String nameAt(int idx) {
		return nameOf(nodeAt(idx));
	}

	public String valueAt(int idx) {
		return valueOf(nodeAt(idx));
	}

	/**
	 * null clears both fields, so childCount gives 0 and name lookups find nothing.
	 */
	public void reset(Document root) {
		head=this.root=null;

		if (root!=null) {
			Debug2.assertTrue(root.kind()==0 && root.content()!=null);
			Debug2.assertTrue(root.content()==root.firstChild());
			Debug2.assertTrue(root.content().kind()==8);
			this.root=root;
			this.head=root;
		}
	}

	/**
	 * Same walk as findRecord, returning the first matching entry's value, or null.
	 */
	public String valueByName(String name) {
		if (name==null)return null;

		Document p=head;
		while (p!=null) {
			if (p.kind()==9) {
				String t=nameOf(p);
				if (t!=null) {
					if (t.compareTo(name)==0){
						return valueOf(p);
					}
				}
			}
			p=p.getNext();
		}
		return null;
	}

	/**
	 * Skips reset's checks because node is a kind 9 entry rather than a kind 0 root.
	 */
	private RecordCursor(Document head, Document node) {
		this.head=head;
		this.root=node;
	}


}
