// Stand-in for the security framework's request wrapper: a request whose URL matched an action rule.
package com.adventnet.iam.security;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class SecurityRequestWrapper extends HttpServletRequestWrapper
{
	private final ActionRule actionRule;

	SecurityRequestWrapper(HttpServletRequest request, ActionRule actionRule)
	{
		super(request);
		this.actionRule = actionRule;
		setAttribute(SecurityRequestWrapper.class.getName(), this);
	}

	public ActionRule getURLActionRule()
	{
		return actionRule;
	}
}
