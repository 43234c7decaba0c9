package com.zenriza.cross.ui;

import static org.junit.Assert.assertEquals;

import com.semarchy.xdi.designer.core.services.IRegistryService;
import com.semarchy.xdi.designer.core.services.registry.ICrossReference;
import com.semarchy.xdi.designer.core.utils.E4InjectorHelper;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.IProject;
import org.junit.Test;

/**
 * Project > Refresh Cross Registry registers one cross item per linked node of each mapping.
 */
public class RefreshCrossRegistryTest {

	private static int registered() {
		return E4InjectorHelper.getService(IRegistryService.class).getRegistry(ICrossReference.class).getAll().size();
	}

	@Test
	public void refreshRegistersEachLinkedNodeOnce() throws Exception {
		Fixture.createProject();
		// load.map links six nodes, fact.map two
		assertEquals(8, registered());
		Fixture.run(Fixture.REFRESH);
		assertEquals(8, registered());
	}

	@Test
	public void unreadableSourceLeavesTheOthersRead() throws Exception {
		IProject p = Fixture.createProject();
		// read first, before load.map, which now links the two schemas too
		Fixture.write(p.getFile("a.map"), "<not a mapping"); //$NON-NLS-1$ //$NON-NLS-2$
		p.getFile("load.map").setContents(new ByteArrayInputStream(Fixture.LOAD.replace("</md:Mapping>", //$NON-NLS-1$ //$NON-NLS-2$
				"<links source=\"sales.md#s1\" target=\"dwh.md#s1\"/></md:Mapping>").getBytes(StandardCharsets.UTF_8)), true, false, null); //$NON-NLS-1$
		Fixture.run(Fixture.REFRESH);
		assertEquals(10, registered());
	}
}
