/*
 * Pairs a date string with a count, and toString renders the pair as one JSON-style object with
 * the date in quotes.
 */
package com.talvario.drivewell.types.groups;

public class DateEntries {
	public String date;
	public int count;

	public DateEntries(String date, int count) {
		super();
		this.date = date;
		this.count = count;
	}

	@Override
	public String toString() {
		return new StringBuilder("{\"date\":\"").append(date).append('"').append(", \"count\":").append(count).append("}").toString();
	}
}
