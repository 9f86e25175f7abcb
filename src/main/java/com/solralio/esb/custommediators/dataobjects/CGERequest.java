/*
 * Holds a request as two string-keyed maps, data and config; each setter keeps the caller's map
 * itself rather than a copy.
 */
package com.solralio.esb.custommediators.dataobjects;

import java.util.HashMap;

/**
 * Object holding the request
 *
 */
public class CGERequest {

	HashMap<String, Object> data;
	HashMap<String, Object> config;

	public void setData(HashMap<String, Object> data) {
		this.data = data;
	}

	public void setConfig(HashMap<String, Object> config) {
		this.config = config;
	}
}
