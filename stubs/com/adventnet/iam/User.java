// Stand-in for the IAM user: a user of stubs/users.json.
package com.adventnet.iam;

public class User
{
	private final String zuid;
	private final String primaryEmail;
	private final String ticket;

	User(String zuid, String primaryEmail, String ticket)
	{
		this.zuid = zuid;
		this.primaryEmail = primaryEmail;
		this.ticket = ticket;
	}

	public String getZuid()
	{
		return zuid;
	}

	public String getPrimaryEmail()
	{
		return primaryEmail;
	}

	String getTicket()
	{
		return ticket;
	}
}
