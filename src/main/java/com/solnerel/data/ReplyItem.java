/*
 * Plain mutable holder with getters and setters only; id and sex are 0 and the strings are null
 * until set, and no field is checked.
 */
package com.solnerel.data;

/** One row of a list: id, sex, user name, content, time. Page_ExamRecord3 keeps an exam record in it
 *  (class, score, time used, date, answers). */
public class ReplyItem {
	private int id;
	private int sex;
	private String userName;
	private String content;
	private String time;

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public int getSex() { return sex; }
	public void setSex(int sex) { this.sex = sex; }
	public String getUserName() { return userName; }
	public void setUserName(String userName) { this.userName = userName; }
	public String getContent() { return content; }
	public void setContent(String content) { this.content = content; }
	public String getTime() { return time; }
	public void setTime(String time) { this.time = time; }
}
