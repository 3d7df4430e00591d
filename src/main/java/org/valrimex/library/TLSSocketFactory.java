/*
 * An SSLSocketFactory built from an SSLContext that is initialised with the given key and trust
 * managers. Every socket it returns passes through enableTLS, which enables all supported
 * protocols whose names start with "TLS". The cipher-suite queries and all five createSocket forms
 * delegate to the inner factory unchanged.
 */
package org.valrimex.library;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class TLSSocketFactory extends SSLSocketFactory {

	private final SSLSocketFactory factory;

	public TLSSocketFactory(KeyManager[] keys, TrustManager[] trust, SecureRandom random) throws GeneralSecurityException
	{
		// context.init treats null managers or a null random as the platform defaults.
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys, trust, random);
		factory = context.getSocketFactory();
	}

	// enable every TLS version the socket supports, old Android versions leave TLS 1.1 and 1.2 off
	private static Socket enableTLS(Socket socket)
	{
		// A socket that isn't an SSLSocket is returned as it is.
		if (socket instanceof SSLSocket)
		{
			List<String> protocols = new ArrayList<String>();

			for (String protocol : ((SSLSocket) socket).getSupportedProtocols())
			{
				// Keeps names such as TLSv1, TLSv1.1 and TLSv1.2 and drops SSLv3. The list
				// replaces the enabled set, so supported versions that were off by default are
				// turned on.
				if (protocol.startsWith("TLS"))
					protocols.add(protocol);
			}

			((SSLSocket) socket).setEnabledProtocols(protocols.toArray(new String[0]));
		}

		return socket;
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return factory.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return factory.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		// This form layers TLS over an already connected socket; autoClose decides whether closing
		// the TLS socket also closes that socket.
		return enableTLS(factory.createSocket(s, host, port, autoClose));
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return enableTLS(factory.createSocket(host, port));
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return enableTLS(factory.createSocket(host, port, localHost, localPort));
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return enableTLS(factory.createSocket(host, port));
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return enableTLS(factory.createSocket(address, port, localAddress, localPort));
	}
}
