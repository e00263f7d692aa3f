/*
 * Shows favorites as rows with an HTML-rendered title and a number starting from one. The class
 * also holds two bitmap helpers: one rescales a bitmap to an exact size, and one decodes an image
 * from the app's assets through the activity's resources.
 */
package com.solnerel.kaoshi.fund;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solnerel.data.FavoriteItem;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class FavoriteAdapter extends ArrayAdapter<FavoriteItem> {
	Activity activity;

	public FavoriteAdapter(Activity activity, List<FavoriteItem> items) {
		super(activity, 0, items);
		this.activity = activity;
	}

	@Override
	public View getView(int position, View convertView,  ViewGroup parent) {
		FavoriteHolder holder;

		if (convertView == null) {
			convertView = ((Activity) getContext()).getLayoutInflater()
					.inflate(R.layout.item_fav, null);

			holder = new FavoriteHolder();
			holder.titleView = (TextView) convertView.findViewById(R.id.title);
			holder.numView = (TextView) convertView.findViewById(R.id.num);
			convertView.setTag(holder);

		} else {
			holder = (FavoriteHolder) convertView.getTag();
		}

		FavoriteItem item = getItem(position);

		// The title is parsed as HTML, so tags in it are rendered rather than shown as text.
		holder.titleView.setText(Html.fromHtml(item.getTitle()));
		holder.numView.setText("" + (position + 1));

		return convertView;
	}

	static class FavoriteHolder {
		TextView titleView;
		TextView numView;
	}

	/**
	 * Takes height before width. Each axis is scaled on its own, so the aspect ratio is not kept.
	 * For example, a 200×100 bitmap scaled to 100×100 uses factors 0.5 across and 1.0 down.
	 */
	public  Bitmap scaleBitmap(Bitmap origin, int newHeight, int newWidth) {
		int width = origin.getWidth();
		int height = origin.getHeight();
		Matrix matrix = new Matrix();
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight)/ height;
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap newBM = Bitmap.createBitmap(origin, 0, 0, width, height, matrix,
				true);
		// Falls back to the bitmap passed in if no new one is returned.
		if (newBM == null) {
			newBM = origin;
		}
		return newBM;

	}

	/**
	 * The path is relative to the assets folder. Returns null if the file cannot be opened or the
	 * stream cannot be decoded.
	 */
	Bitmap loadAssetBitmap(String path) {
		Bitmap image = null;
		AssetManager am = activity.getResources().getAssets();
		try {
			InputStream is = am.open(path);
			image = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return image;
	}
}
