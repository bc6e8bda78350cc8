/*
 * Reconciles, for each request, the Spring Security authentication held in SecurityContextHolder
 * with the single-sign-on security context that LWSSOUtils finds on the request.
 * afterPropertiesSet can load the SSO configuration into the ConfigurationManagerUtils singleton,
 * and doFilter then reads from that shared singleton whether the filter is enabled and how roles,
 * groups and sessions are handled. doFilter validates the request, then builds a new
 * authentication, refreshes the existing one or clears it, and only after that passes the request
 * down the chain. createAcegiAuthentication merges roles and groups from the SSO context with
 * authorities loaded from a UserDetailsService. The service is chosen by whether the login name
 * matches a configured effective user.
 */
package com.hp.sw.bto.ast.security.lwsso.authenticator.springSecurity;

import com.hp.astsecurity.idmenablmentfw.lwsso._2.OutLwsso;
import com.hp.sw.bto.ast.security.context.LWSSOInternalUtils;
import com.hp.sw.bto.ast.security.context.PropertyOrigin;
import com.hp.sw.bto.ast.security.context.SecurityContext;
import com.hp.sw.bto.ast.security.context.SecurityContextData;
import com.hp.sw.bto.ast.security.context.SecurityContextUtils;
import com.hp.sw.bto.ast.security.lwsso.ConfigurationManagerUtils;
import com.hp.sw.bto.ast.security.lwsso.LWSSOUtils;
import com.hp.sw.bto.ast.security.lwsso.LWSSOValidationUtils;
import com.hp.sw.bto.ast.security.lwsso.conf.LWSSOConfigurationManager;
import com.hp.sw.bto.ast.security.lwsso.utils.SessionUtils;
import com.hp.sw.bto.security.audit.AuditService;
import com.hp.sw.bto.security.audit.AuditServiceImpl;
import com.hp.sw.bto.security.audit.events.AuthenticationAuditEventImpl;
import com.hp.sw.bto.security.authenticator.springSecurity.userdetails.BSFUserDetails;
import com.hp.sw.bto.security.context.SecurityContextPopulator;
import com.hp.sw.bto.security.context.populator.SecurityContextPopulatorGetter;

import java.io.IOException;
import java.util.ArrayList;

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
import org.springframework.dao.DataAccessException;
import org.springframework.security.Authentication;
import org.springframework.security.GrantedAuthority;
import org.springframework.security.GrantedAuthorityImpl;
import org.springframework.security.context.SecurityContextHolder;
import org.springframework.security.providers.AbstractAuthenticationToken;
import org.springframework.security.providers.UsernamePasswordAuthenticationToken;
import org.springframework.security.providers.anonymous.AnonymousAuthenticationToken;
import org.springframework.security.userdetails.User;
import org.springframework.security.userdetails.UserDetails;
import org.springframework.security.userdetails.UserDetailsService;
import org.springframework.security.userdetails.UsernameNotFoundException;
import org.springframework.util.Assert;

