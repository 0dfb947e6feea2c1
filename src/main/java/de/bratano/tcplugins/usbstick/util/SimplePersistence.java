/*
 * Reads and writes typed values in a private preferences file through one shared editor; puts only
 * stage changes, and commit() writes them out together.
 */
package de.bratano.tcplugins.usbstick.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's preferences file of the given name. Values put are stored by commit().
 */
public class SimplePersistence {

	private SharedPreferences preferences;
	/**
	 * Created once, so every put adds to the same pending changes; until commit() the getters
	 * still return the stored values.
	 */
	private SharedPreferences.Editor editor;

	public SimplePersistence(Context context, String name) {
		this.preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
		this.editor = preferences.edit();
	}

	public boolean getBoolean(String key, boolean defValue) {
		return preferences.getBoolean(key, defValue);
	}

	public void putBoolean(String key, boolean value) {
		editor.putBoolean(key, value);
	}

	public int getInt(String key, int defValue) {
		return preferences.getInt(key, defValue);
	}

	public void putInt(String key, int value) {
		editor.putInt(key, value);
	}

	public long getLong(String key, long defValue) {
		return preferences.getLong(key, defValue);
	}

	public void putLong(String key, long value) {
		editor.putLong(key, value);
	}

	public String getString(String key, String defValue) {
		return preferences.getString(key, defValue);
	}

	public void putString(String key, String value) {
		editor.putString(key, value);
	}

	/**
	 * Writes all staged values synchronously and returns whether storing succeeded.
	 */
	public boolean commit() {
		return editor.commit();
	}
}
