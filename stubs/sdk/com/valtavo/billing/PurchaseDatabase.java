// Stand-in for the in-app billing client's purchase store: no purchase is ever paid, so it holds nothing.
package com.valtavo.billing;

import android.content.Context;

public class PurchaseDatabase {
	public PurchaseDatabase(Context context) {}

	public void close() {}
}
