/*
 * Lists practice sets as a title and a question count, with both texts drawn in the asset font
 * light.otf.
 */
package com.solnerel.kaoshi.fund;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solnerel.data.FavoriteItem;

import java.util.List;

class QianghuaAdapter extends ArrayAdapter<FavoriteItem> {
	Activity activity;

	public QianghuaAdapter(Activity activity, List<FavoriteItem> items) {
		super(activity, 0, items);
		this.activity = activity;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		QianghuaHolder holder;

		if (convertView == null) {
			convertView = ((Activity) getContext()).getLayoutInflater()
					.inflate(R.layout.item_qianghua, null);
			
			holder = new QianghuaHolder();
			holder.titleView = (TextView) convertView.findViewById(R.id.title);
			holder.chapterNumsView = (TextView) convertView.findViewById(R.id.chapternums);			
			convertView.setTag(holder);

		} else {
			holder = (QianghuaHolder) convertView.getTag();
		}

		FavoriteItem item = getItem(position);
		
		// The font is loaded from assets on every call and applied to new and recycled rows alike.
		Typeface mFace = Typeface.createFromAsset(activity.getAssets(), "light.otf");
		
		holder.titleView.setText(item.getTitle());
		// For example, getNum() of 30 shows "30题".
		holder.chapterNumsView.setText(item.getNum()+"题");	
		holder.titleView.setTypeface(mFace);
		holder.chapterNumsView.setTypeface(mFace);

		return convertView;
	}

	static class QianghuaHolder {
		TextView titleView;
		TextView chapterNumsView;		
	}

}
