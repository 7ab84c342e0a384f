package com.zoho.security.transparency;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.security.SecurityFilter;
import com.zoho.security.eventfw.EventDataProcessor;

import example.ExampleServlet;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.webapp.WebAppContext;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs example/webapp in Jetty, beside a copy of its filters in monitor mode under /monitor, and sends
 * it real requests, signed in as the support agent of stubs/users.json.
 */
public class AuditFilterTest
{
	/**
	 * A handler on this logger sees each event the filters push, since the event processor writes
	 * them as log records.
	 */
	private static final Logger EVENT_LOGGER = Logger.getLogger(EventDataProcessor.class.getName());
	/**
	 * Jetty's threads add records while test methods read them, hence a copy-on-write list.
	 */
	private static final List<LogRecord> EVENTS = new CopyOnWriteArrayList<LogRecord>();
	private static final HttpClient CLIENT = HttpClient.newHttpClient();
	private static Server server;
	private static String base;

	@BeforeAll
	public static void start() throws Exception
	{
		// Added before the server starts, so events pushed while the filters initialise are
		// captured too.
		EVENT_LOGGER.addHandler(new Handler()
		{
			public void publish(LogRecord record)
			{
				EVENTS.add(record);
			}

			public void flush()
			{
			}

			public void close()
			{
			}
		});
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		// No port is set, so Jetty picks a free one; the real port is read after start.
		connector.setHost("localhost");
		server.addConnector(connector);
		WebAppContext webApp = new WebAppContext("example/webapp", "/");
		// The webapp takes classes from the test's loader, so it shares static state with the
		// test: this logger, the signed-in user and the filter settings.
		webApp.setParentLoaderPriority(true);
		ServletContextHandler monitor = new ServletContextHandler();
		monitor.setContextPath("/monitor");
		monitor.addFilter(SecurityFilter.class, "/*", null);
		// Same filters as the webapp, with enforcement off, to show what monitor mode lets
		// through.
		monitor.addFilter(AuditFilter.class, "/*", null).setInitParameter(AuditFilterConstants.IS_ENFORCEMENT, "false");
		monitor.addServlet(ExampleServlet.class, "/");
		// The monitor context only takes paths under /monitor; all other requests fall through to
		// the webapp at "/".
		server.setHandler(new HandlerList(monitor, webApp));
		server.start();
		base = "http://localhost:" + connector.getLocalPort();
		// Set only after start, because the port is known only then; getDeskDomain reads the
		// property on each call, so the filters see it.
		System.setProperty("security.desk.domain", base);
	}

	@AfterAll
	public static void stop() throws Exception
	{
		server.stop();
	}

