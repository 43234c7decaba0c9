/*
 * Stand-in for the host application's cross item: a linked node as one source sees it, with its
 * properties (name, level, productCode, containerLevel) and the nodes it is linked from and to in
 * that source.
 */
package com.zenriza.cross;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CrossItem {

	private final String id;
	private final String fullPath;
	private final CrossObjectType type;
	private final Map<String, Object> property = new HashMap<>();
	private final List<CrossItem> source = new ArrayList<>();
	private final List<CrossItem> target = new ArrayList<>();

	public CrossItem(String id, String fullPath, CrossObjectType type) {
		this.id = id;
		this.fullPath = fullPath;
		this.type = type;
	}

	/**
	 * @return the object id, "{eltId}?fileId={fileId}?"
	 */
	public String getId() {
		return id;
	}

	public Map<String, Object> getProperty() {
		return property;
	}

	public String getFullPath() {
		return fullPath;
	}

	public CrossObjectType getType() {
		return type;
	}

	public List<CrossItem> getSource() {
		return source;
	}

	public List<CrossItem> getTarget() {
		return target;
	}
}
