/*
 * Client entry point for the mod; its initializer does nothing.
 */
package jalmero.com.client;

import net.fabricmc.api.ClientModInitializer;

public class MedicalImagesClient implements ClientModInitializer {
	@Override
	public void onInitializeClient() {
		
	}
}
