/*
 * Stand-in for the two hosts the app talks to, which can't be reached here: the video site
 * (App.EXHOST) and the app's own server (EXService's upd.php and err.php). One HTTP server answers
 * both, told apart by the Host header; the app reaches it as its HTTP proxy (http.proxyHost and
 * http.proxyPort). Every page is made at request time from the records in stubs/site.txt, in the
 * markup the app's parser reads; images are drawn with ImageIO and file bytes are made by code.
 *
 * On its own: java stubs/site/SiteStub.java PORT [MESSAGE]
 */
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Builds a tree of nodes from the data records, and serves pages from that tree, so a record links
 * under its parent only if the parent's line comes earlier. A G line adds numbered items with ids
 * parent*10000+i. HTML pages wait latency ms first, but images and file bodies are sent without
 * that wait. File bodies are built from the file id and the link kind: a get link gives half the
 * size and a torrent link gives 1024 bytes. A Range header gets a 206 reply, or a 416 reply when
 * the start lies past the end. A nonzero rate sends the body in slices of rate/10 bytes, 100 ms
 * apart.
 */
public class SiteStub {
	public static final String SITE = "www.ex.ua";
	public static final String APPSERVER = "www.appserver.example";
	static final int PAGE = 20;
	static final int COMMENTS_PAGE = 10;

	static class Node {
		int id;
		int parent;
		boolean catalog;
		String name;
		String date = "";
		int comments;
		String description = "";
		final List<Node> children = new ArrayList<>();
		final List<String[]> files = new ArrayList<>();
	}

	final Map<Integer, Node> nodes = new LinkedHashMap<>();
	final List<Node> partitions = new ArrayList<>();
	final Map<Integer, String[]> files = new HashMap<>();
	final HttpServer server;

	/** Lines sent after DENMES in reply to den=mes; null sends no message. */
	public volatile String message;
	/** Query strings of den=reg requests. */
	public final List<String> registrations = new CopyOnWriteArrayList<>();
	/** Form fields of each error report. */
	public final List<Map<String, String>> errors = new CopyOnWriteArrayList<>();
	/** Milliseconds each page takes before it is sent, as over a network. */
	public volatile int latency;
	/** Bytes a second that file bodies are sent at; 0 sends them at once. */
	public volatile int rate;
	/** One line a request: host, path and query, and the Range header when sent. */
	public final List<String> log = new CopyOnWriteArrayList<>();

