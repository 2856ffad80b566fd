/*
 * Parses an INI-style file once, in the constructor, into a map from section name to key to every
 * value given for that key, and get hands back one section's map. Lines before the first header
 * are skipped, a repeated header reopens the same section, and lines with no '=' or a leading '='
 * are ignored.
 */
package com.evvofen.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 读取INI配置文件：每个节下的键对应其所有取值
 */
public class ConfigReader {
	private Map<String, Map<String, List<String>>> sections = new HashMap<String, Map<String, List<String>>>();

	public ConfigReader(String path) {
		Map<String, List<String>> section = null;
		try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.startsWith("[") && line.endsWith("]")) {
					String sectionName = line.substring(1, line.length() - 1).trim();
					section = sections.get(sectionName);
					if (section == null) {
						section = new HashMap<String, List<String>>();
						sections.put(sectionName, section);
					}
				} else if (section != null && line.indexOf('=') > 0) {
					String key = line.substring(0, line.indexOf('=')).trim();
					if (!section.containsKey(key)) {
						section.put(key, new ArrayList<String>());
					}
					// Values are appended in file order, so a repeated key builds up a list:
					// "key=a" then "key = b" gives [a, b] after trimming.
					section.get(key).add(line.substring(line.indexOf('=') + 1).trim());
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			// A read failure is printed and rethrown unchecked, so no reader is returned.
			throw new UncheckedIOException(e);
		}
	}

	public Map<String, List<String>> get(String section) {
		// Returns null for a section name that never appeared.
		return sections.get(section);
	}
}
