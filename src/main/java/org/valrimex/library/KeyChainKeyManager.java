/*
 * Serves one KeyChain alias as the TLS client identity: fromAlias fetches the chain and private
 * key once, and the handshake then asks chooseClientAlias for the alias and getCertificateChain
 * and getPrivateKey for what it names. Server-side methods return null, so it only works for
 * client authentication.
 */
package org.valrimex.library;

import android.content.Context;
import android.security.KeyChain;
import android.security.KeyChainException;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

// presents a certificate and key from the KeyChain as the TLS client certificate
public class KeyChainKeyManager implements X509KeyManager {

	private final String alias;
	private final X509Certificate[] chain;
	private final PrivateKey key;

	private KeyChainKeyManager(String alias, X509Certificate[] chain, PrivateKey key)
	{
		this.alias = alias;
		this.chain = chain;
		this.key = key;
	}

	/**
	 * Both KeyChain lookups may block and throw; a missing chain or key becomes a
	 * KeyChainException, so every built manager holds both.
	 */
	public static KeyChainKeyManager fromAlias(Context context, String alias) throws KeyChainException, InterruptedException
	{
		X509Certificate[] chain = KeyChain.getCertificateChain(context, alias);
		PrivateKey key = KeyChain.getPrivateKey(context, alias);

		if (chain == null || key == null)
			throw new KeyChainException("no certificate for " + alias);

		return new KeyChainKeyManager(alias, chain, key);
	}

	@Override
	public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
		return alias;
	}

	@Override
	public String[] getClientAliases(String keyType, Principal[] issuers) {
		return new String[] { alias };
	}

	@Override
	public X509Certificate[] getCertificateChain(String alias) {
		// Any alias other than the stored one gets null, as does the key below.
		return this.alias.equals(alias) ? chain : null;
	}

	@Override
	public PrivateKey getPrivateKey(String alias) {
		return this.alias.equals(alias) ? key : null;
	}

	@Override
	public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
		return null;
	}

	@Override
	public String[] getServerAliases(String keyType, Principal[] issuers) {
		return null;
	}
}
