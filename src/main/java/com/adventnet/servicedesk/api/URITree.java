/*
 * Maps a request URI onto a fixed three-level tree (api, then xml or json, then an action name)
 * and reports whether the path ends at a node with a handler. traverse splits the URI on slashes
 * and walks one segment per level with a fresh Visitor, which tracks the current node and collects
 * attributes as nodes match. Matching ignores case; the format node records its segment as
 * resp-format, and each action node records its segment under its own name and under action. The
 * tree is built once in a static initializer and not changed afterwards, so per-request state
 * lives only in the Visitor.
 */
package com.adventnet.servicedesk.api;

import com.adventnet.servicedesk.api.handler.AccountHandler;
import com.adventnet.servicedesk.api.handler.AddAccountHandler;
import com.adventnet.servicedesk.api.handler.AddCSIHandler;
import com.adventnet.servicedesk.api.handler.AddContactHandler;
import com.adventnet.servicedesk.api.handler.AddReplyHandler;
import com.adventnet.servicedesk.api.handler.AddRequestHandler;
import com.adventnet.servicedesk.api.handler.AddRequestNoteHandler;
import com.adventnet.servicedesk.api.handler.BUDetailsHandler;
import com.adventnet.servicedesk.api.handler.CloseRequestHandler;
import com.adventnet.servicedesk.api.handler.ContactHandler;
import com.adventnet.servicedesk.api.handler.ContractHandler;
import com.adventnet.servicedesk.api.handler.EmailHandler;
import com.adventnet.servicedesk.api.handler.GetAccountHandler;
import com.adventnet.servicedesk.api.handler.GetCSIHandler;
import com.adventnet.servicedesk.api.handler.GetContactHandler;
import com.adventnet.servicedesk.api.handler.GetProductHandler;
import com.adventnet.servicedesk.api.handler.GetRequestDescriptionHandler;
import com.adventnet.servicedesk.api.handler.GetRequestHandler;
import com.adventnet.servicedesk.api.handler.GetRequestNotesHandler;
import com.adventnet.servicedesk.api.handler.GetRequestsByViewHandler;
import com.adventnet.servicedesk.api.handler.GetSolutionHandler;
import com.adventnet.servicedesk.api.handler.GetTimeEntryHandler;
import com.adventnet.servicedesk.api.handler.RequestHandler;
import com.adventnet.servicedesk.api.handler.RequestNoteHandler;
import com.adventnet.servicedesk.api.handler.SearchModuleHandler;
import com.adventnet.servicedesk.api.handler.SolutionHandler;
import com.adventnet.servicedesk.api.handler.TimeEntryHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class URITree {
	/**
	 * Per-request cursor: curNode is the last node reached, or null once a segment matched
	 * nothing, and APIServlet reads status, handler, POST-only flag and attributes from it.
	 */
	public static class Visitor {
		/**
		 * OK means the walk ended on a node with a handler, NOT_IN_TREE that a segment matched
		 * nothing or there were no segments, NO_HANDLER that the walk ended above the action
		 * level.
		 */
		public static final int OK = 0;
		public static final int NOT_IN_TREE = 1;
		public static final int NO_HANDLER = 2;
		/**
		 * The default of 0 equals OK, so the value means something only after traverse has
		 * assigned it.
		 */
		private int status;
		private Node curNode;

		public int getStatus() {
			return status;
		}

		/**
		 * Both accessors return a neutral value (null, false) when no node was reached.
		 */
		public MethodHandler getHandler() {
			return curNode != null ? curNode.handler : null;
		}

		public boolean isPostOnly() {
			return curNode != null ? curNode.postOnly : false;
		}

		// attributes collected from matched tokens (response format, action, ...)
		public final Map attributes = new HashMap(4);

		/**
		 * With no current node only the root name (api, any case) is accepted; otherwise this
		 * moves to the first matching child or to null. A null curNode restarts at the root test,
		 * so traverse has to stop at the first miss.
		 */
		private Node goTo(String nodeName) {
			if (curNode == null) {
				if (ROOTNODE.name.equalsIgnoreCase(nodeName)) {
					curNode = ROOTNODE;
				}
			} else {
				curNode = curNode.getChild(nodeName, this);
			}
			return curNode;
		}
	}

	/**
	 * A tree node: a name matched ignoring case, an optional handler, a POST-only flag and an
	 * ordered child list.
	 */
	private static class Node {
		String name;
		MethodHandler handler;
		boolean postOnly;
		/**
		 * Null until the first add; getChild treats null as having no children.
		 */
		private List childs;

		/**
		 * Used only by XmlORJsonNode, whose matching ignores name, so name stays null there.
		 */
		Node() {
		}

		Node(String name) {
			this.name = name.intern();
		}

		Node(String name, MethodHandler handler) {
			this.name = name.intern();
			this.handler = handler;
		}

		/**
		 * Scans children in insertion order and returns the first whose isMatchesToken accepts the
		 * token; since scanning stops there, only one node per level writes into the visitor's
		 * attributes.
		 */
		Node getChild(String childName, Visitor visitor) {
			if (childs == null) {
				return null;
			}

			for (int i = 0; i < childs.size(); i++) {
				Node childNode = (Node) childs.get(i);
				if (childNode.isMatchesToken(childName, visitor)) {
					return childNode;
				}
			}
			return null;
		}

		/**
		 * Returns the parent, not the child, so chained add calls in ROOTNODE attach siblings
		 * under one node.
		 */
		Node add(Node childNode) {
			if (childs == null) {
				childs = new ArrayList();
			}
			childs.add(childNode);
			return this;
		}

		/**
		 * Returns the node itself so it can be applied inline before the node is passed to add.
		 */
		Node postOnly() {
			this.postOnly = true;
			return this;
		}

		/**
		 * Plain nodes such as the root record nothing in the visitor.
		 */
		boolean isMatchesToken(String token, Visitor visitor) {
			return name.equalsIgnoreCase(token);
		}
	}

	/**
	 * Matches the format segment by value rather than by name; it has no handler, so a URI ending
	 * here gives NO_HANDLER.
	 */
	private static class XmlORJsonNode extends Node {
		@Override
		Node getChild(String childName, Visitor visitor) {
			return super.getChild(childName, visitor);
		}

		@Override
		boolean isMatchesToken(String token, Visitor visitor) {
			// Accepts xml or json in any case and stores the segment as typed, e.g.
			// /api/JSON/getRequest gives resp-format JSON.
			boolean match = "xml".equalsIgnoreCase(token) || "json".equalsIgnoreCase(token);
			if (match) {
				visitor.attributes.put("resp-format", token); // No I18N
			}
			return match;
		}
	}

	/**
	 * Action leaf: matches its own name and exposes the matched segment to the handler.
	 */
	private static class AnyStringNode extends Node {
		AnyStringNode(String name) {
			super(name);
		}

		AnyStringNode(String name, MethodHandler handler) {
			super(name, handler);
		}

		/**
		 * On a match the segment is stored twice, both keeping its own case, e.g.
		 * /api/json/GETREQUEST puts getRequest to GETREQUEST and action to GETREQUEST.
		 */
		boolean isMatchesToken(String token, Visitor visitor) {
			boolean match = super.isMatchesToken(token, visitor);
			if (match) {
				visitor.attributes.put(name, token);
				visitor.attributes.put("action", token);
			}
			return match;
		}
	}

	/**
	 * Built at class load, which calls each listed handler's getInstance(); one handler object
	 * serves several names, e.g. RequestHandler for assignRequest and deleteRequest, and per call
	 * it gets only the request, response and attributes, whose action entry names the one matched.
	 * Children are scanned in this order, so the first name equal ignoring case wins. AUTH needs a
	 * handler for traverse to report OK, but APIServlet returns before dispatching AUTH.
	 */
	private static final Node ROOTNODE = new Node("api").add(new XmlORJsonNode()
			.add(new AnyStringNode("AddRequest", AddRequestHandler.getInstance()).postOnly()) // No I18N
			.add(new AnyStringNode("addRequestNote", AddRequestNoteHandler.getInstance()).postOnly()) // No I18N
			.add(new AnyStringNode("closeRequest", CloseRequestHandler.getInstance()).postOnly()) // No I18N
			.add(new AnyStringNode("getRequest", GetRequestHandler.getInstance())) // No I18N
			.add(new AnyStringNode("getRequestDescription", GetRequestDescriptionHandler.getInstance())) // No I18N
			.add(new AnyStringNode("getRequestNotes", GetRequestNotesHandler.getInstance())) // No I18N
			.add(new AnyStringNode("getTimeEntryDetails", GetTimeEntryHandler.getInstance())) // No I18N
			.add(new AnyStringNode("addAccount", AddAccountHandler.getInstance()).postOnly()) // No I18N
			.add(new AnyStringNode("getAccount", GetAccountHandler.getInstance())) // No I18N
			.add(new AnyStringNode("getProduct", GetProductHandler.getInstance())) // No I18N
			.add(new AnyStringNode("getSolution", GetSolutionHandler.getInstance())) // No I18N

			.add(new AnyStringNode("getRequestsByView", GetRequestsByViewHandler.getInstance())) // No I18N
			.add(new AnyStringNode("assignRequest", RequestHandler.getInstance()).postOnly()) // No I18N
			.add(new AnyStringNode("deleteRequest", RequestHandler.getInstance()).postOnly()) // No I18N
			.add(new AnyStringNode("trashRequest", RequestHandler.getInstance()).postOnly()) // No I18N
			.add(new AnyStringNode("updateRequest", RequestHandler.getInstance()).postOnly()) // No I18N
			.add(new AnyStringNode("getConversations", RequestHandler.getInstance())) // No I18N
			.add(new AnyStringNode("getConversationDetails", RequestHandler.getInstance())) // No I18N
			.add(new AnyStringNode("getResolution", RequestHandler.getInstance())) // No I18N
			.add(new AnyStringNode("addResolution", RequestHandler.getInstance()).postOnly()) // No I18N
			.add(new AnyStringNode("updateResolution", RequestHandler.getInstance()).postOnly()) // No I18N
			.add(new AnyStringNode("getRequestRecentActivity", RequestHandler.getInstance())) // No I18N
			.add(new AnyStringNode("addResolutionAndChangeStatus", RequestHandler.getInstance()).postOnly()) // No I18N
			.add(new AnyStringNode("addAttachment", RequestHandler.getInstance()).postOnly()) // No I18N

			.add(new AnyStringNode("updateNote", RequestNoteHandler.getInstance()).postOnly()) // No I18N
			.add(new AnyStringNode("deleteNote", RequestNoteHandler.getInstance()).postOnly()) // No I18N
			.add(new AnyStringNode("getNote", RequestNoteHandler.getInstance())) // No I18N

			.add(new AnyStringNode("addTimeEntry", TimeEntryHandler.getInstance()).postOnly()) // No I18N
			.add(new AnyStringNode("updateTimeEntry", TimeEntryHandler.getInstance()).postOnly()) // No I18N
			.add(new AnyStringNode("deleteTimeEntry", TimeEntryHandler.getInstance()).postOnly()) // No I18N
			.add(new AnyStringNode("getTimeEntry", TimeEntryHandler.getInstance())) // No I18N

			.add(new AnyStringNode("AUTH", AddRequestHandler.getInstance()).postOnly()) // No I18N

			.add(new AnyStringNode("getBUINFO", BUDetailsHandler.getInstance())) // No I18N
			.add(new AnyStringNode("changeBusinessUnit", BUDetailsHandler.getInstance()).postOnly()) // No I18N
			.add(new AnyStringNode("getRecentItems", BUDetailsHandler.getInstance())) // No I18N
			.add(new AnyStringNode("getFieldList", BUDetailsHandler.getInstance())) // No I18N
			.add(new AnyStringNode("getRequestFilters", BUDetailsHandler.getInstance())) // No I18N
			.add(new AnyStringNode("getRequestSummary", BUDetailsHandler.getInstance())) // No I18N
			.add(new AnyStringNode("getMyRequestSummary", BUDetailsHandler.getInstance())) // No I18N
			.add(new AnyStringNode("getSCPBuildNumber", BUDetailsHandler.getInstance())) // No I18N

			.add(new AnyStringNode("sendReply", AddReplyHandler.getInstance()).postOnly()) // No I18N
			.add(new AnyStringNode("getReplyProperties", AddReplyHandler.getInstance())) // No I18N

			.add(new AnyStringNode("addContract", ContractHandler.getInstance()).postOnly()) // No I18N
			.add(new AnyStringNode("getContract", ContractHandler.getInstance())) // No I18N
			.add(new AnyStringNode("renewContract", ContractHandler.getInstance()).postOnly()) // No I18N
			.add(new AnyStringNode("updateContract", ContractHandler.getInstance()).postOnly()) // No I18N

			.add(new AnyStringNode("getSolutionsByView", GetRequestsByViewHandler.getInstance())) // No I18N
			.add(new AnyStringNode("getSolutionFilters", BUDetailsHandler.getInstance())) // No I18N
			.add(new AnyStringNode("addSolution", SolutionHandler.getInstance()).postOnly()) // No I18N
			.add(new AnyStringNode("updateSolution", SolutionHandler.getInstance()).postOnly()) // No I18N
			.add(new AnyStringNode("deleteSolution", SolutionHandler.getInstance()).postOnly()) // No I18N
			.add(new AnyStringNode("addSolutionAttachment", SolutionHandler.getInstance()).postOnly()) // No I18N
			.add(new AnyStringNode("approveSolution", SolutionHandler.getInstance()).postOnly()) // No I18N
			.add(new AnyStringNode("rejectSolution", SolutionHandler.getInstance()).postOnly()) // No I18N
			.add(new AnyStringNode("getSolutionComments", SolutionHandler.getInstance()).postOnly()) // No I18N
			.add(new AnyStringNode("addSolutionTopic", SolutionHandler.getInstance()).postOnly()) // No I18N

			.add(new AnyStringNode("search", SearchModuleHandler.getInstance())) // No I18N

			.add(new AnyStringNode("updateAccount", AddAccountHandler.getInstance()).postOnly()) // No I18N
			.add(new AnyStringNode("deleteAccount", AccountHandler.getInstance()).postOnly()) // No I18N
			.add(new AnyStringNode("changeAccountStatus", AccountHandler.getInstance()).postOnly()) // No I18N
			.add(new AnyStringNode("assignSolutionTopics", AccountHandler.getInstance()).postOnly()) // No I18N
			.add(new AnyStringNode("addAccountAttachment", AccountHandler.getInstance()).postOnly()) // No I18N
			.add(new AnyStringNode("getAccountsByView", GetAccountHandler.getInstance())) // No I18N
			.add(new AnyStringNode("getAccountFilters", BUDetailsHandler.getInstance())) // No I18N
			.add(new AnyStringNode("getSubAccounts", GetAccountHandler.getInstance())) // No I18N

			.add(new AnyStringNode("update_contact", AddContactHandler.getInstance()).postOnly()) // No I18N
			.add(new AnyStringNode("delete_contact", ContactHandler.getInstance()).postOnly()) // No I18N
			.add(new AnyStringNode("associate_account", ContactHandler.getInstance()).postOnly()) // No I18N
			.add(new AnyStringNode("reconcile_contacts", ContactHandler.getInstance()).postOnly()) // No I18N
			.add(new AnyStringNode("approve_contact", ContactHandler.getInstance()).postOnly()) // No I18N
			.add(new AnyStringNode("approve_and_provide_login", ContactHandler.getInstance()).postOnly()) // No I18N
			.add(new AnyStringNode("updateRequestAccountMapping", ContactHandler.getInstance()).postOnly()) // No I18N
			.add(new AnyStringNode("contacts_by_view", GetContactHandler.getInstance())) // No I18N
			.add(new AnyStringNode("contact_filters", BUDetailsHandler.getInstance())) // No I18N
			.add(new AnyStringNode("contact", GetContactHandler.getInstance())) // No I18N
			.add(new AnyStringNode("add_contact", AddContactHandler.getInstance()).postOnly()) // No I18N

			.add(new AnyStringNode("getContact", GetContactHandler.getInstance())) // No I18N
			.add(new AnyStringNode("addContact", AddContactHandler.getInstance()).postOnly()) // No I18N

			.add(new AnyStringNode("send_email", EmailHandler.getInstance())) // No I18N

			.add(new AnyStringNode("add_csi", AddCSIHandler.getInstance()).postOnly()) // No I18N
			.add(new AnyStringNode("get_csi", GetCSIHandler.getInstance())) // No I18N
	);

	/**
	 * For /api/json/getRequest the segments api, json and getRequest reach the root, the format
	 * node and the action node, giving OK. split drops trailing empty strings, so a trailing slash
	 * is tolerated, while an extra segment or an empty middle one (//) finds no child and gives
	 * NOT_IN_TREE.
	 */
	public static Visitor traverse(String uri) // the leading / of the URI is ignored
	{
		final Visitor visitor = new Visitor();
		final String nodes[] = uri.split("/");
		for (int i = 1; i < nodes.length; i++) // note: split() will make arr[0]=""
		{
			String nodeName = nodes[i].intern();
			visitor.goTo(nodeName);
			// Stop at the first miss, since goTo with a null node would test the next segment
			// against the root again.
			if (visitor.curNode == null) {
				visitor.status = Visitor.NOT_IN_TREE;
				return visitor;
			}
		}
		// Reached with a null node only when the loop never ran, e.g. an empty URI has no segment
		// after index 0.
		if (visitor.curNode == null) {
			visitor.status = Visitor.NOT_IN_TREE;
		} else if (visitor.curNode.handler == null) {
			// Paths that stop at api or at the format node land here.
			visitor.status = Visitor.NO_HANDLER;
		} else {
			visitor.status = Visitor.OK;
		}
		return visitor;
	}
}
