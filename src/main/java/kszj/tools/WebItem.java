/*
 * A serializable tree node; serializing one item carries its whole subtree through the childs
 * list.
 */
package kszj.tools;

import java.io.Serializable;
import java.util.ArrayList;

/** A node of the web link tree: a folder (empty url, with childs) or a link. */
public class WebItem implements Serializable {
	private static final long serialVersionUID = 1L;
	private String title;
	private String url;
	/**
	 * Never defaulted: getChilds returns null until setChilds is called.
	 */
	private ArrayList<WebItem> childs;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public ArrayList<WebItem> getChilds() {
		return childs;
	}

	public void setChilds(ArrayList<WebItem> childs) {
		this.childs = childs;
	}
}
