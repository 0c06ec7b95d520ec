/*
 * Stand-in for the sorted-list item (com.util.sort.SortableContact): a name
 * and the letters it is sorted and grouped under, as SortListAdapter reads
 * them.
 */
package com.util.sort;

public class SortableContact {
	private final String name;
	private final String sortLetters;

	public SortableContact(String name, String sortLetters) {
		this.name = name;
		this.sortLetters = sortLetters;
	}

	public String getName() {
		return name;
	}

	public String getSortLetters() {
		return sortLetters;
	}
}
