/*
 * Mutable holder with getters and setters only; id and num are 0 and title and table are null
 * until they are set.
 */
package com.solnerel.data;

/** One row of a list: a chapter, paper, section, area or question, with its title, id, count and table. */
public class FavoriteItem {
	private String title;
	private int id;
	private int num;
	private String table;

	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public int getNum() { return num; }
	public void setNum(int num) { this.num = num; }
	public String getTable() { return table; }
	public void setTable(String table) { this.table = table; }
}
