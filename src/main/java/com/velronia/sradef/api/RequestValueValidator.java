/*
 * Checks a request parameter against an expected value looked up by name, yielding an int result.
 */
package com.velronia.sradef.api;

import javax.servlet.http.HttpServletRequest;

public interface RequestValueValidator {
	/**
	 * Keys for the expected-value variable and the failure-reason request attribute.
	 */
	public static final  String expectedValueVarName 	= 	"ExpectedValueVarName";
	public static final  String failureReasonAttr 		= 	"ReqAttr4FailureReason";
	
	public String getRequestAttr(String paramValue);
	public String getExpectedValue(String expectedValueVarName);
	public int checkValue(String paramName, String paramValue, String expectedValue, HttpServletRequest request);
		
}
