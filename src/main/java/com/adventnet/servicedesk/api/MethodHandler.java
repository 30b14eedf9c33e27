/*
 * Contract for the per-action handlers that URITree nodes hold and APIServlet calls last.
 */
package com.adventnet.servicedesk.api;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface MethodHandler {
	public void handleMethod(Map attributes, HttpServletRequest req, HttpServletResponse resp);
}
