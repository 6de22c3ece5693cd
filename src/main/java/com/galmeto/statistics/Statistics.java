/*
 * Mutable holder for one queued record: seven private fields with plain getters and setters and no
 * checks, so unset strings read as null and unset numbers as 0.
 */
package com.galmeto.statistics;

/**
 * 队列中的一条统计记录
 */
public class Statistics {
	private String page;
	private String action;
	private String sessionId;
	/**
	 * An int rather than a boolean; any value set is kept as given.
	 */
	private int isActive;
	private long userId;
	/**
	 * The time is kept as text; nothing here parses or checks it.
	 */
	private String dateTime;
	private String remark;

	public String getPage() {
		return page;
	}

	public void setPage(String page) {
		this.page = page;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public int getIsActive() {
		return isActive;
	}

	public void setIsActive(int isActive) {
		this.isActive = isActive;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public String getDateTime() {
		return dateTime;
	}

	public void setDateTime(String dateTime) {
		this.dateTime = dateTime;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
}
