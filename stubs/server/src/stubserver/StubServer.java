package stubserver;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.*;
import java.util.zip.*;

/** Stands in for the app's own backend (the root in pref httpurl), its update/config host and the fixed hosts the code names
 *  (update.example, apps.example, coupon.example, pay.example, image hosts), which reach it as a plain HTTP proxy.
 *  Always HTTP 200. Data files: stubs/server/data (or -Dstubserver.data); state is kept in memory and, when
 *  -Dstubserver.state names a folder (main() defaults it to data/state), in plain files there. */
public class StubServer implements HttpHandler {
	public final Map<String, String> config = new ConcurrentHashMap<String, String>();
	final Map<String, AtomicInteger> hits = new ConcurrentHashMap<String, AtomicInteger>();
	final File data, state;
	final Bbs bbs;
	final Pay pay;
	HttpServer http;
	ExecutorService pool;

	StubServer(File data, File state) throws IOException {
		this.data = data;
		this.state = state;
		bbs = new Bbs(this);
		pay = new Pay(this);
	}

	public static StubServer start(int port) throws IOException {
		String d = System.getProperty("stubserver.data");
		File data = new File(d != null ? d : new File("stubs/server/data").isDirectory() ? "stubs/server/data" : "data");
		String st = System.getProperty("stubserver.state");
		StubServer s = new StubServer(data, st == null ? null : new File(st));
		s.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
		s.http.createContext("/", s);
		s.pool = Executors.newCachedThreadPool(new ThreadFactory() {
			public Thread newThread(Runnable r) { Thread t = new Thread(r, "stubserver"); t.setDaemon(true); return t; }
		});
		s.http.setExecutor(s.pool);
		if (!data.isDirectory()) System.err.println("[stubserver] no data folder " + data.getAbsolutePath() + " (-Dstubserver.data)");
		final HttpServer h = s.http;
		Thread t = new Thread(new Runnable() { public void run() { h.start(); } }); // a daemon starts it: its dispatcher is a daemon too
		t.setDaemon(true);
		t.start();
		try { t.join(); } catch (InterruptedException e) { throw new IOException(e); }
		return s;
	}

	public int port() { return http.getAddress().getPort(); }

	public void stop() { http.stop(0); pool.shutdownNow(); }

	/** The code the SMS stand-in last "sent" to this phone, or null. */
	public String lastSmsCode(String phone) { return bbs.sms.get(phone); }

	/** How many requests reached this path (e.g. "/api/DagangList"). */
	public int hits(String path) { AtomicInteger n = hits.get(path); return n == null ? 0 : n.get(); }

	/** Adds a user (grade 301 user, 999 admin); returns its id. */
	public int addUser(String name, String password, String phone, int sex, int grade) {
		return bbs.add(name, password, phone, sex, grade).id;
	}

	/** Adds a note by a user under a question, as api/PostReply stores it; returns its id. */
	public int addReply(int quesid, int userId, String content) {
		synchronized (bbs) {
			int id = bbs.replies.isEmpty() ? 1 : Integer.parseInt(bbs.replies.get(bbs.replies.size() - 1)[0]) + 1;
			bbs.replies.add(new String[] { "" + id, "" + quesid, "" + userId, now(), content });
			return id;
		}
	}

	/** The notes (id|quesid|userid|time|content) and the error reports (time|quesid|contact|content) it holds. */
	public List<String[]> replies() { return bbs.replies; }

	public List<String[]> feedback() { return bbs.feedback; }

	public static void main(String[] a) throws IOException {
		if (System.getProperty("stubserver.state") == null) {
			String d = System.getProperty("stubserver.data");
			System.setProperty("stubserver.state", new File(d != null ? d : new File("stubs/server/data").isDirectory()
					? "stubs/server/data" : "data", "state").getPath());
		}
		StubServer s = start(a.length > 0 ? Integer.parseInt(a[0]) : 8765);
		System.out.println("stubserver listening on 127.0.0.1:" + s.port() + " (data " + s.data.getAbsolutePath() + ")");
		try { Thread.currentThread().join(); } catch (InterruptedException e) { s.stop(); }
	}

