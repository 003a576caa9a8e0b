/*
 * Connects to the cash register through the driver held by CustomApplication, shows its firmware
 * version and license state, and installs a license or opens UpdaterActivity. Each device job is
 * an AsyncTask inner class. It shows a progress fragment under one shared tag in onPreExecute,
 * opens the driver in doInBackground (retrying once at 4800 baud) and closes it in finally. In
 * onPostExecute it finds the fragment again by that tag, then dismisses it or leaves it behind a
 * result dialog. ReadInfoTask runs on creation and after the settings and updater screens return;
 * with a true flag it chains LicenseSearchTask, which opens UpdaterActivity. The license source
 * dialog either writes a license now through a write task or hands the file path or text to
 * UpdaterActivity as an extra.
 */
package ru.obvonex.fwupdater25.ui;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.a.a.a.a.a_2;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.FileInputStream;

import ru.obvonex.drivers10.fptr.IFptr;
import ru.obvonex.drivers10.fptr.settings.SettingsActivity;
import ru.obvonex.fwupdater25.CustomApplication;
import ru.obvonex.fwupdater25.DeviceLicenseParser;
import ru.obvonex.fwupdater25.FirmwareException;
import ru.obvonex.fwupdater25.ProgressDialogFragment;
import ru.obvonex.fwupdater25.R;

public class MainActivity extends AppCompatActivity {

	/**
	 * Seeds the ReadInfoTask started in onCreate; it is read from the "run-update" extra there and
	 * cleared when UpdaterActivity returns. The default true is overwritten whenever getIntent()
	 * is non-null.
	 */
	private boolean runUpdate = true;

	/**
	 * Writes a license found in a user-chosen file: it needs the shift closed, looks up the text
	 * for the device's key in that file, and writes it with the same two parameters
	 * LicenseStringWriteTask uses. The path comes through the constructor, not through the execute
	 * arguments.
	 */
	class LicenseFileWriteTask extends AsyncTask<String, Integer, Boolean> {
		private String errorMessage = "";
		private String filePath = "";

		public LicenseFileWriteTask(String filePath) {
			this.filePath = filePath;
		}

		private void dismissDialog(ProgressDialogFragment progressDialog, DialogInterface dialogInterface) {
			progressDialog.dismissAllowingStateLoss();
		}

		/**
		 * After a successful write, rereads the device so the status label reflects the new
		 * license; passing false keeps that reread from chaining into LicenseSearchTask.
		 */
		private void onOkClicked(ProgressDialogFragment progressDialog, DialogInterface dialogInterface, int i) {
			progressDialog.dismissAllowingStateLoss();
			new ReadInfoTask(false).execute();
		}

		private void onCancelClicked(ProgressDialogFragment progressDialog, DialogInterface dialogInterface, int i) {
			progressDialog.dismissAllowingStateLoss();
		}

		/**
		 * The tag matches getProgressFragment, which is how onPostExecute and the dialog buttons
		 * reach this fragment later.
		 */
		private void showProgressDialog() {
			Bundle progressBundle = new Bundle();
			progressBundle.putString("title", "");
			progressBundle.putString("message", "Подождите. Идет поиск лицензии...");
			progressBundle.putBoolean("cancelable", false);
			progressBundle.putBoolean("indeterminate", true);
			DialogFragment progressFragment = ProgressDialogFragment.newInstance();
			progressFragment.setArguments(progressBundle);
			progressFragment.show(getSupportFragmentManager(), "TAG_PROGRESS_FRAGMENT");
		}

		/**
		 * Reopens the source chooser with false, so the next choice is written straight to the
		 * device again instead of opening UpdaterActivity.
		 */
		private void onManualEntryClicked(ProgressDialogFragment progressDialog, DialogInterface dialogInterface, int i) {
			progressDialog.dismissAllowingStateLoss();
			showLicenseSourceDialog(false);
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog();
		}

