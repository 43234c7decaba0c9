/*
 * Checks that the workbench runs, that the com.zenriza.cross.ui and host.standin bundles are
 * active, starting or resolved, and that no installed bundle was left unresolved.
 */
package com.zenriza.cross.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public class SmokeTest {

	@Test
	public void workbenchRunsWithPluginAndHostStandIn() {
		assertTrue(PlatformUI.isWorkbenchRunning());
		assertUsable("com.zenriza.cross.ui");
		assertUsable("host.standin");
	}

	@Test
	public void everyBundleResolves() {
		List<String> unresolved = new ArrayList<>();
		for (Bundle bundle : FrameworkUtil.getBundle(SmokeTest.class).getBundleContext().getBundles()) {
			// A bundle still in INSTALLED failed to resolve.
			if (bundle.getState() == Bundle.INSTALLED) {
				unresolved.add(bundle.getSymbolicName());
			}
		}
		assertEquals("unresolved bundles", List.of(), unresolved);
	}

	private static void assertUsable(String symbolicName) {
		Bundle bundle = Platform.getBundle(symbolicName);
		assertNotNull(symbolicName + " is installed", bundle);
		// Bundle states are single bits, so one AND against this mask tests all three states.
		int usable = Bundle.ACTIVE | Bundle.STARTING | Bundle.RESOLVED;
		assertTrue(symbolicName + " state " + bundle.getState(), (bundle.getState() & usable) != 0);
	}
}
