/*
 * Plain mutable holder for one answered question: its id, the saved answer code, the favourite
 * flag and the table it came from.
 */
package com.solnerel.kaoshi.fund;

/** One answered question of an old bank, moved into the new bank by Page_Index. */
public class AnswerRecord {
	private int quesId, myAnswer, fav;
	private String tableName;

	public int getQuesId() { return quesId; }
	public void setQuesId(int quesId) { this.quesId = quesId; }
	public int getMyAnswer() { return myAnswer; }
	public void setMyAnswer(int myAnswer) { this.myAnswer = myAnswer; }
	public int getFav() { return fav; }
	public void setFav(int fav) { this.fav = fav; }
	public String getTableName() { return tableName; }
	public void setTableName(String tableName) { this.tableName = tableName; }
}
