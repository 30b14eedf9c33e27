/*
 * One shared instance holds a concurrent map of per-extension queues, and addCall is the only way
 * in, so threads can add calls at once.
 */
package com.calvodex.supportcenter.telephony.util;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The incoming calls waiting at each called extension, oldest first.
 */
public class CallQueueUtil {

	private static final CallQueueUtil INSTANCE = new CallQueueUtil();

	private final Map<String, Queue<CallData>> queues = new ConcurrentHashMap<String, Queue<CallData>>();

	public static CallQueueUtil getInstance() {
		return INSTANCE;
	}

	public void addCall(String extension, CallData callData) {
		// computeIfAbsent creates the queue atomically, so two first calls to one extension share
		// one queue and neither is lost.
		queues.computeIfAbsent(extension, k -> new ConcurrentLinkedQueue<CallData>()).add(callData);
	}
}
