/*
 * Holds one node of the app menu tree, with its id, name, parent, type, tag, url and child nodes.
 * The child list is never null, since it starts empty and the setter replaces null with an empty
 * list.
 */
package kszj.tools;

import java.io.Serializable;
import java.util.ArrayList;

/** A node of the app menu tree the server's applist sends. */
public class App implements Serializable {
	/**
	 * A fixed version id keeps the serialized form readable while the fields stay the same.
	 */
	private static final long serialVersionUID = 1L;
	private String id;
	private String name;
	private String parentid;
	private int type;
	private String tag;
	private String url;
	private ArrayList<App> childs = new ArrayList<App>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setParentid(String parentid) {
		this.parentid = parentid;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public ArrayList<App> getChilds() {
		return childs;
	}

	public void setChilds(ArrayList<App> childs) {
		// Null is replaced so callers can iterate getChilds without a null check.
		this.childs = childs == null ? new ArrayList<App>() : childs;
	}
}
