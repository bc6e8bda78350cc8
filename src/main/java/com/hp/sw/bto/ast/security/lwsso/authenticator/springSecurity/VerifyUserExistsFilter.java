package com.hp.sw.bto.ast.security.lwsso.authenticator.springSecurity;

import com.hp.sw.bto.ast.security.context.LWSSOInternalUtils;
import com.hp.sw.bto.ast.security.context.SecurityContext;
import com.hp.sw.bto.ast.security.context.SecurityContextData;
import com.hp.sw.bto.ast.security.context.SecurityContextUtils;
import com.hp.sw.bto.ast.security.lwsso.LWSSOUtils;
import com.hp.sw.bto.security.audit.AuditService;
import com.hp.sw.bto.security.audit.AuditServiceImpl;
import com.hp.sw.bto.security.audit.events.AuthenticationAuditEventImpl;
import com.hp.sw.bto.security.authentication.AuthenticationService;
import com.hp.sw.bto.security.authentication.AuthenticationStatus;

import java.io.IOException;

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
import org.springframework.security.providers.UsernamePasswordAuthenticationToken;
import org.springframework.util.Assert;

/**
 * There is 3 values of {@link VerifyUserExistsFilter#userAbsentPolicy}:<br>
 * {@link UserAbsentPolicy#CREATE_TOKEN}<br>
 * {@link UserAbsentPolicy#HTTP_403}<br>
 * {@link UserAbsentPolicy#AUTHENTICATION}<br>
 * <p>
 * If a security context is present in the request, the user name is taken from it. Depending on the policy,
 * an Acegi authentication is created directly, or the existence of the user is first checked with the
 * {@link AuthenticationService}.
 * </p>
 * @see VerifyUserExistsFilter#userAbsentPolicy
 */
public class VerifyUserExistsFilter implements Filter, InitializingBean {

	private static final Log logger = LogFactory.getLog(VerifyUserExistsFilter.class);
	private static final AuditService auditService = AuditServiceImpl.getInstance();
	
	
	public enum UserAbsentPolicy{
		/**
		 * Extract the username from token,create user object and put it into SecurityContextHolder,but not check existence of user.<br>
		 * Authentication will be eliminated and application will get the user name.
		 */
		CREATE_TOKEN,
		/**
		 * Extract the username from token and ask {@link VerifyUserExistsFilter#authenticationService} for check whter the user exist.<br>
		 * If the user doesn't exist, then return HTTP code 403.
		 */
		HTTP_403,
		/**
		 * Extract the username from token and ask {@link VerifyUserExistsFilter#authenticationService} for check whter the user exists.<br>
		 * If the user doesn't exist, the security context is removed and the request passes on to the downstream authentication.
		 */
		AUTHENTICATION;
		
		/**
		 * This overload is a case-sensitive match on the constant name. A null or differently
		 * cased policy string gives false and does not throw.
		 */
		public boolean equals(String policyName) {
			return name().equals(policyName);
		}
	}
	
	/**
	 * If no policy is configured, absent users get a 403.
	 */
	private String userAbsentPolicy = UserAbsentPolicy.HTTP_403.name();
	
	// Should be always set by Spring config
	private AuthenticationService authenticationService;

	
	public void setAuthenticationService(AuthenticationService authenticationService) {
		this.authenticationService = authenticationService;
	}


	/**
	 * Set the value of userAbsentPolicy. Value can be {@link UserAbsentPolicy#name()}.<br>
	 * Supported polisies: {@link UserAbsentPolicy#CREATE_TOKEN} = "CREATE_TOKEN", {@link UserAbsentPolicy#HTTP_403} = "HTTP_403", {@link UserAbsentPolicy#AUTHENTICATION} = "AUTHENTICATION".
	 * @param userAbsentPolicy the userAbsentPolicy to set
	 * @see VerifyUserExistsFilter#userAbsentPolicy 
	 */
	public void setUserAbsentPolicy(String userAbsentPolicy) {
		this.userAbsentPolicy = userAbsentPolicy;
	}


	/* (non-Javadoc)
	 * @see javax.servlet.Filter#destroy()
	 */
	public void destroy() {
		// Nothing to do
	}