	private static HttpResponse<String> get(String url, String... headers) throws Exception
	{
		// Every request carries the agent's IAM ticket, so it is signed in as the agent; "&" is
		// used when the URL already has a query.
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + url + (url.contains("?") ? "&" : "?") + "ticket=agent-ticket"));
		// Headers come as name, value pairs; an odd count throws.
		for(int i = 0; i < headers.length; i += 2)
		{
			request.header(headers[i], headers[i + 1]);
		}
		return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	private static String access(String tabId, String ticketId, String orgId)
	{
		// A full audited access with tab, ticket, organisation and justification code R1.
		return "/admin/customer?af_tabId=" + tabId + "&af_support_ticket_id=" + ticketId + "&af_orgId=" + orgId + "&af_justification_code=R1";
	}

	private static boolean pushed(String eventName, String key, String value)
	{
		// Records with no parameters are skipped; otherwise the first parameter is the event name
		// and the second the event's field map.
		return EVENTS.stream().anyMatch(e -> e.getParameters() != null && eventName.equals(e.getParameters()[0]) && value.equals(((Map<?, ?>) e.getParameters()[1]).get(key)));
	}

	@Test
	public void startUpReportsIncompleteRules()
	{
		assertTrue(pushed(AuditFilterConstants.ATTRIBUTE_MISSING, AuditFilterConstants.PATH, "/admin/export"));
		assertTrue(pushed(AuditFilterConstants.ATTRIBUTE_MISSING, AuditFilterConstants.MISSING_ATTRIBUTE, AuditFilterConstants.DESCRIPTION));
	}

	@Test
	public void unguardedAndCustomerFacingURLsPassUntouched() throws Exception
	{
		for(String url : new String[] {"/hello", "/account"})
		{
			HttpResponse<String> response = get(url);
			assertEquals(200, response.statusCode());
			assertEquals("owner: none", response.body().trim());
		}
	}

	@Test
	public void auditedAccessIsReportedAndItsTabReusesTheTicket() throws Exception
	{
		// The encoded suffix extends the justification parameter to "R1, call: 12 Dec", which
		// comes back as the reason.
		HttpResponse<String> response = get(access("tab-audit", "7", "200") + "%2C%20call%3A%2012%20Dec");
		assertEquals(200, response.statusCode());
		assertEquals("owner: 2002\naudited: owner 2002, ticket 7, reason R1, call: 12 Dec", response.body().trim());
		assertTrue(pushed(AuditFilterConstants.DATA_ACCESS, AuditFilterConstants.AF_TICKET_ID, "7"));
		// The orgId header selects the organisation whose ticket 7 should now hold the private
		// access comment.
		JSONObject comments = new JSONObject(get("/api/v1/tickets/7/comments", "orgId", "200").body());
		JSONObject comment = comments.getJSONArray("data").getJSONObject(0);
		assertEquals("Accessed by agent@support.test for viewing the customer account", comment.getString("content"));
		assertEquals(false, comment.getBoolean("isPublic"));

		// The tab cookie is named after the tab id; only its name=value part is sent back.
		String cookie = response.headers().firstValue("Set-Cookie").get().split(";")[0];
		assertTrue(cookie.startsWith("tab-audit="));
		// With the cookie, the tab id alone is enough to repeat the access without ticket
		// parameters.
		assertEquals(response.body(), get("/admin/customer?af_tabId=tab-audit", "Cookie", cookie).body());
		// With no tab id in the URL, it is taken from the adminreferer header's query.
		assertTrue(get("/admin/customer", "Cookie", cookie, "adminreferer", base + "/admin?af_tabId=tab-audit").body().startsWith("owner: 2002"));
	}

	@Test
	public void enforcementRefusesAccessWithoutAnOpenTicketOfAKnownCustomer() throws Exception
	{
		// Each refused access uses its own tab id, so the unordered iteration of Map.of does not
		// change the result.
		Map<String, String> refusals = Map.of("/admin/customer", "TAB_ID_IS_MANDATORY",
				"/admin/customer?af_tabId=tab-none", "DESK_TICKET_OR_ORG_ID_NOT_FOUND",
				access("tab-9", "9", "100"), "INVALID_DESK_TICKET",
				access("tab-2", "2", "100"), "CLOSED_DESK_TICKET",
				access("tab-3", "3", "100"), "CUSTOMER_DATA_ACCESS_RESTRICTED",
				access("tab-4", "4", "100"), "CUSTOMER_MAIL_ID_NOT_FOUND",
				access("tab-5", "5", "100"), "USER_NOT_FOUND");
		for(Map.Entry<String, String> refusal : refusals.entrySet())
		{
			HttpResponse<String> response = get(refusal.getKey());
			assertEquals(403, response.statusCode(), refusal.getKey());
			assertEquals(refusal.getValue(), response.body(), refusal.getKey());
		}
	}

	@Test
	public void monitorModeLetsRefusedRequestsOn() throws Exception
	{
		// Refused requests pass in monitor mode, but no owner is set for them.
		for(String url : new String[] {"/monitor/admin/customer", "/monitor" + access("tab-m2", "2", "100")})
		{
			HttpResponse<String> response = get(url);
			assertEquals(200, response.statusCode(), url);
			assertEquals("owner: none", response.body().trim(), url);
		}
	}

	@Test
	public void auditedAccessReachesSystemSpacesOnly() throws Exception
	{
		// Under an audited access only the system space "shared" is reachable; a customer space is
		// refused, while the unaudited /account reaches it.
		assertEquals(200, get(access("tab-space", "1", "100") + "&space=shared").statusCode());
		assertEquals(403, get(access("tab-space", "1", "100") + "&space=customer-space").statusCode());
		assertEquals(200, get("/account?space=customer-space").statusCode());
	}

	@Test
	public void deskProfileIsTheSignedInAgents()
	{
		// The test thread serves no request, so the agent is signed in by hand and cleared in
		// finally, so that no user stays on this thread.
		IAMUtil.setCurrentUser(IAMProxy.getInstance().getUserAPI().getUserByTicket("agent-ticket"));
		try
		{
			assertEquals("agent@support.test", DeskAPI.getCurrentUserProfile("100", base).getString("email"));
		}
		finally
		{
			IAMUtil.setCurrentUser(null);
		}
	}
}
