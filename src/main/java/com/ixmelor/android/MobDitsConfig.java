/*
 * Builds one shared set of service settings for the app: the agent HTTP service and its logon
 * form, push and instant-message XMPP servers, and the mail store and SMTP servers. get(Context)
 * creates the instance once under a class lock. Its constructor calls readFromStorage, which fills
 * the fields from string resources, takes only the main activity class name from shared
 * preferences, and then calls save. save passes the preferences to writeToStorage, which writes
 * most fields back under keys beginning with PREFIX. The support methods report whether each
 * optional service has a host set.
 */
package com.ixmelor.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.ixmelor.android.agents.AgentAuthType;
import com.ixmelor.android.utils.Assert;
import com.ixmelor.android.utils.LogUtils;
import com.ixmelor.android.utils.PreferenceUtils;
import com.ixmelor.android.utils.StringUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mobile Application Configragraion.
 * 
 * 
 * 
 */
public class MobDitsConfig {
	
    /**
     * Preference key for the need-to-register flag.
     */
    public static final String NEEDREGIST_KEY = "needRegist_key"; 
    
    /**
     * Added in front of each key that writeToStorage writes. readFromStorage spells out the main
     * activity key in full, so changing only this constant would make that lookup miss the stored
     * value.
     */
    protected static final String PREFIX = "mobdits.config.";

    /**
     * A flat to indication start up service when boot?
     */
    public boolean serviceStartWhenBoot = true;
    
    /**
     * Remembe last logon user name and password automaty
     */
    public boolean remembeLastUserPwd;
    
    //	-------------------------------------------
    //  Agent Service Configuration
    //  -------------------------------------------
    
    /**
     * Agent Data Service Schema with HTTP or HTTPS.
     */
    public String agentSchema = "http";
    
    /**
     * Agent Data Service Host.
     */
    public String agentHost;
    
    /**
     * Agent Service Data Port, HTTP default.
     */
    public int agentPort = 80;
    
    /**
     * Agent Service Data Provider Prefix.
     */
    public String agentDataProviderPrefix;
    
    /**
     * Agent HTTP connection keep alive.
     */
    public long agentConnectionKeepAlive = 25000L;
    
    /**
     * Agent authentication type.
     */
    public AgentAuthType agentAuthType = AgentAuthType.FORM_AUTH;
    
    /**
     * Logon form: username parameter.
     */
    public String agentFormLogonPostUsername = "username";
    /**
     * Logon form: password parameter.
     */
    public String agentFormLogonPostPassword = "password";
    /**
     * Logon form: additional parameters.
     */
    public Map<String, String> agentFormLogonPostParams;
    
    /**
     * Set from a resource string with no default of its own, and stored as a string under the same
     * key name with the prefix.
     */
    public String agentAuthValidateURL;
    
    public String agentFormLogonProviderURL;
    
    public String agentFormLogoutProviderURL;
    
    /**
     * Zero until readFromStorage parses the resource with Long.parseLong.
     */
    public long agentFormLogonSessionTimeout;

    
    //	-------------------------------------------
    //  Push XMPP Service Configuration
    //  -------------------------------------------
    /**
     * XMPP Host.
     */
    public String pushXmppHost;
    /**
     * XMPP Host Port.
     */
    public int pushXmppPort = 5222;
    
    //	-------------------------------------------
    //  Instant Message Service Configuration
    //  -------------------------------------------
    /**
     * Instant Message xmpp Host.
     */
    public String imXmppHost;
    /**
     * Instant Message xmpp Host port.
     */
    public int imXmppPort = 5222;
    
    //	-------------------------------------------
    //  Mail Service Configuration
    //  -------------------------------------------
    /**
     * mail.store.protocol.
     */
    public String mailStoreType = "POP3";
    
    /**
     * mail.store.host.
     */
    public String mailStoreHost;
    
    /**
     * mail.store.port.
     */
    public int mailStorePort = 110;
    
