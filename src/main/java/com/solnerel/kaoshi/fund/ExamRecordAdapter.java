/*
 * Lists past exam attempts. Each row shows the attempt number from one, a score, the item's
 * content text, and a subject label found through AppConfig by the item's id.
 */
package com.solnerel.kaoshi.fund;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solnerel.data.ReplyItem;

import java.util.List;

public class ExamRecordAdapter extends ArrayAdapter<ReplyItem> {

	public ExamRecordAdapter(Activity activity, List<ReplyItem> history) {
		super(activity, 0, history);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ExamRecordHolder holder;

		// Inflated once per recycled view; the holder keeps the three text views.
		if (convertView == null) {
			convertView = ((Activity) getContext()).getLayoutInflater()
					.inflate(R.layout.item_examrecord, null);

			holder = new ExamRecordHolder();
			holder.titleView = (TextView) convertView.findViewById(R.id.title);
			holder.timesView = (TextView) convertView.findViewById(R.id.times);
			holder.tablesView = (TextView) convertView.findViewById(R.id.tables);			
			convertView.setTag(holder);

		} else {
			holder = (ExamRecordHolder) convertView.getTag();
		}


		ReplyItem item = getItem(position);
		
		// For example, position 0 with getSex() returning 85 gives "第1次考试（85分）".
		holder.titleView.setText("第"+(position+1)+"次考试（"+item.getSex()+"分）");
		holder.timesView.setText(item.getContent());
		
		// subjectNames and subjectIds are parallel arrays, and subjectIds must be at least as
		// long. The first value equal to item.getId() picks the label.
		holder.tablesView.setText("");
		// The label was cleared first, so a recycled row whose id matches nothing shows no label
		// left from an earlier item.
		for(int i=0;i<AppConfig.subjectNames.length;i++)
		{
		   if (item.getId() == AppConfig.subjectIds[i])
		   {
			holder.tablesView.setText(AppConfig.subjectNames[i]);				
				break;
		   }
		}

		return convertView;
	}

	static class ExamRecordHolder {
		TextView titleView;
		TextView timesView;
		TextView tablesView;
	}
}
