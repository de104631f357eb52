/*
 * Galaxy S3 entry that only lists its models; all behaviour comes from the generic Samsung base,
 * and subclasses supply their own models through the protected constructor.
 */
package net.cyronor.android.g3watchdogpro.devices;

/**
 * Samsung Galaxy S3 generic specific device.
 *
 */
public class SamsungGalaxyS3Device extends SamsungGalaxyGenericDevice {
	public SamsungGalaxyS3Device() {
		super(new String[]{ "SAMSUNG-SGH-I747", "SGH-I747*", "SGH-T999V", "GT-I9305" },
			"Samsung Galaxy S3");
	}

	protected SamsungGalaxyS3Device(final String[] models, final String name) {
		super(models, name);
	}
}
