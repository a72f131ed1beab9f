// The backend stand-in of this project: a small working replacement for the app's server.
// It listens for HTTP and HTTPS on 127.0.0.1 and answers the app's own calls from the seed data
// under stubs/backend/seed and from what the calls have changed since it started.
package backend;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Starts the stand-in once per JVM. Ports come from the system properties backend.http.port and
 * backend.https.port (80 and 443 by default), the TLS key store from backend.keystore
 * (target/backend.p12, password "changeit"), the seed folder from backend.seed.
 */
public final class Backend {

	/** Every host the app's code names; the certificate covers all of them. */
	static final String[] HOSTS = {
			"api.example", "api.app.example", "api.community.example", "api.portal.example",
			"api.server.example", "api.service.example", "api.userservice.example",
			"api.forum.example", "api.healthapp.example", "api.shop.example", "app.example",
			"chat.example", "host.example", "img.example", "mall.example", "mh.example",
			"mh.app.example", "mh.appserver.example", "notify.example", "profile.example",
			"records.example", "server.example", "shop.example", "update.example",
			"update.service.example", "uploads.example", "api.weixin.example" };

	static final String PASSWORD = "changeit";

	private static Backend running;

	private final Store store;
	private final HttpServer http;
	private final HttpsServer https;
	private final ExecutorService pool;

	private Backend() throws Exception {
		store = Store.load();
		Router router = new Router(store);
		for (Area area : areas(store)) {
			area.register(router);
		}
		pool = Executors.newCachedThreadPool(runnable -> {
			Thread thread = new Thread(runnable, "backend");
			thread.setDaemon(true);
			return thread;
		});
		InetAddress loopback = InetAddress.getByName(System.getProperty("backend.address", "127.0.0.1"));
		http = HttpServer.create(new InetSocketAddress(loopback, Integer.getInteger("backend.http.port", 80)), 50);
		http.createContext("/", router);
		http.setExecutor(pool);
		https = HttpsServer.create(new InetSocketAddress(loopback, Integer.getInteger("backend.https.port", 443)), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		https.createContext("/", router);
		https.setExecutor(pool);
		http.start();
		https.start();
	}

	/** The areas of the API; a new area is one more line here. */
	static List<Area> areas(Store store) {
		List<Area> areas = new ArrayList<Area>();
		areas.add(new Account(store));
		areas.add(new Community(store));
		areas.add(new Consult(store));
		areas.add(new Notices(store));
		areas.add(new Messages(store));
		areas.add(new Mall(store));
		areas.add(new Orders(store));
		areas.add(new AppService(store));
		areas.add(new Social(store));
		areas.add(new Secret(store));
		areas.add(new ChatRoom(store));
		areas.add(new Home(store));
		areas.add(new Images());
		return areas;
	}

	public static synchronized Backend start() {
		if (running == null) {
			try {
				running = new Backend();
			} catch (Exception e) {
				throw new IllegalStateException("backend: cannot start: " + e, e);
			}
		}
		return running;
	}

	public void stop() {
		synchronized (Backend.class) {
			http.stop(0);
			https.stop(0);
			pool.shutdownNow();
			if (running == this) {
				running = null;
			}
		}
	}

	/** What the stand-in holds now (for a test that checks what the app sent). */
	public Store store() {
		return store;
	}

	public int httpPort() {
		return http.getAddress().getPort();
	}

	public int httpsPort() {
		return https.getAddress().getPort();
	}

	public static void main(String[] args) throws Exception {
		Backend backend = start();
		System.err.println("backend: listening on 127.0.0.1 http " + backend.httpPort() + ", https "
				+ backend.httpsPort());
		Thread.currentThread().join();
	}

	private static SSLContext sslContext() throws Exception {
		File keyStoreFile = new File(System.getProperty("backend.keystore", "target/backend.p12"));
		if (!keyStoreFile.isFile()) {
			makeKeyStores(keyStoreFile);
		}
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStoreFile)) {
			keyStore.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, PASSWORD.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	/**
	 * Makes the key store with keytool, and beside it backend-trust.p12 holding only the
	 * certificate, for the app's side (javax.net.ssl.trustStore).
	 */
	private static void makeKeyStores(File keyStoreFile) throws Exception {
		File dir = keyStoreFile.getAbsoluteFile().getParentFile();
		dir.mkdirs();
		StringBuilder san = new StringBuilder("SAN=dns:localhost,ip:127.0.0.1");
		for (String host : HOSTS) {
			san.append(",dns:").append(host);
		}
		String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
		String path = keyStoreFile.getAbsolutePath();
		File cert = new File(dir, "backend.crt");
		keytool(keytool, "-genkeypair", "-alias", "backend", "-keyalg", "RSA", "-keysize", "2048",
				"-validity", "3650", "-dname", "CN=api.example", "-ext", san.toString(),
				"-storetype", "PKCS12", "-keystore", path, "-storepass", PASSWORD, "-keypass", PASSWORD);
		keytool(keytool, "-exportcert", "-rfc", "-alias", "backend", "-file", cert.getPath(),
				"-storetype", "PKCS12", "-keystore", path, "-storepass", PASSWORD);
		File trust = new File(dir, "backend-trust.p12");
		trust.delete();
		keytool(keytool, "-importcert", "-noprompt", "-alias", "backend", "-file", cert.getPath(),
				"-storetype", "PKCS12", "-keystore", trust.getPath(), "-storepass", PASSWORD);
		cert.delete();
	}

	private static void keytool(String... command) throws Exception {
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), "UTF-8");
		if (process.waitFor() != 0) {
			throw new IllegalStateException("keytool failed: " + output);
		}
	}
}
