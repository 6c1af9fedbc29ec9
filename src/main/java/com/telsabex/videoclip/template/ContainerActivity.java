/*
 * Hosts the media picker library's PhotoCropFragment in a single container and hands the cropped
 * item back to the caller. onCreate reads the picker options and the selected item from the
 * launching Intent and adds the fragment. The fragment reaches this activity through FragmentHost
 * for its image loader and through CropListener when cropping succeeds. onSuccess then returns the
 * item as the activity result. The back button closes the screen without setting a result, so the
 * caller receives RESULT_CANCELED.
 */
package com.telsabex.videoclip.template;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.telsabex.videoclip.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import vn.tungdx.mediapicker.CropListener;
import vn.tungdx.mediapicker.MediaItem;
import vn.tungdx.mediapicker.MediaOptions;
import vn.tungdx.mediapicker.activities.FragmentHost;
import vn.tungdx.mediapicker.activities.PhotoCropFragment;
import vn.tungdx.mediapicker.imageloader.MediaImageLoader;
import vn.tungdx.mediapicker.imageloader.MediaImageLoaderImpl;

public class ContainerActivity extends BaseActivity implements FragmentHost, CropListener {

    FrameLayout content;
    public static final String KEY_PHOTO_FILE_CAPTURE = "key_photo_file_capture";
    private MediaOptions mMediaOptions;
    private File mPhotoFileCapture;
    private  Button backButton;



    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);
        content = (FrameLayout) findViewById(R.id.content);
        backButton=(Button)findViewById(R.id.back_crop);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        Bundle extras = getIntent().getExtras();
        // Both extras are required. Without them no fragment is added and the screen shows only
        // the back button. A recreated screen gets its fragment back from the fragment manager.
        if (extras != null && extras.containsKey("extra_media_options")
                && extras.containsKey("extra_media_selected")) {
            mMediaOptions = extras.getParcelable("extra_media_options");
            MediaItem item = extras.getParcelable("extra_media_selected");
            if (savedInstanceState == null) {
                initFragment(PhotoCropFragment.newInstance(item, mMediaOptions));
            }
        }
    }

    /**
     * Adds the fragment with a fade only if it is not already added. Otherwise nothing is
     * committed and the transaction is dropped.
     */
    protected void initFragment(Fragment fragment) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                .beginTransaction();
        fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        if (!fragment.isAdded()) {
            fragmentTransaction.add(R.id.content, fragment).commit();
        }
    }

    /**
     * Hides the old fragment instead of removing it, so it stays in the fragment manager. A new
     * fragment that is already added is simply shown again. A null old fragment falls back to
     * initFragment.
     */
    protected void switchFragment(Fragment oldFrag, Fragment newFrag) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);

        if (oldFrag != null) {
            if (!newFrag.isAdded()) {
                fragmentTransaction.hide(oldFrag).add(R.id.content, newFrag).commit();
            } else {
                fragmentTransaction.hide(oldFrag).show(newFrag).commit();
            }
        } else {
            // Initialize
            initFragment(newFrag);
        }
    }

    @Override
    public MediaImageLoader getImageLoader() {
        // Builds a new loader on every call, from the application context.
        return new MediaImageLoaderImpl(getApplicationContext());
    }

    @Override
    public void onSuccess(MediaItem item) {
        List<MediaItem> items = new ArrayList<>();
        items.add(item);
        returnBackData(items);
    }

    /**
     * Returns the item as a one-item list with RESULT_OK, under the same key,
     * extra_media_selected, that brought it in, then closes the screen.
     */
    private void returnBackData(List<MediaItem> data) {
        final Intent intent = new Intent();
        // The cast needs an ArrayList. onSuccess always passes one; any other List type would
        // throw ClassCastException.
        intent.putParcelableArrayListExtra("extra_media_selected", (ArrayList<? extends Parcelable>) data);
        setResult(RESULT_OK, intent);
        finish();
    }
}
