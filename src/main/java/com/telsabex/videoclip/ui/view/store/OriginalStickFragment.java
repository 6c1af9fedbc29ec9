/*
 * Shows a store page of sticks: a horizontal strip of the child classes of class 15, and below it
 * a scrolling column of class sections. The first view, and a tap on the strip's first item,
 * builds one section for each child class of 16 that has sticks. These sections start with blank
 * placeholders, and a later COMMON message to mHandler refills them from StickManager. A tap on
 * any other strip item shows that class alone: a worker thread loads its sticks and posts them to
 * the same handler, which drops them unless shownClassId still matches. Each rebuild is wrapped by
 * removeAddAllViewBegin and removeAddAllViewEnd, which detach and then re-add the footer, column
 * and scroll view.
 */
package com.telsabex.videoclip.ui.view.store;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.moutian.goods.GoodsClass;
import com.moutian.goods.GoodsStick;
import com.moutian.manager.StickManager;
import com.moutian.moutianshuiyinwang.indicator.BaseFragment;
import com.telsabex.videoclip.R;
import com.telsabex.videoclip.adapter.HorizontalOriginalSecondClassAdapter;
import com.telsabex.videoclip.ui.view.HorizontalListView;

import java.util.ArrayList;
import java.util.HashMap;

public class OriginalStickFragment extends BaseFragment {
    private static final String ARG_POSITION = "position";
    private static final String ARG_PARENT_ID = "parent_id";
    protected ArrayList<GoodsClass> secondClassList;
    protected ArrayList<GoodsClass> thirdClassList;
    protected Context mContext;

    /**
     * Fixed parent class ids: the children of 15 fill the horizontal strip, and the children of 16
     * become the sections of the default view.
     */
    protected int common_class_id = 15;
    protected int common_child_festival_class_id = 16;

	private LinearLayout stick_main_layout;

	protected HorizontalListView mHorizontalListView;
	private ScrollView scrollView;

	private ClassifyFooterView classifyFooterView;
	protected int position;
	 protected int parent_id;
    
	private AllStickClassifyView allStickClassifyView;

	/**
	 * Values carried in Message.arg1 that tell mHandler which refresh to run: COMMON redraws the
	 * default sections and OTHER fills a single tapped class.
	 */
	protected final int COMMON= 100;
	protected final int OTHER= 101;
	/** The class now shown: the overview's id or the tapped class's. */
	private int shownClassId;

    /**
     * Position and parent id go into the arguments so they survive recreation; the context is held
     * only on this instance, and initView replaces it with the activity.
     */
    public static OriginalStickFragment newInstance(Context context,int position, int parentId) {
        OriginalStickFragment fragment = new OriginalStickFragment();
        Bundle args = new Bundle();

        args.putInt(ARG_POSITION, position);
        args.putInt(ARG_PARENT_ID, parentId);
        fragment.setArguments(args);
        fragment.mContext = context;
        return fragment;
    }
    public OriginalStickFragment() {
        // Required empty public constructor
    }

    @Override
    protected void initData() {
		// The strip's click listener indexes this same list by position, so the list must keep the
		// order the adapter shows.
		secondClassList = StickManager.Instance(mContext).getChildStickClassList(common_class_id);
		initHorizontalOrigin(mContext);
		clearAndAddView(common_child_festival_class_id);
    }

    @Override
    protected void initView() {
    	// A fragment the system restores has only its activity, which its views then use.
    	mContext = getActivity();
    	position = getArguments().getInt(ARG_POSITION);
    	mHorizontalListView = (HorizontalListView) mView.findViewById(R.id.second_class_list_view);
    	stick_main_layout = (LinearLayout) mView.findViewById(R.id.stick_main_layout);
		allStickClassifyView = new AllStickClassifyView(mContext);
		scrollView = new ScrollView(mContext);
		scrollView.setBackgroundColor(Color.TRANSPARENT);
		classifyFooterView = new ClassifyFooterView(mContext);
    }

    
    @Override
    protected int getLayoutId() {
        return R.layout.original_stick_fragment;
    }

