/*
 * Loads the users and the replies, backups and feedback lists once, through StubServer.loadState,
 * keeps them in memory and writes a whole list back through StubServer.save after each change. api
 * picks a handler by endpoint name and returns null for a name it does not know, so the router can
 * try Pay next. login and register give the user a random hex token, sent back as the kstoken
 * cookie; auth later finds the writer by matching that token against a cookie value or the decoded
 * message header. An SMS code stays in the sms map until register or bindPhone sees the same code
 * for that phone and removes it. api and login hold the instance lock, so the handlers they call
 * run one at a time.
 */
package stubserver;

import java.io.IOException;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import static stubserver.StubServer.*;

/** Stands in for the app's account and notes (BBS) backend and its cloud backup: users (data/users.txt), replies
 *  (replies.txt), backups, feedback, phone binding, real-name flag, and the SMS relay (logs the code, keeps it). */
class Bbs {
	static class User {
		int id, sex, grade, shiming;
		String name, pass, phone, token, imei;

		String[] row() { return new String[] { "" + id, name, pass, phone, "" + sex, "" + grade, "" + shiming, token, imei }; }
	}

	final StubServer s;
	final List<User> users = new ArrayList<User>();
	final List<String[]> replies, backups, feedback; // id|quesid|userid|time|content, userid|time|content, time|quesid|contact|content
	final Map<String, String> sms = new ConcurrentHashMap<String, String>();
	final SecureRandom rnd = new SecureRandom();

	Bbs(StubServer s) throws IOException {
		this.s = s;
		for (String[] a : s.loadState("users.txt")) {
			User u = new User();
			u.id = Integer.parseInt(a[0]); u.name = a[1]; u.pass = a[2]; u.phone = a[3];
			u.sex = Integer.parseInt(a[4]); u.grade = Integer.parseInt(a[5]); u.shiming = Integer.parseInt(a[6]);
			u.token = a.length > 7 ? a[7] : ""; u.imei = a.length > 8 ? a[8] : "";
			users.add(u);
		}
		replies = s.loadState("replies.txt");
		backups = s.loadState("backups.txt");
		feedback = s.loadState("feedback.txt");
	}

	synchronized User add(String name, String pass, String phone, int sex, int grade) {
		User u = new User();
		u.id = users.isEmpty() ? 1 : users.get(users.size() - 1).id + 1;
		u.name = name; u.pass = pass; u.phone = phone == null ? "" : phone; u.sex = sex; u.grade = grade; u.token = ""; u.imei = "";
		users.add(u);
		saveUsers();
		return u;
	}

	void saveUsers() {
		List<String[]> rows = new ArrayList<String[]>();
		for (User u : users) rows.add(u.row());
		s.save("users.txt", rows);
	}

	User byId(int id) { for (User u : users) if (u.id == id) return u; return null; }

	User byName(String n) { for (User u : users) if (u.name.equals(n) || !u.phone.isEmpty() && u.phone.equals(n)) return u; return null; }

	/** The writer: the cookie token (as sent by the client: name=value), else the header message = encode(userId|token). */
	User auth(Req r) {
		String c = r.h.getFirst("Cookie");
		if (c != null) for (String kv : c.split(";")) {
			String v = kv.substring(kv.indexOf('=') + 1).trim();
			for (User u : users) if (!u.token.isEmpty() && u.token.equals(v)) return u;
		}
		String m = dec(r.h.getFirst("message"));
		if (m != null && m.contains("|")) {
			String t = m.substring(m.indexOf('|') + 1);
			t = t.substring(t.lastIndexOf('=') + 1).trim();
			for (User u : users) if (m.startsWith(u.id + "|") && !u.token.isEmpty() && u.token.equals(t)) return u;
		}
		return null;
	}

	String signedIn(Req r, User u, String msg) {
		if (u.token.isEmpty()) {
			u.token = Long.toHexString(rnd.nextLong() & Long.MAX_VALUE) + Long.toHexString(rnd.nextLong() & Long.MAX_VALUE);
			saveUsers();
		}
		r.setCookie = "kstoken=" + u.token + "; Path=/";
		return status(true, msg, "UserId", u.id, "username", u.name, "Ugrade", u.grade, "phone", u.phone, "Sex", u.sex, "shiming", u.shiming);
	}

