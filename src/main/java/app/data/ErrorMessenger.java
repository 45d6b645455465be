/*
 * Shows localized error dialogs and toasts whose texts come from lookup tables filled once, at
 * construction, from ResourceManager strings. Dialog texts are keyed by localized title and then
 * by error code; toast texts are keyed by a short key such as an error name.
 */
package app.data;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.Toast;

import java.util.HashMap;

import androidx.core.content.ContextCompat;
import kz.seltevan.univer.android.R;
import kz.seltevan.univer.android.app.AppContainer;

public class ErrorMessenger {

	/**
	 * The outer key is the localized "auth_error" text as it read at construction, so callers must
	 * pass that same string as the title.
	 */
	HashMap<String, HashMap<String, String>> messages = new HashMap<>();
	HashMap<String, String[]> toastMessages = new HashMap<>();
	ResourceManager resources;
	Context context;

	public ErrorMessenger(Context host){
		context = host;
		resources = AppContainer.getInstance(context).getResourceManager();
		loadMessages();
	}

	private void loadMessages(){
		HashMap<String, String> authMessages = new HashMap<>();
		authMessages.put("1", resources.getLocalizedString("already_logged_in"));
		authMessages.put("2", resources.getLocalizedString("error_login_pass"));
		messages.put(resources.getLocalizedString("auth_error"), authMessages);

		toastMessages.put("NoConnectionError", new String[]{resources.getLocalizedString("request_error")});

	}

	public void showError(String title, String code){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(messages.get(title).get(code))
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {				}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
		// The button is fetched after show() because the dialog's buttons exist only once it is
		// shown.
		Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		if(b != null)
			b.setTextColor(ContextCompat.getColor(context, R.color.dark_blue));
	}

	public void showToast(String key){
		// An unknown key gives a null array, and because the NullPointerException is caught, no
		// toast appears.
		try {
			Toast.makeText(context, toastMessages.get(key)[0], Toast.LENGTH_SHORT).show();
		} catch (NullPointerException ignore) {		}
	}
}
