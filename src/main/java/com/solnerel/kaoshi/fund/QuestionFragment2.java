/*
 * Renders one question of the shared list as a page and handles answering it. onCreate reads the
 * page index and answer mode from the arguments and takes the question list from MainApplication.
 * onCreateView then draws the question, options and explanation, restores any saved choice and
 * attaches every listener. Single-answer types save the first tap, while types 3 and 4 keep ticks
 * in each option's long-click flag until Confirm packs them into one code. Answers go into the
 * Question object and, through saveAnswer, into the database Page_Topic holds. The explanation and
 * replies are gated by Page_Topic's payFlag and freeLimit and the stored VIP flag.
 */
package com.solnerel.kaoshi.fund;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.solnerel.bbs.Page_BBSReply;
import com.solnerel.bbs.Page_Login;
import com.solnerel.bbs.Page_TruePhone;
import com.solnerel.bbs.MessageLoadTask;
import com.solnerel.bbs.ReplySubmitTask;
import com.solnerel.data.ContentHelper;
import com.solnerel.data.NoScrollListView;
import com.solnerel.data.Question;
import com.solnerel.data.Reply;
import com.solnerel.pay.FeedbackTask;

import java.util.ArrayList;
import java.util.List;

@SuppressLint({ "SimpleDateFormat", "NewApi" })
public class QuestionFragment2 extends Fragment {
    // Set at the start of onCreateView. applyTheme and applyFontSize look their views up in it, so
    // they work only after inflation.
    private View rootView;
    // Used only to format option B; the other options are shown as read from the question.
    ContentHelper dataHelper = new ContentHelper();
    // The same list object MainApplication holds, so answered and selected written here are seen
    // by every other page built from it.
    List<Question> questions = null;
    // Zero-based index into questions. The number printed before the question text comes from
    // getIndex instead, and the error popup title uses position plus 1.
    int position;
    // The option text colour of the current theme, used again whenever a tick is removed or the
    // icons are reset.
    private int textColor;
    // When true, the explanation may show before the question is answered, still subject to the
    // payment check.
    boolean showAnswer = false;
    // Indexed 0 to 4 for options A to E, matching Op[] and selectedIcons.
    int[] normalIcons = {R.drawable.btn_radio_nomal_a, R.drawable.btn_radio_nomal_b,
        R.drawable.btn_radio_nomal_c, R.drawable.btn_radio_nomal_d,R.drawable.btn_radio_nomal_e};
    int[] selectedIcons = {R.drawable.btn_radio_select_a, R.drawable.btn_radio_select_b,
        R.drawable.btn_radio_select_c, R.drawable.btn_radio_select_d, R.drawable.btn_radio_select_e};
    private String imageBaseUrl = AppConfig.baseUrl.replace("http://", "http://img.");
    // Read from the payapp preference in onCreateView. It lets the explanation show past the free
    // limit and unlocks the reference answer for type 5.
    boolean vip=false;
	
	// The backing list shared with replyAdapter; every MessageLoadTask started on this page fills
	// that adapter.
	private List<Reply> replyItems = new ArrayList<Reply>();
	private ReplyAdapter replyAdapter = null;
	
    // Stores the index and answer mode under pageid and ifAnswer, the keys onCreate reads back, so
    // they are there again when the fragment is recreated from its arguments.
    static QuestionFragment2 newInstance(int position,boolean showAnswer) {
    	QuestionFragment2 f = new QuestionFragment2();
        // Supply index input as an argument.
        Bundle args = new Bundle();
        args.putInt("pageid", position);
        args.putBoolean("ifAnswer", showAnswer);
        f.setArguments(args);
        return f;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the page falls back to index 1 and hides the answer.
        position = getArguments() != null ? getArguments().getInt("pageid") : 1;
        showAnswer = getArguments() != null ? getArguments().getBoolean("ifAnswer") : false;
        // Created before onCreateView, so every reply load started there or in a listener has an
        // adapter to fill.
        replyAdapter = new ReplyAdapter(getActivity(),replyItems);
        // The cast relies on the application class being MainApplication. questions stays null
        // until a list has been stored, and onCreateView then returns a bare layout.
        MainApplication app = ((MainApplication) getActivity().getApplication());
        questions = app.getQuestions();
    } 
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated without attaching, because the fragment manager adds the returned view itself.
        rootView = inflater.inflate(R.layout.item_topic3, container, false);
        // With no shared question list, an empty layout is returned and no listeners are attached.
        if (questions == null) return rootView;
        // One tag handler serves both the question text and the explanation text.
        final HtmlTagHandler htmlParser = new HtmlTagHandler(getActivity());
		Drawable bg; 
		SharedPreferences settings = getActivity().getSharedPreferences("myflag", 0);
		// A missing preference counts as not VIP.
		vip = settings.getBoolean("payapp", false);
        // Passing 0 applies the stored size without writing it back to preferences.
        applyFontSize(AppConfig.fontSize, 0);
        // Sets textColor, which the icon reset loop and the deselect branches in the option
        // handlers read later.
        if (AppConfig.nightMode)
        	applyTheme(true);
        else 
        	applyTheme(false);
        
		final TextView duoxiang = (TextView) rootView.findViewById(R.id.duoxiang);
        final TextView question = (TextView) rootView.findViewById(R.id.question);
        final TextView explan = (TextView) rootView.findViewById(R.id.explan);
        final LinearLayout exp = (LinearLayout) rootView.findViewById(R.id.exp);
        final Button Confirm = (Button) rootView.findViewById(R.id.Confirm);
        final ScrollView sc = (ScrollView) rootView.findViewById(R.id.SCROLL);
		// Each new view starts scrolled to the top of the question.
		sc.scrollTo(0, 0);
        final RadioButton Op[] = {(RadioButton) rootView.findViewById(R.id.radioButtonA),
        				(RadioButton) rootView.findViewById(R.id.radioButtonB),
        				(RadioButton) rootView.findViewById(R.id.radioButtonC),
        				(RadioButton) rootView.findViewById(R.id.radioButtonD),
        				(RadioButton) rootView.findViewById(R.id.radioButtonE)};
		 // For multiple-choice types the long-click flag records whether an option is ticked.
		 // Clearing all five here starts every option unticked; the Confirm handler then reads the
		 // same flags to build the answer.
		 for (int op =0; op<5; op++) Op[op].setLongClickable(false);
		 
		 //初始化view
		ScrollView svD = (ScrollView) rootView.findViewById(R.id.SCROLL);		
		svD.scrollTo(0, 0);
		// Read once here; the click listeners below use these captured values instead of reading
		// the question again.
		int type = questions.get(position).getMode();
		int answer =questions.get(position).getAnswer();
		
