package com.ixmelor.smartfront.deamon;

import java.io.Serializable;

/**
 * A signature as the OA service returns it: how it is encoded and the encoded text (normally an
 * image).
 */
public class Signature implements Serializable {

	private static final long serialVersionUID = 1967413702946453349L;

	private String encode;
	private String encodeString;

	public String getEncode() {
		return encode;
	}

	public void setEncode(String encode) {
		this.encode = encode;
	}

	public String getEncodeString() {
		return encodeString;
	}

	public void setEncodeString(String encodeString) {
		this.encodeString = encodeString;
	}
}
