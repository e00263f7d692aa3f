/*
 * Shows one exam question from the application-wide question list as a page: the stem, up to five
 * options, the answer with its analysis, and a list of user replies. Choosing an option writes the
 * answer into the shared Question object and asks the host Page_Exam3 to move on. Multiple-choice
 * types instead collect toggled options and write them on submit as one decimal number whose
 * digits are the option numbers. In review mode input is ignored, right and wrong choices are
 * marked, the analysis is shown and replies are loaded from the server. Popups let a logged-in
 * user post a reply, or anyone send an error report for the question.
 */
package com.solnerel.kaoshi.fund;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Html;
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
public class QuestionFragment extends Fragment {
	// Set in onCreateView. applyTheme and setFontSize look views up through it, so they may only
	// run after inflation.
	private View rootView;
	ContentHelper helper = new ContentHelper();
	// Stays null until onCreate fetches the list. The Question objects are shared
	// application-wide, so a setUserAnswer call here is seen by every other reader of that list.
	List<Question> questions = null;
	// Zero-based position in questions. The displayed number is questionIndex + 1.
	int questionIndex;
	// Holds the theme's normal text colour, set by applyTheme. Deselect and reset code reuses it
	// to restore an option.
	private int textColor;
	// Review mode: when true, every option and submit handler returns without changing anything.
	boolean answered = false;
	// Builds a page for position num. The values travel in the arguments Bundle and are read back
	// in onCreate.
	static QuestionFragment newInstance(int num,boolean answered) {
		QuestionFragment f = new QuestionFragment();
		Bundle args = new Bundle();
		args.putInt("pageid", num);
		args.putBoolean("ifAnswer", answered);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments the page falls back to index 1 and to answering mode.
		questionIndex = getArguments() != null ? getArguments().getInt("pageid") : 1;
		answered = getArguments() != null ? getArguments().getBoolean("ifAnswer") : false;
		// Built here rather than in a field initializer because it needs the activity. It shares
		// the replies list, which MessageLoadTask fills through the adapter.
		replyAdapter = new ReplyAdapter(getActivity(), replies);
		// The host activity's Application must be MainApplication, or this cast throws.
		questions = ((MainApplication) getActivity().getApplication()).getQuestions(); 
	}

	// Indexed 0 to 4 for options A to E. Both icon arrays must stay length 5 and in step with
	// mRadioButton.
	int[] normalIcons = { R.drawable.btn_radio_nomal_a,
			R.drawable.btn_radio_nomal_b, R.drawable.btn_radio_nomal_c,
			R.drawable.btn_radio_nomal_d, R.drawable.btn_radio_nomal_e };
	int[] selectedIcons = { R.drawable.btn_radio_select_a,
			R.drawable.btn_radio_select_b, R.drawable.btn_radio_select_c,
			R.drawable.btn_radio_select_d, R.drawable.btn_radio_select_e };

	private String imageBaseUrl = AppConfig.baseUrl.replace(
			"http://", "http://img3.");
	private List<Reply> replies = new ArrayList<Reply>();
	private ReplyAdapter replyAdapter = null;

	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout is inflated even when there is no data, so the page always returns a view.
		rootView = inflater.inflate(R.layout.item_topic3, container, false);
		// With no question list the bare layout is returned with no texts or listeners set.
		if (questions == null)
			return rootView;

		// Used only for the question stem. Option and explanation texts are parsed without a tag
		// handler.
		HtmlTagHandler imgHandler = new HtmlTagHandler(getActivity());

		// isSave 0 applies the stored size without writing it back to preferences.
		setFontSize(AppConfig.fontSize, 0);
		if (AppConfig.nightMode) {
			// applyTheme sets textColor, which the icon reset below and every deselect handler
			// reuse. It must therefore run before those.
			applyTheme(true);
		} else {
			applyTheme(false);
		}

		TextView tvQuestion = (TextView) rootView.findViewById(R.id.question);
		TextView tvexplan = (TextView) rootView.findViewById(R.id.explan);
		LinearLayout llExp = (LinearLayout) rootView.findViewById(R.id.exp);
		TextView tvTxt = (TextView) rootView.findViewById(R.id.duoxiang);
		Button btn = (Button) rootView.findViewById(R.id.Confirm);
		ScrollView sc = (ScrollView) rootView.findViewById(R.id.SCROLL);
		// Resets scrolling so a reused or recreated page opens at the top.
		sc.scrollTo(0, 0);

		// Slot i holds option i + 1 (A = 1 ... E = 5). The handlers and the digit decoding both
		// rely on this mapping.
		final RadioButton[] mRadioButton = new RadioButton[5];

		// 5个选项单选按钮
		mRadioButton[0] = (RadioButton) rootView.findViewById(R.id.radioButtonA);
		mRadioButton[1] = (RadioButton) rootView.findViewById(R.id.radioButtonB);
		mRadioButton[2] = (RadioButton) rootView.findViewById(R.id.radioButtonC);
		mRadioButton[3] = (RadioButton) rootView.findViewById(R.id.radioButtonD);
		mRadioButton[4] = (RadioButton) rootView.findViewById(R.id.radioButtonE);

