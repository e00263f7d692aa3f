/*
 * Builds the main screen: a DrawerLayout whose centre pane and two side menus are filled in one
 * fragment transaction, then starts the bank update check and a sync download. switchContent lets
 * other code swap the centre pane, and the back key opens the settings fragment's exit dialog
 * instead of closing the activity.
 */
package com.solnerel.kaoshi.fund;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;

/** The main screen: MainFragment as content, SettingFragment as the left menu and RightMenuFragment as the right one. */
public class MainActivity extends AppCompatActivity {
	private DrawerLayout drawer;
	private SettingFragment settingFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_mainframe);
		drawer = (DrawerLayout) findViewById(R.id.drawer);
		// If no subject id equals kemuId, the action bar title is left as it was.
		refreshTabs();
		settingFragment = new SettingFragment();
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new MainFragment())
				.replace(R.id.menu_frame, settingFragment).replace(R.id.menu_frame_right, new RightMenuFragment()).commit();
		new TikuUpdateChecker(this, drawer).execute();
		new TikuSyncTask(this).execute(AppConfig.baseUrl + "zydata/tikusync/tiku45.htm");
	}

	/** Puts the current subject's title on the action bar. */
	public void refreshTabs() {
		for (int i = 0; i < AppConfig.subjectIds.length; i++)
			if (AppConfig.subjectIds[i] == AppConfig.kemuId)
				getSupportActionBar().setTitle(AppConfig.subjectNames[i]);
	}

	public void switchContent(Fragment fragment) {
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
		// Closing both drawers after the swap keeps the new centre pane in view.
		drawer.closeDrawers();
	}

	@Override
	public void onBackPressed() {
		settingFragment.showExitDialog();
	}
}
