/*
 * Binds RecommendItem rows into rec_listitem views for a list, reusing row views through a
 * ViewHolder kept in the view's tag. Each row's icon is loaded through ImageFetcher and then
 * cached by list position. The fetch callback paints the icon only if the holder still shows the
 * position that requested it, because a recycled row may have moved to another item by the time
 * the image arrives.
 */
package com.solnerel.recommend;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnerel.kaoshi.fund.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecommendAdapter extends ArrayAdapter<RecommendItem> {
	static class ViewHolder {
		TextView  nameView;
		TextView  infoView;
		ImageView iconView;
		/**
		 * The position this row currently shows; it is compared with the fetch token so that a
		 * late image is not drawn into a recycled row.
		 */
		int       position;
	}

	private ImageFetcher imageFetcher = new ImageFetcher();
	
	/**
	 * Keyed by list position, not by URL, so cached icons match their rows only while the item
	 * order stays the same.
	 */
	private Map<Integer,Drawable> iconCache = new HashMap<Integer,Drawable>(); 

	public RecommendAdapter(Activity activity, List<RecommendItem> appList) {

		super(activity, 0, appList);

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final ViewHolder holder;
		if (convertView == null) {
			convertView = ((Activity) getContext()).getLayoutInflater()
					.inflate(R.layout.rec_listitem, null);

			holder = new ViewHolder();
			
			holder.nameView = (TextView) convertView.findViewById(R.id.pname);
			holder.infoView = (TextView) convertView.findViewById(R.id.pinfo);
			holder.iconView = (ImageView) convertView
					.findViewById(R.id.iconimg);

			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		RecommendItem app = getItem(position);
		holder.nameView.setText(app.getName());
		holder.infoView.setText(app.getInfo());
		
		holder.position = position;

        if(iconCache.get(position) != null)
        {
        	holder.iconView.setImageDrawable(iconCache.get(position));
        }
        else
        {
	        // The position serves as the token, which lets the callback tell which row and cache
	        // slot the image belongs to.
	        imageFetcher.load(app.getPicUrl(), position, new ImageFetcher.ImageCallback() {
	            @Override
	            public void onImageLoaded(Drawable drawable, String imageUrl, int token) {
	                if (drawable != null) {
	                    if (holder.position == token)
	                    {
	                      holder.iconView.setImageDrawable(drawable);
	                    }
	                    
	                    // The drawable is cached even if the row has moved on, so the next bind of
	                    // that position finds it. A null drawable is never cached, so a failed
	                    // load is tried again on the next bind.
	                    iconCache.put(token, drawable);
	                  } 
	            	}
	            }); 
        }
		return convertView;
	}

}