		@Override
		protected Boolean doInBackground(String... strings) {
			boolean result = false;
			try {
				// A negative open result triggers one retry at 4800 baud through
				// applySingleSettings; only when the second open also fails does checkError turn
				// the driver's error code into a FirmwareException, which the catch below reports.
				if (getDriver().open() < 0) {
					getDriver().setSingleSetting("BaudRate", "4800");
					getDriver().applySingleSettings();
					if (getDriver().open() < 0)
						checkError();
				}

				// Parameter 65587 selects what queryData reads; after this query a nonzero int at
				// 65592 aborts with the open-shift message, and the string at 65559 is the key
				// passed to the parser.
				getDriver().setParam(65587, 0L);
				if (getDriver().queryData() < 0)
					checkError();

				if (getDriver().getParamInt(65592) != 0)
					throw new Exception("Смена открыта. Закройте смену для продолжения работы.");

				// A missing file makes FileInputStream throw, which lands in the catch and its
				// message is shown. A null result means the file held no entry for this key.
				String licenseString = DeviceLicenseParser.getLicenseText(getDriver().getParamString(65559),
						new FileInputStream(filePath));
				if (licenseString == null)
					throw new Exception("Ключ защиты не установлен. Сгенерировать ключ можно в Личном кабинете Example Portal по адресу https://portal.example/");


				// Same parameter pair and writeLicense call as LicenseStringWriteTask; 65612
				// carries the license text.
				getDriver().setParam(65610, 10L);
				getDriver().setParam(65612, licenseString);

				if (getDriver().writeLicense() < 0)
					checkError();

				result = true;

			} catch (Exception e) {
				e.printStackTrace();
				errorMessage = e.getMessage();
			} finally {
				// Runs on success and after every caught failure, so the driver is closed before
				// onPostExecute; each task opens it anew.
				getDriver().close();
			}
			return result;
		}

		IFptr getDriver() {
			return ((CustomApplication) getApplication()).getDriver();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// If no progress fragment is found under the shared tag, no result dialog is shown at
			// all.
			ProgressDialogFragment progressDialog = getProgressFragment();
			if (progressDialog == null)
				return;

			if (!result) {
				// Linkify turns URLs in the message into spans; the movement method set after
				// show() makes them tappable, and the lookup waits until show() because the
				// dialog's message view exists only then.
				SpannableString message = new SpannableString(errorMessage);
				Linkify.addLinks(message, Linkify.WEB_URLS);
				AlertDialog errorDlg = new AlertDialog.Builder(MainActivity.this)
						.setTitle("Ошибка проверки лицензии")
						.setMessage(message)
						.setCancelable(false)
						.setPositiveButton("Ввести вручную", (dialogInterface, i) -> onManualEntryClicked(progressDialog, dialogInterface, i))
						.setNegativeButton("Отмена",
								(dialogInterface, i) -> onCancelClicked(progressDialog, dialogInterface, i))
						.create();
				errorDlg.show();

				if (errorDlg.findViewById(android.R.id.message) != null)
					((TextView)errorDlg.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());

			}
			else {
				// On success the progress fragment stays open behind this dialog and is dismissed
				// only by OK or by cancelling it.
				AlertDialog dlg = new AlertDialog.Builder(MainActivity.this)
						.setTitle("")
						.setMessage("Код защиты установлен")
						.setCancelable(true)
						.setPositiveButton("ОК", (dialogInterface, i) -> onOkClicked(progressDialog, dialogInterface, i))
						.setOnCancelListener(dialogInterface -> dismissDialog(progressDialog, dialogInterface))
						.create();
				dlg.show();
			}
		}

		/**
		 * Throws only for a nonzero driver error code; a negative return with code zero lets the
		 * following steps continue.
		 */
		void checkError() throws FirmwareException {
			int errorCode = getDriver().errorCode();
			if (errorCode != 0)
				throw new FirmwareException(errorCode, getDriver().errorDescription());
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			ProgressDialogFragment progressDialog = getProgressFragment();
			if (progressDialog == null)
				return;
			progressDialog.setProgress(values[0]);
		}
	}

	/**
	 * Writes license text typed by the user, passed as the first execute argument. Unlike the file
	 * task it skips the query and the open-shift check and sends the text as entered.
	 */
	class LicenseStringWriteTask extends AsyncTask<String, Integer, Boolean> {
		private String errorMessage = "";

		private void dismissDialog(ProgressDialogFragment progressDialog, DialogInterface dialogInterface) {
			progressDialog.dismissAllowingStateLoss();
		}