	synchronized String login(Req r) {
		User u = byName(r.get("account"));
		String pw = dec(r.get("password"));
		if (u == null || pw == null || !u.pass.equals(pw)) return status(false, "用户名或密码错误！");
		if (!r.get("imei").isEmpty()) { u.imei = r.get("imei"); saveUsers(); }
		return signedIn(r, u, "登录成功！欢迎您，" + u.name);
	}

	synchronized Object api(String n, Req r) throws IOException {
		if (n.equals("UserRegister2")) return register(r);
		if (n.equals("SendSMS")) return sendSms(r);
		if (n.equals("GetReplyData")) return list(r.num("quesid"), 0, r.num("pageid"), r.num("itemnum"));
		if (n.equals("GetReplyDataNew")) return list(r.num("quesid"), r.num("userid"), r.num("pageid"), r.num("itemnum"));
		if (n.equals("PostReply")) return post(r);
		if (n.equals("DelTopic") || n.equals("DelALL")) return delete(r, n.equals("DelALL"));
		if (n.equals("PostJiucuo")) {
			if (r.get("content").isEmpty()) return status(false, "请填写反馈内容！");
			feedback.add(new String[] { now(), r.get("quesid"), r.get("contact"), r.get("content") });
			s.save("feedback.txt", feedback);
			return status(true, "提交成功，谢谢您的反馈！");
		}
		if (n.equals("truename")) {
			User u = byId(r.num("userid"));
			if (u == null) return status(false, "请先登录！", "shiming", 0);
			if (u.phone.isEmpty()) return status(false, "请先绑定手机号，再进行实名认证！", "shiming", 0);
			u.shiming = 1;
			saveUsers();
			return status(true, "实名认证成功！", "shiming", 1);
		}
		if (n.equals("BindPhone")) return bindPhone(r);
		if (n.equals("GetBijiData")) {
			Set<String> ids = new LinkedHashSet<String>();
			for (String[] a : replies) if (a[2].equals("" + r.num("userid"))) ids.add(a[1]);
			return ids.toString().replace(" ", "");
		}
		if (n.equals("TiKuCloud")) return backup(r);
		if (n.equals("GetBackTime")) {
			String[] b = backupOf(r);
			return b == null ? status(false, "暂无云端备份") : status(true, b[1]);
		}
		return null;
	}

	String register(Req r) {
		String pw = dec(r.get("password")), name = r.get("Uname"), phone = r.get("phone");
		if (pw == null || !pw.matches("[0-9a-zA-Z]{6,16}")) return status(false, "密码须为6-16位字母或数字！");
		if (name.isEmpty() || name.length() > 20) return status(false, "用户名须为2-20个字符！");
		if (!phone.matches("1\\d{10}")) return status(false, "请输入正确的手机号！");
		if (byName(name) != null) return status(false, "该用户名已被注册！");
		for (User u : users) if (u.phone.equals(phone)) return status(false, "该手机号已被注册！");
		if (sms.get(phone) == null || !sms.get(phone).equals(r.get("code"))) return status(false, "验证码错误！");
		sms.remove(phone);
		return signedIn(r, add(name, pw, phone, r.num("sex") == 0 ? 0 : 1, 301), "注册成功！");
	}

	/** The relay: content = encode(phone|code|millis|uname); the code is kept for the register or bind request to match. */
	String sendSms(Req r) {
		String c = dec(r.get("content"));
		String[] a = c == null ? new String[0] : c.split("\\|");
		if (a.length < 2 || !a[0].matches("1\\d{10}")) return status(false, "短信发送失败：请求无效！");
		String tm = r.h.getFirst("TimeMillis");
		if (tm != null && a.length > 2 && !tm.trim().equals(a[2])) return status(false, "短信发送失败：请求无效！");
		sms.put(a[0], a[1]);
		System.out.println("[stubserver] SMS to " + a[0] + ": 验证码 " + a[1]);
		return status(true, "验证码已发送到" + a[0] + "，请注意查收！");
	}

	String json(String[] a) {
		User u = byId(Integer.parseInt(a[2]));
		return "{\"RID\":" + a[0] + ",\"RUName\":" + q(u == null ? "匿名" : u.name) + ",\"RUID\":" + a[2] + ",\"RContent\":" + q(a[4])
				+ ",\"Ugrade\":" + (u == null ? 301 : u.grade) + ",\"Sex\":" + (u == null ? 1 : u.sex) + ",\"RTime\":" + q(a[3]) + "}";
	}

