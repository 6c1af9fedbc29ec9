/*
 * Shows two check boxes for camera settings. Each starts from the value MyConfig holds, and each
 * change is written straight back to MyConfig, so nothing needs saving when the dialog closes.
 */
package com.telsabex.videoclip.ui.view;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.telsabex.videoclip.R;
import com.telsabex.videoclip.utils.MyConfig;

/** The camera's settings: quick shutter (one press takes and saves) and keeping the original picture too. */
public class CameraSettingDialogFragment extends BaseDialogFragment {

	@Override
	protected int getLayoutId() {
		return R.layout.dialog_camera_setting;
	}

	@Override
	protected void init(View contentView) {
		CheckBox quick = (CheckBox) contentView.findViewById(R.id.camera_quick_shutter);
		// The box is set before its listener is attached, so showing the stored value writes
		// nothing back.
		quick.setChecked(MyConfig.getCameraSettingQuickShutter(getActivity()));
		quick.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				MyConfig.setCameraSettingQuickShutter(getActivity(), isChecked);
			}
		});
		// Same read-then-listen order as the quick shutter box.
		CheckBox origin = (CheckBox) contentView.findViewById(R.id.camera_save_origin);
		origin.setChecked(MyConfig.getCameraSettingSaveOrigin(getActivity()));
		origin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				MyConfig.setCameraSettingSaveOrigin(getActivity(), isChecked);
			}
		});
	}
}