		private void onOkClicked(ProgressDialogFragment progressDialog, DialogInterface dialogInterface, int i) {
			progressDialog.dismissAllowingStateLoss();
			new ReadInfoTask(false).execute();
		}

		private void onCancelClicked(ProgressDialogFragment progressDialog, DialogInterface dialogInterface, int i) {
			progressDialog.dismissAllowingStateLoss();
		}

		private void showProgressDialog() {
			Bundle progressBundle = new Bundle();
			progressBundle.putString("title", "");
			progressBundle.putString("message", "Подождите. Идет ввод лицензии...");
			progressBundle.putBoolean("cancelable", false);
			progressBundle.putBoolean("indeterminate", true);
			DialogFragment progressFragment = ProgressDialogFragment.newInstance();
			progressFragment.setArguments(progressBundle);
			progressFragment.show(getSupportFragmentManager(), "TAG_PROGRESS_FRAGMENT");
		}

		private void onManualEntryClicked(ProgressDialogFragment progressDialog, DialogInterface dialogInterface, int i) {
			progressDialog.dismissAllowingStateLoss();
			showLicenseSourceDialog(false);
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog();
		}

		@Override
		protected Boolean doInBackground(String... strings) {
			boolean result = false;
			try {
				if (getDriver().open() < 0) {
					getDriver().setSingleSetting("BaudRate", "4800");
					getDriver().applySingleSettings();
					if (getDriver().open() < 0)
						checkError();
				}

				getDriver().setParam(65610, 10L);
				// strings[0] is the text typed in showLicenseSourceDialog; calling execute with no
				// argument would throw here and be reported through the error dialog.
				getDriver().setParam(65612, strings[0]);

				if (getDriver().writeLicense() < 0)
					checkError();

				result = true;

			} catch (Exception e) {
				e.printStackTrace();
				errorMessage = e.getMessage();
			} finally {
				getDriver().close();
			}
			return result;
		}

		IFptr getDriver() {
			return ((CustomApplication) getApplication()).getDriver();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			ProgressDialogFragment progressDialog = getProgressFragment();
			if (progressDialog == null)
				return;

			if (!result) {
				SpannableString message = new SpannableString(errorMessage);
				Linkify.addLinks(message, Linkify.WEB_URLS);
				AlertDialog errorDlg = new AlertDialog.Builder(MainActivity.this)
						.setTitle("Ошибка проверки лицензии")
						.setMessage(message)
						.setCancelable(false)
						.setPositiveButton("Ввести вручную", (dialogInterface, i) -> onManualEntryClicked(progressDialog, dialogInterface, i))
						.setNegativeButton("Отмена",
								(dialogInterface, i) -> onCancelClicked(progressDialog, dialogInterface, i))
						.create();
				errorDlg.show();

				if (errorDlg.findViewById(android.R.id.message) != null)
					((TextView)errorDlg.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());

			}
			else {
				AlertDialog dlg = new AlertDialog.Builder(MainActivity.this)
						.setTitle("")
						.setMessage("Код защиты установлен")
						.setCancelable(true)
						.setPositiveButton("ОК", (dialogInterface, i) -> onOkClicked(progressDialog, dialogInterface, i))
						.setOnCancelListener(dialogInterface -> dismissDialog(progressDialog, dialogInterface))
						.create();
				dlg.show();
			}
		}

		void checkError() throws FirmwareException {
			int errorCode = getDriver().errorCode();
			if (errorCode != 0)
				throw new FirmwareException(errorCode, getDriver().errorDescription());
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			ProgressDialogFragment progressDialog = getProgressFragment();
			if (progressDialog == null)
				return;
			progressDialog.setProgress(values[0]);
		}
	}

	/**
	 * Checks whether the bundled license list holds an entry for the connected device and, if so,
	 * opens UpdaterActivity; it writes nothing to the device. Started by the update button and by
	 * ReadInfoTask when its flag is set.
	 */
	class LicenseSearchTask extends AsyncTask<String, Integer, Boolean> {
		private String errorMessage = "";

		private void dismissDialog(ProgressDialogFragment progressDialog, DialogInterface dialogInterface, int i) {
			progressDialog.dismissAllowingStateLoss();
		}

