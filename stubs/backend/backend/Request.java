// The backend stand-in of this project: one request as the handlers see it (query, form and
// multipart parameters, uploaded files, cookies), plus the cookies to set in the answer.
package backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The app posts with loopj RequestParams: application/x-www-form-urlencoded without a file,
 * multipart/form-data with one. Both end up in the same parameter map; files are kept as Parts.
 */
public final class Request {

	/** One uploaded file of a multipart body. */
	public static final class Part {
		public final String name;
		public final String fileName;
		public final String contentType;
		public final byte[] data;

		Part(String name, String fileName, String contentType, byte[] data) {
			this.name = name;
			this.fileName = fileName;
			this.contentType = contentType;
			this.data = data;
		}
	}

	private final String method;
	private final String host;
	private final String path;
	private final Map<String, String> query = new LinkedHashMap<String, String>();
	private final Map<String, String> form = new LinkedHashMap<String, String>();
	private final Map<String, Part> files = new LinkedHashMap<String, Part>();
	private final Map<String, String> cookies = new LinkedHashMap<String, String>();
	private final Map<String, String> headers = new LinkedHashMap<String, String>();
	private final List<String> responseCookies = new ArrayList<String>();

	Request(HttpExchange exchange) throws IOException {
		method = exchange.getRequestMethod();
		path = exchange.getRequestURI().getPath();
		for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
			headers.put(header.getKey().toLowerCase(Locale.ROOT), String.join(", ", header.getValue()));
		}
		String hostHeader = header("host");
		int colon = hostHeader.indexOf(':');
		host = (colon < 0 ? hostHeader : hostHeader.substring(0, colon)).toLowerCase(Locale.ROOT);
		parseUrlEncoded(exchange.getRequestURI().getRawQuery(), query);
		List<String> cookieHeaders = exchange.getRequestHeaders().get("Cookie");
		if (cookieHeaders != null) {
			for (String line : cookieHeaders) {
				for (String pair : line.split(";")) {
					int eq = pair.indexOf('=');
					if (eq > 0) {
						cookies.put(pair.substring(0, eq).trim(), unquote(pair.substring(eq + 1).trim()));
					}
				}
			}
		}
		byte[] body;
		try (InputStream in = exchange.getRequestBody()) {
			body = in.readAllBytes();
		}
		String type = header("content-type").toLowerCase(Locale.ROOT);
		if (type.startsWith("multipart/form-data")) {
			parseMultipart(body, boundary(header("content-type")));
		} else if (body.length > 0 && (type.isEmpty() || type.startsWith("application/x-www-form-urlencoded"))) {
			parseUrlEncoded(new String(body, StandardCharsets.UTF_8), form);
		}
	}

	public String method() {
		return method;
	}

	/** The host the app named, lower case, without the port. */
	public String host() {
		return host;
	}

	public String path() {
		return path;
	}

	public String header(String name) {
		String value = headers.get(name.toLowerCase(Locale.ROOT));
		return value == null ? "" : value;
	}

	/** A query, form or multipart parameter (in that order), or null. */
	public String param(String name) {
		if (query.containsKey(name)) {
			return query.get(name);
		}
		return form.get(name);
	}

	public String param(String name, String fallback) {
		String value = param(name);
		return value == null ? fallback : value;
	}

	/** The parameter as an int, or fallback when missing or not a number. */
	public int intParam(String name, int fallback) {
		String value = param(name);
		if (value == null) {
			return fallback;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	public Map<String, String> params() {
		Map<String, String> all = new LinkedHashMap<String, String>(form);
		all.putAll(query);
		return all;
	}

	public Part file(String name) {
		return files.get(name);
	}

	public Map<String, Part> files() {
		return Collections.unmodifiableMap(files);
	}

	public Map<String, String> cookies() {
		return Collections.unmodifiableMap(cookies);
	}

	/** Adds a Set-Cookie header (path /) to the answer. */
	public void setCookie(String name, String value) {
		responseCookies.add(name + "=" + value + "; Path=/");
	}

	List<String> responseCookies() {
		return responseCookies;
	}

	private static void parseUrlEncoded(String text, Map<String, String> into) {
		if (text == null || text.isEmpty()) {
			return;
		}
		for (String pair : text.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(decode(key), decode(value));
		}
	}

	private static String decode(String text) {
		try {
			return URLDecoder.decode(text, "UTF-8");
		} catch (Exception e) {
			return text;
		}
	}

	private static String unquote(String value) {
		if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
			return value.substring(1, value.length() - 1);
		}
		return value;
	}

	private static String boundary(String contentType) {
		for (String piece : contentType.split(";")) {
			piece = piece.trim();
			if (piece.toLowerCase(Locale.ROOT).startsWith("boundary=")) {
				return unquote(piece.substring("boundary=".length()));
			}
		}
		return "";
	}

	private void parseMultipart(byte[] body, String boundary) {
		if (boundary.isEmpty()) {
			return;
		}
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int start = indexOf(body, delimiter, 0);
		while (start >= 0) {
			int partStart = start + delimiter.length;
			if (partStart + 1 < body.length && body[partStart] == '-' && body[partStart + 1] == '-') {
				return;
			}
			partStart = skipLineBreak(body, partStart);
			int next = indexOf(body, delimiter, partStart);
			if (next < 0) {
				return;
			}
			int partEnd = next;
			if (partEnd >= 2 && body[partEnd - 2] == '\r' && body[partEnd - 1] == '\n') {
				partEnd -= 2;
			} else if (partEnd >= 1 && body[partEnd - 1] == '\n') {
				partEnd -= 1;
			}
			readPart(body, partStart, partEnd);
			start = next;
		}
	}

	private void readPart(byte[] body, int from, int to) {
		byte[] separator = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int headerEnd = indexOf(body, separator, from);
		if (headerEnd < 0 || headerEnd > to) {
			return;
		}
		String head = new String(body, from, headerEnd - from, StandardCharsets.UTF_8);
		String name = null;
		String fileName = null;
		String type = "application/octet-stream";
		for (String line : head.split("\r\n")) {
			String lower = line.toLowerCase(Locale.ROOT);
			if (lower.startsWith("content-disposition:")) {
				name = attribute(line, "name");
				fileName = attribute(line, "filename");
			} else if (lower.startsWith("content-type:")) {
				type = line.substring("content-type:".length()).trim();
			}
		}
		if (name == null) {
			return;
		}
		int dataStart = headerEnd + separator.length;
		byte[] data = new byte[Math.max(0, to - dataStart)];
		System.arraycopy(body, dataStart, data, 0, data.length);
		if (fileName != null) {
			files.put(name, new Part(name, fileName, type, data));
		} else {
			form.put(name, new String(data, StandardCharsets.UTF_8));
		}
	}

	private static String attribute(String line, String key) {
		for (String piece : line.split(";")) {
			piece = piece.trim();
			if (piece.startsWith(key + "=")) {
				return unquote(piece.substring(key.length() + 1));
			}
		}
		return null;
	}

	private static int skipLineBreak(byte[] body, int at) {
		if (at < body.length && body[at] == '\r') {
			at++;
		}
		if (at < body.length && body[at] == '\n') {
			at++;
		}
		return at;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
