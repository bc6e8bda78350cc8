/*
 * Builds an LW-SSO security context from a user already authenticated by Spring Security, once
 * LW-SSO configuration is loaded and enabled. doFilter skips logout requests and users who are
 * missing or anonymous. When the request has no LW-SSO context, it either calls
 * LWSSOUtils.enableSSO for attached or new users or builds a context that lives only on this
 * request. When the request has a context for a different user name, that context is replaced by a
 * request-only one. createSecurityContext turns either a BSFUserDetails principal's sectioned
 * context or the plain granted authorities into a user name plus role and group arrays.
 * afterPropertiesSet loads the configuration at bean start-up unless forceLoadingOfConfiguration
 * is false; in that case each request waits until the configuration manager reports that it is
 * initialized. The configurationLoaded flag belongs to the filter instance and carries over
 * between requests.
 */
package com.hp.sw.bto.ast.security.lwsso.authenticator.springSecurity;

import com.hp.sw.bto.ast.security.context.DataOnlySecurityContext;
import com.hp.sw.bto.ast.security.context.LWSSOInternalUtils;
import com.hp.sw.bto.ast.security.context.PropertyOrigin;
import com.hp.sw.bto.ast.security.context.SecurityContext;
import com.hp.sw.bto.ast.security.context.SecurityContextFactoryUtils;
import com.hp.sw.bto.ast.security.context.SecurityContextInternalFactoryImpl;
import com.hp.sw.bto.ast.security.context.SecurityContextUtils;
import com.hp.sw.bto.ast.security.lwsso.ConfigurationManagerUtils;
import com.hp.sw.bto.ast.security.lwsso.LWSSOUtils;
import com.hp.sw.bto.ast.security.lwsso.SecurityContextPopulatorDecorator;
import com.hp.sw.bto.security.authenticator.springSecurity.userdetails.BSFUserDetails;
import com.hp.sw.bto.security.context.SectionedSecurityContext;
import com.hp.sw.bto.security.context.SecurityContextSection;
import com.hp.sw.bto.security.domain.BSFGroup;
import com.hp.sw.bto.security.domain.BSFRole;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.security.Authentication;
import org.springframework.security.GrantedAuthority;
import org.springframework.security.context.SecurityContextHolder;
import org.springframework.security.providers.AbstractAuthenticationToken;
import org.springframework.security.providers.anonymous.AnonymousAuthenticationToken;

/**
 *         This filter is part of the LW-SSO integration with Spring Security.
 *         The filter creates LW-SSO cookie using already authenticated
 *         Acegi user.
 * 
 */
public class SpringSecurity2LWSSOIntegrationFilter implements Filter, InitializingBean {

    private static final Log logger =
        LogFactory.getLog(SpringSecurity2LWSSOIntegrationFilter.class);    
        
    /**
     * When null, afterPropertiesSet calls the configuration manager's no-argument init instead of
     * init with a file name.
     */
    private String configurationFileName = null;

    /**
     * Defaults to true, so configuration is loaded during afterPropertiesSet unless a bean
     * property turns this off.
     */
    private boolean forceLoadingOfConfiguration = true;
    
    /**
     * Becomes true either in afterPropertiesSet or on the first request that finds the manager
     * initialized, and is never reset afterwards.
     */
    private boolean configurationLoaded = false;

    /**
     * get configurationFileName
     *
     * @return configurationFileName
     */
	public String getConfigurationFileName() {
		return configurationFileName;
	}

	/**
	 * Setter for configurationFileName
	 *
	 * @param configurationFileName configurationFileName
	 */
	public void setConfigurationFileName(String configurationFileName) {
		this.configurationFileName = configurationFileName;
	}

		
	/**
	 * get forceLoadingOfConfiguration
	 *
	 * @return forceLoadingOfConfiguration
	 */
	public boolean isForceLoadingOfConfiguration() {
		return forceLoadingOfConfiguration;
	}
	

	/**
	 * Setter for forceLoadingOfConfiguration
	 *
	 * @param forceLoadingOfConfiguration forceLoadingOfConfiguration
	 */
	public void setForceLoadingOfConfiguration(boolean forceLoadingOfConfiguration) {
		this.forceLoadingOfConfiguration = forceLoadingOfConfiguration;
	}

	/**
     * Method destroy.
     * @see javax.servlet.Filter#destroy()
     */
    public void destroy() {
        
    }

