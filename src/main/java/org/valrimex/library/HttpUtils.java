/*
 * Opens and configures HttpURLConnection objects and downloads a URL to a file. openConnection
 * sets timeouts and, for https URLs, installs a TLSSocketFactory with an optional KeyChain client
 * key. postData and getResponse then write a request body and read a possibly gzipped reply on
 * that connection. downloadFile builds on openConnection, adds login and Referer data, and writes
 * the body to a ".tmp" file that replaces the target only on success.
 */
package org.valrimex.library;

import android.content.Context;
import android.net.Uri;
import android.security.KeyChain;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.net.URL;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLSession;
import javax.net.ssl.X509TrustManager;

public class HttpUtils {


	/**
	 * Milliseconds; these are public and mutable, and every openConnection call reads their
	 * current values.
	 */
	public static int CONNECT_TIMEOUT = 30 * 1000, READ_TIMEOUT = 30 * 1000;

	/**
	 * Signs a fixed test string with the alias's private key and verifies it with the first chain
	 * certificate's public key, so true means key and leaf certificate belong together; a missing
	 * alias, empty chain or any exception yields false.
	 */
	public static boolean verifyCert(Context context, String certname)
	{
		try
		{
			PrivateKey key = KeyChain.getPrivateKey(context, certname);
			X509Certificate[] chain = KeyChain.getCertificateChain(context, certname);
			byte[] test = "foobar".getBytes("ASCII");
			Signature sign = Signature.getInstance("SHA1withRSA");
			sign.initSign(key);
			sign.update(test);
			byte[] signed = sign.sign();
			sign.initVerify(chain[0].getPublicKey());
			sign.update(test);
			return sign.verify(signed);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * The connection is created but not yet connected, so callers can still set headers, an
	 * authenticator or a body; a failure while setting up TLS is only logged, and the connection
	 * keeps its default socket factory.
	 */
	public static HttpURLConnection openConnection(Context context, String url, boolean insecure, String certificate_alias) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setReadTimeout(READ_TIMEOUT);
		connection.setConnectTimeout(CONNECT_TIMEOUT);

		try {
			if (new URL(url).getProtocol().toLowerCase().equals("https"))
			{
				X509TrustManager[] trust = null;

				if (insecure)
				{
					((HttpsURLConnection) connection).setHostnameVerifier(new HostnameVerifier() {
						@Override
						public boolean verify(String hostname, SSLSession session) {
							return true;
						}
					});

					trust = new X509TrustManager[]{
							new X509TrustManager() {
								public X509Certificate[] getAcceptedIssuers() {
									return new X509Certificate[0];
								}

								@Override
								public void checkServerTrusted(X509Certificate[] certs, String authType)
										throws CertificateException {
								}

								@Override
								public void checkClientTrusted(X509Certificate[] certs, String authType)
										throws CertificateException {
								}
							}
					};
				}

				KeyManager[] keys = null;

				if (certificate_alias != null && context != null)
				{
					keys = new KeyManager[] { KeyChainKeyManager.fromAlias(context, certificate_alias) };
				}

				TLSSocketFactory sf = new TLSSocketFactory(keys, trust, new SecureRandom());

				((HttpsURLConnection)connection).setSSLSocketFactory(sf);
			}
		} catch (Exception e) {
			LogClass.d(HttpUtils.class, null, e);
		}

		return connection;
	}

	/**
	 * setDoOutput has to precede getOutputStream; call this before getResponse.
	 */
	public static void postData(HttpURLConnection connection, byte[] data) throws IOException
	{
		connection.setDoOutput(true);
		OutputStream out = connection.getOutputStream();
		out.write(data);
		out.flush();
		out.close();
	}

	public static InputStream getResponse(HttpURLConnection connection) throws IOException
	{
		InputStream in = connection.getInputStream();
		String encoding = connection.getContentEncoding();

		// Unwrapped only when Content-Encoding is "gzip" in any letter case; other values or no
		// header return the raw stream.
		if (encoding != null && encoding.equalsIgnoreCase("gzip"))
			in = new GZIPInputStream(in);

		return in;
	}
	
	public static boolean downloadFile(Context context, String url, String destFilePath)
	{
		return downloadFile(context, url, destFilePath, null, false, null);
	}

	/**
	 * Returns true only when the body was fully copied into a non-empty file. An existing target
	 * is replaced only after that; a read error or an empty body deletes the temporary file
	 * instead.
	 */
	public static boolean downloadFile(Context context, String url, String destFilePath, String userpass, boolean insecure, String certificate_alias)
	{
		boolean result = true;
		InputStream in = null;
		FileOutputStream out = null;
		String destFilePath_tmp = destFilePath + ".tmp";

		try {

			HttpURLConnection connection = openConnection(context, url, insecure, certificate_alias);

			// extract login from the url
			String username = null, password = null;

			// Any exception here, such as from a malformed URL, is swallowed, so the download goes
			// on without Referer or login.
			try {
				Uri uri = Uri.parse(url);

				// Keeps only scheme, user info, host and port; a port of -1 is left out.
				URI baseUrl = new URI(uri.getScheme(), uri.getUserInfo(), uri.getHost(), uri.getPort(), null, null, null);

				// fall back to the login encoded in the url
				if (userpass == null)
					userpass = uri.getUserInfo();

				if (userpass != null) {
					username = userpass;
					try {
						// Limit 2 keeps later colons in the password: "u:a:b" gives username "u"
						// and password "a:b". With no colon the whole string is the username, and
						// the null password is later sent as empty.
						String[] temp = userpass.split(":", 2);
						if (temp.length > 1) {
							username = temp[0];
							password = temp[1];
						}
					} catch (Exception e) {
						username = userpass;
					}
				}

				connection.setRequestProperty("Referer", baseUrl.toString() + "/");
			}
			catch (Exception e)
			{}

			// Set process-wide, replacing any earlier default, and before the first read so it is
			// in place when the server asks.
			if (username != null && username.length() > 0) {
				
				final String finalUsername = username;
				final String finalPassword = password;
				final String finalHost = connection.getURL().getHost();
				
				Authenticator.setDefault(new Authenticator() {					
					
					final static int MAX_BAD_AUTH = 3;
					
					int counter = 0;
					
					@Override
					protected PasswordAuthentication getPasswordAuthentication() {
						if (!finalHost.equalsIgnoreCase(getRequestingHost()))
							return null;

						counter++;
						
						// counter belongs to this instance and never resets: the first two
						// requests from the matching host get the credentials, the third and later
						// get null, which ends retries after a rejected login.
						if (counter >= MAX_BAD_AUTH)
							return null;
						
						return new PasswordAuthentication(finalUsername,
								finalPassword != null ? finalPassword.toCharArray() : new char[0]);
					}
				});
			}

			// check if multipart?
			if (connection != null && HTTPMultipartReader.isMultipart(connection))
			{
				// Only the packet from the first readPacket call is written.
				HTTPMultipartReader mp = new HTTPMultipartReader(connection);
				byte[] packet = mp.readPacket();
				
				out = new FileOutputStream(destFilePath_tmp);
				out.write(packet);
				out.flush();
				out.close();
			}
			else
			{
				if (connection != null)
					in = connection.getInputStream();

				if (in == null)
					in = connection.getInputStream();

				if (in == null)
					return false;

				out = new FileOutputStream(destFilePath_tmp);
				// A read error sets result to false, still closes both streams, and leaves the
				// partial file to be deleted below.
				try
				{
					byte[] buf = new byte[4096];
					int len;
					while ((len = in.read(buf)) != -1) {
						out.write(buf, 0, len);
					}

				}
				catch (IOException e)
				{
					e.printStackTrace();
					result = false;
				}
				finally {
					in.close();
					out.flush();
					out.close();
				}
			}

		} catch (Exception e) {
			// Exceptions while connecting or writing, e.g. from getInputStream on an HTTP error
			// status, close what was opened and return false without the size check below.
			e.printStackTrace();
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (IOException e1) {}
			return false;
		} 
		
		try {

			// check if exists and has size > 0
			File source = new File(destFilePath_tmp);

			// File.length is also 0 for a missing file, so both cases fail here.
			if (!result || source.length() <= 0) {
				source.delete();
				result = false;
			} else {
				source.renameTo(new File(destFilePath));
			}

		} catch (Exception e2) {
			e2.printStackTrace();
		}

		return result;
	}
}
