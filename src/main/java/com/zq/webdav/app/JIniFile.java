/*
 * Holds an ini file's sections and keys in insertion-ordered maps: the constructor loads them from
 * the file, and UpdateFile rewrites the whole file from the maps. Reads fall back to the caller's
 * default when a section or key is missing. Integers and booleans are stored as text, booleans as
 * 1 or 0. Writes change only the maps, so nothing reaches the disk until UpdateFile runs.
 */
package com.zq.webdav.app;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An ini file of [section] lines and key=value lines, read whole when made. Writes change the copy
 * in memory; UpdateFile saves it.
 */
public class JIniFile {
	private final File m_file;
	private final Map<String, Map<String, String>> m_sections = new LinkedHashMap<String, Map<String, String>>();

	public JIniFile(String strFileName) {
		m_file = new File(strFileName);
		// A missing file leaves the maps empty; UpdateFile can create it later.
		if (!m_file.exists())
			return;
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(m_file), "UTF-8"));
			try {
				Map<String, String> section = null;
				String strLine;
				while ((strLine = reader.readLine()) != null) {
					String strTrim = strLine.trim();
					int iPos = strLine.indexOf('=');
					if (strTrim.startsWith("[") && strTrim.endsWith("]")) {
						// A repeated section header reopens the same map, so its keys merge and a
						// repeated key keeps its last value.
						section = getSection(strTrim.substring(1, strTrim.length() - 1));
					} else if (section != null && iPos != -1) {
						// The key is trimmed, but the value is kept exactly as written after the
						// first '=', spaces included. Lines before any section header, or without
						// an '=', are dropped.
						section.put(strLine.substring(0, iPos).trim(), strLine.substring(iPos + 1));
					}
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private Map<String, String> getSection(String strSection) {
		Map<String, String> section = m_sections.get(strSection);
		if (section == null) {
			section = new LinkedHashMap<String, String>();
			m_sections.put(strSection, section);
		}
		return section;
	}

	public boolean IsFileExist() {
		return m_file.exists();
	}

	public String ReadString(String strSection, String strKey, String strDefault) {
		Map<String, String> section = m_sections.get(strSection);
		if (section == null || !section.containsKey(strKey))
			return strDefault;
		return section.get(strKey);
	}

	public int ReadInteger(String strSection, String strKey, int iDefault) {
		try {
			// The default goes in as text, so a missing key parses back to it. A value such as
			// "abc", or one out of int range, also returns the default.
			return Integer.parseInt(ReadString(strSection, strKey, "" + iDefault).trim());
		} catch (NumberFormatException e) {
			return iDefault;
		}
	}

	public boolean ReadBool(String strSection, String strKey, boolean bDefault) {
		// Any nonzero integer reads as true.
		return ReadInteger(strSection, strKey, bDefault ? 1 : 0) != 0;
	}

	public void WriteString(String strSection, String strKey, String strValue) {
		getSection(strSection).put(strKey, strValue);
	}

	public void WriteInteger(String strSection, String strKey, int iValue) {
		WriteString(strSection, strKey, "" + iValue);
	}

	public void WriteBool(String strSection, String strKey, boolean bValue) {
		WriteString(strSection, strKey, bValue ? "1" : "0");
	}

	/**
	 * Saves all sections to the file, making its folder first.
	 */
	public boolean UpdateFile() {
		m_file.getParentFile().mkdirs();
		try {
			Writer writer = new OutputStreamWriter(new FileOutputStream(m_file), "UTF-8");
			try {
				for (Map.Entry<String, Map<String, String>> section : m_sections.entrySet()) {
					writer.write("[" + section.getKey() + "]\n");
					for (Map.Entry<String, String> entry : section.getValue().entrySet())
						writer.write(entry.getKey() + "=" + entry.getValue() + "\n");
					// A blank line follows each section; the constructor ignores it because it has
					// no '='.
					writer.write("\n");
				}
			} finally {
				writer.close();
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
