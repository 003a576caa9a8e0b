/*
 * Shows the progress of a firmware update run by a FirmwareUpdateFragment, which is added with no
 * view under the tag "UPDATER_FRAGMENT". The fragment reports through the UpdateListener
 * callbacks. Each callback passes its work to runOnUiThread, so the callbacks can be called from
 * any thread. When the activity is recreated, it finds the existing fragment and replays that
 * fragment's state into the new views.
 */
package ru.obvonex.fwupdater25.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import mbanje.kurt.fabbutton.FabButton;

import ru.obvonex.fwupdater25.R;
import ru.obvonex.fwupdater25.UpdateFragment;
import ru.obvonex.fwupdater25.FirmwareUpdateFragment;

public class UpdaterActivity extends AppCompatActivity implements UpdateFragment.UpdateListener {
    private TextView progressText;
    private FabButton progressButton;
    private FirmwareUpdateFragment updaterFragment;

    /**
     * Clicks during a run are ignored, and once the task stops a click closes the activity.
     */
    private void onFabClicked(View view) {
        if (!updaterFragment.isTaskRunning()) {
            finish();
        }
    }

    private void updateProgress(int progress, String message) {
        progressButton.setProgress(progress);
        // An empty message leaves the previous text on screen and only moves the progress.
        if (!message.isEmpty()) {
            progressText.setText(message);
        }
    }

    private void startProgress() {
        progressButton.resetIcon();
        // Progress is determinate and is hidden again once it completes.
        progressButton.setIndeterminate(false);
        progressButton.showProgress(true);
        progressButton.hideProgressOnComplete(true);
    }

    private void showError(Throwable error) {
        progressText.setText(String.format("Ошибка: %s", error.getMessage()));
        progressButton.setColor(getResources().getColor(R.color.colorError));
        // Error color and icon are applied before completion is signalled, so the finished button
        // shows the failure state.
        progressButton.setIcon(R.drawable.ic_file_upload_white_48dp, R.drawable.ic_error_outline_white_48dp);
        progressButton.onProgressCompleted();
    }

    private void showSuccess() {
        progressText.setText("Обновление завершено");
        progressButton.setColor(getResources().getColor(R.color.colorSuccess));
        progressButton.onProgressCompleted();
    }

    /**
     * Every callback only posts the matching view update, so the views are touched only on the UI
     * thread.
     */
    @Override
    public void onStarted() {
        runOnUiThread(this::startProgress);
    }

    @Override
    public void onStatus(int progress, String message) {
        runOnUiThread(() -> updateProgress(progress, message));
    }

    @Override
    public void onError(Throwable error) {
        runOnUiThread(() -> showError(error));
    }

    @Override
    public void onFinished() {
        runOnUiThread(this::showSuccess);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_updater);

        // Saved state is preferred over the intent extras, and either is used only as arguments
        // for a newly created fragment.
        Bundle params = savedInstanceState;
        if (params == null) {
            params = getIntent().getExtras();
        }

        // Views must be bound before a retained fragment's state is restored into them.
        progressButton = findViewById(R.id.fab_update_progress);
        progressButton.setOnClickListener(this::onFabClicked);
        progressText = findViewById(R.id.progress_text);

        FragmentManager fm = getSupportFragmentManager();
        // A fragment is found here only when one was registered earlier under this tag, as after
        // recreation.
        updaterFragment = (FirmwareUpdateFragment)fm.findFragmentByTag("UPDATER_FRAGMENT");
        if (updaterFragment == null) {
            updaterFragment = new FirmwareUpdateFragment();
            updaterFragment.setArguments(params);
            // The fragment is added without a container, so it holds the task but has no view.
            fm.beginTransaction().add(updaterFragment, "UPDATER_FRAGMENT").commit();
        } else {
            // This rebuilds the progress display from the fragment's last progress and message. A
            // task that is no longer running is shown as failed, with its error, or as finished.
            onStarted();
            // onCreate runs on the UI thread, so runOnUiThread runs these steps at once and in
            // this order: reset, then progress, then the final state.
            updateProgress(updaterFragment.getProgress(), updaterFragment.getStatusMessage());
            if (!updaterFragment.isTaskRunning()) {
                if (updaterFragment.getError() != null) {
                    onError(updaterFragment.getError());
                } else {
                    onFinished();
                }
            }
        }
    }
}
