/*
 * Supplies images for Html.fromHtml text in one TextView, caching each download on disk.
 * getDrawable maps a source URL to a cache file and returns the decoded file if it exists and
 * decodes. Otherwise it returns a ScaledBitmapDrawable wrapping the placeholder, while an
 * ImageDownloadTask fetches the URL, writes it to that file as PNG and swaps the image into the
 * same wrapper. Re-setting the TextView's text then lays it out again with the new bounds.
 */
package com.solnerel.kaoshi.fund;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Html;
import android.util.Log;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Html image source backed by a file cache under dataPath/pic. When no readable file exists, it
 * returns a placeholder that is filled in once the download ends.
 */
public class HtmlImageGetter implements Html.ImageGetter {
    private String tag = HtmlImageGetter.class.getSimpleName();
    
    private TextView textView;
    private Drawable placeholder;
 
    public HtmlImageGetter(TextView textView, Drawable placeholder, int size) {
        this.textView = textView;
        this.placeholder = placeholder;
    }
 
    public Drawable getDrawable(String source) {
    	
    	ScaledBitmapDrawable drawable=null;
    	
    	String hash = String.valueOf(source.hashCode());
        String path = AppConfig.dataPath + "/pic";
		FileUtils.createDir(path);
	    String sufix = source.split("[.]")[source.split("[.]").length - 1];
	    path = path + "/" + hash + "." + sufix;
	    
	    // use the cached copy if it can be decoded, otherwise drop it and download again
	    if(FileUtils.fileExists(path)) {
	    	Drawable rst = FileUtils.loadDrawable(path);
	    	
	    	if(rst != null){
	    		// Scales by density times three, with a width cap. With intrinsic 200x100, density
	    		// 2 and screenWidth 1080, the width 1200 exceeds 1080-320=760, so it becomes
	    		// 1080-60=1020 and the height keeps the ratio: 1020*100/200=510. A 100x50 image
	    		// gives 600x300 and is kept.
	    		int w = (int) (rst.getIntrinsicWidth() * AppConfig.density * 3);
				int h = (int) (rst.getIntrinsicHeight() * AppConfig.density * 3);
				if(w > (AppConfig.screenWidth - (int)(AppConfig.density*160))){
					w = (int) (AppConfig.screenWidth - AppConfig.density*30) ;
					h = w*rst.getIntrinsicHeight()/rst.getIntrinsicWidth();
				}
				rst.setBounds(0, 0, w, h);
	    		return rst;
	    	}else{
	    		FileUtils.deleteFile(path);
	    		Log.v(tag, "load img:" + path + ":null");
	    	}
	   }
	   
	   // Reached when the file is missing or was just deleted as undecodable; the caller gets this
	   // wrapper at once and the task fills it later.
	   drawable = new ScaledBitmapDrawable(placeholder);
       
       new ImageDownloadTask(drawable).execute(path, source);
       
       return drawable;
    }
 
    /**
     * Returns null when the URL is malformed, the stream fails or the data does not decode; every
     * exception is only logged.
     */
    protected Drawable loadFromUrl(String path) {
		 Drawable drawable = null;
	     
	     try {
	         URL remote = new URL(path);
	         InputStream is = remote.openStream();
	         try {
	             drawable = Drawable.createFromStream(is, "src");
	         } finally {
	             is.close();
	         }
	     } catch (Exception e) {
	         Log.e(tag, "((((((((((((((((((((" + e.toString());
	     }
	
	     return drawable;  
    }
    
	 private void saveBitmap(Bitmap bitmap, String path){
	      File file=new File(path);
	          
	      try{
	           file.createNewFile();
	           FileOutputStream fos=null;
	           fos=new FileOutputStream(file);
	           try{
	           bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
	           fos.flush();
	           }finally{
	           fos.close();
	           }
	      }catch(IOException e){
	          // a partial file would be taken for the cached image
	          file.delete();
	          e.printStackTrace();
	      }
	 }
 
    /** Shows a placeholder until the downloaded image is swapped in. */
    public class ScaledBitmapDrawable extends BitmapDrawable {
 
        private Drawable drawable;
 
        public ScaledBitmapDrawable(Drawable drawable) { 
            applyDrawable(drawable);
        }
        
        private void applyDrawable(Drawable drawable) {
        	if (drawable == null)
        		return;
        	
        	this.drawable = drawable;
        	
        	int width = drawable.getIntrinsicWidth();
        	int height = drawable.getIntrinsicHeight();
        	
        	// A square drawable keeps its intrinsic size; any other shape gets the same scaling
        	// and width cap as cached images in getDrawable.
        	if(width != height) {
        		width = (int) (drawable.getIntrinsicWidth() * AppConfig.density * 3);
				height = (int) (drawable.getIntrinsicHeight() * AppConfig.density * 3);
				if(width > (AppConfig.screenWidth - (int)(AppConfig.density*160))){
					width = (int) (AppConfig.screenWidth - AppConfig.density*30) ;
					height = width*drawable.getIntrinsicHeight()/drawable.getIntrinsicWidth();
				}
        	}

	        this.drawable.setBounds(0, 0, width, height);
	        // Bounds go on both the wrapped drawable, which does the drawing, and this wrapper,
	        // whose bounds the TextView's ImageSpan uses for layout.
	        setBounds(0, 0, width, height);
		}
 
		@Override
        public void draw(Canvas canvas) {
            drawable.draw(canvas);
        }
    }
 
    private class ImageDownloadTask extends AsyncTask<String, Integer, Drawable> {
    	
    	private ScaledBitmapDrawable target;
        
        public ImageDownloadTask(ScaledBitmapDrawable target) {
			this.target = target;
		}
        
        @Override
        protected Drawable doInBackground(String... params) {
            // Runs off the UI thread; params are the cache path, then the source URL, in the order
            // getDrawable passes them.
            return downloadAndSave(params);
        }
        
        @Override
        public void onProgressUpdate(Integer... progress) {
        	onProgress(progress);
        }
        
        public void onProgress(Integer... progress) {
        }
        
        @Override
        protected void onPostExecute(Drawable result) {
        	applyResult(result);
        }
        
        protected Drawable downloadAndSave(String... params) {
        	Drawable rst = loadFromUrl(params[1]);
        	if(rst == null)
        		return null;
        	
        	Bitmap bitmap = ((BitmapDrawable)rst).getBitmap();
            saveBitmap(bitmap, params[0]);
            
            return rst;
        }
        
        /**
         * Runs on the UI thread via onPostExecute. A null result leaves the placeholder shown, and
         * since nothing was cached, the next getDrawable for this source downloads again.
         */
        protected void applyResult(Drawable result) {
		 	if(result != null) {
		    	target.applyDrawable(result);
		    	// re-set the text so the TextView lays out the new image size
		    	textView.setText(textView.getText());
		    }
		}
    }
}
