package com.zoho.security.transparency;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class AuditFilterUtilTest
{
	private static final String ALGORITHM = "AES/CBC/PKCS5Padding";

	@Test
	public void encryptedTextDecryptsBackAndAlteredTextIsRefused()
	{
		String text = "af_support_ticket_id:1,af_orgId:100,af_justification_code:R1";
		String encrypted = AuditFilterUtil.encrypt(ALGORITHM, text);
		// Encrypting the same text twice must give different output.
		assertNotEquals(encrypted, AuditFilterUtil.encrypt(ALGORITHM, text));
		assertEquals(text, AuditFilterUtil.decrypt(ALGORITHM, encrypted));

		byte[] data = Base64.getDecoder().decode(encrypted);
		// Flipping one bit of the decoded data must make decrypt return null, not altered text.
		data[20] ^= 1;
		assertNull(AuditFilterUtil.decrypt(ALGORITHM, Base64.getEncoder().encodeToString(data)));
		// Forty zero bytes must also give null rather than throw.
		assertNull(AuditFilterUtil.decrypt(ALGORITHM, Base64.getEncoder().encodeToString(new byte[40])));
	}

	@Test
	public void tabIdAndQueryParamsAreReadFromURL()
	{
		assertEquals("tab7", AuditFilterUtil.getTabIdParam("http://localhost/admin?a=1&af_tabId=tab7"));
		assertNull(AuditFilterUtil.getTabIdParam("http://localhost/admin?a=1"));
		// A parameter without "=" is dropped, and only the first "=" splits, so b maps to "x=y".
		assertEquals(Map.of("a", "1", "b", "x=y"), AuditFilterUtil.getURLQueryParams("http://localhost/admin?a=1&b=x=y&c"));
	}
}
