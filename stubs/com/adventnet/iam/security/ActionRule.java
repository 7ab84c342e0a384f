// Stand-in for the security framework's action rule: one <action> of a <url> in security.xml.
package com.adventnet.iam.security;

import org.w3c.dom.Element;

public class ActionRule
{
	private final String path;
	private final Element action;

	ActionRule(String path, Element action)
	{
		this.path = path;
		this.action = action;
	}

	private String attribute(String name)
	{
		return action.hasAttribute(name) ? action.getAttribute(name) : null;
	}

	public String getPath()
	{
		return path;
	}

	public String getMethod()
	{
		return attribute("method");
	}

	public String[] getRoles()
	{
		String roles = attribute("roles");
		return roles != null ? roles.split(",") : null;
	}

	public String getAllowAccessFor()
	{
		return attribute("allow-access-for");
	}

	public String getDescription()
	{
		return attribute("description");
	}

	public String getOperationValue()
	{
		return attribute("operation-value");
	}
}
