/*
 * Immutable value holding a group node's id, title, leaf flag and type. It is Serializable with a
 * fixed serialVersionUID of 1, so it can be written into a Bundle or Intent extras.
 */
package com.zenretec.phoneGroup;

import java.io.Serializable;

/** A node of the address-book group tree: a group with sub-groups, or a leaf group of members. */
public class PhoneGroupsItem implements Serializable {
	private static final long serialVersionUID = 1L;
	private int id;
	private String title;
	private boolean leaf;
	private int type;

	public PhoneGroupsItem(int id, String title, boolean leaf, int type) {
		this.id = id;
		this.title = title;
		this.leaf = leaf;
		this.type = type;
	}

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public boolean isLeaf() {
		return leaf;
	}

	public int getType() {
		return type;
	}
}
