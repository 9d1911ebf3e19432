/*
 * Keeps string entries in the private preferences file secure_prefs, with each key and each value
 * encrypted with AES and stored as Base64 text. The AES key is the SHA-256 digest of the package
 * name, so every instance in the same app gets the same key. getString finds an entry by
 * encrypting the requested key and decrypts the stored value. edit wraps the underlying editor so
 * putString encrypts both key and value, and commit writes them. Every other read, write or
 * listener member throws UnsupportedOperationException.
 */
package com.sollania.mfunity;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps its entries in the app's private preferences with each key and value AES-encrypted as
 * Base64 text, the key derived from the app's package name. Only the string members are served.
 */
public class SecurePreferences implements SharedPreferences {
	private static final String FILENAME = "secure_prefs";
	
	/**
	 * Underlying store; it only ever holds encrypted keys and values.
	 */
	private final SharedPreferences Preferences;
	/**
	 * The 32-byte SHA-256 digest gives a 256-bit AES key, so entries written in one run decrypt in
	 * the next.
	 */
	private final SecretKeySpec Key;
	
	public SecurePreferences(Context context) {
		Preferences = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
		try {
			// The digest algorithm's exception is rethrown unchecked so the constructor declares
			// none.
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(context.getPackageName().getBytes(StandardCharsets.UTF_8));
			Key = new SecretKeySpec(digest, "AES");
		} catch (GeneralSecurityException ex) {
			throw new IllegalStateException(ex);
		}
	}
	
	/**
	 * A new Cipher is made on each call, so concurrent calls share no cipher state. With this
	 * mode, the same input and key always give the same output, which getString relies on to find
	 * a stored entry by encrypting its key again.
	 */
	private byte[] crypt(int mode, byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(mode, Key);
			return cipher.doFinal(data);
		} catch (GeneralSecurityException ex) {
			throw new IllegalStateException(ex);
		}
	}
	
	private String encrypt(String plain) {
		// NO_WRAP keeps the text on one line, so a key always maps to one exact stored name. For
		// example, the 6-byte key "header" pads to one 16-byte block, which becomes 24 Base64
		// characters.
		return Base64.encodeToString(crypt(Cipher.ENCRYPT_MODE, plain.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
	}
	
	/**
	 * Text that is not valid Base64 makes decode throw. Text that was not made by encrypt with
	 * this key fails at doFinal and surfaces as IllegalStateException.
	 */
	private String decrypt(String encrypted) {
		return new String(crypt(Cipher.DECRYPT_MODE, Base64.decode(encrypted, Base64.NO_WRAP)), StandardCharsets.UTF_8);
	}
	
	@Override
	public String getString(String key, String defValue) {
		// Asking for null separates a missing entry from a stored one. A null key throws
		// NullPointerException at getBytes inside encrypt.
		String value = Preferences.getString(encrypt(key), null);
		// The default is returned as given and is never decrypted.
		return value == null ? defValue : decrypt(value);
	}
	
	@Override
	public Editor edit() {
		// Each call wraps a fresh editor, so encryption happens on every putString made through
		// it.
		return new SecureEditor(Preferences.edit());
	}
	
	/**
	 * Unsupported members throw, so callers must read only through getString.
	 */
	@Override public Map<String, ?> getAll() { throw new UnsupportedOperationException(); }
	@Override public Set<String> getStringSet(String key, Set<String> defValues) { throw new UnsupportedOperationException(); }
	@Override public int getInt(String key, int defValue) { throw new UnsupportedOperationException(); }
	@Override public long getLong(String key, long defValue) { throw new UnsupportedOperationException(); }
	@Override public float getFloat(String key, float defValue) { throw new UnsupportedOperationException(); }
	@Override public boolean getBoolean(String key, boolean defValue) { throw new UnsupportedOperationException(); }
	@Override public boolean contains(String key) { throw new UnsupportedOperationException(); }
	@Override public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) { throw new UnsupportedOperationException(); }
	@Override public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) { throw new UnsupportedOperationException(); }
	
	/**
	 * Passes writes to the underlying editor after encrypting them; only putString and commit
	 * work.
	 */
	private class SecureEditor implements Editor {
		private final Editor Editor;
		
		SecureEditor(Editor editor) {
			Editor = editor;
		}
		
		@Override
		public Editor putString(String key, String value) {
			// A null value is passed through as null, which the underlying editor treats as
			// removing the entry.
			Editor.putString(encrypt(key), value == null ? null : encrypt(value));
			// Returning the wrapper rather than the inner editor keeps chained calls encrypting.
			return this;
		}
		
		@Override
		public boolean commit() {
			// commit writes synchronously and returns whether it succeeded; since apply throws, it
			// is the only way to save.
			return Editor.commit();
		}
		
		@Override public Editor putStringSet(String key, Set<String> values) { throw new UnsupportedOperationException(); }
		@Override public Editor putInt(String key, int value) { throw new UnsupportedOperationException(); }
		@Override public Editor putLong(String key, long value) { throw new UnsupportedOperationException(); }
		@Override public Editor putFloat(String key, float value) { throw new UnsupportedOperationException(); }
		@Override public Editor putBoolean(String key, boolean value) { throw new UnsupportedOperationException(); }
		@Override public Editor remove(String key) { throw new UnsupportedOperationException(); }
		@Override public Editor clear() { throw new UnsupportedOperationException(); }
		@Override public void apply() { throw new UnsupportedOperationException(); }
	}
}
