/*
 * Loads a reply list from a URL and fills a ReplyAdapter with it. The task works directly on the
 * adapter's own items list. onPreExecute empties the list and refreshes the view, and
 * doInBackground fetches the body with a plain GET. parseMessages then runs on the UI thread: it
 * turns the JSON array into Reply objects with friendly time labels, marks one reply with type 1
 * and refreshes again.
 */
package com.solnerel.bbs;

import android.os.AsyncTask;
import android.widget.Toast;

import com.solnerel.data.Reply;
import com.solnerel.kaoshi.fund.AppConfig;
import com.solnerel.kaoshi.fund.ReplyAdapter;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;

public class MessageLoadTask extends AsyncTask<String, Void, String> {

	private ReplyAdapter adapter;
	List<Reply> messages;

	public MessageLoadTask(ReplyAdapter adapter) {
		super();
		this.adapter = adapter;
		// This is the same list object the adapter holds, so changes here are what the adapter
		// shows; they are made only in UI-thread callbacks.
		this.messages = adapter.items;
	}

	protected void onPreExecute() {
		super.onPreExecute();
		messages.clear();
		adapter.notifyDataSetChanged();
	}

	@Override
	protected String doInBackground(String... params) {

		String url = params[0];

		String result = null;
		HttpURLConnection con = null;
		try {
			StringBuffer sb = new StringBuffer();
			URL url0 = new URL(url);
			con = (HttpURLConnection) url0.openConnection();
			String str;

			InputStream is = con.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					is));

			while ((str = reader.readLine()) != null) {
				sb.append(str);
			}
			reader.close();
			result = sb.toString();

		} catch (Exception e) {

		} finally {
			if (con != null)
				con.disconnect();
		}

		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		parseMessages(result);
	}

	protected void parseMessages(String result) {
		if (result == null) {
			Toast.makeText(adapter.getContext(), "笔记加载失败！请检查网络", Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			JSONArray ja = new JSONArray(result);
			// An empty array leaves the list as onPreExecute cleared it. Numeric fields arrive as
			// strings and go through Integer.valueOf, so a bad value or missing key jumps to the
			// catch and stops the loop.
			if (ja.length() > 0) {
				messages.clear();
				for (int j = 0; j < ja.length(); j++) {
					Reply reply = new Reply();
					reply.setId(Integer.valueOf(
							ja.getJSONObject(j).getString("RID")).intValue());// 留言id
					reply.setUserName(ja.getJSONObject(j).getString("RUName"));// 留言姓名
					reply.setUserId(Integer.valueOf(
							ja.getJSONObject(j).getString("RUID")).intValue());// 留言人员id
					reply.setContent(ja.getJSONObject(j).getString("RContent"));// 留言内容
					reply.setGrade(Integer.valueOf(
							ja.getJSONObject(j).getString("Ugrade")).intValue());// 用户等级
					reply.setSex(Integer.valueOf(
							ja.getJSONObject(j).getString("Sex")).intValue());// 性别

					Date dNow = new Date();
					String listTime;
					SimpleDateFormat sdfIn = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					Date d = sdfIn.parse(ja.getJSONObject(j).getString("RTime"));
					listTime = formatTime(d, "M月d日 HH:mm");
					// Example: an RTime of 23:50 yesterday gives 1 day and the yesterday prefix
					// even when it is now 00:10; older or future times keep the month-day form.
					if (daysBetween(d, dNow) == 0) {
						listTime = "今天 " + formatTime(d, "HH:mm");
					} else if (daysBetween(d, dNow) == 1) {
						listTime = "昨天 " + formatTime(d, "HH:mm");
					}
					reply.setTime(listTime);// 时间

					messages.add(reply); // 将讨论信息添加到列表中
				}

				// Example: with current userId 7 and replies from users 7, 7, 3, 5, only the third
				// gets type 1. When userId is 0 the first reply is marked, and if every reply is
				// the user's, none is.
				for (int i = 0; i < messages.size(); i++) {
					// 标记第一条不属于当前登录用户的留言
					if (messages.get(i).getUserId() != AppConfig.userId
							|| AppConfig.userId == 0) {
						messages.get(i).setType(1);
						break;
					}
				}

				adapter.notifyDataSetChanged();
			}
		} catch (Exception e) {

		}

	}

	public static String formatTime(Date date, String formatText) {
		try {
			// 格式化日期对象
			SimpleDateFormat sdf = new SimpleDateFormat(formatText);
			return sdf.format(date);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "time wrong";
	}

	public static int daysBetween(Date smdate, Date bdate) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(smdate);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		smdate = cal.getTime();
		cal.setTime(bdate);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		bdate = cal.getTime();
		// Both dates are cut to local midnight first, so only calendar days count; the divisor is
		// 86,400,000 ms. A later smdate gives a negative result.
		long between_days = (bdate.getTime() - smdate.getTime())
				/ (1000 * 3600 * 24);
		return (int) between_days;
	}

}
