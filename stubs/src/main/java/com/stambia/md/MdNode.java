/*
 * Stand-in for the host application's metadata node: a node of a .md file's tree, with an id
 * unique in its file, a name, a level code and an optional product code that its descendants
 * inherit.
 */
package com.stambia.md;

public interface MdNode extends Configuration {

	String getName();

	Level getLevel();

	/**
	 * @return the names from the root node down to this one, dot-separated; each name is
	 *         double-quoted when quoted is true
	 */
	String getFullPath(boolean quoted);

	/**
	 * Evaluates "INTERN_PRODUCT_CODE_GUI": the product code of this node or of its nearest
	 * ancestor that has one, or null.
	 */
	Object evaluateXpathExpressionCached(String expression, Object context);

	/**
	 * Evaluates "INTERNAL_MD_CONTAINER_NODE_{LEVEL}": this node or its nearest ancestor whose
	 * level code is LEVEL, or null.
	 */
	MdNode evaluateXpathExpressionMdNode(String expression);
}
