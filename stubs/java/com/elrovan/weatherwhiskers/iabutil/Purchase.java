// Stand-in for the in-app billing helper's Purchase (the billing service is not rebuilt, no registry
// serves it); it does only this: holds the bought SKU and its developer payload. The stand-in billing
// never makes one; only a test builds one (public constructor) to hand to a finished-listener.
package com.elrovan.weatherwhiskers.iabutil;

public class Purchase {
	String mSku;
	String mDeveloperPayload;

	public Purchase(String sku, String developerPayload) {
		mSku = sku;
		mDeveloperPayload = developerPayload;
	}

	public String getSku() { return mSku; }
}
