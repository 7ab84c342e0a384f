// Stand-in for the security framework's URL rule: one <url> of security.xml with its actions.
package com.adventnet.iam.security;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class URLRule
{
	private final List<ActionRule> actionRules = new ArrayList<ActionRule>();

	URLRule(Element url)
	{
		NodeList actions = url.getElementsByTagName("action");
		for(int i = 0; i < actions.getLength(); i++)
		{
			actionRules.add(new ActionRule(url.getAttribute("path"), (Element) actions.item(i)));
		}
	}

	public List<ActionRule> getAllActionRule()
	{
		return actionRules;
	}
}
