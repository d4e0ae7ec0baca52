package com.talvario.drivewell.util;

import app.helpers.Helpers;

public class PathBuilder {

	public StringBuilder builder = new StringBuilder();
	public boolean hasQueryP = false;

	/**
	 * Makes a new {@link PathBuilder}
	 * 
	 * @param p
	 *            the path
	 * 
	 * @return the new {@link PathBuilder} object
	 */
	public static PathBuilder make(String p) {
		PathBuilder pb = new PathBuilder();
		pb.builder.append(p);
		return pb;
	}

	/**
	 * Appends a single segment to the path
	 * 
	 * @param p
	 *            the path segment to append
	 * @return the same {@link PathBuilder} object
	 */
	public PathBuilder appendPathSegment(String p) {
		// Every segment gets a trailing slash. For example, make("a/").appendPathSegment("b")
		// gives "a/b/". Segments, keys and values are appended without encoding.
		builder.append(p).append('/');
		return this;
	}

	/**
	 * Appends a single query parameter to the path
	 * 
	 * @param key
	 *            the key of the parameter
	 * @param value
	 *            the value of the parameter
	 * @return the same {@link PathBuilder} object
	 */
	public PathBuilder appendQueryParameter(String key, String value) {
		// The first parameter gets '?' and the rest get '&'. Segments appended after this would
		// land inside the query string.
		if (!hasQueryP) {
			builder.append("?");
			hasQueryP = true;
		} else {
			builder.append("&");
		}
		Helpers.appendAll(builder, key, '=', value);
		return this;
	}

	/**
	 * Builds the path
	 * 
	 * @return a {@link String} object that contains the path
	 */
	public String build() {
		String p = builder.toString();
		boolean endSlash = p.endsWith("/");
		// A trailing slash is added only when there is no query. For example, "/api" becomes
		// "/api/", but "/api?k=v" is left as is.
		if (!hasQueryP && !endSlash) {
			p = Helpers.concatPair(p, "/");
		}
		return p;
	}
}
