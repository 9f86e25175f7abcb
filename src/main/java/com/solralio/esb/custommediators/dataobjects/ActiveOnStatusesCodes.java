package com.solralio.esb.custommediators.dataobjects;

/**
 * Possible values for the Active on status property.
 */
public enum ActiveOnStatusesCodes {

	PEN("PEN"),
	/**
	 * The stored text differs from the constant name: UPDATED carries "UP TO DATE".
	 */
	UPDATED("UP TO DATE");

	private String status;
	ActiveOnStatusesCodes(String status) {
		this.status = status;
	}

	public String getStatus() {
		return status;
	}
}
