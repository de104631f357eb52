package net.cyronor.android.g3watchdogpro.migration;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

import java.util.TimeZone;

import net.cyronor.android.g3watchdogpro.R;

/**
 * Offers to import the settings and usage of 'g3watchdog free', started for a result by the main
 * activity: result 2 continues the start-up, result 1 (Market opened) ends it.
 */
public class ImportActivity extends Activity {

	/** Set by the import task while the import runs. */
	Migrator migrator;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ImportStatus status;
		try {
			new Migrator(getApplicationContext(), TimeZone.getDefault());
			status = ImportStatus.AVAILABLE;
		} catch (ImportException e) {
			status = e.getStatus();
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this).setIcon(R.drawable.app_icon)
				.setTitle(R.string.appName).setCancelable(false);
		if (status == ImportStatus.AVAILABLE) {
			builder.setView(getLayoutInflater().inflate(R.layout.import_offer, null))
					.setPositiveButton(R.string.yes, new RetryImportClickListener(this))
					.setNegativeButton(R.string.no, new ExitClickListener(this));
		} else {
			// The free edition is there but its settings can't be read: offer to update it
			builder.setView(getLayoutInflater().inflate(R.layout.import_unavailable, null))
					.setPositiveButton(R.string.yes, new MarketClickListener(this))
					.setNegativeButton(R.string.no, new CloseClickListener(this));
		}
		builder.show();
	}

	/**
	 * Runs the import in the background; its result alert finishes the activity.
	 */
	static void startImport(ImportActivity activity, TimeZone zone) {
		new ImportTask(activity, zone).execute();
	}
}
