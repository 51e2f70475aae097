package com.ixmelor.smartfront.mqtt;

/**
 * A topic the push service subscribes to, with its quality of service.
 */
public class SubscribeEntry {
	private String subject;
	private int qos;

	public SubscribeEntry(String subject, int qos) {
		this.subject = subject;
		this.qos = qos;
	}

	public String getSubject() {
		return subject;
	}

	public int getQos() {
		return qos;
	}
}
