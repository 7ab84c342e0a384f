// Stand-in for the event framework's constants.
package com.zoho.security.eventfw.config;

public class EventFWConstants
{
	public enum TYPE
	{
		LOG
	}
}
