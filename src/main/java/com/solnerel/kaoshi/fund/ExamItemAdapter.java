/*
 * Numbers exam questions from one and shades each cell by its Question's answer state: unanswered,
 * right or wrong.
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

public class ExamItemAdapter extends ArrayAdapter<Question> {
	Activity activity;

	public ExamItemAdapter(Activity activity, List<Question> items) {
		super(activity, 0, items);
		this.activity = activity;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ExamItemHolder holder;

		// A recycled view keeps its holder in the tag, so the lookups happen only once per view.
		if (convertView == null) {
			convertView = ((Activity) getContext()).getLayoutInflater()
					.inflate(R.layout.item_examitem, null);

			holder = new ExamItemHolder();
			holder.numberView = (TextView) convertView.findViewById(R.id.itemnum);			
			holder.container = (LinearLayout) convertView.findViewById(R.id.ll);
			convertView.setTag(holder);

		} else {
			holder = (ExamItemHolder) convertView.getTag();
		}

		Question item = getItem(position);
				
		holder.numberView.setText(""+(position+1));		

		// A user answer of -1 means no answer yet. Otherwise, a user answer equal to the correct
		// one, for example 2 and 2, gets bg_examitem_r, and any other value gets bg_examitem_w.
		if(item.getUserAnswer()==-1)
		{
			holder.container.setBackgroundResource(R.drawable.bg_examitem);	
		}else if(item.getUserAnswer()==item.getAnswer()){
			holder.container.setBackgroundResource(R.drawable.bg_examitem_r);	
		}else{
			holder.container.setBackgroundResource(R.drawable.bg_examitem_w);	
		}

		return convertView;
	}	
	
	static class ExamItemHolder {
		 TextView numberView;		 
		 LinearLayout container;		
	}
}