	public SiteStub(int port, String data) throws IOException {
		load(data);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r);
			t.setDaemon(true);
			return t;
		}));
		server.createContext("/", this::handle);
		server.start();
	}

	public static SiteStub start(int port) throws IOException {
		return new SiteStub(port, System.getProperty("stub.data", "stubs/site.txt"));
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	void load(String data) throws IOException {
		for (String line : Files.readAllLines(Paths.get(data), StandardCharsets.UTF_8)) {
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			String[] f = line.split("\\|", -1);
			switch (f[0]) {
			case "P":
				partitions.add(node(f[1], "0", f[2], false));
				break;
			case "C":
				node(f[1], f[2], f[3], true).date = f[4];
				break;
			case "I":
				Node n = node(f[1], f[2], f[3], false);
				n.date = f[4];
				n.comments = Integer.parseInt(f[5]);
				n.description = f[6];
				break;
			case "G":
				int parent = Integer.parseInt(f[1]);
				for (int i = 1; i <= Integer.parseInt(f[2]); i++) {
					Node g = node(String.valueOf(parent * 10000 + i), f[1], f[3] + " " + i, false);
					g.date = String.format("%02d.01.2012", i % 28 + 1);
					g.description = "Описание: " + g.name;
				}
				break;
			case "F":
				nodes.get(Integer.parseInt(f[1])).files.add(f);
				files.put(Integer.parseInt(f[2]), f);
				break;
			}
		}
	}

	Node node(String id, String parent, String name, boolean catalog) {
		Node n = new Node();
		n.id = Integer.parseInt(id);
		n.parent = Integer.parseInt(parent);
		n.name = name;
		n.catalog = catalog;
		nodes.put(n.id, n);
		if (nodes.containsKey(n.parent))
			nodes.get(n.parent).children.add(n);
		return n;
	}

	void handle(HttpExchange ex) throws IOException {
		try {
			String host = ex.getRequestHeaders().getFirst("Host");
			host = host == null ? "" : host.replaceAll(":\\d+$", "");
			String path = ex.getRequestURI().getRawPath();
			String query = ex.getRequestURI().getRawQuery();
			String range = ex.getRequestHeaders().getFirst("Range");
			log.add(host + " " + path + (query == null ? "" : "?" + query) + (range == null ? "" : " Range: " + range));
			Map<String, String> q = params(query, StandardCharsets.UTF_8.name());
			if (host.equals(APPSERVER))
				appServer(ex, path, q);
			else if (host.equals(SITE))
				site(ex, path, q, query, range);
			else
				send(ex, 404, "text/html; charset=utf-8", page("Нет такого сервера"));
		} catch (Exception e) {
			try {
				send(ex, 500, "text/html; charset=utf-8", page("Ошибка"));
			} catch (Exception closed) {
			}
		} finally {
			ex.close();
		}
	}

	static Map<String, String> params(String s, String charset) throws IOException {
		Map<String, String> m = new HashMap<>();
		if (s != null)
			for (String kv : s.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0)
					m.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), charset));
			}
		return m;
	}

	void appServer(HttpExchange ex, String path, Map<String, String> q) throws IOException {
		if (path.endsWith("/upd.php") && "reg".equals(q.get("den"))) {
			registrations.add(ex.getRequestURI().getRawQuery());
			send(ex, 200, "text/plain", bytes("OK"));
		} else if (path.endsWith("/upd.php") && "mes".equals(q.get("den"))) {
			String m = message;
			send(ex, 200, "text/plain; charset=utf-8", bytes(m == null ? "" : "DENMES\n" + m));
		} else if (path.endsWith("/err.php") && ex.getRequestMethod().equals("POST")) {
			// The app's form entity uses the HTTP default charset.
			errors.add(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1), "ISO-8859-1"));
			send(ex, 200, "text/plain", bytes("OK"));
		} else
			send(ex, 404, "text/html", page("Нет страницы"));
	}

	void site(HttpExchange ex, String path, Map<String, String> q, String query, String range) throws IOException {
		String[] p = path.split("/");
		String html = null;
		if (path.equals("/ru/video"))
			html = videoPage();
		else if (path.equals("/list") && nodes.containsKey(num(q.get("r"))))
			html = listing(nodes.get(num(q.get("r"))), q.containsKey("p") ? num(q.get("p")) : 1);
		else if (p.length == 3 && p[1].equals("item") && nodes.containsKey(num(p[2])))
			html = item(nodes.get(num(p[2])));
		else if (p.length == 3 && p[1].equals("view_comments") && nodes.containsKey(num(p[2])))
			html = comments(nodes.get(num(p[2])), q.containsKey("p") ? num(q.get("p")) : 0);
		else if (path.equals("/search") && nodes.containsKey(num(q.get("original_id"))))
			html = search(nodes.get(num(q.get("original_id"))), q.get("s"), q.containsKey("p") ? num(q.get("p")) : 0);
		else if (p.length == 3 && p[1].equals("show") && p[2].endsWith(".jpg")) {
			send(ex, 200, "image/jpeg", image(p[2], query != null && query.matches("\\d+") ? Integer.parseInt(query) : 200));
			return;
		} else if (p.length == 3 && files.containsKey(num(p[2])) && (p[1].equals("load") || p[1].equals("get") || p[1].equals("torrent"))) {
			sendFile(ex, path, range);
			return;
		}
		try {
			Thread.sleep(latency);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (html == null)
			send(ex, 404, "text/html; charset=utf-8", page("Страница не найдена"));
		else
			send(ex, 200, "text/html; charset=utf-8", bytes(html));
	}

	static int num(String s) {
		try {
			return Integer.parseInt(s);
		} catch (Exception e) {
			return -1;
		}
	}

	static String head() {
		return "<html><head><meta http-equiv='Content-Type' content='text/html; charset=utf-8'></head><body>\n";
	}

	static byte[] page(String text) {
		return bytes(head() + "<h2>" + text + "</h2></body></html>");
	}

	static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	String videoPage() {
		StringBuilder sb = new StringBuilder(head()).append("<table width=100%><tr>\n");
		for (Node n : partitions)
			sb.append("<td><a href='/list?r=").append(n.id).append("'><b>").append(n.name).append("</b></a><br><small>Статей: ")
					.append(n.children.size()).append("</small></td>\n");
		return sb.append("</tr></table>\n</body></html>").toString();
	}

	/** A card of a listing or a search page. */
	String card(Node n) {
		StringBuilder sb = new StringBuilder("<td><a href='").append(href(n)).append("'><img src='http://").append(SITE)
				.append("/show/").append(n.id).append(".jpg?200' width='200' height='150' border=0 alt='").append(n.name)
				.append("'></a><br><small>").append(n.date).append("</small><p>").append(n.catalog ? n.name : n.description)
				.append("...</p>");
		if (n.catalog)
			sb.append("<a href='").append(href(n)).append("' class=info>Статей: ").append(n.children.size()).append("</a>");
		else
			sb.append("<a href='/view_comments/").append(n.id).append("' class=info>").append(n.comments).append("</a>");
		return sb.append("</td>\n").toString();
	}

	static String href(Node n) {
		return n.catalog || n.parent == 0 ? "/list?r=" + n.id : "/item/" + n.id;
	}

	String listing(Node list, int page) {
		StringBuilder sb = new StringBuilder(head()).append("<h1>").append(list.name).append("</h1>\n");
		sb.append("<form name=search action='/search'><input type=hidden name=original_id value='").append(list.id)
				.append("'><input name=s><input type=submit value='Искать'></form>\n<table cellspacing=8><tr>\n");
		List<Node> all = list.children;
		for (int i = (page - 1) * PAGE; i >= 0 && i < Math.min(all.size(), page * PAGE); i++)
			sb.append(card(all.get(i)));
		sb.append("</tr></table>\n<p>");
		for (int i = 1; (i - 1) * PAGE < all.size(); i++)
			sb.append("<a href='/list?r=").append(list.id).append("&p=").append(i).append("'>").append(i).append("</a> ");
		return sb.append("</p></body></html>").toString();
	}

	void collect(Node n, String s, List<Node> out) {
		for (Node c : n.children) {
			if (c.name.toLowerCase().contains(s))
				out.add(c);
			collect(c, s, out);
		}
	}

	String search(Node root, String s, int page) {
		List<Node> found = new ArrayList<>();
		collect(root, s == null ? "" : s.toLowerCase(), found);
		StringBuilder sb = new StringBuilder(head()).append("<table class=panel><tr>\n");
		for (int i = page * PAGE; i < Math.min(found.size(), (page + 1) * PAGE); i++)
			sb.append(card(found.get(i)));
		sb.append("</tr></table>\n");
		if ((page + 1) * PAGE < found.size())
			sb.append("<p><a href='/search?original_id=").append(root.id).append("&p=").append(page + 1).append("&s=")
					.append(s).append("'>дальше</a></p>");
		return sb.append("</body></html>").toString();
	}

	String item(Node n) {
		StringBuilder sb = new StringBuilder(head());
		List<String> playlist = new ArrayList<>();
		for (String[] f : n.files)
			if (f[6].contains("p"))
				playlist.add("{\"type\":\"" + f[4].split("/")[0] + "\",\"url\":\"http://" + SITE + "/get/" + f[2] + "\"}");
		if (!playlist.isEmpty())
			sb.append("<script>var player_list = [").append(String.join(",", playlist)).append("];</script>\n");
		sb.append("<table width=100%><tr><td><h1>").append(n.name).append("</h1><br><img src='http://").append(SITE)
				.append("/show/").append(n.id).append(".jpg?400' width='400' height='300' border=0 alt='").append(n.name)
				.append("'><br><small>").append(n.date).append("</small><p>").append(n.description)
				.append("<span class=r><a href='/view_comments/").append(n.id).append("'>отзывов:").append(n.comments)
				.append("</a></span></td></tr></table>\n<table width=100%><tr><td><b>Файлы:</b></td></tr>\n");
		int index = 0;
		for (String[] f : n.files) {
			sb.append("<tr><td>");
			if (f[6].contains("t"))
				sb.append("<img src='http://").append(SITE).append("/show/f").append(f[2]).append(".jpg?100' width='100' height='75' border=0>");
			sb.append("</td><td><a href='/load/").append(f[2]).append("' title='").append(f[3]).append("'>загрузить ").append(f[3])
					.append("</a><br>").append(f[4]).append("<br>");
			if (f[6].contains("p"))
				sb.append("<a onclick='play_index(").append(index++).append(")'>смотреть</a> ");
			if (f[6].contains("r"))
				sb.append("<a href='/torrent/").append(f[2]).append("'>torrent</a>");
			sb.append("</td><td class=small><b>").append(f[5]).append("</b></td></tr>\n");
		}
		return sb.append("</table>\n</body></html>").toString();
	}

	String comments(Node n, int page) {
		StringBuilder sb = new StringBuilder(head()).append("<h1>").append(n.name).append("</h1><b>Отзывы:</b>");
		if ((page + 1) * COMMENTS_PAGE < n.comments)
			sb.append("<span><a href='/view_comments/").append(n.id).append("?p=").append(page + 1).append("'>дальше</a></span>");
		for (int i = page * COMMENTS_PAGE; i < Math.min(n.comments, (page + 1) * COMMENTS_PAGE); i++)
			sb.append("<p>Отзыв ").append(i + 1).append(" о «").append(n.name).append("»<br><small>Зритель ").append(i + 1).append("</small>\n");
		return sb.append("</body></html>").toString();
	}

	static byte[] image(String name, int width) throws IOException {
		int height = width * 3 / 4;
		BufferedImage im = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = im.createGraphics();
		g.setColor(new Color(name.hashCode() & 0xffffff));
		g.fillRect(0, 0, width, height);
		g.setColor(Color.WHITE);
		g.fillRect(width / 4, height / 4, width / 2, height / 2);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(im, "jpg", out);
		return out.toByteArray();
	}

	/** The whole content served at a file link: /load/ID the file, /get/ID its light version, /torrent/ID its torrent. */
	public byte[] fileBytes(String path) {
		String[] p = path.split("/");
		String[] f = files.get(Integer.parseInt(p[2]));
		long size = Long.parseLong(f[5]);
		int seed = f[2].hashCode() + p[1].hashCode();
		if (p[1].equals("get"))
			size = size / 2;
		if (p[1].equals("torrent"))
			size = 1024;
		byte[] b = new byte[(int) size];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) (i * 7 + seed + i / 251);
		return b;
	}

	void sendFile(HttpExchange ex, String path, String range) throws IOException {
		String kind = path.split("/")[1];
		String mime = files.get(Integer.parseInt(path.split("/")[2]))[4];
		if (kind.equals("torrent"))
			mime = "application/x-bittorrent";
		if (kind.equals("get"))
			mime = mime.startsWith("audio") ? "audio/mpeg" : "video/mp4";
		byte[] b = fileBytes(path);
		int from = 0, to = b.length - 1;
		if (range != null && range.startsWith("bytes=")) {
			String[] r = range.substring(6).split("-", -1);
			from = Integer.parseInt(r[0]);
			if (!r[1].isEmpty())
				to = Math.min(to, Integer.parseInt(r[1]));
			if (from > to) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + b.length);
				send(ex, 416, "text/html; charset=utf-8", page("Неверный диапазон"));
				return;
			}
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + b.length);
		}
		ex.getResponseHeaders().set("Content-Type", mime);
		ex.sendResponseHeaders(range != null ? 206 : 200, to - from + 1);
		try (OutputStream out = ex.getResponseBody()) {
			for (int pos = from; pos <= to;) {
				int n = rate > 0 ? Math.min(to + 1 - pos, Math.max(1, rate / 10)) : to + 1 - pos;
				out.write(b, pos, n);
				out.flush();
				pos += n;
				if (rate > 0 && pos <= to)
					Thread.sleep(100);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		SiteStub stub = start(Integer.parseInt(args[0]));
		if (args.length > 1)
			stub.message = args[1];
		System.out.println("stub on 127.0.0.1:" + stub.port());
	}
}
