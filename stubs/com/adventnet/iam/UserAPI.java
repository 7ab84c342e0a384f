// Stand-in for the IAM user API: looks users up in the file named by the system property
// iam.users.file (default stubs/users.json), a JSON array of {mail, zuid, ticket}.
package com.adventnet.iam;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserAPI
{
	private final JSONArray users;

	UserAPI()
	{
		try
		{
			users = new JSONArray(Files.readString(Paths.get(System.getProperty("iam.users.file", "stubs/users.json"))));
		}
		catch(IOException e)
		{
			throw new IllegalStateException("IAM users file can not be read", e);
		}
	}

	public User getUser(String mail)
	{
		return find("mail", mail);
	}

	/** The user whose IAM ticket this is, or null. */
	public User getUserByTicket(String ticket)
	{
		return find("ticket", ticket);
	}

	private User find(String key, String value)
	{
		for(int i = 0; i < users.length(); i++)
		{
			JSONObject user = users.getJSONObject(i);
			if(user.getString(key).equals(value))
			{
				return new User(user.getString("zuid"), user.getString("mail"), user.getString("ticket"));
			}
		}
		return null;
	}
}
