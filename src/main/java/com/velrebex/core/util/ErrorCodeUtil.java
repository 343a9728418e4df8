/*
 * Decodes packed 32-bit error codes: the top two bits hold the severity, the next 14 bits the
 * facility, and the low 16 bits the code. For example, 0xC0070001 gives severity 3, facility 7
 * (Rest) and code 1.
 */
package com.velrebex.core.util;

public class ErrorCodeUtil {
	public static final int
			Severity_SeveritySuccess = 0,
			Severity_SeverityWarning = 1,
			Severity_SeverityInformational = 2,
			Severity_SeverityError = 3;

	public static final int
			Facility_Global = 0,
			Facility_Application = 1,
			Facility_Sip = 2,
			Facility_Chat = 3,
			Facility_ContactsManager = 4,
			Facility_Contact = 5,
			Facility_Preferences = 6,
			Facility_Rest = 7,
			Facility_Zip = 8,
            Facility_Cloud = 9;

	public static final int
			SEVERITY_CODE_MASK = 63,
			FACILITY_CODE_MASK = 16383,
			CODE_MASK = 65535;

	/**
	 * Only severity 3 counts as failure, so warnings and informational codes count as success.
	 */
	public static boolean hasSucceeded(long errorCode) {
		return Math.abs((int)((errorCode & 0xFFFFFFFFL) >> 30))  != ErrorCodeUtil.Severity_SeverityError;
	}

	public static boolean hasFailed(long errorCode) {
		return Math.abs((int)((errorCode & 0xFFFFFFFFL) >> 30)) == ErrorCodeUtil.Severity_SeverityError;
	}

	/**
	 * Unlike getCodeSeverity, this shifts without first masking the value to 32 bits.
	 */
	public static int checkError(long errorCode) {
		return (int)(errorCode >> 30);
	}

	public static int getCode(long code) {
		return (int)(code & CODE_MASK);
	}

	public static int getCodeSeverity(long errorCode) {
		return (int)((errorCode & 0xFFFFFFFFL) >> 30 & SEVERITY_CODE_MASK);
	}

	public static int getCodeFacility(long errorCode) {
		return (int)(errorCode >> 16 & FACILITY_CODE_MASK);
	}

}
