/*
 * Stand-in for the host application's metadata level (schema, table, column and so on).
 */
package com.stambia.md;

public class Level {

	private final String code;

	public Level(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
