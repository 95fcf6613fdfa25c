/*
 * Process-wide store of configuration metadata and of named variables used for ${name}
 * substitution across the configuration sections. Variables come from Property elements in init
 * and from setVariable. Each one is kept twice: by bare name for lookups and as "${name}" for
 * substitution. getGlobalValue replaces a single placeholder in a string, so a section's values
 * resolve correctly only after the variables they use are loaded.
 */
package com.ellazo.crypto.config;

import com.sg.welleza.common.util.XmlUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;

/**
 * 전역 환경변수
 * 
 */
public class GlobalProperties {
	private static GlobalProperties instance = null;
	
	/**
	 * Created lazily on first use; synchronization ensures that concurrent first calls share a
	 * single instance.
	 */
	public static synchronized GlobalProperties getInstance() {
		if ( instance == null )
		{
			instance = new GlobalProperties();
		}
		
		return instance; 
	}

	/**
	 * Maps "${name}" to a value for substitution, while variables maps the bare name to the same
	 * value.
	 */
	private HashMap keywords = new HashMap();
	private HashMap variables = new HashMap();
	
	private String version;
	private String issuer;
	private Date created = new Date();
	private Date lastModified = new Date();
	private String comment;
	
	/**
	 * Dates are parsed as a four-digit year, month and day separated by hyphens.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	
	private GlobalProperties() {}
	
	public void init ( Element current ) {
		if ( !current.getTagName().equals("Properties")) {
			throw new IllegalArgumentException("Illegal Configuration Data, Not Properties Element");
		}

        //Global Properties
		version = XmlUtils.getChildElementValue(current, "Version");
		issuer = XmlUtils.getChildElementValue(current, "Issuer");
		try {
			// Created and LastModified must both parse, or an IllegalArgumentException is thrown;
			// Comment is read only after both succeed.
			created = dateFormat.parse(XmlUtils.getChildElementValue(current, "Created"));
			lastModified = dateFormat.parse(XmlUtils.getChildElementValue(current, "LastModified"));
			comment = XmlUtils.getChildElementValue(current, "Comment");
		}
        catch(ParseException e) {
        	throw new IllegalArgumentException("Properties parse error: " + e.getMessage());
        }

		Element gv = XmlUtils.getFirstChildElement(current, "GlobalVariables");
		// Without GlobalVariables only the metadata is updated, and existing variables are kept.
		if ( gv == null ) return;
		List childs = XmlUtils.getChildElements(gv, "Property");
		for ( int i = 0; i < childs.size(); i++ ) {
			Element p = (Element)childs.get(i);
			String name = p.getAttribute("name");
			//환경변수가 들어있을 수도 있다.
			String value = getGlobalValue(XmlUtils.getNodeValue(p));
			// Both maps are updated together so lookup and substitution agree; a repeated name
			// keeps its last value.
			keywords.put("${" + name + "}", value);
			variables.put(name, value);
		}
	}
	
	/**
	 * @return Returns the variables.
	 */
	public HashMap getVariables() {
		return variables;
	}

	public String getVariable(String name) {
		return (String) variables.get(name);
	}

	public void setVariable(String name, String value) {
		variables.put(name, value);
		// Mirrors the double entry made in init, so a variable set here is also substituted by
		// getGlobalValue.
		keywords.put("${" + name + "}", value);
	}

	/**
	 * @return Returns the version.
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * @param version The version to set.
	 */
	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * @return Returns the issuer.
	 */
	public String getIssuer() {
		return issuer;
	}

	/**
	 * @param issuer The issuer to set.
	 */
	public void setIssuer(String issuer) {
		this.issuer = issuer;
	}

	/**
	 * @return Returns the created.
	 */
	public Date getCreated() {
		return created;
	}

	/**
	 * @param created The created to set.
	 */
	public void setCreated(Date created) {
		this.created = created;
	}

	/**
	 * @return Returns the lastModified.
	 */
	public Date getLastModified() {
		return lastModified;
	}

	/**
	 * @param lastModified The lastModified to set.
	 */
	public void setLastModified(Date lastModified) {
		this.lastModified = lastModified;
	}

	/**
	 * @return Returns the comment.
	 */
	public String getComment() {
		return comment;
	}

	/**
	 * @param comment The comment to set.
	 */
	public void setComment(String comment) {
		this.comment = comment;
	}

	/**
	 * 전역변수를 포함하고 있는 전체문자열 or 전역변수만 있는 문자열에서 전역변수를 변환시킨다.
	 * 
	 * @param value
	 * @return
	 */
	public String getGlobalValue(String value) {
		// A null input returns null.
		if(value == null || variables == null) return null;
		
		// Keywords are scanned in HashMap order, and only the first one found is replaced, at its
		// first occurrence, before returning. For example, "${home.dir}/conf" with home.dir set to
		// /opt/app gives "/opt/app/conf", and any second placeholder stays as written.
		Iterator names = keywords.keySet().iterator();
		int idx = -1;
		while(names.hasNext()) {
			String keyword = (String) names.next();
			idx = value.indexOf(keyword);
			if(idx <= -1) continue;
			StringBuffer buffer = new StringBuffer();
			buffer.append(value.substring(0, idx));
			buffer.append((String) keywords.get(keyword));
			buffer.append(value.substring(idx + keyword.length(), value.length()));
			return buffer.toString();
		}
		
		// A string with no known placeholder is returned unchanged.
		return value;
	}
}
