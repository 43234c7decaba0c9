/*
 * Stand-in for the host application's container levels: the level codes of metadata nodes that
 * contain others, from the outermost to the innermost.
 */
package com.zenriza.cross;

public enum ContainerLevel {
	SCHEMA, TABLE;

	public String getName() {
		return name();
	}

	/**
	 * @return the level of that name, or null
	 */
	public static ContainerLevel getByName(String name) {
		for (ContainerLevel l : values()) {
			if (l.getName().equals(name)) {
				return l;
			}
		}
		return null;
	}
}