		// Passed as the drawable argument to every HtmlImageGetter on the page.
		bg = this.getResources().getDrawable(R.drawable.bg_pic_s);
		// For example, index 7 and text Q give the marker 第7题： followed by Q, so the printed
		// number is the bank index, not the page position.
		String myquestion = "第" + questions.get(position).getIndex() + "题：" + questions.get(position).getQuestion();
		// Points image links at imageBaseUrl by replacing the bank's fixed host prefix.
		myquestion = myquestion.replace("http://farfoot.com/", imageBaseUrl);
		// Strips a fixed bracketed marker from the text before it is shown.
		myquestion = myquestion.replace("[2018新考点]", "");
		WebView webViewQ = (WebView)rootView.findViewById(R.id.webquestion);
		// Html.fromHtml cannot lay out tables, so any question containing a table row goes to the
		// WebView and the TextView is hidden.
		if(myquestion.contains("<tr") || myquestion.contains("<TR")){    
            //如果包含表格，则使用WebView来显示
			webViewQ.setVisibility(View.VISIBLE);
			question.setVisibility(View.GONE);
            // UTF-8 is set as the WebView's default text encoding to match the data passed below.
            webViewQ.getSettings().setDefaultTextEncodingName("utf-8");
            
            // TEXT_AUTOSIZING only exists from API 19, so older devices use NORMAL.
            if (Build.VERSION.SDK_INT >= 19) {
                webViewQ.getSettings().setLayoutAlgorithm
                       (WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
            } else {
                webViewQ.getSettings().setLayoutAlgorithm
                       (WebSettings.LayoutAlgorithm.NORMAL);
            }
         
            
            // wrapHtml adds a viewport and an image width cap so that wide pictures fit the
            // screen.
            webViewQ.loadDataWithBaseURL(null, wrapHtml (myquestion), "text/html", "utf-8", null);        
        }
        else {
        	webViewQ.setVisibility(View.GONE);
        	question.setVisibility(View.VISIBLE);
        	// Puts each image on its own line and removes paragraph tags and doubled breaks, so
        	// that fromHtml does not leave large blank gaps.
        	myquestion = myquestion.replace("<img", "<br><img");
        	myquestion = myquestion.replace("<p>", "");
        	myquestion = myquestion.replace("</p>", "");            
        	myquestion = myquestion.replace("<br /><br />", "<br>");
        	myquestion = myquestion.replace("<br /><br>", "<br>");
        	myquestion = myquestion.replace("<br><br />", "<br>");
        	// LinkMovementMethod makes the links in the rendered text respond to taps.
        	question.setMovementMethod(LinkMovementMethod.getInstance());
        	// Images load through HtmlImageGetter into this TextView, and htmlParser receives the
        	// tags fromHtml does not handle itself.
        	question.setText(Html.fromHtml(myquestion, new HtmlImageGetter(question, bg, 1), htmlParser));
        }
		String optionA,optionB,optionC,optionD,optionE;
		// Option A is read for every type, including those that hide all options.
		optionA = questions.get(position).getOptionA();
		optionB ="";
		// Only types 1, 3 and 4 use option B text. Type 2 uses fixed true/false labels, and other
		// types show no options, so optionB stays empty there.
		if (type == 1 || type ==3 || type ==4)
			optionB = dataHelper.formatOption(questions.get(position).getOptionB());
        // C, D and E are read as stored, without the type check used for B.
        optionC = questions.get(position).getOptionC();
        optionD = questions.get(position).getOptionD();
        optionE = questions.get(position).getOptionE();
        
        // Turns opening and closing p tags, including ones with attributes, into line breaks
        // before the text goes to fromHtml.
        optionA = optionA.replaceAll("</?p[^>]*>", "<br>");
        // For example, <p class=x>B</p> becomes <br>B<br>, so an option wrapped in a paragraph
        // gains a break before and after it.
        optionB = optionB.replaceAll("</?p[^>]*>", "<br>");
        optionC = optionC.replaceAll("</?p[^>]*>", "<br>");
        optionD = optionD.replaceAll("</?p[^>]*>", "<br>");
        optionE = optionE.replaceAll("</?p[^>]*>", "<br>");
        
        // The same host rewrite as the question text, so option images load from imageBaseUrl.
        optionA = optionA.replace("http://farfoot.com/", imageBaseUrl);
        optionB = optionB.replace("http://farfoot.com/", imageBaseUrl);
        optionC = optionC.replace("http://farfoot.com/", imageBaseUrl);
        optionD = optionD.replace("http://farfoot.com/", imageBaseUrl);
        optionE = optionE.replace("http://farfoot.com/", imageBaseUrl);
        
        // Debug mode shows the source table and question id in place of the mode name, which ties
        // the page to its database row.
        if (AppConfig.debugMode)
        	duoxiang.setText("表:"+questions.get(position).tableName + ", ID:" + questions.get(position).getQuesId());
        else
        	duoxiang.setText(questions.get(position).getModeName());
        
        // Each select row holds one radio button; hiding the row hides both the option and its
        // striped background.
        final LinearLayout selectA = (LinearLayout) rootView.findViewById(R.id.selectA);
        final LinearLayout selectB = (LinearLayout) rootView.findViewById(R.id.selectB);
        final LinearLayout selectC = (LinearLayout) rootView.findViewById(R.id.selectC);
        final LinearLayout selectD = (LinearLayout) rootView.findViewById(R.id.selectD);
        final LinearLayout selectE = (LinearLayout) rootView.findViewById(R.id.selectE);
        //==========================================
		if (type == 1) {
        	// Type 1: four text options plus an optional E. A tap saves the answer at once, so
        	// Confirm is hidden.
        	Op[0].setText(Html.fromHtml(optionA, new HtmlImageGetter(Op[0], bg, 3), null));
        	Op[1].setText(Html.fromHtml(optionB, new HtmlImageGetter(Op[1], bg, 3), null));
        	Op[2].setText(Html.fromHtml(optionC, new HtmlImageGetter(Op[2], bg, 3), null));
        	Op[3].setText(Html.fromHtml(optionD, new HtmlImageGetter(Op[3], bg, 3), null));
        	
    		selectA.setVisibility(View.VISIBLE);
    		selectB.setVisibility(View.VISIBLE);
    		selectC.setVisibility(View.VISIBLE);
    		selectD.setVisibility(View.VISIBLE);
        	// Option E appears only when its text is not blank after trimming. Otherwise only the
        	// radio button is hidden.
        	if (!optionE.trim().isEmpty()) {
        		selectE.setVisibility(View.VISIBLE);
        		Op[4].setText(Html.fromHtml(optionE, new HtmlImageGetter(Op[4], bg, 3), null));
        	}
        	else
        		Op[4].setVisibility(View.GONE);
        	Confirm.setVisibility(View.GONE);
        } else if (type ==2) {
        	// Type 2 uses two fixed labels in A and B, so a tap saves 1 or 2 against the stored
        	// answer, and rows C to E are hidden.
        	Op[0].setText("正确");
        	Op[1].setText("错误");
     	
    		selectA.setVisibility(View.VISIBLE);
    		selectB.setVisibility(View.VISIBLE);
    		selectC.setVisibility(View.GONE);
    		selectD.setVisibility(View.GONE);
    		selectE.setVisibility(View.GONE);
    		
        	Confirm.setVisibility(View.GONE);
        } else if (type == 3) {
        	// Types 3 and 4 share this layout: four options, an optional E and a visible Confirm
        	// with the submit label, because ticks are only collected when Confirm is tapped.
        	Op[0].setText(Html.fromHtml(optionA, new HtmlImageGetter(Op[0], bg, 3), null));
        	Op[1].setText(Html.fromHtml(optionB, new HtmlImageGetter(Op[1], bg, 3), null));
        	Op[2].setText(Html.fromHtml(optionC, new HtmlImageGetter(Op[2], bg, 3), null));
        	Op[3].setText(Html.fromHtml(optionD, new HtmlImageGetter(Op[3], bg, 3), null));
        	selectA.setVisibility(View.VISIBLE);
    		selectB.setVisibility(View.VISIBLE);
    		selectC.setVisibility(View.VISIBLE);
    		selectD.setVisibility(View.VISIBLE);
    		Confirm.setVisibility(View.VISIBLE);
        	Confirm.setText("提交");
        	if (!optionE.trim().isEmpty()) {
        		selectE.setVisibility(View.VISIBLE);
        		Op[4].setText(Html.fromHtml(optionE, new HtmlImageGetter(Op[4], bg, 3), null));
        	}
        	else
        		Op[4].setVisibility(View.GONE);
        } else if (type == 4) {
        	// Same layout as the type 3 branch above.
        	Op[0].setText(Html.fromHtml(optionA, new HtmlImageGetter(Op[0], bg, 3), null));
        	Op[1].setText(Html.fromHtml(optionB, new HtmlImageGetter(Op[1], bg, 3), null));
        	Op[2].setText(Html.fromHtml(optionC, new HtmlImageGetter(Op[2], bg, 3), null));
        	Op[3].setText(Html.fromHtml(optionD, new HtmlImageGetter(Op[3], bg, 3), null));
        	selectA.setVisibility(View.VISIBLE);
    		selectB.setVisibility(View.VISIBLE);
    		selectC.setVisibility(View.VISIBLE);
    		selectD.setVisibility(View.VISIBLE);
    		Confirm.setVisibility(View.VISIBLE);
        	Confirm.setText("提交");
        	if (!optionE.trim().isEmpty()) {
        		selectE.setVisibility(View.VISIBLE);
        		Op[4].setText(Html.fromHtml(optionE, new HtmlImageGetter(Op[4], bg, 3), null));
        	}
        	else
        		Op[4].setVisibility(View.GONE);
        } else {
        	// Any other mode hides all five rows and turns Confirm into the reference answer
        	// button; the Confirm handler shows the explanation only when the mode is 5.
        	selectA.setVisibility(View.GONE);
    		selectB.setVisibility(View.GONE);
    		selectC.setVisibility(View.GONE);
    		selectD.setVisibility(View.GONE);
        	Confirm.setVisibility(View.VISIBLE);
        	selectE.setVisibility(View.GONE);
        	Confirm.setText("查看参考答案");
        }
		 
        // This must run after applyTheme, because textColor is only set there. Every option is
        // reset to its plain A to E icon before the saved state is painted over it.
        for (int op=0; op<5; op++) {	        	
        	Op[op].setButtonDrawable(this.normalIcons[op]);
        	Op[op].setTextColor(textColor);
		}
        if (type == 3 || type == 4) {
        	// A multi-answer page is painted from its saved ticks only after it has been answered;
        	// until then all five options keep the plain icons set above.
        	if (questions.get(position).answered) {
	        	// The selection is stored one option per decimal digit, up to five digits. For
	        	// example, selected 134 splits into {0,0,1,3,4}. A zero digit is an empty slot,
	        	// and each non-zero digit d must be 1 to 5 because it indexes Op[d-1].
	        	int[] ops = {questions.get(position).selected/10000, questions.get(position).selected%10000/1000,
	        			questions.get(position).selected%1000/100, questions.get(position).selected%100/10, questions.get(position).selected%10};
	        	for (int k = 0; k < 5; k++)
	        		if (ops[k] > 0) {
	        			Op[ops[k]-1].setButtonDrawable(this.selectedIcons[ops[k]-1]);
	        			Op[ops[k]-1].setTextColor(this.getResources().getColor(R.color.font_color_blue));
	        		}
	        	
				// The correct answer uses the same digit packing as the selection. The check icon
				// is drawn after the user's blue marks, so it replaces them on correct options,
				// while wrongly ticked options stay blue.
				ops[0] = answer/10000;
				ops[1] = answer%10000/1000;
				ops[2] = answer%1000/100;
				ops[3] = answer%100/10;
				ops[4] = answer%10;
				for (int k = 0; k < 5; k++)
	        		if (ops[k] > 0)
	        			Op[ops[k]-1].setButtonDrawable(R.drawable.btn_radio_y);	
        	}        	
        }
        else {
	        // Single-answer types store just one digit 1 to 5, so at most one option matches and
	        // gets a green or red mark.
	        for (int op=0; op<5; op++)
	        	if (questions.get(position).selected == op+1) {
	        		// The saved digit is compared with the whole answer code, so green needs the
	        		// same single digit. On an unanswered page selected is 0, which matches no
	        		// option, so the icons stay plain.
	        		if (questions.get(position).selected == questions.get(position).getAnswer()) {
		        		Op[op].setButtonDrawable(R.drawable.btn_radio_y);
		        		Op[op].setTextColor(this.getResources().getColor(R.color.font_color_green));
	        		} else {
		        		Op[op].setButtonDrawable(R.drawable.btn_radio_n);
		        		Op[op].setTextColor(this.getResources().getColor(R.color.font_color_red));
	        		}
	        	}     
        }
       
        ///////////////////////Answer////////////////////////
		String zhen = answer + "";
		// Turns the packed answer digits into letters, for example 134 becomes "ACD". The letters
		// contain no digits, so the order of the replacements does not matter. An answer of 0
		// becomes the "see the analysis below" text.
		zhen = zhen.replace("1", "A");
		zhen = zhen.replace("2", "B");
		zhen = zhen.replace("3", "C");
		zhen = zhen.replace("4", "D");
		zhen = zhen.replace("5", "E");
		zhen = zhen.replace("0", "见以下分析");
		
		// A null explanation is replaced just below, so the markup never contains the text null.
		String exptemp = questions.get(position).getExplain();
		// An empty or missing explanation falls back to a sentence that just names the correct
		// letters.
		if (exptemp == null||exptemp.equals("")) {
			exptemp = "本题正确选项为答案" + zhen +"。";
		}
		
		// The header markup shows coloured labels for the answer and the analysis, the letters in
		// bold orange, and the explanation on the next line.
		String webStr = "<font color=#009946>答案：</font><strong><font color=#ff8400>"+zhen+"</font></strong>"		
				+ "<br><font color=#009946>解析：</font>" +exptemp;
		
		// Image links in the explanation are rewritten the same way as in the question.
		webStr = webStr.replace("http://farfoot.com/", imageBaseUrl);
		WebView webViewA = (WebView)rootView.findViewById(R.id.webexplan);
		// Same table check as the question text, applied to the combined answer and explanation
		// markup.
		if(webStr.contains("<tr") || webStr.contains("<TR")){    
            //如果包含表格，则使用WebView来显示
			webViewA.setVisibility(View.VISIBLE);
			explan.setVisibility(View.GONE);
            webViewA.getSettings().setDefaultTextEncodingName("utf-8"); 
            if (Build.VERSION.SDK_INT >= 19) {
                webViewA.getSettings().setLayoutAlgorithm
                       (WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
            } else {
                webViewA.getSettings().setLayoutAlgorithm
                       (WebSettings.LayoutAlgorithm.NORMAL);
            }
         
            // wrapHtml fits wide tables and images to the screen, with the same API 19 layout
            // choice as the question view.
            webViewA.loadDataWithBaseURL(null, wrapHtml(webStr), "text/html", "utf-8", null);  
        }
        else {
        	webViewA.setVisibility(View.GONE);
        	explan.setVisibility(View.VISIBLE);      	
        	// The same TextView path as the question, with images and unknown tags handled by
        	// HtmlImageGetter and htmlParser.
        	explan.setMovementMethod(LinkMovementMethod.getInstance());
        	explan.setText(Html.fromHtml(webStr, new HtmlImageGetter(explan, bg, 1), htmlParser));
        }
        // NoScrollListView measures every row, so the replies lengthen the page's scroll view
        // instead of scrolling on their own.
        NoScrollListView lv = (NoScrollListView) rootView.findViewById(R.id.itemlist);
        // The adapter is attached even while the explanation is hidden, so revealing it later only
        // needs a load task.
        lv.setAdapter(replyAdapter);		
        // The explanation and replies show only if the question is answered or the page was opened
        // in answer mode. The user must also be within the free count or have VIP.
        if ((questions.get(position).answered|| showAnswer)  &&  (((Page_Topic) getActivity()).payFlag <= ((Page_Topic) getActivity()).freeLimit || vip)) {
			// For example, with freeLimit 20 and payFlag 5, a user without VIP sees the
			// explanation once the question is answered; with payFlag 21 only VIP shows it.
			exp.setVisibility(android.view.View.VISIBLE);
            // Asks for the first page of four replies for this question; the task fills
            // replyAdapter when the reply arrives.
            new MessageLoadTask(replyAdapter).execute(AppConfig.baseUrl + "api/GetReplyDataNew?pageid=0&itemnum=4&appid=45&userid="+
            		AppConfig.userId + "&quesid=" + questions.get(position).getQuesId());  //考试论坛的上传分析
		} else {
			exp.setVisibility(android.view.View.GONE);
		}
        // The question block's background marks the saved result. It is chosen from userAnswer,
        // which saveAnswer sets, not from selected.
        LinearLayout ques = (LinearLayout) rootView.findViewById(R.id.ques);
        
        // A stored answer of -1 means unanswered. Otherwise the background is red or green
        // depending on whether it equals the correct answer.
        if (questions.get(position).getUserAnswer() == -1) {   //未答过
        	if (AppConfig.nightMode)
            	ques.setBackgroundResource(R.drawable.bg_table_night);
            else
            	ques.setBackgroundResource(R.drawable.bg_table_w_y);
        }
        else if (questions.get(position).getAnswer() != questions.get(position).getUserAnswer()) {     //错误	
        	// Packed codes must match exactly: with answer 134, a saved 13 or 1345 counts as
        	// wrong.
        	if (AppConfig.nightMode)
            	ques.setBackgroundResource(R.drawable.bg_table_r_night);
            else
            	ques.setBackgroundResource(R.drawable.bg_table_r);
        }
        else if (questions.get(position).getAnswer() == questions.get(position).getUserAnswer()) {  //正确
        	if (AppConfig.nightMode)
            	ques.setBackgroundResource(R.drawable.bg_table_g_night);
            else
            	ques.setBackgroundResource(R.drawable.bg_table_g);
        }
        ///////////////////////////////////////
	    Button jiucuo = (Button)rootView.findViewById(R.id.btnjiucuo);
		jiucuo.setOnClickListener(new View.OnClickListener()  {
			public void onClick(View arg0) {
				showErrorPopup(getActivity(), getActivity().findViewById(R.id.topbanner));
			}
		});
		
		// Posting a note passes through the login check and, when required, phone binding before
		// the popup opens.
		Button mysupport = (Button)rootView.findViewById(R.id.submitBtn);
		mysupport.setOnClickListener(new View.OnClickListener()  {
			public void onClick(View arg0) {  
				// The null check on cookie comes first in the condition, before userName is
				// compared.
				if( AppConfig.cookie == null || !AppConfig.isLogin || AppConfig.userName.equals("匿名用户")){
					// A user who is logged out or still has the default name goes to Page_Login,
					// and nothing else happens; they must tap again after logging in.
					Intent intent = new Intent();
					intent.setClass(getActivity(), Page_Login.class);	
					startActivity(intent);
				}	else {
					// Posting needs a bound phone only when requirePhone is 1. Otherwise a
					// logged-in user goes straight to the note popup.
					if(AppConfig.phoneBound==0 && (AppConfig.requirePhone==1)) {
					   Intent intent = new Intent();
					   // Page_TruePhone sets phoneBound to 1 after a successful bind, and from
					   // then on this button opens the note popup.
					   intent.setClass(getActivity(), Page_TruePhone.class);	
					   startActivity(intent);
					}
					else {
						showReplyPopup(getActivity(), getActivity().findViewById(R.id.topbanner));					
					}
				}
			}
		});
		Button morebbs = (Button)rootView.findViewById(R.id.morebbs);
		morebbs.setOnClickListener(new View.OnClickListener()  {
			public void onClick(View arg0) {				
				// Opens Page_BBSReply with this question's id to list all of its replies.
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putInt("quesid", questions.get(position).getQuesId());
				bundle.putInt("title", 0);
				bundle.putString("title", "考友分析");
				intent.putExtras(bundle);
				intent.setClass(getActivity(), Page_BBSReply.class);
				startActivity(intent);
			}
		});
		// A final copy so that the click listeners below can capture the answer.
		final int answerCode = answer;
		// Confirm has two roles: a reveal button for type 5 and the submit button for the
		// tick-based types.
		Confirm.setOnClickListener(new View.OnClickListener()  {
			public void onClick(View arg0) {
				// For view-only types, Confirm just reveals the explanation, and only for VIP
				// users. Nothing is saved.
				if (type == 5) {
					if (vip) {
						exp.setVisibility(android.view.View.VISIBLE);
						 // Loads the first four replies, as on the first display.
						 new MessageLoadTask(replyAdapter).execute(AppConfig.baseUrl + "api/GetReplyDataNew?pageid=0&itemnum=4&appid=45&userid="+
		            		AppConfig.userId + "&quesid=" + questions.get(position).getQuesId());  //考试论坛的上传分析
					} else {
						showToast("需要开启VIP权限后才能查看答案解析！");
					}
				} else { 
					// Once answered, the question cannot be submitted again on this page.
					if (questions.get(position).answered)
						return;
					String result="";
					// Reads the tick flags A to E in order, so the digits come out ascending. For
					// example, A and C ticked gives "13" and myanswer 13. At most five digits, so
					// Integer.valueOf always fits in an int.
					if (Op[0].isLongClickable())
						result +="1";
					if (Op[1].isLongClickable())
						result +="2";
					if (Op[2].isLongClickable())
						result +="3";
					if (Op[3].isLongClickable())
						result +="4";
					if (Op[4].isLongClickable())
						result +="5";
					// An empty selection is rejected before any state or database change.
					if ("".equals(result)) {
						showToast("请选择答案后再提交！");
						return;
					}
					// result holds one to five ascending digits, so this gives a code such as 13
					// or 12345.
					int myanswer = Integer.valueOf(result);
					// In-memory state is set before the database write. It stays set even if
					// saveAnswer returns false.
					questions.get(position).answered = true;
					questions.get(position).selected = myanswer;
					saveAnswer(questions.get(position).tableName, myanswer, questions.get(position).getId());
					
					// answerCode is the answer read when the view was built, not read again from
					// the question.
					int answer = answerCode;             //如果选项正确的处理
					// Same digit unpacking as the restore path. Only the correct options get the
					// check icon; wrongly ticked options keep their blue selected look.
					int[] ops = {answer/10000, answer%10000/1000,
		        			answer%1000/100, answer%100/10, answer%10};
					for (int k = 0; k < 5; k++)
		        		if (ops[k] > 0) {
		        			Op[ops[k]-1].setButtonDrawable(R.drawable.btn_radio_y);
		        		}
					// A correct answer schedules the limit check. A wrong answer opens the
					// explanation only if it is still hidden and the quota allows it.
					if (answerCode == myanswer) {
						 ((Page_Topic) getActivity()).scheduleLimitCheck();
					} else {  
						  // Ticks A and C give 13, which against answer 134 takes this wrong
						  // branch. If the explanation is already visible, from answer mode for
						  // example, nothing more happens.
						  if (exp.getVisibility() == android.view.View.GONE) { //原来不显示
							  // On a wrong answer the quota check runs before the explanation is
							  // shown, so a user without VIP who is at or over freeLimit sees only
							  // the toast.
							  if (((Page_Topic) getActivity()).payFlag >= ((Page_Topic) getActivity()).freeLimit && !vip) {
								// Returning here leaves the answer saved and the icons updated;
								// only the explanation stays hidden.
								showToast("需要开启VIP权限后才能查看答案解析！");
								return;
							  }    //判断限量是否充足
							  exp.setVisibility(android.view.View.VISIBLE);
							  new MessageLoadTask(replyAdapter).execute(AppConfig.baseUrl + "api/GetReplyDataNew?pageid=0&itemnum=4&appid=45&userid="+
					            		AppConfig.userId + "&quesid=" + questions.get(position).getQuesId());  //考试论坛的上传分析
						  }
					}
				}
			}
		});
		// The five option handlers differ only in their index. Types 3 and 4 toggle the tick.
		// Other types record the answer on the first tap and show the result right away.
		Op[0].setOnClickListener(new View.OnClickListener()  {			
			// Taps on option A toggle its tick for types 3 and 4, and save the digit 1 for every
			// other type.
			public void onClick(View arg0) {
		   		        
				// Ignores taps after the question is answered, so a recorded single answer cannot
				// be changed.
				if (questions.get(position).answered )
					return;
				// Multi-answer types only mark the option here; nothing is saved until Confirm.
				if (type == 3 || type ==4) {
					RadioButton rb = (RadioButton) arg0;
					// Flips the tick flag that the Confirm handler later reads. The icon and
					// colour follow the flag.
					if (rb.isLongClickable()) {
						rb.setLongClickable(false);
						rb.setButtonDrawable(normalIcons[0]);
		          		rb.setTextColor(textColor);
					} else {
						rb.setLongClickable(true);
						rb.setButtonDrawable(selectedIcons[0]);
		          		rb.setTextColor(getResources().getColor(R.color.font_color_blue));
					}
				}
				else	{
		        	// Marks the question answered and saves the digit 1 before the tapped option
		        	// is coloured green or red.
		        	questions.get(position).answered = true;
		        	questions.get(position).selected = 1;
		    		saveAnswer(questions.get(position).tableName, 1, questions.get(position).getId());
		    		// For single-answer types answerCode is one digit, so only an answer of 1
		    		// makes option A correct.
		    		if (answerCode == 1) {
		          		((RadioButton) arg0).setButtonDrawable(R.drawable.btn_radio_y);
		          		((RadioButton) arg0).setTextColor(getResources().getColor(R.color.font_color_green));
		    		    ((Page_Topic) getActivity()).scheduleLimitCheck();          	
			          } else {  
			        	  ((RadioButton) arg0).setButtonDrawable(R.drawable.btn_radio_n);
			        	  ((RadioButton) arg0).setTextColor(getResources().getColor(R.color.font_color_red));
			        	  // A wrong single answer reveals the explanation only within the free
			        	  // count or with VIP.
			        	  if (((Page_Topic) getActivity()).payFlag >= ((Page_Topic) getActivity()).freeLimit && !vip) {
			        		  // As in the Confirm handler, returning leaves the answer saved and
			        		  // only keeps the explanation hidden.
			        		  showToast("需要开启VIP权限后才能查看答案解析！");
			        		  return;
			        	  }//判断限量是否充足
			        	  exp.setVisibility(android.view.View.VISIBLE);
						  new MessageLoadTask(replyAdapter).execute(AppConfig.baseUrl + "api/GetReplyDataNew?pageid=0&itemnum=4&appid=45&userid="+
				            		AppConfig.userId + "&quesid=" + questions.get(position).getQuesId());  //考试论坛的上传分析
			          }
				}
			}
		});
		Op[1].setOnClickListener(new View.OnClickListener()  {			
			// Same handler as option A, with index 1 and saved digit 2; type 2 records its second
			// label here.
			public void onClick(View arg0) {
		   		        
				if (questions.get(position).answered )
					return;
				if (type == 3 || type ==4) {
					RadioButton rb = (RadioButton) arg0;
					if (rb.isLongClickable()) {
						rb.setLongClickable(false);
						rb.setButtonDrawable(normalIcons[1]);
		          		rb.setTextColor(textColor);
					} else {
						rb.setLongClickable(true);
						rb.setButtonDrawable(selectedIcons[1]);
		          		rb.setTextColor(getResources().getColor(R.color.font_color_blue));
					}
				}
				else	{
		        	questions.get(position).answered = true;
		        	questions.get(position).selected = 2;
		    		saveAnswer(questions.get(position).tableName, 2, questions.get(position).getId());
		    		 if (answerCode == 2) {
		           		((RadioButton) arg0).setButtonDrawable(R.drawable.btn_radio_y);
		           		((RadioButton) arg0).setTextColor(getResources().getColor(R.color.font_color_green));
		           		((Page_Topic) getActivity()).scheduleLimitCheck();
			          } else {   
			        	  ((RadioButton) arg0).setButtonDrawable(R.drawable.btn_radio_n);
			        	  ((RadioButton) arg0).setTextColor(getResources().getColor(R.color.font_color_red));
			        	  if (((Page_Topic) getActivity()).payFlag >= ((Page_Topic) getActivity()).freeLimit && !vip) {
			        		  showToast("需要开启VIP权限后才能查看答案解析！");
			        		  return;
			        	  }//判断限量是否充足
			        	  exp.setVisibility(android.view.View.VISIBLE);
						  new MessageLoadTask(replyAdapter).execute(AppConfig.baseUrl + "api/GetReplyDataNew?pageid=0&itemnum=4&appid=45&userid="+
				            		AppConfig.userId + "&quesid=" + questions.get(position).getQuesId());  //考试论坛的上传分析
			            }
				}				
			}
		});
		Op[2].setOnClickListener(new View.OnClickListener()  {			
			// Same handler as option A, with index 2 and saved digit 3.
			public void onClick(View arg0) {
		   		        
				if (questions.get(position).answered )
					return;
				if (type == 3 || type ==4) {
					RadioButton rb = (RadioButton) arg0;
					if (rb.isLongClickable()) {
						rb.setLongClickable(false);
						rb.setButtonDrawable(normalIcons[2]);
		          		rb.setTextColor(textColor);
					} else {
						rb.setLongClickable(true);
						rb.setButtonDrawable(selectedIcons[2]);
		          		rb.setTextColor(getResources().getColor(R.color.font_color_blue));
					}
				}
				else	{
		        	questions.get(position).answered = true;
		        	questions.get(position).selected = 3;
		    		saveAnswer(questions.get(position).tableName, 3, questions.get(position).getId());
		    		 if (answerCode == 3) {
		           		((RadioButton) arg0).setButtonDrawable(R.drawable.btn_radio_y);
		           		((RadioButton) arg0).setTextColor(getResources().getColor(R.color.font_color_green));
		           		((Page_Topic) getActivity()).scheduleLimitCheck();
			          } else {   
			        	  ((RadioButton) arg0).setButtonDrawable(R.drawable.btn_radio_n);
			        	  ((RadioButton) arg0).setTextColor(getResources().getColor(R.color.font_color_red));
			        	  if (((Page_Topic) getActivity()).payFlag >= ((Page_Topic) getActivity()).freeLimit && !vip) {
			        		  showToast("需要开启VIP权限后才能查看答案解析！");
			        		  return;
			        	  }//判断限量是否充足
			        	  exp.setVisibility(android.view.View.VISIBLE);
						  new MessageLoadTask(replyAdapter).execute(AppConfig.baseUrl + "api/GetReplyDataNew?pageid=0&itemnum=4&appid=45&userid="+
				            		AppConfig.userId + "&quesid=" + questions.get(position).getQuesId());  //考试论坛的上传分析
			            }
				}				
			}
		});
		Op[3].setOnClickListener(new View.OnClickListener()  {			
			// Same handler as option A, with index 3 and saved digit 4.
			public void onClick(View arg0) {
		   		        
				if (questions.get(position).answered )
					return;
				if (type == 3 || type ==4) {
					RadioButton rb = (RadioButton) arg0;
					if (rb.isLongClickable()) {
						rb.setLongClickable(false);
						rb.setButtonDrawable(normalIcons[3]);
		          		rb.setTextColor(textColor);
					} else {
						rb.setLongClickable(true);
						rb.setButtonDrawable(selectedIcons[3]);
		          		rb.setTextColor(getResources().getColor(R.color.font_color_blue));
					}
				}
				else	{
		        	questions.get(position).answered = true;
		        	questions.get(position).selected = 4;
		    		saveAnswer(questions.get(position).tableName, 4, questions.get(position).getId());
		    		 if (answerCode == 4) {
		           		((RadioButton) arg0).setButtonDrawable(R.drawable.btn_radio_y);
		           		((RadioButton) arg0).setTextColor(getResources().getColor(R.color.font_color_green));
		           		((Page_Topic) getActivity()).scheduleLimitCheck();
			          } else {   
			        	  ((RadioButton) arg0).setButtonDrawable(R.drawable.btn_radio_n);
			        	  ((RadioButton) arg0).setTextColor(getResources().getColor(R.color.font_color_red));
			        	  if (((Page_Topic) getActivity()).payFlag >= ((Page_Topic) getActivity()).freeLimit && !vip) {
			        		  showToast("需要开启VIP权限后才能查看答案解析！");
			        		  return;
			        	  }//判断限量是否充足
			        	  exp.setVisibility(android.view.View.VISIBLE);
						  new MessageLoadTask(replyAdapter).execute(AppConfig.baseUrl + "api/GetReplyDataNew?pageid=0&itemnum=4&appid=45&userid="+
				            		AppConfig.userId + "&quesid=" + questions.get(position).getQuesId());  //考试论坛的上传分析
			            }
				}				
			}
		});
		Op[4].setOnClickListener(new View.OnClickListener() {
			// Same handler as option A, with index 4 and saved digit 5.
			public void onClick(View arg0) {
		   		        
				if (questions.get(position).answered )
					return;
				if (type == 3 || type ==4) {
					RadioButton rb = (RadioButton) arg0;
					if (rb.isLongClickable()) {
						rb.setLongClickable(false);
						rb.setButtonDrawable(normalIcons[4]);
		          		rb.setTextColor(textColor);
					} else {
						rb.setLongClickable(true);
						rb.setButtonDrawable(selectedIcons[4]);
		          		rb.setTextColor(getResources().getColor(R.color.font_color_blue));
					}
				}
				else	{
		        	questions.get(position).answered = true;
		        	questions.get(position).selected = 5;
		    		saveAnswer(questions.get(position).tableName, 5, questions.get(position).getId());
		    		 if (answerCode == 5) {
		          		((RadioButton) arg0).setButtonDrawable(R.drawable.btn_radio_y);
		          		((RadioButton) arg0).setTextColor(getResources().getColor(R.color.font_color_green));
		          		((Page_Topic) getActivity()).scheduleLimitCheck();
			          } else {   
			        	  ((RadioButton) arg0).setButtonDrawable(R.drawable.btn_radio_n);
			        	  ((RadioButton) arg0).setTextColor(getResources().getColor(R.color.font_color_red));
			        	  if (((Page_Topic) getActivity()).payFlag >= ((Page_Topic) getActivity()).freeLimit && !vip) {
			        		  showToast("需要开启VIP权限后才能查看答案解析！");
			        		  return;
			        	  }//判断限量是否充足
			        	  exp.setVisibility(android.view.View.VISIBLE);
						  new MessageLoadTask(replyAdapter).execute(AppConfig.baseUrl + "api/GetReplyData?pageid=0&itemnum=4&appid=45&quesid=" + questions.get(position).getQuesId());  //考试论坛的上传分析
			            }
				}				
			}
		});
		
		// Every listener refers to the views and values captured in this one inflation; a new
		// onCreateView builds them all again.
		return rootView;
    }
	// Chooses the night or day colours and stores the option text colour in textColor for later
	// resets. Background colours alternate between neighbouring option rows.
	private void applyTheme(boolean dark){
	    // Looks every view up again in rootView, so it must run after inflation. onCreateView
	    // calls it once, before the icon reset that reads textColor.
	    if (dark) {
	    	textColor = getResources().getColor(R.color.font_color_night);
	    	( (TextView) rootView.findViewById(R.id.question)).setTextColor(getResources().getColor(R.color.font_color_night));
		    ( (TextView) rootView.findViewById(R.id.radioButtonA)).setTextColor(getResources().getColor(R.color.font_color_night));
			( (TextView) rootView.findViewById(R.id.radioButtonB)).setTextColor(getResources().getColor(R.color.font_color_night));
			( (TextView) rootView.findViewById(R.id.radioButtonC)).setTextColor(getResources().getColor(R.color.font_color_night));
			( (TextView) rootView.findViewById(R.id.radioButtonD)).setTextColor(getResources().getColor(R.color.font_color_night));
			( (TextView) rootView.findViewById(R.id.radioButtonE)).setTextColor(getResources().getColor(R.color.font_color_night));
			( (TextView) rootView.findViewById(R.id.explan)).setTextColor(getResources().getColor(R.color.font_color_night));	
			( (TextView) rootView.findViewById(R.id.duoxiang)).setBackgroundResource(R.drawable.btn_titlebar_night);
			( (LinearLayout) rootView.findViewById(R.id.ques)).setBackgroundColor(getResources().getColor(R.color.bg_night2));
			( (LinearLayout) rootView.findViewById(R.id.selectA)).setBackgroundColor(getResources().getColor(R.color.bg_page_night));
			( (LinearLayout) rootView.findViewById(R.id.selectB)).setBackgroundColor(getResources().getColor(R.color.bg_night2));
			( (LinearLayout) rootView.findViewById(R.id.selectC)).setBackgroundColor(getResources().getColor(R.color.bg_page_night));
			( (LinearLayout) rootView.findViewById(R.id.selectD)).setBackgroundColor(getResources().getColor(R.color.bg_night2));
			( (LinearLayout) rootView.findViewById(R.id.selectE)).setBackgroundColor(getResources().getColor(R.color.bg_page_night));
			( (RelativeLayout) rootView.findViewById(R.id.exp2)).setBackgroundColor(getResources().getColor(R.color.bg_night));
			rootView.findViewById(R.id.line).setBackgroundColor(getResources().getColor(R.color.line_night));
			( (LinearLayout) rootView.findViewById(R.id.fenxibanner)).setBackgroundColor(getResources().getColor(R.color.bg_night));
			( (NoScrollListView) rootView.findViewById(R.id.itemlist)).setBackgroundColor(getResources().getColor(R.color.bg_night));
	    } else {
	    	textColor = getResources().getColor(R.color.font_color_sunny);
	    	( (TextView) rootView.findViewById(R.id.question)).setTextColor(getResources().getColor(R.color.font_color_sunny));
		    ( (TextView) rootView.findViewById(R.id.radioButtonA)).setTextColor(getResources().getColor(R.color.font_color_sunny));
			( (TextView) rootView.findViewById(R.id.radioButtonB)).setTextColor(getResources().getColor(R.color.font_color_sunny));
			( (TextView) rootView.findViewById(R.id.radioButtonC)).setTextColor(getResources().getColor(R.color.font_color_sunny));
			( (TextView) rootView.findViewById(R.id.radioButtonD)).setTextColor(getResources().getColor(R.color.font_color_sunny));
			( (TextView) rootView.findViewById(R.id.radioButtonE)).setTextColor(getResources().getColor(R.color.font_color_sunny));
			( (TextView) rootView.findViewById(R.id.explan)).setTextColor(getResources().getColor(R.color.font_color_sunny));
			( (TextView) rootView.findViewById(R.id.duoxiang)).setBackgroundResource(R.drawable.btn_titlebar);
			( (LinearLayout) rootView.findViewById(R.id.ques)).setBackgroundResource(R.drawable.bg_table_w_y);
			( (LinearLayout) rootView.findViewById(R.id.selectA)).setBackgroundColor(getResources().getColor(R.color.bg_sunny2));
			( (LinearLayout) rootView.findViewById(R.id.selectB)).setBackgroundColor(getResources().getColor(R.color.color_wihte));
			( (LinearLayout) rootView.findViewById(R.id.selectC)).setBackgroundColor(getResources().getColor(R.color.bg_sunny2));
			( (LinearLayout) rootView.findViewById(R.id.selectD)).setBackgroundColor(getResources().getColor(R.color.color_wihte));
			( (LinearLayout) rootView.findViewById(R.id.selectE)).setBackgroundColor(getResources().getColor(R.color.bg_sunny2));			
			( (RelativeLayout) rootView.findViewById(R.id.exp2)).setBackgroundResource(R.drawable.bg_corner_all_white);
			rootView.findViewById(R.id.line).setBackgroundColor(getResources().getColor(R.color.line_sun));
			( (LinearLayout) rootView.findViewById(R.id.fenxibanner)).setBackgroundResource(R.drawable.bg_corner_all_white);	
			( (NoScrollListView) rootView.findViewById(R.id.itemlist)).setBackgroundColor(getResources().getColor(R.color.color_wihte));
	    }
	}
	// With save equal to 1 the size also becomes the app-wide default and is written to the
	// "fontsize" preference. Any other value only resizes this page.
	@SuppressLint("InflateParams") 
	private void applyFontSize(float size, int save) {
		( (TextView) rootView.findViewById(R.id.question)).setTextSize(size);
	    ( (TextView) rootView.findViewById(R.id.radioButtonA)).setTextSize(size);
		( (TextView) rootView.findViewById(R.id.radioButtonB)).setTextSize(size);
		( (TextView) rootView.findViewById(R.id.radioButtonC)).setTextSize(size);
		( (TextView) rootView.findViewById(R.id.radioButtonD)).setTextSize(size);
		( (TextView) rootView.findViewById(R.id.radioButtonE)).setTextSize(size);
		( (TextView) rootView.findViewById(R.id.explan)).setTextSize(size);		
		// onCreateView passes 0, so opening a page never rewrites the stored size.
		if (save == 1) {
			AppConfig.fontSize = size;
			SharedPreferences settings = getActivity().getSharedPreferences("myflag", 0);
			SharedPreferences.Editor settings_editor = settings.edit();
			// The same myflag file also holds payapp and the page state keys written by
			// savePageState.
			settings_editor.putFloat("fontsize", size);
			settings_editor.commit();
		}
	}
	// Wraps a fragment in a full page with a device-width viewport with zoom disabled, and limits
	// images to the page width.
	private String wrapHtml(String content) {    
		// The fixed head is placed before content, which is inserted as is, with no escaping.
		content = "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, "
				+ "user-scalable=no\"> <style>img{max-width: 100%; width:auto; height:auto;}</style></head><body>" + 
                content + "</body></html>";
        return content;  
    }
	// The state is stored per key suffix, for example xNow "a" writes "pagenow_a" and
	// "doneques_a".
	public void savePageState(String xNow, int pageNow, int doneQues) {
		SharedPreferences settings = getActivity().getSharedPreferences("myflag", 0);
		SharedPreferences.Editor settings_editor = settings.edit();
		settings_editor.putInt("pagenow_" + xNow, pageNow);
		settings_editor.putInt("doneques_" + xNow, doneQues);
		settings_editor.commit();
	}
	// Returns false when the activity has no database or no row with this id was updated. The
	// in-memory answer is set only after the database check passes.
	public boolean saveAnswer(String  table, int answer, int id) {
		    // Page_Topic owns the database, and the cast means saveAnswer works only while this
		    // fragment is hosted by Page_Topic.
		    SQLiteDatabase db = ((Page_Topic) getActivity()).getDatabase();
			if (db == null) return false;
			// userAnswer is written before the update, so the in-memory result follows the answer
			// even when no row matches.
			questions.get(position).setUserAnswer(answer);
			ContentValues cv = new ContentValues();
			cv.put("myanswer", answer);

			// Writes into the given table, using the row id and the packed answer digits.
			int res = db.update(table, cv, "id=" + id, null);
			if (res > 0)
				return true;
			else
				return false;
	}  
   // Opens a focusable popup centred over parent for writing a note about this question.
   @SuppressLint("InflateParams")     //upload to 考友分析
   public void showReplyPopup(Context context, View parent) {
       // 获取自定义布局文件对应的View
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popupView = layoutInflater.inflate(R.layout.popup_reply, null, false);
        
	   // Focusable, so the note field receives the keyboard.
	   final PopupWindow popupWindow = new PopupWindow(popupView, android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT, true);
        /** 设置PopupWindow的窗口动画 */
	    popupWindow.setAnimationStyle(R.style.PopupAnimation_menu);
	    /** PopupWindow点击Window外部关闭窗口 */
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
	    /** 弹出菜单 */
		popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
		final EditText contentEdit = (EditText) popupView.findViewById(R.id.contentTxt);
		contentEdit.setHint("请输入笔记内容");
		Button btnOk  = (Button) popupView.findViewById(R.id.btnOk);
		btnOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String contentText = contentEdit.getText().toString();
				// Empty text is rejected and the popup stays open.
				if (contentText == null || contentText.length() < 1) {
					showToast("内容不能为空！");
					return;
				}
				
				// The order matches ReplySubmitTask's parameters: url, question id, note text.
				String[] para = {AppConfig.baseUrl + "api/PostReply", questions.get(position).getQuesId() +"",
						contentText};
				// After a successful post, the replies reload with five items instead of the four
				// shown on first load.
				ReplySubmitTask rst = new ReplySubmitTask(getActivity(), new ReplySubmitTask.SubmitCallback() {
					public void onSubmitted() {
						new MessageLoadTask(replyAdapter).execute(AppConfig.baseUrl + "api/GetReplyDataNew?pageid=0&itemnum=5&appid=45&userid="+
	            		AppConfig.userId + "&quesid=" + questions.get(position).getQuesId());  //考试论坛的上传分析
					}
				});
				rst.execute(para);
				// Closes at once without waiting for the post. The list is refreshed only through
				// the callback.
				popupWindow.dismiss();
			}
		});
		final ImageButton checkBox = (ImageButton) popupView.findViewById(R.id.check);
		// The tag string tracks the box state and its image follows it. The box starts checked.
		checkBox.setTag("checked");   
	    checkBox.setOnClickListener(new View.OnClickListener()  {
			public void onClick(View used) {
				ImageButton btn = (ImageButton)used;
				// Any tag other than checked counts as unchecked and flips back to checked.
				if (btn.getTag().equals("checked")) {	
					btn.setImageResource(R.drawable.box_unchecked);
					btn.setTag("unchecked");
				} else {	
					btn.setImageResource(R.drawable.box_checked);
					btn.setTag("checked");
				}
			}
		});
   }
   // Opens the error report popup. The report carries the question id, the text, and the client
   // info joined to the optional contact.
   @SuppressLint("InflateParams") 
   public void showErrorPopup(Context context, View parent) {
       // 获取自定义布局文件对应的View
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popupView = layoutInflater.inflate(R.layout.popup_jiucuo, null, false);
        
	   final PopupWindow popupWindow = new PopupWindow(popupView, android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT, true);
        /** 设置PopupWindow的窗口动画 */	
	    popupWindow.setAnimationStyle(R.style.PopupAnimation_menu);

	    /** PopupWindow点击Window外部关闭窗口 */
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
	    /** 弹出菜单 */
		popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
		final EditText contentEdit = (EditText) popupView.findViewById(R.id.contentTxt);			
		final EditText contactEdit = (EditText) popupView.findViewById(R.id.contact);
		contentEdit.setHint("请说明错误的地方，谢谢！");
		Button btnOk  = (Button) popupView.findViewById(R.id.btnOk);
		btnOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String contentText = contentEdit.getText().toString();
				// Empty text is rejected. The contact field may be left blank.
				if (contentText == null || contentText.length() < 1) {
					showToast("内容不能为空！");
					return;
				}
				String contact    = contactEdit.getText().toString();
				if (contact == null) contact = "";
				
				// The device id from AppConfig is sent in place of a user name in the report.
				String nick =  AppConfig.getDeviceId(getActivity());
				// Four parameters for FeedbackTask: url, question id, report text, and the device
				// id joined to the contact with a full-width colon and a space, so an empty
				// contact leaves just the id and separator.
				String[] para = {AppConfig.baseUrl + "api/PostJiucuo", questions.get(position).getQuesId() +"", contentText,
						            nick +"： "+ contact};
				FeedbackTask rst = new FeedbackTask (getActivity());
				rst.execute(para);
				// The popup closes right away, without waiting for the task.
				popupWindow.dismiss();
			}
		});
		TextView txt = (TextView) popupView.findViewById(R.id.title);
		// The title number is the page index plus 1, not the question number shown in the body.
		txt.setText("纠错：第" + (position+1) + "题");
   }
	// A short toast on the host activity; every gate and validation message on the page goes
	// through here.
	public void showToast(String msg) {
		Toast toast = Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT);
	    toast.show();
	}
}