    /**
     * Method init.
     * 
     * @param filterConfig
     *            FilterConfig
     * @throws ServletException
     * @see javax.servlet.Filter#init(FilterConfig)
     */
    public void init(FilterConfig filterConfig) throws ServletException {
    }

	/**
	 * Method doFilter.
	 * 
	 * @param request
	 *            ServletRequest
	 * @param response
	 *            ServletResponse
	 * @param chain
	 *            FilterChain
	 * @throws IOException
	 * @throws ServletException
	 * @see javax.servlet.Filter#doFilter(ServletRequest, ServletResponse,
	 *      FilterChain)
	 */
    public void doFilter(ServletRequest request, ServletResponse response,
            FilterChain chain) throws IOException, ServletException {
        
        if (logger.isTraceEnabled()) {
            logger.trace("doFilter(ServletRequest, ServletResponse, FilterChain) - start");
        }
        
        // Stays false while configuration is not initialized, so such a request skips all LW-SSO
        // work but still reaches chain.doFilter below.
        boolean enabled = false;

        // Until configuration is known to be loaded, every request asks the manager whether it is
        // initialized; after the first positive answer only isEnabled is read.
        if (!configurationLoaded) {
	        if (ConfigurationManagerUtils.getInstance().isInitialized()){
	        	configurationLoaded = true;
	        	enabled = ConfigurationManagerUtils.getInstance().isEnabled();	        	
	        }
	        else{
	        	logger.debug("LW-SSO configuration is not loaded. LW-SSO can not work.");
	        }
        }
        else{
        	enabled = ConfigurationManagerUtils.getInstance().isEnabled();
        }
        
        if (enabled){
	        
	        if (!(request instanceof HttpServletRequest)) {
	            throw new ServletException("Can only process HttpServletRequest");
	        }
	        
	        if (!(response instanceof HttpServletResponse)) {
	            throw new ServletException("Can only process HttpServletResponse");
	        }
	        
	        HttpServletRequest httpServletRequest = (HttpServletRequest)request;
	        HttpServletResponse httpServletResponse = (HttpServletResponse)response;
	
	        // The security context and Spring authentication are looked up here only to build the
	        // trace message; nothing is changed.
	        if (logger.isTraceEnabled()){
	        	SecurityContext securityContext = LWSSOUtils.getSecurityContext(httpServletRequest);
                
                Authentication existingAuth = SecurityContextHolder.getContext().getAuthentication();
                
                Object authDetails = null;
                if (existingAuth != null){
                	authDetails = existingAuth.getDetails();
                }
                
            	logger.trace("doFilter: securityContext is [" + securityContext + "], existingAuth [" + 
            			existingAuth + "], authDetails [" + authDetails + "], httpServletRequest is [" + httpServletRequest +
            			"], httpServletResponse is [" + httpServletResponse + "]. RequestInfo is [" + 
            			LWSSOInternalUtils.getRequestInfo4Log(httpServletRequest) + "].");
	        	
	        }
	        
            // A logout request gets no context creation or comparison, but it still passes down
            // the chain.
            boolean isLogoutRequest = SecurityContextUtils.isLogoutRequest(httpServletRequest);
            if (!isLogoutRequest){
	            Authentication createdAuth = SecurityContextHolder.getContext().getAuthentication();               	            	            	            
	            
	            // No authentication, or an anonymous one, leaves the request without any new
	            // LW-SSO context.
	            if (createdAuth != null && !(createdAuth instanceof AnonymousAuthenticationToken)) {

		            SecurityContext  newSecurityContext = LWSSOUtils.getSecurityContext(httpServletRequest);
		            // No LW-SSO context on the request yet: the code below chooses between
		            // enableSSO and a context limited to this request.
		            if (newSecurityContext == null){
		            		            	
		            	boolean isAutoCreateDisabled = SecurityContextUtils.isAutoCreateDisabledRequest(httpServletRequest);		            	
		            	// Always true, so shouldCreateCookie depends only on whether the request
		            	// disables auto-creation.
		            	boolean enabledAutoCookieCreation = true;                    	
		            	boolean shouldCreateCookie = !isAutoCreateDisabled && enabledAutoCookieCreation;
		            	if (shouldCreateCookie){

			                // Attached means the token's details is a SecurityContext other than
			                // DataOnlySecurityContext; new means the details is non-null and not a
			                // SecurityContext at all. Details that are null, or a
			                // DataOnlySecurityContext, fail both tests and take the detached-user
			                // branch.
			                if (isAttachedUser(createdAuth) || isNewAcegiUser(createdAuth)){
			                	//Acegi user is a new one or it comes from other authentication module
			                	logger.debug("Acegi authenticate user, but securityContext is null. Call to enableSSO");
			                	
			                	String userName = createdAuth.getName();
			                	
			                	// Built from the principal's BSF data when available, otherwise
			                	// from the token's name and authorities as set by configuration.
			                	newSecurityContext  = createSecurityContext(createdAuth);			                	
			                	
			                    // A false result means LW-SSO could not be enabled; the else
			                    // branch then clears the request's security context.
			                    boolean ret = LWSSOUtils.enableSSO(httpServletRequest, httpServletResponse, newSecurityContext);
			                    
			                    if (ret){
			                    	
			                    	// Read back from the request after enableSSO rather than
			                    	// reusing newSecurityContext; this value becomes the token's
			                    	// details and appears in the log.
			                    	SecurityContext createdSecurityContext = LWSSOUtils.getSecurityContext(httpServletRequest);
			                    	
			                    	// Only AbstractAuthenticationToken has setDetails; other
			                    	// Authentication types keep their old details, so
			                    	// isAttachedUser and isNewAcegiUser will judge them on those
			                    	// details.
			                    	if (createdAuth instanceof AbstractAuthenticationToken){
			                                
			                            logger.debug("Update existingAuth Details with SecurityContext");
			                            AbstractAuthenticationToken abstractAuthenticationToken = (AbstractAuthenticationToken)createdAuth;
			                            abstractAuthenticationToken.setDetails(createdSecurityContext);
			                        } 	                    	
		                            
		                            // Has an effect only when the principal is a BSFUserDetails;
		                            // other principals add nothing to the request.
		                            addAuthToRequest(httpServletRequest, createdAuth);
		                            
		                            if (logger.isDebugEnabled()){
		                            	logger.debug("Successfull enableSSO for user [" + userName +"]. createdSecurityContext is [" + 
		                            			createdSecurityContext + "]");
		                            }
		                            
			                    }else{
			                    	
			                    	// On failure the request's LW-SSO context is set to null
			                    	// explicitly, so no half-created context stays behind.
			                    	SecurityContextUtils.setSecurityContext(httpServletRequest, null);			                   
			                    	
			                    	if (logger.isDebugEnabled()){
				                		logger.debug("Can not enableSSO for user [" + userName +"].");
			                    	}
				                }
			                }else{
			                	//enableSSO can not be called for this user, so securityContext is supported at least for this request.			        	
					            logger.debug("Acegi authenticates user and securityContext is null, but this is detached user. Can not call to enableSSO");
					            // This builds a context that is always treated as validated and is
					            // stored on this request only, without calling enableSSO.
					            creatSecurityContextForNonExistingUser(httpServletRequest, createdAuth);			                		            
			                }
		            	}else{		            		
		            		logger.debug("Acegi authenticates user and securityContext is null, but AutoCreate is disabled. Can not call to enableSSO");
		                    // Auto-creation disabled by the request leads to the same request-only
		                    // context as a detached user.
		                    creatSecurityContextForNonExistingUser(httpServletRequest, createdAuth);		            		
		            	}
		            }
		            else{
		            	String userNameFromAcegi = createdAuth.getName();
		            	// A context with no data yields a null name, and equals then returns
		            	// false, so such a context is replaced by a request-only one.
		            	String userNameFromSecurityContext = newSecurityContext.getSecurityContextData() == null ? null : newSecurityContext.getSecurityContextData().getUserName();
		            	
		            	// Example: Spring user "alice" with a request context for "bob" causes a
		            	// new request-only context for "alice"; matching names leave the existing
		            	// context in place.
		            	if (!userNameFromAcegi.equals(userNameFromSecurityContext)){
		            		if (logger.isTraceEnabled()){
		            			logger.trace("userName From Acegi [" + userNameFromAcegi + "] is not equal to userName From SecurityContext [" +
		            					userNameFromSecurityContext + "]. Try to create SecurityContext.");
		            		}

		            		creatSecurityContextForNonExistingUser(httpServletRequest, createdAuth);
		            	}else{
		            		if (logger.isTraceEnabled()){
		            			logger.trace("userName From Acegi user [" + userNameFromAcegi + "] is equal to userName From SecurityContext. Continue to work.");
		            		}
		            	}
		            }   
	            }
            }else{
            	logger.debug("Logout request.");
            }	            	            
        }
        
        // The chain runs on every call, whether LW-SSO is enabled, disabled or not yet configured.
        chain.doFilter(request, response);		
		
        if (logger.isDebugEnabled()){
        	if (enabled){
	            // These casts rely on the instanceof checks above, which always ran when enabled
	            // is true.
	            HttpServletRequest httpServletRequest = (HttpServletRequest)request;
	            HttpServletResponse httpServletResponse = (HttpServletResponse)response;
	            
	            SecurityContext securityContext = LWSSOUtils.getSecurityContext(httpServletRequest);
	            
	            Authentication existingAuth = SecurityContextHolder.getContext().getAuthentication();
	            
	            Object authDetails = null;
                if (existingAuth != null){
                	authDetails = existingAuth.getDetails();
                }
	            
	            
            	logger.debug("doFilter(ServletRequest, ServletResponse, FilterChain) - end: securityContext is [" + securityContext + "], existingAuth [" + 
            			existingAuth + "], authDetails [" + authDetails + "], httpServletRequest is [" + httpServletRequest + "], httpServletResponse is [" + httpServletResponse + 
            			"]. RequestInfo is [" + LWSSOInternalUtils.getRequestInfo4Log(httpServletRequest) + "].");
        	}
        	else{
        		logger.debug("doFilter(ServletRequest, ServletResponse, FilterChain) - end: Filter is disabled.");
        	}
        }                
    }
    

