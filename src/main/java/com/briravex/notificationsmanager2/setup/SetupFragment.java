/*
 * Base class for the wizard pages. It inflates the layout id given to the subclass constructor and
 * wires whichever previous and next buttons that layout holds. Those clicks become
 * SetupActivity.setResult calls with GO_PREVIOUS_PAGE or GO_NEXT_PAGE. Subclasses register extra
 * buttons and pass unknown ids back to this onClick.
 */
package com.briravex.notificationsmanager2.setup;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.briravex.notificationsmanager2.R;

public abstract class SetupFragment extends Fragment implements View.OnClickListener {
    private final int iLayout;

    SetupFragment(int layout) {
        iLayout = layout;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(iLayout, container, false);
        for (int id : new int[] { R.id.previous_button, R.id.next_button }) {
            View item = result.findViewById(id);
            // A layout may leave out either button, so a missing view is skipped.
            if (item != null) item.setOnClickListener(this);
        }
        return result;
    }

    protected void goPreviousPage() {
        ((SetupActivity) getActivity()).setResult(this, SetupActivity.GO_PREVIOUS_PAGE);
    }

    protected void goNextPage() {
        ((SetupActivity) getActivity()).setResult(this, SetupActivity.GO_NEXT_PAGE);
    }

    @Override
    public void onClick(View v) {
        if (v.getId()== R.id.previous_button) goPreviousPage();
        else if (v.getId() == R.id.next_button) goNextPage();
    }

}
