/*
 * Base for fragments that inflate the layout given by getLayoutId and create a session tracker per
 * fragment. The session starts on resume and ends on pause. If inflation throws, onCreateView
 * returns null, sets contentFailed and shows an error dialog, and the session calls are then
 * skipped. On detach it uses reflection to set the support Fragment's private child fragment
 * manager field to null.
 */
package com.zaldezo.selfiecamera.common;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zaldezo.apps.ErrorDialogHelper;
import com.zaldezo.apps.SessionTracker;

import java.lang.reflect.Field;

public abstract class BaseFragment extends Fragment {

    protected abstract int getLayoutId();
    /**
     * Cached from getActivity in onCreate and null before then.
     */
    protected Activity activity;
    protected SessionTracker sessionTracker;

    // Flag for content failure to prevent from calling other lifecycle methods.
    protected boolean contentFailed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        sessionTracker = new SessionTracker();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = null;
        try {
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            view = inflater.inflate(getLayoutId(), container, false);
        } catch (Exception e) {
            e.printStackTrace();
            contentFailed = true;
            // Show a failure dialog
            ErrorDialogHelper dialogHelper = new ErrorDialogHelper(getActivity());
            dialogHelper.show();
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!contentFailed) {
            sessionTracker.startSession();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!contentFailed) {
            sessionTracker.endSession();
        }
    }

    protected void trackDialog(Dialog dialog) {
        sessionTracker.attachDialog(dialog);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // The field is looked up on Fragment.class itself because getDeclaredField does not
            // search superclasses. If the library has no such field, the NoSuchFieldException is
            // rethrown unchecked and detach fails.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            if (childFragmentManager != null) {
                childFragmentManager.setAccessible(true);
                childFragmentManager.set(this, null);
            }
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
