/*
 * Shows one stored note that the user can switch into an edit mode. onCreateView loads the note
 * from PrefUtils into a field that cannot be edited. Edit makes the field focusable, shows the
 * edit buttons and opens the keyboard. Save or Cancel store or restore the text and return to the
 * read-only state. The back button closes the keyboard before popping the fragment.
 */
package com.renrinix.minikitneo2.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.renrinix.minikitneo2.android.R;
import com.renrinix.minikitneo2.android.ui.ParrotButton;
import com.renrinix.minikitneo2.android.ui.ParrotEditTextView;
import com.renrinix.minikitneo2.android.utils.PrefUtils;

public class NoteFragment extends BaseFragment implements View.OnClickListener {

    public static final String TAG = NoteFragment.class.getSimpleName();

    private ParrotEditTextView etNote;
    private ParrotButton bEdit;
    private ParrotButton bCancel;
    private ParrotButton bSave;
    private View rootView;
    private ViewGroup editGroup;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_note, container, false);
        initHeader(rootView, R.string.note_fragment_title, this);
        View btnHeaderRight = rootView.findViewById(R.id.btn_header_right);
        btnHeaderRight.setVisibility(View.INVISIBLE);

        rootView.findViewById(R.id.bEdit).setOnClickListener(this);

        etNote = (ParrotEditTextView) rootView.findViewById(R.id.etNote);
        bEdit = (ParrotButton) rootView.findViewById(R.id.bEdit);
        bCancel = (ParrotButton) rootView.findViewById(R.id.bCancel);
        bSave = (ParrotButton) rootView.findViewById(R.id.bSave);

        etNote.setOnClickListener(this);
        bEdit.setOnClickListener(this);
        bCancel.setOnClickListener(this);
        bSave.setOnClickListener(this);
        editGroup = (LinearLayout) rootView.findViewById(R.id.edit_group);
        String text = PrefUtils.getNote(getActivity());
        etNote.setText(text);

        return rootView;
    }

    @Override
    public void onClick(View v) {
        // Fetched on every click because each branch shows or hides the keyboard.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        switch (v.getId()) {
        case R.id.bEdit:
            editGroup.setVisibility(View.VISIBLE);
            bEdit.setVisibility(View.GONE);
            // Both focus flags must be set before requestFocus, or the field cannot take focus for
            // the keyboard to attach to.
            etNote.setFocusableInTouchMode(true);
            etNote.setFocusable(true);
            etNote.requestFocus();
            imm.showSoftInput(etNote, InputMethodManager.SHOW_IMPLICIT);
            break;
        case R.id.bCancel:
            // Cancel discards edits by reloading the stored note, then falls through into the Save
            // case to share its exit steps. The id check below keeps Cancel from saving.
            String text = PrefUtils.getNote(getActivity());
            etNote.setText(text);
        case R.id.bSave:
            if (v.getId() == R.id.bSave) {
                // The note is stored trimmed, for example "  buy milk " is saved as "buy milk".
                String newText = etNote.getText().toString().trim();
                if (newText != null) {
                    PrefUtils.setNote(getActivity(), newText);
                }
            }
            editGroup.setVisibility(View.GONE);
            bEdit.setVisibility(View.VISIBLE);
            // Clearing both flags returns the field to read-only until Edit is tapped again.
            etNote.setFocusableInTouchMode(false);
            etNote.setFocusable(false);
            imm.hideSoftInputFromWindow(etNote.getWindowToken(), 0);
            break;
        case R.id.btn_back:
            imm.hideSoftInputFromWindow(etNote.getWindowToken(), 0);
            getFragmentManager().popBackStack();
            break;
        }
    }
}
