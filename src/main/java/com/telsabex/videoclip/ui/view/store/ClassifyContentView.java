/*
 * A store section that shows its sticks in a three-column grid. addListView fills that grid by
 * setting a new StickGridViewContentAdapter over the given list.
 */
package com.telsabex.videoclip.ui.view.store;

import android.content.Context;

import com.moutian.goods.GoodsStick;

import java.util.ArrayList;

/**
 * A section of sticks of one class.
 */
public class ClassifyContentView extends ClassifyBaseView {

	public ClassifyContentView(Context context, String title, String moreText, int classId) {
		super(context, title, moreText, classId, 3);
	}

	public void addListView(ArrayList<GoodsStick> list) {
		gridView.setAdapter(new StickGridViewContentAdapter(getContext(), list));
	}
}
