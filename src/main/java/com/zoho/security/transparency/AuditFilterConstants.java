/*
 * Shared key names for request attributes, request parameters, headers, filter init parameters and
 * audit event fields, so AuditFilter, AccessControlImpl and AuditFilterUtil agree on the same
 * strings.
 */
package com.zoho.security.transparency;

public class AuditFilterConstants {
	
	public static final String WAF_SYSTEM_SPACE_ID = "WAF_SYSTEM_SPACE_ID";
	public static final String OWNER_USER_SPACES = "OWNER_USER_SPACES";
	public static final String OWNER_ZUID = "OWNER_ZUID";
	/**
	 * These three names serve as request parameter names, request attribute keys, cookie field
	 * labels and audit event fields at once.
	 */
	public static final String AF_TICKET_ID = "af_support_ticket_id";
	public static final String AF_ORG_ID = "af_orgId";
	public static final String AF_REASON_ID = "af_justification_code";
	public static final String ROLES = "roles";
	public static final String DESCRIPTION = "description";
	public static final String ALLOW_ACCESS_FOR = "allow-access-for";
	public static final String PATH = "path";
	public static final String METHOD = "method";
	public static final String OPERATION_VALUE = "operation-value";
	public static final String ZUID = "zuid";
	public static final String MISSING_ATTRIBUTE = "missing-attribute";
	public static final String ATTRIBUTE_MISSING = "ATTRIBUTE_MISSING";
	public static final String DATA_ACCESS = "DATA_ACCESS";
	public static final String ADMINREFERER = "adminreferer";
	public static final String REFERER = "referer";
	public static final String AF_TAB_ID = "af_tabId";
	/**
	 * Keys of the filter init parameters read in AuditFilter.init.
	 */
	public static final String IS_ENFORCEMENT = "is.enforcement";
	public static final String UPDATE_TICKET_COMMENT = "update.ticket.comment";
    public static final String HANDLER_CLASS = "handler.class";
}
