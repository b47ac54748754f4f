package com.minevel.hub;

import android.util.Log;

import java.util.HashMap;

/**
 * A registry of classes, filed by group and then by type string.
 * <p>
 * A class is registered under a type in a group; {@link #adapterForTypeInGroup(String, String)}
 * then makes a new instance of it for every call, so that each caller owns its own adapter (for
 * example one overlay controller, with its own view, per overlay). Registering another class under
 * the same type and group replaces the earlier one.
 * <p>
 * Registration and look-up may come from different threads (the media player looks up overlay
 * controllers from its timer thread), so both are synchronized.
 */
public class KRHub {

	private final HashMap<String, HashMap<String, Class<?>>> _groups = new HashMap<String, HashMap<String, Class<?>>>();

	public KRHub() {
	}

	public synchronized void registerClassInGroup(Class<?> cls, String group, String type) {
		if (cls == null || group == null || type == null) return;
		HashMap<String, Class<?>> types = _groups.get(group);
		if (types == null) {
			types = new HashMap<String, Class<?>>();
			_groups.put(group, types);
		}
		types.put(type, cls);
	}

	public synchronized Class<?> classForTypeInGroup(String type, String group) {
		if (type == null || group == null) return null;
		HashMap<String, Class<?>> types = _groups.get(group);
		return (types != null) ? types.get(type) : null;
	}

	/**
	 * @return a new instance of the class registered under type in group, or null when nothing is
	 * registered there or the class cannot be instantiated
	 */
	public Object adapterForTypeInGroup(String type, String group) {
		Class<?> cls = classForTypeInGroup(type, group);
		if (cls == null) return null;
		try {
			return cls.newInstance();
		}
		catch (Exception e) {
			Log.w("KRHub", "cannot instantiate " + cls.getName() + " for " + type + " in " + group + ": " + e);
			return null;
		}
	}
}