		// Long-clickable is reused as the multiple-choice "selected" flag. Clearing it on every
		// button means only restored or toggled options count as chosen at submit.
		mRadioButton[0].setLongClickable(false);
		mRadioButton[1].setLongClickable(false);
		mRadioButton[2].setLongClickable(false);
		mRadioButton[3].setLongClickable(false);
		mRadioButton[4].setLongClickable(false);
		ScrollView sc2 = (ScrollView) rootView.findViewById(R.id.SCROLL);
		sc2.scrollTo(0, 0);

		// Mode 1 is single choice with up to five options and 2 is true/false. Modes 3 and 4 are
		// multiple choice with a submit button; any other mode shows no options, only the answer
		// button.
		final int type = questions.get(questionIndex).getMode();
		final int answer = questions.get(questionIndex).getAnswer();
		// -1 means unanswered. Single-choice modes store 1 to 5, and multiple-choice modes store
		// the chosen option numbers as decimal digits.
		final int userAnswer = questions.get(questionIndex).getUserAnswer();
		final Drawable dr = getResources().getDrawable(R.drawable.bg_pic_s);

		// Prefixes the question number, for example index 0 gives "第1题：" before the stem.
		String htmlQuestion = "第"
				+ (questionIndex + 1)
				+ "题："
				+ questions.get(questionIndex).getQuestion();
		// Image links on the content host are pointed at the image server before either renderer
		// sees them.
		htmlQuestion = htmlQuestion.replace("http://content.example/",imageBaseUrl);

		WebView webView = (WebView) rootView.findViewById(R.id.webquestion);
		// A stem containing table rows goes to a WebView, since Html.fromHtml in a TextView does
		// not lay out tables.
		if (htmlQuestion.contains("<tr")) {
			webView.setVisibility(View.VISIBLE);
			tvQuestion.setVisibility(View.GONE);
			webView.getSettings().setDefaultTextEncodingName("utf-8");
			// TEXT_AUTOSIZING exists from API level 19 (KitKat). Older devices get the NORMAL
			// layout.
			if (Build.VERSION.SDK_INT >= 19) {
				webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
			} else {
				webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
			}
			// A null base URL means relative links are not resolved, so images need absolute URLs
			// like the rewritten ones.
			webView.loadDataWithBaseURL(null, wrapHtml(htmlQuestion), "text/html", "utf-8", null);
		} else {
			webView.setVisibility(View.GONE);
			tvQuestion.setVisibility(View.VISIBLE);
			// For the TextView path each image starts on a new line, paragraph tags are dropped,
			// and doubled breaks in three spellings collapse to one break.
			htmlQuestion = htmlQuestion.replace("<img", "<br><img");
			htmlQuestion = htmlQuestion.replace("<p>", "").replace("</p>","");
			htmlQuestion = htmlQuestion.replace("<br /><br />","<br>").replace("<br /><br>", "<br>").replace("<br><br />","<br>");
			tvQuestion.setText(Html.fromHtml(htmlQuestion,new HtmlImageGetter(tvQuestion, dr, 1),imgHandler));
		}

		String optionA = questions.get(questionIndex).getOptionA();
		String optionB = helper.formatOption(questions.get(questionIndex).getOptionB());
		String optionC = questions.get(questionIndex).getOptionC();
		String optionD = questions.get(questionIndex).getOptionD();
		String optionE = questions.get(questionIndex).getOptionE();

		// Any opening or closing p tag, with or without attributes, becomes a line break. For
		// example, "<p class=x>A</p>" becomes "<br>A<br>".
		optionA = optionA.replaceAll("</?p[^>]*>", "<br>");
		optionB = optionB.replaceAll("</?p[^>]*>", "<br>");
		optionC = optionC.replaceAll("</?p[^>]*>", "<br>");
		optionD = optionD.replaceAll("</?p[^>]*>", "<br>");
		optionE = optionE.replaceAll("</?p[^>]*>", "<br>");
		optionA = optionA.replace("http://content.example/", imageBaseUrl);
		optionB = optionB.replace("http://content.example/", imageBaseUrl);
		optionC = optionC.replace("http://content.example/", imageBaseUrl);
		optionD = optionD.replace("http://content.example/", imageBaseUrl);
		optionE = optionE.replace("http://content.example/", imageBaseUrl);

		// 多选题型提示
		tvTxt.setText(questions.get(questionIndex).getModeName());
		final LinearLayout lA = (LinearLayout) rootView.findViewById(R.id.selectA);
		final LinearLayout lB = (LinearLayout) rootView.findViewById(R.id.selectB);
		final LinearLayout lC = (LinearLayout) rootView.findViewById(R.id.selectC);
		final LinearLayout lD = (LinearLayout) rootView.findViewById(R.id.selectD);
		final LinearLayout lE = (LinearLayout) rootView.findViewById(R.id.selectE);