	/** One request: host, path (slashes collapsed, no trailing slash), parameters from query, form or multipart body. */
	static class Req {
		String method, host, path;
		Headers h;
		Map<String, String> p = new HashMap<String, String>();
		String type = "application/json; charset=utf-8", setCookie;

		String get(String k) { String v = p.get(k); if (v == null) v = h.getFirst(k); return v == null ? "" : v.trim(); }
		int num(String k) { try { return Integer.parseInt(get(k)); } catch (Exception e) { return 0; } }
	}

	public void handle(HttpExchange ex) throws IOException {
		byte[] out;
		Req r = new Req();
		try {
			r.method = ex.getRequestMethod();
			r.h = ex.getRequestHeaders();
			String u = ex.getRequestURI().toString(), host = r.h.getFirst("Host");
			if (u.startsWith("http://")) { int i = u.indexOf('/', 7); host = u.substring(7, i < 0 ? u.length() : i); u = i < 0 ? "/" : u.substring(i); }
			r.host = host == null ? "" : host.replaceAll(":\\d+$", "").toLowerCase();
			int qi = u.indexOf('?');
			if (qi >= 0) form(r.p, u.substring(qi + 1));
			r.path = (qi >= 0 ? u.substring(0, qi) : u).replaceAll("/+", "/").replaceAll("(.)/$", "$1");
			r.path = URLDecoder.decode(r.path, "UTF-8");
			body(r, readAll(ex.getRequestBody()));
			AtomicInteger n = hits.get(r.path);
			if (n == null) { hits.putIfAbsent(r.path, new AtomicInteger()); n = hits.get(r.path); }
			n.incrementAndGet();
			Object o = route(r);
			out = o instanceof byte[] ? (byte[]) o : String.valueOf(o).getBytes(StandardCharsets.UTF_8);
		} catch (Throwable t) {
			t.printStackTrace();
			out = status(false, "服务器错误：" + t).getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", r.type);
		if (r.setCookie != null) ex.getResponseHeaders().set("Set-Cookie", r.setCookie);
		ex.sendResponseHeaders(200, out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	Object route(Req r) throws Exception {
		String p = r.path;
		// a test's own call, config "fail" = a path, makes the next request to that path get the server's error answer
		if (p.equals(config.get("fail")) && config.remove("fail") != null) return status(false, "服务器繁忙，请稍后再试！");
		if (p.startsWith("/api/")) {
			String n = p.substring(5);
			if (n.equals("DagangList")) return outline(r.num("fatherid"));
			if (n.equals("DagangInfo")) return outlineInfo(r.num("classid"));
			Object o = bbs.api(n, r);
			if (o == null) o = pay.api(n, r);
			if (o != null) return o;
		}
		if (p.equals("/UserLogin2/Register")) return bbs.login(r);
		if (r.host.equals("update.example") && p.endsWith(".xml")) return updateXml(r);
		if (p.startsWith("/zydata/tiku") && "0".equals(config.get("tiku"))) return p.contains("tikudel") ? "{\"version\":0,\"dellist\":[]}" : "[]";
		File f = file(r);
		if (f != null) {
			byte[] b = readAll(new FileInputStream(f));
			String ext = p.replaceAll(".*\\.", "").toLowerCase();
			if (ext.matches("png|jpg|jpeg|gif|bmp")) { r.type = "image/" + ext; return b; }
			r.type = (ext.equals("xml") ? "text/xml" : ext.matches("html?") || !p.contains(".") ? "text/html" : "application/json") + "; charset=utf-8";
			return host(new String(b, StandardCharsets.UTF_8));
		}
		if (p.toLowerCase().matches(".*\\.(png|jpg|jpeg|gif|bmp)")) { r.type = "image/png"; return png(p.hashCode()); }
		if (p.endsWith(".apk")) { r.type = "application/vnd.android.package-archive"; return apk(); }
		if (p.toLowerCase().matches(".*\\.html?")) {
			r.type = "text/html; charset=utf-8";
			return "<html><head><meta charset=\"utf-8\"><title>" + p + "</title></head><body><h3>" + p + "</h3><p>本页暂无内容。</p></body></html>";
		}
		return status(false, "没有这个接口：" + p);
	}

	/** The backend root's files are in data/www, each named host's in data/hosts/<host>. */
	File file(Req r) {
		if (r.path.contains("..")) return null;
		File f = new File(data, "hosts/" + r.host + r.path);
		if (!f.isFile()) f = new File(data, "www" + r.path);
		return f.isFile() ? f : null;
	}

	String host(String s) { return s.replace("{host}", "127.0.0.1:" + port()); }

	/** The update/config XML; config keys named like its SYSINFO attributes (version, dagangver, moneymode, priceinfo, ...)
	 *  and "notes" (the upgrade text) replace the file's values. */
	String updateXml(Req r) throws IOException {
		r.type = "text/xml; charset=utf-8";
		String x = host(new String(readAll(new FileInputStream(new File(data, "update.xml"))), StandardCharsets.UTF_8));
		for (Map.Entry<String, String> e : config.entrySet()) {
			String v = Matcher.quoteReplacement(xml(e.getValue()));
			if (e.getKey().equals("notes")) x = x.replaceAll("(<SYSINFO[^>]*>)[^<]*", "$1" + v);
			else x = x.replaceAll("(<SYSINFO[^>]* " + Pattern.quote(e.getKey()) + "=\")[^\"]*", "$1" + v);
		}
		return x;
	}

	/** data/outline.txt: cid|fid|tag|title|content. */
	List<String[]> outlineRows() throws IOException { return load(new File(data, "outline.txt")); }

	String outline(int father) throws IOException {
		StringBuilder sb = new StringBuilder("[");
		for (String[] o : outlineRows())
			if (father == 0 || Integer.parseInt(o[1]) == father)
				sb.append(sb.length() > 1 ? "," : "").append("{\"title\":").append(q(o[3])).append(",\"cid\":").append(o[0])
						.append(",\"fid\":").append(o[1]).append(",\"tag\":").append(o[2]).append('}');
		return sb.append(']').toString();
	}

	String outlineInfo(int cid) throws IOException {
		for (String[] o : outlineRows()) if (Integer.parseInt(o[0]) == cid) return q(host(o[4]));
		return q("<p>暂无内容</p>");
	}

	// ---- helpers shared by the areas ----

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
		in.close();
		return b.toByteArray();
	}

	static void form(Map<String, String> m, String s) {
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) m.put(url(kv.substring(0, i)), url(kv.substring(i + 1)));
		}
	}

