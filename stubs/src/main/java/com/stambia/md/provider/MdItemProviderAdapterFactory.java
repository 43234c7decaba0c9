/*
 * Stand-in for the host application's metadata item providers: the reflective EMF item providers,
 * which show each node with its class and name and its child nodes below it.
 */
package com.stambia.md.provider;

import org.eclipse.emf.edit.provider.ReflectiveItemProviderAdapterFactory;

public class MdItemProviderAdapterFactory extends ReflectiveItemProviderAdapterFactory {
}
