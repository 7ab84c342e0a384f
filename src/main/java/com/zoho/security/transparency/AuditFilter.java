/*
 * Servlet filter that gates role-restricted URLs behind a support ticket. For a rule with roles
 * and allow-access-for, it resolves ticket, org and reason ids from request parameters or an
 * encrypted per-tab cookie, validates the ticket through DeskAPI, and records the ticket owner on
 * the request for AccessControlImpl. init loads audit event definitions, reports incomplete action
 * rules and reads init parameters into the fields doFilter uses. After a 200 response it calls the
 * optional handler, pushes a DATA_ACCESS event and may comment on the ticket; without enforcement
 * most failures are only logged.
 */
package com.zoho.security.transparency;

import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.security.ActionRule;
import com.adventnet.iam.security.SecurityFilterProperties;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.security.URLRule;
import com.zoho.security.eventfw.EventDataProcessor;
import com.zoho.security.eventfw.config.EventFWConstants;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class AuditFilter implements Filter {

    private static final Logger LOGGER = Logger.getLogger(AuditFilter.class.getName());
    /**
     * Comma-split ids from the WAF_SYSTEM_SPACE_ID init parameter, or null when unset; items are
     * not trimmed, so "s1, s2" yields "s1" and " s2".
     */
    private List<String> systemSpaceIds = null;
    /**
     * When true, missing or invalid ticket data aborts the request with an exception; when false
     * it is logged and the request continues.
     */
    private boolean isEnforcement = false;
    /**
     * Optional hook created in init from a class name; called only after a 200 response on a
     * ticket-backed request.
     */
    private TransparencyReportHandler handler = null;
    /**
     * Enables posting a private "Accessed by" comment to the ticket after a successful access.
     */
    private boolean updateTicketComment = false;

	@Override
    public void init(FilterConfig filterConfig) throws ServletException {

        // Event definitions are loaded before the rule scan below, which pushes events; a missing
        // file is only logged and init carries on.
        String confDir = SecurityUtil.getSecurityConfigurationDir();
        String filePath = confDir + "/audit-events.xml";
        LOGGER.log(Level.INFO, "AuditFilter initializing from File Path : {0}", new Object[] {filePath});

        File file = new File(filePath);
        if(file.exists())
        {
        	EventDataProcessor.init(file);
        }
        else
        {
        	LOGGER.log(Level.SEVERE, "audit-events file does not exists");
        }

        /*
		 * Report role-restricted action rules that lack allow-access-for or description
		 */
		for (SecurityFilterProperties sfp: SecurityFilterProperties.FILTER_INSTANCES.values())
		{
			Collection<URLRule> allURLRules = sfp.getAllURLRule();
			if(allURLRules !=null)
			{
				for(URLRule urlRule : allURLRules)
				{
					List<ActionRule> allActionRules = urlRule.getAllActionRule();
					if(allActionRules !=null)
					{
						for(ActionRule actionRule : allActionRules)
						{
							// A rule with roles but no allow-access-for is treated as customer
							// facing by doFilter, so it is flagged here; when both attributes are
							// missing only ALLOW_ACCESS_FOR is reported, giving at most one event
							// per rule.
							if((actionRule.getRoles()!=null) && ((actionRule.getAllowAccessFor() == null) || (actionRule.getDescription() == null)))
							{
								if(actionRule.getAllowAccessFor() == null)
								{
									pushMissingAttributeEvent(actionRule,AuditFilterConstants.ALLOW_ACCESS_FOR);
								}
								else
								{
									pushMissingAttributeEvent(actionRule,AuditFilterConstants.DESCRIPTION);
								}
							}
						}
					}
				}
			}
		}

		try {
            // The local name shadows the field, hence the explicit this. on the assignment below.
            String systemSpaceIds = filterConfig.getInitParameter(AuditFilterConstants.WAF_SYSTEM_SPACE_ID);
            if (systemSpaceIds != null) {
                this.systemSpaceIds = Arrays.asList(systemSpaceIds.split(","));
            }

            // parseBoolean gives false for a missing parameter, so enforcement is off unless the
            // value is "true" in any letter case.
            isEnforcement = Boolean.parseBoolean(filterConfig.getInitParameter(AuditFilterConstants.IS_ENFORCEMENT));

            String handlerClass = filterConfig.getInitParameter(AuditFilterConstants.HANDLER_CLASS);
            if (handlerClass != null) {
                // Loaded with the thread's context class loader and built through its no-argument
                // constructor; a missing class, a failing constructor or a class that is not a
                // TransparencyReportHandler fails init via the catch below.
                ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
                handler = (TransparencyReportHandler) classLoader.loadClass(handlerClass).newInstance();
            }
            updateTicketComment = Boolean.parseBoolean(filterConfig.getInitParameter(AuditFilterConstants.UPDATE_TICKET_COMMENT));
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception occurred while fetching Audit Filter init params. Message : {0}", new Object[] {e.getMessage()});
            // Any bad init parameter stops the filter from starting rather than letting it run
            // half-configured.
            throw new ServletException(e);
        }
	}

    public void doFilter(ServletRequest sRequest, ServletResponse sResponse, FilterChain filterChain) throws IOException, ServletException {

        HttpServletRequest httpRequest = (HttpServletRequest) sRequest;
        HttpServletResponse httpResponse = (HttpServletResponse) sResponse;
        // The SecurityRequestWrapper class name is the attribute key; without that attribute the
        // request gets no audit checks at all.
        Object sReqObject = httpRequest.getAttribute(SecurityRequestWrapper.class.getName());
        if (sReqObject == null)// not an IAM Secure URL
        {
            filterChain.doFilter(sRequest, sResponse);
            return;
        }
        // The request object itself is cast, not the attribute value, so the request passed in
        // must be the wrapper.
        SecurityRequestWrapper sReq = (SecurityRequestWrapper) httpRequest;
        ActionRule actionRule = sReq.getURLActionRule();

    	String[] roles = actionRule.getRoles();
    	
		// Admin URLs are those whose action rule has both roles and allow-access-for; every other
		// request goes straight down the chain in the final else.
		if ((roles != null) && (actionRule.getAllowAccessFor() != null)) 
		{
			// URL is admin
			try {
                // Sets the ticket, org and reason attributes read just below, either from
                // parameters or from the tab cookie.
                checkforAuditParameter(httpRequest, httpResponse);
            } catch (Exception e) {
                // Without enforcement, a failure here skips all ticket checks and auditing and
                // only runs the chain.
                if (isEnforcement) {
                    throw e;
                }
                LOGGER.log(Level.SEVERE, "Exception while fetching request attributes of Audit Filter. Message : {0}", new Object[]{e.getMessage()});
                filterChain.doFilter(sRequest, sResponse);
                return;
            }
			
            String ticketId = (String) httpRequest.getAttribute(AuditFilterConstants.AF_TICKET_ID);
            String orgId = (String) httpRequest.getAttribute(AuditFilterConstants.AF_ORG_ID);
            String reasonId = (String) httpRequest.getAttribute(AuditFilterConstants.AF_REASON_ID);

            // Captured before the chain runs, for the audit event pushed after it.
            String currentUserZUID = IAMUtil.getCurrentUser() != null ? IAMUtil.getCurrentUser().getZuid() : null;

            SecurityFilterProperties securityFilterConfig = SecurityFilterProperties.getInstance(httpRequest);
            String deskDomain = securityFilterConfig.getDeskDomain();
            // All three ids must be present as attributes; checkforAuditParameter sets them from
            // parameters or from the decrypted cookie.
            if (ticketId != null && orgId != null && reasonId != null)// ticket, org and reason ids present
            {
                try {
                    JSONObject ticketObj = DeskAPI.getTicketDetail(orgId, ticketId, deskDomain);
                    if (ticketObj == null) {
                        // A null result means the call failed or did not return 200, as
                        // connectDesk logs.
                        throw new TransparencyReportException(TransparencyReportException.INVALID_DESK_TICKET);
                    }

                    if (ticketObj.has(DeskAPI.TO_ERROR_CODE)) {
                        // An errorCode field in the body carries the service's own message into
                        // the exception.
                        throw new TransparencyReportException(ticketObj.getString(DeskAPI.TO_MESSAGE));
                    }
                    // Ticket is open
                    String status = ticketObj.getString(DeskAPI.TO_STATUS);
                    // The status comparison ignores letter case, so "Closed" and "CLOSED" are
                    // refused too.
                    if (status.equalsIgnoreCase("closed")) {
                        throw new TransparencyReportException(TransparencyReportException.CLOSED_DESK_TICKET);
                    }

                    // An absent flag counts as allowed; only an explicit false blocks access.
                    boolean isAllowed = ticketObj.optBoolean(DeskAPI.TO_IS_CUSTOMER_DATA_ACCESS_ALLOWED, true);
                    if (!isAllowed) {
                        throw new TransparencyReportException(TransparencyReportException.CUSTOMER_DATA_ACCESS_RESTRICTED);
                    }

                    String ticketOwnerMail = null;
                    // Without a contact object ticketOwnerMail stays null and is passed to the
                    // lookup as is; if that yields no user, USER_NOT_FOUND is raised below.
                    if (ticketObj.has(DeskAPI.TO_CONTACT)) {
                        JSONObject contactObject = ticketObj.getJSONObject(DeskAPI.TO_CONTACT);
                        if (!contactObject.has(DeskAPI.TO_EMAIL)) {
                            LOGGER.log(Level.WARNING, "Ticket Object should include customer mail for further processing");
                            throw new TransparencyReportException(TransparencyReportException.CUSTOMER_MAIL_ID_NOT_FOUND);
                        }
                        ticketOwnerMail = contactObject.getString(DeskAPI.TO_EMAIL);
                    }

                    User ticketOwnerUserObj = null;
                    // Lookup errors are logged and folded into the null check so they surface as
                    // USER_NOT_FOUND.
                    try {
                        ticketOwnerUserObj = IAMProxy.getInstance().getUserAPI().getUser(ticketOwnerMail);
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "IAM Exception occurred while getting user object for the mail : {0}. Exception : {1} ", new Object[]{ticketOwnerMail, e.getMessage()});
                    }

                    if (ticketOwnerUserObj == null) {
                        throw new TransparencyReportException(TransparencyReportException.USER_NOT_FOUND);
                    }

                    String ticketOwnerZUID = String.valueOf(ticketOwnerUserObj.getZuid());

                    // These attributes are what AccessControlImpl reads; the owner-spaces list is
                    // set new and empty, and system space ids are copied only when configured.
                    List<String> spaces = new ArrayList<String>();
                    httpRequest.setAttribute(AuditFilterConstants.OWNER_ZUID, ticketOwnerZUID);
                    httpRequest.setAttribute(AuditFilterConstants.OWNER_USER_SPACES, spaces);
                    if (systemSpaceIds != null) {
                        httpRequest.setAttribute(AuditFilterConstants.WAF_SYSTEM_SPACE_ID, systemSpaceIds);
                    }
                } catch (Exception e) {
                    // Without enforcement, a ticket failure is logged and the request still runs,
                    // possibly without the owner attributes set above.
                    if (isEnforcement) {
                        throw e;
                    }
                    LOGGER.log(Level.SEVERE, "Exception occurred while processing desk ticket. Message : {0}", new Object[]{e.getMessage()});
                }

                // The chain runs once the ticket checks have either passed or been logged.
                filterChain.doFilter(sRequest, sResponse);

                try {
                    // Post-processing happens only for status 200; errors in it are logged and
                    // never alter the response already produced.
                    if (httpResponse.getStatus() == HttpServletResponse.SC_OK) {
                        if (handler != null) {
                            handler.auditData(httpRequest, httpResponse);
                        }
                        // The event is pushed before the ticket comment so a failed comment update
                        // cannot suppress it.
                        pushAuditEvent(actionRule, currentUserZUID, orgId, ticketId);
                        if (updateTicketComment) {
                            String currentUserMail = IAMUtil.getCurrentUser().getPrimaryEmail();
                            // With a description the comment reads "Accessed by <mail> for
                            // <description>", otherwise just "Accessed by <mail>".
                            String content = "Accessed by " + currentUserMail;
                            if (actionRule.getDescription() != null) {
                                content = content + " for " + actionRule.getDescription();
                            }
                            JSONObject updateInfo = DeskAPI.updateAccesInfo(orgId, ticketId, content, deskDomain);
                            if (updateInfo == null) {
                                throw new TransparencyReportException(TransparencyReportException.DESK_TICKET_UPDATE_FAILURE);
                            }

                            if (updateInfo.has(DeskAPI.TO_ERROR_CODE)) {
                                throw new TransparencyReportException(updateInfo.getString(DeskAPI.TO_MESSAGE));
                            }
                        }
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Exception occurred while updating desk ticket. Message : {0}", new Object[]{e.getMessage()});
                }
            } 
            else // ticket, org or reason id missing
            {
                // With enforcement the request is rejected; otherwise it is logged with the rule's
                // path and method and let through.
                if (isEnforcement) {
                    throw new TransparencyReportException(TransparencyReportException.DESK_TICKET_OR_ORG_ID_NOT_FOUND);
                } else {
                    LOGGER.log(Level.SEVERE, "AF_Ticket_Id or AF_Org_Id or AF_Reason_Id has been not found for admin urls." + "Path : {0}, Method : {1}", new Object[] { actionRule.getPath(), actionRule.getMethod() });
                    filterChain.doFilter(sRequest, sResponse);
                    return;
                }
            }
		}
		else // URL is customer facing
        {
            filterChain.doFilter(sRequest, sResponse);
        }
	}
	
    /**
     * Pushes an ATTRIBUTE_MISSING log event naming the rule's path, method, operation value and
     * the absent attribute; init calls it for each flagged rule.
     */
    public static void pushMissingAttributeEvent(ActionRule actionRule,String missingAttribute)
	{
		Map<String, Object> missingAttributeData = new HashMap<String, Object>();
		missingAttributeData.put(AuditFilterConstants.PATH, actionRule.getPath());
		missingAttributeData.put(AuditFilterConstants.METHOD, actionRule.getMethod());
		missingAttributeData.put(AuditFilterConstants.OPERATION_VALUE, actionRule.getOperationValue());
		missingAttributeData.put(AuditFilterConstants.MISSING_ATTRIBUTE, missingAttribute);

		LOGGER.log(Level.FINE, "Event push started");
		EventDataProcessor.pushData(EventFWConstants.TYPE.LOG, AuditFilterConstants.ATTRIBUTE_MISSING, missingAttributeData, null, null);
	}
	
	/**
	 * Pushes a DATA_ACCESS log event linking the accessing user's zuid to the rule and ticket;
	 * currentUserZUID is null when no user is signed in.
	 */
	public static void pushAuditEvent(ActionRule actionRule,String currentUserZUID, String orgId, String ticketId)
	{
		Map<String, Object> auditData = new HashMap<String, Object>();
		auditData.put(AuditFilterConstants.PATH, actionRule.getPath());
		auditData.put(AuditFilterConstants.METHOD, actionRule.getMethod());
		auditData.put(AuditFilterConstants.ZUID, currentUserZUID);
		auditData.put(AuditFilterConstants.OPERATION_VALUE,  actionRule.getOperationValue());
		auditData.put(AuditFilterConstants.DESCRIPTION,  actionRule.getDescription());
		auditData.put(AuditFilterConstants.AF_ORG_ID,  orgId);
		auditData.put(AuditFilterConstants.AF_TICKET_ID,  ticketId);
		
		LOGGER.log(Level.FINE, "Event push started");
		EventDataProcessor.pushData(EventFWConstants.TYPE.LOG, AuditFilterConstants.DATA_ACCESS, auditData, null, null);
	}

	/**
	 * Resolves a tab id, then the ticket, org and reason ids, storing the ids as request
	 * attributes. The first request of a tab carries the ids as parameters, which are sealed into
	 * a cookie named by the tab id; later requests from that tab recover them from the cookie.
	 * Throws TransparencyReportException when there is no tab id, or when there is no cookie and
	 * any id parameter is missing.
	 */
	public static void checkforAuditParameter(HttpServletRequest httpRequest, HttpServletResponse httpResponse) 
	{
		String tabId = httpRequest.getParameter(AuditFilterConstants.AF_TAB_ID);
		// Without an af_tabId parameter, the tab id comes from the adminreferer header, then
		// referer, but only if that URL contains af_tabId; for example "/p?af_tabId=t1" gives t1.
		if(tabId == null)
		{
			String referrer = httpRequest.getHeader(AuditFilterConstants.ADMINREFERER);
			if(referrer == null)
			{
				referrer = httpRequest.getHeader(AuditFilterConstants.REFERER);
			}
			if((referrer != null) && (referrer.contains(AuditFilterConstants.AF_TAB_ID)))
			{
				tabId = AuditFilterUtil.getTabIdParam(referrer);
			}
		}
		if(tabId != null)
		{
			Cookie [] cookies = httpRequest.getCookies();
			Cookie tabCookie = null;
			if(cookies != null)
			{
				for(Cookie cookie: cookies)
				{
					// The cookie name is the tab id itself, so each tab keeps its own ids; the
					// first matching cookie wins.
					if(cookie.getName().equals(tabId))
					{
						tabCookie = cookie;
						break;
					}
				}
			}
			
			// Parameters are read only when no tab cookie exists; once the cookie is set, id
			// parameters on later requests are ignored.
			if(tabCookie == null)
			{
				String ticketId = httpRequest.getParameter(AuditFilterConstants.AF_TICKET_ID);
				String orgId = httpRequest.getParameter(AuditFilterConstants.AF_ORG_ID);
				String reasonId = httpRequest.getParameter(AuditFilterConstants.AF_REASON_ID);
				if(ticketId != null && orgId != null && reasonId != null)
				{
					httpRequest.setAttribute(AuditFilterConstants.AF_TICKET_ID, ticketId);
					httpRequest.setAttribute(AuditFilterConstants.AF_ORG_ID, orgId);
					httpRequest.setAttribute(AuditFilterConstants.AF_REASON_ID, reasonId);
					
					// Builds name:value pairs joined by commas, with values URL-encoded so a comma
					// or colon inside an id cannot break the split in the cookie branch; ticket
					// 12, org 7, reason r gives
					// af_support_ticket_id:12,af_orgId:7,af_justification_code:r.
					StringBuilder builder = new StringBuilder();
					builder.append(AuditFilterConstants.AF_TICKET_ID);
					builder.append(":");
					builder.append(URLEncoder.encode(ticketId, StandardCharsets.UTF_8));
					builder.append(",");
					builder.append(AuditFilterConstants.AF_ORG_ID);
					builder.append(":");
					builder.append(URLEncoder.encode(orgId, StandardCharsets.UTF_8));
					builder.append(",");
					builder.append(AuditFilterConstants.AF_REASON_ID);
					builder.append(":");
					builder.append(URLEncoder.encode(reasonId, StandardCharsets.UTF_8));
					
					// The cipher string must match the one passed to decrypt in the cookie branch.
					String encryptedText = AuditFilterUtil.encrypt("AES/CBC/PKCS5Padding", builder.toString());
					tabCookie = new Cookie(tabId,encryptedText);
					// The cookie lasts 600 seconds, after which the tab must send the ids as
					// parameters again.
					tabCookie.setMaxAge(600);	
					httpResponse.addCookie(tabCookie);
				}
				else
				{
					throw new TransparencyReportException(TransparencyReportException.DESK_TICKET_OR_ORG_ID_NOT_FOUND);
				}
				
			}
			else
			{
				// decrypt returns null when the tag check or decoding fails; the split then
				// throws, and doFilter handles that like any other failure here.
				String decryptedText = AuditFilterUtil.decrypt("AES/CBC/PKCS5Padding", tabCookie.getValue());
				String [] ids = decryptedText.split(",");
				for(String id:ids)
				{
					// Each pair splits at its first colon into attribute name and URL-decoded
					// value; pairs with no colon or an empty value are skipped.
					int idx = id.indexOf(":");
					if(idx != -1)
					{
						if(idx+1<id.length()) 
						{
							httpRequest.setAttribute(id.substring(0,idx), URLDecoder.decode(id.substring(idx+1), StandardCharsets.UTF_8));
						}
					}
				}
			}
		}
		else
		{
			throw new TransparencyReportException(TransparencyReportException.TAB_ID_IS_MANDATORY);
		}
	}
}
