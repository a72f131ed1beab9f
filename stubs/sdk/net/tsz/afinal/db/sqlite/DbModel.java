/*
 * Stand-in for the afinal ORM (net.tsz.afinal), written for this project from the app's callers.
 * One row of a raw query, by column name.
 */
package net.tsz.afinal.db.sqlite;

import java.util.HashMap;

public class DbModel {
	private final HashMap<String, Object> values = new HashMap<String, Object>();

	public void set(String column, Object value) {
		values.put(column, value);
	}

	public Object get(String column) {
		return values.get(column);
	}

	/** 0 when the column is absent or null. */
	public int getInt(String column) {
		Object value = values.get(column);
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		return value == null ? 0 : Integer.parseInt(value.toString().trim());
	}
}