    /**
     * The method checks whether Authentication is the new Acegi user or not.
     * If Authentication.getDetails is not null and does not contain SecurityContext,
     * so this acegi user is a new one.
     * 
     * @param auth
     * @return
     */    
    private boolean isNewAcegiUser(Authentication auth){
    	
    	// Example: details holding a plain web-details object gives true; null details gives
    	// false; any SecurityContext, including DataOnlySecurityContext, gives false. A null auth
    	// gives false.
    	boolean ret = false;
    	if (auth != null){
    		ret = auth.getDetails() != null && !(auth.getDetails() instanceof SecurityContext);
    	}
    	
    	if (logger.isDebugEnabled()){
    		logger.debug("isNewAcegiUser (Authentication) - end; ret [" + ret + "].");
    	}
    	
    	return ret;    		
    }
    
    
    /**
     * The method checks whether Authentication is attached Acegi user or not.
     * Authentication is attached if it is not null and Authentication.getDetails instance 
     * of SecurityContext is not DataOnlySecurityContext.
     * 
     * @param auth Authentication
     * @return boolean
     */    
    public static boolean isAttachedUser(Authentication auth){
    	
    	boolean ret = false;
    	if (auth != null){
    		// instanceof is false for null details, so null details give false; a
    		// DataOnlySecurityContext is excluded even though it is a SecurityContext.
    		ret = auth.getDetails() instanceof SecurityContext && !(auth.getDetails() instanceof DataOnlySecurityContext);
    	}

    	if (logger.isTraceEnabled()){
    		logger.trace("isAttachedUser (Authentication) - end; ret [" + ret + "].");
    	}
    	
    	return ret;
    }
    
