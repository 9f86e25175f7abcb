/*
 * Mutable holder of thirteen optional strings that become the message data of a Splunk entry.
 * GenericSplunkLogger fills only the fields that suit the message type, so the others stay null.
 */
package com.solralio.esb.custommediators.splunklogger;

/**
 * Non standard message data format
 **/

public class SplunkLogMessageDataDTO {

	/**
	 * All fields start null. Error entries set name, code, message, details and payloads,
	 * performance entries set event and time, debug entries set details and payloads, and every
	 * entry gets sponsor and connectionConfig.
	 */
	private String sponsor, connectionConfig, targetHost, protocol, timeout, name, code,
			message, details, reqPayload, resPayload, event, time;

	public String getSponsor() {
		return sponsor;
	}

	public void setSponsor(String mdSponsor) {
		this.sponsor = mdSponsor;
	}

	public String getConnectionConfig() {
		return connectionConfig;
	}

	public void setConnectionConfig(String mdConnectionConfig) {
		this.connectionConfig = mdConnectionConfig;
	}

	public String getTargetHost() {
		return targetHost;
	}

	public void setTargetHost(String mdTargetHost) {
		this.targetHost = mdTargetHost;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String mdProtocol) {
		this.protocol = mdProtocol;
	}

	public String getTimeout() {
		return timeout;
	}

	public void setTimeout(String mdTimeout) {
		this.timeout = mdTimeout;
	}

	public String getName() {
		return name;
	}

	public void setName(String mdName) {
		this.name = mdName;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String mdCode) {
		this.code = mdCode;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String mdMessage) {
		this.message = mdMessage;
	}

	public String getDetails() {
		return details;
	}

	public void setDetails(String mdDetails) {
		this.details = mdDetails;
	}

	public String getReqPayload() {
		return reqPayload;
	}

	public void setReqPayload(String reqPayload) {
		this.reqPayload = reqPayload;
	}

	public String getResPayload() {
		return resPayload;
	}

	public void setResPayload(String resPayload) {
		this.resPayload = resPayload;
	}

	public String getEvent() {
		return event;
	}

	public void setEvent(String event) {
		this.event = event;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	/**
	 * Positional constructor: the arguments must follow the field order exactly, because all
	 * thirteen are Strings and a swapped pair still compiles.
	 */
	public SplunkLogMessageDataDTO(String mdSponsor, String mdConnectionConfig, String mdTargetHost,
								   String mdProtocol, String mdTimeout, String mdName, String mdCode,
								   String mdMessage, String mdDetails, String mdReqPayload,
								   String mdResPayload, String mdEvent, String mdTime) {
		this.sponsor = mdSponsor;
		this.connectionConfig = mdConnectionConfig;
		this.targetHost = mdTargetHost;
		this.protocol = mdProtocol;
		this.timeout = mdTimeout;
		this.name = mdName;
		this.code = mdCode;
		this.message = mdMessage;
		this.details = mdDetails;
		this.reqPayload = mdReqPayload;
		this.resPayload = mdResPayload;
		this.event = mdEvent;
		this.time = mdTime;
	}

	/**
	 * The form GenericSplunkLogger uses; it then fills the fields one by one through the setters.
	 */
	public SplunkLogMessageDataDTO() {
	}
}
