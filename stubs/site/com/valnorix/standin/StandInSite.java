/*
 * Matches each request path, ignoring case, against the seven patterns in turn, and builds the
 * reply from the entry and album lists that are read once from the catalogue at start. Any
 * IllegalArgumentException from a lookup becomes a 404, and this includes a non-numeric number,
 * since NumberFormatException is one.
 */
package com.valnorix.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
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
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for the audio-story site that the app reads, which cannot be reached from here. It
 * serves, on 127.0.0.1 port 80, pages built from stubs/catalogue.txt in the shapes that the app's
 * parsers read: entry pages, the two "more actors" pages, the three searches, album pages with
 * their covers, episode pages and the episodes' audio (with Range requests). stubs/hosts points
 * the site's name here. Tests and the README's start command run it in their own JVM.
 */
public class StandInSite implements HttpHandler {
	static final int PAGE = 10;
	private static final Pattern ENTRY = Pattern.compile("(?i)/special/msp_(\\d+)\\.htm");
	private static final Pattern LISTING = Pattern.compile("(?i)/music/bzmtv_([12])\\.htm");
	private static final Pattern SEARCH = Pattern.compile("(?i)/bzmtv_inc/(special|singer|music)search\\.asp");
	private static final Pattern ALBUM = Pattern.compile("(?i)/book/(\\d+)_(\\d+)\\.htm");
	private static final Pattern COVER = Pattern.compile("(?i)/pic/(\\d+)\\.png");
	private static final Pattern EPISODE = Pattern.compile("(?i)/play/(\\d+)_(\\d+)\\.htm");
	private static final Pattern AUDIO = Pattern.compile("(?i)/audio/(\\d+)/(.+)\\.mp3");

	/** One line of the catalogue: kind, page number, name. */
	private final List<String[]> entries = new ArrayList<String[]>();
	private final List<Album> albums = new ArrayList<Album>();
	private final HttpServer server;

	private static final class Album {
		String name;
		String[] entry;
		int chapters;

		String chapter(int n) {
			return name + "第" + n + "集";
		}
	}

	private StandInSite() throws IOException {
		for (String line : Files.readAllLines(Paths.get("stubs/catalogue.txt"), StandardCharsets.UTF_8)) {
			if (line.startsWith("#") || line.trim().isEmpty()) {
				continue;
			}
			String[] fields = line.split("\\|");
			String[] entry = Arrays.copyOf(fields, 3);
			entries.add(entry);
			for (String name : fields[3].split(",")) {
				Album album = new Album();
				String[] parts = name.split("\\*");
				album.name = parts[0];
				album.entry = entry;
				album.chapters = parts.length > 1 ? Integer.parseInt(parts[1]) : 3;
				albums.add(album);
			}
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", this);
		server.start();
	}

	public static StandInSite start() throws IOException {
		return new StandInSite();
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Matcher m;
		try {
			if ((m = ENTRY.matcher(path)).matches()) {
				String[] entry = entry(m.group(1));
				StringBuilder page = new StringBuilder("<div class=\"jj2\"><div>" + entry[2] + "</div>");
				for (int id = 0; id < albums.size(); id++) {
					if (albums.get(id).entry == entry) {
						page.append("<div><a href=\"/Book/" + id + "_1.Htm\">" + albums.get(id).name + "</a></div>");
					}
				}
				html(ex, page.append("<div>").append(entry[2]).append("</div></div>"));
			} else if ((m = LISTING.matcher(path)).matches()) {
				String kind = m.group(1).equals("1") ? "ps" : "xs";
				StringBuilder page = new StringBuilder("<ul class=\"t2\">");
				for (String[] entry : entries) {
					if (entry[0].equals(kind)) {
						page.append("<li><a href=\"/Special/Msp_" + entry[1] + ".Htm\">" + entry[2] + "</a></li>");
					}
				}
				html(ex, page.append("</ul>"));
			} else if ((m = SEARCH.matcher(path)).matches()) {
				search(ex, m.group(1).toLowerCase());
			} else if ((m = ALBUM.matcher(path)).matches()) {
				album(ex, album(m.group(1)), Integer.parseInt(m.group(2)));
			} else if ((m = COVER.matcher(path)).matches()) {
				BufferedImage image = new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB);
				int rgb = Color.HSBtoRGB(Integer.parseInt(m.group(1)) * 0.07f, 0.6f, 0.8f);
				for (int x = 0; x < 60; x++) {
					for (int y = 0; y < 80; y++) {
						image.setRGB(x, y, rgb);
					}
				}
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				ImageIO.write(image, "png", png);
				send(ex, 200, "image/png", png.toByteArray());
			} else if ((m = EPISODE.matcher(path)).matches()) {
				Album album = album(m.group(1));
				int n = chapter(album, m.group(2));
				html(ex, new StringBuilder("<div class=\"tab6\"><div class=\"tab\"><table><tr><td><table><tr><td>"
						+ album.chapter(n) + "</td></tr><tr><td><a href=\"http://" + ex.getRequestHeaders().getFirst("Host")
						+ "/audio/" + m.group(1) + "/" + album.chapter(n) + ".mp3\">下载</a></td></tr></table></td></tr></table></div></div>"));
			} else if ((m = AUDIO.matcher(path)).matches()) {
				audio(ex, album(m.group(1)), m.group(2));
			} else {
				send(ex, 404, "text/plain", "not found".getBytes());
			}
		} catch (IllegalArgumentException e) {
			send(ex, 404, "text/plain", "not found".getBytes());
		}
	}