	/* (non-Javadoc)
	 * @see org.springframework.beans.factory.InitializingBean#afterPropertiesSet()
	 */
	public void afterPropertiesSet() throws Exception {
		Assert.notNull(authenticationService, "An authenticationService must be set.");
		// The policy is held as a string, so a misspelled configuration value is caught here at
		// startup rather than on the first request.
		boolean thePolicyCorrect = UserAbsentPolicy.CREATE_TOKEN.equals(userAbsentPolicy) ||
									UserAbsentPolicy.HTTP_403.equals(userAbsentPolicy) || 
									UserAbsentPolicy.AUTHENTICATION.equals(userAbsentPolicy);									 
		
		Assert.isTrue(thePolicyCorrect, "The policy ["+userAbsentPolicy+"] is not supported. Supported ont of the following:"+
				"["+UserAbsentPolicy.HTTP_403.name()+"], ["+UserAbsentPolicy.CREATE_TOKEN.name()+"], ["+UserAbsentPolicy.AUTHENTICATION.name()+"].");
	}

	
	/* (non-Javadoc)
	 * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain)
	 */
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {

		if (logger.isTraceEnabled()) {
			logger.trace("doFilter(ServletRequest, ServletResponse, FilterChain) - start");
		}

		// Both casts below depend on these checks. Only HTTP requests and responses can be
		// handled.
		if (!(request instanceof HttpServletRequest)) {
			throw new ServletException("Can only process HttpServletRequest");
		}

		if (!(response instanceof HttpServletResponse)) {
			throw new ServletException("Can only process HttpServletResponse");
		}
		
		HttpServletRequest		httpServletRequest		= (HttpServletRequest) request;
		HttpServletResponse httpServletResponse = (HttpServletResponse) response;

		if (logger.isDebugEnabled()) {
			
			// print current auth type, auth details
			SecurityContext securityContext = LWSSOUtils.getSecurityContext(httpServletRequest);
				
			Authentication existingAuth = SecurityContextHolder.getContext().getAuthentication();
			Object authDetails = null;
			if (existingAuth != null) {
				authDetails = existingAuth.getDetails();
			}
			
			
			logger.debug("doFilter(ServletRequest, ServletResponse, FilterChain) - start: securityContext is ["+securityContext+"], "+ 
					" existingAuth ["+existingAuth+"], authDetails ["+authDetails+"]"+
					", httpServletRequest is ["+httpServletRequest+"]"+
					", httpServletResponse is ["+httpServletResponse+"]"+
					". RequestInfo is ["+LWSSOInternalUtils.getRequestInfo4Log(httpServletRequest)+"].");
		}

		boolean allowFilterChain = true;
		// The security context is read here through SecurityContextUtils, separately from the
		// debug block above.
		SecurityContext securityContext = SecurityContextUtils.getSecurityContext(httpServletRequest);
		if (securityContext != null) {
			String	loginName				= securityContext.getSecurityContextData() == null ? null : securityContext.getSecurityContextData().getUserName();

			// CREATE_TOKEN trusts the user name from the security context without any lookup. If
			// no token can be built, the holder is left as it was and the chain still runs.
			if (UserAbsentPolicy.CREATE_TOKEN.equals(userAbsentPolicy)) {
				Authentication authResult = createAcegiAuthentication(securityContext);
				if (authResult != null) {
					if (logger.isDebugEnabled()) {
						logger.debug("The policy is ["+userAbsentPolicy+"], so it is not required to check existance of user."+
									" Created the Acegi user for the login name ["+loginName+"] to eliminate the authentication.");
					}
					SecurityContextHolder.getContext().setAuthentication(authResult);
					// The audit event without a message records a successful single sign-on
					// validation. The failure case adds "The user does not exist".
					auditService.log(new AuthenticationAuditEventImpl(AuthenticationAuditEventImpl.AuthenticationEventType.SSO_VALIDATION_ATTEMPT, loginName));
				}
			} else {
				// Only HTTP_403 and AUTHENTICATION reach this point. The user lookup is made on
				// every request that carries a security context.
				AuthenticationStatus authenticationStatus = authenticationService.isUserExists(loginName);
				if (AuthenticationStatus.USER_EXISTS.equals(authenticationStatus)) {
					Authentication authResult = createAcegiAuthentication(securityContext);
					if (authResult != null) {
						if (logger.isDebugEnabled()) {
							logger.debug("The policy is ["+userAbsentPolicy+"], and the user exists. Created Acegi user for the login name ["+loginName+"]"+
									" to eliminate the authentication.");
						}
						SecurityContextHolder.getContext().setAuthentication(authResult);
						auditService.log(new AuthenticationAuditEventImpl(AuthenticationAuditEventImpl.AuthenticationEventType.SSO_VALIDATION_ATTEMPT, loginName));
					}
				} else if (AuthenticationStatus.USER_DOES_NOT_EXIST.equals(authenticationStatus)) {
					auditService.log(
						new AuthenticationAuditEventImpl(AuthenticationAuditEventImpl.AuthenticationEventType.SSO_VALIDATION_ATTEMPT, loginName), "The user does not exist");
					
					if (UserAbsentPolicy.HTTP_403.equals(userAbsentPolicy)) {
						// The 403 is sent first, then both the request-scoped context and the
						// holder's authentication are cleared. This stops a later filter or the
						// container from acting on the rejected user. The chain is skipped.
						httpServletResponse.sendError(HttpServletResponse.SC_FORBIDDEN);
						SecurityContextUtils.setSecurityContext(httpServletRequest, null);
						SecurityContextHolder.getContext().setAuthentication(null);
						allowFilterChain = false;
						logger.warn("The policy is ["+userAbsentPolicy+"], and the user with the login name ["+loginName+"] does not exist."+
								" Response with ["+HttpServletResponse.SC_FORBIDDEN+"] error. "+
								" RequestInfo is ["+LWSSOInternalUtils.getRequestInfo4Log(httpServletRequest)+"].");
					} else if (UserAbsentPolicy.AUTHENTICATION.equals(userAbsentPolicy)) {
						// The request's security context and the holder's authentication are
						// cleared, and the chain still runs. The downstream authentication filters
						// then see a request with no single sign-on identity and can ask for
						// credentials.
						SecurityContextUtils.setSecurityContext(httpServletRequest, null);
						SecurityContextHolder.getContext().setAuthentication(null);
						if (logger.isDebugEnabled()) {
							logger.debug("The policy is ["+userAbsentPolicy+"], and the user with the login name ["+loginName+"] does not exist."+
									" Allow authentication.");
						}
					}
				} else {
					// Any status other than USER_EXISTS or USER_DOES_NOT_EXIST ends the request
					// with 500 under both checking policies. The request is never passed on.
					logger.warn("AuthenticationService returns status ["+authenticationStatus.name()+"], Response with ["+HttpServletResponse.SC_INTERNAL_SERVER_ERROR+"] error. "+
							" RequestInfo is ["+LWSSOInternalUtils.getRequestInfo4Log(httpServletRequest)+"].");
					httpServletResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					allowFilterChain = false;
				}
			}
		} else {
			// Without a security context the request passes through unchanged and no lookup is
			// made.
			logger.debug("securityContext is null. Should not check existance of user.");
		}
		// The flag is false only after an error response has been sent. In that case the chain
		// must not write to the committed response.
		if (allowFilterChain) {
			chain.doFilter(request, response);
		} else if (logger.isTraceEnabled()) {
			logger.trace("Chain of filters is not allowed.");
		}
		
		if (logger.isTraceEnabled()) {
			logger.trace("doFilter(ServletRequest, ServletResponse, FilterChain) - end.");
		}
	}


