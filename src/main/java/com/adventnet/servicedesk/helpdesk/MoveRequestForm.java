package com.adventnet.servicedesk.helpdesk;

/**
 * ActionForm Bean for MoveRequest.do
 */

public class MoveRequestForm extends WorkOrderForm {
	
	private String[] requestIDs = null;
	
	public String[] getRequestIDs() {
		return requestIDs;
	}
	
	public void setRequestIDs(String[] requestIDs) {
		this.requestIDs = requestIDs;
	}
	private String requestID = null;
	private String moveRequest;//the request which is selected for moving.
	private String moveRequestWithFields;
	private String moveToBU;//the site to which the user selected for moving
	
	/**
	 * constructor
	 */
	public MoveRequestForm() {
	}
	
	//The methods below are setters and getters of the private Strings defined above.
	public String getRequestID() {
		return requestID;
	}
	
	public void setRequestID(String requestID) {
		this.requestID = requestID;
	}

	/**
	 * @return the moveRequest
	 */
	public String getMoveRequest() {
		return moveRequest;
	}

	/**
	 * @param moveRequest the moveRequest to set
	 */
	public void setMoveRequest(String moveRequest) {
		this.moveRequest = moveRequest;
	}

	/**
	 * @return the moveToBU
	 */
	public String getMoveToBU() {
		return moveToBU;
	}

	/**
	 * @param moveToBU the moveToBU to set
	 */
	public void setMoveToBU(String moveToBU) {
		this.moveToBU = moveToBU;
	}

	public String getMoveRequestWithFields() {
		return moveRequestWithFields;
	}

	public void setMoveRequestWithFields(String moveRequestWithFields) {
		this.moveRequestWithFields = moveRequestWithFields;
	}
	
}
