package com.ixmelor.android.agents;

import java.io.IOException;

/**
 * Logged Manager.
 *
 */
public interface AgentLogonManager {
	
	/**
	 * Verify the agent logon credentials.
	 * 
	 * @param uid the credentials: username, login name
	 * @param password the credentials: password
	 * @return <code>User</code> If validate success andjust to return such User instance, otherwise
	 * 			throw {@link AgentSecurityException}.
	 * 			
	 * @throws AgentSecurityException if the user unauthenticated
	 */
	public User logonAgent(String uid, String password) throws AgentSecurityException, IOException;
	
	/**
	 * Verify the agent logon credentials.
	 * 
	 * @param uid the credentials: username, login name
	 * @param password the credentials: password
	 * @param forceNotCache force no cache
	 * 
	 * @return <code>User</code> If validate success andjust to return such User instance, otherwise
	 * 			throw {@link AgentSecurityException}.
	 * 			
	 * @throws AgentSecurityException if the user unauthenticated
	 */
	public User logonAgent(String uid, String password, boolean forceNotCache) throws AgentSecurityException, IOException;
	
	/**
	 * Simply check the current logon status.
	 * 
	 * @return true if user logged
	 */
	public boolean isUserLogged();
	
	/**
	 * If the current user logged, get such <code>User</code>.
	 * @return <code>User</code>
	 */
	public User getLoggedUser();
	
	/**
	 * Check whether the cookie of the logged agent is still valid.
	 * 
	 */
	public boolean isLoggedCookieValidity() throws IOException;
	
	/**
	 * Keep the cookie from current logged user on stay active. 
	 * 
	 */
	public String keepAliveLogged() throws AgentSecurityException, IOException;
	
	/**
	 * Logout current logged user.
	 * 
	 */
	public void userLogout();
	
}
