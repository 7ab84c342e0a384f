package com.zoho.security.transparency;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Single entry point for audit data requests; implementations write their result straight to the
 * response.
 */
public interface TransparencyReportHandler
{
    /**
     * <p>Handles the audit data request.</p>
     *
     * @param req HttpServletRequest object.
     * @param res HttpServletResponse object.
     */
    public void auditData(HttpServletRequest req, HttpServletResponse res);
}
