// Stand-in for IAM's request utilities: the user signed in for the request on this thread,
// set and cleared by the security filter stand-in.
package com.adventnet.iam;

public class IAMUtil
{
	private static final ThreadLocal<User> CURRENT_USER = new ThreadLocal<User>();

	public static User getCurrentUser()
	{
		return CURRENT_USER.get();
	}

	public static String getCurrentTicket()
	{
		User user = CURRENT_USER.get();
		return user != null ? user.getTicket() : null;
	}

	public static void setCurrentUser(User user)
	{
		CURRENT_USER.set(user);
	}
}
