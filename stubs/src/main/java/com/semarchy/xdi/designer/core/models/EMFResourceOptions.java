/*
 * Stand-in for the host application's resource load options. The stand-in's resources load the
 * same way with or without them.
 */
package com.semarchy.xdi.designer.core.models;

public interface EMFResourceOptions {

	String LOAD_OPTION_NO_BATCH_VALIDATION = "LOAD_OPTION_NO_BATCH_VALIDATION"; //$NON-NLS-1$

	String LOAD_OPTION_NO_EXTERNAIZATION_LOADING = "LOAD_OPTION_NO_EXTERNAIZATION_LOADING"; //$NON-NLS-1$
}
