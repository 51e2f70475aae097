package com.ixmelor.android.agents;

import java.util.List;

/**
 * Local session of the users who logged on this device.
 */
public interface LocalSessionManager {

	/**
	 * The logged user first, then the other remembered users, latest first.
	 */
	public List<User> getHistoryLoggedUsers();

	/**
	 * Forget the remembered session of the user.
	 */
	public void cleanUserLocalSession(User user);

	/**
	 * Copy the remembered logged session into the current user.
	 */
	public void restoreRememberedLoggedSession();

	/**
	 * Register the logged user and remember his session.
	 */
	public void afterLogonRegist(User user);

	/**
	 * Clear the current user after logout.
	 */
	public void afterAgentLogout(User loggedUser);

}