	/** Rows of albums whose album name, actor name or chapter name holds the GBK keyword. */
	private void search(HttpExchange ex, String kind) throws IOException {
		String query = ex.getRequestURI().getRawQuery();
		String keyword = URLDecoder.decode(query == null ? "" : query.replaceFirst("^keyword=", ""), "GBK");
		StringBuilder rows = new StringBuilder();
		for (int id = 0; id < albums.size(); id++) {
			Album album = albums.get(id);
			String found = null;
			if (kind.equals("special") && album.name.contains(keyword)) {
				found = album.name;
			} else if (kind.equals("singer") && album.entry[2].contains(keyword)) {
				found = album.name;
			}
			for (int n = 1; kind.equals("music") && found == null && n <= album.chapters; n++) {
				found = album.chapter(n).contains(keyword) ? album.chapter(n) : null;
			}
			if (found != null) {
				rows.append("<tr><td><a href=\"../Book/" + id + "_1.Htm\">" + found + "</a></td><td><a href=\"../Special/Msp_"
						+ album.entry[1] + ".Htm\">" + album.entry[2] + "</a></td></tr>");
			}
		}
		StringBuilder page = new StringBuilder("<div class=\"tab6\"><div class=\"tab\"><table><tr><td>搜索</td></tr></table>"
				+ "<table><tr><td>" + keyword + "</td></tr></table>");
		if (rows.length() > 0) {
			page.append("<table><tr><td>名称</td><td>演员</td></tr>").append(rows).append("</table>");
		}
		html(ex, page.append("</div></div>"));
	}

	private void album(HttpExchange ex, Album album, int page) throws IOException {
		int id = albums.indexOf(album);
		int pages = (album.chapters + PAGE - 1) / PAGE;
		if (page < 1 || page > pages) {
			throw new IllegalArgumentException();
		}
		StringBuilder html = new StringBuilder("<div class=\"lt2\"><div class=\"a\"><img src=\"../pic/" + id + ".png\"></div>"
				+ "<div class=\"b\">" + album.name + " " + album.entry[2] + " 共" + album.chapters + "集</div>"
				+ "<div class=\"c\">《" + album.name + "》，" + album.entry[2] + "。</div><div class=\"list4\"><ul>");
		for (int n = (page - 1) * PAGE + 1; n <= Math.min(album.chapters, page * PAGE); n++) {
			html.append("<li class=\"a1\">" + album.chapter(n) + "</li><li class=\"a2\"><a href=\"/Play/" + id + "_" + n
					+ ".Htm\">试听</a></li>");
		}
		html.append("</ul></div><div class=\"list5\"><select>");
		for (int p = 1; p <= pages; p++) {
			html.append("<option value=\"/Book/" + id + "_" + p + ".Htm\">" + p + "</option>");
		}
		html(ex, html.append("</select></div></div>"));
	}

	/** The chapter's audio: bytes of its own, whole or the one byte range asked for. */
	private void audio(HttpExchange ex, Album album, String name) throws IOException {
		int n = 0;
		for (int i = 1; i <= album.chapters; i++) {
			n = album.chapter(i).equals(name) ? i : n;
		}
		// The audio is not real MP3 data but 30000 plus 1000 times the chapter number of random
		// bytes (chapter 2 gives 32000). The random generator is seeded from the name's hash, so
		// each chapter returns the same bytes on every request. A name that matches no chapter
		// leaves n at 0, which chapter() rejects as a 404.
		byte[] data = new byte[30000 + 1000 * chapter(album, "" + n)];
		new Random(name.hashCode()).nextBytes(data);
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range == null) {
			send(ex, 200, "audio/mpeg", data);
			return;
		}
		String[] bounds = range.replaceFirst("^bytes=", "").split("-");
		int start = Integer.parseInt(bounds[0]);
		int end = bounds.length > 1 ? Math.min(Integer.parseInt(bounds[1]), data.length - 1) : data.length - 1;
		ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
		send(ex, 206, "audio/mpeg", Arrays.copyOfRange(data, start, end + 1));
	}

	private String[] entry(String number) {
		for (String[] entry : entries) {
			if (entry[1].equals(number)) {
				return entry;
			}
		}
		throw new IllegalArgumentException(number);
	}

	private Album album(String id) {
		int i = Integer.parseInt(id);
		if (i >= albums.size()) {
			throw new IllegalArgumentException(id);
		}
		return albums.get(i);
	}

	private int chapter(Album album, String n) {
		int i = Integer.parseInt(n);
		if (i < 1 || i > album.chapters) {
			throw new IllegalArgumentException(n);
		}
		return i;
	}

	private void html(HttpExchange ex, StringBuilder body) throws IOException {
		send(ex, 200, "text/html; charset=utf-8",
				("<html><head><meta charset=\"utf-8\"></head><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
	}

	private void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
