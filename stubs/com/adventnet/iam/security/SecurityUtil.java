// Stand-in for the security framework's utilities: the configuration directory (system property
// security.conf.dir, default conf) and the request served on this thread, set by SecurityFilter.
package com.adventnet.iam.security;

import javax.servlet.http.HttpServletRequest;

public class SecurityUtil
{
	private static final ThreadLocal<HttpServletRequest> CURRENT_REQUEST = new ThreadLocal<HttpServletRequest>();

	public static String getSecurityConfigurationDir()
	{
		return System.getProperty("security.conf.dir", "conf");
	}

	public static HttpServletRequest getCurrentRequest()
	{
		return CURRENT_REQUEST.get();
	}

	static void setCurrentRequest(HttpServletRequest request)
	{
		CURRENT_REQUEST.set(request);
	}
}
