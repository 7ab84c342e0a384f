/*
 * Seals and opens the tab cookie's contents and extracts query parameters from URLs. encrypt and
 * decrypt derive an AES key and a separate HMAC-SHA256 key from the fixed password and salt with
 * PBKDF2, and use encrypt-then-MAC: the output is Base64 of IV, ciphertext and tag, and decrypt
 * checks the tag before decrypting. The public methods log failures and return null or an empty
 * map instead of throwing.
 */
package com.zoho.security.transparency;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AuditFilterUtil {
	
	private static final Logger LOGGER = Logger.getLogger(AuditFilterUtil.class.getName());
	private static final String PASS = "<PASSWORD_PLACEHOLDER>";
    private static final String SALT = "<SALT_PLACEHOLDER>";
    private static final String MAC_ALGORITHM = "HmacSHA256";
    /**
     * Shared generator for IVs; each encrypt call draws a fresh one.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
	
	/**
	 * Runs 65536 PBKDF2 iterations to produce a 256-bit AES key; identical inputs always give the
	 * same key, which lets decrypt open what encrypt produced.
	 */
	private static SecretKey getKeyFromPassword(String password, String salt)
    {
        try
        {
        	SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        	KeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes(), 65536, 256);
        	return new SecretKeySpec(factory.generateSecret(spec).getEncoded(), "AES");
        }
        catch(Exception e)
        {
        	LOGGER.log(Level.WARNING, "Exception occurred while generating key from password.Message : {0}", new Object[] {e.getMessage()});
        }
		return null;
    }

	/**
	 * Derives 512 bits and keeps bytes 32 to 63 as the HMAC key; the first 32 bytes would equal
	 * the AES key, since PBKDF2 output blocks do not depend on the requested length.
	 */
	private static SecretKey getMacKeyFromPassword(String password, String salt)
    {
        try
        {
        	SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        	KeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes(), 65536, 512);
        	byte[] encoded = factory.generateSecret(spec).getEncoded();
        	return new SecretKeySpec(encoded, 32, 32, MAC_ALGORITHM);
        }
        catch(Exception e)
        {
        	LOGGER.log(Level.WARNING, "Exception occurred while generating mac key from password.Message : {0}", new Object[] {e.getMessage()});
        }
		return null;
    }

    public static String encrypt(String algorithm, String input) 
    {
    	try
    	{
        	SecretKey key = getKeyFromPassword(PASS, SALT);
        	SecretKey macKey = getMacKeyFromPassword(PASS, SALT);
        	Cipher cipher = Cipher.getInstance(algorithm);
        	// CBC needs a one-block IV, which is 16 bytes for AES.
        	byte[] iv = new byte[cipher.getBlockSize()];
        	RANDOM.nextBytes(iv);
        	cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        	// getBytes uses the platform default charset, as does new String in decrypt, so both
        	// sides must share that default.
        	byte[] cipherText = cipher.doFinal(input.getBytes());
        	Mac mac = Mac.getInstance(MAC_ALGORITHM);
        	mac.init(macKey);
        	// The tag covers the IV followed by the ciphertext, so a change to either is detected.
        	mac.update(iv);
        	byte[] tag = mac.doFinal(cipherText);
        	// Output is IV, ciphertext, 32-byte tag; a 40-byte input pads to 48 bytes of
        	// ciphertext, giving 16+48+32 = 96 bytes and 128 Base64 characters.
        	byte[] output = new byte[iv.length + cipherText.length + tag.length];
        	System.arraycopy(iv, 0, output, 0, iv.length);
        	System.arraycopy(cipherText, 0, output, iv.length, cipherText.length);
        	System.arraycopy(tag, 0, output, iv.length + cipherText.length, tag.length);
        	return Base64.getEncoder().encodeToString(output);
    	}
    	catch(Exception e)
    	{
    		LOGGER.log(Level.WARNING, "Exception occurred while encrypting the string : {0}. Message : {1}", new Object[] {input, e.getMessage()});
    	}
        return null;
    }
    
    public static String decrypt(String algorithm, String cipherText) 
    {
    	try
    	{
    		SecretKey key = getKeyFromPassword(PASS, SALT);
        	SecretKey macKey = getMacKeyFromPassword(PASS, SALT);
        	byte[] data = Base64.getDecoder().decode(cipherText);
        	Cipher cipher = Cipher.getInstance(algorithm);
        	Mac mac = Mac.getInstance(MAC_ALGORITHM);
        	mac.init(macKey);
        	int ivLength = cipher.getBlockSize();
        	int macLength = mac.getMacLength();
        	// Rejects input too short to hold an IV and a tag, 48 bytes for AES with HMAC-SHA256,
        	// before any slicing.
        	if(data.length < ivLength + macLength)
        	{
        		throw new GeneralSecurityException("Invalid cipher text length");
        	}
        	int cipherLength = data.length - ivLength - macLength;
        	// The tag is recomputed over IV and ciphertext and compared in constant time before
        	// decryption, so altered data never reaches the cipher.
        	mac.update(data, 0, ivLength + cipherLength);
        	byte[] expectedTag = mac.doFinal();
        	byte[] actualTag = new byte[macLength];
        	System.arraycopy(data, ivLength + cipherLength, actualTag, 0, macLength);
        	if(!MessageDigest.isEqual(expectedTag, actualTag))
        	{
        		throw new GeneralSecurityException("Cipher text integrity check failed");
        	}
        	IvParameterSpec ivParams = new IvParameterSpec(data, 0, ivLength);
        	cipher.init(Cipher.DECRYPT_MODE, key, ivParams);
        	byte[] plainText = cipher.doFinal(data, ivLength, cipherLength);
        	return new String(plainText);
    	}
    	catch(Exception e)
    	{
    		LOGGER.log(Level.WARNING, "Exception occurred while decrypting the string : {0}. Message : {1}", new Object[] {cipherText, e.getMessage()});
    	}
        return null;
    }
    
    
    /**
     * Splits the raw query at & and each pair at its first =, decoding both sides; pairs without =
     * are dropped and a repeated name keeps its last value, so "a=1&b&c=x%3Dy" gives a=1 and
     * c=x=y. No query or a bad URI gives an empty map.
     */
    public static Map<String,String> getURLQueryParams(String url)
	{
		Map<String, String> queryParamMap = new HashMap<>();
		try
		{
			URI uri = new URI(url);
			String query = uri.getRawQuery();
			String[] queryParams = (query !=null) ? query.split("&") : null ;
			if(queryParams !=null)
			{
				for(String queryParam:queryParams)
				{
					String[] values = queryParam.split("=",2);
					if(values.length == 2)
					{
						queryParamMap.put(URLDecoder.decode(values[0], StandardCharsets.UTF_8), URLDecoder.decode(values[1], StandardCharsets.UTF_8));
					}
				}
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.WARNING, "Exception occurred while getting URL Query Params. Message : {0}", new Object[] {e.getMessage()});
		}
		
		return queryParamMap;
	}
	
	/**
	 * Same parsing, keeping only the decoded af_tabId value; the last occurrence with a value
	 * wins, and null means none was found or the URL could not be parsed.
	 */
	public static String getTabIdParam(String url)
	{
		String tabIdParam = null;
		try
		{
			URI uri = new URI(url);
			String query = uri.getRawQuery();
			String[] queryParams = (query !=null) ? query.split("&") : null ;
			if(queryParams !=null)
			{
				for(String queryParam:queryParams)
				{
					String[] values = queryParam.split("=",2);
					if(URLDecoder.decode(values[0], StandardCharsets.UTF_8).equals(AuditFilterConstants.AF_TAB_ID))
					{
						if(values.length == 2)
						{
							tabIdParam = URLDecoder.decode(values[1], StandardCharsets.UTF_8);
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.WARNING, "Exception occurred while getting URL Query Params. Message : {0}", new Object[] {e.getMessage()});
		}
		
		return tabIdParam;
	}
}
