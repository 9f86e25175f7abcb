/*
 * Collects the fields of one log line through setters and turns them into JSON with Gson. The
 * class has no getters and no other logic, so the JSON keys are the field names exactly as
 * declared. messageData is serialized by Gson in turn, nested under its own key.
 */
package com.solralio.esb.custommediators.splunklogger;

import com.google.gson.Gson;

/**
 * Standard splunk log line; messageData holds the non standard fields.
 **/

public class SplunkLogDTO {

	private String system, subSystem, version, proxyVersion, environment, dataCenter, host,
			correlationId, subject, messageType, severity, message;

	private SplunkLogMessageDataDTO messageData;

	public void setSystem(String system) {
		this.system = system;
	}

	public void setSubSystem(String subSystem) {
		this.subSystem = subSystem;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setProxyVersion(String proxyVersion) {
		this.proxyVersion = proxyVersion;
	}

	public void setEnvironment(String environment) {
		this.environment = environment;
	}

	public void setDataCenter(String dataCenter) {
		this.dataCenter = dataCenter;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setCorrelationId(String correlationId) {
		this.correlationId = correlationId;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}

	public void setSeverity(String severity) {
		this.severity = severity;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setMessageData(SplunkLogMessageDataDTO messageData) {
		this.messageData = messageData;
	}

	/**
	 * A new Gson with default settings leaves out fields that are still null, so a line carries
	 * only the fields that were set; renaming a field renames its JSON key.
	 */
	public String toJsonString() {
		return new Gson().toJson(this);
	}
}
