/*
 * Shows a store page of static templates, with one section for each child class of class 52 that
 * TemplateManager returns. Each section has a more button and a grid of templates. After the
 * sections are built, a FESTIVAL message runs updateStaticView, which fills each grid with its
 * class's templates and makes this fragment the grid adapter's edit-button listener. The edit
 * button opens CustomizeMainActivity with the template's path. A returned bitmapPath is passed to
 * activityResultInterface. Rebuilds use the same pair of detach and re-add steps as the stick
 * page.
 */
package com.telsabex.videoclip.ui.view.store;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.moutian.goods.GoodsClass;
import com.moutian.goods.GoodsStaticTemplate;
import com.moutian.manager.TemplateManager;
import com.moutian.moutianshuiyinwang.indicator.BaseFragment;
import com.telsabex.videoclip.R;
import com.telsabex.videoclip.template.CustomizeMainActivity;
import com.telsabex.videoclip.utils.MyConfig;

import java.util.ArrayList;
import java.util.HashMap;

public class OriginalTemplateFragment extends BaseFragment implements  TemplateGridViewContentAdapter.MyItemEditButtonClickListener {
    private static final String ARG_POSITION = "position";
    private static final String ARG_PARENT_ID = "parent_id";
    protected ArrayList<GoodsClass> secondClassList;
    protected Context mContext;

    /**
     * The parent class id whose children become the sections; initData passes it in, and any other
     * id leaves only the footer.
     */
    protected int common_child_festival_class_id = 52;

	private LinearLayout static_template_layout;
	private ScrollView scrollView;

	private ClassifyTemplateFooterView classifyFooterView;
	protected int position;
	 protected int parent_id;
    
	private AllStickClassifyView allStickClassifyView;

	protected final int FESTIVAL= 100;

	/**
	 * Request code for the customize screen, checked again in onActivityResult.
	 */
	public static final int BACK_FROM_CUSTOMIZE = 1;
    /**
     * Position and parent id are kept in the arguments; the context is held only on this instance,
     * and initView replaces it with the activity.
     */
    public static OriginalTemplateFragment newInstance(Context context,int position, int parentId) {
    	OriginalTemplateFragment fragment = new OriginalTemplateFragment();
        Bundle args = new Bundle();

        args.putInt(ARG_POSITION, position);
        args.putInt(ARG_PARENT_ID, parentId);
        fragment.setArguments(args);
        fragment.mContext = context;
        return fragment;
    }
    public OriginalTemplateFragment() {
        // Required empty public constructor
    }

    @Override
    protected void initData() {
		clearAndAddView(common_child_festival_class_id);
    }

    @Override
    protected void initView() {
    	// A fragment the system restores has only its activity, which its views then use.
    	mContext = getActivity();
    	position = getArguments().getInt(ARG_POSITION);
		static_template_layout = (LinearLayout) mView.findViewById(R.id.static_template_main_layout);
		allStickClassifyView = new AllStickClassifyView(mContext);
		scrollView = new ScrollView(mContext);
		scrollView.setBackgroundColor(Color.TRANSPARENT);
		classifyFooterView = new ClassifyTemplateFooterView(mContext);
    }

    
    @Override
    protected int getLayoutId() {
        return R.layout.original_static_template_fragment;
    }


