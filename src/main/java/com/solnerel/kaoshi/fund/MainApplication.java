/*
 * The application singleton: instance is set in onCreate, before any activity starts, and
 * getInstance returns it. It hands the question list between screens by reference, so every holder
 * sees the same Question objects. Activities added with addActivity stay in the list until
 * finishAll finishes them and empties it.
 */
package com.solnerel.kaoshi.fund;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.app.Application;

import com.solnerel.data.Question;

/** The application: hands the question list from Page_Topic to its pages and closes the exam screens together. */
public class MainApplication extends Application {
	private static MainApplication instance;
	private List<Question> questions;
	private List<Activity> activities = new ArrayList<Activity>();

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		AppConfig.init(this);
	}

	public static MainApplication getInstance() { return instance; }

	public void setQuestions(List<Question> questions) { this.questions = questions; }

	public List<Question> getQuestions() { return questions; }

	public void addActivity(Activity activity) { activities.add(activity); }

	public void finishAll() {
		for (Activity activity : activities)
			activity.finish();
		activities.clear();
	}
}
