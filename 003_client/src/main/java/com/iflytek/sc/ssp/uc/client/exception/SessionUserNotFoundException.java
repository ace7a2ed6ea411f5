/*
 * Unchecked exception for a missing session user; both constructors pass straight to
 * RuntimeException.
 */
package com.iflytek.sc.ssp.uc.client.exception;

public class SessionUserNotFoundException extends RuntimeException {
	private static final long serialVersionUID = -2418201033536744613L;

	public SessionUserNotFoundException() {
		super();
	}
	public SessionUserNotFoundException(String info) {
		super(info);
	}
}
