/*
 * Hosts a four-tab bottom bar and swaps the matching fragment into R.id.realtabcontent when a tab
 * is pressed. onCreateView inflates page_main and runs bindViews before resetTabs, because
 * resetTabs uses the label and icon fields that bindViews fills. It then highlights tab 1 and
 * shows its ChapterListFragment. Each click listener ignores a press on the tab already selected.
 * Otherwise it resets all four tabs to their plain look, highlights the pressed one, replaces the
 * content fragment and stores the new index in selectedTab.
 */
package com.solnerel.kaoshi.fund;

import android.content.Context;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class MainFragment extends Fragment {

    final int tabCode1 = 256;
    final int tabCode2 = 257;
    final int tabCode3 = 258;
    final int tabCode4 = 259;
    final int tabCode5 = 260;
    final int tabCode6 = 261;
    final int tabCode7 = 262;

    /**
     * Holds 1 to 4 for the highlighted tab. It starts at 1 to match the tab that onCreateView
     * shows, so a first press on tab 1 does nothing.
     */
    int selectedTab = 1;

    Typeface typeface;

    ImageButton actionButton;

    private View rootView;
    private LinearLayout tab1Button;
    private LinearLayout tab2Button;
    private LinearLayout tab3Button;
    private LinearLayout tab4Button;

    private TextView tab1Label;
    private TextView tab2Label;
    private TextView tab3Label;
    private TextView tab4Label;

    private ImageView tab1Icon;
    private ImageView tab2Icon;
    private ImageView tab3Icon;
    private ImageView tab4Icon;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.page_main, null);
        // Typeface.createFromAsset throws if light.otf is not in the app's assets folder.
        this.typeface = Typeface.createFromAsset(getActivity().getAssets(), "light.otf");
        this.bindViews();
        this.resetTabs();
        // Tab 1 is highlighted directly here rather than through its click listener, because that
        // listener returns early while selectedTab is already 1.
        this.tab1Label.setTextColor(getResources().getColor(R.color.botword));
        this.tab1Icon.setImageResource(R.drawable.ico_ke1_p);
        this.showFirstTab();
        return this.rootView;
    }

    /**
     * Returns true only when a context is given and the ConnectivityManager reports an active
     * network that is available; a null context or no active network gives false.
     */
    public boolean isNetworkAvailable(Context context) {
        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null) {
                return info.isAvailable();
            }

        }
        return false;
    }

    public void bindViews() {
        this.tab1Button = (LinearLayout) this.rootView.findViewById(R.id.btn1);
        this.tab2Button = (LinearLayout) this.rootView.findViewById(R.id.btn2);
        this.tab3Button = (LinearLayout) this.rootView.findViewById(R.id.btn3);
        this.tab4Button = (LinearLayout) this.rootView.findViewById(R.id.btn4);

        this.tab1Label = (TextView) this.rootView.findViewById(R.id.text1);
        this.tab2Label = (TextView) this.rootView.findViewById(R.id.text2);
        this.tab3Label = (TextView) this.rootView.findViewById(R.id.text3);
        this.tab4Label = (TextView) this.rootView.findViewById(R.id.text4);

        this.tab1Icon = (ImageView) this.rootView.findViewById(R.id.image1);
        this.tab2Icon = (ImageView) this.rootView.findViewById(R.id.image2);
        this.tab3Icon = (ImageView) this.rootView.findViewById(R.id.image3);
        this.tab4Icon = (ImageView) this.rootView.findViewById(R.id.image4);

        // Only the LinearLayout containers take clicks; the labels and icons inside them are only
        // restyled.
        this.tab1Button.setClickable(true);
        this.tab2Button.setClickable(true);
        this.tab4Button.setClickable(true);
        this.tab3Button.setClickable(true);

        // 当点击按钮时，显示有关的页面
        this.tab1Button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Returning early keeps the shown fragment from being replaced by a new instance
                // of the same class.
                if (selectedTab == 1)
                    return;
                resetTabs();
                // 设置新的跳转按钮的高亮显示
                tab1Label.setTextColor(getResources().getColor(R.color.botword));
                tab1Icon.setImageResource(R.drawable.ico_ke1_p);
                // 显示相关页面
                showFirstTab();
                // Set last; all four listeners read this shared field in their guard, so it must
                // always name the tab whose fragment is shown.
                selectedTab = 1;
            }
        });

        this.tab2Button.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (selectedTab == 2)
                    return;
                resetTabs();
                // 设置新的跳转按钮的高亮显示
                tab2Label.setTextColor(getResources().getColor(R.color.botword));
                tab2Icon.setImageResource(R.drawable.ico_ke2_p);
                showSecondTab();
                selectedTab = 2;
            }
        });

        this.tab3Button.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (selectedTab == 3)
                    return;
                resetTabs();
                // 设置新的跳转按钮的高亮显示
                tab3Label.setTextColor(getResources().getColor(R.color.botword));

                tab3Icon.setImageResource(R.drawable.ico_ke3_p);
                showThirdTab();
                selectedTab = 3;
            }
        });

        this.tab4Button.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (selectedTab == 4)
                    return;
                resetTabs();
                // 设置新的跳转按钮的高亮显示
                tab4Label.setTextColor(getResources().getColor(R.color.botword));
                tab4Icon.setImageResource(R.drawable.ico_ke4_p);
                showFourthTab();
                selectedTab = 4;
            }
        });

    }

    // 重置按钮状态
    public void resetTabs() {

        // Every label gets the same fixed unselected color and every icon its plain drawable;
        // callers then override one tab with the botword color and its _p icon.
        this.tab1Label.setTextColor(0xFF808080);
        this.tab2Label.setTextColor(0xFF808080);
        this.tab3Label.setTextColor(0xFF808080);
        this.tab4Label.setTextColor(0xFF808080);

        this.tab1Icon.setImageResource(R.drawable.ico_ke1);
        this.tab2Icon.setImageResource(R.drawable.ico_ke2);
        this.tab3Icon.setImageResource(R.drawable.ico_ke3);
        this.tab4Icon.setImageResource(R.drawable.ico_ke4);

    }

    // 显示第一个页面
    private void showFirstTab() {
        ChapterListFragment frag = new ChapterListFragment();
        // replace removes whatever fragment is currently in R.id.realtabcontent and adds the new
        // one. commit only schedules the change, so it does not take effect immediately.
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.realtabcontent, frag);
        transaction.commit();
    }

    // 显示第二个页面
    private void showSecondTab() {
        // Same replace-and-commit steps as the first tab, with a fresh ClassListFragmentA each
        // time tab 2 is pressed.
        ClassListFragmentA frag = new ClassListFragmentA();
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.realtabcontent, frag);
        transaction.commit();
    }

    // 显示第三个页面
    private void showThirdTab() {

        // A new ClassListFragmentB is created on every switch to tab 3, so no state carries over
        // from an earlier visit.
        ClassListFragmentB frag = new ClassListFragmentB();
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.realtabcontent, frag);
        transaction.commit();
    }

    // 显示第四个页面
    private void showFourthTab() {
        // A new DagangFragment is created on every switch to tab 4, in the same way as the other
        // tabs.
        DagangFragment frag = new DagangFragment();
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.realtabcontent, frag);
        transaction.commit();
    }

    public void showToast(String str) {
        // Uses the hosting activity as context; getActivity() returns null once the fragment is
        // detached.
        Toast toast = Toast.makeText(getActivity(), str, Toast.LENGTH_LONG);
        toast.show();
    }
}
