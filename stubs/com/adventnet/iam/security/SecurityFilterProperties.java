// Stand-in for the security framework's settings: the URL rules and desk domain of one security.xml,
// one instance a web application (context path). The system property security.desk.domain overrides
// the desk domain.
package com.adventnet.iam.security;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SecurityFilterProperties
{
	public static final Map<String, SecurityFilterProperties> FILTER_INSTANCES = new ConcurrentHashMap<String, SecurityFilterProperties>();
	private final List<URLRule> urlRules = new ArrayList<URLRule>();
	private final String deskDomain;

	SecurityFilterProperties(File securityFile) throws Exception
	{
		Element security = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(securityFile).getDocumentElement();
		deskDomain = security.getAttribute("desk-domain");
		NodeList urls = security.getElementsByTagName("url");
		for(int i = 0; i < urls.getLength(); i++)
		{
			urlRules.add(new URLRule((Element) urls.item(i)));
		}
	}

	public static SecurityFilterProperties getInstance(HttpServletRequest request)
	{
		return FILTER_INSTANCES.get(request.getContextPath());
	}

	public Collection<URLRule> getAllURLRule()
	{
		return urlRules;
	}

	public String getDeskDomain()
	{
		return System.getProperty("security.desk.domain", deskDomain);
	}
}
