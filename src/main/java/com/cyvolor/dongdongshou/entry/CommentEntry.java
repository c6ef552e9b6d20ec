/*
 * One comment on a courier: the commenter's account, the text and evaluateDate as a long, all
 * read-only through getters.
 */
package com.cyvolor.dongdongshou.entry;

/**
 * 对快递员的评价
 */
public class CommentEntry {
	private String account;
	private String content;
	private long evaluateDate;

	public String getAccount() { return account; }
	public String getContent() { return content; }
	public long getEvaluateDate() { return evaluateDate; }
}
