/*
 * Plain mutable holder for one listed reply, with getters and setters only. Numeric fields are 0
 * and strings are null until set, and time is kept as the text received, without parsing.
 */
package com.solnerel.data;

/** One note (reply) under a question, as the BBS server lists it; type 1 marks the first other user's note. */
public class Reply {
	private int id, userId, grade, sex, type;
	private String userName, content, time;

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public int getUserId() { return userId; }
	public void setUserId(int userId) { this.userId = userId; }
	public int getGrade() { return grade; }
	public void setGrade(int grade) { this.grade = grade; }
	public int getSex() { return sex; }
	public void setSex(int sex) { this.sex = sex; }
	public int getType() { return type; }
	public void setType(int type) { this.type = type; }
	public String getUserName() { return userName; }
	public void setUserName(String userName) { this.userName = userName; }
	public String getContent() { return content; }
	public void setContent(String content) { this.content = content; }
	public String getTime() { return time; }
	public void setTime(String time) { this.time = time; }
}
