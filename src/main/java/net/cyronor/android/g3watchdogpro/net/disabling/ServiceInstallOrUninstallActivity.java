package net.cyronor.android.g3watchdogpro.net.disabling;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import net.cyronor.android.g3watchdogpro.R;

/**
 * Offers to install or uninstall the root disabler service: shows the offer message, then runs the
 * change or closes.
 */
public final class ServiceInstallOrUninstallActivity extends Activity
{
	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.service_install_or_uninstall);
		final boolean install = getIntent().getBooleanExtra("Install", true);
		((TextView) findViewById(R.id.installMessage)).setText(getIntent().getStringExtra("Message"));
		findViewById(R.id.installOrUninstallButton).setOnClickListener(
				new InstallOrUninstallClickListener(this, install));
		findViewById(R.id.cancelInstallButton).setOnClickListener(new FinishClickListener(this));
	}
}
