/*
 * Renders each Question as a grid cell showing its index. The cell background marks the question
 * as unanswered, answered correctly or answered wrongly. Recycled cells keep an ExamItemViewHolder
 * in their tag, so findViewById runs only on first inflation.
 */
package com.solnerel.kaoshi.fund;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnerel.data.Question;

import java.util.List;

public class QuestionGridAdapter extends ArrayAdapter<Question> {

	Activity activity;

	public QuestionGridAdapter(Activity context, List<Question> objects) {
		super(context, 0, objects);
		this.activity = context;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ExamItemViewHolder holder = null;
		if (convertView == null) {
			convertView = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.item_examitem, null);
			holder = new ExamItemViewHolder();
			holder.number = (TextView) convertView.findViewById(R.id.itemnum);
			holder.container = (LinearLayout) convertView.findViewById(R.id.ll);
			convertView.setTag(holder);
		} else {
			holder = (ExamItemViewHolder) convertView.getTag();
		}
		Question q = getItem(position);
		// Shows the question's own index rather than the adapter position, so numbering follows
		// the data whatever order the list holds.
		holder.number.setText("" + q.getIndex());

		// -1 means not answered yet; otherwise mark right or wrong
		if (q.getUserAnswer() == -1) {
			holder.container.setBackgroundResource(R.drawable.bg_examitem);
		} else if (q.getUserAnswer() == q.getAnswer()) {
			holder.container.setBackgroundResource(R.drawable.bg_examitem_r);
		} else {
			holder.container.setBackgroundResource(R.drawable.bg_examitem_w);
		}
		return convertView;
	}

	static class ExamItemViewHolder {
		TextView number;
		LinearLayout container;
	}
}
