package com.calvodex.supportcenter.apiv2.framework;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * The HTTP request of an API call, with the names of the uploaded files that were refused (over
 * the attachment size limit).
 */
public class HttpRequestWrapper extends HttpServletRequestWrapper {

	private final List<String> failedUploads;

	public HttpRequestWrapper(HttpServletRequest request, List<String> failedUploads) {
		super(request);
		this.failedUploads = new ArrayList<String>(failedUploads);
	}

	public List<String> getFailedUploads() {
		return failedUploads;
	}
}