    /**
     * mail.store.authentication.
     */
    public String mailStoreAuthType = "PLAIN";
    
    
    /**
     * mail.smtp.host.
     */
    public String mailSmtpHost;
    
    /**
     * mail.smtp.port.
     */
    public int mailSmtpPort = 25;
    
    /**
     * mail.smtp.authentication.
     */
    public String mailSmtpAuthType = mailStoreAuthType;
    

    /**
     * Main activity class.
     */
    public Class<? extends Activity> mainActivity;
    
    /**
     * Set only inside get while the class lock is held; save takes the same lock.
     */
    protected static MobDitsConfig __INSTANCE__;
    
    /**
     * Kept so save can reach the preferences after construction. get always passes the application
     * context here.
     */
    private final Context context;

    /**
     * readFromStorage runs inside the constructor. A NumberFormatException or
     * IllegalArgumentException thrown there leaves get without assigning __INSTANCE__, so the next
     * call to get tries again.
     */
    private MobDitsConfig(Context context) {
        this.context = context;
        Assert.notNull(context);
        readFromStorage(context);
    }
    
    /**
     * Mobile Application Configragraion as singleton.
     * 
     * @param context current context
     */
    public static MobDitsConfig get(Context context) {
    	// Locks on the class so two threads that both find the instance null cannot each build
    	// one.
    	synchronized(MobDitsConfig.class) {
	        if(__INSTANCE__ == null) {
	            // Passes the application context, so the long-lived instance never holds the
	            // Activity or other context the caller gave.
	            __INSTANCE__ = new MobDitsConfig(context.getApplicationContext());
	        }
	        return __INSTANCE__;
    	}
    }

