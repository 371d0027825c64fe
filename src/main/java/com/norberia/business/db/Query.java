package com.norberia.business.db;

/**
 * A named query string.
 */
class Query {

	private String queryname; 
	private String querystring;
	
	/**
	 * @return Returns the queryname.
	 */
	public String getQueryname() {
		return queryname;
	}
	/**
	 * @param queryname The queryname to set.
	 */
	public void setQueryname(String queryname) {
		this.queryname = queryname;
	}
	/**
	 * @return Returns the querystring.
	 */
	public String getQuerystring() {
		return querystring;
	}
	/**
	 * @param querystring The querystring to set.
	 */
	public void setQuerystring(String querystring) {
		this.querystring = querystring;
	}

	
	public Query(String queryname, String querystring) {
		setQueryname(queryname);
		setQuerystring(querystring);		
	}
	
	/**
	 * Carries the Query it concerns along with the message.
	 */
	public static class QueryException extends Exception{
		final Query query;
		
		public QueryException(Query query, String desc) {
			super(desc);
			this.query = query;
		}
	}
}
