/*
 * An ordered list of pages that is itself a tree node: key lookup returns the first page whose key
 * matches, and flattening appends each page's own sequence in list order.
 */
package com.evremex.vademecum.personalized.model;

import java.util.ArrayList;

/**
 * The wizard's steps, in order.
 */
public class PageList extends ArrayList<Page> implements PageTreeNode {
	private static final long serialVersionUID = 1L;

	public PageList(Page... pages) {
		for (Page page : pages) {
			add(page);
		}
	}

	@Override
	public Page findByKey(String key) {
		// Keys are page titles, so when two pages share a title only the first is ever found.
		for (Page page : this) {
			Page found = page.findByKey(key);
			if (found != null)
				return found;
		}
		return null;
	}

	@Override
	public void flattenCurrentPageSequence(ArrayList<Page> dest) {
		for (Page page : this) {
			page.flattenCurrentPageSequence(dest);
		}
	}
}
