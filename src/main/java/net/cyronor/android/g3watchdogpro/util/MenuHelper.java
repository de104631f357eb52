/*
 * Runs a protected menu action either at once or after a password dialog. runWithCallback reads
 * the settings and the shared PasswordChecker singleton. A correct entry stamps the checker's
 * time, so later calls skip the dialog until that time is reset to 0.
 */
package net.cyronor.android.g3watchdogpro.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import net.cyronor.android.g3watchdogpro.R;
import net.cyronor.android.g3watchdogpro.settings.SettingsManager;

/**
 * Runs the menu actions that the settings password protects: at once when no password is set or
 * it was already given (see {@link PasswordChecker}), else once the user has typed it.
 */
public final class MenuHelper {

	/** A protected menu action. */
	public interface MenuCallback {
		void onSelected();
	}

	private final SettingsManager settings;
	private final PasswordChecker passwordChecker;

	private MenuHelper(Activity activity) {
		settings = SettingsManager.getInstance(activity);
		passwordChecker = PasswordChecker.getInstance(activity);
	}

	public static MenuHelper create(Activity activity) {
		return new MenuHelper(activity);
	}

	public final void runWithCallback(final Activity activity, final MenuCallback callback) {
		// Any nonzero checkedTime counts as a past check and its age is never looked at, so only a
		// reset to 0 brings the dialog back.
		if (settings.hasNoPassword() || passwordChecker.checkedTime != 0L) {
			callback.onSelected();
			return;
		}
		final EditText passwordInput = new EditText(activity);
		passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		new AlertDialog.Builder(activity)
			.setIcon(R.drawable.app_icon)
			.setTitle(R.string.passwordTitle)
			.setView(passwordInput)
			.setNegativeButton(R.string.cancel, null)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String password = passwordInput.getText().toString();
					// The typed text goes through settings.encryptPassword and must equal the
					// value from settings.getPassword(); an empty entry is compared the same way.
					if (settings.encryptPassword(password).equals(settings.getPassword())) {
						passwordChecker.checkedTime = System.currentTimeMillis();
						callback.onSelected();
					} else {
						// On a wrong password the dialog closes with a toast and the callback does
						// not run; Cancel also just closes it.
						Toast.makeText(activity, R.string.passwordWrong, Toast.LENGTH_SHORT).show();
					}
				}
			})
			.create().show();
	}
}
