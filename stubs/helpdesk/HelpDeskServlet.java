// Stand-in for the help-desk server: serves under /api/v1 the calls that DeskAPI makes, to the
// signed-in IAM user, for the tickets of the file named by the system property desk.tickets.file
// (default stubs/tickets.json), {orgId: {ticketId: ticket}}. Comments are kept in memory.
package helpdesk;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class HelpDeskServlet extends HttpServlet
{
	private JSONObject organisations;

	@Override
	public void init() throws ServletException
	{
		try
		{
			organisations = new JSONObject(Files.readString(Paths.get(System.getProperty("desk.tickets.file", "stubs/tickets.json"))));
		}
		catch(IOException e)
		{
			throw new ServletException("tickets file can not be read", e);
		}
	}

	@Override
	protected synchronized void service(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		User user = IAMUtil.getCurrentUser();
		String[] path = String.valueOf(request.getPathInfo()).split("/");
		JSONObject organisation = organisations.optJSONObject(String.valueOf(request.getHeader("orgId")));
		JSONObject ticket = (organisation != null && path.length > 2) ? organisation.optJSONObject(path[2]) : null;
		boolean isGet = "GET".equals(request.getMethod());
		JSONObject answer;
		if(user == null)
		{
			answer = error(response, HttpServletResponse.SC_UNAUTHORIZED, "UNAUTHORIZED", "No signed-in user");
		}
		else if(isGet && path.length == 2 && path[1].equals("myProfile"))
		{
			answer = new JSONObject().put("email", user.getPrimaryEmail()).put("zuid", user.getZuid());
		}
		else if(ticket == null)
		{
			answer = error(response, HttpServletResponse.SC_NOT_FOUND, "NOT_FOUND", "No such ticket or organisation");
		}
		else if(isGet && path.length == 3)
		{
			answer = ticket;
		}
		else if(path.length == 4 && path[3].equals("comments"))
		{
			if(!isGet)
			{
				ticket.append("comments", new JSONObject(new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8)));
			}
			JSONArray comments = ticket.optJSONArray("comments");
			answer = isGet ? new JSONObject().put("data", comments != null ? comments : new JSONArray()) : comments.getJSONObject(comments.length() - 1);
		}
		else
		{
			answer = error(response, HttpServletResponse.SC_NOT_FOUND, "NOT_FOUND", "No such call");
		}
		response.setContentType("application/json");
		response.getWriter().print(answer);
	}

	private static JSONObject error(HttpServletResponse response, int status, String errorCode, String message)
	{
		response.setStatus(status);
		return new JSONObject().put("errorCode", errorCode).put("message", message);
	}
}