		// Single choice: options A to D are always shown, and E only when its text is not blank
		// after trimming.
		if (type == 1) {
			mRadioButton[0].setText(Html.fromHtml(optionA,new HtmlImageGetter(mRadioButton[0], dr, 3), null));
			mRadioButton[1].setText(Html.fromHtml(optionB,new HtmlImageGetter(mRadioButton[1], dr, 3), null));
			mRadioButton[2].setText(Html.fromHtml(optionC,new HtmlImageGetter(mRadioButton[2], dr, 3), null));
			mRadioButton[3].setText(Html.fromHtml(optionD,new HtmlImageGetter(mRadioButton[3], dr, 3), null));

			lA.setVisibility(View.VISIBLE);
			lB.setVisibility(View.VISIBLE);
			lC.setVisibility(View.VISIBLE);
			lD.setVisibility(View.VISIBLE);

			// A blank E hides just the radio button inside the row.
			if (!optionE.trim().isEmpty()) {
				lE.setVisibility(View.VISIBLE);
				mRadioButton[4].setText(Html.fromHtml(optionE,new HtmlImageGetter(mRadioButton[4], dr, 3), null));
			} else {
				mRadioButton[4].setVisibility(View.GONE);
			}
			btn.setVisibility(View.GONE);

		} else if (type == 2) {
			// True/false uses fixed labels, so answers 1 and 2 mean "正确" and "错误". Rows C to E are
			// hidden.
			mRadioButton[0].setText("正确");
			mRadioButton[1].setText("错误");

			lA.setVisibility(View.VISIBLE);
			lB.setVisibility(View.VISIBLE);
			lC.setVisibility(View.GONE);
			lD.setVisibility(View.GONE);
			lE.setVisibility(View.GONE);
			btn.setVisibility(View.GONE);

		} else if (type == 3) { // 多选题
			mRadioButton[0].setText(Html.fromHtml(optionA,new HtmlImageGetter(mRadioButton[0], dr, 3), null));
			mRadioButton[1].setText(Html.fromHtml(optionB,new HtmlImageGetter(mRadioButton[1], dr, 3), null));
			mRadioButton[2].setText(Html.fromHtml(optionC,new HtmlImageGetter(mRadioButton[2], dr, 3), null));
			mRadioButton[3].setText(Html.fromHtml(optionD,new HtmlImageGetter(mRadioButton[3], dr, 3), null));

			lA.setVisibility(View.VISIBLE);
			lB.setVisibility(View.VISIBLE);
			lC.setVisibility(View.VISIBLE);
			lD.setVisibility(View.VISIBLE);
			btn.setVisibility(View.VISIBLE);
			btn.setText("提交");

			if (!optionE.trim().isEmpty()) {
				lE.setVisibility(View.VISIBLE);
				mRadioButton[4].setText(Html.fromHtml(optionE,new HtmlImageGetter(mRadioButton[4], dr, 3), null));
			} else {
				mRadioButton[4].setVisibility(View.GONE);
			}
		} else if (type == 4) {
			mRadioButton[0].setText(Html.fromHtml(optionA,new HtmlImageGetter(mRadioButton[0], dr, 3), null));
			mRadioButton[1].setText(Html.fromHtml(optionB,new HtmlImageGetter(mRadioButton[1], dr, 3), null));
			mRadioButton[2].setText(Html.fromHtml(optionC,new HtmlImageGetter(mRadioButton[2], dr, 3), null));
			mRadioButton[3].setText(Html.fromHtml(optionD,new HtmlImageGetter(mRadioButton[3], dr, 3), null));

			lA.setVisibility(View.VISIBLE);
			lB.setVisibility(View.VISIBLE);
			lC.setVisibility(View.VISIBLE);
			lD.setVisibility(View.VISIBLE);
			btn.setVisibility(View.VISIBLE);
			btn.setText("提交");

			if (!optionE.trim().isEmpty()) {
				lE.setVisibility(View.VISIBLE);
				mRadioButton[4].setText(Html.fromHtml(optionE,new HtmlImageGetter(mRadioButton[4], dr, 3), null));
			} else {
				mRadioButton[4].setVisibility(View.GONE);
			}

		} else {
			lA.setVisibility(View.GONE);
			lB.setVisibility(View.GONE);
			lC.setVisibility(View.GONE);
			lD.setVisibility(View.GONE);
			lE.setVisibility(View.GONE);
			btn.setVisibility(View.VISIBLE);
			btn.setText("查看参考答案");
		}

		// Every option first gets its plain icon and theme colour, and the marking below overrides
		// only the relevant ones.
		for (int i = 0; i < 5; i++) {
			mRadioButton[i].setButtonDrawable(normalIcons[i]);
			mRadioButton[i].setTextColor(textColor);
		}

