/*
 * Calls the ticket service's REST API at a per-request domain to read a ticket, post a comment to
 * it, or read the caller's profile. Each call authenticates by appending the current IAM ticket as
 * a query parameter and sends the org id in an orgId header. All go through connectDesk, which
 * returns the parsed JSON body only for HTTP 200 and null otherwise.
 */
package com.zoho.security.transparency;

import com.adventnet.iam.IAMUtil;
import com.zoho.security.agent.HttpCall;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DeskAPI {
	
	private static final Logger LOGGER = Logger.getLogger(DeskAPI.class.getName());
	private static final String DESK_TICKET_API = "/api/v1/tickets/";
	private static final String DESK_MY_PROFILE_API = "/api/v1/myProfile";
	private static final String DESK_COMMENT_API = "/comments";
	private static final String IAM_TICKET_PARAM = "ticket";
	private static final String ORG_ID_HEADER = "orgId";
	public static final String TO_ERROR_CODE = "errorCode";
	public static final String TO_MESSAGE = "message";
	public static final String TO_STATUS = "status";
	public static final String TO_IS_CUSTOMER_DATA_ACCESS_ALLOWED = "IS_CUSTOMER_DATA_ACCESS_ALLOWED";
	public static final String TO_CONTACT = "contact";
	public static final String TO_EMAIL = "email";
	public static final String TO_COMMENT_IS_PUBLIC = "isPublic";
	public static final String TO_COMMENT_CONTENT_TYPE = "contentType";
	public static final String TO_COMMENT_CONTENT = "content";
	
	/**
	 * For domain D and ticket 12 the URL is D/api/v1/tickets/12 plus the ticket and include
	 * parameters; the contact data it asks for is where AuditFilter finds the owner's mail.
	 */
	public static JSONObject getTicketDetail(String orgId, String ticketId, String deskDomain)
	{
		String iamTicket = IAMUtil.getCurrentTicket();
		String url = deskDomain + DESK_TICKET_API + ticketId;
		url = HttpCall.appendParams(url, IAM_TICKET_PARAM + "=" + iamTicket);
		
		// Adding Include string for lookups
		url = HttpCall.appendParams(url, "include=contacts,products,assignee,departments,team");
		
		Map<String, String> headers = new HashMap<String, String>();
		headers.put(ORG_ID_HEADER, orgId);
		
		return connectDesk(url, "GET", null, headers);
	}
	
	/**
	 * Posts a private HTML comment, with isPublic false, to the ticket's comments endpoint;
	 * content goes into the JSON body unchanged.
	 */
	public static JSONObject updateAccesInfo(String orgId, String ticketId, String content, String deskDomain)
	{
		String iamTicket = IAMUtil.getCurrentTicket();
		String url = deskDomain + DESK_TICKET_API + ticketId + DESK_COMMENT_API;
		url = HttpCall.appendParams(url, IAM_TICKET_PARAM + "=" + iamTicket);
		Map<String, String> headers = new HashMap<String, String>();
		headers.put(ORG_ID_HEADER, orgId);
		
		JSONObject ticketCommentObject = new JSONObject();
		ticketCommentObject.put(TO_COMMENT_IS_PUBLIC, false);
		ticketCommentObject.put(TO_COMMENT_CONTENT_TYPE, "html");
		ticketCommentObject.put(TO_COMMENT_CONTENT, content);
		
		return connectDesk(url, "POST", ticketCommentObject.toString(), headers);
	}
	
	/**
	 * Reads the profile of the user behind the current IAM ticket within the given org.
	 */
	public static JSONObject getCurrentUserProfile(String orgId, String deskDomain)
	{
		String iamTicket = IAMUtil.getCurrentTicket();
		String url = deskDomain + DESK_MY_PROFILE_API;
		url = HttpCall.appendParams(url, IAM_TICKET_PARAM + "=" + iamTicket);
		Map<String, String> headers = new HashMap<String, String>();
		headers.put(ORG_ID_HEADER, orgId);
		
		return connectDesk(url, "GET", null, headers);
	}
	
	/**
	 * Transport errors, non-200 codes and empty bodies all yield null and differ only in the log;
	 * a 200 body that is not a JSON object makes the JSONObject constructor throw out of this
	 * method.
	 */
	protected static JSONObject connectDesk(String url, String method, String body, Map<String, String> headers)
	{
		String responseString = null;
		int statusCode = -1;
		try
		{
			HttpCall call = new HttpCall(url, method, body, headers);
			statusCode = call.getResponseCode();
			responseString = call.getResponse();
		}
		catch(Exception e)
		{
			LOGGER.log(Level.WARNING, "Exception occurred while fetching ticketDetails for audit filter. Message : {0}", new Object[] {e.getMessage()});
			return null;
		}
		
		if(statusCode == HttpURLConnection.HTTP_OK && responseString != null)
		{
			return new JSONObject(responseString);
		}
		else
		{
			LOGGER.log(Level.SEVERE, "Exception occurred while fetching ticket details . Status Code : {0}, Message : {1}", new Object[] {statusCode, responseString});
			return null;
		}
			
	}

}