    /**
     * Most values come from string resources, not from preferences. Each numeric resource goes
     * through Integer.parseInt or Long.parseLong, so empty or non-numeric text throws and stops
     * construction.
     */
    protected void readFromStorage(Context context) {
        Assert.notNull(context);
        SharedPreferences preferences = PreferenceUtils.getPreferences(context.getApplicationContext());
        Assert.notNull(preferences);
        
        // True only when the resource text is exactly "true"; "TRUE" or "yes" gives false.
        this.serviceStartWhenBoot = "true".equals(context.getString(R.string.service_start_whenboot));
        
        this.remembeLastUserPwd = "true".equals(context.getString(R.string.remembe_lastlogon_userpwd));
        
        
        
        
        this.agentSchema = context.getString(R.string.agent_service_schema);
        // The check is case-sensitive, so "HTTPS" logs an error and falls back to "http". The port
        // read next is not changed to match.
        if(!this.agentSchema.equals("http") && !this.agentSchema.equals("https")) {
        	LogUtils.error("Agent schema must be http or https");
        	this.agentSchema = "http";
        }
        
        this.agentHost = context.getString(R.string.agent_service_host);
        this.agentPort = Integer.parseInt(context.getString(R.string.agent_service_port));
        this.agentDataProviderPrefix = context.getString(R.string.agent_service_dataprovider_prefix);
        
        // "ba" selects basic and "da" selects digest. Any other text, including "form", leaves the
        // field as it was, which is FORM_AUTH on first construction.
        String tmpAuthMethod = context.getString(R.string.agent_authentication);
        if("ba".equals(tmpAuthMethod)) {
        	this.agentAuthType = AgentAuthType.BASIC_AUTH;
        } else if("da".equals(tmpAuthMethod)) {
        	this.agentAuthType = AgentAuthType.DIGEST_AUTH;
        }
        
        this.agentAuthValidateURL = context.getString(R.string.agent_authentication_validate_url);
        
        this.agentFormLogonProviderURL = context.getString(R.string.agent_form_logon_provider_url);
        this.agentFormLogoutProviderURL = context.getString(R.string.agent_form_logout_provider_url);
        this.agentFormLogonPostUsername = context.getString(R.string.agent_form_logon_post_username);
        this.agentFormLogonPostPassword = context.getString(R.string.agent_form_logon_post_password);
        String agentFormLogonPostParamsJSON = context.getString(R.string.agent_form_logon_post_params);
        
        try {
    		// The map is replaced before parsing starts. If the JSON text fails to parse, the
    		// error is logged, the map stays empty rather than null, and loading goes on.
    		this.agentFormLogonPostParams = new HashMap<String, String>(2);
    		JSONObject jbs = new JSONObject(agentFormLogonPostParamsJSON);
    		// The double cast turns the raw key iterator into Iterator<Object> so it compiles.
    		// Each key is then made a String with toString.
    		Iterator<Object> paramKeys = (Iterator<Object>) (Iterator) jbs.keys();
    		while(paramKeys != null && paramKeys.hasNext()) {
    			String paramName = paramKeys.next().toString();
    			String paramValue = jbs.getString(paramName);
    			// Blank values are dropped. For example, {"a":"1","b":""} gives a map holding only
    			// a=1.
    			if(StringUtils.hasText(paramValue))
    				this.agentFormLogonPostParams.put(paramName, paramValue);
    		}
    	} catch (JSONException e) {
    		LogUtils.error("Error agent_form_logon_post_params param + " + agentFormLogonPostParamsJSON, e);
    	}
        
        this.agentFormLogonSessionTimeout = Long.parseLong(context.getString(R.string.agent_form_logon_session_timeout));
        
        this.agentConnectionKeepAlive = Long.parseLong(context.getString(R.string.agent_service_http_keepalive));
        
        
        this.pushXmppHost = context.getString(R.string.push_xmpp_host);
        this.pushXmppPort = Integer.parseInt(context.getString(R.string.push_xmpp_port));
        
        this.imXmppHost = context.getString(R.string.im_xmpp_host);
        this.imXmppPort = Integer.parseInt(context.getString(R.string.im_xmpp_port));
        
        this.mailStoreType = context.getString(R.string.mail_store);
        // Only the store type has a fallback. Empty host, port or authentication resources are
        // kept as they are, or fail to parse in the case of the port.
        if(!StringUtils.hasText(this.mailStoreType)) {
        	this.mailStoreType = "POP3";
        }
        this.mailStoreHost = context.getString(R.string.mail_store_host);
        this.mailStorePort = Integer.parseInt(context.getString(R.string.mail_store_port));
        this.mailStoreAuthType = context.getString(R.string.mail_store_authentication);
        
        this.mailSmtpHost = context.getString(R.string.mail_smtp_host);
        this.mailSmtpPort = Integer.parseInt(context.getString(R.string.mail_smtp_port));
        this.mailSmtpAuthType = context.getString(R.string.mail_smtp_authentication);
        
        // The only value taken from preferences. It is present only if an earlier writeToStorage
        // found mainActivity set, since readFromStorage never sets that field from resources.
        if(preferences.contains("mobdits.config.main_activity")) {
        	String mainActivityClazz = preferences.getString("mobdits.config.main_activity", null);
        	Assert.hasText(mainActivityClazz);
        	
        	try {
				// Class.forName throws if the named class cannot be loaded, and the error is
				// rethrown as IllegalArgumentException, which fails construction. The generic cast
				// is unchecked, so a class that is not an Activity still loads here without error.
				this.mainActivity = (Class<? extends Activity>) Class.forName(mainActivityClazz);
			} catch(Throwable e) {
				throw new IllegalArgumentException(e.getMessage(), e);
			}
        }
        
        // Writes the values just loaded straight back, so the stored keys match the resources
        // after each construction.
        save();
    }
    
    /**
     * Each support check looks only at whether the host has text; the matching port is never
     * checked.
     */
    public boolean supportPush() {
    	return StringUtils.hasText(this.pushXmppHost);
    }
    
