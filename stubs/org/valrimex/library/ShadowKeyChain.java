/*
 * Answers KeyChain lookups from a test's KeyStore and ignores the context; the real KeyChain
 * refuses calls on the main thread.
 */
package org.valrimex.library;

import android.content.Context;
import android.security.KeyChain;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;

// Stand-in for android.security.KeyChain, the device's system key store, which Robolectric doesn't emulate:
// a shadow that answers from the KeyStore a test hands it, null for an alias it doesn't hold.
@Implements(KeyChain.class)
public class ShadowKeyChain {

	public static KeyStore store;
	public static char[] password;

	@Implementation
	protected static PrivateKey getPrivateKey(Context context, String alias) throws Exception {
		return (PrivateKey) store.getKey(alias, password);
	}

	@Implementation
	protected static X509Certificate[] getCertificateChain(Context context, String alias) throws Exception {
		Certificate[] chain = store.getCertificateChain(alias);
		return chain == null ? null : Arrays.copyOf(chain, chain.length, X509Certificate[].class);
	}
}
