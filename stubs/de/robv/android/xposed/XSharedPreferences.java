// Stand-in for the Xposed framework (a host program, not served by any registry): reads another
// app's default preferences (<package>_preferences.xml in its shared_prefs folder, which that app
// makes world-readable) once, when created. Only boolean entries are read. The data folder is
// /data/data, or the host's system property xposed.datadir.
package de.robv.android.xposed;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

public final class XSharedPreferences {

	public XSharedPreferences(final String packageName) {
		final File file = new File(System.getProperty("xposed.datadir", "/data/data"),
			packageName + "/shared_prefs/" + packageName + "_preferences.xml");
		if (! file.isFile()) return;	// An app that never saved its preferences
		try {
			final NodeList entries = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName("boolean");
			for (int i = 0; i < entries.getLength(); i ++) {
				final Element entry = (Element) entries.item(i);
				booleans.put(entry.getAttribute("name"), Boolean.parseBoolean(entry.getAttribute("value")));
			}
		} catch (final Exception e) {
			throw new IllegalStateException("Unreadable preferences: " + file, e);
		}
	}

	public boolean getBoolean(final String key, final boolean defValue) {
		return booleans.getOrDefault(key, defValue);
	}

	private final Map<String, Boolean> booleans = new HashMap<>();
}