    /**
     * Used when enableSSO is not called or a user-name mismatch is found. It builds a context from
     * the token, marks it always validated, stores it on the request and, for
     * AbstractAuthenticationToken, sets it as the token's details so that isAttachedUser treats
     * the user as attached on later calls.
     */
    private void creatSecurityContextForNonExistingUser(HttpServletRequest httpServletRequest, Authentication createdAuth){
        if (logger.isDebugEnabled()) {
            logger.debug("creatSecurityContextForNonExistingUser(HttpServletRequest, Authentication) - start");
        }
        SecurityContext  newSecurityContext  = createSecurityContext(createdAuth);
        
        // The factory returns the context to use, and the variable is reassigned so that the
        // returned context is the one stored and set as details.
        newSecurityContext = SecurityContextInternalFactoryImpl.getInstance().setAlwaysValidated(newSecurityContext);
        
        SecurityContextUtils.setSecurityContext(httpServletRequest, newSecurityContext);
        
        if (createdAuth instanceof AbstractAuthenticationToken){
            
            logger.debug("Update existingAuth Details with SecurityContext");
            AbstractAuthenticationToken abstractAuthenticationToken = (AbstractAuthenticationToken)createdAuth;
            abstractAuthenticationToken.setDetails(newSecurityContext);
        } 
        
        if (logger.isDebugEnabled()){
            logger.debug("creatSecurityContextForNonExistingUser(HttpServletRequest, Authentication) - end");
        }
    }
    
