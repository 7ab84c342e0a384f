// Stand-in for the persistence layer's access control hook, which it asks before it reaches a space.
package com.adventnet.persistence;

public interface AccessControl
{
	boolean isResourceAllowed(long curUserId, long destUserId, Object destId, int operation);
}
