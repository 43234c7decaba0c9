/*
 * earlyStartup runs off the UI thread, polling every 200 ms for a workbench window until a 120 s
 * deadline, and then posts runAndExit to the display. runAndExit gets the sorted test classes from
 * findTestClasses, runs them with JUnitCore, prints each failure and a summary, and hands an exit
 * code to exit. exit ends the JVM through System.exit, backed by a halt if shutting down takes
 * over 20 s.
 */
package com.zenriza.cross.ui;

import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeSet;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.junit.runner.Description;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Runs the plug-in tests inside the workbench (registered by the test fragment's fragment.xml):
 * every top-level class of the fragment whose name ends with "Test", on the UI thread, then prints
 * "N passed, N failed" and ends the JVM, with exit code 1 when a test failed or none ran.
 */
public class PluginTestRunner implements IStartup {

	/**
	 * Symbolic name of the fragment whose classes are searched.
	 */
	static final String FRAGMENT = "com.zenriza.cross.ui.tests";

	private static final long WORKBENCH_WAIT_MS = 120_000;

	@Override
	public void earlyStartup() {
		try {
			IWorkbench workbench = PlatformUI.getWorkbench();
			Display display = workbench.getDisplay();
			long end = System.currentTimeMillis() + WORKBENCH_WAIT_MS;
			while (workbench.getWorkbenchWindowCount() == 0) {
				if (System.currentTimeMillis() > end) {
					throw new IllegalStateException("no workbench window after " + WORKBENCH_WAIT_MS + " ms");
				}
				Thread.sleep(200);
			}
			// asyncExec runs the tests on the display thread, which SWT requires for any widget
			// access.
			display.asyncExec(PluginTestRunner::runAndExit);
		} catch (Throwable t) {
			t.printStackTrace();
			exit(1);
		}
	}

	private static void runAndExit() {
		// Starts at 1, so a crash anywhere below still ends with a failing code.
		int code = 1;
		try {
			List<Class<?>> classes = findTestClasses();
			System.out.println("Running " + classes.size() + " test classes: " + classes);
			JUnitCore core = new JUnitCore();
			core.addListener(new RunListener() {
				@Override
				public void testStarted(Description description) {
					System.out.println("RUN " + description.getDisplayName());
				}
			});
			Result result = core.run(classes.toArray(new Class<?>[0]));
			for (Failure failure : result.getFailures()) {
				System.out.println("FAILED " + failure.getTestHeader());
				System.out.println(failure.getTrace());
			}
			int failed = result.getFailureCount();
			int skipped = result.getIgnoreCount() + result.getAssumptionFailureCount();
			// Ignored tests never enter the run count; assumption failures do and are taken out.
			// Run 10, failed 2, one assumption failure: 7 passed, 1 skipped.
			int passed = result.getRunCount() - failed - result.getAssumptionFailureCount();
			if (result.getRunCount() == 0 && failed == 0) {
				System.out.println("no test ran");
			}
			System.out.println(passed + " passed, " + failed + " failed" + (skipped > 0 ? ", " + skipped + " skipped" : ""));
			// Zero only when no test failed and at least one ran.
			code = failed == 0 && result.getRunCount() > 0 ? 0 : 1;
		} catch (Throwable t) {
			System.out.println("the test runner crashed");
			t.printStackTrace(System.out);
		}
		exit(code);
	}

	static List<Class<?>> findTestClasses() throws ClassNotFoundException {
		Bundle host = FrameworkUtil.getBundle(PluginTestRunner.class);
		Bundle fragment = null;
		for (Bundle bundle : host.getBundleContext().getBundles()) {
			if (FRAGMENT.equals(bundle.getSymbolicName())) {
				fragment = bundle;
			}
		}
		if (fragment == null) {
			throw new IllegalStateException("fragment " + FRAGMENT + " is not installed");
		}
		TreeSet<String> names = new TreeSet<>();
		// findEntries searches recursively and may return null, hence the null check below.
		Enumeration<URL> entries = fragment.findEntries("/", "*Test.class", true);
		while (entries != null && entries.hasMoreElements()) {
			String path = entries.nextElement().getPath();
			// '$' drops nested classes and /lib/ drops entries under that folder;
			// "/a/b/SmokeTest.class" becomes "a.b.SmokeTest". The TreeSet sorts and removes
			// duplicates.
			if (!path.contains("$") && !path.startsWith("/lib/")) {
				names.add(path.substring(1, path.length() - ".class".length()).replace('/', '.'));
			}
		}
		List<Class<?>> classes = new ArrayList<>();
		for (String name : names) {
			// Loaded through the host, since a fragment's classes are served by its host's class
			// loader.
			classes.add(host.loadClass(name));
		}
		return classes;
	}

	private static void exit(int code) {
		System.out.flush();
		System.err.flush();
		// should shutting down hang, end the JVM anyway
		Thread halt = new Thread(() -> {
			try {
				Thread.sleep(20_000);
			} catch (InterruptedException e) {
				// ends below
			}
			Runtime.getRuntime().halt(code);
		}, "test-runner-halt");
		// A daemon thread, so the timer itself never keeps the JVM alive; halt skips the shutdown
		// hooks that System.exit would run.
		halt.setDaemon(true);
		halt.start();
		System.exit(code);
	}
}
