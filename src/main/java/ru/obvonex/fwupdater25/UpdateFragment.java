/*
 * Base fragment, retained across configuration changes, that reports update events to its host
 * through UpdateListener. The listener is the attached context and is cleared on detach, so
 * getListener returns null while detached.
 */
package ru.obvonex.fwupdater25;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

public class UpdateFragment extends Fragment {

    private UpdateListener listener;

    protected UpdateListener getListener() {
        return listener;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host does not implement UpdateListener.
        listener = (UpdateListener)context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public interface UpdateListener {
        void onStarted();
        void onError(Throwable cause);
        void onFinished();
        void onStatus(int progress, String message);
    }
}
