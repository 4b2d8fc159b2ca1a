/*
 * Shows a single-choice list of names in an AlertDialog and reports each tap by the id paired with
 * the name. The constructor splits the map into two parallel lists in the map's iteration order,
 * so row i shows mNames[i] and stands for mIds[i]. updateView marks a row only once buildDialogSys
 * has created the list.
 */
package com.torbedor.iReader.ui.view.widget.dialog.helper;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;

import java.util.ArrayList;
import java.util.Map;

/**
 * A list dialog over id-to-name entries: a tap marks the row (updateView) and tells the listener
 * the row's position and its id, then closes the dialog.
 */
public class ListDialogHelper {

    private final ArrayList<Integer> mIds = new ArrayList<>();
    private final ArrayList<String> mNames = new ArrayList<>();
    private ListView mListView;

    public ListDialogHelper(Activity activity, Map<Integer, String> data) {
        for (Map.Entry<Integer, String> e : data.entrySet()) {
            mIds.add(e.getKey());
            mNames.add(e.getValue());
        }
    }

    public void updateView(int position) {
        if (mListView != null) {
            mListView.setItemChecked(position, true);
        }
    }

    public AlertDialog buildDialogSys(Activity activity, OnZYItemClickListener listener) {
        return buildDialogSys(activity, listener, null);
    }

    public AlertDialog buildDialogSys(Activity activity, final OnZYItemClickListener listener,
                                      DialogInterface.OnDismissListener dismissListener) {
        // A new list for each call, which updateView then targets; single choice mode is what lets
        // setItemChecked mark one row.
        mListView = new ListView(activity);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_single_choice, mNames));
        final AlertDialog dialog = new AlertDialog.Builder(activity).setView(mListView).create();
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    // The id passed is the paired map key, not the adapter's row id; e.g. entries
                    // 5→A then 9→B, a tap on row 1 passes 9. The dialog argument is null.
                    listener.onItemClick(null, parent, view, position, mIds.get(position));
                }
                dialog.dismiss();
            }
        });
        if (dismissListener != null) {
            dialog.setOnDismissListener(dismissListener);
        }
        return dialog;
    }
}