public class LWSSO2SpringSecurityIntegrationFilter implements Filter,
		InitializingBean {

	private static final Log logger = LogFactory
			.getLog(LWSSO2SpringSecurityIntegrationFilter.class);
	/**
	 * Shared by every instance. An SSO_SESSION_CREATION event is logged each time doFilter stores
	 * a newly built authentication, and never when an existing one is kept or refreshed.
	 */
	private static final AuditService auditService = AuditServiceImpl.getInstance();
	
	/**
	 * Static, so every instance of this filter shares it. getEffectiveUser fills it on the first
	 * successful lookup. While it stays null, the lookup is tried again on each call.
	 */
	private static String effectiveUser;

	/**
	 * Main source of users and authorities when roles or groups are taken "internal" or "both".
	 * addSCPToRequest also checks it for a SecurityContextPopulatorGetter.
	 */
	private UserDetailsService userDetailsService;
	/**
	 * Consulted only for a login name equal, ignoring case, to the effective user, and only on
	 * local web-service requests. While it is null, that path is off.
	 */
	private UserDetailsService localAdminUserDetailsService;

	/**
	 * If <code>true</code> (the default), the user name will be placed into
	 * the authentication object, rather than the UserDetails
	 * implementation. Set this to <code>false</code> if you wish to have the
	 * actual UserDetails implementation included in the
	 * <code>Authentication</code> object.
	 */
	private boolean forcePrincipalAsString = true;

	/**
	 * While null, afterPropertiesSet calls the no-argument init instead of init with a file name.
	 */
	private String configurationFileName = null;

	/**
	 * When true, afterPropertiesSet loads the configuration itself. When false, doFilter waits
	 * until the ConfigurationManagerUtils singleton reports that it has been initialized
	 * elsewhere.
	 */
	private boolean forceLoadingOfConfiguration = true;

	/**
	 * Indicates whether the LW-SSO configuration is loaded. If it was not
	 * loaded in afterPropertiesSet(), it is checked again on each request.
	 */
	private boolean configurationLoaded = false;

	/**
	 * When false, createAcegiAuthentication returns null for every request and afterPropertiesSet
	 * skips its checks for a user details service. No authentication is then ever built here.
	 */
	private boolean forceUserCreation = true;

	/**
	 * Decides what happens when no authority at all is gathered. If true, the user is still
	 * created with an empty authority array. If false, only an "external" role or group setting
	 * allows that.
	 */
	private boolean allowCreatingOfUserWithoutAuthorities = false;

	/**
	 * Copied onto every enabled request through SecurityContextUtils before the request is
	 * validated.
	 */
	private boolean doNotAuditSSOFailedRequest = false;

	public boolean isDoNotAuditSSOFailedRequest() {
		return doNotAuditSSOFailedRequest;
	}

	public void setDoNotAuditSSOFailedRequest(boolean doNotAuditSSOFailedRequest) {
		this.doNotAuditSSOFailedRequest = doNotAuditSSOFailedRequest;
	}

	public boolean isAllowCreatingOfUserWithoutAuthorities() {
		return allowCreatingOfUserWithoutAuthorities;
	}

	public void setAllowCreatingOfUserWithoutAuthorities(
			boolean allowCreatingOfUserWithoutAuthorities) {
		this.allowCreatingOfUserWithoutAuthorities = allowCreatingOfUserWithoutAuthorities;
	}

	/**
	 * @return the forceUserCreation
	 */
	public boolean isForceUserCreation() {
		return forceUserCreation;
	}

	/**
	 * @param forceUserCreation
	 *            the forceUserCreation to set
	 */
	public void setForceUserCreation(boolean forceUserCreation) {
		this.forceUserCreation = forceUserCreation;
	}

	/**
	 * @return the configurationFileName
	 */
	public String getConfigurationFileName() {
		return configurationFileName;
	}

	/**
	 * @param configurationFileName
	 *            the configurationFileName to set
	 */
	public void setConfigurationFileName(String configurationFileName) {
		this.configurationFileName = configurationFileName;
	}

	/**
	 * @param userDetailsService
	 *            the UserDetailsService to set
	 */
	public void setUserDetailsService(UserDetailsService userDetailsService) {
		this.userDetailsService = userDetailsService;
	}
	
	public void setLocalAdminUserDetailsService(
			UserDetailsService localAdminUserDetailsService) {
		this.localAdminUserDetailsService = localAdminUserDetailsService;
	}

	/**
	 * @return userDetailsService
	 */
	public UserDetailsService getUserDetailsService() {
		return userDetailsService;
	}

	/**
	 * Indicates to Acegi Security that a <code>String</code> will be supplied
	 * in the authentication object, rather than a
	 * <code>UserDetails</code>.
	 * 
	 * @return forcePrincipalAsString boolean indicating whether the principal
	 *         object should be a String or a UserDetails
	 */
	public boolean isForcePrincipalAsString() {
		return forcePrincipalAsString;
	}

	/**
	 * @param forcePrincipalAsString
	 *            set to true to cause the authentication object to receive a
	 *            String-based principal, or set to false to cause the
	 *            authentication object to receive a UserDetails-based principal
	 */
	public void setForcePrincipalAsString(boolean forcePrincipalAsString) {
		this.forcePrincipalAsString = forcePrincipalAsString;
	}

	/**
	 * @return the forceLoadingOfConfiguration
	 */
	public boolean isForceLoadingOfConfiguration() {
		return forceLoadingOfConfiguration;
	}

	/**
	 * @param forceLoadingOfConfiguration
	 *            the forceLoadingOfConfiguration to set
	 */
	public void setForceLoadingOfConfiguration(
			boolean forceLoadingOfConfiguration) {
		this.forceLoadingOfConfiguration = forceLoadingOfConfiguration;
	}

	/**
	 * Read from the configuration singleton on every call rather than kept in a field. It is
	 * passed to SessionUtils whenever a session is created or recreated.
	 */
	protected boolean isEnforceSessionCreation() {
		return ConfigurationManagerUtils.getInstance().isEnforceSessionCreation();
	}

	/**
	 * When true, doFilter creates or recreates the HTTP session before it stores a newly built
	 * authentication.
	 */
	protected boolean isPerformSessionFixation() {
		return ConfigurationManagerUtils.getInstance().isPerformSessionFixation();
	}

	/**
	 * Loads the LW-SSO configuration if loading is forced.
	 */
	public void afterPropertiesSet() throws Exception {
		if (logger.isDebugEnabled()) {
			logger.debug("afterPropertiesSet() - start");
		}

		if(logger.isDebugEnabled()) {
			logger.debug("load LWSSO configuration");
		}

		// The flag is set before init runs, so doFilter reads isEnabled directly and does not poll
		// isInitialized.
		if (forceLoadingOfConfiguration) {

			configurationLoaded = true;

			if(configurationFileName == null) {
				ConfigurationManagerUtils.getInstance().init();
			} 
			else {
				ConfigurationManagerUtils.getInstance().init(configurationFileName);
			}

			// Assert.notNull throws IllegalArgumentException and fails bean initialization when
			// roles or groups are taken "internal" or "both" without a userDetailsService.
			// createAcegiAuthentication would need that service to load the user. Both checks are
			// skipped when forceUserCreation is false.
			if(this.isForceUserCreation()) {
				String takeRolesFromLWSSOToPlugin = ConfigurationManagerUtils.getInstance().getTakeRolesFromLWSSO2Plugin();

				if("both".equals(takeRolesFromLWSSOToPlugin) || "internal".equals(takeRolesFromLWSSOToPlugin)) {
					Assert.notNull(this.userDetailsService, "An Authentication DAO must be set for current setting of role fromLWSSOToPlugin [" + takeRolesFromLWSSOToPlugin +"].");
				}

				String takeGroupsFromLWSSOToPlugin = ConfigurationManagerUtils.getInstance().getTakeGroupsFromLWSSO2Plugin();

				if("both".equals(takeGroupsFromLWSSOToPlugin) || "internal".equals(takeGroupsFromLWSSOToPlugin)) {
					Assert.notNull(this.userDetailsService, "An Authentication DAO must be set for current setting of group fromLWSSOToPlugin [" + takeGroupsFromLWSSOToPlugin +"].");
				}
			}
		}

		if (logger.isDebugEnabled()) {
			logger.debug("afterPropertiesSet() - end");
		}
	}

	/**
	 * Holds nothing that needs releasing.
	 */
	public void destroy() {

	}

	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {

		if (logger.isTraceEnabled()) {
			logger.trace("doFilter(ServletRequest, ServletResponse, FilterChain) - start");
		}

		// Stays false when the configuration is not initialized yet. The request then goes
		// straight down the chain at the end of this method, without any SSO handling.
		boolean enabled = false;

		// Lazy detection for the case where this filter did not load the configuration. Once the
		// singleton is initialized, the flag flips and isInitialized is not checked again.
		if(this.configurationLoaded == false) {

			if(ConfigurationManagerUtils.getInstance().isInitialized()) {
				this.configurationLoaded = true;

				enabled = ConfigurationManagerUtils.getInstance().isEnabled();
			}
			else {
				logger.warn("LW-SSO configuration is not loaded. LW-SSO can not work.");
			}
		}
		else {
			enabled = ConfigurationManagerUtils.getInstance().isEnabled();
		}
		if (enabled) {
			// Whether a request that reached a logout page should have its local principal cleaned.
			// Held per request, as requests run at once through this one filter. Only the logout
			// branch below sets it to true, and it is read after the chain returns.
			boolean shouldCleanAcegiUser = false;
			// The type checks run only when the filter is enabled. A disabled filter passes any
			// kind of request and response along.
			if (!(request instanceof HttpServletRequest)) {
				throw new ServletException(
						"Can only process HttpServletRequest");
			}

			if (!(response instanceof HttpServletResponse)) {
				throw new ServletException(
						"Can only process HttpServletResponse");
			}

			HttpServletRequest httpServletRequest = (HttpServletRequest) request;
			HttpServletResponse httpServletResponse = (HttpServletResponse) response;

			// Both request attributes are set before validation and before the chain runs, so they
			// stay on the request for every later step of this request.
			SecurityContextUtils.setDoNotAuditSSOFailedRequest(httpServletRequest, doNotAuditSSOFailedRequest);
			addSCPToRequest(httpServletRequest);
			
			// Trace-only snapshot of the state before validation. It changes nothing.
			if (logger.isTraceEnabled()) {
				SecurityContext securityContext = LWSSOUtils.getSecurityContext(httpServletRequest);
				Authentication existingAuth = SecurityContextHolder.getContext().getAuthentication();
	
				Object authDetails = null;
	
				if (existingAuth != null) {
					authDetails = existingAuth.getDetails();
				}
	
				logger
				.trace("doFilter: securityContext is [" + securityContext
						+ "], existingAuth [" + existingAuth
						+ "], authDetails [" + authDetails
						+ "], httpServletRequest is [" + httpServletRequest
						+ "], httpServletResponse is [" + httpServletResponse
						+ "]. RequestInfo is ["
						+ LWSSOInternalUtils
						.getRequestInfo4Log(httpServletRequest) + "].");
			}

			// True when there is no authentication or the current one is an attached user. The
			// result is handed to validate as its logout flag.
			boolean checkLogout = shouldCheckLogout(httpServletRequest);

			LWSSOValidationUtils.LWSSOValidationResult validationResult = 
					
					LWSSOValidationUtils.validate(httpServletRequest, httpServletResponse, checkLogout);

			// In this case neither the chain nor any authentication change runs. The method ends
			// after logging, so the application never sees this request.
			if (validationResult == LWSSOValidationUtils.LWSSOValidationResult.MULTI_DOMAIN_SUPPORT_STOP_PROCCESS) {
				
				logger.debug("LWSSO should take care multi domain single sign on. Request is not forwarded to application. RequestInfo is ["
						+ LWSSOInternalUtils.getRequestInfo4Log(httpServletRequest) + "].");
			}
			else {
				// Re-read after validation, since validate works on the same request. Together
				// with existingAuth this selects one of four cases: context with a real
				// authentication, context without one, no context with a real authentication, and
				// neither.
				SecurityContext securityContext = LWSSOUtils
						.getSecurityContext(httpServletRequest);
				Authentication existingAuth = SecurityContextHolder.getContext()
						.getAuthentication();

				if (securityContext != null) {
					if ((existingAuth != null)
							&& (!(existingAuth instanceof AnonymousAuthenticationToken))) {
						if (logger.isTraceEnabled()) {
							logger
							.trace("securityContext is ["
									+ securityContext
									+ "]. existingAuth is null (User was not authenticated by Acegi). Compare names.");
						}

						// userNameFromSecurityContext is null when the context has no data. In
						// that case the names never match and the authentication is rebuilt.
						String userNameFromAcegi = existingAuth.getName();
						String userNameFromSecurityContext = securityContext.getSecurityContextData() == null ? null
								: securityContext.getSecurityContextData().getUserName();

						// The Spring user no longer matches the LW-SSO user, so the authentication
						// is rebuilt from the context. If creation returns null, the existing
						// authentication is cleared, as it belongs to another user.
						if (!userNameFromAcegi
								.equals(userNameFromSecurityContext)) {
							if (logger.isTraceEnabled()) {
								logger
								.trace("userName From Acegi ["
										+ userNameFromAcegi
										+ "] is not equal to userName From SecurityContext ["
										+ userNameFromSecurityContext
										+ "]. Try to create Acegi user.");
							}

							// On success, the order is audit, then the optional session
							// recreation, then storing the authentication in the holder.
							Authentication authResult = createAcegiAuthentication(
									httpServletRequest, securityContext);

							if (authResult != null) {

								//AUDIT
								String loginName = null;
								if (securityContext != null  && securityContext.getSecurityContextData() != null) {
									loginName = securityContext.getSecurityContextData().getUserName();
								}
								auditService.log(new AuthenticationAuditEventImpl(AuthenticationAuditEventImpl.AuthenticationEventType.SSO_SESSION_CREATION, loginName));

								if (isPerformSessionFixation()) {
									SessionUtils.createOrRecreateSession(
											httpServletRequest,
											isEnforceSessionCreation());
								}

								logger.trace("Success to create Acegi user.");
								SecurityContextHolder.getContext()
										.setAuthentication(authResult);
							} else {
								SecurityContextHolder.getContext().setAuthentication(null);
							}
						} else {
							logger
							.trace("userName From Acegi user ["
									+ userNameFromAcegi
									+ "] is equal to userName From SecurityContext. Continue to work.");
							// The names match. Only an attached user that is an
							// AbstractAuthenticationToken gets its details swapped for the current
							// SSO context. Any other authentication is left exactly as it is.
							if (SpringSecurity2LWSSOIntegrationFilter
									.isAttachedUser(existingAuth)
									&& existingAuth instanceof AbstractAuthenticationToken) {
								logger.trace("Update existingAuth ["
										+ existingAuth
										+ "] with SecurityContext ["
										+ securityContext + "].");
								((AbstractAuthenticationToken) existingAuth)
										.setDetails(securityContext);
							}
						}
					} else {
						if (logger.isDebugEnabled()) {
							logger
							.debug("securityContext is ["
									+ securityContext
									+ "]. existingAuth is null or AnonymousAuthenticationToken (User was not authenticated by Acegi). Tries to create Acegi user");
						}

						// No real authentication yet. If creation returns null, nothing changes,
						// so an anonymous token stays in place.
						Authentication authResult = createAcegiAuthentication(
								httpServletRequest, securityContext);

						if (authResult != null) {

							//AUDIT
							String loginName = null;
							if (securityContext != null  && securityContext.getSecurityContextData() != null) {
								loginName = securityContext.getSecurityContextData().getUserName();
							}
							auditService.log(new AuthenticationAuditEventImpl(AuthenticationAuditEventImpl.AuthenticationEventType.SSO_SESSION_CREATION, loginName));

							if (isPerformSessionFixation()) {
								SessionUtils.createOrRecreateSession(httpServletRequest, isEnforceSessionCreation());
							}

							logger.debug("Success to create Acegi user.");
							SecurityContextHolder.getContext().setAuthentication(
									authResult);

							// createAcegiAuthentication already stored securityContext as the
							// details. This sets the same value again on the same token object
							// that the holder now has.
							if (SpringSecurity2LWSSOIntegrationFilter
									.isAttachedUser(authResult)
									&& authResult instanceof AbstractAuthenticationToken) {
								logger.trace("Update authResult ["
										+ authResult
										+ "] with SecurityContext ["
										+ securityContext + "].");
								((AbstractAuthenticationToken) authResult)
										.setDetails(securityContext);
							}
						}
					}
				} else {
					// No SSO context, but a real user is authenticated. Only an attached user is
					// considered for removal. Authentications made some other way pass through
					// untouched.
					if ((existingAuth != null)
							&& (!(existingAuth instanceof AnonymousAuthenticationToken))) {

						if(enabled == false) {
							//configuration disabled. Thus, other Principals should not be cleaned 
							logger.debug("securityContext not exists, but LWSSO is not enabled. Continue to work.");
						}
						else {

							if (SpringSecurity2LWSSOIntegrationFilter
									.isAttachedUser(existingAuth)) {
								// With cookie creation enabled, an attached user without an SSO
								// context is removed at once, unless the request is a logout
								// request.
								boolean startLWSSOEnabled = ConfigurationManagerUtils.getInstance()
										.isEnabledCookieCreation();

								if (startLWSSOEnabled) {
									logger
									.debug("securityContext not exists. startLWSSOEnabled is true. Acegi user should be cleaned.");
									shouldCleanAcegiUser = false;
									if (!SecurityContextUtils.isLogoutRequest(httpServletRequest)) {

										logger
										.debug("securityContext not exists. startLWSSOEnabled is true. Acegi user should be cleaned.");
										SecurityContextHolder.getContext()
										.setAuthentication(null);

									} else {
										// On a logout request the authentication stays in the
										// holder while the chain runs, and only its details are
										// cleared. The flag set below makes it be removed after
										// the chain returns.
										logger
										.debug("securityContext not exists. startLWSSOEnabled is true. Acegi user should be cleaned after access to a logout page.");
										if (existingAuth instanceof AbstractAuthenticationToken) {
											logger.debug("Update existingAuth Details with null");
											AbstractAuthenticationToken abstractAuthenticationToken = (AbstractAuthenticationToken) existingAuth;
											abstractAuthenticationToken
											.setDetails(null);
										}
										shouldCleanAcegiUser = true;
									}
								}

								else {

									// With cookie creation disabled, the domain of the Referer
									// header is compared with the domain of the request URL. A
									// different domain clears the authentication. The same domain
									// keeps it.
									String refererValue = LWSSOInternalUtils.getRefererValue(httpServletRequest);
									String requestURL = LWSSOInternalUtils.getRequestURL(httpServletRequest);

									String refererWebApp = LWSSOInternalUtils.getURLDomain(refererValue);
									String requestWebApp = LWSSOInternalUtils.getURLDomain(requestURL);

									if(logger.isDebugEnabled()) {
										logger.debug("The refererWebApp [" + refererWebApp + "]. and requestWebApp ["
												+ requestWebApp + "].");
									}

									if (!refererWebApp.equals(requestWebApp)) {
										logger
										.debug("securityContext not exists. startLWSSOEnabled is false and requestWebApp is different from refererWebApp. Acegi user should be cleaned.");
										SecurityContextHolder.getContext()
										.setAuthentication(null);
									} else {
										logger
										.debug("securityContext not exists. startLWSSOEnabled is false and requestWebApp is same to refererWebApp. Continue.");

									}
								}
							}
						}
					} else {
						logger
						.debug("securityContext not exists. existingAuth is null or AnonymousAuthenticationToken (User was not authenticated by Acegi).");
					}
				}

				// Reached on every enabled path except the multi-domain stop. Any change made to
				// the holder above is visible to the rest of the chain.
				chain.doFilter(request, response);

				// Only the logout branch sets this flag, so an authentication is removed after the
				// chain only for attached users on a logout page.
				if (shouldCleanAcegiUser) {
					logger
					.debug("Acegi user is cleaned after access to a logout page.");
					SecurityContextHolder.getContext().setAuthentication(null);
				}

				// Debug-only snapshot after the chain. newSecurityContext is read from a
				// BSFUserDetails principal, if there is one. The reassigned locals are used only
				// for logging.
				if (logger.isDebugEnabled()) {
					securityContext = LWSSOUtils
							.getSecurityContext(httpServletRequest);
					existingAuth = SecurityContextHolder.getContext()
							.getAuthentication();

					com.hp.sw.bto.security.context.SecurityContext newSecurityContext = null;

					if (existingAuth != null) {
						Object principal = existingAuth.getPrincipal();
						if (principal instanceof BSFUserDetails) {
							BSFUserDetails bsfUserDetails = (BSFUserDetails) principal;
							newSecurityContext = bsfUserDetails.getSecurityContext();
						}
					}

					Object authDetails = null;

					if (existingAuth != null) {
						authDetails = existingAuth.getDetails();
					}

					logger
					.debug("doFilter(ServletRequest, ServletResponse, FilterChain) - end: securityContext is ["
							+ securityContext
							+ "], newSecurityContext is ["
							+ newSecurityContext
							+ "], existingAuth ["
							+ existingAuth
							+ "], authDetails ["
							+ authDetails
							+ "], httpServletRequest is ["
							+ httpServletRequest
							+ "], httpServletResponse is ["
							+ httpServletResponse
							+ "]. RequestInfo is ["
							+ LWSSOInternalUtils
							.getRequestInfo4Log(httpServletRequest)
							+ "].");
				}

			}

		} else {

			// Disabled, or the configuration is not loaded: the request passes unchanged, with no
			// validation and no change to the holder.
			chain.doFilter(request, response);
		}
	}

	/**
	 * Sets the "SecurityContextPopulator" request attribute only when userDetailsService
	 * implements SecurityContextPopulatorGetter. For any other service, or none, nothing is set.
	 */
	private void addSCPToRequest(HttpServletRequest httpServletRequest) {
		if (this.userDetailsService instanceof SecurityContextPopulatorGetter) {
			SecurityContextPopulator securityContextPopulator = ((SecurityContextPopulatorGetter) this.userDetailsService)
					.getSecurityContextPopulator();
			httpServletRequest.setAttribute("SecurityContextPopulator",
					securityContextPopulator);
		}
	}

	/**
	 * @param httpServletRequest
	 * @param securityContext
	 * @return null if authentication is failed or can not be created.
	 */
	protected Authentication createAcegiAuthentication(
			HttpServletRequest httpServletRequest, SecurityContext securityContext) {
		// Stays null when user creation is off, the context has no data, a needed user cannot be
		// loaded, or no authorities are gathered and neither the allow flag nor an "external"
		// setting permits an empty set.
		UsernamePasswordAuthenticationToken retAuthentication = null;

		if(isForceUserCreation()) {

			SecurityContextData securityContextData = securityContext
					.getSecurityContextData();

			if (securityContextData != null) {
				String userName = securityContextData.getUserName();

				if (logger.isDebugEnabled()) {
					logger.debug("SecurityContextData is not null, get username ["
							+ userName + "].");
				}

				// All role and group settings are read from the configuration singleton on every
				// call.
				String takeRolesFromLWSSOToPlugin = ConfigurationManagerUtils.getInstance()
						.getTakeRolesFromLWSSO2Plugin();

				String roleCaseConversion = ConfigurationManagerUtils.getInstance()
						.getRoleCaseConversion();

				String rolePrefix = ConfigurationManagerUtils.getInstance()
						.getRolePrefix();

				PropertyOrigin[] roles = securityContextData.getRoles();

				if (logger.isDebugEnabled()) {
					logger.debug("Take care roles. fromLWSSOToPlugin is ["
							+ takeRolesFromLWSSOToPlugin + "].");
				}

				// Null unless the role setting is "both" or "external". The same holds for the
				// group list below.
				ArrayList<String> securityContextRoles = getSecurityContextInformation(
						roles, takeRolesFromLWSSOToPlugin, roleCaseConversion,
						rolePrefix);

				String takeGroupsFromLWSSOToPlugin = ConfigurationManagerUtils.getInstance()
						.getTakeGroupsFromLWSSO2Plugin();

				String groupCaseConversion = ConfigurationManagerUtils.getInstance()
						.getGroupCaseConversion();

				String groupPrefix = ConfigurationManagerUtils.getInstance()
						.getGroupPrefix();

				PropertyOrigin[] groups = securityContextData.getGroups();

				if (logger.isDebugEnabled()) {
					logger.debug("Take care groups. fromLWSSOToPlugin is ["
							+ takeGroupsFromLWSSOToPlugin + "].");
				}

				ArrayList<String> securityContextGroups = getSecurityContextInformation(
						groups, takeGroupsFromLWSSOToPlugin,
						groupCaseConversion, groupPrefix);

				GrantedAuthority[] acegiUserAuthorities = null;

				UserDetails loadedUser = null;

				// A user is loaded only when roles or groups are taken "internal" or "both". If
				// loading fails, null is returned at once, even if the SSO context carries roles.
				if ("both".equals(takeRolesFromLWSSOToPlugin) || "internal".equals(takeRolesFromLWSSOToPlugin) || 
						"both".equals(takeGroupsFromLWSSOToPlugin) || "internal".equals(takeGroupsFromLWSSOToPlugin)) {

					if (logger.isDebugEnabled()) {
						logger.debug("try to load user using "
								+ "userDetailsService [" + this.userDetailsService
								+ "] since role fromLWSSOToPlugin is ["+ takeRolesFromLWSSOToPlugin
								+ "] and group fromLWSSOToPlugin is ["
								+ takeGroupsFromLWSSOToPlugin + "].");
					}

					//If security context was transferred from IDM, then the failed
					//loading is not so critical problem, since SSO should work using 
					//securityContext. Only if internal sso took place, then failure is
					//critical problem and warning/error message should be written. 
					//Information message is written.
					boolean isInfoMesage = SecurityContextUtils.isIdmSecurityContext(securityContext); 										

					loadedUser = loadAcegiUser(httpServletRequest, userName, isInfoMesage);

					if (loadedUser == null) {

						if (logger.isDebugEnabled()) {
							logger.debug("User [" + userName + "] does not exist.");
						}

						return retAuthentication;
					}

					// May be null or empty. Both cases are handled by the size checks below.
					acegiUserAuthorities = loadedUser.getAuthorities();
				}

				// Keyed on the role setting alone, yet the group list is filtered as well. For
				// example, loaded authorities [ROLE_A] and roles [ROLE_A, ROLE_B] give roles
				// [ROLE_B], so ROLE_A is counted only once, from the loaded user.
				if ("both".equals(takeRolesFromLWSSOToPlugin)) {
					logger.debug("Remove duplicate roles.");
					securityContextRoles = removeDuplicates(
							acegiUserAuthorities, securityContextRoles);
					logger.debug("Remove duplicate groups.");
					securityContextGroups = removeDuplicates(acegiUserAuthorities,
							securityContextGroups);
				}

				// Sum of the three sources that are not empty. For example, 1 loaded authority, 1
				// role and 1 group give a resultSize of 3.
				int resultSize = 0;

				if (acegiUserAuthorities != null
						&& acegiUserAuthorities.length > 0) {
					resultSize = resultSize + acegiUserAuthorities.length;
				}

				if (securityContextRoles != null
						&& securityContextRoles.size() > 0) {
					resultSize = resultSize + securityContextRoles.size();
				}

				if (securityContextGroups != null
						&& securityContextGroups.size() > 0) {
					resultSize = resultSize + securityContextGroups.size();
				}

				if (logger.isDebugEnabled()) {
					logger.debug("Calculated resultSize [" + resultSize + "].");
				}

				GrantedAuthority[] resultAuthorities = null;
				// here should an array to be created from two arrays
				if (resultSize > 0) {
					// Filled in a fixed order: roles, then groups, then loaded authorities, with
					// currentResultIndex ending at resultSize. For example, roles [R_B], groups
					// [G_X] and loaded [ROLE_A] give [R_B, G_X, ROLE_A].
					resultAuthorities = new GrantedAuthority[resultSize];

					int currentResultIndex = 0;

					if (securityContextRoles != null
							&& securityContextRoles.size() > 0) {

						logger
						.debug("Add roles from securityContext to Acegi User.");

						for (String role : securityContextRoles) {
							GrantedAuthorityImpl impl = new GrantedAuthorityImpl(
									role);
							resultAuthorities[currentResultIndex++] = impl;

							if (logger.isDebugEnabled()) {
								logger
								.debug("Add role from securityContext to Acegi User ["
										+ role + "].");
							}
						}
					}

					if (securityContextGroups != null
							&& securityContextGroups.size() > 0) {

						logger
						.debug("Add groups from securityContext to Acegi User.");

						for (String group : securityContextGroups) {
							GrantedAuthorityImpl impl = new GrantedAuthorityImpl(
									group);
							resultAuthorities[currentResultIndex++] = impl;

							if (logger.isDebugEnabled()) {
								logger
								.debug("Add group from securityContext to Acegi User ["
										+ group + "].");
							}

						}
					}

					if (acegiUserAuthorities != null
							&& acegiUserAuthorities.length > 0) {
						for (int i = 0; i < acegiUserAuthorities.length; i++) {
							logger
							.debug("Add Authorities from loaded Acegi User to new Acegi User.");
							String authority = acegiUserAuthorities[i]
							                                        .getAuthority();
							GrantedAuthorityImpl impl = new GrantedAuthorityImpl(
									authority);
							resultAuthorities[currentResultIndex++] = impl;

							if (logger.isDebugEnabled()) {
								logger
								.debug("Add authority from loaded Acegi User to new Acegi User ["
										+ authority + "].");
							}
						}
					}
				} else {
					// No authority was gathered. An empty array still allows a token to be built.
					// If resultAuthorities stays null, no authentication is created and only a
					// warning is logged.
					if (this.isAllowCreatingOfUserWithoutAuthorities()) {
						resultAuthorities = new GrantedAuthority[0];
						logger
						.debug("create Acegi user for ["
								+ userName
								+ "] without Authorities, since result Authorities size is 0 and creating of user without authorities is allowed");
					} else if (("external".equals(takeRolesFromLWSSOToPlugin))
							|| ("external".equals(takeGroupsFromLWSSOToPlugin))) {
						resultAuthorities = new GrantedAuthority[0];
						logger
						.debug("Should use external roles or groups, therefore will create Acegi user for ["
								+ userName
								+ "] without Authorities, since result Authorities size is 0.");

					} else {
						logger
						.warn("Should use external roles or groups, therefore can not create Acegi user for ["
								+ userName
								+ "],since result Authorities size is 0.");
					}
				}

				String retPsswd = "";

				// Null only in the warning case above, so the method then returns null.
				if (resultAuthorities != null) {

					// The principal is the plain user name string, with all merged authorities.
					if (forcePrincipalAsString) {
						retAuthentication = new UsernamePasswordAuthenticationToken(
								userName, retPsswd, resultAuthorities);
					} else {
						// With an "internal" setting and a loaded user, the principal is that user
						// with only its own authorities. The SSO roles and groups merged above are
						// not used on this path.
						if (("internal".equals(takeRolesFromLWSSOToPlugin) || "internal"
								.equals(takeGroupsFromLWSSOToPlugin))
								&& loadedUser != null) {
							retAuthentication = new UsernamePasswordAuthenticationToken(
									loadedUser, retPsswd, loadedUser
									.getAuthorities());
						} else {
							// Otherwise a new User is built, with all four status flags true and
							// the merged authorities.
							User user = new User(userName, retPsswd, true,
									true, true, true, resultAuthorities);
							retAuthentication = new UsernamePasswordAuthenticationToken(
									user, retPsswd, resultAuthorities);
						}
					}

					// Attaches the SSO context as the token's details, as the attached-user
					// refresh in doFilter does.
					retAuthentication.setDetails(securityContext);

					if (logger.isDebugEnabled()) {
						logger.debug("success to create Acegi user for ["
								+ userName + "]  authResult ["
								+ retAuthentication.toString() + "].");
					}
					
				}

			} 
			else {
				logger.warn("Can not create Acegi user.  securityContextData is null.");
			}
		}
		else {
			logger.debug("The Acegi user should not be created.");
		}

		return retAuthentication;
	}

	

	/**
	 * Filter initialization does nothing. Setup comes from the bean properties and
	 * afterPropertiesSet.
	 */
	public void init(FilterConfig filterConfig) throws ServletException {
	}

	/**
	 * try to check logout when there is no authentication or if the currently
	 * working one is LWSSO filter one.
	 * 
	 * @param httpServletRequest
	 * @return whether logout should be checked
	 */
	protected boolean shouldCheckLogout(HttpServletRequest httpServletRequest) {
		if (logger.isTraceEnabled()) {
			logger
					.trace("shouldCheckLogout(HttpServletRequest) - start");
		}

		boolean ret = false;

		Authentication existingAuth = SecurityContextHolder.getContext()
				.getAuthentication();

		// An anonymous token is not null, so it goes to isAttachedUser like any other
		// authentication.
		if (existingAuth == null) {
			ret = true;
		} else {
			ret = SpringSecurity2LWSSOIntegrationFilter
					.isAttachedUser(existingAuth);
		}

		if (logger.isTraceEnabled()) {
			logger.trace("shouldCheckLogout(HttpServletRequest) - end; existingAuth ["
					+ existingAuth + "],ret is [" + ret + "].");
		}
		return ret;
	}

	private ArrayList<String> getSecurityContextInformation(
			PropertyOrigin[] propertyOrigins, String takeFromLWSSOToPlugin,
			String caseConversion, String prefix) {
		if (logger.isDebugEnabled()) {
			logger
					.debug("getSecurityContextArray(PropertyOrigin[], String, String) - start");
		}

		// Returns null when the setting is "internal" or any value other than "both" or
		// "external", or when origins are null.
		ArrayList<String> securityContextInformation = null;

		if (("both".equals(takeFromLWSSOToPlugin) || "external"
				.equals(takeFromLWSSOToPlugin)) && propertyOrigins != null) {

			securityContextInformation = PropertyOrigin
					.toArrayList(propertyOrigins);

			// Only the exact values "upperCase" and "lowerCase" change case. Any other value
			// leaves the strings as they are.
			if ("upperCase".equals(caseConversion)) {
				for (int i = 0; i < securityContextInformation.size(); i++) {
					securityContextInformation.set(i, securityContextInformation.get(i).toUpperCase());
				}
			}

			if ("lowerCase".equals(caseConversion)) {
				for (int i = 0; i < securityContextInformation.size(); i++) {
					securityContextInformation.set(i, securityContextInformation.get(i).toLowerCase());
				}
			}

			// The prefix is added after case conversion, so its own case is kept. For example,
			// "admin" with "upperCase" and prefix "ROLE_" gives "ROLE_ADMIN".
			if (prefix != null) {
				for (int i = 0; i < securityContextInformation.size(); i++) {
					securityContextInformation.set(i, prefix + securityContextInformation.get(i));
				}
			}
		}

		if (logger.isDebugEnabled()) {
			logger
			.debug("getSecurityContextArray(PropertyOrigin[], String, String) - end. Ret is ["
					+ securityContextInformation + "].");

			if (securityContextInformation != null) {
				for (String info : securityContextInformation) {
					if (logger.isDebugEnabled()) {
						logger.debug("securityContextInformation [" + info
								+ "].");
					}
				}
			}
		}

		return securityContextInformation;
	}

	/**
	 * Returns null when no userDetailsService is set, when the user is not found, or when a
	 * DataAccessException occurs. Each case is only logged, and other runtime exceptions
	 * propagate. acegiUserAuthorities serves only the debug output.
	 */
	protected UserDetails loadAcegiUser(HttpServletRequest httpServletRequest, String userName, boolean isInfoMesage) {
		if (logger.isDebugEnabled()) {
			logger.debug("loadAcegiUser(String) - start");
		}

		GrantedAuthority[] acegiUserAuthorities = null;

		UserDetails loadedUser = null;

		if (this.userDetailsService != null) {
			try {
				loadedUser = loadUserFromUserDetailsServices(httpServletRequest, userName); 

			} catch (UsernameNotFoundException notFound) {

				String logStr = "Can not load user [" + userName + "] using " +
				"userDetailsServices.";

				// A user that is missing from an IDM context is logged at info level instead of
				// warn.
				if (isInfoMesage) {
					logger.info(logStr, notFound);	
				}
				else {
					logger.warn(logStr, notFound);	
				}


			} catch (DataAccessException repositoryProblem) {
				logger.warn("Can not load user [" + userName + "] using "
						+ "userDetailsServices.", repositoryProblem);
			}

			if (loadedUser != null) {
				acegiUserAuthorities = loadedUser.getAuthorities();
			}
		} else {
			logger
					.warn("userDetailsService is required, but it is null. Problem with configuration.");
		}

		if (logger.isDebugEnabled()) {
			logger.debug("loadAcegiUser(String) - end. Ret is ["
					+ acegiUserAuthorities + "].");

			if (acegiUserAuthorities != null && acegiUserAuthorities.length > 0) {
				for (int i = 0; i < acegiUserAuthorities.length; i++) {
					String authority = acegiUserAuthorities[i].getAuthority();
					logger.debug("Loaded authority [" + authority + "].");
				}
			}
		}

		return loadedUser;
	}

	/**
	 * A login name equal, ignoring case, to the effective user is served only by the local admin
	 * service, with no fallback to the main service. If that fails, UsernameNotFoundException is
	 * thrown. When the effective user is null, every name goes to the main service. Errors are
	 * logged and rethrown to loadAcegiUser.
	 */
	private UserDetails loadUserFromUserDetailsServices(HttpServletRequest httpServletRequest, String loginName) {
		try {
			String effectiveUser = getEffectiveUser();
			if ( loginName.equalsIgnoreCase(effectiveUser) ) {
				UserDetails userDetails = tryLoadUserFromLocalAdminService(httpServletRequest, loginName);
				if ( userDetails != null ) {
					logger.debug("User [" + loginName + "] was successfully loaded from the 'localAdminUserDetailsService'.");
					return userDetails;
				}
				
				logger.debug("User [" + loginName + "] could not be loaded from the 'localAdminUserDetailsService'.");
				throw new UsernameNotFoundException("user:" + loginName + " not found in LocalAdminService");
			}

			UserDetails userDetails = userDetailsService.loadUserByUsername(loginName);  //return value will be validated by caller
			logger.debug("User [" + loginName + "] was successfully loaded from the 'userDetailsService'.");
			return userDetails;
			
		} catch (UsernameNotFoundException e) {
			logger.error("User [" + loginName + "] was not found in the 'userDetailsService'.");
			throw e;
		}
		 
	}

	/**
	 * Returns the cached static value once it has been resolved. On failure it returns null, and
	 * the next call tries again.
	 */
	private String getEffectiveUser() {
		if ( effectiveUser != null ) {
			return effectiveUser;
		}
		
		try {
			try {
				// Walks the configuration to the handler of the first outbound web service and
				// casts it to OutLwsso. Any Exception on the way, such as a missing element or a
				// different handler type, is logged and leaves the value null.
				effectiveUser = ((OutLwsso) LWSSOConfigurationManager.getInstance().getConfiguration()
						.getWebService().getOutbound().getService().get(0).getHandler()).getEffectiveUser().getUsername();
			} catch (Exception e) {
				logger.error("failed to retrieve effective user from lwssofmconf");
			}
		} catch (Throwable e) {
			// any other failure leaves the effective user unresolved
			return effectiveUser;
		}
		
		return effectiveUser;
	}
	
	/**
	 * All three conditions must hold: a local admin service is set, the request is local, and the
	 * request is a web-service request.
	 */
	private boolean isLocalAdminEnabled(HttpServletRequest httpServletRequest) {
		if ( localAdminUserDetailsService == null ) {
			return false;
		}

		if ( ! LWSSOInternalUtils.isLocalRequest(httpServletRequest) ) {
			return false;
		}

		if (!LWSSOInternalUtils.isWebService(httpServletRequest)) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Returns null when the local admin path is off or the user is unknown there. The caller then
	 * throws UsernameNotFoundException.
	 */
	private UserDetails tryLoadUserFromLocalAdminService(HttpServletRequest httpServletRequest, String loginName) {
		if (!isLocalAdminEnabled(httpServletRequest)) {
			return null;
		}

		try {
			return localAdminUserDetailsService.loadUserByUsername(loginName);
		} catch (UsernameNotFoundException e) {
			return null;
		}
	}

	/**
	 * Removes from the list every entry that equals a loaded authority name, so authorities
	 * [ROLE_A] and list [ROLE_A, ROLE_A, ROLE_B] give [ROLE_B]. The list passed in is changed in
	 * place and returned. If either side is null, it comes back unchanged.
	 */
	private ArrayList<String> removeDuplicates(
			GrantedAuthority[] acegiUserAuthorities,
			ArrayList<String> securityContextInformation) {
		if (logger.isDebugEnabled()) {
			logger
					.debug("removeDuplicates(GrantedAuthority[], ArrayList<String>) - start");
		}

		if (acegiUserAuthorities != null && securityContextInformation != null) {
			for (int i = 0; i < acegiUserAuthorities.length; i++) {
				String authority = acegiUserAuthorities[i].getAuthority();

				// ArrayList.remove(Object) removes only the first equal entry, so the loop repeats
				// until no copy of this authority is left.
				while (securityContextInformation.contains(authority)) {
					if (logger.isDebugEnabled()) {
						logger
								.debug("Remove duplicate info from  securityContext ["
										+ authority + "].");
					}
					securityContextInformation.remove(authority);
				}
			}
		}

		if (logger.isDebugEnabled()) {
			logger
					.debug("removeDuplicates(GrantedAuthority[], ArrayList<String>) - end");
		}
		return securityContextInformation;
	}

}
