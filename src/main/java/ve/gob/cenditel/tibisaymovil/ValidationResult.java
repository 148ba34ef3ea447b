/*
 * Combines an OCSP certificate status with two flags, signature validity and signer validity, into
 * one result code. The status comes from a spongycastle CertificateStatus or from one of two error
 * codes, and getResultValue maps status and flags to one of six result constants.
 */
package ve.gob.cenditel.tibisaymovil;

import org.spongycastle.cert.ocsp.CertificateStatus;
import org.spongycastle.cert.ocsp.RevokedStatus;
import org.spongycastle.cert.ocsp.UnknownStatus;

public class ValidationResult 
{
	public static final int ERROR_CHAIN = 0;
	public static final int ERROR_CONNECTION = 1;
	public static final int GOOD = 2;
	public static final int UNKNOWN = 3;
	public static final int REVOKED = 4;
	
	/**
	 * Result codes run from 16 to 21, apart from the status codes 0 to 4; the trailing comments
	 * give each in hexadecimal.
	 */
	public static final int ERROR_CHAIN_RESULT = 16; //10
	public static final int ERROR_CONNECTION_RESULT = 17; //11
	public static final int GOOD_RESULT = 18; //12
	public static final int GOOD_UNTRUSTED_RESULT = 19; //13
	public static final int UNKNOWN_RESULT = 20; //14
	public static final int REVOKED_RESULT = 21; //15
	
	private int status;
	private final boolean validSignature;
	private final boolean validSigner;
	
	public ValidationResult(CertificateStatus status, boolean validSignature, boolean validSigner)
	{
		setStatus(status);
		this.validSignature = validSignature;
		this.validSigner = validSigner;
	}
	
	public ValidationResult(int status)
	{
		setErrorState(status);
		this.validSignature = false;
		this.validSigner = false;
	}
	
	private void setStatus(CertificateStatus certStatus) 
	{
		// A null status means a good certificate, since spongycastle's CertificateStatus.GOOD is
		// null.
		if(certStatus == null)
		{
			status = GOOD;
		}
		else if(certStatus instanceof UnknownStatus)
		{
			status = UNKNOWN;
		}
		else if (certStatus instanceof RevokedStatus) 
		{
			status = REVOKED;
		}
		else 
		{
			throw new IllegalArgumentException();
		}
	}
	
	public void setErrorState(int errorState) 
	{
		// Only the two error codes are accepted; any other value throws IllegalArgumentException.
		switch (errorState) 
		{
		case ERROR_CHAIN:
		{
			status = errorState;
			break;
		}
		case ERROR_CONNECTION:
		{
			status = errorState;
			break;
		}
		default: throw new IllegalArgumentException();
		}
	}
	
	public int getStatus()
	{
		return status;
	}
	
	public boolean isValidSignature()
	{
		return validSignature;
	}
	
	public boolean isValidSigner()
	{
		return validSigner;
	}
	
	public int getResultValue()
	{
		int res;
		// The flags matter only for a good status: GOOD with a valid signature but an invalid
		// signer gives GOOD_UNTRUSTED_RESULT (19), while REVOKED gives 21 whatever the flags.
		if(getStatus() == GOOD && isValidSignature() && isValidSigner())
			res = GOOD_RESULT;
		else if(getStatus() == GOOD && (!isValidSignature() || !isValidSigner()))
			res = GOOD_UNTRUSTED_RESULT;
		else if(getStatus() == REVOKED)
			res = REVOKED_RESULT;
		else if(getStatus() == UNKNOWN)
			res = UNKNOWN_RESULT;
		else if(getStatus() == ERROR_CHAIN)
			res = ERROR_CHAIN_RESULT;
		else if(getStatus() == ERROR_CONNECTION)
			res = ERROR_CONNECTION_RESULT;
		else
			throw new IllegalStateException();
		return res;
	}
}