		// Single-answer modes: in review the user's choice turns green with a check icon when it
		// equals the answer, otherwise red with a cross icon. When not in review it shows the blue
		// selected look.
		if (type != 3&&type != 4) {
			for (int i = 0; i < 5; i++) {
				if (answered) {
					if (questions.get(questionIndex).getUserAnswer() == i + 1) {
						if (questions.get(questionIndex).getUserAnswer() == questions.get(questionIndex).getAnswer()) {
							mRadioButton[i].setButtonDrawable(R.drawable.btn_radio_y);
							mRadioButton[i].setTextColor(getResources().getColor(R.color.font_color_green));
						} else {
							mRadioButton[i].setButtonDrawable(R.drawable.btn_radio_n);
							mRadioButton[i].setTextColor(getResources().getColor(R.color.font_color_red));
						}
					}
				} else {
					if (questions.get(questionIndex).getUserAnswer() == i + 1) {
						mRadioButton[i].setButtonDrawable(selectedIcons[i]);
						mRadioButton[i].setTextColor(getResources().getColor(R.color.font_color_blue));
					}
				}
			}
		} else {
			// Multiple-choice answers are unpacked digit by digit from the ten-thousands place.
			// For example, 135 gives 0, 0, 1, 3, 5, so options A, C and E are marked; zero digits
			// are skipped.
			if (userAnswer != -1) {
				// 多选答案按十进制各位存储所选选项
				int[] listselect = new int[5];
				listselect[0] = userAnswer / 10000;
				listselect[1] = userAnswer % 10000 / 1000;
				listselect[2] = userAnswer % 1000 / 100;
				listselect[3] = userAnswer % 100 / 10;
				listselect[4] = userAnswer % 10;

				for (int i = 0; i < 5; i++) {
					if (listselect[i] > 0) {
						mRadioButton[listselect[i] - 1].setButtonDrawable(selectedIcons[listselect[i] - 1]);
						mRadioButton[listselect[i] - 1].setTextColor(getResources().getColor(R.color.font_color_blue));
						// Marking restored options as selected here lets a later submit include
						// them without re-tapping.
						mRadioButton[listselect[i] - 1].setLongClickable(true);
					}
				}
				// In review the correct answer's digits are decoded the same way, and those
				// options get the check icon. This overrides the selected icon; the text colour
				// stays blue.
				if (answered) {
					listselect[0] = answer / 10000;
					listselect[1] = answer % 10000 / 1000;
					listselect[2] = answer % 1000 / 100;
					listselect[3] = answer % 100 / 10;
					listselect[4] = answer % 10;
					for (int i = 0; i < 5; i++) {
						if (listselect[i] > 0) {
							mRadioButton[listselect[i] - 1].setButtonDrawable(R.drawable.btn_radio_y);
						}
					}
				}
			}
		}
		// Each digit of the answer becomes a letter: 135 gives "ACE" and 2 gives "B". A 0 digit
		// becomes "见以下分析".
		String answerLetters = "" + answer;
		answerLetters = answerLetters.replace("1", "A").replace("2", "B").replace("3", "C").replace("4", "D").replace("5", "E").replace("0", "见以下分析");
		String info = "";
		String analysis = questions.get(questionIndex).getExplain();
		// With no stored analysis, the text falls back to a sentence naming the answer letters.
		if (analysis == null || analysis.equals(""))
			info = "本题答案为选项" + answerLetters + "。";
		else
			info = analysis;

		String explainHtml = "<font color=#009946>答案：</font><strong><font color=#ff8400>"
				+ answerLetters + "</font></strong><br><font color=#009946>解析：</font>"
				+ info;
		// Every image is wrapped in its own paragraph so it renders on a separate line in the
		// TextView.
		explainHtml = explainHtml.replace("<img", "<p><img").replace("/>", "/></p>");
		tvexplan.setText(Html.fromHtml(explainHtml.replace("http://content.example/",imageBaseUrl), new HtmlImageGetter(tvexplan, dr, 2),null));

		NoScrollListView lvReply = (NoScrollListView) rootView.findViewById(R.id.itemlist);
		lvReply.setAdapter(replyAdapter);
		
		// Reviewed questions show the explanation block at once and load the first 4 replies for
		// this question into replyAdapter.
		if (answered) {
			llExp.setVisibility(View.VISIBLE);
			new MessageLoadTask(replyAdapter).execute(AppConfig.baseUrl
					+ "api/GetReplyDataNew?pageid=0&itemnum=4&appid=45&userid="
					+ AppConfig.userId + "&quesid="
					+ questions.get(questionIndex).getQuesId());
		} else {
			llExp.setVisibility(View.GONE);
		}

		// This runs after applyTheme, so it overrides the ques background that applyTheme set. -1
		// is neutral, an exact match is green, anything else is red.
		LinearLayout llQues = (LinearLayout) rootView.findViewById(R.id.ques);
		if (questions.get(questionIndex).getUserAnswer() == -1) {
			if (AppConfig.nightMode) {
				llQues.setBackgroundResource(R.drawable.bg_table_night);
			} else {
				llQues.setBackgroundResource(R.drawable.bg_table_w_y);
			}
		} else {
			// Answers are compared as whole integers, so a multiple-choice answer counts as
			// correct only when its digit string matches exactly.
			if (questions.get(questionIndex).getAnswer() == questions.get(questionIndex).getUserAnswer()) {
				if (AppConfig.nightMode) {
					llQues.setBackgroundResource(R.drawable.bg_table_g_night);
				} else {
					llQues.setBackgroundResource(R.drawable.bg_table_g);
				}
			} else {
				if (AppConfig.nightMode) {
					llQues.setBackgroundResource(R.drawable.bg_table_r_night);
				} else {
					llQues.setBackgroundResource(R.drawable.bg_table_r);
				}
			}
		}