    private void addAuthToRequest(HttpServletRequest httpServletRequest, Authentication auth){
    	
    	// Only a BSFUserDetails principal carries a BSF security context; for any other principal
    	// this method does nothing.
    	Object principal = auth.getPrincipal();
    	if (principal instanceof BSFUserDetails){
    		BSFUserDetails bsfUserDetails = (BSFUserDetails)principal;
            com.hp.sw.bto.security.context.SecurityContext existingSecurityContext = bsfUserDetails.getSecurityContext();
            
            SecurityContextPopulatorDecorator.addSecurityContext(httpServletRequest, existingSecurityContext);            
    	}
    }
    
    /**
     * After successfull authentication it is possible to obtain either acegi BSFUserDetails, that has SectionSecurityContext,
     * or simple acegi user.
     * 
     * In the first case our SecurityContext is translated from the BSF security context,
     * in second case our SecurityContext is created based on acegi user.
     * 
     * @param existingAuth Authentication
     * @return SecurityContext 
     */
    public static SecurityContext createSecurityContext(Authentication existingAuth){
    	
    	// existingAuth must not be null because getPrincipal is called on it directly.
    	Object principal = existingAuth.getPrincipal();
    	
    	SecurityContext securityContext = null;
    	
    	if (principal instanceof BSFUserDetails){
    		
    		BSFUserDetails bsfUserDetails = (BSFUserDetails)principal;
            com.hp.sw.bto.security.context.SecurityContext existingSecurityContext = bsfUserDetails.getSecurityContext();
            
            // For BSF principals the user name comes from the BSF principal's login name, not from
            // Authentication.getName.
            String userName = existingSecurityContext.getPrincipal().getLoginName();
            
            PropertyOrigin[] roles = null;
            PropertyOrigin[] groups = null;
                        
            // A BSF context that is not sectioned leaves both roles and groups null.
            if (existingSecurityContext instanceof SectionedSecurityContext){
                SectionedSecurityContext sectionedSecurityContext = (SectionedSecurityContext)existingSecurityContext;
                
                //Roles and Groups can be taken from one of the following section
                //1. external
                //2. shared
                //3. application
                
                SecurityContextSection securityContextSection = sectionedSecurityContext.getExternal();
                
                // The first non-null section wins even if it has no roles or groups; for example,
                // an external section with an empty role set leaves roles null, and the shared
                // section is not consulted.
                if (securityContextSection == null){
                    securityContextSection = sectionedSecurityContext.getShared();
                }
                
                if (securityContextSection == null){
                    securityContextSection = sectionedSecurityContext.getApplication();
                }
                
                if (securityContextSection != null){
                        
                    if (securityContextSection.getRoles() != null && securityContextSection.getRoles().size() > 0){
                        
                        // The array is sized from the set and filled in the set's iteration order,
                        // so role order follows that set.
                        roles = new PropertyOrigin[securityContextSection.getRoles().size()];
                        
                        Set<BSFRole> existingRoles = securityContextSection.getRoles();
                        int i = 0;
                        for (BSFRole bsfRole : existingRoles){
                            
                            PropertyOrigin propertyOrigin = new PropertyOrigin(bsfRole.getDisplayName(), true);
                            roles[i++] = propertyOrigin;
                        }
                    }
                    
                    // Groups come from the same section chosen for roles and are converted the
                    // same way; an empty or null group set leaves groups null.
                    if (securityContextSection.getGroups() != null && securityContextSection.getGroups().size() > 0){
                        
                        groups = new PropertyOrigin[securityContextSection.getGroups().size()];
                        
                        Set<BSFGroup> existingGroups = securityContextSection.getGroups();
                        int i = 0;
                        for (BSFGroup bsfGroup : existingGroups){
                            
                            PropertyOrigin propertyOrigin = new PropertyOrigin(bsfGroup.getDisplayName(), true);
                            groups[i++] = propertyOrigin;
                        }
                    }
                }
                
            }
            
            securityContext = SecurityContextFactoryUtils.getSecurityContextFactory().createSecurityContext(userName, roles, groups);
    	}else{
    		//Acegi user without BSFUserDetails: SecurityContext is built from its name and authorities.            
    		String userName = existingAuth.getName();
    		
            PropertyOrigin[] roles = null;
            PropertyOrigin[] groups = null;
    		
            // The same authorities feed both roles and groups, so with both flags on, one
            // authority can become both a role and a group.
            GrantedAuthority[] authorities = existingAuth.getAuthorities();
            
            boolean takeRolesFromPluginToLWSSO = ConfigurationManagerUtils.getInstance().isTakeRolesFromPlugin2LWSSO();
            // When the flag is off, roles stay null and the authorities are not used for roles.
            if (takeRolesFromPluginToLWSSO){
            	
            	String rolePrefix = ConfigurationManagerUtils.getInstance().getRolePrefix();
            	String roleCaseConversion = ConfigurationManagerUtils.getInstance().getRoleCaseConversion();

            	logger.debug("take Roles From Plugin To LWSSO");
            	roles = convertAuthorities(rolePrefix, roleCaseConversion, authorities);            	
            }
            
            boolean takeGroupsFromPluginToLWSSO = ConfigurationManagerUtils.getInstance().isTakeGroupsFromPlugin2LWSSO();            
            // When the flag is off, groups stay null.
            if (takeGroupsFromPluginToLWSSO){
            	
            	String groupPrefix = ConfigurationManagerUtils.getInstance().getGroupPrefix();
            	String groupCaseConversion = ConfigurationManagerUtils.getInstance().getGroupCaseConversion();

            	logger.debug("take Groups From Plugin To LWSSO");
            	groups = convertAuthorities(groupPrefix, groupCaseConversion, authorities);            	
            }			    		 
             
    		securityContext = SecurityContextFactoryUtils.getSecurityContextFactory().createSecurityContext(userName, roles, groups);
    	}
    	
    	return securityContext;
    }

