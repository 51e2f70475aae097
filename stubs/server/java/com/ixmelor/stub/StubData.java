/*
 * Stand-in for the back-end databases behind the servers the app talks to (agent HTTP server, IM
 * server, MQTT broker, mail server): loads the one small seed file stub-data.json
 * (stubs/server/resources, on the test class path at /stub-data.json) that every stand-in server
 * builds its in-memory state from.
 */
package com.ixmelor.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The seed data of the stand-in servers: named sections, each a list of flat records whose values
 * are all strings (a number or a boolean of the file is read as its text, a nested object or array
 * as its JSON text).
 * <p>
 * Sections of the file: <code>users</code> (log-on accounts), <code>units</code>,
 * <code>organisations</code>, <code>employees</code>, <code>positions</code> (contact rows, keys =
 * the columns of B_UNIT, B_ORGANIZATIONAL, B_EMPLOYEE, B_POSITION), <code>friends</code>,
 * <code>webLogins</code>. A stand-in may add its own sections.
 */
public class StubData {

	/**
	 * Class-path name of the seed file.
	 */
	public static final String RESOURCE = "/stub-data.json";

	private final Map<String, List<Map<String, String>>> sections;

	private StubData(Map<String, List<Map<String, String>>> sections) {
		this.sections = sections;
	}

	/**
	 * Reads the seed file from the class path.
	 */
	public static StubData load() {
		InputStream in = StubData.class.getResourceAsStream(RESOURCE);
		if (in == null) {
			throw new IllegalStateException("stand-in data not on the class path: " + RESOURCE);
		}
		try {
			return load(in);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				// nothing to do
			}
		}
	}

	/**
	 * Reads seed data in the format of the seed file (UTF-8).
	 */
	public static StubData load(InputStream in) {
		String text;
		try {
			text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new IllegalStateException("stand-in data not readable: " + e.getMessage(), e);
		}
		JSONObject root = JSON.parseObject(text, Feature.OrderedField);
		Map<String, List<Map<String, String>>> sections = new LinkedHashMap<String, List<Map<String, String>>>();
		for (Map.Entry<String, Object> section : root.entrySet()) {
			// a key whose value is no list (such as "_comment") is no section
			if (section.getValue() instanceof List) {
				List<Map<String, String>> records = new ArrayList<Map<String, String>>();
				for (Object item : (List<?>) section.getValue()) {
					if (item instanceof Map) {
						records.add(toRecord((Map<?, ?>) item));
					}
				}
				sections.put(section.getKey(), records);
			}
		}
		return new StubData(sections);
	}

	private static Map<String, String> toRecord(Map<?, ?> item) {
		Map<String, String> record = new LinkedHashMap<String, String>();
		for (Map.Entry<?, ?> field : item.entrySet()) {
			Object value = field.getValue();
			if (value == null) {
				continue;
			}
			if (value instanceof String) {
				record.put(String.valueOf(field.getKey()), (String) value);
			} else if (value instanceof Map || value instanceof List) {
				record.put(String.valueOf(field.getKey()), JSON.toJSONString(value));
			} else {
				record.put(String.valueOf(field.getKey()), String.valueOf(value));
			}
		}
		return record;
	}

	/**
	 * Names of the sections of the file.
	 */
	public Set<String> sectionNames() {
		return Collections.unmodifiableSet(sections.keySet());
	}

	/**
	 * The records of a section, as fresh copies the caller may change; an empty list when the file
	 * has no such section.
	 */
	public List<Map<String, String>> section(String name) {
		List<Map<String, String>> copies = new ArrayList<Map<String, String>>();
		List<Map<String, String>> records = sections.get(name);
		if (records != null) {
			for (Map<String, String> record : records) {
				copies.add(new LinkedHashMap<String, String>(record));
			}
		}
		return copies;
	}

	/**
	 * A copy of the first record of a section whose value under key equals value, or null.
	 */
	public Map<String, String> first(String name, String key, String value) {
		for (Map<String, String> record : section(name)) {
			if (value != null && value.equals(record.get(key))) {
				return record;
			}
		}
		return null;
	}
}
