// Stand-in for the IAM proxy: hands out the user API of the IAM stand-in.
package com.adventnet.iam;

public class IAMProxy
{
	private static final IAMProxy INSTANCE = new IAMProxy();
	private UserAPI userAPI;

	public static IAMProxy getInstance()
	{
		return INSTANCE;
	}

	public synchronized UserAPI getUserAPI()
	{
		if(userAPI == null)
		{
			userAPI = new UserAPI();
		}
		return userAPI;
	}
}