	/**
	 * Detaches the nested containers from the inside out so that they and the saved sections can
	 * be added again without a parent.
	 */
	private void removeAddAllViewBegin(){
		allStickClassifyView.removeAllViews();
		scrollView.removeAllViews();
		static_template_layout.removeAllViews();
	}
	private void removeAddAllViewEnd(){
		// Unlike the stick page, the scroll view takes match-parent height as well as width.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		allStickClassifyView.addSubLayoutView(classifyFooterView);
		scrollView.addView(allStickClassifyView);
		static_template_layout.addView(scrollView,params);
	}
	    /**
	     * Sections kept from the build until the FESTIVAL refresh, which matches them to classes
	     * by tag.
	     */
	    protected ArrayList<TemplateContentView> classifyContentViewArrayList = new ArrayList<TemplateContentView>();
	protected HashMap<Integer,ClassifyContentView> otherClassifyContentViewHashMap = new HashMap<Integer,ClassifyContentView>();
	public void clearAndAddView(int classify_id) {
		
		removeAddAllViewBegin();
		
		if (classify_id == common_child_festival_class_id) {
			
			secondClassList = TemplateManager.Instance(mContext).getChildTemplateClassList(classify_id);

			classifyContentViewArrayList.clear();

			// Every child class gets a section here, even one with zero templates; such sections
			// keep their first grid state.
			for (int i = 0; i < secondClassList.size(); i++) {
				final int class_id = secondClassList.get(i).getId();
				final String class_name = secondClassList.get(i).getName();
					final TemplateContentView contentView = new TemplateContentView(mContext,secondClassList.get(i).getName(),"更多",class_id);
					contentView.setButtonClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							if(moreButtonClickListener!=null){
							moreButtonClickListener.onClickMoreButton(class_id,class_name);
							}
						}
					});
					contentView.updateView();
					contentView.getGridView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							// A click does nothing until the grid has an adapter and a grid
							// listener is set.
							TemplateGridViewContentAdapter adapter = (TemplateGridViewContentAdapter) contentView.getGridView().getAdapter();
							if (adapter != null&&gridViewOnItemClickListener!=null) {
								// The tapped cell's holder supplies the cover image, and its
								// current bitmap is passed on with the template; the cast needs
								// the image to hold a BitmapDrawable.
								TemplateGridViewContentAdapter.KindViewHolder mViewHolder = (TemplateGridViewContentAdapter.KindViewHolder) view.getTag();
								ImageView imageView=mViewHolder.coverImageView;
								// The tapped template's path is stored as the default model before
								// the listener runs.
								MyConfig.setDefaultCurrentModel(mContext, adapter.getBsList().get(position).getStaticTemplateAbsolutePath());
								gridViewOnItemClickListener.onClickTemplateGridView(adapter.getBsList().get(position), ((BitmapDrawable) imageView.getDrawable()).getBitmap());
							}
						}
					});
					classifyContentViewArrayList.add(contentView);
					allStickClassifyView.addSubLayoutView(contentView);
			}

		}
		removeAddAllViewEnd();
		// Posted after the layout is attached, so the refresh runs on a later pass of the
		// handler's looper.
		initCommonBeforeTemplate();
	}

	private void initCommonBeforeTemplate() {
			Message msg = new Message();
			msg.arg1 = FESTIVAL;
			mHandler.sendMessage(msg);
	}

	/**
	 * Returns min(thirdclass_num, 4) blank templates; for example, 7 gives 4 and 2 gives 2.
	 */
	public ArrayList<GoodsStaticTemplate> initTempList(int thirdclass_num) {
		int num = 4;
		if(thirdclass_num<=4)
		 num = thirdclass_num;
		ArrayList<GoodsStaticTemplate> list = new ArrayList<GoodsStaticTemplate>();
		for (int i = 0; i < num; i++) {
			GoodsStaticTemplate temp = new GoodsStaticTemplate();
			list.add(temp);
		}
		return list;
	}
	
	/**
	 * Re-adds each saved section in order. Sections whose class has templates are filled from
	 * TemplateManager, and the rest are shown as they stand.
	 */
	public void updateStaticView() {
		
		removeAddAllViewBegin();
		for (int i = 0; i < classifyContentViewArrayList.size(); i++) {
			boolean isContainFlag = false;
			for (int j = 0; j < secondClassList.size(); j++) {
				if(secondClassList.get(j).getNumber()>0){
					if (classifyContentViewArrayList.get(i).getContentTag() == secondClassList.get(j).getId()) {
						TemplateContentView contentView = classifyContentViewArrayList.get(i);
						allStickClassifyView.addSubLayoutView(contentView);
						contentView.addListView(TemplateManager.Instance(mContext).getCommonDetailClassStaticTemplate(secondClassList.get(j).getId()));
						TemplateGridViewContentAdapter adapter = (TemplateGridViewContentAdapter) contentView.getGridView().getAdapter();
						// Registering here routes that grid's edit buttons to clickEditButton; the
						// grid must already hold a TemplateGridViewContentAdapter.
						adapter.setMyItemEditButtonClickListener(OriginalTemplateFragment.this);
						isContainFlag = true;
					}
				}
			}
			if (!isContainFlag) {
				TemplateContentView contentView = classifyContentViewArrayList.get(i);
				allStickClassifyView.addSubLayoutView(contentView);
			}
		}
		removeAddAllViewEnd();
	}

	
	private static  final String KEY_ACTIVITY_TAG = "ACTIVITY_TAG";
	private static  final String KEY_TEMPLATE_PATH = "TEMPLATE_PATH";
	private static  final String TEMPLATE_TAG = "TEMPLATE";
	@Override
	public void clickEditButton(String path) {
		 Intent intent = new Intent(mContext,
                 CustomizeMainActivity.class);
		 intent.putExtra(KEY_ACTIVITY_TAG,TEMPLATE_TAG );
		 intent.putExtra(KEY_TEMPLATE_PATH,path );

         startActivityForResult(intent, BACK_FROM_CUSTOMIZE);
    }
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 定制界面回调
		if (data != null && resultCode == Activity.RESULT_OK){
			if(requestCode == BACK_FROM_CUSTOMIZE){
				String bitmapPath=data.getStringExtra("bitmapPath");
				if(bitmapPath!=null&&activityResultInterface!=null){
					activityResultInterface.onActivityBack(bitmapPath);
				}
			}
		}
	}
	
	
	/**
	 * Stays null until setActivityResultInterface is called; results that arrive before then are
	 * dropped.
	 */
	ActivityResultInterface activityResultInterface = null;
	public void setActivityResultInterface(ActivityResultInterface activityResultInterface){
		this.activityResultInterface = activityResultInterface;
	}

	/**
	 * Bound to the looper of the thread that creates the fragment; updateStaticView runs only from
	 * here.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// FESTIVAL is the only kind this handler acts on.
			switch (msg.arg1) {
			case FESTIVAL:
				updateStaticView();
				break;
			default:
				break;
			}
		}
	};

}
