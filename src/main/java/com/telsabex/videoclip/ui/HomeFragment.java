package com.telsabex.videoclip.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telsabex.videoclip.MainActivity;
import com.telsabex.videoclip.R;
import com.telsabex.videoclip.VideoClipActivity;
import com.telsabex.videoclip.utils.VideoTool;

/**
 * MainActivity's home tab: picks a video from the gallery (MainActivity's result 1001) or records
 * one (camera permission 104 first, result 1002). MainActivity hands either to the clip editor.
 */
public class HomeFragment extends Fragment {

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);

        rootView.findViewById(R.id.btn_pick_video).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // As MineFragment's start button: the mode travels in the result's "mode" extra.
                ((MainActivity) getActivity()).setCurrentProcessMode(VideoClipActivity.MODE_CLIP_CROP);
                Intent mediaChooser = new Intent(Intent.ACTION_GET_CONTENT);
                mediaChooser.setType("video/*");
                mediaChooser.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                getActivity().startActivityForResult(Intent.createChooser(mediaChooser, null), VideoTool.RESULT_GALLERY_VIDEO);
            }
        });

        rootView.findViewById(R.id.btn_record_video).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {
                    // A grant comes back to MainActivity, which then starts the recording.
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA},
                            MainActivity.PERMISSION_REQUEST_CODE_CAMERA);
                } else {
                    VideoTool.recordByCamera(getActivity());
                }
            }
        });
        return rootView;
    }
}
