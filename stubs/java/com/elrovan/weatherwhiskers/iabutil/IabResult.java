// Stand-in for the in-app billing helper's IabResult (the billing service is not rebuilt, no registry
// serves it); it does only this: holds a response code and message. Public so tests can build one.
package com.elrovan.weatherwhiskers.iabutil;

public class IabResult {
	int mResponse;
	String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public String getMessage() { return mMessage; }
	public boolean isSuccess() { return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK; }
	public boolean isFailure() { return !isSuccess(); }

	@Override
	public String toString() { return "IabResult: " + mMessage + " (response " + mResponse + ")"; }
}
