/*
 * Shows a two-level expandable outline. The top groups are the items whose fid equals fatherId,
 * and each group's children are the items whose fid equals that group's cid. onCreateView builds
 * the list and an adapter over the shared groups list. It then parses the JSON array cached in the
 * "dagangdata" preferences if the cached version is current, and otherwise calls loadData.
 * loadData fetches the same JSON on a worker thread and posts it to handler, which on the main
 * thread runs parseData and caches the body on success. Tapping a child opens Page_Daganginfo for
 * that item.
 */
package com.solnerel.kaoshi.fund;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.idunnololz.widgets.AnimatedExpandableListView;
import com.solnerel.data.DagangItem;
import analytics.AnalyticsHelper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class DagangFragment extends Fragment {

	/**
	 * Set in onCreateView. The handler uses its context for preferences and toasts, so no message
	 * may be handled before the view exists.
	 */
	private View rootView; 
	/**
	 * Only loadData assigns this field and loadingAnimation. The handler stops and hides them,
	 * which works because loadData's worker is the only sender of messages.
	 */
	private LinearLayout progressLayout;
	
	private AnimationDrawable loadingAnimation;

	
	/**
	 * The adapter holds this same list object, so parseData clears and refills it in place.
	 * Assigning a new list here would leave the adapter showing the old one.
	 */
	private List<DagangItem> groups = new ArrayList<DagangItem>();
	AnimatedExpandableListView listView;
	DagangAdapter adapter= null;
	
	/**
	 * Parent id of the top groups. It also selects the cache keys and the fatherid query
	 * parameter, and onCreateView resets it to 0 before any of these are used.
	 */
	int fatherId=1;
	int depth;
	String currentTitle,currentDescription;
	

	/**
	 * Message codes for handler. They only need to differ from each other.
	 */
	final  int errorWhat =0x109;
	final int successWhat=0x108;
		@SuppressLint("HandlerLeak")
		private Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
	
				// msg.obj holds the whole response body as one string.
				case successWhat: {
					loadingAnimation.stop();
					progressLayout.setVisibility(View.GONE);
					String result = (String)msg.obj; 
					// An empty or null body, or one that does not parse (told as a network error),
					// leaves both the list and the cache unchanged. The view's context is used
					// because the user may have left the tab (getActivity() is then null) before
					// the reply arrived.
					if(result!=null && result.length()>0 && parseData(result))
					{
						// The keys carry fatherId: with fatherId 0 they are "dagang_0" and
						// "DagangVersion_0", the same keys onCreateView reads.
						SharedPreferences settings = rootView.getContext().getSharedPreferences("dagangdata", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						editor.putString("dagang_"+fatherId, result);
						// Storing the current version lets the next onCreateView use this copy and
						// skip the network until AppConfig.dagangVersion is raised.
						editor.putInt("DagangVersion_"+fatherId,
								AppConfig.dagangVersion);
						editor.commit();						
					}
					else if(result!=null && result.length()>0)
						Toast.makeText(rootView.getContext(), "网络错误！", Toast.LENGTH_SHORT).show();
				   } 
				   break;
				// msg.obj holds the text to toast.
				case errorWhat:	
					loadingAnimation.stop();
					progressLayout.setVisibility(View.GONE);
					Toast.makeText(rootView.getContext(), (String)msg.obj, Toast.LENGTH_SHORT).show();
					break;
					}
				}
				super.handleMessage(msg);
         		}
		   };	
   
		   

			@Override
			public void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
			}
								
			
			@Override  
		    public View onCreateView(LayoutInflater inflater, ViewGroup container,  
		            Bundle savedInstanceState) {
								
				rootView = inflater.inflate(R.layout.page_ke4, null);  

				// Overrides the field's initial 1, so the top groups are the items with fid 0.
				fatherId=0;
				
				listView = (AnimatedExpandableListView)rootView.findViewById(R.id.itemlist);  
				// Transparent selector and no built-in indicator, because getGroupView draws its
				// own expand icon from the item's expanded flag.
				listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
				listView.setGroupIndicator(null);    
				// groups may already hold items from an earlier view of this fragment instance;
				// the loop below marks every one expanded so its icon and list state agree.
				adapter = new DagangAdapter(getActivity());
				adapter.setData(groups);
				listView.setAdapter(adapter);
                
	            for(int i=0; i < adapter.getGroupCount(); i++){
	            	groups.get(i).setExpanded(true);
	                listView.expandGroup(i);  
	            }  
	            adapter.notifyDataSetChanged();

	            // Changes the model flag and the list state together, because getGroupView reads
	            // the flag to pick the icon. Returning true stops the list from also toggling the
	            // group itself.
	            listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
					
					@Override
					public boolean onGroupClick(ExpandableListView parent, View v,
							int groupPosition, long id) {
						
						
						ImageView img = (ImageView) v.findViewById(R.id.img_expand);						
						if(listView.isGroupExpanded(groupPosition)){
							groups.get(groupPosition).setExpanded(false);
							listView.collapseGroupWithAnimation(groupPosition);
							img.setImageResource(R.drawable.ico_expand_open);
						}
						else
						{
							groups.get(groupPosition).setExpanded(true);
							listView.expandGroupWithAnimation(groupPosition);
							img.setImageResource(R.drawable.ico_expand_close);

						}
						
						return true;
					}
				});
	            
	            // Passes the tapped child's cid as "classid", plus its title and tag. Returning
	            // true marks the click as handled.
	            listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
					
					@Override
					public boolean onChildClick(ExpandableListView parent, View v,
							int groupPosition, int childPosition, long id) {
						
						
						
				    	Intent intent = new Intent();
				        intent.setClass(getActivity(), Page_Daganginfo.class);
				        Bundle bundle=new Bundle();
				       
				        bundle.putInt("classid", groups.get(groupPosition).getChildren().get(childPosition).getCid() );
				        bundle.putString("title", groups.get(groupPosition).getChildren().get(childPosition).getTitle() );
				        bundle.putInt("tag", groups.get(groupPosition).getChildren().get(childPosition).getTag() );
				        
				        intent.putExtras(bundle);
				        startActivity(intent);  
			
				        getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
						
						return true;
					}
				});
	            
	        	// Uses the cache only when its stored version is at least the configured one. For
	        	// example, stored 3 with config 3 reads the cache; with config 4 it fetches again.
	        	SharedPreferences dagangdata = getActivity().getSharedPreferences("dagangdata",Context.MODE_PRIVATE);
	    		int dagangVersion = dagangdata.getInt("DagangVersion_"+fatherId, 0);
	    		if (dagangVersion >= AppConfig.dagangVersion) {
	    			String result = dagangdata.getString("dagang_"+fatherId, null);
	     			// A cached body of 20 characters or fewer is ignored.
	     			if (result != null && result.length()>20){	    		
	    				parseData(result);
	    			}
	    			// Still empty if the cached JSON failed to parse or held no item with fid
	    			// equal to fatherId; either case falls back to the network.
	    			if(groups.size()==0)
	    			{
	    				loadData();
	    			} 
	    		}else{
	    			loadData();
	    		}				
				
				return rootView;  
		    }  
			
			
			/**
			 * Shows the progress layout and starts its animation, then fetches on a new thread. It
			 * needs rootView to be set, so it is only called from onCreateView.
			 */
			private void loadData()
			{
				progressLayout =(LinearLayout)rootView.findViewById(R.id.progress);			
				View progressBar =  rootView.findViewById(R.id.pb);
				progressBar.setVisibility(View.VISIBLE);
				progressLayout.setVisibility(View.VISIBLE);
				
				// The pb view's background must be an AnimationDrawable, or this cast throws.
				loadingAnimation = (AnimationDrawable)(progressBar.getBackground());
				loadingAnimation.start();	
							
				// The worker only performs the network work. It hands its result to handler and
				// never touches views.
				new Thread(new Runnable() {
					@Override
						public void run() {
						
						HttpURLConnection conn = null;
						try {
							// For example, with fatherId 0 the query ends in "fatherid=0".
							String requrl = AppConfig.baseUrl+"api/DagangList?appid=45&fatherid="+fatherId;
							URL url = new URL(requrl);
							conn = (HttpURLConnection) url
									.openConnection();
							conn.setDoInput(true);
							conn.setConnectTimeout(5000);// 设置5秒的连接超时
							conn.setRequestMethod("GET");
							// Both the connect and read timeouts are 5 seconds. Running past
							// either throws, which sends the error message.
							conn.setReadTimeout(5000);
							conn.connect();
							
							InputStream inStream = conn.getInputStream();
							
							StringBuffer sb = new StringBuffer();/*建立字符缓冲区*/
							// Lines are joined without newlines, which does not change the meaning
							// of a JSON body.
							BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));
							String line = null;
							while((line = reader.readLine()) != null){
								sb.append(line);}
							String result = sb.toString();
							reader.close();

							// Each run sends exactly one message: success here, or error from the
							// catch. The finally block still disconnects after this return.
							handler.sendMessage(handler.obtainMessage(successWhat, result));
							
							return;
							
						} catch (Exception e) {
							handler.sendMessage(handler
									.obtainMessage(errorWhat, "网络错误！"));
						} finally {
							if (conn != null)
								conn.disconnect();
						}
						return;
					}}).start();	
			   }
	
			
			/**
			 * Expects a JSON array of objects, each with title, cid, fid and tag. Only two levels
			 * are built, so items nested below a child are never shown. A missing key or a
			 * non-array input throws before groups is cleared, which keeps the previous list, and
			 * returns false.
			 */
			private boolean parseData(String json)
			{
				   
	        		try { 
                    JSONArray jr = new JSONArray(json);//取得JSONArray	
                	List<DagangItem> allItems = new ArrayList<DagangItem>(); 
                	
	        		// Every item is parsed first. groups is touched only after the whole array has
	        		// been read.
	        		for(int i = 0; i < jr.length(); i++) {
	        				JSONObject jo = jr.getJSONObject(i);
	        				DagangItem item = new DagangItem();
   
	        				item.setTitle(jo.getString("title"));
	        				item.setCid(jo.getInt("cid"));
	        				item.setFid(jo.getInt("fid"));
	        				item.setTag(jo.getInt("tag"));
	        				item.setExpanded(true);	
	     	        		item.setLoaded(false);
	        				allItems.add(item);
	        		}
	        		
		    		groups.clear();
	        		// Groups keep the order they have in the JSON array.
	        		for(int i = 0; i < allItems.size(); i++) {
		        		if (allItems.get(i).getFid()==fatherId)
		        			{
		        			groups.add(allItems.get(i));
		        			}
	        		}
                    

	        		// For example, the items (cid 1, fid 0), (cid 5, fid 1) and (cid 6, fid 1)
	        		// give one group, cid 1, with children 5 and 6.
	        		for(int i = 0; i < groups.size(); i++) {

		    			List<DagangItem> children = new ArrayList<DagangItem>();
		            	for(int j = 0; j < allItems.size(); j++) {
			        		if (allItems.get(j).getFid()==groups.get(i).getCid())
			        			{
			            			children.add(allItems.get(j));		        			
			        			}
		        		}
		            	groups.get(i).setChildren(children);
                    	groups.get(i).setLoaded(true);
                    }
	        		// Every item was created with expanded set to true, so every group is expanded
	        		// again after the refresh to match.
	        		adapter.notifyDataSetChanged();
	                for(int i=0; i < adapter.getGroupCount(); i++){
		                listView.expandGroup(i);  
	                }  
	                return true;
    			}catch (Exception e)
    			{
    				return false;
    			}
			}
		

			
		
		/**
		 * Shared by group and child rows. Only group rows fill numView.
		 */
		static class DagangViewHolder {
			TextView titleView;
			ImageView iconView;
			TextView numView;
						
		}		
		/**
		 * Reads whatever list setData gave it, so setData must be called before the adapter is
		 * attached.
		 */
		private class DagangAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter
		{
            private Context context;
            private SharedPreferences prefs;

            private  List<DagangItem> items;  
            private LayoutInflater inflater;  
            
            public DagangAdapter(Context context)  
            {  
            	 inflater = LayoutInflater.from(context);  
                 this.context = context;
                 // The "myflag" preferences hold the per-item done counts read in getGroupView.
                 prefs = context.getSharedPreferences("myflag",Context.MODE_PRIVATE);
                 
            }  
           
            public void setData(List<DagangItem> items)  
            {  
                this.items = items;  
            }  
           
            public DagangItem getChildItem(int groupPosition, int childPosition)  
            {  
                return items.get(groupPosition).getChildren().get(childPosition);   
            }  
           
            @Override  
            public long getChildId(int groupPosition, int childPosition)  
            {  
                // Ids are list positions, which the adapter reports as stable.
                return childPosition;  
            }  


            @Override  
            public View getRealChildView(final int groupPosition, final int childPosition,  
                    final boolean isLastChild, View convertView, ViewGroup parent)  
            {
            	DagangViewHolder holder;
                DagangItem item = getChildItem(groupPosition, childPosition);    
                if (convertView == null)    {  
                    holder = new DagangViewHolder();  
                   
                    convertView = inflater.inflate(R.layout.item_dagang_sub, parent, false);  
                    
                   
                    holder.titleView = (TextView) convertView.findViewById(R.id.title);  
                    holder.iconView = (ImageView)convertView.findViewById(R.id.line);  
                    convertView.setTag(holder);  
                }  
                else {  
                    holder = (DagangViewHolder) convertView.getTag();
                }    
 
                holder.titleView.setText(item.getTitle());  
                
                // The last child of a group gets the end line image; every other child gets the
                // normal one.
                if(childPosition==items.get(groupPosition).getChildren().size()-1)
                {
                	holder.iconView.setImageResource(R.drawable.line_end);
                }else{
                  	holder.iconView.setImageResource(R.drawable.line_normal);
                }
                

                return convertView;  
            }  


            @Override  
            public int getRealChildrenCount(int groupPosition)  
            {  
                return items.get(groupPosition).getChildren().size();  
            }  

          
            public DagangItem getGroupItem(int groupPosition)  
            {  
                return items.get(groupPosition);  
            }  
            @Override  
            public int getGroupCount()  
            {  
                return items.size();  
            }  
   
  
            @Override  
            public long getGroupId(int groupPosition)  
            {  
                return groupPosition;  
            }  

			@Override
			public View getGroupView(int groupPosition, boolean isExpanded,
					View convertView, ViewGroup parent) {
				DagangViewHolder holder;
                DagangItem item = getGroupItem(groupPosition);  
                if (convertView == null)   {  
                    holder = new DagangViewHolder();  
                   
                    convertView = inflater.inflate(R.layout.item_dagang_top, parent, false);  
                    
                   
                    holder.titleView = (TextView) convertView.findViewById(R.id.title);  
                    holder.iconView = (ImageView)convertView.findViewById(R.id.img_expand);  
                    holder.numView = (TextView)convertView.findViewById(R.id.chapternums);  
                    convertView.setTag(holder);  
                }  
                else{  
                    holder = (DagangViewHolder) convertView.getTag();
                }  
 
                holder.titleView.setText(item.getTitle());  
                
                // The key joins title and cid: title "A" with cid 12 reads "donenum_A12", or 0 if
                // missing.
                int tongji = prefs.getInt("donenum_"+item.getTitle()+item.getCid(), 0);
                
                String text="";
                // The done count is green when it equals the item's tag and red otherwise. For
                // example, 5 of 5 is green and 3 of 5 is red.
                if(tongji==item.getTag()){
                	text = "<font color=#009946>"+tongji+"</font>/"+item.getTag();
                }else{
                	text = "<font color=#d4543a>"+tongji+"</font>/"+item.getTag();
                }
                holder.numView.setText(Html.fromHtml(text));
                
                // Picks the icon from the model's expanded flag, not from the isExpanded
                // parameter.
                if(item.isExpanded()){
                	 holder.iconView.setImageResource(R.drawable.ico_expand_close);
                }
                else{
                	holder.iconView.setImageResource(R.drawable.ico_expand_open);
                }

                return convertView; 
				
			}  
            
            
            @Override
            public Object getChild(int groupPosition, int childPosition) {
                return getChildItem(groupPosition, childPosition);
            }
    
            @Override
            public Object getGroup(int groupPosition) {
                return getGroupItem(groupPosition);
            }
    
            @Override
            public boolean hasStableIds() {
                return true;
            }
            @Override
            public boolean isChildSelectable(int arg0, int arg1) {                   
                return true;
            }			
		}
		
		@Override  
	    public void onPause() {
			super.onPause();
			// The page name matches the one passed to onPageStart in onResume.
			AnalyticsHelper.onPageEnd("ke1");
	    }
		
	@Override  
    public void onResume() {
		super.onResume();
		AnalyticsHelper.onPageStart("ke1");
		// adapter is null until onCreateView has run. Notifying rebinds the group rows, so they
		// reread their done counts from "myflag".
		if(adapter!=null)
		{
			adapter.notifyDataSetChanged();
		}
    }	
	
}
