/*
 * Reports transparency-report failures as an IAMSecurityException subtype carrying a string error
 * code, chosen from the constants declared here, each of which holds its own name as its value;
 * the package-private constructor limits creation to classes in this package.
 */
package com.zoho.security.transparency;

import com.adventnet.iam.security.IAMSecurityException;

public class TransparencyReportException extends IAMSecurityException
{
    public static final String TAB_ID_IS_MANDATORY = "TAB_ID_IS_MANDATORY";

    public static final String DESK_TICKET_OR_ORG_ID_NOT_FOUND = "DESK_TICKET_OR_ORG_ID_NOT_FOUND";

    public static final String INVALID_DESK_TICKET = "INVALID_DESK_TICKET";

    public static final String CLOSED_DESK_TICKET = "CLOSED_DESK_TICKET";

    public static final String DESK_TICKET_UPDATE_FAILURE = "DESK_TICKET_UPDATE_FAILURE";

    public static final String CUSTOMER_DATA_ACCESS_RESTRICTED = "CUSTOMER_DATA_ACCESS_RESTRICTED";

    public static final String CUSTOMER_MAIL_ID_NOT_FOUND = "CUSTOMER_MAIL_ID_NOT_FOUND";

    public static final String USER_NOT_FOUND = "USER_NOT_FOUND";

    /**
     * Creates the exception with the given error code
     */
    TransparencyReportException(String errorCode)
    {
        // Hands the code straight to the superclass; this class adds no fields of its own.
        super(errorCode);
    }
}
