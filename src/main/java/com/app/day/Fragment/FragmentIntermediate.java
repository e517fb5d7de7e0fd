/*
 * Shows the screen shown before a paper voucher is scanned. Its start view launches the ZXing
 * scanner with a custom capture activity when camera permission is granted, and asks for that
 * permission otherwise. It highlights navigation item 3 and sets the title. A static flag makes
 * the fragment pop the back stack the next time it starts.
 */
package com.app.day.Fragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.app.day.Activity.ActivityMain;
import com.app.day.Activity.Scanner.act_ScannerOnline;
import com.app.day.Engine.Engine;
import com.app.day.R;
import com.google.zxing.integration.android.IntentIntegrator;

public class FragmentIntermediate extends Fragment {
    /**
     * When false, the next onStart sets it back to true and pops the back stack, so each clearing
     * causes one pop.
     */
    public static boolean flagRestart = true;
    TextView start;

    View view;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        view = Engine.getLayoutInflater().inflate(R.layout.layout_pre_qrcode, container, false);

        ((ActivityMain) getActivity()).getNavigation().getMenu().getItem(3).setChecked(true);
        ((ActivityMain) getActivity()).ShowActionBarWithText("Converti buono cartaceo");

        ((ActivityMain)getActivity()).getmFirebaseAnalytics().setCurrentScreen(getActivity(), getClass().getSimpleName(), getClass().getSimpleName());
        start = view.findViewById(R.id.textView49);

        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Set on ActivityMain before the permission check, so both branches leave 456 as
                // the request code.
                ActivityMain.setRequestCode(456);
                if (ContextCompat.checkSelfPermission(Engine.getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    new IntentIntegrator(getActivity()).setCaptureActivity(act_ScannerOnline.class).initiateScan();

                } else {
                    // Request code 2 tags this permission request; the scan does not start in this
                    // branch.
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 2);

                }

            }
        });

        return view;
    }

    @Override
    public void onResume() {

        super.onResume();

    }

    @Override
    public void onStart() {
        super.onStart();

        // Resetting before popping stops the pop from repeating on later starts.
        if(!flagRestart){
            flagRestart = true;
            getActivity().getSupportFragmentManager().popBackStack();
        }

    }
}
