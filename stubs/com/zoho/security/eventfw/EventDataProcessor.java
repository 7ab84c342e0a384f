// Stand-in for the event framework: loads the events of an audit-events file
// (<event name="…" fields="a,b"/>) and writes each pushed event that it defines as one log record,
// its name and its fields' data as the record's parameters.
package com.zoho.security.eventfw;

import com.zoho.security.eventfw.config.EventFWConstants;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class EventDataProcessor
{
	private static final Logger LOGGER = Logger.getLogger(EventDataProcessor.class.getName());
	private static final Map<String, String[]> EVENTS = new ConcurrentHashMap<String, String[]>();

	public static void init(File file)
	{
		try
		{
			NodeList events = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName("event");
			for(int i = 0; i < events.getLength(); i++)
			{
				Element event = (Element) events.item(i);
				EVENTS.put(event.getAttribute("name"), event.getAttribute("fields").split(","));
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Events file {0} can not be loaded. Message : {1}", new Object[] {file, e.getMessage()});
		}
	}

	/** The last two arguments, which AuditFilter leaves null, are not used by this stand-in. */
	public static void pushData(EventFWConstants.TYPE type, String eventName, Map<String, Object> data, Object extraData, Object cause)
	{
		String[] fields = EVENTS.get(eventName);
		if(fields == null)
		{
			LOGGER.log(Level.WARNING, "Event {0} is not defined, dropped", new Object[] {eventName});
			return;
		}
		Map<String, Object> eventData = new LinkedHashMap<String, Object>();
		for(String field : fields)
		{
			eventData.put(field, data.get(field));
		}
		LOGGER.log(Level.INFO, type + " event {0} {1}", new Object[] {eventName, eventData});
	}
}
