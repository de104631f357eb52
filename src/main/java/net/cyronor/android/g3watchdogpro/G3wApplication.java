package net.cyronor.android.g3watchdogpro;

import android.app.Application;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

/**
 * The application: starts ACRA, whose custom data the settings, the engine and the widgets record.
 * No crash report is sent anywhere (no form key, no form URI).
 */
@ReportsCrashes(formKey = "")
public class G3wApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		ACRA.init(this);
	}
}
