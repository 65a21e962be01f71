package com.teldavel.cpox;

/**
 * One test case: its query, the user and password it runs as, and a note on the expected result.
 */
public interface TestInterface {

	public abstract String getQuery() throws Exception;

	/**
	 * @return the name
	 */
	public abstract String getName();

	/**
	 * @return the expected result comment
	 */
	public abstract String getCommentExpectedResult();

	/**
	 * @return the user
	 */
	public abstract String getUser();

	/**
	 * @return the password
	 */
	public abstract String getPassword();

}
