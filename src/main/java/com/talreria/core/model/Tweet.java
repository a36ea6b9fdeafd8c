package com.talreria.core.model;

/**
 * One feed entry: who posted it and what was posted.
 */
public class Tweet {

	/**
	 * Nothing here sets or checks either field; both may be null.
	 */
	public String username;

	public String message;
}
