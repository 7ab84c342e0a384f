// The example application's TransparencyReportHandler: writes one line about the audited access.
package example;

import com.zoho.security.transparency.AuditFilterConstants;
import com.zoho.security.transparency.TransparencyReportHandler;

import java.io.IOException;
import java.io.UncheckedIOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Prints into the same response after the servlet's own line, so the tests read both lines in one
 * body.
 */
public class AuditLineHandler implements TransparencyReportHandler
{
	@Override
	public void auditData(HttpServletRequest req, HttpServletResponse res)
	{
		try
		{
			// An attribute that is not set prints as "null" through string concatenation.
			res.getWriter().println("audited: owner " + req.getAttribute(AuditFilterConstants.OWNER_ZUID) + ", ticket " + req.getAttribute(AuditFilterConstants.AF_TICKET_ID) + ", reason " + req.getAttribute(AuditFilterConstants.AF_REASON_ID));
		}
		catch(IOException e)
		{
			// auditData declares no checked exception, so a writer failure is rethrown unchecked.
			throw new UncheckedIOException(e);
		}
	}
}