	static String url(String s) { try { return URLDecoder.decode(s, "UTF-8"); } catch (Exception e) { return s; } }

	/** Form bodies, and the client's multipart bodies (part headers on one line, values URL-encoded). */
	static void body(Req r, byte[] b) {
		if (b.length == 0) return;
		String ct = String.valueOf(r.h.getFirst("Content-Type")), s = new String(b, StandardCharsets.ISO_8859_1);
		Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(ct);
		if (ct.contains("multipart") && bm.find()) {
			for (String part : s.split(Pattern.quote("--" + bm.group(1).trim()))) {
				int i = part.indexOf("\r\n\r\n");
				Matcher nm = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
				if (i < 0 || !nm.find() || nm.start() > i) continue;
				String v = new String(part.substring(i + 4).replaceAll("\r\n$", "").getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
				r.p.put(nm.group(1), url(v));
			}
		} else if (!ct.contains("xml") && s.contains("=")) form(r.p, new String(b, StandardCharsets.UTF_8).trim());
		else r.p.put("body", new String(b, StandardCharsets.UTF_8));
	}

	/** The shared encoding (Crypto.encrypt / CryptoHelper): URL-safe Base64 over UTF-8; null if it is not one. */
	static String dec(String s) {
		if (s == null || s.trim().isEmpty()) return null;
		try { return new String(Base64.getUrlDecoder().decode(s.trim()), StandardCharsets.UTF_8); }
		catch (IllegalArgumentException e) {
			try { return new String(Base64.getMimeDecoder().decode(s.trim()), StandardCharsets.UTF_8); } catch (IllegalArgumentException e2) { return null; }
		}
	}

	/** JSON string literal; non-ASCII stays as it is (the outline client unescapes only \" \' \\ and line breaks). */
	static String q(String s) {
		StringBuilder b = new StringBuilder("\"");
		for (char c : String.valueOf(s).toCharArray()) {
			if (c == '"' || c == '\\') b.append('\\').append(c);
			else if (c == '\n') b.append("\\n");
			else if (c == '\r') b.append("\\r");
			else if (c < 32) b.append(' ');
			else b.append(c);
		}
		return b.append('"').toString();
	}

	static String xml(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); }

