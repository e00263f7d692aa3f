/*
 * Shows a list of recommended apps read from a remote XML feed and opens an item's purl with
 * ACTION_VIEW when it is tapped. onCreate starts a worker thread that downloads and parses the
 * feed into items, leaving out the entry whose uri equals this app's own package. The worker then
 * posts message 3 or 4 to a Handler created on the main thread. That handler hides the progress
 * bar and either attaches a RecommendAdapter over items or shows a no-data toast. The worker fills
 * items, and the UI reads it only after that message arrives.
 */
package com.solnerel.recommend;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solnerel.kaoshi.fund.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *  推荐器，包括游戏或者其他应用的推荐。
 */
public class recommend extends Activity 
{

	private final String apkDir = Environment
	.getExternalStorageDirectory().getAbsolutePath() + "/HDWallpaper/apk";

	private ProgressBar progressBar ;
	private TextView titleView;

	RecommendAdapter adapter = null ;
	/**
	 * Filled by the worker thread; the adapter and the click listener read it only after message
	 * 3, which is posted once the parse loop has ended.
	 */
	List<RecommendItem> items=null;

	String packageName;
	private ListView listView = null;
	PopupWindow popupWindow = null;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.rec_main);

		try {
			// This app's own package name, used later to leave the app out of its own
			// recommendations.
			packageName = getPackageManager().getPackageInfo(getPackageName(), 0).packageName;
		} catch (PackageManager.NameNotFoundException e) {
		}

		listView= (ListView) this.findViewById(R.id.plist);

		items = new ArrayList<RecommendItem>();

		new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{

				DocumentBuilderFactory factory = DocumentBuilderFactory
				.newInstance();
				// Do not expand entity references from the downloaded XML.
				factory.setExpandEntityReferences(false);

				HttpURLConnection conn = null;
				try {
					// Obtain an XML from url.
					URL url = new URL(
							"http://apps.example/apk/rec_kaoshi.xml");
					conn = (HttpURLConnection) url
					.openConnection();
					conn.setDoInput(true);
					conn.connect();
					InputStream is = conn.getInputStream();

					DocumentBuilder builder = factory.newDocumentBuilder();
					Document document = builder.parse(is);
					Element root = document.getDocumentElement();
					// Each pinfo element becomes one RecommendItem. Its mode attribute and its
					// name, purl, uri, pic and info child elements map to setters, and any other
					// children are ignored.
					NodeList infolist = root.getElementsByTagName("pinfo");

					for (int i = 0; i < infolist.getLength(); i++) 
					{
						RecommendItem item = new RecommendItem();

						Element pinfo = (Element) infolist.item(i);
						item.setMode(pinfo.getAttribute("mode"));

						NodeList children = pinfo.getChildNodes();
						for (int j = 0; j < children.getLength(); j++) 
						{
							Node node = children.item(j);
							// Filter out the nodes we don't need at this time.
							if (node.getNodeType() == Node.ELEMENT_NODE) 
							{
								Element child = (Element) node;

								if ("name".equals(child.getNodeName())) {
									// getFirstChild is the element's text node. An empty element
									// has none, so getNodeValue throws and the rest of the feed is
									// dropped, keeping the items already added.
									item.setName(child.getFirstChild().getNodeValue());
								} else if ("purl".equals(child.getNodeName())) {
									item.setPurl(child.getFirstChild().getNodeValue());
								} else if ("uri".equals(child.getNodeName())) {
									item.setPackageName(child.getFirstChild().getNodeValue());
								} else if ("pic".equals(child.getNodeName())) {
									item.setPicUrl(child.getFirstChild().getNodeValue());
								} else if ("info".equals(child.getNodeName())) {
									item.setInfo(child.getFirstChild().getNodeValue());
								}
							}
						}
						// An item without a uri has a null package name, so equals returns false
						// and the item is kept.
						if(!packageName.equals(item.getPackageName()))
							items.add(item);
					}

					is.close();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (conn != null)
						conn.disconnect();
				}

				// update ui.
				if (!items.isEmpty()) 
				{
					postMessage(3, 0, 0, null);
				} 
				else 
				{
					postMessage(4, 0, 0, null);
				}
			}
		}).start();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int pos, long id) 
			{
				// pos indexes items directly, which matches the adapter because the adapter was
				// built over the same list.
				Uri uri = Uri.parse(items.get(pos).getPurl());
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
			}

		});

		ImageButton btnBack = (ImageButton) findViewById(R.id.ImageButton_back);  
		btnBack.setOnClickListener(new View.OnClickListener ()  
		{  
			@Override
			public void onClick(View v)  
			{  
				finish();
			}  
		});  
	}

	private Handler handler = new Handler() 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			if (!Thread.currentThread().isInterrupted()) 
			{
				switch (msg.what) 
				{
				case 3: // Data
					findViewById(R.id.progressbars).setVisibility(View.GONE);
					
					try { 
						adapter = new RecommendAdapter(recommend.this, items);
						}catch (Exception e)
						{ e.printStackTrace();}
				
					listView.setAdapter(adapter);
					
					// Once the ListView holds the adapter, clearing the field leaves the ListView
					// as the only holder of a reference to it.
					adapter = null;
					break;
				case 4: // No data
					findViewById(R.id.progressbars).setVisibility(View.GONE);
					Toast.makeText(recommend.this, "没有获取到数据！", Toast.LENGTH_LONG).show();
					break;
				case -1: // Error
					// This case reads its text from the message's data Bundle, not from obj.
					String error = msg.getData().getString("error");
					Toast.makeText(recommend.this, error, Toast.LENGTH_LONG).show();
					break;
				}
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Lets the worker thread pass results to the main thread: the message is queued on handler and
	 * handled there in the order it was sent.
	 */
	private void postMessage(int msgID, int param1, int param2, Object data) 
	{
		Message msg = new Message();
		msg.what = msgID;
		msg.arg1 = param1;
		msg.arg2 = param2;
		msg.obj = data;
		handler.sendMessage(msg);
	}
	// listen key-back
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Back finishes the activity and returns true to consume the event, so the default back
		// handling does not also run.
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
			finish();
			System.gc();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

}
