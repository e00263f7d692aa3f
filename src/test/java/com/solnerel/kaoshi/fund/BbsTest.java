/*
 * Drives account and note flows end to end against the stub server. Accounts are made there
 * directly with addUser or through the register page, notes are seeded with addReply, and the
 * server's stored replies and feedback are checked afterwards. Names and phones come from uniq, so
 * tests sharing one server do not collide. restartApp clears the static login state, so a second
 * startApp acts like a cold start with only saved preferences left.
 */
package com.solnerel.kaoshi.fund;

import static com.solnerel.kaoshi.fund.PracticeTest.chapterById;
import static com.solnerel.kaoshi.fund.PracticeTest.page;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solnerel.bbs.Page_BBSReply;
import com.solnerel.bbs.Page_Login;
import com.solnerel.bbs.Page_Register;
import com.solnerel.bbs.Page_TruePhone;
import com.solnerel.data.Question;
import com.solnerel.data.Reply;

/** Accounts and notes: register, login/logout, forgotten password, user page, notes under questions, delete, error report, cloud notes. */
public class BbsTest extends AppTest {
	/**
	 * Reassigned after every startApp, so menu always searches the current MainActivity's left
	 * menu.
	 */
	MainActivity main;

	static String uniq() {
		// Microseconds modulo 10^8, padded to 8 digits. For example, nanoTime 123456789012345
		// gives 123456789012 µs; modulo 10^8 that is 56789012, which yields the name u56789012 or
		// the 11-digit phone 13956789012.
		return String.format("%08d", System.nanoTime() / 1000 % 100000000L);
	}

	static String user(int grade) {
		String name = "u" + uniq();
		// Grade 301 is used for ordinary accounts and 999 for the account that acts as admin.
		server.addUser(name, "abc123", "", 1, grade);
		return name;
	}

	View menu(int id) {
		// The left menu is a fragment in menu_frame; it is looked up on every call, so it follows
		// whichever main is current.
		return main.getSupportFragmentManager().findFragmentById(R.id.menu_frame).getView().findViewById(id);
	}

	static void type(View root, int id, String s) {
		((EditText) root.findViewById(id)).setText(s);
	}

	static View root(Activity a) {
		return a.getWindow().getDecorView();
	}