		Button jiucuoBtn = (Button) rootView.findViewById(R.id.btnjiucuo);
		// The error report opens without a login check. It is centred on the activity window, with
		// the top banner as anchor.
		jiucuoBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showErrorPopup(getActivity(), getActivity().findViewById(R.id.topbanner));
			}
		});

		Button submitBtn = (Button) rootView.findViewById(R.id.submitBtn);
		submitBtn.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				// Replying needs a cookie, a logged-in flag and a non-anonymous user name.
				// Otherwise the login page opens instead.
				if (AppConfig.cookie != null && AppConfig.isLogin&& !AppConfig.userName.equals("匿名用户")) {
					showReplyPopup(getActivity(), getActivity().findViewById(R.id.topbanner));
				} else {
					Intent intent = new Intent();
					intent.setClass(getActivity(), Page_Login.class);
					startActivity(intent);
				}
			}
		});

		Button moreBtn = (Button) rootView.findViewById(R.id.morebbs);
		moreBtn.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// The reply page gets this question's id so it can list all replies to it.
				bundle.putInt("quesid",questions.get(questionIndex).getQuesId());
				bundle.putInt("title", 0);
				bundle.putString("title", "考友分析");
				intent.putExtras(bundle);
				intent.setClass(getActivity(), Page_BBSReply.class);
				startActivity(intent);
			}

		});

		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Once reviewed, the button does nothing, so a submitted answer cannot be changed
				// from here.
				if (answered)
					return;
				// For types other than 3 and 4 the button reads "查看参考答案": it shows the answer and analysis.
				if (type != 3 && type != 4) {
					llExp.setVisibility(View.VISIBLE);
					return;
				}

				// Options are checked from A to E, so the digit string is always in ascending
				// order, matching the format decoded above.
				String chosenOptions = "";
				int iCount = 0;
				if (mRadioButton[0].isLongClickable()) {
					chosenOptions = chosenOptions + "1";
					iCount = iCount + 1;
				}
				if (mRadioButton[1].isLongClickable()) {
					chosenOptions = chosenOptions + "2";
					iCount = iCount + 1;
				}
				if (mRadioButton[2].isLongClickable()) {
					chosenOptions = chosenOptions + "3";
					iCount = iCount + 1;
				}
				if (mRadioButton[3].isLongClickable()) {
					chosenOptions = chosenOptions + "4";
					iCount = iCount + 1;
				}
				if (mRadioButton[4].isLongClickable()) {
					chosenOptions = chosenOptions + "5";
					iCount = iCount + 1;
				}

				// Submitting with nothing toggled only shows a toast and leaves the stored answer
				// unchanged.
				if (iCount < 1) {
					showToast("这是多选题，请选择答案后提交！");
				} else {
					// The chosen option numbers are joined in ascending order and read as one
					// decimal number. For example, A, C and E give "135", which is stored as 135.
					// The check above ensures the string is never empty when it is parsed.
					int chosenAnswer = Integer.valueOf(chosenOptions);
					// Writes into the shared Question. The host must be Page_Exam3, or the cast on
					// the next line throws.
					questions.get(questionIndex).setUserAnswer(chosenAnswer);
					((Page_Exam3) getActivity()).scheduleNext();
				}

			}
		});

		// Option A, like the four handlers below: in multiple-choice modes a tap toggles the
		// long-click flag and the look, and nothing is stored until submit. In other modes all
		// options are reset, answer 1 is stored, A is highlighted and the host is asked to
		// advance.
		mRadioButton[0].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!answered) {
					if (type == 3||type == 4) {
						RadioButton btn = (RadioButton) v;
						if (btn.isLongClickable()) {
							btn.setLongClickable(false);
							btn.setButtonDrawable(normalIcons[0]);
							btn.setTextColor(textColor);
						} else {
							btn.setLongClickable(true);
							btn.setButtonDrawable(selectedIcons[0]);
							btn.setTextColor(getResources().getColor(R.color.font_color_blue));
						}
					} else {
						// Clearing all five first keeps exactly one option highlighted in
						// single-answer modes.
						for (int i = 0; i < 5; i++) {
							mRadioButton[i].setButtonDrawable(normalIcons[i]);
							mRadioButton[i].setTextColor(textColor);
						}
						questions.get(questionIndex).setUserAnswer(1);
						RadioButton btn = (RadioButton) v;
						btn.setButtonDrawable(selectedIcons[0]);
						btn.setTextColor(getResources().getColor(R.color.font_color_blue));
						((Page_Exam3) getActivity()).scheduleNext();
					}
				}
			}
		});

		// Same as the A handler, with answer 2 and icon slot 1.
		mRadioButton[1].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!answered) {
					if (type == 3||type == 4) {
						RadioButton btn = (RadioButton) v;
						if (btn.isLongClickable()) {
							btn.setLongClickable(false);
							btn.setButtonDrawable(normalIcons[1]);
							btn.setTextColor(textColor);
						} else {
							btn.setLongClickable(true);
							btn.setButtonDrawable(selectedIcons[1]);
							btn.setTextColor(getResources().getColor(R.color.font_color_blue));
						}
					} else {
						for (int i = 0; i < 5; i++) {
							mRadioButton[i].setButtonDrawable(normalIcons[i]);
							mRadioButton[i].setTextColor(textColor);
						}
						questions.get(questionIndex).setUserAnswer(2);
						RadioButton btn = (RadioButton) v;
						btn.setButtonDrawable(selectedIcons[1]);
						btn.setTextColor(getResources().getColor(R.color.font_color_blue));
						((Page_Exam3) getActivity()).scheduleNext();
					}
				}
			}
		});

		// Same as the A handler, with answer 3 and icon slot 2.
		mRadioButton[2].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!answered) {

					if (type == 3||type == 4) {
						RadioButton btn = (RadioButton) v;
						if (btn.isLongClickable()) {
							btn.setLongClickable(false);
							btn.setButtonDrawable(normalIcons[2]);
							btn.setTextColor(textColor);
						} else {
							btn.setLongClickable(true);
							btn.setButtonDrawable(selectedIcons[2]);
							btn.setTextColor(getResources().getColor(R.color.font_color_blue));
						}
					} else {
						for (int i = 0; i < 5; i++) {
							mRadioButton[i].setButtonDrawable(normalIcons[i]);
							mRadioButton[i].setTextColor(textColor);
						}
						questions.get(questionIndex).setUserAnswer(3);
						RadioButton btn = (RadioButton) v;
						btn.setButtonDrawable(selectedIcons[2]);
						btn.setTextColor(getResources().getColor(R.color.font_color_blue));
						((Page_Exam3) getActivity()).scheduleNext();
					}
				}
			}
		});

		// Same as the A handler, with answer 4 and icon slot 3.
		mRadioButton[3].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!answered) {

					if (type == 3||type == 4) {
						RadioButton btn = (RadioButton) v;
						if (btn.isLongClickable()) {
							btn.setLongClickable(false);
							btn.setButtonDrawable(normalIcons[3]);
							btn.setTextColor(textColor);
						} else {
							btn.setLongClickable(true);
							btn.setButtonDrawable(selectedIcons[3]);
							btn.setTextColor(getResources().getColor(R.color.font_color_blue));
						}
					} else {
						for (int i = 0; i < 5; i++) {
							mRadioButton[i].setButtonDrawable(normalIcons[i]);
							mRadioButton[i].setTextColor(textColor);
						}
						questions.get(questionIndex).setUserAnswer(4);
						RadioButton btn = (RadioButton) v;
						btn.setButtonDrawable(selectedIcons[3]);
						btn.setTextColor(getResources().getColor(R.color.font_color_blue));
						((Page_Exam3) getActivity()).scheduleNext();
					}
				}
			}
		});

		// Same as the A handler, with answer 5 and icon slot 4.
		mRadioButton[4].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!answered) {
					if (type == 3||type == 4) {
						RadioButton btn = (RadioButton) v;
						if (btn.isLongClickable()) {
							btn.setLongClickable(false);
							btn.setButtonDrawable(normalIcons[4]);
							btn.setTextColor(textColor);
						} else {
							btn.setLongClickable(true);
							btn.setButtonDrawable(selectedIcons[4]);
							btn.setTextColor(getResources().getColor(R.color.font_color_blue));
						}
					} else {
						for (int i = 0; i < 5; i++) {
							mRadioButton[i].setButtonDrawable(normalIcons[i]);
							mRadioButton[i].setTextColor(textColor);
						}
						questions.get(questionIndex).setUserAnswer(5);
						RadioButton btn = (RadioButton) v;
						btn.setButtonDrawable(selectedIcons[4]);
						btn.setTextColor(getResources().getColor(R.color.font_color_blue));
						((Page_Exam3) getActivity()).scheduleNext();
					}
				}
			}
		});

		return rootView;
	}

	// Sets textColor and colours the stem, options and explanation. Option rows alternate between
	// two backgrounds (A, C, E and B, D) to form stripes. The day branch uses drawable resources
	// for some panels where the night branch uses flat colours.
	private void applyTheme(boolean isNight) {
		if (isNight) {
			textColor=getResources().getColor(R.color.font_color_night);
			((TextView) rootView.findViewById(R.id.question)).setTextColor(textColor);
			((TextView) rootView.findViewById(R.id.radioButtonA)).setTextColor(textColor);
			((TextView) rootView.findViewById(R.id.radioButtonB)).setTextColor(textColor);
			((TextView) rootView.findViewById(R.id.radioButtonC)).setTextColor(textColor);
			((TextView) rootView.findViewById(R.id.radioButtonD)).setTextColor(textColor);
			((TextView) rootView.findViewById(R.id.radioButtonE)).setTextColor(textColor);
			((TextView) rootView.findViewById(R.id.explan)).setTextColor(textColor);

			((TextView) rootView.findViewById(R.id.duoxiang)).setBackgroundResource(R.drawable.btn_titlebar_night);
			((LinearLayout) rootView.findViewById(R.id.ques)).setBackgroundColor(getResources().getColor(R.color.bg_night2));
			((LinearLayout) rootView.findViewById(R.id.selectA)).setBackgroundColor(getResources().getColor(R.color.bg_page_night));
			((LinearLayout) rootView.findViewById(R.id.selectB)).setBackgroundColor(getResources().getColor(R.color.bg_night2));
			((LinearLayout) rootView.findViewById(R.id.selectC)).setBackgroundColor(getResources().getColor(R.color.bg_page_night));
			((LinearLayout) rootView.findViewById(R.id.selectD)).setBackgroundColor(getResources().getColor(R.color.bg_night2));
			((LinearLayout) rootView.findViewById(R.id.selectE)).setBackgroundColor(getResources().getColor(R.color.bg_page_night));
			((RelativeLayout) rootView.findViewById(R.id.exp2)).setBackgroundColor(getResources().getColor(R.color.bg_night));
			// The divider is coloured through the plain View type, since only its background
			// changes.
			rootView.findViewById(R.id.line).setBackgroundColor(getResources().getColor(R.color.line_night));
			((LinearLayout) rootView.findViewById(R.id.fenxibanner)).setBackgroundColor(getResources().getColor(R.color.bg_night));
			((NoScrollListView) rootView.findViewById(R.id.itemlist)).setBackgroundColor(getResources().getColor(R.color.bg_night));

		} else {
			textColor=getResources().getColor(R.color.font_color_sunny);
			((TextView) rootView.findViewById(R.id.question)).setTextColor(textColor);
			((TextView) rootView.findViewById(R.id.radioButtonA)).setTextColor(textColor);
			((TextView) rootView.findViewById(R.id.radioButtonB)).setTextColor(textColor);
			((TextView) rootView.findViewById(R.id.radioButtonC)).setTextColor(textColor);
			((TextView) rootView.findViewById(R.id.radioButtonD)).setTextColor(textColor);
			((TextView) rootView.findViewById(R.id.radioButtonE)).setTextColor(textColor);
			((TextView) rootView.findViewById(R.id.explan)).setTextColor(textColor);
			
			((TextView) rootView.findViewById(R.id.duoxiang)).setBackgroundResource(R.drawable.btn_titlebar);
			((LinearLayout) rootView.findViewById(R.id.ques)).setBackgroundResource(R.drawable.bg_table_w_y);
			((LinearLayout) rootView.findViewById(R.id.selectA)).setBackgroundColor(getResources().getColor(R.color.bg_sunny2));
			((LinearLayout) rootView.findViewById(R.id.selectB)).setBackgroundColor(getResources().getColor(R.color.color_wihte));
			((LinearLayout) rootView.findViewById(R.id.selectC)).setBackgroundColor(getResources().getColor(R.color.bg_sunny2));
			((LinearLayout) rootView.findViewById(R.id.selectD)).setBackgroundColor(getResources().getColor(R.color.color_wihte));
			((LinearLayout) rootView.findViewById(R.id.selectE)).setBackgroundColor(getResources().getColor(R.color.bg_sunny2));
			((RelativeLayout) rootView.findViewById(R.id.exp2)).setBackgroundResource(R.drawable.bg_corner_all_white);
			rootView.findViewById(R.id.line).setBackgroundColor(getResources().getColor(R.color.line_sun));
			((LinearLayout) rootView.findViewById(R.id.fenxibanner)).setBackgroundResource(R.drawable.bg_corner_all_white);
			((NoScrollListView) rootView.findViewById(R.id.itemlist)).setBackgroundColor(getResources().getColor(R.color.color_wihte));
		}
	}
	
	// Applies one text size to the stem, all five options and the explanation. Only isSave == 1
	// also stores it in AppConfig and in the "myflag" preferences under "fontsize"; commit writes
	// synchronously.
	@SuppressLint("InflateParams") private void setFontSize(float fSize,int isSave) {
		((TextView) rootView.findViewById(R.id.question)).setTextSize(fSize);
		((TextView) rootView.findViewById(R.id.radioButtonA)).setTextSize(fSize);
		((TextView) rootView.findViewById(R.id.radioButtonB)).setTextSize(fSize);
		((TextView) rootView.findViewById(R.id.radioButtonC)).setTextSize(fSize);
		((TextView) rootView.findViewById(R.id.radioButtonD)).setTextSize(fSize);
		((TextView) rootView.findViewById(R.id.radioButtonE)).setTextSize(fSize);
		((TextView) rootView.findViewById(R.id.explan)).setTextSize(fSize);
		
		if (isSave==1){
			AppConfig.fontSize=fSize;
			SharedPreferences sharedPreferences = getActivity().getSharedPreferences("myflag", Context.MODE_PRIVATE); 
	     	SharedPreferences.Editor editor= sharedPreferences.edit();
			editor.putFloat("fontsize", fSize);
			editor.commit();
		}
	}
	
	// Wraps a fragment in a page with a device-width viewport and zooming off. Images are scaled
	// down to at most the page width with their aspect ratio kept.
	private String wrapHtml(String content) {
	     return "<html>" + "<head>" + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\">" + " <style>img{max-width: 100%; width:auto; height:auto;}</style>" + "</head><body>" + content + "</body></html>"; 
	 }
	
	// The last constructor argument makes the popup focusable, so its text field can receive
	// keyboard input. The empty BitmapDrawable background gives the window a background so it can
	// be dismissed by outside touches.
	@SuppressLint("InflateParams") public void showReplyPopup(Context inflatContext,View view) {  
	    LayoutInflater layoutInflater = (LayoutInflater) inflatContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
	    View popupwindow_view = layoutInflater.inflate(R.layout.popup_reply, null, false);  
	    final PopupWindow popupwindow = new PopupWindow(popupwindow_view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);  
	    popupwindow.setAnimationStyle(R.style.PopupAnimation_menu);    
	    popupwindow.setBackgroundDrawable(new BitmapDrawable());  
	    popupwindow.showAtLocation(view, Gravity.CENTER, 0, 0);
	     
	    final EditText contentInput = (EditText) popupwindow_view.findViewById(R.id.contentTxt);
	    contentInput.setHint("请输入笔记内容");
	    
	    Button btnOk = (Button) popupwindow_view.findViewById(R.id.btnOk);
	    btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String content = contentInput.getText().toString();
				// An empty note is rejected with a toast, and the popup stays open.
				if (content==null||content.length()<1) {
					showToast("内容不能为空！");
					return;
				}

				// Parameters in order: endpoint URL, question id as text, note text.
				String[] params = new String[3];
				params[0] = AppConfig.baseUrl+"api/PostReply";
				params[1] = "" + questions.get(questionIndex).getQuesId();
				params[2] = content;

				ReplySubmitTask myTask = new ReplySubmitTask(getActivity(),new ReplySubmitTask.SubmitCallback() {
					@Override
					public void onSubmitted() {
						// After the server accepts the reply, the list reloads with up to 5 items,
						// so the new reply can appear.
						new MessageLoadTask(replyAdapter).execute(AppConfig.baseUrl
								+ "api/GetReplyDataNew?pageid=0&itemnum="
								+ 5
								+ "&appid=45&userid="
								+ AppConfig.userId
								+ "&quesid="
								+ questions.get(questionIndex).getQuesId());
					}
				});
				myTask.execute(params);
				// The popup closes right after the task starts, without waiting for the network
				// result.
				popupwindow.dismiss();
			}
		});  
	    
	    final ImageButton check=(ImageButton) popupwindow_view.findViewById(R.id.check);
	    // The tag string mirrors the box icon and starts as "checked"; each tap flips both.
	    check.setTag("checked");
	    check.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				ImageButton btn=(ImageButton)v;
				if (btn.getTag().equals("checked")){
					btn.setImageResource(R.drawable.box_unchecked);
					btn.setTag("unchecked");
				}else{
					btn.setImageResource(R.drawable.box_checked);
					btn.setTag("checked");
				}
			}
	    });
	}  
	
	// Built like the reply popup, but the report also carries an optional contact field and needs
	// no login.
	@SuppressLint("InflateParams") public void showErrorPopup(Context inflatContext,View view) {  
	    LayoutInflater layoutInflater = (LayoutInflater) inflatContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
	    View popupwindow_view = layoutInflater.inflate(R.layout.popup_jiucuo, null, false);  
	    final PopupWindow popupwindow = new PopupWindow(popupwindow_view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);  
	    popupwindow.setAnimationStyle(R.style.PopupAnimation_menu);    
	    popupwindow.setBackgroundDrawable(new BitmapDrawable());  
	    popupwindow.showAtLocation(view, Gravity.CENTER, 0, 0);
	     
	    final EditText contentInput = (EditText) popupwindow_view.findViewById(R.id.contentTxt);
        final EditText contactInput = (EditText) popupwindow_view.findViewById(R.id.contact);
        
        contentInput.setHint("请说明错误的地方，谢谢！");
	    
	    Button btnOk = (Button) popupwindow_view.findViewById(R.id.btnOk);
	    btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String content = contentInput.getText().toString();
                if (content==null||content.length()<1) {
                	showToast("内容不能为空！");
                	return;
                }
                
                String contact = contactInput.getText().toString();
                // A null contact is turned into an empty string, so it never appears as "null" in
                // the report.
                if (contact==null)
                	contact="";	
                String deviceId=AppConfig.getDeviceId(getActivity()); 
                // Parameters in order: endpoint URL, question id, report text, then the device id
                // and contact joined by a full-width colon.
                String[] params = new String[4];
                params[0] = AppConfig.baseUrl+"api/PostJiucuo";
                params[1] = "" + questions.get(questionIndex).getQuesId();
                params[2] = content;
                params[3] = deviceId+"： " + contact;
	            FeedbackTask myTask = new FeedbackTask(getActivity());
	            myTask.execute(params);
	            popupwindow.dismiss();
			}
		});  
	    
	    TextView tvTitle = (TextView) popupwindow_view.findViewById(R.id.title);
        // The title shows the 1-based question number, the same numbering as the stem prefix.
        tvTitle.setText("纠错：第"+(questionIndex+1)+"题");
	}
	
	
	// The Handler binds to the calling thread's Looper, so this must be called on a thread that
	// has one, normally the UI thread. Posting defers the scroll until after the current message,
	// when layout heights are available.
	public void scrollToBottom(final View scroll, final View inner) {  
		  Handler mHandler = new Handler();  
		  mHandler.post(new Runnable() {  
		   public void run() {  
			   if (scroll == null || inner == null) {  
				   return;  
			   }  
		    // Scrolls so the inner view's bottom meets the viewport's bottom. For example, an
		    // inner height of 1200 in an 800 viewport gives 400; an inner height of 500 gives
		    // -100, clamped to 0.
		    int offset = inner.getMeasuredHeight() - scroll.getHeight();  
		    if (offset < 0) {  
		     offset = 0;  
		    }   
		    scroll.scrollTo(0, offset);  
		   }  
		  });  
	}
	
	// Shows a short toast in the fragment's current activity.
	public void showToast(String content) {
		Toast.makeText(getActivity(), content, Toast.LENGTH_SHORT).show();
	}
}
