/*
 * Shows and edits the settings screen of an exam-practice app, driven by static AppConfig fields
 * and the "myflag" and "mylogin" preference files. onCreateView builds the views and wires the
 * click handlers, and onResume repaints login, VIP, night-mode and subject state from AppConfig
 * each time the screen shows, so changes made in other screens appear on return. Subject clicks
 * and night-mode toggles write both AppConfig and "myflag" so the two stay in step. Clearing data
 * zeroes progress keys, empties AppConfig.dataPath on a worker thread and relaunches the app, and
 * a popup offers to exit the process.
 */
package com.solnerel.kaoshi.fund;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.solnerel.bbs.Page_Login;
import com.solnerel.pay.Page_GetVIP;
import com.solnerel.pay.PayActivityV2;
import com.solnerel.share.Page_Share;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class SettingFragment extends Fragment {

	/**
	 * Inflated once in onCreateView; every later findViewById call in this class goes through it,
	 * so none of them may run before onCreateView.
	 */
	View rootView;

	private TextView usernameText;
	private Button loginButton;
 
	/**
	 * The "get VIP" banner; onResume shows it only while VIP is not active.
	 */
	LinearLayout vipBannerLayout;

	/**
	 * Set in onAttach and used by subjectClickListener to rebuild tabs and swap in the practice
	 * page.
	 */
	private MainActivity mainActivity;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast fails with ClassCastException if the host activity is not a MainActivity.
		mainActivity = (MainActivity) activity;
	}

	@Override
	public void onResume() {
		super.onResume();

		// 登录
		if(!AppConfig.isLogin || AppConfig.cookie==null){
			usernameText.setText("尚未登录");
			loginButton.setText("马上登录");
		}else{
			usernameText.setText(AppConfig.userName);
			loginButton.setText("注销");
		}
		
		// 是否已经开通VIP
		boolean buy = this.getActivity().getSharedPreferences("myflag", 0).getBoolean("payapp", false);
		// VIP counts as active when the last decimal digit of payMode is 0 or the "payapp"
		// purchase flag is true; for example payMode 20 gives 0 and 21 gives 1.
		if ((AppConfig.payMode % 10) == 0 || buy) {
			((ImageView) rootView.findViewById(R.id.crown)).setImageResource(R.drawable.golden_crown);
			vipBannerLayout.setVisibility(View.GONE);
			// Only the payMode case also hides the VIP button, so a user who bought VIP still sees
			// it and can tap it to read the expiry date.
			if ((AppConfig.payMode % 10) == 0) {
				((LinearLayout) rootView.findViewById(R.id.btn_vip)).setVisibility(View.GONE);
			}
		} else {
			((ImageView) rootView.findViewById(R.id.crown)).setImageResource(R.drawable.gray_crown);	
			vipBannerLayout.setVisibility(View.VISIBLE);
		}
		
		// 夜间模式是否开启
		if(AppConfig.nightMode){
			((ImageView) rootView.findViewById(R.id.auto_open)).setImageResource(R.drawable.btn_lightmode_on);
		}else{
			((ImageView) rootView.findViewById(R.id.auto_open)).setImageResource(R.drawable.btn_lightmode_off);
		}
		
		// 做颜色突变提示
		resetSubjectHighlights();
		// Everything is grayed first, then only the row whose id equals kemuId turns blue; if
		// kemuId matches none of the first three subject ids, all rows stay gray.
		if(AppConfig.kemuId==AppConfig.subjectIds[0]){
			((TextView) rootView.findViewById(R.id.txt_ke1)).setTextColor(getActivity().getResources().getColor(R.color.font_color_blue2));
			((ImageView)rootView.findViewById(R.id.ico_ke1)).setImageResource(R.drawable.ico_point_blue);	
		}else if (AppConfig.kemuId==AppConfig.subjectIds[1]){
			((TextView) rootView.findViewById(R.id.txt_ke2)).setTextColor(getActivity().getResources().getColor(R.color.font_color_blue2));
			((ImageView)rootView.findViewById(R.id.ico_ke2)).setImageResource(R.drawable.ico_point_blue);	
		}else if (AppConfig.kemuId==AppConfig.subjectIds[2]){
			((TextView) rootView.findViewById(R.id.txt_ke3)).setTextColor(getActivity().getResources().getColor(R.color.font_color_blue2));
			((ImageView)rootView.findViewById(R.id.ico_ke3)).setImageResource(R.drawable.ico_point_blue);	
		}
	}

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                     Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.page_setting, null);

        usernameText = (TextView) rootView.findViewById(R.id.username);
		loginButton = (Button) rootView.findViewById(R.id.btn_login);

        loginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Logout wipes every key in "mylogin" and resets the user fields in AppConfig to
                // their anonymous defaults, then updates the label and button text at once instead
                // of waiting for onResume.
                if (AppConfig.isLogin && AppConfig.cookie != null) {
                    // clear account
                    SharedPreferences mysharedPreferences = getActivity()
                            .getSharedPreferences("mylogin",
                                    android.content.Context.MODE_PRIVATE);
                    SharedPreferences.Editor myeditor = mysharedPreferences.edit();
                    myeditor.clear();
                    myeditor.commit();

                    AppConfig.cookie = null;
                    AppConfig.userName = "匿名用户";
                    AppConfig.userTag = "qian";
                    AppConfig.isLogin = false;
                    AppConfig.userScore = 0;
                    AppConfig.userPoints = 0;
                    AppConfig.userInfo = null;
                    AppConfig.userId = 0;
                    AppConfig.phone = null;
                    AppConfig.phoneBound = 0;
                    usernameText.setText("尚未登录");
                    loginButton.setText("马上登录");
                } else {
                    Intent i = new Intent();
                    i.setClass(getActivity(), Page_Login.class);
                    startActivity(i);
                }
            }
        });// 登录

        // Loaded from the app assets on each onCreateView and applied only to the labels listed
        // below.
        Typeface font = Typeface.createFromAsset(this.getActivity().getAssets(), "light.otf");

        // 科目切换
        LinearLayout lay_ke1 = (LinearLayout) rootView.findViewById(R.id.lay_ke1);
        LinearLayout lay_ke2 = (LinearLayout) rootView.findViewById(R.id.lay_ke2);
        LinearLayout lay_ke3 = (LinearLayout) rootView.findViewById(R.id.lay_ke3);
        // All three subject rows share one listener, which tells them apart by view id.
        lay_ke1.setOnClickListener(subjectClickListener);
        lay_ke2.setOnClickListener(subjectClickListener);
        lay_ke3.setOnClickListener(subjectClickListener);

        // 字体替换
        ((TextView) rootView.findViewById(R.id.txt_ke1)).setTypeface(font);
        ((TextView) rootView.findViewById(R.id.txt_ke2)).setTypeface(font);
        ((TextView) rootView.findViewById(R.id.txt_ke3)).setTypeface(font);
        ((TextView) rootView.findViewById(R.id.txt2)).setTypeface(font);
        ((TextView) rootView.findViewById(R.id.txt3)).setTypeface(font);
        ((TextView) rootView.findViewById(R.id.txt5)).setTypeface(font);
        ((TextView) rootView.findViewById(R.id.txt6)).setTypeface(font);
        ((TextView) rootView.findViewById(R.id.txt7)).setTypeface(font);
        ((TextView) rootView.findViewById(R.id.txt8)).setTypeface(font);

        //清除数据
        LinearLayout btn_clear = (LinearLayout) rootView.findViewById(R.id.btn_clear);
        LinearLayout btn_about = (LinearLayout) rootView.findViewById(R.id.btn_about);
        LinearLayout btn_share = (LinearLayout) rootView.findViewById(R.id.btn_share);
        LinearLayout btn_nightmode = (LinearLayout) rootView.findViewById(R.id.btn_nightmode);
        LinearLayout btn_vip = (LinearLayout) rootView.findViewById(R.id.btn_vip);
        vipBannerLayout = (LinearLayout) rootView.findViewById(R.id.btn_getvip);
        // Opens the VIP offer page with a custom transition that is applied right after
        // startActivity.
        vipBannerLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.setClass(getActivity(), Page_GetVIP.class);
                startActivity(i);
                getActivity().overridePendingTransition(R.anim.popup_enter2, R.anim.popup_exit2);
            }
        });  //升级VIP

        btn_vip.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                //获得是否已经华丽的VIP状态
                SharedPreferences sl = getActivity().getSharedPreferences("myflag",
                        android.content.Context.MODE_PRIVATE);
                boolean buy = sl.getBoolean("payapp", false);
                // The expiry is stored as a "yyyy-MM-dd" string; it may be missing even when
                // payapp is true.
                String qixiandate = sl.getString("qixiandate", null);
                if (buy) {
                    if (qixiandate != null) {

                        try {
                            // Parsed with the SQL-style pattern, then rewritten with month and day
                            // lacking leading zeros; a parse failure lands in the empty catch, so
                            // no toast is shown.
                            String qixian = formatDate(
                                    new SimpleDateFormat("yyyy-MM-dd")
                                            .parse(qixiandate), "yyyy年M月d日");//Sql格式的日期转为凡人日期
                            Toast.makeText(getActivity(), "VIP到期时间：" + qixian,
                                    Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                        }

                    } else {
                        Toast.makeText(getActivity(), "您已经开通了VIP权限！",
                                Toast.LENGTH_SHORT).show();
                    }

                } else {
                    // Without the purchase flag the tap goes to the payment screen.
                    Intent i = new Intent();
                    i.setClass(getActivity(), PayActivityV2.class);
                    startActivity(i);
                }

            }
        });

        btn_nightmode.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                SharedPreferences mysharedPreferences = getActivity().getSharedPreferences(
                        "myflag", android.content.Context.MODE_PRIVATE);
                SharedPreferences.Editor myeditor = mysharedPreferences.edit();

                // Flips the static flag and the stored "nightmode" key together and updates the
                // switch icon; commit runs after either branch, so the stored value always matches
                // AppConfig.
                if (AppConfig.nightMode == true) {
                    myeditor.putBoolean("nightmode", false);
                    AppConfig.nightMode = false;
                    ((ImageView) rootView.findViewById(R.id.auto_open)).setImageResource(R.drawable.btn_lightmode_off);
                } else {
                    myeditor.putBoolean("nightmode", true);
                    AppConfig.nightMode = true;
                    ((ImageView) rootView.findViewById(R.id.auto_open)).setImageResource(R.drawable.btn_lightmode_on);
                }
                myeditor.commit();
            }
        });

        btn_share.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent share = new Intent();
                share.setClass(getActivity(), Page_Share.class);
                startActivity(share);

                getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });

        btn_clear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("清除所有数据")
                        .setMessage("您将要清除所有数据，恢复到首次安装软件状态，是否确定执行？")
                        .setPositiveButton("确定",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // clearAllData runs on a new thread so the preference
                                        // writes and the file deletion stay off the UI thread; its
                                        // toast is routed through messageHandler.
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                clearAllData();
                                            }
                                        }).start();
                                    }
                                })
                        .setNegativeButton("取消", null).create().show();
            }
        });

        btn_about.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.setClass(getActivity(), PageAbout.class);
                startActivity(i);

                getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });

        // Logged-in state here is judged by userId and userName, not by the isLogin and cookie
        // test used for the login button.
        rootView.findViewById(R.id.user).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // 已登录的状态
                if (AppConfig.userId > 0 && AppConfig.userName != null) {

                    Intent i = new Intent();
                    i.setClass(getActivity(), Page_User.class);
                    startActivity(i);

                    getActivity()
                            .overridePendingTransition(
                                    android.R.anim.fade_in,
                                    android.R.anim.fade_out);

                    // 尚未登录的状态
                } else {
                    Intent i = new Intent();
                    i.setClass(getActivity(), Page_Login.class);
                    startActivity(i);
                }

            }
        });

        return rootView;
    }

	/**
	 * 日期的格式转换
	 * 
	 * @param date
	 * @param formate
	 * @return 格式化后的日期，出错时返回 "time wrong"
	 */
	@SuppressLint("SimpleDateFormat")
	public static String formatDate(Date date, String formate) {
		// Any exception, such as a bad pattern or a null date reaching format, is printed and
		// turned into the fixed text "time wrong" rather than thrown.
		try {
			SimpleDateFormat formatter = new SimpleDateFormat(formate);
			return formatter.format(date);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "time wrong";

	}

	/**
	 * Sets kemuId from subjectIds by the tapped row, repaints the highlight, and sets the
	 * action-bar title from subjectNames at the same index, so both arrays need at least three
	 * entries.
	 */
	View.OnClickListener subjectClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ActionBar actionBar = ((MainActivity)getActivity()).getSupportActionBar();
			switch (v.getId()) {
			case R.id.lay_ke1:
				AppConfig.kemuId=AppConfig.subjectIds[0];resetSubjectHighlights();
				((TextView)rootView.findViewById(R.id.txt_ke1)).setTextColor(getActivity().getResources().getColor(R.color.font_color_blue2));
				((ImageView)rootView.findViewById(R.id.ico_ke1)).setImageResource(R.drawable.ico_point_blue);
				actionBar.setTitle(AppConfig.subjectNames[0]);
				break;
			case R.id.lay_ke2:
				AppConfig.kemuId=AppConfig.subjectIds[1];resetSubjectHighlights();
				((TextView)rootView.findViewById(R.id.txt_ke2)).setTextColor(getActivity().getResources().getColor(R.color.font_color_blue2));
				((ImageView)rootView.findViewById(R.id.ico_ke2)).setImageResource(R.drawable.ico_point_blue);
				actionBar.setTitle(AppConfig.subjectNames[1]);
				break;
			case R.id.lay_ke3:
				AppConfig.kemuId=AppConfig.subjectIds[2];resetSubjectHighlights();
				((TextView)rootView.findViewById(R.id.txt_ke3)).setTextColor(getActivity().getResources().getColor(R.color.font_color_blue2));
				((ImageView)rootView.findViewById(R.id.ico_ke3)).setImageResource(R.drawable.ico_point_blue);
				actionBar.setTitle(AppConfig.subjectNames[2]);
				break;
			}
			// Stored under "OursKemuID" with commit, which writes synchronously; an unmatched view
			// id still reaches this point and rewrites the current kemuId.
			SharedPreferences p = getActivity().getSharedPreferences("myflag", android.content.Context.MODE_PRIVATE);
			SharedPreferences.Editor myeditor = p.edit();
			myeditor.putInt("OursKemuID", AppConfig.kemuId);
			myeditor.commit();
			
			// 切换科目，切换到练习页
	        mainActivity.refreshTabs();
	        MainFragment fragment_main = new MainFragment();
	        mainActivity.switchContent(fragment_main);
			
		}
	};

	/**
	 * Sets all three subject rows to gray text and the plain dot icon; callers then turn one row
	 * blue.
	 */
	private void resetSubjectHighlights() {
		((TextView) rootView.findViewById(R.id.txt_ke1)).setTextColor(getActivity().getResources().getColor(R.color.font_color_sunny_gray));
		((TextView) rootView.findViewById(R.id.txt_ke2)).setTextColor(getActivity().getResources().getColor(R.color.font_color_sunny_gray));
		((TextView) rootView.findViewById(R.id.txt_ke3)).setTextColor(getActivity().getResources().getColor(R.color.font_color_sunny_gray));
		((ImageView) rootView.findViewById(R.id.ico_ke1)).setImageResource(R.drawable.ico_point);
		((ImageView) rootView.findViewById(R.id.ico_ke2)).setImageResource(R.drawable.ico_point);
		((ImageView) rootView.findViewById(R.id.ico_ke3)).setImageResource(R.drawable.ico_point);
	}

	 /** 显示退出窗口 */
    public void showExitDialog() {        
        // The login button serves only as the anchor whose window the popup attaches to; the popup
        // is centred on screen.
        showExitPopup(getActivity(),rootView.findViewById(R.id.btn_login));
    } 
    
    public void showExitPopup(final Context context, final View parent) {        

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popupView = inflater.inflate(R.layout.popup_exit, null, false);
		// The popup covers the screen. true makes it focusable so it takes key events.
		final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
		// Returning false leaves the touch unconsumed, so the event still goes on to be handled
		// after the popup is dismissed.
		popupView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				popupWindow.dismiss();
				return false;
			}
		});
		
		popupWindow.setAnimationStyle(R.style.PopupAnimation_alpha);
		// An empty drawable serves as the popup background.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
		Button btnOk = (Button)popupView.findViewById(R.id.btnOk);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The activity is finished and then the process is ended with System.exit.
				getActivity().finish();
				System.exit(0);
				popupWindow.dismiss();
			}
		});
		btnOk.setText("退出");
		btnOk.setBackgroundResource(R.drawable.bg_btn_red_s);
		Button btnBack = (Button)popupView.findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});
		btnBack.setText("取消");	
		TextView cont = (TextView)popupView.findViewById(R.id.content);
		cont.setText("是否退出应用？");
	}   
   
	/**
	 * Created with the default constructor, so it posts to the looper of the thread that built the
	 * fragment; clearAllData uses it to show a toast from its worker thread.
	 */
	private Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Only message code 1 is handled, and msg.obj must be a Context for the toast.
			if (msg.what == 1) {
				Toast.makeText((android.content.Context) msg.obj, "初始化数据成功！正在重启应用...",
						Toast.LENGTH_SHORT).show();
			}

		}
	};
	
    public void clearAllData() {

        // Preference reset runs first, while the fragment is attached, so the relaunched app reads the
        // zeroed progress. An IOException from the delete is swallowed, and the restart is then skipped.
        SharedPreferences p = getActivity().getSharedPreferences("myflag", android.content.Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = p.edit();

        // A snapshot of all stored entries; edits go through the editor, so changing values while
        // iterating does not disturb the loop.
        Map<String, ?> allContent = p.getAll();

        // 重置各科目的进度记录
        for (Map.Entry<String, ?> entry : allContent.entrySet()) {
            // Matches the markers anywhere in the key, so a key like "pagenow_3" or "x_donenum_1"
            // is set to 0, while keys such as "nightmode", "payapp" and "OursKemuID" are kept.
            if (entry.getKey().contains("pagenow_")
                    || entry.getKey().contains("donenum_")) {
                editor.putInt(entry.getKey(), 0);
            }
        }
        editor.commit();

        try {
            // false keeps the dataPath directory itself and removes only its contents.
            deleteRecursively(AppConfig.dataPath, false);
            Message msg = new Message();
            msg.what = 1;
            // The application context is passed so the toast does not depend on the activity that
            // restartApp is about to finish.
            msg.obj = getActivity().getApplicationContext();
            // Posted with a 50 ms delay, then restartApp runs at once.
            messageHandler.sendMessageDelayed(msg, 50);
            restartApp();

        } catch (IOException e) {
        }

    }

    /**
     * Builds the package's own launch intent with FLAG_ACTIVITY_CLEAR_TOP, starts it, and finishes
     * the current activity.
     */
    private void restartApp() {
        Intent intent = getActivity().getPackageManager()
                .getLaunchIntentForPackage(getActivity().getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        getActivity().finish();

    }

    /**
     * Deletes what lies under path. With deleteSelf false (the top call) the directory at path itself
     * is kept and only emptied. Children are visited with deleteSelf true, so files go and
     * subdirectories go once empty. Example: dataDir/a/x.txt loses x.txt and a, and dataDir stays.
     * An empty or null path does nothing.
     */
    public void deleteRecursively(String path, boolean deleteSelf)
            throws IOException {

        // Returns at once for a null or empty path, so an unset dataPath deletes nothing.
        if (TextUtils.isEmpty(path))
            return;
        File file = new File(path);
        // Children are removed first, so by the time the deleteSelf check runs, the directory is
        // empty if every child delete worked.
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            // Each child is visited with deleteSelf true; the false flag applies only to the top
            // call.
            for (int i = 0; i < files.length; i++) {
                // remove item in dir
                deleteRecursively(files[i].getAbsolutePath(), true);
            }
        }

        // A plain file is deleted outright; a directory is deleted only when listFiles now reports
        // no entries, so one whose child could not be removed is left in place.
        if (deleteSelf) {
            if (!file.isDirectory())
                file.delete();
            else {
                File[] f = file.listFiles();
                if (f.length == 0)
                    file.delete();
            }
        }

    }
}
