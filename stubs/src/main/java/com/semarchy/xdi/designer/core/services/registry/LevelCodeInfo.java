/*
 * Stand-in for the host application's level code registry item (the image of a metadata level).
 * No source of the stand-in contributes level codes, so that registry stays empty.
 */
package com.semarchy.xdi.designer.core.services.registry;

import com.semarchy.xdi.designer.core.services.IRegistryService;

import org.eclipse.emf.common.util.URI;

public class LevelCodeInfo {

	public static class LevelCodeMatcher implements IRegistryService.IMatcher<LevelCodeInfo> {
		private final String code;

		public LevelCodeMatcher(String code) {
			this.code = code;
		}

		@Override
		public boolean matches(LevelCodeInfo item) {
			return code.equals(item.code);
		}
	}

	private final String code;
	private final URI imageURI;

	public LevelCodeInfo(String code, URI imageURI) {
		this.code = code;
		this.imageURI = imageURI;
	}

	public URI getImageURI() {
		return imageURI;
	}
}
