/*
 * Stand-in for the host application's user-defined function registry item. No source of the
 * stand-in contributes functions, so that registry stays empty.
 */
package com.semarchy.xdi.designer.core.services.registry;

import com.semarchy.xdi.designer.core.services.IRegistryService;

import org.eclipse.emf.common.util.URI;

public class UDF {

	/**
	 * Selects the functions of a name ("module::function") and arity.
	 */
	public static class UDFMatcher implements IRegistryService.IMatcher<UDF> {
		private final String name;
		private final int arity;

		public UDFMatcher(String name, int arity) {
			this.name = name;
			this.arity = arity;
		}

		@Override
		public boolean matches(UDF item) {
			return name.equals(item.name) && arity == item.arity;
		}
	}

	private final String name;
	private final int arity;
	private final URI uri;
	private final URI mdNodeSourceURI;

	public UDF(String name, int arity, URI uri, URI mdNodeSourceURI) {
		this.name = name;
		this.arity = arity;
		this.uri = uri;
		this.mdNodeSourceURI = mdNodeSourceURI;
	}

	/**
	 * @return the URI of the metadata node that declares the function
	 */
	public URI getMdNodeSourceURI() {
		return mdNodeSourceURI;
	}

	public URI getURI() {
		return uri;
	}
}
