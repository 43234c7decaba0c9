/*
 * Stand-in for the host application's configuration object, the base of metadata nodes.
 */
package com.stambia.md;

import org.eclipse.emf.ecore.EObject;

public interface Configuration extends EObject {
}