		private void onManualEntryClicked(ProgressDialogFragment progressDialog, DialogInterface dialogInterface, int i) {
			progressDialog.dismissAllowingStateLoss();
			showLicenseSourceDialog(true);
		}

		private void showProgressDialog() {
			Bundle progressBundle = new Bundle();
			progressBundle.putString("title", "");
			progressBundle.putString("message", "Подождите. Идет поиск лицензии...");
			progressBundle.putBoolean("cancelable", false);
			progressBundle.putBoolean("indeterminate", true);
			DialogFragment progressFragment = ProgressDialogFragment.newInstance();
			progressFragment.setArguments(progressBundle);
			progressFragment.show(getSupportFragmentManager(), "TAG_PROGRESS_FRAGMENT");
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog();
		}

		@Override
		protected Boolean doInBackground(String... strings) {
			boolean result = false;
			try {
				if (getDriver().open() < 0) {
					getDriver().setSingleSetting("BaudRate", "4800");
					getDriver().applySingleSettings();
					if (getDriver().open() < 0)
						checkError();
				}

				getDriver().setParam(65587, 0L);
				if (getDriver().queryData() < 0)
					checkError();

				if (getDriver().getParamInt(65592) != 0)
					throw new Exception("Смена открыта. Закройте смену для продолжения работы.");

				// The key read after the query is matched against the raw licenses resource
				// packaged with the app, not a user file.
				String serialNumber = getDriver().getParamString(65559);
				String licenseString = DeviceLicenseParser.getLicenseText(serialNumber,
						getResources().openRawResource(R.raw.licenses));
				if (licenseString == null) {
					throw new Exception("Ключ защиты не установлен. Сгенерировать ключ можно в Личном кабинете Example Portal по адресу https://portal.example/");
				}

				result = true;

			} catch (Exception e) {
				e.printStackTrace();
				errorMessage = e.getMessage();
			} finally {
				getDriver().close();
			}
			return result;
		}

		IFptr getDriver() {
			return ((CustomApplication) getApplication()).getDriver();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			ProgressDialogFragment progressDialog = getProgressFragment();
			if (progressDialog == null)
				return;

			// On failure, manual entry reopens the chooser with true, so the chosen license goes
			// to UpdaterActivity as an extra rather than being written here.
			if (!result) {
				SpannableString message = new SpannableString(errorMessage);
				Linkify.addLinks(message, Linkify.WEB_URLS);
				AlertDialog errorDlg = new AlertDialog.Builder(MainActivity.this)
						.setTitle("Ошибка проверки лицензии")
						.setMessage(message)
						.setCancelable(false)
						.setPositiveButton("Ввести вручную", (dialogInterface, i) -> onManualEntryClicked(progressDialog, dialogInterface, i))
						.setNegativeButton("Отмена",
								(dialogInterface, i) -> dismissDialog(progressDialog, dialogInterface, i))
						.create();
				errorDlg.show();

				if (errorDlg.findViewById(android.R.id.message) != null)
					((TextView)errorDlg.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
			}
			else {
				// Request code 4 routes the return through onActivityResult, which clears
				// runUpdate and rereads the device.
				progressDialog.dismissAllowingStateLoss();
				Intent intent = new Intent(MainActivity.this, UpdaterActivity.class);
				startActivityForResult(intent, 4);
			}
		}

		void checkError() throws FirmwareException {
			int errorCode = getDriver().errorCode();
			if (errorCode != 0)
				throw new FirmwareException(errorCode, getDriver().errorDescription());
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			ProgressDialogFragment progressDialog = getProgressFragment();
			if (progressDialog == null)
				return;
			progressDialog.setProgress(values[0]);
		}
	}

	/**
	 * Reads the firmware version and license status for display. It starts the license search
	 * afterwards when it is created with updateAfterRead true.
	 */
	class ReadInfoTask extends AsyncTask<String, Integer, Boolean> {
		private String errorMessage = "";
		/**
		 * Built in doInBackground and shown by updateInfoViews, which runs only after a successful
		 * read.
		 */
		private String firmwareVersion = "";
		private boolean licenseInstalled = false;

		private boolean autoUpdate = false;
		
