/*
 * Adds a tap-to-refresh header and an optional tap-to-load-more footer to a ListView. A tap sets
 * the row's label to a busy text and calls the listener; the owner then calls stopRefresh or
 * stopLoadMore to put the idle label back when its load ends. Both rows are inflated once and kept
 * in fields, so the footer can be removed and added again.
 */
package com.solnerel.xlv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solnerel.kaoshi.fund.R;

/** A ListView with one refresh header row and a load-more footer; tapping them asks the listener. */
public class XListView extends ListView {
	public interface OnListViewListener {
		void onRefresh();
		void onLoadMore();
	}

	private OnListViewListener listener;
	private View header, footer;
	private TextView headerText, headerTime, footerText;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		header = inflater.inflate(R.layout.xlistview_header, null);
		headerText = (TextView) header.findViewById(R.id.xlistview_header_text);
		headerTime = (TextView) header.findViewById(R.id.xlistview_header_time);
		footer = inflater.inflate(R.layout.xlistview_footer, null);
		footerText = (TextView) footer.findViewById(R.id.xlistview_footer_text);
		// Added as not selectable; with this header at position 0, item positions seen by click
		// listeners are shifted by one against the wrapped adapter.
		addHeaderView(header, null, false);
		header.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// With no listener set, a tap does nothing and the label stays idle.
				if (listener == null) return;
				headerText.setText("正在刷新...");
				listener.onRefresh();
			}
		});
		footer.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (listener == null) return;
				footerText.setText("正在加载...");
				listener.onLoadMore();
			}
		});
	}

	public void setPullLoadEnable(boolean enable) {
		// The count check stops a second enable from adding the same footer twice; disabling when
		// the footer is absent just finds nothing to remove.
		if (enable && getFooterViewsCount() == 0) addFooterView(footer, null, false);
		else if (!enable) removeFooterView(footer);
	}

	public void setXListViewListener(OnListViewListener l) {
		listener = l;
	}

	public void stopRefresh() {
		headerText.setText("点击刷新");
	}

	public void stopLoadMore() {
		footerText.setText("查看更多");
	}

	public void setRefreshTime(String time) {
		headerTime.setText(time);
	}
}
