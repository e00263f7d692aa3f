/*
 * Plain mutable bean for one tree node, with no logic tying classId, cid and fid together; callers
 * fill it through the setters.
 */
package com.solnerel.data;

import java.util.ArrayList;
import java.util.List;

/** A node of a two-level tree: a chapter (classId, num questions) or an outline item (cid under fid, tag). */
public class DagangItem {
	private String title;
	private int classId, num, cid, fid, tag;
	private boolean hasChild, expanded, loaded;
	/**
	 * Starts as an empty list, so getChildren returns null only after setChildren(null).
	 */
	private List<DagangItem> children = new ArrayList<DagangItem>();

	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public int getClassId() { return classId; }
	public void setClassId(int classId) { this.classId = classId; }
	public int getNum() { return num; }
	public void setNum(int num) { this.num = num; }
	public void setHasChild(boolean hasChild) { this.hasChild = hasChild; }
	public List<DagangItem> getChildren() { return children; }
	public void setChildren(List<DagangItem> children) { this.children = children; }
	public boolean isExpanded() { return expanded; }
	public void setExpanded(boolean expanded) { this.expanded = expanded; }
	public int getCid() { return cid; }
	public void setCid(int cid) { this.cid = cid; }
	public int getFid() { return fid; }
	public void setFid(int fid) { this.fid = fid; }
	public int getTag() { return tag; }
	public void setTag(int tag) { this.tag = tag; }
	public void setLoaded(boolean loaded) { this.loaded = loaded; }
}
