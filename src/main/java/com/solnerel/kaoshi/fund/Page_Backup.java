/*
 * Lets the user pull their saved practice answers from the server into local storage and push them
 * back up, with uploads limited to two per day. onCreate reads today's yyyyMMdd date and that
 * day's upload count from the "myflag" preferences, shows the user name and starts a background
 * fetch of the last backup time. Both buttons open the same popup layout: one leads to
 * syncToLocal, whose worker thread downloads the data and stores it through saveSyncedData, and
 * the other starts an AnswerUploadTask and raises the count. The worker threads touch no views;
 * they post resultMessage or timeMessage to the handler, which updates the screen on the main
 * thread.
 */
package com.solnerel.kaoshi.fund;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class Page_Backup extends Activity {

	private ProgressDialog progressDialog;
	/**
	 * Uploads already made today, loaded in onCreate from the key "date"+todayDate and raised by
	 * the backup popup; the backup button refuses once it exceeds 1, which allows two per day.
	 */
	int backupCount = 0;
	/**
	 * Day key in yyyyMMdd form; onCreate overwrites the initial value before any read, so the
	 * count is kept per calendar day.
	 */
	String todayDate = "20160101";
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.page_backup);

		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// 获取当前时间，返回的是string类型
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		Date date = new Date(); // 这里的date就是现在的时间
		todayDate = dateFormat.format(date);
		// 加载今天已备份的次数
		SharedPreferences sharedPrefs = getSharedPreferences("myflag", Context.MODE_PRIVATE);
		// A missing key, as on the first visit of a day, yields 0; this screen only ever reads
		// today's key.
		backupCount = sharedPrefs.getInt("date" + todayDate, 0);

		// 显示用户名
		TextView tuser = (TextView) this.findViewById(R.id.username);
		tuser.setText(AppConfig.userName);
		
		// 加载备份时间
		loadBackupTime();

		// 下载按钮
		ImageButton button = (ImageButton) this.findViewById(R.id.btn_backdown);
		button.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The popup is anchored to the backup button's view; with CENTER and zero offsets
				// that view only supplies the window to attach to.
				showSyncPopup(Page_Backup.this, findViewById(R.id.btn_backup),"是否下载做题记录到本地？");
			}
		});

		// 备份按钮
		button = (ImageButton) this.findViewById(R.id.btn_backup);
		button.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// A backupCount of 0 or 1 passes, and the prompt then shows 2-backupCount
				// remaining, i.e. 2 or 1.
				if (backupCount > 1) {
					new AlertDialog.Builder(Page_Backup.this).setTitle("提示")
							.setMessage("每天只能进行两次数据云备份操作，明天再进行备份吧！")
							.setPositiveButton("备份", null).create().show();
					return;
				}
				showBackupPopup(Page_Backup.this, findViewById(R.id.btn_backup),"是否备份做题记录到云端？\n今天您还有"+ (2-backupCount)+ "次备份数据的机会。");

			}
		});
		
		// 返回按钮
		button = (ImageButton) this.findViewById(R.id.ImageButton_back);
		button.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				overridePendingTransition(
						android.R.anim.slide_in_left,
						android.R.anim.slide_out_right);
				finish();
			}
		});

	}
	
	/**
	 * Handled in handler by closing the progress dialog and showing the toast.
	 */
	final int resultMessage = 0x109;

	/**
	 * Shows a cancelable spinner, then on a new thread sends a GET with the encoded user name in a
	 * header, parses a JSON object with Result and IsSuccess, and stores Result through
	 * saveSyncedData; each path posts one resultMessage carrying the toast text.
	 */
	private void syncToLocal(){
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setTitle("正在同步数据到本地...");
		progressDialog.show();

		new Thread(new Runnable() {
			public void run() {
				HttpURLConnection conn = null;
				try {
					URL url = new URL(AppConfig.baseUrl + "api/TiKuCloud");
					conn = (HttpURLConnection) url
							.openConnection();
					conn.setDoInput(true);
					conn.setConnectTimeout(5000);
					conn.setRequestMethod("GET");

					conn.setReadTimeout(5000);
					// Header values are URL-encoded as UTF-8, so non-ASCII user names arrive
					// percent-encoded and a space becomes '+'.
					conn.setRequestProperty("username", URLEncoder.encode(
							AppConfig.userName, "utf-8"));
					conn.setRequestProperty("appid", "YOUR_APP_ID");
					conn.connect();

					// 得到输入流
					InputStream is = conn.getInputStream();

					StringBuffer sb = new StringBuffer();
					BufferedReader in = new BufferedReader(
							new InputStreamReader(is));
					String tmp = "";
					// readLine strips line breaks, so a multi-line body is joined into one string
					// before parsing.
					while ((tmp = in.readLine()) != null) {
						sb.append(tmp);
					}
					in.close();
					String jsonResult = sb.toString();

					if (jsonResult != null) {
						JSONObject json = new JSONObject(jsonResult);
						String resultString = json.getString("Result");
						// A missing key or a non-JSON body throws JSONException, which the catch
						// below turns into the network-error toast.
						boolean issuccess = json.getBoolean("IsSuccess");
						
						if (issuccess) {
							//将备份数据保存到本地
							boolean saved = saveSyncedData(resultString);
							
							@SuppressWarnings("deprecation")
							Message msg = handler.obtainMessage(resultMessage,
									saved ? "同步数据到本地成功！" : "数据出现故障，请尝试进入左侧菜单，点击“初始设置”进行数据恢复！");
							handler.sendMessage(msg);
						} else {
							// When IsSuccess is false, the server's Result text becomes the toast.
							@SuppressWarnings("deprecation")
							Message msg = handler
									.obtainMessage(resultMessage,
											resultString);
							handler.sendMessage(msg);
						}
					} else {
						@SuppressWarnings("deprecation")
						Message msg = handler.obtainMessage(resultMessage,
								"网络错误！");
						handler.sendMessage(msg);
					}
				} catch (Exception e) {
					@SuppressWarnings("deprecation")
					Message msg = handler
							.obtainMessage(resultMessage, "网络错误！");
					handler.sendMessage(msg);
				} finally {
					// Disconnect runs on every path, including after a failed connect.
					if (conn != null)
						conn.disconnect();
				}
			}
		}).start();
	}
	
	/**
	 * Handled in handler by writing the result into the times label.
	 */
	final int timeMessage = 0x108;
	/**
	 * Fetches the last backup time in the background and, on success, posts timeMessage with the
	 * Result text; any failure is swallowed, so the times label keeps its layout text.
	 */
	private void loadBackupTime(){
		
		new Thread(new Runnable() {
			public void run() {
				HttpURLConnection conn = null;
				try {
					URL url = new URL(AppConfig.baseUrl + "api/GetBackTime");
					conn = (HttpURLConnection) url
							.openConnection();
					conn.setDoInput(true);
					conn.setConnectTimeout(5000);
					conn.setRequestMethod("GET");

					conn.setReadTimeout(5000);
					conn.setRequestProperty("username", URLEncoder.encode(
							AppConfig.userName, "utf-8"));
					conn.setRequestProperty("appid", "YOUR_APP_ID");
					conn.connect();

					// 得到输入流
					InputStream is = conn.getInputStream();

					StringBuffer sb = new StringBuffer();
					BufferedReader in = new BufferedReader(
							new InputStreamReader(is));
					String tmp = "";
					while ((tmp = in.readLine()) != null) {
						sb.append(tmp);
					}
					in.close();
					String jsonResult = sb.toString();

					if (jsonResult != null) {
						JSONObject json = new JSONObject(jsonResult);
						String resultString = json.getString("Result");
						@SuppressWarnings("deprecation")
						Message msg = handler.obtainMessage(timeMessage,
								resultString);
						handler.sendMessage(msg);
					}
				} catch (Exception e) {
				} finally {
					if (conn != null)
						conn.disconnect();
				}
			}
		}).start();
	}
	
	/**
	 * Input is records separated by '^', each "table@id|value,id|value", e.g.
	 * "exam@12|3,15|1^uddata@k|5". A record that does not split into exactly two parts on '@' is
	 * skipped; since split drops trailing empty strings, "exam@" is skipped too. Returns false,
	 * with nothing more saved, when the question bank can't be opened.
	 */
	private boolean saveSyncedData(String resultString) {
		String[] all = resultString.split("\\^");
		for (int i = 0; i < all.length; i++) {
			if(all[i].split("@").length!=2)
				continue;
			
			String tablename = all[i].split("@")[0];
			String[] quesAndAnswers = all[i].split("@")[1].split(",");
			//表名为uddata的记录保存到SharedPreferences，其他的写入数据库
			if(!tablename.equals("uddata")){
				// The database is opened for each non-uddata record and closed after its updates;
				// a null open returns false, while records already handled stay saved.
				SQLiteDatabase sqlitedb = AppConfig.openDatabase(this);
				if(sqlitedb==null){
					return false;
				}
				for (int j = 0; j < quesAndAnswers.length; j++) {
					// Each pair splits on an escaped '|', because a bare "|" is regex alternation.
					// For "12|3" the row with quesid 12 gets myanswer "3"; a pair without '|'
					// throws ArrayIndexOutOfBoundsException up to syncToLocal's catch.
					String quesid = quesAndAnswers[j].split("\\|")[0];
					String selectAnswer = quesAndAnswers[j].split("\\|")[1];
					
					ContentValues cv = new ContentValues();
					cv.put("myanswer", selectAnswer);
					// The table name comes from the data, so it is wrapped in double quotes with
					// inner quotes doubled, which makes it a quoted SQLite identifier; an id with
					// no matching row updates nothing.
					sqlitedb.update("\"" + tablename.replace("\"", "\"\"") + "\"", cv, "quesid=?", new String[] { quesid });
				}
				sqlitedb.close();
			}
			else
			{
				SharedPreferences sharedPrefs = this.getSharedPreferences("myflag",
						Context.MODE_PRIVATE);
				Editor spe = sharedPrefs.edit();
				for (int j = 0; j < quesAndAnswers.length; j++) {
					// uddata values must parse as int; "k|x" throws NumberFormatException before
					// commit, so the earlier puts of that record are not written.
					int flag = Integer.valueOf(quesAndAnswers[j].split("\\|")[1]);
					
					spe.putInt(quesAndAnswers[j].split("\\|")[0], flag);
				}
				// commit writes synchronously on this worker thread before the next record is
				// read.
				spe.commit();
			}
			
		}
		return true;
	}

	// 从子线程接收message，主线程更新UI
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 线程未被中断时处理消息
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {

				case timeMessage:
					TextView times = (TextView) findViewById(R.id.times);
					String time = (String) msg.obj;
					times.setText(time);
					break;
				case resultMessage:
					// progressDialog is the one created by the latest syncToLocal call, which sets
					// it before starting the thread that posts this message.
					progressDialog.cancel();
					showToast((String) msg.obj);
					
					break;
				default:
					break;
				}
			}

			super.handleMessage(msg);
		}
	};

	public void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Shows the shared popup_pay layout full-screen and focusable with the upload prompt; btnOk is
	 * relabelled as cancel, btnBack as backup, and the info text is rendered through
	 * Html.fromHtml.
	 */
	public void showBackupPopup(Context context, View parent, String info) {
		// 加载popupWindow的布局文件
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.popup_pay, null, false);
		final PopupWindow pw = new PopupWindow(layout, LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT, true);
		// 触摸弹窗时关闭
		layout.setOnTouchListener(new OnTouchListener() {
			// Any touch that reaches the root layout dismisses the popup; returning false leaves
			// the event unconsumed.
			public boolean onTouch(View v, MotionEvent event) {
				pw.dismiss();
				return false;
			}
		});
		pw.setAnimationStyle(R.style.PopupAnimation_alpha);
		pw.setBackgroundDrawable(new BitmapDrawable());
		pw.showAtLocation(parent, Gravity.CENTER, 0, 0);

		Button btnCancel = (Button) layout.findViewById(R.id.btnOk);
		btnCancel.setText("取消");
		btnCancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				pw.dismiss();
			}
		});

		Button btnBackup = (Button) layout.findViewById(R.id.btnBack);
		btnBackup.setText("备份");
		btnBackup.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String fullPathUrl = AppConfig.baseUrl + "api/TiKuCloud";
				new AnswerUploadTask(Page_Backup.this).execute(fullPathUrl);
				
				// The count is raised and saved on this click, right after the upload task is
				// started, so together with the onCreate check it caps uploads at two per day.
				backupCount++;
				SharedPreferences sp = getSharedPreferences("myflag", Context.MODE_PRIVATE);
				Editor spe =  sp.edit();
				spe.putInt("date"+todayDate, backupCount);
				spe.commit();
				pw.dismiss();
			}
		});

		ImageView btnClose = (ImageView) layout.findViewById(R.id.ivCancel);
		btnClose.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				pw.dismiss();
			}
		});
		
		TextView tvinfo = (TextView) layout.findViewById(R.id.content);
		tvinfo.setText(Html.fromHtml(info));

	}
	
	/**
	 * Same popup as showBackupPopup with a different animation; its confirm button runs
	 * syncToLocal, which shows its progress dialog before this popup is dismissed.
	 */
	public void showSyncPopup(Context context, View parent, String info) {
		// 加载popupWindow的布局文件
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.popup_pay, null, false);
		final PopupWindow pw = new PopupWindow(layout, LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT, true);
		// 触摸弹窗时关闭
		layout.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				pw.dismiss();
				return false;
			}
		});
		pw.setAnimationStyle(R.style.PopupAnimation_menu);
		pw.setBackgroundDrawable(new BitmapDrawable());
		pw.showAtLocation(parent, Gravity.CENTER, 0, 0);

		Button btnCancel = (Button) layout.findViewById(R.id.btnOk);
		btnCancel.setText("取消");
		btnCancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				pw.dismiss();
			}
		});

		Button btnBackup = (Button) layout.findViewById(R.id.btnBack);
		btnBackup.setText("同步");
		btnBackup.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				
				syncToLocal();
				
				pw.dismiss();
			}
		});

		ImageView btnClose = (ImageView) layout.findViewById(R.id.ivCancel);
		btnClose.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				pw.dismiss();
			}
		});
		
		TextView tvinfo = (TextView) layout.findViewById(R.id.content);
		tvinfo.setText(Html.fromHtml(info));

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back without key repeat finishes with the slide animation; every path returns false and
		// the superclass method is never called.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			finish();
			overridePendingTransition(
					android.R.anim.slide_in_left,
					android.R.anim.slide_out_right);
			return false;
		}
		return false;
	}

	@Override
	public void onPause() {
		super.onPause(); // Always call the superclass method first
		// The page name matches the one given in onResume, so start and end events pair up.
		analytics.AnalyticsHelper.onPageEnd("Page_Backup");
		analytics.AnalyticsHelper.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		analytics.AnalyticsHelper.onPageStart("Page_Backup");
		analytics.AnalyticsHelper.onResume(this);
	}

}
