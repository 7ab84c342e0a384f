// Stand-in for the security framework's filter, the part of it that AuditFilter rests on: loads
// security.xml, signs in the user whose IAM ticket the request's "ticket" parameter carries, wraps a
// request that matches an action rule, and answers an IAMSecurityException with 403 and its code.
package com.adventnet.iam.security;

import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;

import java.io.File;
import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SecurityFilter implements Filter
{
	private SecurityFilterProperties properties;

	@Override
	public void init(FilterConfig filterConfig) throws ServletException
	{
		try
		{
			properties = new SecurityFilterProperties(new File(SecurityUtil.getSecurityConfigurationDir(), "security.xml"));
		}
		catch(Exception e)
		{
			throw new ServletException("security.xml can not be loaded", e);
		}
		SecurityFilterProperties.FILTER_INSTANCES.put(filterConfig.getServletContext().getContextPath(), properties);
	}

	@Override
	public void doFilter(ServletRequest sRequest, ServletResponse sResponse, FilterChain filterChain) throws IOException, ServletException
	{
		HttpServletRequest request = (HttpServletRequest) sRequest;
		ActionRule actionRule = getActionRule(request);
		if(actionRule != null)
		{
			request = new SecurityRequestWrapper(request, actionRule);
		}
		String ticket = request.getParameter("ticket");
		SecurityUtil.setCurrentRequest(request);
		IAMUtil.setCurrentUser(ticket != null ? IAMProxy.getInstance().getUserAPI().getUserByTicket(ticket) : null);
		try
		{
			filterChain.doFilter(request, sResponse);
		}
		catch(IAMSecurityException e)
		{
			HttpServletResponse response = (HttpServletResponse) sResponse;
			response.setStatus(HttpServletResponse.SC_FORBIDDEN);
			response.getWriter().print(e.getMessage());
		}
		finally
		{
			SecurityUtil.setCurrentRequest(null);
			IAMUtil.setCurrentUser(null);
		}
	}

	private ActionRule getActionRule(HttpServletRequest request)
	{
		String path = request.getRequestURI().substring(request.getContextPath().length());
		for(URLRule urlRule : properties.getAllURLRule())
		{
			for(ActionRule actionRule : urlRule.getAllActionRule())
			{
				if(actionRule.getPath().equals(path) && actionRule.getMethod().equalsIgnoreCase(request.getMethod()))
				{
					return actionRule;
				}
			}
		}
		return null;
	}
}
