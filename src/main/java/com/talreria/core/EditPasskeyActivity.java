/*
 * Lets the user create, replace or delete a passkey, with the existing one passed in as a
 * serialized extra under PASSKEY_PARAM. onCreate wires the back and cancel buttons and, only when
 * a configuration is loaded, calls initUI to style the screen and prefill the key. Saving removes
 * any passed-in passkey and then stores a new Passkey through PasskeysManager, so an edit replaces
 * the old entry. The delete menu item confirms in a dialog before removing and closing.
 */
package com.talreria.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.Passkey;
import com.talreria.core.resources.PasskeysManager;

public class EditPasskeyActivity extends BaseAppActivity implements View.OnClickListener {

	/**
	 * Intent extra key for the passkey being edited; when it is absent, the screen creates a new
	 * passkey.
	 */
	public static final String PASSKEY_PARAM = "passkey";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_passkey_view);

		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);

		// Without a configuration the field is not prefilled and the default styling stays.
		ApplicationConfiguration config = getApplicationConfiguration();
		if (config != null) {
			initUI(config);
		}
	}

	public void onClick(View v) {

		if (v.getId() == R.id.back) {
			String passkey = ((EditText) findViewById(R.id.KeyText)).getText().toString().trim();

			// Trimming makes a key of only spaces count as empty.
			if (passkey.length() > 0) {
				PasskeysManager pm = PasskeysManager.getInstance(this);
				Passkey oldPasskey = (Passkey) getIntent().getSerializableExtra(PASSKEY_PARAM);
				// Here the presence of the extra alone decides whether there is an old entry to
				// remove before the new one is saved.
				if (oldPasskey != null) {
					pm.removePasskey(oldPasskey);
				}

				Passkey newPasskey = new Passkey();
				newPasskey.setKey(passkey);
				pm.savePasskey(newPasskey);

				// The message is formatted with the configured passkey label and the saved key.
				Toast.makeText(
						this,
						getString(R.string.passkeySaved, getBaseAppActivityHelper().getPasskeyLabel(), newPasskey.getKey()),
						Toast.LENGTH_LONG).show();
				finish();
			} else {
				// The label is lowercased before it is put into the message.
				Toast.makeText(this,
						getString(R.string.passkeyEmpty, getBaseAppActivityHelper().getPasskeyLabel().toLowerCase()),
						Toast.LENGTH_LONG).show();
			}
		}  else if (v.getId() == R.id.cancel) {
			finish();
		}

	}

	/**
	 * Every step runs in one try block, so an exception skips the rest; for example, a missing
	 * "Passkeys" briefcase entry leaves the field empty and the prompt text unset.
	 */
	public void initUI(ApplicationConfiguration aConf) {
		try {

			((RelativeLayout) findViewById(R.id.headerContainer)).setBackgroundDrawable(getNavigationBarDrawable(aConf));

			((RelativeLayout) findViewById(R.id.actionsContainer))
					.setBackgroundDrawable(getBottomNavigationBarDrawable(aConf));
			findViewById(R.id.container).setBackgroundColor(Utils.getColorValue(aConf.getBackgroundColor()));

			((TextView) findViewById(R.id.enterPasskeyText)).setTextColor(Utils.getColorValue(aConf.getNavBarTint()));

			((Button) findViewById(R.id.back)).setBackgroundDrawable(getNavigationButtonsDrawable(aConf));
			((Button) findViewById(R.id.cancel)).setBackgroundDrawable(getNavigationButtonsDrawable(aConf));

			((TextView) findViewById(R.id.toolsTitle)).setText(aConf.getBriefcaseItems().get(
					"Passkeys").getTitle());

			Passkey existingPasskey = (Passkey) getIntent().getSerializableExtra(EditPasskeyActivity.PASSKEY_PARAM);
			// The extra is null when a new passkey is being created, and the field then stays
			// blank.
			if (existingPasskey != null) {
				((EditText) findViewById(R.id.KeyText)).setText(existingPasskey.getKey());
			}

			((TextView) findViewById(R.id.enterPasskeyText)).setText(getString(R.string.enterPasskey, aConf.getPasskeyLabelText()));

		} catch (Exception e) {
			Log.e("bug", "init activity", e);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.edit_tool, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item returns true, but only the delete item has an effect.
		if (item.getItemId() == R.id.delete_menu) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.removePasskeyMessage, getBaseAppActivityHelper().getPasskeyLabel()
					.toLowerCase())).setCancelable(false)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Passkey oldPasskey = (Passkey) getIntent().getSerializableExtra(
									EditPasskeyActivity.PASSKEY_PARAM);
							PasskeysManager pm = PasskeysManager.getInstance(EditPasskeyActivity.this);
							// With no passed-in passkey nothing is removed, but the activity still
							// closes.
							if (oldPasskey != null) {
								pm.removePasskey(oldPasskey);
							}
							finish();
						}
					}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Declining only closes the dialog.
							dialog.cancel();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		}
		return true;
	}

}
