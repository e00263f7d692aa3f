package com.solnerel.kaoshi.fund;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.Toast;

import org.xml.sax.XMLReader;

public class HtmlTagHandler implements Html.TagHandler {
	private Activity activity;

    public HtmlTagHandler(Activity activity) {
  	  this.activity = activity;
    }
    
	@Override
	public void handleTag(boolean opening, String tag, Editable output,
			XMLReader xmlReader) {
		// Runs on both the opening and closing tag. It lays a clickable span over the image span
		// on the last character, so tapping the image opens it.
		// Html handles <img> itself and never passes it here, so the spans are laid at the end of the document.
		if (!opening && tag.toLowerCase().equals("html")) {
		    for (ImageSpan image : output.getSpans(0, output.length(), ImageSpan.class)) {
		        String imgURL = image.getSource();
		        output.setSpan(new ImageClickSpan(activity, imgURL), output.getSpanStart(image), output.getSpanEnd(image),
		                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		    }
		}
	}
	  
    private class ImageClickSpan extends ClickableSpan {
        private Activity activity;
        private String imageUrl;
        public ImageClickSpan(Activity activity, String imageUrl){
            this.activity = activity;
            this.imageUrl = imageUrl;
        }
        public void onClick(View widget) {
        	
        	// Must build the same cache path as HtmlImageGetter.getDrawable, or clicks never find
        	// the downloaded file.
        	String hash = String.valueOf(imageUrl.hashCode());
            String path = AppConfig.dataPath + "/pic";
    		FileUtils.createDir(path);
    	    String sufix = imageUrl.split("[.]")[imageUrl.split("[.]").length - 1];
    	    path = path + "/" + hash + "." + sufix;
    	    
    	    // No file yet means the download has not finished. A file that will not decode gets a
    	    // toast instead of the viewer.
    	    if(FileUtils.fileExists(path)) {
    	    	Drawable rst = FileUtils.loadDrawable(path);
    	    	
    	    	if(rst != null){
    	    		Bitmap bitmap = ((BitmapDrawable)rst).getBitmap();
    	    		ImageViewPopup popup = new ImageViewPopup(activity);
    	    		popup.show(activity.findViewById(R.id.topbanner),bitmap);
    	    	}else{
    	    		Toast.makeText(activity, "图片损坏！", Toast.LENGTH_SHORT).show();
    	    	}
    	   }else{
    		   Toast.makeText(activity, "图片正在下载中...", Toast.LENGTH_SHORT).show();
    	   }
        }
    }

}
