/*
 * Fills a ClassifyBaseView section with templates in a two-column grid, shown once addListView
 * hands it the list.
 */
package com.telsabex.videoclip.ui.view.store;

import android.content.Context;

import com.moutian.goods.GoodsStaticTemplate;

import java.util.ArrayList;

/**
 * A section of templates of one class.
 */
public class TemplateContentView extends ClassifyBaseView {

	public TemplateContentView(Context context, String title, String moreText, int classId) {
		super(context, title, moreText, classId, 2);
	}

	/**
	 * Each call sets a new adapter, replacing the grid's earlier items.
	 */
	public void addListView(ArrayList<GoodsStaticTemplate> list) {
		gridView.setAdapter(new TemplateGridViewContentAdapter(getContext(), list));
	}
}
