// The backend stand-in of this project: the router that hands each request to the area that
// registered its path.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Routes by the path after the host ("/invitaion/get_square_ios"), whatever host the app named.
 * Where two hosts use one path for different things, register(host, path, handler) wins for that
 * host. A whole host can be given to one raw handler (the image host). Handlers run one at a time,
 * under the store's lock, so they may read and change the store freely.
 */
public final class Router implements HttpHandler {

	/** Answers one request with a JSON string (see Json for the usual {ret, msg, result}). */
	public interface Handler {
		String handle(Request request) throws Exception;
	}

	/** Answers one request with bytes of a fixed content type. */
	public interface RawHandler {
		byte[] handle(Request request) throws Exception;
	}

	private final Object lock;
	private final Map<String, Handler> routes = new HashMap<String, Handler>();
	private final Map<String, RawHandler> hosts = new HashMap<String, RawHandler>();
	private final Map<String, String> hostTypes = new HashMap<String, String>();

	Router(Object lock) {
		this.lock = lock;
	}

	public void register(String path, Handler handler) {
		if (routes.put(path, handler) != null) {
			throw new IllegalStateException("backend: path registered twice: " + path);
		}
	}

	public void register(String host, String path, Handler handler) {
		register(host + path, handler);
	}

	/**
	 * A path answered with bytes of a fixed content type (a web page the app shows), on any host.
	 * It is kept with the whole hosts: a path starts with "/", a host name never does.
	 */
	public void registerPage(String path, String contentType, RawHandler handler) {
		registerHost(path, contentType, handler);
	}

	public void registerHost(String host, String contentType, RawHandler handler) {
		hosts.put(host, handler);
		hostTypes.put(host, contentType);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			Request request = new Request(exchange);
			String host = request.host();
			Handler handler = routes.get(host + request.path());
			if (handler == null && hosts.containsKey(request.path())) {
				host = request.path();
			}
			if (handler == null && hosts.containsKey(host)) {
				byte[] body;
				synchronized (lock) {
					body = hosts.get(host).handle(request);
				}
				send(exchange, request, 200, hostTypes.get(host), body);
				return;
			}
			if (handler == null) {
				handler = routes.get(request.path());
			}
			if (handler == null) {
				System.err.println("backend: no route for " + request.method() + " " + host + request.path());
				send(exchange, request, 404, Json.TYPE, Json.ret(-1, "no route").getBytes(StandardCharsets.UTF_8));
				return;
			}
			String json;
			synchronized (lock) {
				json = handler.handle(request);
			}
			if (Boolean.getBoolean("backend.log")) {
				System.err.println("backend: " + request.method() + " " + (exchange instanceof HttpsExchange ? "https://" : "http://")
						+ host + request.path() + " -> " + json);
			}
			send(exchange, request, 200, Json.TYPE, json.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			System.err.println("backend: failed on " + exchange.getRequestURI() + ": " + e);
			e.printStackTrace();
			send(exchange, null, 500, Json.TYPE, Json.ret(-1, "server error").getBytes(StandardCharsets.UTF_8));
		} finally {
			exchange.close();
		}
	}

	private static void send(HttpExchange exchange, Request request, int status, String type, byte[] body)
			throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		if (request != null) {
			for (String cookie : request.responseCookies()) {
				exchange.getResponseHeaders().add("Set-Cookie", cookie);
			}
		}
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