		public ReadInfoTask(boolean updateAfterRead) {
			this.autoUpdate = updateAfterRead;
		}

		private void dismissDialog(ProgressDialogFragment progressDialog, DialogInterface dialogInterface, int i) {
			progressDialog.dismissAllowingStateLoss();
		}

		private void showProgressDialog() {
			Bundle progressBundle = new Bundle();
			progressBundle.putString("title", "");
			progressBundle.putString("message", "Подождите. Идет подключение к ККТ...");
			progressBundle.putBoolean("cancelable", false);
			progressBundle.putBoolean("indeterminate", true);
			DialogFragment progressFragment = ProgressDialogFragment.newInstance();
			progressFragment.setArguments(progressBundle);
			progressFragment.show(getSupportFragmentManager(), "TAG_PROGRESS_FRAGMENT");
		}

		/**
		 * Fills both labels from the fields doInBackground set, each through a format string
		 * resource.
		 */
		private void updateInfoViews() {
			((TextView)findViewById(R.id.text_firmware)).setText(getString(R.string.text_firmware_version, firmwareVersion));
			((TextView)findViewById(R.id.text_license_10)).setText(getString(R.string.text_license10_status, licenseInstalled ? "установлен" : "не установлен"));
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog();
		}

		@Override
		protected Boolean doInBackground(String... strings) {
			// Starts true and turns false only in the catch, the opposite default from the write
			// tasks.
			boolean result = true;
			try {
				if (getDriver().open() < 0) {
					getDriver().setSingleSetting("BaudRate", "4800");
					getDriver().applySingleSettings();
					if (getDriver().open() < 0)
							checkError();
				}

				// First query runs with 65587 set to 2 and 65609 set to 1; its results supply the
				// two strings joined below.
				getDriver().setParam(65587, 2L);
				getDriver().setParam(65609, 1L);
				if (getDriver().queryData() < 0)
					checkError();

				// Joins the first string with the third dot-separated part of the second, e.g.
				// "5.8" and "3.0.8273" give "5.8-8273"; a second string with fewer than three
				// parts throws out of bounds and is reported as a connection error.
				firmwareVersion = String.format("%s-%s",
						getDriver().getParamString(65737),
						getDriver().getParamString(65604).split("\\.")[2]
				);

				// The second query reuses the open driver with 65587 set to 4 and 65610 set to 10,
				// the same 10 the write tasks pass; the boolean at 65611 becomes licenseInstalled.
				getDriver().setParam(65587, 4L);
				getDriver().setParam(65610, 10L);
				if (getDriver().queryData() < 0)
					checkError();

				licenseInstalled = getDriver().getParamBool(65611);

			} catch (Exception e) {
				e.printStackTrace();
				result = false;
				errorMessage = e.getMessage();
			} finally {
				getDriver().close();
			}
			return result;
		}

		IFptr getDriver() {
			return ((CustomApplication) getApplication()).getDriver();
		}

		@Override
		protected void onPostExecute(Boolean isReady) {
			ProgressDialogFragment progressDialog = getProgressFragment();
			if (progressDialog == null)
				return;

			// Both exits of this dialog, button and cancel, dismiss the progress fragment; the
			// message gets a movement method but no Linkify pass.
			if (!isReady) {
				AlertDialog errorDlg = new AlertDialog.Builder(MainActivity.this)
						.setTitle("Ошибка подключения к ККТ")
						.setMessage(errorMessage)
						.setPositiveButton("Понятно",
								(dialogInterface, i) -> dismissDialog(progressDialog, dialogInterface, i))
						.setOnCancelListener(dialogInterface -> dismissDialog(progressDialog, dialogInterface, 0))
						.create();
				errorDlg.show();

				if (errorDlg.findViewById(android.R.id.message) != null)
					((TextView)errorDlg.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
			}
			else {
				// Progress is dismissed before the views change; a license search started next
				// shows its own fragment under the same tag.
				progressDialog.dismissAllowingStateLoss();
				runOnUiThread(this::updateInfoViews);

				// Only autoUpdate triggers the license search; only onCreate passes runUpdate, which is
				// true when the activity was started with the "run-update" extra.
				if (autoUpdate)
					new LicenseSearchTask().execute();
			}
		}

		void checkError() throws FirmwareException {
			int errorCode = getDriver().errorCode();
			if (errorCode != 0)
				throw new FirmwareException(errorCode, getDriver().errorDescription());
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			ProgressDialogFragment progressDialog = getProgressFragment();
			if (progressDialog == null)
				return;
			progressDialog.setProgress(values[0]);
		}
	}

