/*
 * Writes a plain-text report of who the current request runs as. It first gives the Spring
 * Security authentication from the thread-bound context, then the LW-SSO context that the filters
 * left on the request. Both are only read, and each missing piece prints as none or an empty list.
 */
package com.hp.sw.bto.ast.security.lwsso.example;

import com.hp.sw.bto.ast.security.context.PropertyOrigin;
import com.hp.sw.bto.ast.security.context.SecurityContext;
import com.hp.sw.bto.ast.security.lwsso.LWSSOUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.Authentication;
import org.springframework.security.context.SecurityContextHolder;

/**
 * The page of the example's web applications: the Spring user and its authorities, and the user,
 * roles and groups of the LW-SSO context.
 */
public class ShowUserServlet extends HttpServlet {

	/**
	 * Overrides service, so every HTTP method gets the same report.
	 */
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		response.setContentType("text/plain");
		PrintWriter out = response.getWriter();
		// Null when the filter chain set no authentication on this thread.
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		out.println("page: " + request.getRequestURI());
		out.println("Spring user: " + (auth == null ? "none" : auth.getName()));
		out.println("Spring authorities: " + (auth == null ? "[]" : Arrays.toString(auth.getAuthorities())));
		SecurityContext securityContext = LWSSOUtils.getSecurityContext(request);
		if (securityContext == null) {
			out.println("SSO context: none");
		}
		else {
			out.println("SSO user: " + securityContext.getSecurityContextData().getUserName());
			out.println("SSO roles: " + names(securityContext.getSecurityContextData().getRoles()));
			out.println("SSO groups: " + names(securityContext.getSecurityContextData().getGroups()));
		}
	}

	private static String names(PropertyOrigin[] propertyOrigins) {
		// A null array prints as []; otherwise the names print in order without their origin
		// flags, for example [admin, user].
		return propertyOrigins == null ? "[]" : PropertyOrigin.toArrayList(propertyOrigins).toString();
	}
}
