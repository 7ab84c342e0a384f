/*
 * Grants or refuses a persistence-layer access by checking destId against space-id lists that
 * AuditFilter leaves as attributes on the current request. Membership in the system-space list
 * grants access first; if an owner-spaces list is present, destId must then appear in it.
 */
package com.zoho.security.transparency;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.AccessControl;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AccessControlImpl implements AccessControl{
	
	private static final Logger LOGGER = Logger.getLogger(AccessControlImpl.class.getName());
	public boolean isResourceAllowed(long curUserId, long destUserId, Object destId, int operation) 
	{
		LOGGER.log(Level.FINE, "Access Control Impl is accessed..... ");
		Object systemSpaceIdsObject = SecurityUtil.getCurrentRequest().getAttribute(AuditFilterConstants.WAF_SYSTEM_SPACE_ID);
		Object userSpacesObject = SecurityUtil.getCurrentRequest().getAttribute(AuditFilterConstants.OWNER_USER_SPACES);
		if(systemSpaceIdsObject != null)
		{
			List<String> systemSpaces = (List<String>)systemSpaceIdsObject;
			if(systemSpaces.contains(destId))
			{
				return true;
			}
		}
		if(userSpacesObject != null)
		{
			List<String> userSpaces = (List<String>)userSpacesObject;
			if(userSpaces.contains(destId))
			{
				return true;
			}
			else
			{
				return false;
			}
		}

		// Reached when no list decides, so a request carrying neither attribute is not restricted.
		return true;
	}

}
