/*
 * Mutable bean for one question row, filled through setters. answer, userAnswer and the public
 * selected field use one packed code, one digit 1 to 5 per option, so 134 means A, C and D.
 * QuestionFragment2 writes the public fields directly: tableName names the table that saveAnswer
 * updates, selected holds the current choice, and answered locks the page against further taps.
 */
package com.solnerel.data;

/** One question row of the bank (tables exam, zhenti, zhentimoni), plus the page's own state. */
public class Question {
	/**
	 * userAnswer starts at -1, which QuestionFragment2 reads as unanswered; every other int starts
	 * at 0.
	 */
	private int id, quesId, index, mode, answer, chapter, userAnswer = -1, fav, linkId;
	private String modeName, topQuestion, question, explain, optionA, optionB, optionC, optionD, optionE;
	private float score;
	public String tableName;
	/**
	 * Same packing as answer; 0 means no choice, and no option matches it when the icons are
	 * restored.
	 */
	public int selected;
	/**
	 * Once true, every option tap and a second Confirm are ignored on the page.
	 */
	public boolean answered;

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public int getQuesId() { return quesId; }
	public void setQuesId(int quesId) { this.quesId = quesId; }
	public int getIndex() { return index; }
	public void setIndex(int index) { this.index = index; }
	public int getMode() { return mode; }
	public void setMode(int mode) { this.mode = mode; }
	public String getModeName() { return modeName; }
	public void setModeName(String modeName) { this.modeName = modeName; }
	/**
	 * topQuestion and chapter have setters but no getters here.
	 */
	public void setTopQuestion(String topQuestion) { this.topQuestion = topQuestion; }
	public String getQuestion() { return question; }
	public void setQuestion(String question) { this.question = question; }
	public int getAnswer() { return answer; }
	public void setAnswer(int answer) { this.answer = answer; }
	public void setChapter(int chapter) { this.chapter = chapter; }
	public String getExplain() { return explain; }
	public void setExplain(String explain) { this.explain = explain; }
	public String getOptionA() { return optionA; }
	public void setOptionA(String s) { optionA = s; }
	public String getOptionB() { return optionB; }
	public void setOptionB(String s) { optionB = s; }
	public String getOptionC() { return optionC; }
	public void setOptionC(String s) { optionC = s; }
	public String getOptionD() { return optionD; }
	public void setOptionD(String s) { optionD = s; }
	public String getOptionE() { return optionE; }
	public void setOptionE(String s) { optionE = s; }
	public int getUserAnswer() { return userAnswer; }
	public void setUserAnswer(int userAnswer) { this.userAnswer = userAnswer; }
	public int getFav() { return fav; }
	public void setFav(int fav) { this.fav = fav; }
	public int getLinkId() { return linkId; }
	public void setLinkId(int linkId) { this.linkId = linkId; }
	public float getScore() { return score; }
	public void setScore(float score) { this.score = score; }
}
