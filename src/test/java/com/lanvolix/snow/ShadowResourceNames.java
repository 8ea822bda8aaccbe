package com.lanvolix.snow;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Host fix, registered in robolectric.properties: Android's getIdentifier also takes a name written
 * as a reference ("@drawable/x"), which Robolectric's resource table does not, so the '@' goes first.
 */
@Implements(Resources.class)
public class ShadowResourceNames extends ShadowResources {

	/**
	 * The Resources instance this shadow stands for.
	 */
	@RealObject
	private Resources resources;

	@Implementation
	protected int getIdentifier(String name, String defType, String defPackage) {
		// @Direct calls the real method, so only the leading '@' changes; e.g. "@drawable/x"
		// becomes "drawable/x".
		return reflector(ResourcesReflector.class, resources).getIdentifier(
				name.startsWith("@") ? name.substring(1) : name, defType, defPackage);
	}

	@ForType(Resources.class)
	interface ResourcesReflector {
		@Direct
		int getIdentifier(String name, String defType, String defPackage);
	}
}
