/*
 * Shows each FavoriteItem as a numbered list row with its title, a done/total count and a progress
 * bar. The done count for each item is read from the "myflag" SharedPreferences file. Recycled
 * rows keep a ChapterViewHolder in their tag, so findViewById runs only when a row is first
 * inflated.
 */
package com.solnerel.kaoshi.fund;

import android.app.Activity;
import android.content.SharedPreferences;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solnerel.data.FavoriteItem;

import java.util.List;

class ChapterTitleAdapter extends ArrayAdapter<FavoriteItem> {

	/**
	 * Row badges cycle through these seven drawables by position, so position 9 gets 9 % 7 = 2,
	 * which is bg_round_3.
	 */
	private int[] chapterBackgrounds = new int[] { R.drawable.bg_round_1, R.drawable.bg_round_2, R.drawable.bg_round_3,
			R.drawable.bg_round_4, R.drawable.bg_round_5, R.drawable.bg_round_6, R.drawable.bg_round_7, };
	private SharedPreferences prefs;

	public ChapterTitleAdapter(Activity context, List<FavoriteItem> objects) {
		super(context, 0, objects);
		this.prefs = context.getSharedPreferences("myflag", Activity.MODE_PRIVATE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ChapterViewHolder holder = null;

		if (convertView == null) {
			convertView = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.item_title, null);
			holder = new ChapterViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.chapterCount = (TextView) convertView.findViewById(R.id.chapternums);
			holder.number = (TextView) convertView.findViewById(R.id.num);
			holder.progressBar = (ProgressBar) convertView.findViewById(R.id.my_progress);
			convertView.setTag(holder);
		} else {
			holder = (ChapterViewHolder) convertView.getTag();
		}

		FavoriteItem chapter = getItem(position);
		holder.title.setText(chapter.getTitle());
		// The key joins title and id with no separator, so title "A" with id 5 reads "donenum_A5";
		// a missing key counts as 0 done.
		int chapterDoneNum = this.prefs.getInt("donenum_" + chapter.getTitle() + chapter.getId(), 0);
		String numLabel = "<font color=#00a1e0>" + chapterDoneNum + "</font>/" + chapter.getNum();
		holder.chapterCount.setText(Html.fromHtml(numLabel));

		// Multiplying before dividing keeps partial progress from truncating to 0: 3 done of 8
		// gives 300 / 8 = 37.
		holder.progressBar.setProgress(chapterDoneNum * 100 / chapter.getNum());
		// The shown number is 1-based while position is 0-based.
		holder.number.setText("" + (position + 1));
		holder.number.setBackgroundResource(chapterBackgrounds[position % chapterBackgrounds.length]);
		return convertView;
	}

	static class ChapterViewHolder {
		TextView title;
		TextView chapterCount;
		ProgressBar progressBar;
		TextView number;
	}
}