	static void toast(String s) throws Exception {
		waitFor(() -> s.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Fills the login page the activity opened and logs in. */
	static void login(Activity from, String name) throws Exception {
		Page_Login p = next(from, Page_Login.class);
		type(root(p), R.id.username, name);
		type(root(p), R.id.password, "abc123");
		click(p.findViewById(R.id.login));
		// Login is over when the page finishes, which is what the wait watches.
		waitFor(p::isFinishing);
	}

	/** Asks the stub server's SMS relay for the code the app had it text, and types it. */
	static void smsCode(Activity a, String phone) throws Exception {
		click(a.findViewById(R.id.btn_getcode));
		// String.valueOf keeps a null latest-toast text from throwing while no toast has appeared
		// yet.
		waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("已发送到" + phone));
		type(root(a), R.id.yanzhengcode, server.lastSmsCode(phone));
	}

	/**
	 * Clears only the static fields a login sets; the saved mylogin preferences stay, so the next
	 * startApp shows what the app restores from them.
	 */
	static void restartApp() {
		AppConfig.isLogin = false;
		AppConfig.cookie = null;
		AppConfig.userName = null;
		AppConfig.phoneBound = 0;
	}

	/** The question page's notes list after a wrong answer opened its explanation. */
	static ListAdapter notesAfterWrongAnswer(Page_Topic t, int count) throws Exception {
		Question q = t.questions.get(t.currentIndex);
		// Picks an option that cannot be right. Mode 2 has two options, so 3 minus the answer
		// swaps 1 and 2. Otherwise answer % 4 + 1 moves to the next of four options: answer 4
		// gives 1, and answer 2 gives 3.
		int wrong = q.getMode() == 2 ? 3 - q.getAnswer() : q.getAnswer() % 4 + 1;
		click(page(t).findViewById(PracticeTest.OPTIONS[wrong - 1]));
		ListAdapter a = ((ListView) page(t).findViewById(R.id.itemlist)).getAdapter();
		// Waiting for exactly count notes also shows that the load has finished.
		waitFor(() -> a.getCount() == count);
		return a;
	}

	static View row(ListAdapter a, String content) {
		for (int i = 0; i < a.getCount(); i++)
			if (((Reply) a.getItem(i)).getContent().equals(content))
				return a.getView(i, null, null);
		throw new AssertionError("no note " + content);
	}

	static boolean stored(String content) {
		for (String[] r : server.replies())
			if (r[4].equals(content))
				return true;
		return false;
	}

	@Test
	public void registerWithSmsCodeLogsInAndStaysAfterRestart() throws Exception {
		main = startApp();
		click(menu(R.id.btn_login));
		Page_Login login = next(main, Page_Login.class);
		click(login.findViewById(R.id.register));
		Page_Register reg = next(login, Page_Register.class);
		String name = "u" + uniq(), phone = "139" + uniq();
		type(root(reg), R.id.uname, name);
		type(root(reg), R.id.password1, "abc123");
		type(root(reg), R.id.password2, "abc123");
		type(root(reg), R.id.phonenumber, phone);
		click(reg.findViewById(R.id.btn_sex));
		smsCode(reg, phone);
		click(reg.findViewById(R.id.btnregister));
		waitFor(reg::isFinishing);
		assertTrue(AppConfig.isLogin);
		// Registering logs in and keeps the phone as bound, without storing the password in
		// mylogin.
		assertFalse(reg.getSharedPreferences("mylogin", 0).contains("password"));
		assertEquals(0, AppConfig.sex);
		assertEquals(phone, AppConfig.phone);
		assertEquals(1, AppConfig.phoneBound);
		restartApp();
		main = startApp();
		assertEquals(name, text(menu(R.id.username), R.id.username));
		assertEquals("注销", text(menu(R.id.btn_login), R.id.btn_login));
		assertEquals(1, AppConfig.phoneBound);
		click(menu(R.id.btn_login));
		// With a session restored, btn_login acts as logout, which also clears the bound phone and
		// phone number.
		assertEquals(0, AppConfig.phoneBound);
		assertNull(AppConfig.phone);
	}

	@Test
	public void registerRefusesAWrongCodeAndATakenName() throws Exception {
		String taken = user(301);
		main = startApp();
		click(menu(R.id.btn_login));
		Page_Login login = next(main, Page_Login.class);
		click(login.findViewById(R.id.register));
		Page_Register reg = next(login, Page_Register.class);
		String phone = "139" + uniq();
		type(root(reg), R.id.uname, taken);
		type(root(reg), R.id.password1, "abc123");
		type(root(reg), R.id.password2, "abc123");
		type(root(reg), R.id.phonenumber, phone);
		smsCode(reg, phone);
		String code = server.lastSmsCode(phone);
		// Types a code that surely differs from the texted one: 222222 if the real code is 111111,
		// otherwise 111111. This refusal is asserted right after the click, while the taken name
		// and the changed phone are refused only after waits.
		type(root(reg), R.id.yanzhengcode, code.equals("111111") ? "222222" : "111111");
		click(reg.findViewById(R.id.btnregister));
		assertEquals("验证码不正确!", ShadowToast.getTextOfLatestToast());
		type(root(reg), R.id.yanzhengcode, code);
		click(reg.findViewById(R.id.btnregister));
		toast("该用户名已被注册！");
		type(root(reg), R.id.uname, "u" + uniq());
		type(root(reg), R.id.phonenumber, "138" + uniq()); // a phone the code was not texted to
		click(reg.findViewById(R.id.btnregister));
		toast("验证码错误！");
		assertFalse(AppConfig.isLogin);
		assertFalse(reg.isFinishing());
	}

	@Test
	public void loginKeepsTheSessionOverARestartAndLogoutEndsIt() throws Exception {
		String name = user(301);
		main = startApp();
		click(menu(R.id.btn_login));
		Page_Login p = next(main, Page_Login.class);
		type(root(p), R.id.username, name);
		// A wrong password leaves the user logged out and the page open for a second try with the
		// right one.
		type(root(p), R.id.password, "wrong1");
		click(p.findViewById(R.id.login));
		toast("用户名或密码错误！");
		assertFalse(AppConfig.isLogin);
		type(root(p), R.id.password, "abc123");
		click(p.findViewById(R.id.login));
		waitFor(p::isFinishing);
		// The session survives a restart as a login flag in mylogin, and the password is not saved
		// there.
		assertTrue(p.getSharedPreferences("mylogin", 0).getBoolean("login", false));
		assertFalse(p.getSharedPreferences("mylogin", 0).contains("password"));
		restartApp();
		main = startApp();
		assertTrue(AppConfig.isLogin);
		assertEquals(name, text(menu(R.id.username), R.id.username));
		click(menu(R.id.btn_login));
		assertFalse(AppConfig.isLogin);
		assertEquals("尚未登录", text(menu(R.id.username), R.id.username));
	}

	@Test
	public void forgottenPasswordOpensTheResetPage() throws Exception {
		main = startApp();
		click(menu(R.id.btn_login));
		Page_Login p = next(main, Page_Login.class);
		click(p.findViewById(R.id.findpassword));
		Page_WebDis web = next(p, Page_WebDis.class);
		assertEquals("修改密码", text(root(web), R.id.class_name));
		// The reset page is the server's BBSManage/initpassword, opened in the in-app web page.
		assertEquals(baseUrl() + "BBSManage/initpassword", shadowOf((android.webkit.WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
	}

	@Test
	public void userPageBindsAPhoneAndThenPassesTheRealNameCheck() throws Exception {
		String name = user(301);
		main = startApp();
		click(menu(R.id.btn_login));
		AppConfig.phoneBound = 1; // left by an account with a phone
		login(main, name);
		click(menu(R.id.user));
		Intent it = shadowOf(main).getNextStartedActivity();
		assertEquals(Page_User.class.getName(), it.getComponent().getClassName());
		// Built with a controller kept in uc, so the test can pause and resume the page after
		// binding and then read the newly bound phone.
		ActivityController<Page_User> uc = Robolectric.buildActivity(Page_User.class, it).setup();
		Page_User u = uc.get();
		assertEquals(name, text(root(u), R.id.uname));
		assertEquals("未绑定", text(root(u), R.id.phonenumber));
		// The real-name check is refused while no phone is bound; after binding, the same tap ends
		// with AppConfig.shiming at 1.
		click(u.findViewById(R.id.btn_shiming));
		toast("请先绑定手机号，再进行实名认证！");
		click(u.findViewById(R.id.btn_phone));
		Page_TruePhone tp = next(u, Page_TruePhone.class);
		String phone = "138" + uniq();
		type(root(tp), R.id.phonenumber, phone);
		smsCode(tp, phone);
		click(tp.findViewById(R.id.btn_bind));
		waitFor(tp::isFinishing);
		uc.pause().resume();
		assertEquals(phone, text(root(u), R.id.phonenumber));
		click(u.findViewById(R.id.btn_shiming));
		waitFor(() -> AppConfig.shiming == 1);
	}

	@Test
	public void notesUnderAQuestionShowAfterAnsweringAndPostingNeedsLogin() throws Exception {
		String name = user(301);
		main = startApp();
		Page_Topic t = chapterById(main, 1011);
		// Three notes exist before posting. Posting one makes four and puts it first, tagged with
		// this user's id and shown as the user's own note.
		ListAdapter a = notesAfterWrongAnswer(t, 3);
		assertEquals("网友笔记", text(a.getView(0, null, null), R.id.mybiji));
		// The first submit while logged out opens the login page, which login fills in; the second
		// tap opens the note popup.
		click(page(t).findViewById(R.id.submitBtn));
		login(t, name);
		click(page(t).findViewById(R.id.submitBtn));
		View v = popup().getContentView();
		type(v, R.id.contentTxt, "按期限分：货币市场与资本市场。");
		click(v.findViewById(R.id.btnOk));
		waitFor(() -> a.getCount() == 4);
		assertEquals(AppConfig.userId, ((Reply) a.getItem(0)).getUserId());
		assertEquals("我的笔记", text(a.getView(0, null, null), R.id.mybiji));
		assertEquals("按期限分：货币市场与资本市场。", text(a.getView(0, null, null), R.id.content));
	}

	@Test
	public void allNotesPageRefreshesLoadsMoreAndPosts() throws Exception {
		// The other user posts 14 notes. The all-notes page shows 12 first, newest on top (笔记14),
		// and load-more fetches the remaining 2.
		int other = server.addUser("u" + uniq(), "abc123", "", 0, 301);
		for (int i = 1; i <= 14; i++)
			server.addReply(1006, other, "笔记" + i);
		String name = user(301);
		main = startApp();
		click(menu(R.id.btn_login));
		login(main, name);
		Page_Topic t = chapterById(main, 1012);
		notesAfterWrongAnswer(t, 4);
		click(page(t).findViewById(R.id.morebbs));
		Page_BBSReply p = next(t, Page_BBSReply.class);
		assertEquals("考友分析", text(root(p), R.id.class_name));
		ListView lv = (ListView) p.findViewById(R.id.itemlist);
		HeaderViewListAdapter h = (HeaderViewListAdapter) lv.getAdapter();
		waitFor(() -> h.getWrappedAdapter().getCount() == 12);
		assertEquals("笔记14", ((Reply) h.getWrappedAdapter().getItem(0)).getContent());
		// The stub fails the next-page request, so the first load-more only toasts; the second tap
		// retries and loads the last 2 notes.
		server.config.put("fail", "/api/GetReplyData");
		// For the last position, HeaderViewListAdapter.getView returns the footer view itself, so
		// clicking it runs XListView's load-more handler; position 0 is the refresh header in the
		// same way.
		click(h.getView(h.getCount() - 1, null, lv));
		toast("加载失败，请检查网络！");
		click(h.getView(h.getCount() - 1, null, lv));
		waitFor(() -> h.getWrappedAdapter().getCount() == 14);
		click(h.getView(h.getCount() - 1, null, lv));
		// With all 14 loaded, a third load-more reports that nothing is left; refresh then drops
		// back to the first 12.
		toast("没有更多数据了！");
		click(h.getView(0, null, lv));
		waitFor(() -> h.getWrappedAdapter().getCount() == 12);
		type(root(p), R.id.contentTxt, "组合选择题先排除错误项。");
		click(p.findViewById(R.id.submitBtn));
		// A note posted from this page appears at the top under the logged-in user's name.
		waitFor(() -> "组合选择题先排除错误项。".equals(((Reply) h.getWrappedAdapter().getItem(0)).getContent()));
		assertEquals(name, ((Reply) h.getWrappedAdapter().getItem(0)).getUserName());
	}

	@Test
	public void ownerDeletesTheirNote() throws Exception {
		String name = "u" + uniq();
		// addUser returns the new user's id, which addReply then uses as the note's author.
		server.addReply(1010, server.addUser(name, "abc123", "", 1, 301), "我的判断题笔记");
		main = startApp();
		click(menu(R.id.btn_login));
		login(main, name);
		// Only this user's note is expected, so there is one row and it is shown as the owner's.
		ListAdapter a = notesAfterWrongAnswer(chapterById(main, 1022), 1);
		assertEquals("我的笔记", text(a.getView(0, null, null), R.id.mybiji));
		click(a.getView(0, null, null).findViewById(R.id.btn_delone));
		toast("删除成功！");
		assertFalse(stored("我的判断题笔记"));
	}

	@Test
	public void adminDeletesOneNoteOrAllOfAnAuthor() throws Exception {
		int x = server.addUser("u" + uniq(), "abc123", "", 1, 301), y = server.addUser("u" + uniq(), "abc123", "", 0, 301);
		server.addReply(1011, x, "广告一");
		server.addReply(1011, x, "广告二");
		server.addReply(1011, y, "跑题");
		String admin = user(999);
		main = startApp();
		click(menu(R.id.btn_login));
		login(main, admin);
		// Four rows: the three seeded notes plus one already stored, which must survive the
		// deletions below.
		ListAdapter a = notesAfterWrongAnswer(chapterById(main, 1031), 4);
		View r = row(a, "跑题");
		assertEquals(View.VISIBLE, r.findViewById(R.id.btn_del).getVisibility());
		// btn_delone removes a single note; btn_del on an author's note removes all notes by that
		// author, here the two by the first author.
		click(r.findViewById(R.id.btn_delone));
		toast("删除成功！");
		click(row(a, "广告一").findViewById(R.id.btn_del));
		toast("已删除该用户的2条笔记！");
		assertFalse(stored("跑题") || stored("广告一") || stored("广告二"));
		assertTrue(stored("证监会是监管机构，基金业协会是自律组织，别混淆。"));
	}

	@Test
	public void errorReportReachesTheServerWithQuestionAndContact() throws Exception {
		main = startApp();
		Page_Topic t = chapterById(main, 1011);
		click(page(t).findViewById(R.id.btnjiucuo));
		View v = popup().getContentView();
		type(v, R.id.contentTxt, "解析少了一个字");
		type(v, R.id.contact, "qq 12345");
		click(v.findViewById(R.id.btnOk));
		toast("提交成功，谢谢您的反馈！");
		List<String[]> f = server.feedback();
		String[] last = f.get(f.size() - 1);
		// Fields 1 to 3 of the stored feedback row are the question id, the contact prefixed with
		// the device SN and "： ", and the content.
		assertEquals(Arrays.asList("1004", AppConfig.getDeviceId(t) + "： qq 12345", "解析少了一个字"), Arrays.asList(last).subList(1, 4));
	}

	@Test
	public void cloudNotesNeedVipThenShowTheNotedQuestions() throws Exception {
		String name = "u" + uniq();
		int id = server.addUser(name, "abc123", "", 1, 301);
		server.addReply(1012, id, "简答题要点");
		server.addReply(2003, id, "多选题笔记");
		main = startApp();
		click(menu(R.id.btn_login));
		login(main, name);
		View right = main.getSupportFragmentManager().findFragmentById(R.id.menu_frame_right).getView();
		click(right.findViewById(R.id.Button_biji));
		// Without the payment flags, the cloud-notes button only shows a popup and starts nothing.
		assertTrue(popup().isShowing());
		assertNull(shadowOf(main).getNextStartedActivity());
		// With payapp and a far-off qixiandate set, the same tap starts the cloud-note sync.
		main.getSharedPreferences("myflag", 0).edit().putBoolean("payapp", true).putString("qixiandate", "2099-12-31").commit();
		CountDownLatch rotated = new CountDownLatch(1), synced = new CountDownLatch(1);
		// AsyncTask's serial executor runs one task at a time. Queuing a task that blocks on
		// rotated holds back the sync queued by the tap until after recreate, so the sync finishes
		// against a recreated activity. The synced task, queued behind it, completes only after
		// the sync has run.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> { try { rotated.await(); } catch (InterruptedException e) {} });
		click(right.findViewById(R.id.Button_biji));
		main.recreate(); // rotated while the sync runs
		rotated.countDown();
		AsyncTask.SERIAL_EXECUTOR.execute(synced::countDown);
		waitFor(() -> synced.getCount() == 0);
		// Idling delivers whatever the finished sync posted to the main thread before the app is
		// started again.
		shadowOf(Looper.getMainLooper()).idle();
		main = startApp();
		click(main.getSupportFragmentManager().findFragmentById(R.id.menu_frame_right).getView().findViewById(R.id.Button_biji));
		// After the sync, the button opens Page_Topic in mode 30, listing exactly the two noted
		// questions 1012 and 2003 in that order.
		Page_Topic t = PracticeTest.topic(main);
		assertEquals(30, t.getIntent().getIntExtra("mode", 0));
		assertEquals(Arrays.asList(1012, 2003), PracticeTest.quesIds(t));
	}
}
