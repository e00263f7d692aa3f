/*
 * Runs the registration screen: it checks the form, asks a server to text a six-digit code to the
 * phone, and submits the account once the typed code matches. verifyCode is shared between the two
 * button handlers. The code button regenerates it, sends it encrypted with the phone, time and
 * name, and starts ResendTimer to lock itself. The register button compares it with the typed code
 * before posting the form. A successful reply fills AppConfig, saves the login to preferences and
 * closes the screen.
 */
package com.solnerel.bbs;

import analytics.AnalyticsHelper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;
import android.text.TextUtils;

import com.solnerel.kaoshi.fund.R;
import com.solnerel.kaoshi.fund.AppConfig;
import com.solnerel.pay.Crypto;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class Page_Register extends Activity {

	private EditText password1; // 输入密码
	private EditText password2; // 确认密码
	private ImageButton b_sex; // 性别按钮

	/**
	 * Used as the log tag when a register reply cannot be parsed.
	 */
	private final String tag = getClass().getSimpleName();

	private EditText uname; // 姓名
	private EditText phone; // 手机
	private EditText codeEdit; // 验证码

	private Button btnregister;
	private ResendTimer countTimer;
	private Button btncode;
	private String requestURL = AppConfig.baseUrl + "api/UserRegister2";

	/**
	 * Fixed grade value posted with every registration.
	 */
	private String grade = "301";
	/**
	 * Replaced in onCreate and again before each SMS request, so the register check always
	 * compares against the most recently generated code.
	 */
	String verifyCode = "xxxxxx"; // 验证码

	/**
	 * Holds 1 or 0, is flipped by the sex button and is posted as the sex field; it starts at 1,
	 * the value the male image is paired with in the toggle.
	 */
	int sex = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_bbsregister);
		password1 = (EditText) findViewById(R.id.password1);
		password2 = (EditText) findViewById(R.id.password2);
		btnregister = (Button) findViewById(R.id.btnregister);
		b_sex = (ImageButton) findViewById(R.id.btn_sex);
		uname = (EditText) findViewById(R.id.uname);
		phone = (EditText) findViewById(R.id.phonenumber);
		codeEdit = (EditText) findViewById(R.id.yanzhengcode);

		btnregister = (Button) findViewById(R.id.btnregister);

		// Runs for 120 seconds in one-second ticks; the code button stays unclickable while it
		// runs.
		countTimer = new ResendTimer(120 * 1000, 1000);
		btncode = (Button) findViewById(R.id.btn_getcode);

		// 产生验证码
		verifyCode = generateVerifyCode();

		setListeners();

		((ImageButton) findViewById(R.id.ImageButton_back))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						overridePendingTransition(android.R.anim.slide_in_left,
								android.R.anim.slide_out_right);
						finish();
					}
				});

	}

	/**
	 * 验证用户输入是否符合规范，符合返回true
	 * 
	 * @return
	 */
	private boolean validateInputs() {

		// Checks run in this order and stop at the first failure, so only one toast appears per
		// attempt. Both buttons call this, so a code can only be requested for a form that would
		// also pass registration.
		if (password1.getText().length() == 0) {
			Toast.makeText(Page_Register.this, "请输入密码!", Toast.LENGTH_LONG).show();
			return false;
		}

		if (!password1.getText().toString()
				.equals(password2.getText().toString())) {
			Toast.makeText(Page_Register.this, "两次输入密码不一致!", Toast.LENGTH_LONG).show();
			return false;
		}
		if (uname.getText().length() == 0) {
			Toast.makeText(Page_Register.this, "请输入用户名!", Toast.LENGTH_LONG).show();
			return false;
		}
		// Non-ASCII chars count as two here: "ab" is 2 and a two-character Chinese name is 4, so 2
		// to 20 units are allowed.
		if (Page_Register.getByteLength(uname.getText().toString()) < 2
				|| Page_Register.getByteLength(uname.getText().toString()) > 20) {
			Toast.makeText(Page_Register.this, "用户名长度不合法!", Toast.LENGTH_LONG).show();
			return false;
		}
		// This is a plain char count, unlike the name's weighted count.
		if (password1.getText().length() < 6
				|| password1.getText().length() > 16) {
			Toast.makeText(Page_Register.this, "密码长度要求6-16位!", Toast.LENGTH_LONG).show();
			return false;
		}

		if (!isValidPhone(phone.getText().toString())) {
			Toast.makeText(Page_Register.this, "手机号格式不正确!", Toast.LENGTH_LONG).show();
			return false;
		}

		// Letters and digits only, at least one; with the length check above, that means 6 to 16
		// of them.
		Pattern p = Pattern.compile("[0-9a-zA-Z]+");
		Matcher m = p.matcher(password1.getText().toString());
		boolean result = m.matches();
		if (!result) {
			Toast.makeText(Page_Register.this, "密码必须是字母或数字的组合！", Toast.LENGTH_LONG).show();
			return false;
		}

		return true;
	}

	public boolean isValidPhone(String str) {
		// Eleven digits in all: one of the listed two-digit prefixes followed by exactly nine
		// digits, e.g. 13812345678 matches and 12812345678 does not.
		String telRegex = "^(13|15|16|18|19|14|17)\\d{9}$";
		if (Pattern.compile(telRegex).matcher(str).matches())
			return true;
		else
			return false;

	}

	/**
	 * Returns 0 for null; otherwise adds one per char plus one more for each char at or above 128,
	 * e.g. "a张" gives 3.
	 */
	public static int getByteLength(String s) {
		if (s == null) {
			return 0;
		}
		int length = 0;
		char[] charArray = s.toCharArray();
		for (int ii = 0; ii < charArray.length; ++ii) {
			++length;
			if (!isAsciiChar(charArray[ii])) {
				++length;
			}
		}
		return length;
	}

	public static boolean isAsciiChar(char c) {
		// The integer division is 0 exactly when c is below 128.
		return ((c / 128) == 0);
	}

	/**
	 * 设置界面事件监听器
	 */
	private void setListeners() {

		b_sex.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 改变图片
				if (sex == 0) {
					// Each tap flips both the image and sex, keeping them in step.
					b_sex.setImageResource(R.drawable.checkbox_male);
					sex = 1;
				} else {
					b_sex.setImageResource(R.drawable.checkbox_female);
					sex = 0;
				}
			}
		});

		btncode.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				if (!validateInputs()) {
					return;
				}
				// This runs before the request reads the code, so the code in the SMS is the one
				// the register button will check against.
				verifyCode = generateVerifyCode(); // 重新產生验证碼

				new AsyncTask<Void, Void, String>() {
					@Override
					protected String doInBackground(Void... params) {
						String txtPhone = phone.getText().toString(); // 手机号
						long timeMillins = System.currentTimeMillis();
						// The plain content is phone|code|millis|name, and the same millis value
						// also goes in the TimeMillis header.
						String content = txtPhone + "|" + verifyCode + "|"
								+ timeMillins + "|" + uname.getText().toString();
						String smstxt = new Crypto().encrypt(content); // 加密

				 		String requestUrl = AppConfig.baseUrl + "/api/SendSMS";

						String result = null;
						HttpURLConnection con = null;
						try {
							URL url = new URL(requestUrl);
							con = (HttpURLConnection) url
									.openConnection();
							/* 允许Input、Output，不使用Cache */
							con.setDoInput(true);
							con.setDoOutput(true);
							con.setUseCaches(false);
							/* 设置传送的method=POST */
							con.setRequestMethod("POST");
							/* setRequestProperty */
							con.setRequestProperty("Connection", "Keep-Alive");
							con.setRequestProperty("Charset", "UTF-8");
							con.setRequestProperty("TimeMillis", timeMillins
									+ "");

							// The body is one hand-written multipart part named content that holds
							// the URL-encoded ciphertext, closed with the terminating boundary.
							String BOUNDARY = "*****"; // 定义数据分隔线
							con.setRequestProperty("Content-Type",
									"multipart/form-data;boundary="
											+ BOUNDARY);
							/* 设置DataOutputStream */
							DataOutputStream ds = new DataOutputStream(con
									.getOutputStream());
							ds.writeBytes("--" + BOUNDARY + "\r\n");

							ds.writeBytes("Content-Disposition: form-data; name=\"content\";Content-Type:application/octet-stream"
									+ "\r\n" + "\r\n");
							ds.writeBytes(URLEncoder.encode(smstxt, "utf-8")
									+ "\r\n");
							ds.flush();

							ds.writeBytes("--" + BOUNDARY + "--" + "\r\n");
							ds.flush();
							/* 取得Response內容 */
							InputStream is = con.getInputStream();

							StringBuffer sb = new StringBuffer();
							BufferedReader reader = new BufferedReader(
									new InputStreamReader(is));
							String tempStr = null;

							while ((tempStr = reader.readLine()) != null) {
								sb.append(tempStr);
							}

							ds.close();
							reader.close();
							result = sb.toString();

						} catch (Exception e) {

						} finally {
							if (con != null)
								con.disconnect();
						}

						// Null when any step threw, including an error status that makes
						// getInputStream fail.
						return result;

					}

					@Override
					protected void onPostExecute(String result) {
						handleSendResult(result);
					}

					protected void handleSendResult(String result) {
						if (result == null) {
							Toast.makeText(Page_Register.this, "网络端无响应！",
									Toast.LENGTH_SHORT).show();
							// Cancelling and then calling onFinish directly restores the button
							// text and makes it clickable at once, so the user can retry.
							countTimer.cancel();
							countTimer.onFinish();
							return;
						}
						try {
							JSONObject jo = new JSONObject(result);
							Boolean isSuccess = jo.getBoolean("IsSuccess");
							if (isSuccess) {
								String Msg = jo.getString("Result");
								Toast.makeText(Page_Register.this, Msg,
										Toast.LENGTH_SHORT).show();
							} else {
								String Msg = jo.getString("Result");
								Toast.makeText(Page_Register.this, Msg,
										Toast.LENGTH_SHORT).show();
								countTimer.cancel();
								countTimer.onFinish();
							}
						} catch (JSONException e) {
							Toast.makeText(Page_Register.this, "网络端响应异常！",
									Toast.LENGTH_SHORT).show();
							countTimer.cancel();
							countTimer.onFinish();
						}
					}

				}.execute();

				// Started on the UI thread right after execute, so the button locks while the
				// request is still in flight; the result handler ends it early on failure.
				countTimer.start();

			}
		});

		btnregister.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				if (!validateInputs()) { // 验证用户输入是否符合规范
					return;
				}

				// The typed code must match verifyCode here before anything is sent; it is also
				// posted to the server as the code field.
				if (!verifyCode.equals(codeEdit.getText().toString())) {
					Toast.makeText(Page_Register.this, "验证码不正确!", Toast.LENGTH_LONG).show();
					return;
				}

				new AsyncTask<Void, Void, String>() {
					private ProgressDialog progressDialog;
					// Kept in the task so the result handler can store the entered password after
					// doInBackground has read it.
					private String userName;
					private String password;
					private String phonenumber;

					@Override
					protected String doInBackground(Void... params) {
						// 从输入框中读取要发送的信息
						userName = uname.getText().toString();
						password = password1.getText().toString();
						phonenumber = phone.getText().toString();
						CryptoHelper ch = new CryptoHelper();

						String result = null;
						try {
							List<NameValuePair> postParams = new ArrayList<NameValuePair>();
							// Only the password goes through CryptoHelper.encryptPassword; the
							// other fields are sent as typed, form-encoded in UTF-8.
							postParams.add(new BasicNameValuePair("password", ch
									.encryptPassword(password)));
							postParams.add(new BasicNameValuePair("grade", grade));
							postParams.add(new BasicNameValuePair("Uname", userName));
							postParams.add(new BasicNameValuePair("phone",
									phonenumber));
							postParams.add(new BasicNameValuePair("sex", sex + ""));
							postParams.add(new BasicNameValuePair("code", codeEdit.getText().toString())); // 服务端核对短信验证码

							HttpPost postMethod = new HttpPost(requestURL);
							if (postParams.size() > 0) {
								UrlEncodedFormEntity entity = new UrlEncodedFormEntity(
										postParams, HTTP.UTF_8);
								postMethod.setEntity(entity);
							}

							HttpClient httpClient = new DefaultHttpClient();
							HttpResponse response = httpClient
									.execute(postMethod);

							StringBuilder sb = new StringBuilder();
							BufferedReader reader = new BufferedReader(
									new InputStreamReader(response.getEntity()
											.getContent()));
							String str;
							while ((str = reader.readLine()) != null) {
								sb.append(str);
							}
							result = sb.toString();

							// save Cookies
							DefaultHttpClient dch = (DefaultHttpClient) httpClient;
							CookieStore cookieStore = dch.getCookieStore();
							List<Cookie> cookies = cookieStore.getCookies();
							// The first cookie is kept as name=value for later requests. With no
							// cookies the exception leaves result as already read, so the reply is
							// still handled.
							AppConfig.cookie = cookies.get(0).getName() + "="
									+ cookies.get(0).getValue();

						} catch (Exception e) {

						}

						return result;

					}

					@Override
					protected void onPostExecute(String result) {
						handleRegisterResult(result);
					}

					protected void handleRegisterResult(String result) {
						// The dialog was shown in onPreExecute, which AsyncTask runs before
						// doInBackground, so it exists here.
						progressDialog.cancel();
						if (result == null) {
							Toast.makeText(Page_Register.this,
									"注册失败！请检查网络重新注册！", Toast.LENGTH_SHORT)
									.show();
							return;
						}
						try {
							JSONObject jo = new JSONObject(result);
							String Msg = jo.getString("Result");
							Boolean isSuccess = jo.getBoolean("IsSuccess");
							if (isSuccess) {
								Toast.makeText(Page_Register.this, Msg,
										Toast.LENGTH_SHORT).show();
								AppConfig.isLogin = true; // 登录的标记
								AppConfig.grade = jo.getInt("Ugrade"); // 用户等级
								AppConfig.phone = jo.getString("phone"); // 手机号
								// Set to 1 when the server returned a non-empty phone, and 0 for
								// empty or null.
								AppConfig.phoneBound = TextUtils.isEmpty(AppConfig.phone) ? 0 : 1;
								AppConfig.password = password; // 密码
								AppConfig.userName = jo.getString("username"); // 用户姓名
								AppConfig.userId = jo.getInt("UserId"); // 用户id
								AppConfig.sex = jo.getInt("Sex");
								AppConfig.shiming = jo.getInt("shiming");
								
								// 保存到本地
								SharedPreferences preferences = getSharedPreferences(
										"mylogin", Activity.MODE_PRIVATE);
								// Saved under mylogin so the login survives restarts. The password
								// key is removed, so only the cookie and profile fields persist.
								SharedPreferences.Editor editor = preferences.edit();
								editor.putBoolean("login", AppConfig.isLogin); // 是否登录的标记
								editor.putInt("grade", AppConfig.grade);// 用户等级
								editor.putString("phone", AppConfig.phone); // 手机号
								editor.putString("cookie", AppConfig.cookie); // cookie
								editor.remove("password"); // 密码不存本地（会话靠cookie）
								editor.putInt("sex", AppConfig.sex); // 性别
								editor.putInt("shiming", AppConfig.shiming); // 是否实名认证
								editor.putString("username", AppConfig.userName); // 用户名
								editor.putInt("userid", AppConfig.userId); // 用户id
								editor.commit();

								Page_Register.this.finish();// 注册成功，关闭注册界面
								return;
							} else {
								Toast.makeText(Page_Register.this, Msg,
										Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							// A reply that is not JSON or lacks a field marks the user logged out;
							// AppConfig fields already copied before the failing key stay set.
							AppConfig.isLogin = false;
							Toast.makeText(Page_Register.this, "注册失败！服务器返回异常",
									Toast.LENGTH_SHORT).show();
							Log.e(tag, e.toString());
						}
					}

					protected void onPreExecute() {
						super.onPreExecute();
						progressDialog = new ProgressDialog(
								Page_Register.this);
						progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						progressDialog.setTitle("正在注册...");
						progressDialog.show();
					};
				}.execute();
			}

		});

	}

	/**
	 * 产生6位验证码
	 * 
	 * @return
	 */
	public String generateVerifyCode() {
		final String ALLCHAR = "0123456789";
		// Six draws of 0-9; leading zeros are kept because the result is a string, e.g. 042917.
		StringBuilder sb = new StringBuilder(6);
		for (int i = 0; i < 6; i++) {
			sb.append(ALLCHAR.charAt(new SecureRandom().nextInt(ALLCHAR.length())));
		}
		return sb.toString();
	}

	@Override
	public void onPause() {
		super.onPause();
		// 页面统计
		AnalyticsHelper.onPageEnd("Page_Register");
		// Together with onPageEnd above, this pairs with the start calls in onResume under the
		// same page name.
		AnalyticsHelper.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// 页面统计
		AnalyticsHelper.onPageStart("Page_Register");
		AnalyticsHelper.onResume(this);
	}

	/**
	 * 倒计时
	 */
	class ResendTimer extends CountDownTimer {

		public ResendTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			btncode.setClickable(false);
			// Shows whole seconds left, truncated: 119600 ms shows 119.
			btncode.setText("(" + millisUntilFinished / 1000 + ") 秒后重发");
		}

		@Override
		public void onFinish() {
			btncode.setText("获取验证码");
			btncode.setClickable(true);
		}

	}

}