	public void initHorizontalOrigin(Context context) {
		// Without a list or a list view, the strip gets no adapter and no click listener.
		if (secondClassList != null && mHorizontalListView != null) {
			HorizontalOriginalSecondClassAdapter adapter = new HorizontalOriginalSecondClassAdapter(context, secondClassList);
			mHorizontalListView.setAdapter(adapter);
			
			mHorizontalListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
					// Position 0 goes back to the default view of class 16. Any other position
					// shows that class alone; for example, tapping item 2 shows
					// secondClassList.get(2) under its own name and id.
					if(position>0){
						clearAndAddOtherView(secondClassList.get(position).getName(), secondClassList.get(position).getId());
					}else{
						clearAndAddView(common_child_festival_class_id);
					}
				}
			});
		}
	}
	

	/**
	 * Empties the nested containers from the inside out so that allStickClassifyView, scrollView
	 * and the saved sections have no parent and can be added again.
	 */
	private void removeAddAllViewBegin(){
		allStickClassifyView.removeAllViews();
		scrollView.removeAllViews();
		stick_main_layout.removeAllViews();
	}
	private void removeAddAllViewEnd(){
		// The footer goes last in the column, the column goes into the scroll view, and the scroll
		// view fills the main layout's width with a wrap-content height.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		allStickClassifyView.addSubLayoutView(classifyFooterView);
		scrollView.addView(allStickClassifyView);
		stick_main_layout.addView(scrollView,params);
	}
	/**
	 * Sections of the default view, kept from the build until the COMMON refresh so that
	 * updateStickView can reuse them by class tag.
	 */
	protected ArrayList<ClassifyContentView> classifyContentViewArrayList = new ArrayList<ClassifyContentView>();
	public void clearAndAddView(int classify_id) {
		
		removeAddAllViewBegin();
		// Set before anything is posted, so that a late OTHER result can be checked against the
		// class now shown.
		shownClassId = classify_id;
		
		if (classify_id == common_child_festival_class_id) {
			
			// Any id other than 16 skips this block and shows only the footer.
			thirdClassList = StickManager.Instance(mContext).getChildStickClassList(common_child_festival_class_id);

			classifyContentViewArrayList.clear();

			for (int i = 0; i < thirdClassList.size(); i++) {
				final int class_id = thirdClassList.get(i).getId();
				final String class_name = thirdClassList.get(i).getName();
				// Child classes with zero sticks get no section; a class's count also caps its
				// placeholders.
				if (thirdClassList.get(i).getNumber() > 0) {
					// Each section is tagged with its class id, which updateStickView later
					// matches against.
					final ClassifyContentView contentView = new ClassifyContentView(mContext,thirdClassList.get(i).getName(),"更多",class_id);
					contentView.setButtonClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							// Passes the class id and name on only when a more-button listener is
							// set.
							if(moreButtonClickListener!=null){
							moreButtonClickListener.onClickMoreButton(class_id,class_name);
							}
						}
					});
					contentView.updateView();
					// Placeholders give the grid its size until the real sticks arrive: a class
					// with 9 sticks gets 6 blanks, and one with 3 gets 3.
					contentView.addListView(initTempList(thirdClassList.get(i).getNumber()));
					contentView.getGridView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							// The adapter is fetched on every click, so the stick passed on comes
							// from whatever list the grid holds at that moment; clicks do nothing
							// without an adapter or a grid listener.
							StickGridViewContentAdapter adapter = (StickGridViewContentAdapter) contentView.getGridView().getAdapter();
							if (adapter != null&&gridViewOnItemClickListener!=null) {
								gridViewOnItemClickListener.onClickGridView(adapter.getBsList().get(position));
							}
						}
					});
					classifyContentViewArrayList.add(contentView);
					allStickClassifyView.addSubLayoutView(contentView);
				}
			}
			// Posting the refresh instead of calling it lets the placeholder layout finish first;
			// updateStickView runs on a later pass of the handler's looper.
			initCommonBeforeSticks();
		}
		removeAddAllViewEnd();

	}

	private void initCommonBeforeSticks() {
			Message msg = new Message();
			msg.arg1 = COMMON;
			mHandler.sendMessage(msg);
	}

	/**
	 * Returns min(thirdclass_num, 6) blank sticks; a count of zero or less gives an empty list.
	 */
	public ArrayList<GoodsStick> initTempList(int thirdclass_num) {
		int num = 6;
		if(thirdclass_num<=6)
		 num = thirdclass_num;
		ArrayList<GoodsStick> list = new ArrayList<GoodsStick>();
		for (int i = 0; i < num; i++) {
			GoodsStick stick = new GoodsStick();
			list.add(stick);
		}
		return list;
	}
	
	/**
	 * Re-adds each saved section in its original order. A section whose class still has sticks in
	 * thirdClassList gets its real list from StickManager. This depends on thirdClassList set by
	 * clearAndAddView.
	 */
	public void updateStickView() {
		
		removeAddAllViewBegin();
		
		for (int i = 0; i < classifyContentViewArrayList.size(); i++) {
			boolean isContainFlag = false;
			for (int j = 0; j < thirdClassList.size(); j++) {
				if(thirdClassList.get(j).getNumber()>0){
					if (classifyContentViewArrayList.get(i).getContentTag() == thirdClassList.get(j).getId()) {
						ClassifyContentView contentView = classifyContentViewArrayList.get(i);
						allStickClassifyView.addSubLayoutView(contentView);
						contentView.addListView(StickManager.Instance(mContext).getCommonDetailClassStick(thirdClassList.get(j).getId()));
						isContainFlag = true;
					}
				}
			}
			// Sections with no matching class are still shown, with whatever list they already
			// hold.
			if (!isContainFlag) {
				ClassifyContentView contentView = classifyContentViewArrayList.get(i);
				allStickClassifyView.addSubLayoutView(contentView);
			}
		}
		removeAddAllViewEnd();
	}
	
	/**
	 * Single-class sections keyed by class id, so a posted result finds the section it was made
	 * for; tapping the same class again replaces the entry.
	 */
	protected HashMap<Integer,ClassifyContentView> otherClassifyContentViewHashMap =new HashMap<Integer,ClassifyContentView>();
	public void clearAndAddOtherView(final String name,final int secondClassId) {
		
		removeAddAllViewBegin();
		shownClassId = secondClassId;

		// This section has an empty button label and no button listener, unlike the default
		// sections.
		final ClassifyContentView contentView = new ClassifyContentView(mContext,name,"",secondClassId);
		contentView.updateView();
		allStickClassifyView.addSubLayoutView(contentView);
		otherClassifyContentViewHashMap.put(secondClassId, contentView);
		// Loading starts only after the section is in the map, because the handler looks it up
		// there when the result arrives.
		initCommonClassContentView(OTHER, secondClassId);
		
		removeAddAllViewEnd();
	}
	
	/**
	 * Runs from mHandler with the list the worker loaded. The section is taken from the map by
	 * class id, shown alone, and its grid is wired to the grid listener.
	 */
	public void updateAndAddOtherView(final ArrayList<GoodsStick> list, int secondClassId) {
		removeAddAllViewBegin();
		final ClassifyContentView contentView = otherClassifyContentViewHashMap.get(secondClassId);
		allStickClassifyView.addSubLayoutView(contentView);
		contentView.addListView(list);
		contentView.getGridView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent,
							View view, int position, long id) {
						StickGridViewContentAdapter adapter = (StickGridViewContentAdapter) contentView.getGridView().getAdapter();
						if (adapter != null&&gridViewOnItemClickListener!=null) {
							gridViewOnItemClickListener.onClickGridView(adapter.getBsList().get(position));
						}
					}
				});
		removeAddAllViewEnd();
	}

	// Loads the sticks of a class off the main thread and posts them to mHandler
	private void initCommonClassContentView(final int tag,final int classId) {
		
		// A new thread starts for each tap. Each result carries its class id in what and its kind
		// in arg1, so results from several taps can be told apart.
		Thread workthread = new Thread(new Runnable(){
			@Override
			public void run() {
				Message message = new Message();
				message.what = classId;
				message.arg1 = tag;
				// Only this lookup runs off the handler's thread; all view work waits for
				// handleMessage.
				message.obj = StickManager.Instance(mContext).getSticksListFromClassId(classId);
				mHandler.sendMessage(message);
			}

		});
		workthread.start();
	}

	/**
	 * A handler bound to the looper of the thread that creates the fragment; every view refresh
	 * after a load goes through it.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.arg1) {
			case COMMON:
				updateStickView();
				break;
			case OTHER:
				// A class the user has left since its sticks were asked for stays hidden.
				if (msg.what == shownClassId)
					updateAndAddOtherView((ArrayList<GoodsStick>)msg.obj, msg.what);
				break;
			default:
				break;
			}
		}
	};

}
