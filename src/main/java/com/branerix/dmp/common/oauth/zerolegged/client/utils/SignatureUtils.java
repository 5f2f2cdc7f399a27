package com.branerix.dmp.common.oauth.zerolegged.client.utils;

import com.branerix.dmp.common.oauth.client.OAuthClientPropertyConfiguration;
import com.branerix.idl.shaded.javax.ws.rs.core.Form;
import com.branerix.idl.shaded.org.apache.commons.codec.DecoderException;
import com.branerix.idl.shaded.org.apache.commons.codec.net.URLCodec;
import com.branerix.idl.shaded.org.springframework.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignatureUtils extends URLCodec {

	private final static Logger LOG = LoggerFactory.getLogger(SignatureUtils.class);

	public static final String OAUTH_PREFIX = "OAuth ";
	public static final String OAUTH_CONSUMER_KEY = "oauth_consumer_key";
	public static final String OAUTH_NONCE = "oauth_nonce";
	public static final String OAUTH_SIGNATURE = "oauth_signature";
	public static final String OAUTH_SIGNATURE_METHOD = "oauth_signature_method";
	public static final String OAUTH_TIMESTAMP = "oauth_timestamp";
	public static final String OAUTH_TOKEN = "oauth_token";
	public static final String OAUTH_VERSION = "oauth_version";

	/**
	 * Starts from the form-encoding safe set and is adjusted below to the OAuth unreserved set.
	 */
	private static final BitSet SAFE_CHARACTERS = (BitSet) WWW_FORM_URL.clone();

	static {
		// 5.1 Parameter Encoding
		//
		//    All parameter names and values are escaped using the [RFC3986]
		//    percent-encoding (%xx) mechanism.  Characters not in the unreserved
		//    character set ([RFC3986] section 2.3) MUST be encoded.  Characters
		//    in the unreserved character set MUST NOT be encoded.
		//
		//    unreserved  = ALPHA, DIGIT, '-', '.', '_', '~'
		//
		//    Hexadecimal characters in encodings MUST be upper case.  Text names
		//    and values MUST be encoded as UTF-8 octets before percent-encoding
		//    them per [RFC3629].
		//
		//    Implementers MUST NOT treat encoded values as being equal to their
		//    decoded versions, and encoded value cannot be decoded more than once.
		//    While the "%" character itself does not need to be escaped,
		//
		//    If an implementation chooses to escape "%" characters in the
		//    parameter name or value, then it MUST escape them as "%25".
		//    Furthermore, if the implementation performs pre-encoding escaping,
		//    then the order of operation for escaping and encoding MUST be
		//    preserved to ensure that the encoding of character "%" will be also
		//    escaped.

		// So '*' and spaces are percent-encoded, while '~' is left as is.
		SAFE_CHARACTERS.clear('*');
		SAFE_CHARACTERS.clear(' ');
		SAFE_CHARACTERS.set('~');
	}

	/**
	 * Null encodes to an empty string, so a missing name or value signs as empty.
	 */
	public static String oauthEncode(String value) {
		if (value == null) {
			return "";
		}
		try {
			// Text is encoded as UTF-8 bytes, and the percent-encoded result is pure ASCII.
			return new String(URLCodec.encodeUrl(SAFE_CHARACTERS, value.getBytes("UTF-8")), "US-ASCII");
		} catch (UnsupportedEncodingException exc) {
			throw new RuntimeException(exc);
		}
	}

	/**
	 * Null decodes to an empty string; malformed escapes surface as RuntimeException.
	 */
	public static String oauthDecode(String encodedValue) {
		if (encodedValue == null) {
			return "";
		}
		try {
			return new String(URLCodec.decodeUrl(encodedValue.getBytes("US-ASCII")), "UTF-8");
		} catch (UnsupportedEncodingException | DecoderException exc) {
			throw new RuntimeException(exc);
		}
	}

	/**
	 * The HMAC key is encode(consumerSecret) + "&" + encode(tokenSecret); for example secrets "a
	 * b" and none give key "a%20b&". The '&' is kept even when a secret is empty.
	 */
	public static HMAC_SHA256SignatureMethod getSignatureMethod(String consumerSecret, String tokenSecret) {
		if (consumerSecret == null) {
			consumerSecret = "";
		}
		if (tokenSecret == null) {
			tokenSecret = "";
		}
		consumerSecret = oauthEncode(consumerSecret);
		tokenSecret = oauthEncode(tokenSecret);
		final byte[] keyBytes;
		try {
			LOG.debug("consumerSecret length: {}, tokenSecret length: {}", consumerSecret.length(), tokenSecret.length());
			keyBytes = (consumerSecret + '&' + tokenSecret).getBytes("UTF-8");
		} catch (UnsupportedEncodingException exc) {
			throw new RuntimeException(exc.getMessage(), exc);
		}
		SecretKeySpec spec = new SecretKeySpec(keyBytes, "HmacSHA256");
		return new HMAC_SHA256SignatureMethod(spec);
	}

	/**
	 * The nonce and timestamp are new on every call, so each header gets a different signature.
	 * The map is mutable so the signature can be added later.
	 */
	public static Map<String, Set<CharSequence>> getParameters(String consumerKey, String token, HMAC_SHA256SignatureMethod signatureMethod) {
		Map<String, Set<CharSequence>> map = new HashMap<>();
		map.put(OAUTH_CONSUMER_KEY, Collections.singleton(consumerKey));
		if (token != null) {
			map.put(OAUTH_TOKEN, Collections.singleton(token));
		}
		map.put(OAUTH_NONCE, Collections.singleton(UUID.randomUUID().toString()));
		map.put(OAUTH_SIGNATURE_METHOD, Collections.singleton(signatureMethod.getName()));
		// Timestamp in whole seconds since the epoch, e.g. 1700000000123 ms becomes "1700000000".
		map.put(OAUTH_TIMESTAMP, Collections.singleton(String.valueOf(System.currentTimeMillis() / 1_000)));
		map.put(OAUTH_VERSION, Collections.singleton("1.0"));
		return map;
	}

	public static void validateConsumerKey(String consumerKey, Map<String, String> parameters) {
		// Blank expected keys fail before comparison, so an unset key never matches an empty sent
		// key.
		if (!StringUtils.hasText(consumerKey)) {
			throw new RuntimeException("consumerKey is blank; the deployment has been misconfigured");
		}
		String sentConsumerKey = parameters.get(OAUTH_CONSUMER_KEY);
		if (!consumerKey.equals(sentConsumerKey)) {
			throw new RuntimeException("consumerKey mismatch; validation is being failed");
		}
	}

	/**
	 * Only rejects timestamps older than the window; timestamps in the future pass.
	 */
	public static void validateNonce(long nonceWindowSeconds, Map<String, String> parameters) {
		String sentTimestamp = parameters.get(OAUTH_TIMESTAMP);
		try {
			// A missing timestamp makes parseLong throw NumberFormatException, reported as
			// invalid.
			long sentTimestampAsLong = Long.parseLong(sentTimestamp);
			long nowSeconds = System.currentTimeMillis() / 1_000;
			if (nowSeconds - sentTimestampAsLong > nonceWindowSeconds) {
				throw new RuntimeException("timestamp is too old; validation is being failed");
			}
		} catch (NumberFormatException exc) {
			throw new RuntimeException("timestamp is not a valid number; validation is being failed");
		}
	}

	public static void validateSignature(String consumerSecret, String baseString, String signature) {
		// Verification uses only the consumer secret, so the key ends in "&" with an empty token
		// secret.
		HMAC_SHA256SignatureMethod signatureMethod = SignatureUtils.getSignatureMethod(consumerSecret, null);
		signatureMethod.verify(baseString, signature);
	}

	public static String getSignatureBaseString(String method, String protocol, String host, String path, Map<String, String> parameters) {
		Map<String, Set<CharSequence>> values = new HashMap<>(parameters.size());
		for (Map.Entry<String, String> mapEntry : parameters.entrySet()) {
			String key = mapEntry.getKey();
			// The signature itself is never part of the string it signs.
			if (OAUTH_SIGNATURE.equals(key)) {
				continue;
			}
			values.put(key, Collections.singleton(mapEntry.getValue()));
		}
		return getSignatureBaseString(method, protocol.toLowerCase(), host.toLowerCase(), null, path, values);
	}

    public static String getSignatureBaseString(Map<String, Set<CharSequence>> oauthParams, URL requestUrl, String httpMethod, Form formData) {

        Map<String, Set<CharSequence>> values;

        // Query values are URL-decoded here and encoded again when the base string is built, so
        // they are not encoded twice.
        String query = requestUrl.getQuery();
        if (StringUtils.hasText(query)) {
            String[] params = query.split("&");
            values = new HashMap<>();
            for (String param : params) {
                // Splitting on "=" keeps only the text before a second "=", so "a=b=c" yields
                // value "b".
                String[] keyValue = param.split("=");
                String name;
				String value;
				try {
					name = URLDecoder.decode(keyValue[0], "UTF-8");
					// A parameter without '=' has an empty value.
					value = keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "";
				} catch (UnsupportedEncodingException exc) {
					throw new RuntimeException("Invalid character set encoding", exc);
				}
                values.computeIfAbsent(name, key -> new HashSet<>()).add(value);
            }

            // OAuth parameters replace any query parameter with the same name.
            values.putAll(oauthParams);

        } else {
            // Without a query, a copy of the caller's map is used, so form parameters below stay
            // out of the OAuth parameters written into the header.
            values = new HashMap<>(oauthParams);
        }

        if (formData != null) {
            // Form parameters are part of the signature as well.
            formData.asMap().forEach((key, vals) -> {
                // A form field with the same name as a query or OAuth parameter replaces it rather
                // than merging values.
                values.put(key, new HashSet<>(vals));
            });
        }

        return getSignatureBaseString(
            httpMethod,
            requestUrl.getProtocol().toLowerCase(),
            requestUrl.getHost().toLowerCase(),
            (requestUrl.getPort() >= 0) && (requestUrl.getPort() != requestUrl.getDefaultPort()) ? ("" + requestUrl.getPort()) : null,
            requestUrl.getPath(),
            values
        );
    }

    /*
    5.1 Parameter Encoding

    All parameter names and values are escaped using the [RFC3986] percent-encoding (%xx) mechanism.
    Characters not in the unreserved character set ([RFC3986] section 2.3) MUST be encoded.
    Characters in the unreserved character set MUST NOT be encoded.
    Hexadecimal characters in encodings MUST be upper case.
    Text names and values MUST be encoded as UTF-8 octets before percent-encoding them per [RFC3629].
    Implementers MUST NOT treat encoded values as being equal to their decoded versions,
      and encoded value cannot be decoded more than once.
    While the "%" character itself does not need to be escaped, if an implementation chooses to escape "%" characters in the parameter name or value,
      then it MUST escape them as "%25".
    Furthermore, if the implementation performs pre-encoding escaping,
      then the order of operation for escaping and encoding MUST be preserved to ensure that the encoding of character "%" will be also escaped.

    Description of Signature Base String

    A consumer forms a string of all request parameters to include in the signature using the following process:

    Collect all request parameters that are subject to be included according to the rules specified in section 3.4.1.3.

    The parameter names and values are encoded per Parameter Encoding (Section 5.1).
    All the parameters are then ordered by name,
      and then by value (for repeated parameter names).
    Each parameter's name is immediately followed by an "=" character (0x3D),
      followed by the parameter value.
    Each parameter's key-value is followed by an "&" character (0x26),
      except for the last one.
     */
    public static String getSignatureBaseString(String method, String protocol, String host, String port, String path, Map<String, Set<CharSequence>> values) {
        // The base URL has no query string; query parameters are signed through the parameter
        // list.
        StringBuilder url = new StringBuilder(protocol).append("://").append(host);
        if (StringUtils.hasText(port)) {
            url.append(":").append(port);
        }
        url.append(path);

        // Names and values are sorted after encoding, so ordering follows the encoded strings.
        TreeMap<String, TreeSet<String>> sortedParameters = new TreeMap<>();
        for (Map.Entry<String, Set<CharSequence>> param : values.entrySet()) {
            String key = SignatureUtils.oauthEncode(param.getKey());
            TreeSet<String> sortedValues = sortedParameters.get(key);
            if (sortedValues == null) {
                sortedValues = new TreeSet<>();
                sortedParameters.put(key, sortedValues);
            }
            for (CharSequence value : param.getValue()) {
                sortedValues.add(SignatureUtils.oauthEncode(value.toString()));
            }
        }

        StringBuilder queryString = new StringBuilder();

        Iterator<Map.Entry<String, TreeSet<String>>> sortedIt = sortedParameters.entrySet().iterator();
        while (sortedIt.hasNext()) {
            Map.Entry<String, TreeSet<String>> sortedParameter = sortedIt.next();
            Iterator<String> sortedParametersIterator = sortedParameter.getValue().iterator();
            while (sortedParametersIterator.hasNext()) {
                String parameterValue = sortedParametersIterator.next();
                if (parameterValue == null) {
                    parameterValue = "";
                }
                queryString.append(sortedParameter.getKey()).append('=').append(parameterValue);
                // An '&' is appended after every pair except the very last one across all names.
                if (sortedIt.hasNext() || sortedParametersIterator.hasNext()) {
                    queryString.append('&');
                }
            }
        }

        // Method is uppercased; the URL and the joined parameter string are each encoded once
        // more, so '&' and '=' inside them become %26 and %3D.
        return new StringBuilder(method.toUpperCase())
            .append('&')
            .append(SignatureUtils.oauthEncode(url.toString()))
            .append('&')
            .append(SignatureUtils.oauthEncode(queryString.toString()))
            .toString();
    }

    /**
     * Expects "OAuth " then comma-separated key="value" pairs with no spaces after commas. Any
     * value containing ',' or '=' is rejected as malformed.
     */
    public static Map<String, String> getParameters(String authorization) {
        if (!authorization.startsWith(OAUTH_PREFIX)) {
            throw new RuntimeException("OAuth prefix is missing");
        }
        String parametersAsString = authorization.substring(OAUTH_PREFIX.length());
        String[] keyValuePairsAsStrings = parametersAsString.split(",");
        Map<String, String> parameters = new HashMap<>(keyValuePairsAsStrings.length);
        for (String keyValuePairAsString : keyValuePairsAsStrings) {
            String[] keyValuePairAsArray = keyValuePairAsString.split("=");
            if (keyValuePairAsArray.length != 2) {
                throw new RuntimeException("malformed key/value pair");
            }
            String valueWithQuotes = keyValuePairAsArray[1];
            if (!valueWithQuotes.startsWith("\"") || !valueWithQuotes.endsWith("\"")) {
                throw new RuntimeException("malformed value (missing quotes)");
            }
            // Strips the surrounding quotes before decoding.
            String encodedValue = valueWithQuotes.substring(1, valueWithQuotes.length() - 1);
            String key = oauthDecode(keyValuePairAsArray[0]);
            String value = oauthDecode(encodedValue);
            parameters.put(key, value);
        }
        return parameters;
    }

	public static String getOAuthHeader(URL requestUrl, String httpMethod, Form formData, OAuthClientPropertyConfiguration properties) {
	    String consumerKey = properties.getUsername();
	    String consumerSecret = properties.getPassword();
	    String token = properties.getClientId();
	    String tokenSecret = properties.getClientSecret();
        // Consumer credentials come from username/password and the token from client id/secret.
        HMAC_SHA256SignatureMethod signatureMethod = SignatureUtils.getSignatureMethod(consumerSecret, tokenSecret);
        Map<String, Set<CharSequence>> oauthParams = SignatureUtils.getParameters(consumerKey, token, signatureMethod);
        String signatureBaseString = SignatureUtils.getSignatureBaseString(oauthParams, requestUrl, httpMethod, formData);
        String signature = signatureMethod.sign(signatureBaseString);
		// Added only after signing so it is excluded from the base string.
		oauthParams.put(SignatureUtils.OAUTH_SIGNATURE, Collections.singleton(signature));

		StringBuilder strbuf = new StringBuilder(SignatureUtils.OAUTH_PREFIX);
	    for (Map.Entry<String, Set<CharSequence>> entry : oauthParams.entrySet()) {
	        Set<CharSequence> entryValue = entry.getValue();
	        // Only the first value of each parameter is written; every OAuth parameter here holds
	        // exactly one.
	        if (entryValue != null && !entryValue.isEmpty()) {
                CharSequence charSequenceValue = entryValue.iterator().next();
                strbuf
                    .append(entry.getKey())
                    .append("=\"")
                    .append(SignatureUtils.oauthEncode(charSequenceValue.toString()))
                    .append("\",");
            }
        }
        // At least the consumer key was appended, so there is always a trailing comma to drop.
        strbuf.setLength(strbuf.length() - 1); // Remove the last comma.
        return strbuf.toString();
    }

}
