/*
 * Servlet filter that rewraps requests already wrapped as Jespa HttpSecurityServletRequest, so
 * that role checks go to the request beneath the Jespa wrapper. All other requests pass down the
 * chain unchanged.
 */
package com.calvodex.supportcenter.service;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import jespa.http.HttpSecurityService;
import jespa.http.HttpSecurityServletRequest;

public class NTLMV2CredentialAssociationFilter implements Filter {

	public void init(FilterConfig config) throws ServletException {
	}
	
	public void doFilter(ServletRequest request, ServletResponse response , FilterChain chain) 
	  throws IOException,ServletException 
	{ if(request instanceof HttpSecurityServletRequest) { 
		HttpSecurityServletRequest jRequest = (HttpSecurityServletRequest)request;
		// The Jespa request is treated as a HttpServletRequestWrapper; getRequest yields the
		// request it wraps, and the cast throws if it is not one.
		HttpServletRequestWrapper jRequestWrapper = (HttpServletRequestWrapper) request;
		HttpServletRequest origRequest = (HttpServletRequest) jRequestWrapper.getRequest();
		// A new HttpSecurityService is created for every matching request.
		HttpSecurityService secService = new HttpSecurityService();
		MyRequestWrapper hreqWrapper = new MyRequestWrapper(jRequest, origRequest, secService); 
		chain.doFilter(hreqWrapper, response); 
	} else { chain.doFilter(request, response); } 
	
	}
	
	public void destroy() {}
	
	/**
	 * Overrides only isUserInRole; every other method keeps the HttpSecurityServletRequest
	 * behaviour built from the same security provider as the incoming request.
	 */
	class MyRequestWrapper extends HttpSecurityServletRequest{ 
		HttpServletRequest origRequest = null; 
		public MyRequestWrapper(HttpSecurityServletRequest request, HttpServletRequest origRequest,
				HttpSecurityService secService){ 
			super(request, secService, request.getSecurityProvider()); 
			this.origRequest = origRequest; } 
		@Override
		public boolean isUserInRole(java.lang.String role)
		{
			return origRequest.isUserInRole(role); 
		} } 
}
