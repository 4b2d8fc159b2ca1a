/*
 * Checks the rules the screens rely on: cover fragments that pass results back, how back behaves,
 * and how dialog events reach their listeners. `Page` is a bare fragment that logs each result it
 * receives. The first test stacks two pages, finishes the upper one with a result, and then
 * presses back once the stack holds one page. The second test clicks a dialog's positive button
 * and cancels a progress dialog, checking the events their listeners record.
 */
package com.torbedor.iReader.ui.fragment.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.vellelor.iReader.shiguang.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The rules the screens rest on: covering fragments with results and back, dialogs' events. */
@RunWith(RobolectricTestRunner.class)
public class FrameworkRulesTest {

    /**
     * Shows an empty FrameLayout and logs each result as `requestCode/resultCode/extra "k"`.
     */
    public static class Page extends BaseFragment<FragmentPresenter> {
        final List<String> results = new ArrayList<>();

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return new FrameLayout(getActivity());
        }

        @Override
        protected void onFragmentResult(int requestCode, int resultCode, Intent data) {
            results.add(requestCode + "/" + resultCode + "/" + data.getStringExtra("k"));
        }
    }

    @Test
    public void coverFragmentsReturnResultsAndBackEndsTheActivity() {
        ActivityBase activity = Robolectric.buildActivity(ActivityBase.class).setup().get();
        CoverFragmentManager cfm = activity.getCoverFragmentManager();
        Page first = new Page();
        Page second = new Page();
        // `second` is started for result with request code 5, which hides `first` and puts
        // `second` on top.
        cfm.startFragment(first);
        cfm.startFragmentForResult(second, 5);
        assertTrue(first.isHidden());
        assertSame(second, cfm.getTopFragment());

        // Result code 7 with extra `k=v` is delivered to `first` on finish as "5/7/v", and `first`
        // is shown again.
        second.setResult(7, new Intent().putExtra("k", "v"));
        second.finish();
        assertEquals("[5/7/v]", first.results.toString());
        assertFalse(first.isHidden());
        assertTrue(first.isShowing());

        // With no covering fragment above `first`, back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void dialogButtonsAndProgressCancelReachTheirListeners() {
        // An activity must exist for the app-level dialogs to show.
        Robolectric.buildActivity(ActivityBase.class).setup();
        final List<String> events = new ArrayList<>();
        APP.showDialog("t", "m", R.array.alert_btn_d, (type, data) -> events.add(type + " " + data), "obj");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The listener receives type 11 together with the object passed to `showDialog`.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets any posted listener calls run before the events are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[11 obj]", events.toString());

        APP.showProgressDialog("loading", obj -> events.add("cancel " + obj), "task");
        Dialog progress = ShadowDialog.getLatestDialog();
        // Cancelling the progress dialog hands its tag "task" to the cancel listener;
        // `hideProgressDialog` then dismisses it.
        progress.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[11 obj, cancel task]", events.toString());
        APP.hideProgressDialog();
        assertFalse(progress.isShowing());
    }
}