    public boolean supportIM() {
    	return StringUtils.hasText(this.imXmppHost);
    }
    
    public boolean supportReceiveMail() {
    	return StringUtils.hasText(this.mailStoreHost);
    }
    
    public boolean supportSendMail() {
    	return StringUtils.hasText(this.mailSmtpHost);
    }

    /**
     * Takes the same class lock as get, so a write cannot overlap the creation of the instance.
     */
    public void save() {
    	synchronized(MobDitsConfig.class) {
    		writeToStorage(PreferenceUtils.getPreferences(this.context.getApplicationContext()));
    	}
    }
    
    /**
     * The logon form username and password parameter names and the extra post parameters are not
     * written here.
     */
    private void writeToStorage(SharedPreferences preferences) {
        SharedPreferences.Editor storageEditor = preferences.edit();
        storageEditor.putBoolean(PREFIX + "service_start_whenboot", this.serviceStartWhenBoot);
        storageEditor.putBoolean(PREFIX + "remembe_lastlogon_userpwd", this.remembeLastUserPwd);
        storageEditor.putString(PREFIX + "agent_service_schema", this.agentSchema);
        storageEditor.putString(PREFIX + "agent_service_host", this.agentHost);
        storageEditor.putInt(PREFIX + "agent_service_port", this.agentPort);
        storageEditor.putString(PREFIX + "agent_service_dataprovider_prefix", this.agentDataProviderPrefix);
        // Stores the type as the same "ba" or "da" codes readFromStorage accepts, and uses "form"
        // for everything else.
        if(this.agentAuthType == AgentAuthType.BASIC_AUTH) {
        	storageEditor.putString(PREFIX + "agent_authentication", "ba");
        } else if(this.agentAuthType == AgentAuthType.DIGEST_AUTH) {
        	storageEditor.putString(PREFIX + "agent_authentication", "da");
        } else {
        	storageEditor.putString(PREFIX + "agent_authentication", "form");
        }
        storageEditor.putString(PREFIX + "agent_authentication_validate_url", this.agentAuthValidateURL);
        storageEditor.putString(PREFIX + "agent_form_logon_provider_url", this.agentFormLogonProviderURL);
        storageEditor.putString(PREFIX + "agent_form_logout_provider_url", this.agentFormLogoutProviderURL);
        storageEditor.putLong(PREFIX + "agent_form_logon_session_timeout", this.agentFormLogonSessionTimeout);
        storageEditor.putLong(PREFIX + "agent_service_http_keepalive", this.agentConnectionKeepAlive);
        
        storageEditor.putString(PREFIX + "push_xmpp_host", this.pushXmppHost);
        storageEditor.putInt(PREFIX + "push_xmpp_port", this.pushXmppPort);
        
        storageEditor.putString(PREFIX + "im_xmpp_host", this.imXmppHost);
        storageEditor.putInt(PREFIX + "im_xmpp_port", this.imXmppPort);
        
        storageEditor.putString(PREFIX + "mail_store", this.mailStoreType);
        storageEditor.putString(PREFIX + "mail_store_host", this.mailStoreHost);
        storageEditor.putInt(PREFIX + "mail_store_port", this.mailStorePort);
        storageEditor.putString(PREFIX + "mail_store_authentication", this.mailStoreAuthType);
        
        storageEditor.putString(PREFIX + "mail_smtp_host", this.mailSmtpHost);
        storageEditor.putInt(PREFIX + "mail_smtp_port", this.mailSmtpPort);
        storageEditor.putString(PREFIX + "mail_smtp_authentication", this.mailSmtpAuthType);
        
        // Written only when set. A null field leaves any name stored earlier untouched, so it is
        // read back at the next construction.
        if(this.mainActivity != null) {
        	storageEditor.putString(PREFIX + "main_activity", this.mainActivity.getName());
        }
        // commit writes to storage before save returns.
        storageEditor.commit();
    }
    
}
