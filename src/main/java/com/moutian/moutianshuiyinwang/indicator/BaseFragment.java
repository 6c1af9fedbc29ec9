package com.moutian.moutianshuiyinwang.indicator;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.moutian.goods.GoodsStaticTemplate;
import com.moutian.goods.GoodsStick;

/**
 * A page of the sticker or template store: its layout in mView, then initView and initData. The screen
 * hears of a chosen item and of "更多" through the two listeners.
 */
public abstract class BaseFragment extends Fragment {
	protected View mView;
	protected GridViewOnItemClickListener gridViewOnItemClickListener;
	protected MoreButtonClickListener moreButtonClickListener;

	public interface GridViewOnItemClickListener {
		void onClickGridView(GoodsStick stick);

		void onClickTemplateGridView(GoodsStaticTemplate template, Bitmap cover);
	}

	public interface MoreButtonClickListener {
		void onClickMoreButton(int id, String name);
	}

	public void setGridViewOnItemClickListener(GridViewOnItemClickListener listener) {
		gridViewOnItemClickListener = listener;
	}

	public void setMoreButtonClickListener(MoreButtonClickListener listener) {
		moreButtonClickListener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(getLayoutId(), container, false);
		initView();
		initData();
		return mView;
	}

	protected abstract void initView();

	protected abstract void initData();

	protected abstract int getLayoutId();
}
