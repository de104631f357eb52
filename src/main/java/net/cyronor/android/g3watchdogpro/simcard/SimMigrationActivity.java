/*
 * Hosts a chain of dialogs that lead the user through migrating data from an old SIM's IMSI to the
 * current one. onCreate reads the plan from the launching intent and shows an intro dialog. Its OK
 * continues to SIM selection, which ends in confirmMigration, and any cancel finishes the
 * activity.
 */
package net.cyronor.android.g3watchdogpro.simcard;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.util.AppUtils;
import net.cyronor.android.g3watchdogpro.util.ThemeManager;

/**
 * Database migration from an old IMSI to the current IMSI.
 */
public class SimMigrationActivity extends SherlockFragmentActivity {
	/**
	 * Last dialog before any change is made. It is called with the IMSI pair from either the pick
	 * list or the single-candidate path, and only its Yes starts the migration task.
	 */
	final void confirmMigration(long oldImsi, long newImsi) {
		new AlertDialog.Builder(this)
			.setIcon(R.drawable.warning)
			.setTitle(R.string.dbSimMigrateTitle)
			.setMessage(AppUtils.formatHtml(this, R.string.dbSimMigrateConfirm, oldImsi, newImsi))
			.setPositiveButton(R.string.yes, new ConfirmMigrationListener(this, oldImsi, newImsi))
			.setNegativeButton(R.string.cancel, cancelListener)
			.create()
			.show();
	}

	/**
	 * One instance is shared by every dialog's cancel button and by the result alert.
	 */
	DialogInterface.OnClickListener cancelListener = new CancelListener(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeManager.applyTheme(this);
		
		// The launching intent must carry a serializable SimMigrationPlan under "migrationInfo" with
		// a positive IMSI and at least one candidate SIM. Later steps index otherSims[0] without
		// checking.
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		assert extras != null;
		SimMigrator.SimMigrationPlan info = (SimMigrator.SimMigrationPlan)extras.getSerializable("migrationInfo");
		assert info != null;
		assert info.imsi > 0;
		assert info.otherSims.length > 0;

		new AlertDialog.Builder(this)
		.setIcon(R.drawable.app_icon)
		.setTitle(R.string.dbSimMigrateTitle)
		.setMessage(AppUtils.formatHtml(this, R.string.dbSimMigrateDesc))
		.setPositiveButton(R.string.ok, new MigrationConfirmListener(this, info))
		.setNegativeButton(R.string.cancel, cancelListener)
		.create()
		.show();
	}
}
