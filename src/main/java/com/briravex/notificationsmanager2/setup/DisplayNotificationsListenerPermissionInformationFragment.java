/*
 * Setup page for notification listener access. Its extra button starts MainService's authorization
 * activity through the host activity. When SetupActivity forwards the result back, the page
 * advances only if MainService now reports the permissions as granted.
 */
package com.briravex.notificationsmanager2.setup;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.briravex.notificationsmanager2.MainService;
import com.briravex.notificationsmanager2.R;

public class DisplayNotificationsListenerPermissionInformationFragment extends SetupFragment {
    private static final int REQUEST_NOTIFICATIONS_LISTENER_PERMISSION = 101;

    public DisplayNotificationsListenerPermissionInformationFragment() {
        super(R.layout.setup_request_notifications_listener_permission);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = super.onCreateView(inflater, container, savedInstanceState);
        result.findViewById(R.id.authorize_now_button).setOnClickListener(this);
        return result;
    }

    private void authorize() {
        MainService.startAuthActivity(getActivity(), REQUEST_NOTIFICATIONS_LISTENER_PERMISSION);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.authorize_now_button) authorize();
        else super.onClick(v);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request and result codes are not looked at; only the permission check decides. Returning
        // without granting keeps the user on this page, where previous and next still work.
        if (MainService.hasPermissions(getActivity())) goNextPage();
    }
}
