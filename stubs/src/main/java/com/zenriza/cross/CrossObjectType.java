/*
 * Stand-in for the host application's kinds of cross-referenced objects.
 */
package com.zenriza.cross;

public enum CrossObjectType {
	METADATA, METADATALINK
}
