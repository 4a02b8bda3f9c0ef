/*
 * Turns a failing IabResult into a checked exception whose message is that result's message.
 */
package com.cyleren.android.billing;

/** Thrown when an in-app billing query fails; carries the failing result. */
public class IabException extends Exception {

	public IabException(IabResult result) {
		super(result.getMessage());
	}
}
