package com.ellazo.crypto.config;

import com.ellazo.logging.LoggerConfig;
import com.sg.welleza.common.util.XmlUtils;

import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

/**
 * Logger settings read from a <Loggers> element:
 * <pre>
 * &lt;Loggers defaultLevel="info"&gt;
 *   &lt;Logger id="console" type="console" MessageFormat="{0,date,HH:mm:ss} {2}"/&gt;
 *   &lt;Logger id="file" type="file" classname="my.LogWriterImpl" .../&gt;
 *   &lt;Level name="com.sg.welleza" value="debug"/&gt;
 * &lt;/Loggers&gt;
 * </pre>
 * Every attribute of a Logger element becomes an entry of its map.
 */
public class LoggerInfo {
	private LoggerConfig loggerConfig;

	public LoggerInfo(Element current) {
		if ( !current.getTagName().equals("Loggers")) {
			throw new IllegalArgumentException("Illegal Configuration Data, Not Loggers Element");
		}

		HashMap entries = new HashMap();
		List loggers = XmlUtils.getChildElements(current, "Logger");
		for (int i = 0; i < loggers.size(); i++) {
			HashMap entry = new HashMap();
			NamedNodeMap attrs = ((Element)loggers.get(i)).getAttributes();
			for (int j = 0; j < attrs.getLength(); j++) {
				Attr attr = (Attr)attrs.item(j);
				entry.put(attr.getName(), GlobalProperties.getInstance().getGlobalValue(attr.getValue()));
			}
			entries.put(entry.get("id"), entry);
		}

		HashMap levels = new HashMap();
		List list = XmlUtils.getChildElements(current, "Level");
		for (int i = 0; i < list.size(); i++) {
			Element level = (Element)list.get(i);
			levels.put(level.getAttribute("name"), level.getAttribute("value"));
		}

		String defaultLevel = current.getAttribute("defaultLevel");
		loggerConfig = new LoggerConfig(entries, levels, defaultLevel.length() > 0 ? defaultLevel : "info");
	}

	public LoggerConfig getLoggerConfig() {
		return loggerConfig;
	}
}