    /**
     * Keeps authority names that carry the prefix, removes the prefix, drops empty results and
     * applies the case rule. Example: prefix "ROLE_", authorities "ROLE_ADMIN", "USER" and
     * "ROLE_", with "upperCase", give only "ADMIN"; "USER" lacks the prefix and "ROLE_" leaves an
     * empty name. With a null prefix every non-empty name is kept.
     */
    private static PropertyOrigin[] convertAuthorities(String prefix, String caseConversion, GrantedAuthority[] authorities){
    	
    	if (logger.isDebugEnabled()){
    		logger.debug("convertAuthorities(String, String, GrantedAuthority[]) - start");
    	}
        
    	PropertyOrigin[] ret = null;  
    	
    	ArrayList<String> arraylist = new ArrayList<String>();
    	
		for (GrantedAuthority authority : authorities){
						
			String authorityName = authority.getAuthority();
			
			String name = null;		
			if (prefix != null){
				// Authorities without the prefix keep name null and are skipped by the check
				// below.
				if (authorityName.startsWith(prefix)){
					name = authorityName.substring(prefix.length());
				}
			}
			else{
				name = authorityName;
			}
			
			//Handle null and empty string
			if (name != null && !name.equals("")){
				
				// Only the exact values "upperCase" and "lowerCase" change the case; any other
				// value, or null, leaves the name as it is. Both conversions use the default
				// locale.
				if ("upperCase".equals(caseConversion)){
					
					name = name.toUpperCase();
				}
				
				if ("lowerCase".equals(caseConversion)){
					
					name = name.toLowerCase();
				}
				
				arraylist.add(name);				
				if (logger.isDebugEnabled()){
					logger.debug("take [" + name + "] from Acegi user to SecurityContext");
				}
			}
		}

		// The list is passed on even when it is empty, for example when no authority matched the
		// prefix.
		ret = PropertyOrigin.toPropertyOrigin(arraylist, true);
    	
    	if (logger.isDebugEnabled()){
    		logger.debug("convertAuthorities(String, String, GrantedAuthority[]) - end");
    	}
    	    	
		return ret;
    }
    
    
    /**
     * Method afterPropertiesSet. 
     * 
     * @see org.springframework.beans.factory.InitializingBean#afterPropertiesSet()
     */
    public void afterPropertiesSet() throws Exception {
        
    	if (logger.isDebugEnabled()){
    		logger.debug("afterPropertiesSet() - load LWSSO configuration");
    	}	    	    
		
		// When false, nothing is loaded here, and doFilter stays inactive until other code
		// initializes the configuration manager.
		if (forceLoadingOfConfiguration){
		
			// Setting the flag here lets doFilter read isEnabled directly, without checking
			// isInitialized first.
			configurationLoaded = true;
			if (configurationFileName == null){
				ConfigurationManagerUtils.getInstance().init();
			}
			else{
				ConfigurationManagerUtils.getInstance().init(configurationFileName);
			}
		}
    	
    	if (logger.isDebugEnabled()){
    		logger.debug("afterPropertiesSet() - end");
    	}
    }
}
