/*
 * Renders forum replies in two layouts. The signed-in user's own replies get a row with a delete
 * button. Other replies show the poster's name, a level icon and an avatar chosen by sex, and
 * their delete buttons appear only when AppConfig.grade is 999. Each delete button carries its
 * Reply as a tag and starts a DeleteTask with an endpoint URL and that reply's id. Content text
 * color follows AppConfig.nightMode in both layouts.
 */
package com.solnerel.kaoshi.fund;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnerel.bbs.DeleteTask;
import com.solnerel.data.Reply;

import java.util.List;

@SuppressLint("InflateParams")
public class ReplyAdapter extends ArrayAdapter<Reply> {
	private Activity activity;
	/**
	 * The same list that was handed to the ArrayAdapter superclass.
	 */
	public List<Reply> items;

	public ReplyAdapter(Activity activity, List<Reply> items) {
		super(activity, 0, items);
		this.activity = activity;
		this.items = items;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final Reply reply = getItem(position);
		// A userId of 0 never counts as the current user, so replies stored with userId 0 use the
		// other layout.
		if (reply.getUserId() == AppConfig.userId && AppConfig.userId !=0) {
			// convertView is not reused; a fresh row is inflated on every call. The two layouts
			// differ, so reusing a row would need a check of which layout it has.
			convertView = activity.getLayoutInflater().inflate(
					R.layout.item_bbsreplyme, null);
			
			TextView time = (TextView) convertView.findViewById(R.id.time);
			TextView content = (TextView) convertView.findViewById(R.id.content);
			ImageButton btn_delone = (ImageButton) convertView.findViewById(R.id.btn_delone);
			TextView mybiji = (TextView) convertView.findViewById(R.id.mybiji);
			
			time.setText(reply.getTime());
			content.setText(reply.getContent());
			
			btn_delone.setVisibility(View.VISIBLE);	
			btn_delone.setTag(reply);
			btn_delone.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v) {
					Reply tapped = (Reply) v.getTag();
					// The DeleteTask parameters are the endpoint URL followed by the reply id as a
					// string.
					String[] params = { AppConfig.baseUrl+"api/DelTopic", tapped.getId()+""};
					new DeleteTask(activity).execute(params);
				}});
			
			// The "我的笔记" label appears only when the user's own reply is at position 0.
			if(position==0){
				mybiji.setVisibility(View.VISIBLE);
				mybiji.setText("我的笔记");		
			}else
			{
				mybiji.setVisibility(View.GONE);
			}
			
			if(AppConfig.nightMode){
				content.setTextColor(activity.getResources().getColor(R.color.font_color_night));
			}else{
				content.setTextColor(activity.getResources().getColor(R.color.font_color_sunny));
			}
			
		}else{		
		convertView = activity.getLayoutInflater().inflate(
				R.layout.item_bbsreply, null);
		
		TextView user = (TextView) convertView.findViewById(R.id.uname);
		TextView time = (TextView) convertView.findViewById(R.id.time);
		TextView content = (TextView) convertView.findViewById(R.id.content);
		ImageView level = (ImageView) convertView.findViewById(R.id.level);
		ImageButton btn_del = (ImageButton) convertView.findViewById(R.id.btn_del);
		ImageButton btn_delone = (ImageButton) convertView.findViewById(R.id.btn_delone);
		
		ImageView head =(ImageView)convertView.findViewById(R.id.head);
		
		TextView mybiji = (TextView) convertView.findViewById(R.id.mybiji);
		
		time.setText(reply.getTime());
		user.setText(reply.getUserName());		
		content.setText(reply.getContent());
		// Sets the level icon from the poster's grade.
		AppConfig.setLevelImage(level, reply.getGrade());
		
		// For other grades the two buttons keep whatever visibility the layout gives them.
		if (AppConfig.grade == 999) {
			btn_del.setVisibility(View.VISIBLE);	
			btn_delone.setVisibility(View.VISIBLE);
		}
		
		// Sex 0 shows the girl icon; any other value shows the boy icon.
		if(reply.getSex()==0)
		{
			head.setImageResource(R.drawable.ico_girl);	
		}else{
			head.setImageResource(R.drawable.ico_boy);	
		}
		
		btn_del.setTag(reply);
        
        btn_del.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {
				Reply tapped = (Reply) v.getTag();
				// This button calls DelALL, while btn_delone calls DelTopic, both with the same
				// reply id.
				String[] params = { AppConfig.baseUrl+"api/DelALL", tapped.getId()+""};
				new DeleteTask(activity).execute(params);
			}});

        btn_delone.setTag(reply);
        
        btn_delone.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {
				Reply tapped = (Reply) v.getTag();
				String[] params = { AppConfig.baseUrl+"api/DelTopic", tapped.getId()+""};
				new DeleteTask(activity).execute(params);
			}});
		
		
		// Replies of type 1 are labelled "网友笔记".
		if(reply.getType()==1){
			mybiji.setVisibility(View.VISIBLE);
			mybiji.setText("网友笔记");		
		}else
		{
			mybiji.setVisibility(View.GONE);
		}
		
		if(AppConfig.nightMode){
			content.setTextColor(activity.getResources().getColor(R.color.font_color_night));
		}else{
			content.setTextColor(activity.getResources().getColor(R.color.font_color_sunny));
		}
		
		}

		return convertView;
	}
}
