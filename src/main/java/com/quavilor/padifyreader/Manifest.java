package com.quavilor.padifyreader;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.welrevio.AccountingAndBusiness.Singapore.permission.C2D_MESSAGE";
	}
}