	/**
	 * Maps the driver's Port setting to a description: "3" Bluetooth with MAC, "2" TCP/IP with
	 * address and port, "0" serial with file and baud; any other value leaves the label empty.
	 */
	private void showConnectionSettings() {
		String connectionString = "";
		String port = ((CustomApplication)getApplication()).getDriver().getSingleSetting("Port");
		if (port.equals("3")) {
			connectionString = String.format("Канал связи - Bluetooth\nMAC - %s",
					((CustomApplication)getApplication()).getDriver().getSingleSetting("MACAddress"));
		} else if (port.equals("2")) {
			connectionString = String.format("Канал связи - TCP/IP\nIP - %s:%s",
					((CustomApplication)getApplication()).getDriver().getSingleSetting("IPAddress"),
					((CustomApplication)getApplication()).getDriver().getSingleSetting("IPPort"));
		} else if (port.equals("0")) {
			connectionString = String.format("Канал связи - RS232 / UART\nПорт - %s\nСкорость - %s бод",
					((CustomApplication)getApplication()).getDriver().getSingleSetting("ComFile"),
					((CustomApplication)getApplication()).getDriver().getSingleSetting("BaudRate"));
		}
		((TextView)findViewById(R.id.text_settings)).setText(connectionString);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshed on each resume so the label matches the driver's current settings whenever the
		// screen returns.
		showConnectionSettings();
	}

	private void onEnterLicenseClicked(View v) {
		showLicenseSourceDialog(false);
	}
	