	/** {"IsSuccess":ok,"Result":msg, then name/value pairs (numbers stay numbers)}. */
	static String status(boolean ok, String msg, Object... kv) {
		StringBuilder b = new StringBuilder("{\"IsSuccess\":" + ok + ",\"Result\":" + q(msg));
		for (int i = 0; i + 1 < kv.length; i += 2)
			b.append(",\"").append(kv[i]).append("\":").append(kv[i + 1] instanceof Number ? kv[i + 1].toString() : q(String.valueOf(kv[i + 1])));
		return b.append('}').toString();
	}

	static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()); }

	/** Plain files, one record a line, fields split by '|' and URL-decoded; '#' lines are comments. */
	static List<String[]> load(File f) throws IOException {
		List<String[]> l = new ArrayList<String[]>();
		if (!f.isFile()) return l;
		for (String line : new String(readAll(new FileInputStream(f)), StandardCharsets.UTF_8).split("\r?\n")) {
			if (line.trim().isEmpty() || line.startsWith("#")) continue;
			String[] a = line.split("\\|", -1);
			for (int i = 0; i < a.length; i++) a[i] = url(a[i]);
			l.add(a);
		}
		return l;
	}

	/** Seed from data/<name>, or the state folder's copy when there is one. */
	List<String[]> loadState(String name) throws IOException {
		File f = state == null ? null : new File(state, name);
		return load(f != null && f.isFile() ? f : new File(data, name));
	}

	synchronized void save(String name, List<String[]> rows) {
		if (state == null) return;
		StringBuilder b = new StringBuilder();
		try {
			for (String[] a : rows) {
				for (int i = 0; i < a.length; i++) b.append(i > 0 ? "|" : "").append(URLEncoder.encode(a[i], "UTF-8"));
				b.append('\n');
			}
			state.mkdirs();
			FileOutputStream o = new FileOutputStream(new File(state, name));
			o.write(b.toString().getBytes(StandardCharsets.UTF_8));
			o.close();
		} catch (IOException e) { e.printStackTrace(); }
	}

	/** A small solid PNG (question images, icons), its colour picked by the seed. */
	static byte[] png(int seed) throws IOException {
		int w = 24;
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < w; y++) {
			raw.write(0);
			for (int x = 0; x < w; x++) { raw.write(80 + (seed & 127)); raw.write(80 + (seed >> 8 & 127)); raw.write(80 + (seed >> 16 & 127)); }
		}
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		DeflaterOutputStream d = new DeflaterOutputStream(z);
		d.write(raw.toByteArray());
		d.close();
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(new byte[] { (byte) 137, 80, 78, 71, 13, 10, 26, 10 });
		chunk(o, "IHDR", new byte[] { 0, 0, 0, (byte) w, 0, 0, 0, (byte) w, 8, 2, 0, 0, 0 });
		chunk(o, "IDAT", z.toByteArray());
		chunk(o, "IEND", new byte[0]);
		return o.toByteArray();
	}

	static void chunk(ByteArrayOutputStream o, String type, byte[] b) throws IOException {
		DataOutputStream d = new DataOutputStream(o);
		d.writeInt(b.length);
		byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
		d.write(t);
		d.write(b);
		CRC32 c = new CRC32();
		c.update(t);
		c.update(b);
		d.writeInt((int) c.getValue());
	}

	/** The upgrade download: an archive that is not this app (no manifest, no signature), so the client rejects it. */
	static byte[] apk() throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ZipOutputStream z = new ZipOutputStream(b);
		z.setLevel(0);
		z.putNextEntry(new ZipEntry("readme.txt"));
		byte[] t = new byte[6000];
		for (int i = 0; i < t.length; i++) t[i] = (byte) (i * 31);
		z.write(t);
		z.close();
		return b.toByteArray();
	}
}
