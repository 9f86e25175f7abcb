/*
 * Holds a status string and a keyed data map; the class exposes getters only and never assigns
 * either field.
 */
package com.solralio.esb.custommediators.dataobjects;

import java.util.HashMap;

/**
 * Object holding the response
 *
 */
public class CGEResponse {

	String status; 
	HashMap<String, Object> data; 
	
	public String getStatus() {
		return status;
	}
	
	public HashMap<String, Object> getData() {
		return data;
	}
}