	/** Replies to one question, newest first; with a user id that user's own notes come first. */
	String list(int ques, int uid, int page, int num) {
		List<String[]> own = new ArrayList<String[]>(), rest = new ArrayList<String[]>();
		for (int i = replies.size() - 1; i >= 0; i--) {
			String[] a = replies.get(i);
			if (a[1].equals("" + ques)) (uid != 0 && a[2].equals("" + uid) ? own : rest).add(a);
		}
		own.addAll(rest);
		if (num <= 0) num = 10;
		StringBuilder b = new StringBuilder("[");
		for (int i = page * num; i < Math.min(own.size(), (page + 1) * num); i++) b.append(b.length() > 1 ? "," : "").append(json(own.get(i)));
		return b.append(']').toString();
	}

	String post(Req r) {
		User u = auth(r);
		if (u == null) return status(false, "请先登录！");
		String c = r.get("content");
		if (c.isEmpty() || r.num("quesid") == 0) return status(false, "笔记内容不能为空！");
		int id = replies.isEmpty() ? 1 : Integer.parseInt(replies.get(replies.size() - 1)[0]) + 1;
		replies.add(new String[] { "" + id, "" + r.num("quesid"), "" + u.id, now(), c });
		s.save("replies.txt", replies);
		return status(true, "发表成功！");
	}

	/** deldata = encode(userName|grade|RID); the owner or an admin (999) may delete; DelALL removes all of that author's notes. */
	String delete(Req r, boolean all) {
		User u = auth(r);
		if (u == null) return status(false, "请先登录！");
		String d = dec(r.h.getFirst("deldata"));
		String rid = d != null && d.split("\\|").length > 2 ? d.split("\\|")[2].trim() : r.get("rid");
		String[] t = null;
		for (String[] a : replies) if (a[0].equals(rid)) t = a;
		if (t == null) return status(false, "该笔记不存在或已被删除！");
		if (u.grade != 999 && !t[2].equals("" + u.id)) return status(false, "您没有权限删除这条笔记！");
		int n = 0;
		for (Iterator<String[]> i = replies.iterator(); i.hasNext(); ) {
			String[] a = i.next();
			if (a == t || all && a[2].equals(t[2])) { i.remove(); n++; }
		}
		s.save("replies.txt", replies);
		return status(true, all ? "已删除该用户的" + n + "条笔记！" : "删除成功！");
	}

	/** Binds a phone to the signed-in user: form phone and code (the code the SMS relay sent to that phone). */
	String bindPhone(Req r) {
		User u = auth(r);
		if (u == null) return status(false, "请先登录！");
		String p = r.get("phone");
		if (!p.matches("1\\d{10}")) return status(false, "请输入正确的手机号！");
		if (sms.get(p) == null || !sms.get(p).equals(r.get("code"))) return status(false, "验证码错误！");
		for (User o : users) if (o != u && o.phone.equals(p)) return status(false, "该手机号已绑定其他账户！");
		u.phone = p;
		sms.remove(p);
		saveUsers();
		return status(true, "手机绑定成功！", "phone", p);
	}

	/** GET (header username, URL-encoded) gives the stored backup; POST stores the part "content" for the message's user. */
	String backup(Req r) throws IOException {
		if (r.method.equals("GET")) {
			String[] b = backupOf(r);
			return b == null ? status(false, "云端没有您的备份数据！") : status(true, b[2]);
		}
		User u = auth(r);
		if (u == null) return status(false, "请先登录后再备份！");
		String c = r.get("content");
		if (c.isEmpty()) return status(false, "没有需要备份的数据！");
		String[] b = { "" + u.id, now(), c };
		for (Iterator<String[]> i = backups.iterator(); i.hasNext(); ) if (i.next()[0].equals(b[0])) i.remove();
		backups.add(b);
		s.save("backups.txt", backups);
		return status(true, "备份成功！");
	}

	String[] backupOf(Req r) throws IOException {
		User u = auth(r);
		if (u == null) u = byName(URLDecoder.decode(r.get("username"), "UTF-8"));
		if (u != null) for (String[] b : backups) if (b[0].equals("" + u.id)) return b;
		return null;
	}
}
