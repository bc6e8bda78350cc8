/*
 * Links a Spring Security login to LW-SSO validation at the AuthenticationPoint step. Two things
 * must both be present: the authentication-process parameter on the request, and a non-anonymous
 * Spring Security authentication on the current thread. When they are, the filter builds an LW-SSO
 * security context from that authentication using
 * SpringSecurity2LWSSOIntegrationFilter.createSecurityContext. It places the context on the
 * request, runs LWSSOValidationUtils.validate and then clears the thread's Spring authentication.
 * In that case the rest of the filter chain is not run. Every other request goes down the chain
 * unchanged, and the filter keeps no per-request state beyond the static logger.
 */
package com.hp.sw.bto.ast.security.lwsso.authenticator.springSecurity;

import com.hp.sw.bto.ast.security.context.AuthenticationPointSecurityContext;
import com.hp.sw.bto.ast.security.context.LWSSOInternalUtils;
import com.hp.sw.bto.ast.security.context.SecurityContext;
import com.hp.sw.bto.ast.security.lwsso.LWSSOValidationUtils;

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
import org.springframework.security.Authentication;
import org.springframework.security.context.SecurityContextHolder;
import org.springframework.security.providers.anonymous.AnonymousAuthenticationToken;

/**
 *         This filter is part of the LW-SSO integration with Spring Security for applications that use spring
 *         framework as AuthenticationPoint. 
 *         Validates LW-SSO only if the AuthN process parameter exists in the request. 
 *         
 */
public class AuthenticationPointSupportFilter implements Filter {

	private static final Log logger =
        LogFactory.getLog(AuthenticationPointSupportFilter.class);
	
	/**
     * Method destroy.
     * @see javax.servlet.Filter#destroy()
     */
    public void destroy() {
        
    }
    
    /**
     * Method init.
     * @param filterConfig FilterConfig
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
        
        // Both checks come before any other work because the later calls need the HTTP request and
        // response types; a non-HTTP request or response ends the call with a ServletException.
        if (!(request instanceof HttpServletRequest)) {
            throw new ServletException("Can only process HttpServletRequest");
        }
        
        if (!(response instanceof HttpServletResponse)) {
            throw new ServletException("Can only process HttpServletResponse");
        }
        
        HttpServletRequest httpServletRequest = (HttpServletRequest)request;
        HttpServletResponse httpServletResponse = (HttpServletResponse)response;
        
        // Read from the thread-bound Spring Security context; null means nothing has authenticated
        // on this thread yet, and that case always falls through to the chain.
        Authentication existingAuth = SecurityContextHolder.getContext().getAuthentication();
        
        boolean isAuthNProcessParamExist = AuthenticationPointSecurityContext.isAuthNProcessParamExist(httpServletRequest);
        
        if (logger.isTraceEnabled()){
        	logger.trace("doFilter: existingAuth [" + existingAuth + "], isAuthNProcessParamExist [" + isAuthNProcessParamExist + "], httpServletRequest is [" + 
        			httpServletRequest + "], httpServletResponse is [" + httpServletResponse + 
        			"]. RequestInfo is [" +  LWSSOInternalUtils.getRequestInfo4Log(httpServletRequest) + "].");
        }
        
        boolean allowFilterChain = true;
        // All three conditions must hold; an AnonymousAuthenticationToken counts as not logged in,
        // so anonymous users, and requests without the process parameter, reach the downstream
        // filters untouched.
        if (existingAuth != null && !(existingAuth instanceof AnonymousAuthenticationToken) && isAuthNProcessParamExist) {
        	
        	// If this returns null, storing, validation and clearing are all skipped, but the
        	// chain is still stopped below because allowFilterChain is set outside this check.
        	SecurityContext  securityContext = SpringSecurity2LWSSOIntegrationFilter.createSecurityContext(existingAuth);
        	if (securityContext != null){
        		
        		// The context is attached to the request before validate runs, so it is already on
        		// the request during validation.
        		AuthenticationPointSecurityContext.setSecurityContext2Attribute(httpServletRequest, securityContext);
        		
        		LWSSOValidationUtils.validate(httpServletRequest, httpServletResponse, false);
        		
        		//Acegi user is cleaned once authentication in AuthenticationPoint is finished.
        		logger.debug("Acegi user is cleaned after finishing of authenication in AuthenticationPoint.");        		
	            // Runs only after validate returns normally; if validate throws, the exception
	            // leaves the method and the Spring authentication is still set.
	            SecurityContextHolder.getContext().setAuthentication(null);	            
        	}
        	
        	// Set whenever the outer branch is taken, even when no security context could be
        	// built, so the response holds only what was written before this point or by validate.
        	allowFilterChain = false;
        	
        	if (logger.isDebugEnabled()){
        		logger.debug("AuthenticationPointSupportFilter: AuthNProccessCookie Exists and existingAuth is not null; redirect to the beginning of chain.");
        	}
        }        	        
        
        // When false, no downstream filter or servlet handles this request.
        if (allowFilterChain){
        	chain.doFilter(request, response);	
        }
        else{
        	if (logger.isTraceEnabled()){
        		logger.trace("Chain of filters is not allowed.");
        	}
        }
                
        if (logger.isTraceEnabled()) {
            logger.trace("doFilter(ServletRequest, ServletResponse, FilterChain) - end.");
        }
    }

	

}
