/*
 * Tests HttpUtils and HTTPMultipartReader against real loopback servers under Robolectric. Before
 * each test, startServer runs a plain HTTP server serving a file, an empty body, three Basic-auth
 * realms, a multipart stream and a gzip echo, and stopServers stops it and any HTTPS server
 * afterwards. The HTTPS tests use a keytool-made key that keyStore also gives to ShadowKeyChain,
 * so HttpUtils can find it by alias.
 */
package org.valrimex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowKeyChain.class)
public class HttpUtilsTest {

	/**
	 * Used as keytool's store password, to load the store and to read its key, so all three must
	 * match.
	 */
	private static final char[] PASSWORD = "secret".toCharArray();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Context context = RuntimeEnvironment.getApplication();
	private HttpServer server;
	private HttpsServer https;
	private String url;

	/**
	 * The body length becomes Content-Length. For /empty a length of 0 makes the server send a
	 * chunked response with no data instead.
	 */
	private static void respond(HttpExchange exchange, byte[] body) throws IOException {
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system pick a free port, which is read back into url once the server has
		// started.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/file", exchange -> respond(exchange, "hello".getBytes()));
		server.createContext("/empty", exchange -> respond(exchange, new byte[0]));
		// a realm a path, so that no login is reused from another
		for (String realm : new String[] { "a", "b", "c" }) {
			server.createContext("/" + realm + "/", exchange -> respond(exchange, "hello".getBytes()))
					.setAuthenticator(new BasicAuthenticator(realm) {
						@Override
						public boolean checkCredentials(String user, String password) {
							// Only user "user" with password "pass" is accepted in every realm.
							return user.equals("user") && password.equals("pass");
						}
					});
		}
		// The first part has no Content-Length and ends before the next boundary, the second has
		// Content-Length 6, then the closing boundary follows.
		server.createContext("/multi", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "multipart/x-mixed-replace; boundary=frame");
			respond(exchange, ("--frame\r\nContent-Type: text/plain\r\n\r\none\r\ntwo\r\n"
					+ "--frame\r\nContent-Length: 6\r\n\r\nsecond\r\n--frame--\r\n").getBytes());
		});
		server.createContext("/echo", exchange -> {
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			GZIPOutputStream gzip = new GZIPOutputStream(zipped);
			// Gzips whatever was posted and marks it so, so the client must inflate the response
			// to read the text back.
			gzip.write(exchange.getRequestBody().readAllBytes());
			gzip.close();
			exchange.getResponseHeaders().add("Content-Encoding", "gzip");
			respond(exchange, zipped.toByteArray());
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServers() {
		server.stop(0);
		if (https != null)
			https.stop(0);
	}

	// a self-signed key under the alias "key", handed to the KeyChain stand-in too
	private KeyStore keyStore() throws Exception {
		File file = new File(folder.getRoot(), "key.p12");
		// waitFor makes the load below wait until keytool has written the file.
		new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "key",
				"-keyalg", "RSA", "-dname", "CN=client", "-storetype", "PKCS12", "-keystore", file.getPath(),
				"-storepass", "secret").inheritIO().start().waitFor();
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(new FileInputStream(file), PASSWORD);
		// Static fields, so every KeyChain lookup sees this store until the next keyStore call
		// replaces it.
		ShadowKeyChain.store = store;
		ShadowKeyChain.password = PASSWORD;
		return store;
	}

	// an https server with that key, trusting it as a client certificate; it answers with the client's name when it needs one
	private String startHttps(KeyStore store, final boolean needClientAuth) throws Exception {
		// One store serves as both the server's key and its trust anchor, so the self-signed
		// certificate under the same alias is also accepted from a client.
		KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
		keys.init(store, PASSWORD);
		TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX");
		trust.init(store);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl) {
			@Override
			public void configure(HttpsParameters parameters) {
				// With needClientAuth set, the handshake fails unless the client sends a
				// certificate that the trust store accepts.
				SSLParameters ssl = getSSLContext().getDefaultSSLParameters();
				ssl.setNeedClientAuth(needClientAuth);
				parameters.setSSLParameters(ssl);
			}
		});
		// With client auth the body is the peer principal's name, "CN=client" for the keytool key;
		// otherwise it is "secure".
		https.createContext("/", exchange -> respond(exchange, (needClientAuth
				? ((HttpsExchange) exchange).getSSLSession().getPeerPrincipal().getName() : "secure").getBytes()));
		https.start();
		return "https://127.0.0.1:" + https.getAddress().getPort() + "/";
	}

	private static String read(HttpURLConnection connection) throws IOException {
		// Reads through getResponse, which has to undo the gzip encoding of the /echo reply.
		return new String(HttpUtils.getResponse(connection).readAllBytes());
	}

	@Test
	public void downloadSavesTheBodyAndNothingOnError() {
		String dest = folder.getRoot() + "/file";
		assertTrue(HttpUtils.downloadFile(context, url + "/file", dest));
		assertEquals("hello", StringClass.fileToString(dest));

		for (String name : new String[] { "missing", "empty" }) {
			String failed = folder.getRoot() + "/" + name;
			assertFalse(HttpUtils.downloadFile(context, url + "/" + name, failed));
			assertFalse(new File(failed).exists());
			assertFalse(new File(failed + ".tmp").exists());
		}
	}

	@Test
	public void downloadLogsInWithTheGivenOrTheUrlsLogin() throws IOException {
		String dest = folder.getRoot() + "/login";
		// The login is given as "user:password" for realm a.
		assertTrue(HttpUtils.downloadFile(context, url + "/a/file", dest, "user:pass", false, null));
		assertEquals("hello", StringClass.fileToString(dest));
		// the login goes to no other host
		assertEquals(401, HttpUtils.openConnection(context, url.replace("127.0.0.1", "localhost") + "/c/file", false, null)
				.getResponseCode());
		// Here the login comes from the userinfo in the URL, against realm b.
		assertTrue(HttpUtils.downloadFile(context, url.replace("//", "//user:pass@") + "/b/file", dest));
		// A wrong password for realm c must make the download fail.
		assertFalse(HttpUtils.downloadFile(context, url + "/c/file", dest, "user:wrong", false, null));
	}

	@Test
	public void multipartDownloadSavesTheFirstPart() throws IOException {
		String dest = folder.getRoot() + "/multi";
		assertTrue(HttpUtils.downloadFile(context, url + "/multi", dest));
		// The first part has no length, so its body runs up to the boundary, minus the CRLF before
		// it.
		assertEquals("one\r\ntwo", StringClass.fileToString(dest));

		HTTPMultipartReader reader = new HTTPMultipartReader(HttpUtils.openConnection(context, url + "/multi", false, null));
		assertEquals("one\r\ntwo", new String(reader.readPacket()));
		// The second part is read by its Content-Length of 6.
		assertEquals("second", new String(reader.readPacket()));
	}

	@Test
	public void postedDataReachesTheServerAndGzipReadsBackPlain() throws IOException {
		HttpURLConnection connection = HttpUtils.openConnection(context, url + "/echo", false, null);
		// The echo server gzips the posted bytes, so "posted" comes back only if both the post and
		// the decoding work.
		HttpUtils.postData(connection, "posted".getBytes());
		assertEquals("posted", read(connection));
	}

	@Test
	public void httpsTrustsASelfSignedServerOnlyWhenInsecure() throws Exception {
		final String secure = startHttps(keyStore(), false);
		// The third argument true accepts the self-signed server certificate.
		assertEquals("secure", read(HttpUtils.openConnection(context, secure, true, null)));
		// With checking on, the certificate isn't trusted and the handshake fails once the stream
		// is read.
		assertThrows(SSLHandshakeException.class, () -> HttpUtils.openConnection(context, secure, false, null).getInputStream());
	}

	@Test
	public void httpsPresentsTheAliasCertificateToTheServer() throws Exception {
		String secure = startHttps(keyStore(), true);
		// The alias "key" makes HttpUtils present the keytool certificate, whose subject the
		// server sends back.
		assertEquals("CN=client", read(HttpUtils.openConnection(context, secure, true, "key")));
	}

	@Test
	public void verifyCertMatchesTheKeyToTheCertificate() throws Exception {
		KeyStore store = keyStore();
		// "other" pairs a fresh private key with the chain of "key", so its key doesn't match the
		// certificate's public key.
		store.setKeyEntry("other", KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate(), PASSWORD,
				store.getCertificateChain("key"));
		assertTrue(HttpUtils.verifyCert(context, "key"));
		assertFalse(HttpUtils.verifyCert(context, "other"));
		// An alias that the store doesn't hold has neither chain nor key.
		assertFalse(HttpUtils.verifyCert(context, "missing"));
	}
}
