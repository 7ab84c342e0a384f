// The example application's servlet: answers with the owner whose data the request may reach and,
// for a space named in the "space" parameter, asks AccessControlImpl first, as the persistence layer does.
package example;

import com.adventnet.iam.IAMUtil;
import com.adventnet.persistence.AccessControl;
import com.zoho.security.transparency.AccessControlImpl;
import com.zoho.security.transparency.AuditFilterConstants;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ExampleServlet extends HttpServlet
{
	/**
	 * One instance serves every request of this servlet, so AccessControlImpl is shared across
	 * threads.
	 */
	private final AccessControl accessControl = new AccessControlImpl();

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		Object ownerZUID = request.getAttribute(AuditFilterConstants.OWNER_ZUID);
		String space = request.getParameter("space");
		// With no signed-in user the agent id is -1.
		long agentZUID = IAMUtil.getCurrentUser() != null ? Long.parseLong(IAMUtil.getCurrentUser().getZuid()) : -1;
		// The owner attribute is cast to String and parsed, so it must hold a decimal id; a
		// missing owner is passed as -1. Without a "space" parameter nothing is asked.
		if(space != null && !accessControl.isResourceAllowed(agentZUID, ownerZUID != null ? Long.parseLong((String) ownerZUID) : -1, space, 0))
		{
			response.sendError(HttpServletResponse.SC_FORBIDDEN, "Space " + space + " is refused");
			return;
		}
		// Requests that carry no owner answer "owner: none", which the tests expect for unguarded
		// and refused-but-monitored URLs.
		response.getWriter().println("owner: " + (ownerZUID != null ? ownerZUID : "none"));
	}
}