	/**
	 * Spans the first occurrence of each word in the current text, pairing linkWords[i] with
	 * clickableSpans[i]; a word absent from the text gives index -1 and makes setSpan throw, so
	 * each word must appear. The transparent highlight hides the tap highlight.
	 */
	private void setClickableSpans(TextView textView, String[] linkWords, ClickableSpan[] clickableSpans) {
		SpannableString ss = new SpannableString(textView.getText());
		for (int i = 0; i < linkWords.length; i++) {
			ClickableSpan cl = clickableSpans[i];
			String word = linkWords[i];
			int startIndex = textView.getText().toString().indexOf(word);
			ss.setSpan(cl, startIndex, startIndex + word.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		textView.setHighlightColor(Color.TRANSPARENT);
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		textView.setText(ss, TextView.BufferType.SPANNABLE);
	}

	/**
	 * autoUpdate decides where the chosen license goes: true hands it to UpdaterActivity as an
	 * extra with request code 4, false writes it now with a write task. True is passed only from
	 * LicenseSearchTask's failure dialog.
	 */
	private void showLicenseSourceDialog(boolean autoUpdate) {
		new MaterialDialog.Builder(this)
			.title("Способ ввода лицензии")
			.items(R.array.license_set_type)
			.itemsCallbackSingleChoice(-1, (dialog, view, i, text) -> {
				// Index 0 takes the file route and 1 the typed code; other indices do nothing, and
				// returning true accepts the selection.
				if (i == 0) {
					// pick a license XML file from external storage
					new a_2()
							.a(MainActivity.this)
							.a(false, false, "xml")
							.a(Environment.getExternalStorageDirectory().getAbsolutePath())
							.a((filePath, file) -> {
								// The callback receives the chosen path; the true branch sends it
								// as EXTRA_CUSTOM_LICENSE_FILE, the false branch runs
								// LicenseFileWriteTask on it.
								if (autoUpdate) {
									Intent intent = new Intent(MainActivity.this, UpdaterActivity.class);
									intent.putExtra("EXTRA_CUSTOM_LICENSE_FILE", filePath);
									startActivityForResult(intent, 4);
								} else {
									new LicenseFileWriteTask(filePath).execute();
								}
							} )
							.a()
							.b();
				}else if (i == 1) {
					// enter the license code manually
					new MaterialDialog.Builder(this)
							.inputRangeRes(16, 16, R.color.colorError)
							.inputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL)
							.input(null, null, (inputDialog, input) -> {
								// The input dialog uses a number input type with a 16 to 16 length
								// range; the text is passed on unchanged, as
								// EXTRA_CUSTOM_LICENSE_TEXT or as LicenseStringWriteTask's
								// argument.
								if (autoUpdate) {
									Intent intent = new Intent(getApplicationContext(), UpdaterActivity.class);
									intent.putExtra("EXTRA_CUSTOM_LICENSE_TEXT", input.toString());
									startActivityForResult(intent, 4);
								} else {
									new LicenseStringWriteTask().execute(input.toString());
								}
							})
							.positiveText("Записать в ККТ")
							.build()
							.show();
				}
				return true;
			})
			.show();
	}

	/**
	 * Every task shows its progress fragment under this tag, so this returns the one currently
	 * attached, or null when there is none.
	 */
	private ProgressDialogFragment getProgressFragment() {
		return (ProgressDialogFragment) getSupportFragmentManager().findFragmentByTag("TAG_PROGRESS_FRAGMENT");
	}

	/**
	 * Runs the license search without reading device info first; a bundled license then opens
	 * UpdaterActivity.
	 */
	private void onUpdateClicked(View v) {
		new LicenseSearchTask().execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is the settings screen and 4 the updater; other codes are ignored. The
		// permission request uses 3 separately.
		switch (requestCode) {
			case 1: {
				if (data != null && data.getExtras() != null) {
					// Settings come back under DEVICE_SETTINGS, the key used to send them in
					// onOptionsItemSelected; a return without data skips saving but still
					// refreshes the label and rereads the device.
					String settings = data.getExtras().getString("DEVICE_SETTINGS");
					((CustomApplication) getApplication()).saveSettings(settings);
				}
				showConnectionSettings();
				new ReadInfoTask(false).execute();
				break;
			}

			case 4: {
				// Cleared on return from UpdaterActivity; the reread below passes false, so it does not
				// start LicenseSearchTask again and reopen the updater in a loop.
				runUpdate = false;
				new ReadInfoTask(false).execute();
				break;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// The request is made only when both permissions are missing; its result arrives in
		// onRequestPermissionsResult with code 3.
		if (Build.VERSION.SDK_INT >= 23 &&
				ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
				ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{
					Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 3);
		}

		// Opens the chooser in write-now mode; setClickableSpans needs the phrase below to appear
		// in the title's text.
		ClickableSpan enterLicenseSpan = new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				showLicenseSourceDialog(false);
			}
		};
		setClickableSpans(findViewById(R.id.title_enter_license),
				new String[]{"Установить код защиты"},
				new ClickableSpan[]{enterLicenseSpan});

		findViewById(R.id.btn_update).setOnClickListener(this::onUpdateClicked);
		findViewById(R.id.btn_enter_license).setOnClickListener(this::onEnterLicenseClicked);
		
		// A missing extra yields false, so a plain launch only reads device info.
		Intent intent = getIntent();
		if (intent != null)
			runUpdate = intent.getBooleanExtra("run-update", false);

		// A progress dialog restored after recreation belongs to a task of the previous screen,
		// which can't dismiss it here; the ReadInfoTask below shows its own.
		if (getProgressFragment() != null)
			getProgressFragment().dismissAllowingStateLoss();

		// Passing runUpdate chains a license search after a successful read.
		new ReadInfoTask(runUpdate).execute();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Sends the current driver settings to the settings screen with request code 1; the edited
		// string returns through onActivityResult. The super call's result is returned even when
		// the item was handled here.
		if (item.getItemId() == R.id.action_settings) {
			Intent intent = new Intent(this, SettingsActivity.class);
			intent.putExtra("DEVICE_SETTINGS", ((CustomApplication)getApplication()).getDriver().getSettings());
			startActivityForResult(intent, 1);
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the first result is checked, which is WRITE_EXTERNAL_STORAGE in the request order;
		// a denial closes the activity, and an empty results array leaves it open.
		if(requestCode == 3){
			if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
				finish();
				return;
			}
		}
	}
}
