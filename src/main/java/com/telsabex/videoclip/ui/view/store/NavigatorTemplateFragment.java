/*
 * A template store page that loads its class's templates on a background thread and shows them in
 * a two-column grid. A tap saves the template's file path through MyConfig. It then passes the
 * template and its cover bitmap to gridViewOnItemClickListener. The cover bitmap is null while the
 * cover is not a bitmap. The adapter's edit button calls clickEditButton, which starts
 * CustomizeMainActivity for a result. onActivityResult forwards the returned bitmap path to the
 * ActivityResultInterface set by the host.
 */
package com.telsabex.videoclip.ui.view.store;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.moutian.goods.GoodsStaticTemplate;
import com.moutian.manager.TemplateManager;
import com.moutian.moutianshuiyinwang.indicator.BaseFragment;
import com.telsabex.videoclip.R;
import com.telsabex.videoclip.template.CustomizeMainActivity;
import com.telsabex.videoclip.utils.MyConfig;

import java.util.ArrayList;

/**
 * A template store page of one class: a grid of all its templates, loaded off the UI thread. A tap
 * chooses the template (its cover, or its preview by URL while the cover is not shown yet); the edit
 * button of a downloaded one opens it in the editor, whose picture goes back through the
 * ActivityResultInterface.
 */
public class NavigatorTemplateFragment extends BaseFragment implements TemplateGridViewContentAdapter.MyItemEditButtonClickListener {
	private static final String ARG_POSITION = "position";
	private static final String ARG_CLASS_ID = "class_id";
	/**
	 * Request code that ties the editor's result in onActivityResult back to the start in
	 * clickEditButton.
	 */
	private static final int BACK_FROM_CUSTOMIZE = 1;
	private GridView gridView;
	private ProgressBar loading;
	private Context context;
	private ActivityResultInterface activityResultInterface;

	public static NavigatorTemplateFragment newInstance(Context context, int position, int classId) {
		NavigatorTemplateFragment fragment = new NavigatorTemplateFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_POSITION, position);
		args.putInt(ARG_CLASS_ID, classId);
		fragment.setArguments(args);
		return fragment;
	}

	public void setActivityResultInterface(ActivityResultInterface activityResultInterface) {
		this.activityResultInterface = activityResultInterface;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.navigator_fragment;
	}

	@Override
	protected void initView() {
		context = getActivity();
		gridView = (GridView) mView.findViewById(R.id.navigator_grid);
		// Set in code, so it replaces any column count given by the layout.
		gridView.setNumColumns(2);
		loading = (ProgressBar) mView.findViewById(R.id.navigator_loading);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				TemplateGridViewContentAdapter adapter = (TemplateGridViewContentAdapter) gridView.getAdapter();
				if (adapter != null && gridViewOnItemClickListener != null) {
					GoodsStaticTemplate template = adapter.getBsList().get(position);
					// The tapped cell's holder gives its cover view. Until the preview has loaded,
					// the drawable is null, so null is passed on instead of a bitmap.
					Drawable cover = ((TemplateGridViewContentAdapter.KindViewHolder) view.getTag()).coverImageView.getDrawable();
					// The template path is saved before the listener is called.
					MyConfig.setDefaultCurrentModel(context, template.getStaticTemplateAbsolutePath());
					gridViewOnItemClickListener.onClickTemplateGridView(template,
							cover instanceof BitmapDrawable ? ((BitmapDrawable) cover).getBitmap() : null);
				}
			}
		});
	}

	@Override
	protected void initData() {
		updateGrid();
	}

	/** Loads the class's templates into the grid (once the page has its view). */
	public void updateGrid() {
		if (gridView == null) {
			return;
		}
		final int classId = getArguments().getInt(ARG_CLASS_ID);
		final Handler main = new Handler(Looper.getMainLooper());
		loading.setVisibility(View.VISIBLE);
		new Thread(new Runnable() {
			@Override
			public void run() {
				final ArrayList<GoodsStaticTemplate> list = TemplateManager.Instance(context).getStaticTemplateListFromClassId(classId);
				main.post(new Runnable() {
					@Override
					public void run() {
						loading.setVisibility(View.GONE);
						TemplateGridViewContentAdapter adapter = new TemplateGridViewContentAdapter(context, list);
						// Only an edit listener is set here, never a download listener, so the
						// adapter hides the button of a template not yet downloaded.
						adapter.setMyItemEditButtonClickListener(NavigatorTemplateFragment.this);
						gridView.setAdapter(adapter);
					}
				});
			}
		}).start();
	}

	@Override
	public void clickEditButton(String templatePath) {
		Intent intent = new Intent(context, CustomizeMainActivity.class);
		// The editor receives the tag "TEMPLATE" and the template's file path as extras.
		intent.putExtra("ACTIVITY_TAG", "TEMPLATE");
		intent.putExtra("TEMPLATE_PATH", templatePath);
		startActivityForResult(intent, BACK_FROM_CUSTOMIZE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only this request with RESULT_OK and data is forwarded; a cancel or another request code
		// is ignored. The path passed on is null if the result has no "bitmapPath" extra.
		if (requestCode == BACK_FROM_CUSTOMIZE && resultCode == Activity.RESULT_OK && data != null && activityResultInterface != null) {
			activityResultInterface.onActivityBack(data.getStringExtra("bitmapPath"));
		}
	}
}
