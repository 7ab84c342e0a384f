// Stand-in for the agent's HTTP client: one real HTTP request with java.net, a body sent as JSON.
package com.zoho.security.agent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class HttpCall
{
	private final int responseCode;
	private final String response;

	public HttpCall(String url, String method, String body, Map<String, String> headers) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod(method);
		for(Map.Entry<String, String> header : headers.entrySet())
		{
			connection.setRequestProperty(header.getKey(), header.getValue());
		}
		if(body != null)
		{
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			try(OutputStream out = connection.getOutputStream())
			{
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		responseCode = connection.getResponseCode();
		InputStream in = responseCode < 400 ? connection.getInputStream() : connection.getErrorStream();
		response = in != null ? new String(in.readAllBytes(), StandardCharsets.UTF_8) : null;
		connection.disconnect();
	}

	public static String appendParams(String url, String params)
	{
		return url + (url.contains("?") ? "&" : "?") + params;
	}

	public int getResponseCode()
	{
		return responseCode;
	}

	public String getResponse()
	{
		return response;
	}
}
