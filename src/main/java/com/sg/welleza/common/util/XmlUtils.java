package com.sg.welleza.common.util;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * DOM 탐색 유틸리티. A null parent is treated as an element without children.
 */
public class XmlUtils
{
	public static Element getFirstChildElement(Element parent, String name)
	{
		List list = getChildElements(parent, name);
		return list.isEmpty() ? null : (Element)list.get(0);
	}

	public static List getChildElements(Element parent, String name)
	{
		ArrayList list = new ArrayList();
		if (parent == null) return list;
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(((Element)n).getTagName())) {
				list.add(n);
			}
		}
		return list;
	}

	public static String getChildElementValue(Element parent, String name)
	{
		return getNodeValue(getFirstChildElement(parent, name));
	}

	/**
	 * @return 요소의 텍스트(앞뒤 공백 제거), 요소가 없으면 null
	 */
	public static String getNodeValue(Element element)
	{
		return element == null ? null : element.getTextContent().trim();
	}
}
