/*
 * Turns a user's security context data into an encrypted, authenticated cookie value and back, and
 * reads or writes that cookie on requests and responses. createValue serializes the data, encrypts
 * it under a fresh IV and prepends the IV. parse reverses each step and returns null when
 * decoding, tag checking or reading fails. The key and the expiration period are read from the
 * configuration manager on every call, so a configuration must be loaded first, and a new init
 * string makes every earlier value unreadable.
 */
package com.hp.sw.bto.ast.security.lwsso;

import com.hp.astsecurity.idmenablmentfw.lwsso._2.LwssoConfig;
import com.hp.sw.bto.ast.security.context.PropertyOrigin;
import com.hp.sw.bto.ast.security.context.SecurityContextData;
import com.hp.sw.bto.ast.security.lwsso.conf.LWSSOConfigurationManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The LW-SSO cookie. Its value is the user name, the roles and groups with their origin, and the
 * creation time, encrypted and authenticated with AES-GCM under a key derived from the init
 * string of the configuration, in URL-safe Base64: [12 byte IV][ciphertext and tag].
 */
class LWSSOCookie {

	static final String COOKIE_NAME = "LWSSO_COOKIE_KEY";

	private static final int IV_LENGTH = 12;

	/**
	 * The 16-byte tag is appended to the ciphertext, so a raw value is 12 + plaintext length + 16
	 * bytes before Base64.
	 */
	private static final int TAG_BITS = 128;

	private static final SecureRandom random = new SecureRandom();

	private final SecurityContextData securityContextData;

	private final long creationTime;

	private LWSSOCookie(SecurityContextData securityContextData, long creationTime) {
		this.securityContextData = securityContextData;
		this.creationTime = creationTime;
	}

	SecurityContextData getSecurityContextData() {
		return securityContextData;
	}

	boolean isExpired() {
		long age = System.currentTimeMillis() - creationTime;
		// The int minutes are widened to long before multiplying: a period of 30 gives 1,800,000
		// ms, and a cookie exactly that old already counts as expired.
		return age >= configuration().getExpirationPeriod() * 60000L;
	}

	/**
	 * @return the cookie value for the data, created now
	 */
	static String createValue(SecurityContextData securityContextData) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// Plaintext layout, which parse must read back in the same order: 8-byte time, user
			// name, roles, groups. writeUTF accepts at most 65535 encoded bytes per string; a
			// longer string throws an IOException, which is reported as IllegalStateException.
			out.writeLong(System.currentTimeMillis());
			out.writeUTF(securityContextData.getUserName());
			writePropertyOrigins(out, securityContextData.getRoles());
			writePropertyOrigins(out, securityContextData.getGroups());
			out.flush();

			byte[] iv = new byte[IV_LENGTH];
			// A fresh random IV for each value, because GCM must not reuse an IV under the same
			// key.
			random.nextBytes(iv);
			byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(bytes.toByteArray());
			// copyOf puts the IV at the front and pads with zeros, which the arraycopy then
			// overwrites with the ciphertext and tag.
			byte[] value = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
			System.arraycopy(encrypted, 0, value, IV_LENGTH, encrypted.length);
			return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
		} catch (IOException e) {
			throw new IllegalStateException("Can not create LW-SSO cookie.", e);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Can not create LW-SSO cookie.", e);
		}
	}

	/**
	 * @return the cookie the value holds, or null when the value was not made with this init string
	 *         or was changed since
	 */
	static LWSSOCookie parse(String value) {
		try {
			// The URL decoder accepts the unpadded form that createValue writes; invalid
			// characters throw IllegalArgumentException, which yields null.
			byte[] bytes = Base64.getUrlDecoder().decode(value);
			// A value no longer than an IV holds no ciphertext.
			if (bytes.length <= IV_LENGTH) {
				return null;
			}
			// doFinal checks the tag before returning any plaintext. A different init string or
			// any changed byte throws AEADBadTagException, a GeneralSecurityException, so parse
			// returns null.
			byte[] decrypted = cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(bytes, IV_LENGTH))
					.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(decrypted));
			long creationTime = in.readLong();
			String userName = in.readUTF();
			PropertyOrigin[] roles = readPropertyOrigins(in);
			PropertyOrigin[] groups = readPropertyOrigins(in);
			return new LWSSOCookie(new SecurityContextData(userName, roles, groups), creationTime);
		} catch (IllegalArgumentException e) {
			return null;
		} catch (IOException e) {
			return null;
		} catch (GeneralSecurityException e) {
			return null;
		}
	}

	/**
	 * The first cookie with the name wins; null when the request has no cookies or none with that
	 * name.
	 */
	static String getValue(HttpServletRequest httpServletRequest) {
		Cookie[] cookies = httpServletRequest.getCookies();
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				if (COOKIE_NAME.equals(cookie.getName())) {
					return cookie.getValue();
				}
			}
		}
		return null;
	}

	/**
	 * Adds the cookie with path / and, when one is given, the domain; Max-Age 0 removes it.
	 */
	static void addCookie(HttpServletResponse httpServletResponse, String value, String domain, int maxAge) {
		Cookie cookie = new Cookie(COOKIE_NAME, value);
		cookie.setPath("/");
		if (domain != null && domain.length() > 0) {
			cookie.setDomain(domain);
		}
		cookie.setMaxAge(maxAge);
		httpServletResponse.addCookie(cookie);
	}

	private static Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException {
		// SHA-256 of the UTF-8 init string gives 32 bytes, an AES-256 key, and the key is derived
		// again on every call.
		byte[] key = MessageDigest.getInstance("SHA-256").digest(configuration().getInitString().getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, iv));
		return cipher;
	}

	private static LwssoConfig configuration() {
		return LWSSOConfigurationManager.getInstance().getConfiguration();
	}

	private static void writePropertyOrigins(DataOutputStream out, PropertyOrigin[] propertyOrigins) throws IOException {
		if (propertyOrigins == null) {
			// A null array is written as count 0, so it reads back as an empty array, not null.
			out.writeInt(0);
			return;
		}
		out.writeInt(propertyOrigins.length);
		for (PropertyOrigin propertyOrigin : propertyOrigins) {
			out.writeUTF(propertyOrigin.getValue());
			out.writeBoolean(propertyOrigin.isFromApplication());
		}
	}

	private static PropertyOrigin[] readPropertyOrigins(DataInputStream in) throws IOException {
		PropertyOrigin[] propertyOrigins = new PropertyOrigin[in.readInt()];
		for (int i = 0; i < propertyOrigins.length; i++) {
			propertyOrigins[i] = new PropertyOrigin(in.readUTF(), in.readBoolean());
		}
		return propertyOrigins;
	}
}
