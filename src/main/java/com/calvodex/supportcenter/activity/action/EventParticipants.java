/*
 * Plain holder for one event participant's user id, name and comment.
 */
package com.calvodex.supportcenter.activity.action;

public class EventParticipants{
	
	public String userId;
	public String name;
	public String comment;
	
}
