// Stand-in for the security framework's exception: unchecked, its message is its error code.
package com.adventnet.iam.security;

public class IAMSecurityException extends RuntimeException
{
	public IAMSecurityException(String errorCode)
	{
		super(errorCode);
	}
}
