/*
 * Stand-in for one data set of the agent HTTP server's data provider (the server side of the
 * offline data sync): rows in memory, each with the version of its last change.
 */
package com.ixmelor.stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One data set served for the sync: its rows in their order, each with the version of its last
 * change; a deleted row stays as a marker so that later changes can report it. The version of the
 * set is the newest version of its rows; every change takes the next one. Callers synchronize.
 */
class VersionedTable {

	/**
	 * Key of the operation in a changed row; its value is "D" for a deleted row.
	 */
	static final String OPT = "OPT";

	final String code;
	final String localName;
	final String identityName;

	private final List<Entry> entries = new ArrayList<Entry>();
	private int version;

	private static class Entry {
		Map<String, String> row;
		int version;
		boolean deleted;
	}

	/**
	 * @param code data code (as in the URL)
	 * @param localName table of the client the rows go into
	 * @param identityName identity column of the rows
	 */
	VersionedTable(String code, String localName, String identityName) {
		this.code = code;
		this.localName = localName;
		this.identityName = identityName;
	}

	/**
	 * Adds a row as it is at the given version (seeding).
	 */
	void add(Map<String, String> row, int rowVersion) {
		Entry entry = new Entry();
		entry.row = new LinkedHashMap<String, String>(row);
		entry.version = rowVersion;
		entries.add(entry);
		if (rowVersion > version) {
			version = rowVersion;
		}
	}

	int getVersion() {
		return version;
	}

	/**
	 * Number of rows not deleted.
	 */
	int count() {
		int count = 0;
		for (Entry entry : entries) {
			if (!entry.deleted) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Copies of the rows not deleted, in their order.
	 */
	List<Map<String, String>> rows() {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Entry entry : entries) {
			if (!entry.deleted) {
				rows.add(new LinkedHashMap<String, String>(entry.row));
			}
		}
		return rows;
	}

	/**
	 * At most limit rows of {@link #rows()} from index since.
	 */
	List<Map<String, String>> range(int since, int limit) {
		return slice(rows(), since, limit);
	}

	/**
	 * Copies of the rows changed after the given version, oldest change first; a deleted row
	 * carries {@link #OPT} "D".
	 */
	List<Map<String, String>> changedSince(int fromVersion) {
		List<Entry> changed = new ArrayList<Entry>();
		for (Entry entry : entries) {
			if (entry.version > fromVersion) {
				changed.add(entry);
			}
		}
		// stable sort: rows of one version keep their order
		changed.sort((a, b) -> Integer.compare(a.version, b.version));
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Entry entry : changed) {
			Map<String, String> row = new LinkedHashMap<String, String>(entry.row);
			if (entry.deleted) {
				row.put(OPT, "D");
			}
			rows.add(row);
		}
		return rows;
	}

	/**
	 * At most limit rows of {@link #changedSince(int)} from index since.
	 */
	List<Map<String, String>> changedRange(int fromVersion, int since, int limit) {
		return slice(changedSince(fromVersion), since, limit);
	}

	/**
	 * A copy of the row whose identity column has the value, or null (also for a deleted row).
	 */
	Map<String, String> get(String id) {
		Entry entry = find(id);
		return entry == null || entry.deleted ? null : new LinkedHashMap<String, String>(entry.row);
	}

	/**
	 * Inserts the row, or replaces the row of the same identity, at the next version.
	 */
	void put(Map<String, String> row) {
		String id = row.get(identityName);
		if (id == null) {
			throw new IllegalArgumentException("row without " + identityName + ": " + row);
		}
		Entry entry = find(id);
		if (entry == null) {
			entry = new Entry();
			entries.add(entry);
		}
		entry.row = new LinkedHashMap<String, String>(row);
		entry.deleted = false;
		entry.version = ++version;
	}

	/**
	 * Sets the given columns of an existing row at the next version.
	 * 
	 * @return false when there is no such row
	 */
	boolean update(String id, Map<String, String> columns) {
		Entry entry = find(id);
		if (entry == null || entry.deleted) {
			return false;
		}
		entry.row.putAll(columns);
		entry.version = ++version;
		return true;
	}

	/**
	 * Marks the row deleted at the next version.
	 * 
	 * @return false when there is no such row
	 */
	boolean delete(String id) {
		Entry entry = find(id);
		if (entry == null || entry.deleted) {
			return false;
		}
		entry.deleted = true;
		entry.version = ++version;
		return true;
	}

	private Entry find(String id) {
		for (Entry entry : entries) {
			if (id != null && id.equals(entry.row.get(identityName))) {
				return entry;
			}
		}
		return null;
	}

	private static List<Map<String, String>> slice(List<Map<String, String>> rows, int since, int limit) {
		int from = Math.max(0, Math.min(since, rows.size()));
		int to = (int) Math.min(rows.size(), (long) from + Math.max(0, limit));
		return new ArrayList<Map<String, String>>(rows.subList(from, to));
	}
}
