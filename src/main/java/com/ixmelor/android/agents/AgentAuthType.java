package com.ixmelor.android.agents;

/**
 * How the agent service authenticates a user: a logon form, HTTP Basic or HTTP Digest.
 */
public enum AgentAuthType {
	FORM_AUTH, BASIC_AUTH, DIGEST_AUTH
}
