/*
 * Deletes the questions listed under "dellist" in the JSON text passed as the first execute
 * argument. Each entry names a table, a quesid and a version. Rows are removed one at a time, the
 * stored "tikuversion" is raised to the highest entry version, and the number of deleted rows is
 * toasted. A missing or empty list, a database that cannot be opened, or any exception yields null
 * and a failure toast.
 */
package com.solnerel.kaoshi.fund;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public class TikuDeleteTask extends AsyncTask<String, Void, String> {
	private ProgressDialog progressDialog;
	private int localVersion = 1;
	private Activity activity;

	public TikuDeleteTask(Activity activity) {
		this.activity = activity;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog = new ProgressDialog(activity);
		progressDialog.setCancelable(true);
		progressDialog
				.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		progressDialog.setTitle("正在更新题库");
		progressDialog.show();
	}

	@Override
	protected String doInBackground(String... updateInfo) {
		SQLiteDatabase db = null;
		try {
			int deleted = 0;
			JSONObject value = new JSONObject(updateInfo[0]);
			JSONArray list = value.getJSONArray("dellist");
			if (list != null && list.length() > 0) {
				db = AppConfig.openDatabase(activity);
				if (db == null) {
					return null;
				}
				SharedPreferences settings1 = activity.getSharedPreferences(
						"myflag", 0);
				PackageManager manager = activity.getPackageManager();
				PackageInfo info = manager.getPackageInfo(
						activity.getPackageName(), 0);
				// The app's versionCode is the baseline only until a "tikuversion" has been saved.
				localVersion = info.versionCode;
				// 读取本地题库版本号
				localVersion = settings1.getInt("tikuversion", localVersion);

				for (int i = 0; i < list.length(); i++) {
					int version = Integer.valueOf(list.getJSONObject(i)
							.getString("ver"));
					int quesid = Integer.valueOf(list.getJSONObject(i)
							.getString("id"));
					// delete returns the rows it removed, so an entry whose question is already
					// gone adds 0 to the count.
					deleted = deleted
							+ db.delete(quoteIdentifier(list.getJSONObject(i)
									.getString("table")), "quesid=" + quesid,
									null);
					// The version only ever rises: with a stored 11 and entries at 12 and 10, the
					// saved value is 12.
					if (version > localVersion
							&& (version > localVersion)) {
						localVersion = version;
					}
				}
				// Saved only after the whole list is processed; an exception partway through
				// leaves the earlier deletes in place but the version unchanged.
				SharedPreferences.Editor editer = settings1.edit();
				editer.putInt("tikuversion", localVersion);

				editer.commit();
				return "成功更新" + deleted + "条考题！";
			}
		} catch (Exception e) {

		} finally {
			if (db != null) {
				db.close();
			}
		}
		return null;
	}

	/**
	 * Quotes a table name taken from the JSON as an SQL identifier, doubling any embedded double
	 * quote, so a"b becomes "a""b".
	 */
	private static String quoteIdentifier(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	@Override
	protected void onPostExecute(String result) {
		showResult(result);
	}

	protected void showResult(String result) {
		progressDialog.cancel();
		if (result == null) {
			Toast.makeText(activity, "更新失败！", Toast.LENGTH_SHORT).show();
			return;
		} else {
			Toast.makeText(activity, result, Toast.LENGTH_SHORT).show();
		}
	}

}
