/*
 * Holds one application's OAuth settings as plain mutable fields: an application ID and version, a
 * consumer key, a key-store path and an updatedAt number. Each field is read and written through
 * its own getter and setter, with no checks or conversion.
 */
package com.solralio.esb.custommediators.dataobjects;

/**
 * OAuth 1.0a configuration of an application
 *
 */
public class OAuthConfiguration {

	private String appID;
	private String appVersion;
	private String consumerKey;
	private String ksPath;
	/**
	 * Stays 0 until setUpdatedAt is called, since a long field defaults to zero.
	 */
	private long updatedAt;

	public String getAppID() {
		return appID;
	}

	public void setAppID(String appID) {
		this.appID = appID;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public String getConsumerKey() {
		return consumerKey;
	}

	public void setConsumerKey(String consumerKey) {
		this.consumerKey = consumerKey;
	}

	public String getKsPath() {
		return ksPath;
	}

	public void setKsPath(String ksPath) {
		this.ksPath = ksPath;
	}

	public long getUpdatedAt() {
		return updatedAt;
	}

	public void setUpdatedAt(long updatedAt) {
		this.updatedAt = updatedAt;
	}
}