	/* (non-Javadoc)
	 * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
	 */
	public void init(FilterConfig filterConfig) throws ServletException {
		// Nothing to do
	}

	
	/*
     * Create the Acegi Authentication object with an empty password and no authorities
     * @param securityContext
     * @return the authentication, or null if the security context has no data
     */
	protected Authentication  createAcegiAuthentication(SecurityContext securityContext) {
		
		UsernamePasswordAuthenticationToken retAuthentication = null;
		
		SecurityContextData securityContextData = securityContext.getSecurityContextData();
		if (securityContextData != null) {
			String userName = securityContextData.getUserName();
			if (logger.isDebugEnabled()) {
				logger.debug("SecurityContextData is not null, get username ["+userName+"].");
			}
			
			// With an empty authorities array, the three-argument constructor still marks the
			// token as authenticated. That lets the downstream filters skip their own
			// authentication. Any roles must be supplied by later processing.
			GrantedAuthority[] resultAuthorities = new GrantedAuthority[0];
			// The empty password is never checked. It only fills the credentials slot of the
			// token.
			String retPsswd = "";
		              
			retAuthentication = new UsernamePasswordAuthenticationToken(userName, retPsswd, resultAuthorities);
			if (logger.isDebugEnabled()) {
				logger.debug("success to create Acegi user for ["+userName+"]  authResult ["+retAuthentication.toString()+"].");
			}
		} else {
			logger.debug("Can not create Acegi user.  securityContextData is null.");
		}
    
		return retAuthentication;
	}

}
