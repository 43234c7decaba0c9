/*
 * Stand-in for the host application's resource item providers: EMF's, which show a resource with
 * its contents below it.
 */
package com.zenriza.ui.custom.out;

import org.eclipse.emf.edit.provider.resource.ResourceItemProviderAdapterFactory;

public class CustomResourceItemProviderAdapterFactory extends ResourceItemProviderAdapterFactory {
}
