package com.ixmelor.android.agents;

/**
 * Agent Service Security Exception. This exception is only built when user failed to logon to agent
 * service. Every instance of <code>AgentSecurityException</code> should contains the following field:
 * <li>String code: the HTTP Status code</li>
 * <li>String uid: the verifying user name</li>
 * 
 *
 */
public class AgentSecurityException extends Exception {
	
	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Any of these may be null. The message-only, cause-only and no-argument constructors leave
	 * all three unset.
	 */
	private final String code;
	private final String uid;
	private final String password;

	public AgentSecurityException(String message) {
		// With a String argument this picks the four-String constructor, not the Throwable one.
		this(null, null, null, message);
	}

	public AgentSecurityException(String message, Throwable cause) {
		this(null, null, null, message, cause);
	}

	public AgentSecurityException(Throwable cause) {
		this(null, null, null, cause);
	}

	public AgentSecurityException() {
		// This resolves to the (String, Throwable) constructor, so message and cause are both
		// null.
		this(null, null);
	}
	
	/**
	 * Create a security exception with respect to the given code credentials.
	 * @param code the HTTP Status code
	 * @param uid the user name or login name
	 * @param password the user passwrod
	 * @param message exception message
	 * @param cause thrown exception
	 */
	public AgentSecurityException(String code, String uid, String password, String message, Throwable cause) {
		super(message, cause);
		this.uid = uid;
		this.password = password;
		this.code = code;
	}

	/**
	 * Create a security exception with respect to the given code credentials.
	 * @param code the HTTP Status code
	 * @param uid the user name or login name
	 * @param password the user passwrod
	 * @param message exception message
	 */
	public AgentSecurityException(String code, String uid, String password, String message) {
		super(message);
		this.uid = uid;
		this.password = password;
		this.code = code;
	}

	/**
	 * Create a security exception with respect to the given code credentials.
	 * @param code the HTTP Status code
	 * @param uid the user name or login name
	 * @param password the user passwrod
	 * @param cause thrown exception
	 */
	public AgentSecurityException(String code, String uid, String password, Throwable cause) {
		super(cause);
		this.uid = uid;
		this.password = password;
		this.code = code;
	}

	/**
	 * Return the name of the user that caused the failure.
	 */
	public String getUid() {
		return uid;
	}

	/**
	 * Return the password of the user that caused the failure.
	 */
	public String getPassword() {
		return password;
	}
	
	/**
	 * Return the code of HTTP Status that caused the failure.
	 */
	public String getCode() {
		// The status code is kept as a string and is null unless a full constructor supplied it.
		return code;
	}
}
