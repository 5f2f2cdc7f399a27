package com.branerix.dmp.common.oauth.client;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class encapsulates a concatenation (conjunction) of the
 * {@link X509TrustManager} implementations provided. That is, we will delegate
 * trust validation checks to implementations provided such that all candidates
 * <em>must</em> validate successfully in order to conclude a validation of
 * trust. <em>This is not the normal semantics of a Trust Manager</em> and should
 * likewise be used with caution.
 * <p>Note:  The {@link #DelegatingX509TrustManager()} constructor delegates to the
 * default trust managers of the platform.</p>
 */
public class DelegatingX509TrustManager implements X509TrustManager {
	
	/** Private logger. */
	private Logger log = LoggerFactory.getLogger(getClass());  // purposely not static since depends on sub-class
	
	/**
	 * The list of {@link X509TrustManager}s that we delegate our requests
	 * to.
	 */
	private List<X509TrustManager> delegates = new ArrayList<>();

	
	/**
	 * No-arg constructor.  Ensures that at least one {@link X509TrustManager} is available.  The default/standard
	 * {@link X509TrustManager} will be the only obvious implementation present that would appear here.
	 */
	public DelegatingX509TrustManager() {
		// Pull together the default trust managers if available
		String defaultTrustManagerAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
		try {
			TrustManagerFactory defaultTrustManagerFactory = TrustManagerFactory.getInstance(defaultTrustManagerAlgorithm);
			// A null KeyStore instructs the trust manager factory to use the default trusted KeyStore
			defaultTrustManagerFactory.init((KeyStore) null);
			for (TrustManager trustManager : defaultTrustManagerFactory.getTrustManagers()) {
				if (trustManager instanceof X509TrustManager) {
					delegates.add((X509TrustManager) trustManager);
				}
			}
		} catch (NoSuchAlgorithmException | KeyStoreException e) {
			// this is an "environmental" issue that cannot be fixed by a library customer
			throw new IllegalStateException("Unable to create default trust manager", e);
		}
		log.debug("Delegating to trust managers: {}", delegates);
		// Without this check an empty delegate list would make every chain pass, since the loops
		// would check nothing.
		if (delegates.isEmpty()) {
			throw new IllegalStateException("TrustManagerFactory for the default algorithm failed to provide a X509TrustManager");
		}
	}
	
	/**
	 * Constructor.
	 * 
	 * @param delegates are the candidates for customization (or including
	 *                  extra).
	 * @throws IllegalArgumentException if
	 *          no valid delegates are provided
	 */
	public DelegatingX509TrustManager(List<X509TrustManager> delegates) {
		if (delegates != null) {
			for (X509TrustManager tm : delegates) {  // build a defensive copy
				// Null entries are skipped; a list of only nulls is rejected as empty.
				if (tm != null) {
					this.delegates.add(tm);
				}
			}
		}
		// This logs the argument list, which may include nulls, rather than the filtered copy.
		log.debug("Delegating to trust managers: {}", delegates);
		if (this.delegates.isEmpty()) {
			throw new IllegalArgumentException("At least one X509TrustManager must be provided");
		}
	}

	/**
	 * Constructor.
	 * 
	 * @param delegate
	 *          is {@code non-null}, and is one of
	 *          the candidates for customization (or including extra).
	 */
	public DelegatingX509TrustManager(X509TrustManager delegate) {
		// A null delegate leads to the IllegalArgumentException from the list constructor.
		this(Collections.singletonList(delegate));
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		log.debug("checkClientTrusted authType={} chain={}", authType, pretty(chain));  // provide diagnostics
		try {
			// The first delegate that rejects the chain stops the loop, so all delegates must
			// accept it.
			for (X509TrustManager tm : delegates) {  // let unchecked exceptions fly
				tm.checkClientTrusted(chain, authType);  // all will be checked
			}
			return;
		} catch (CertificateException e) {
			throw new CertificateException("Unable to verify trust for "
										   + "client certificate chain "
												+ pretty(chain), e);
		}
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		log.debug("checkServerTrusted authType={} chain={}", authType, pretty(chain));  // provide diagnostics
		try {
			for (X509TrustManager tm : delegates) {  // let unchecked exceptions fly
				tm.checkServerTrusted(chain, authType);
			}
			return;
		} catch (CertificateException e) {
			throw new CertificateException("Unable to verify trust for "
										   + "server certificate chain "
												+ pretty(chain), e);
		}
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		List<X509Certificate> issuers = new ArrayList<>();
		for (X509TrustManager tm : delegates) {
			// Issuers from all delegates are concatenated; duplicates are not removed.
			issuers.addAll(Arrays.asList(tm.getAcceptedIssuers()));
		}
		return issuers.toArray(new X509Certificate[issuers.size()]);
	}

	/**
	 * Pretty print the certs (by their subjects) in the given {@code chain}
	 * for diagnostics.
	 * 
	 * @param chain is {@code non-null}
	 * 
	 * @return our pretty print of the chain's contents (the subjects of the
	 *         certs)
	 */
	private List<String> pretty(X509Certificate[] chain) {
		return Arrays.asList(chain)
			.stream()
			.map(x -> x.getSubjectDN())
			.map(p -> p.getName())
			.collect(Collectors.toList());
	}

}
