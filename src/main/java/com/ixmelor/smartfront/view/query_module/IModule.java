/*
 * The contract a query module gives the popup: results for the server and for display, a
 * default-value snapshot, and a verification check.
 */
package com.ixmelor.smartfront.view.query_module;

public interface IModule {
	public String getResultToServer();

	public DefaultValue getDefaultValue();

	public String getResultToShow();

	public boolean verified();
}
