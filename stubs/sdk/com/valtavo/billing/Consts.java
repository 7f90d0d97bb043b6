// Stand-in for the in-app billing client's constants: only the codes and states the code reads.
package com.valtavo.billing;

public class Consts {
	public enum ResponseCode {
		RESULT_OK,
		RESULT_USER_CANCELED
	}

	public enum PurchaseState {
		PURCHASED,
		CANCELED
	}

	public enum Managed {
		UNMANAGED
	}
}
