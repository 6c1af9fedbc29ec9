/*
 * A popup window that lists image folders from the data list held by the base class, one row per
 * folder showing its name, first image and image count. initViews binds the list to an adapter
 * over mDatas. initEvents passes the folder of a tapped row to the OnImageDirSelected listener
 * when one has been set. The list view is looked up from the passed view in the constructor and
 * again in initViews.
 */
package com.welvevia.kuaiqu.view;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.telsabex.videoclip.R;
import com.telsabex.videoclip.adapter.MyAbstractAdapter;
import com.telsabex.videoclip.data.ImageFloder;
import com.telsabex.videoclip.ui.view.ViewHolder;

import java.io.File;
import java.util.List;

public class ListImageDirPopupwindow extends BasePopuwindowForListView<ImageFloder> 
{
	private ListView mListDir;

	private OnImageDirSelected mImageDirSelected;
	public ListImageDirPopupwindow(int width, int height, List<ImageFloder> datas, View convertView) {
		super(convertView, width, height,true,datas);
		        
		mListDir = (ListView) convertView.findViewById(R.id.id_list_dir);
	}

	public interface OnImageDirSelected
	{
		void selected(ImageFloder folder);
	}
	
	
	@Override
	public void initViews() {
		mListDir = (ListView) findViewById(R.id.id_list_dir);
		mListDir.setAdapter(new MyAbstractAdapter<ImageFloder>(context, mDatas, R.layout.list_dir_item)
		{

			@Override
			public void convert(ViewHolder holder, ImageFloder item, int position) 
			{
				// A row whose folder is null or has no first image path is left untouched.
				if (item == null || (item != null && item.getFirstImagePath() == null)) return;
				holder.setText(R.id.id_dir_item_name, item.getName());
				if (item == null || item.getFirstImagePath() == null || (item.getFirstImagePath() != null && item.getFirstImagePath().equals("")))
				{
					return;
				}
				File imgFile = new File(item.getFirstImagePath());
		        // File.length is 0 for a missing or empty file, so the image is loaded only for an
		        // existing non-empty one.
		        if(imgFile.length() > 0L)
		        {
		            holder.setImageByUrl(R.id.id_dir_item_image,item.getFirstImagePath());
		        }
				// The count is shown with the suffix 张, so 12 becomes "12张".
				holder.setText(R.id.id_dir_item_count, item.getCount()+"张");
			}
			
		});
	}
	
	public void setOnImageDirSelected(OnImageDirSelected mImageDirSelected)
	{
		this.mImageDirSelected = mImageDirSelected;
	}

	@Override
	public void init() {
		
	}

	@Override
	public void initEvents() {
		mListDir.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				if (mImageDirSelected != null)
				{
					// The row position indexes mDatas, the same list the adapter was built on.
					mImageDirSelected.selected(mDatas.get(position));
				}
			}
		});
	}



	@Override
	protected void beforeInitWeNeedSomeParams(Object... params) {
	}

}
