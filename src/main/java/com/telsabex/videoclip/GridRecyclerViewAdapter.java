/*
 * Shows saved clips as a grid of thumbnail images, one cell per path in a list of image file
 * paths. Each cell loads its image with Glide and shows a title cut from the file name. A tap
 * opens VideoPreviewActivity on the matching .mp4. A long press asks for confirmation, deletes the
 * .mp4 and the image, and has the hosting MainActivity reload the list. The list is shared by
 * reference with the caller and is replaced through updateImageList.
 */
package com.telsabex.videoclip;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.telsabex.videoclip.utils.VideoTool;

import java.io.File;
import java.util.ArrayList;

public class GridRecyclerViewAdapter extends RecyclerView.Adapter<GridRecyclerViewAdapter.MyViewHolder>{
    private static String TAG = "GridRecyclerViewAdapter";


    /**
     * Image file paths, one per grid cell. The constructor without a list leaves this null, and
     * both getItemCount and binding read it, so a list must be set before the grid lays out.
     */
    ArrayList<String> mListPath;
    private Context mContext;
    private LayoutInflater mLayoutInflater;

    public GridRecyclerViewAdapter(Context context){
        this.mContext = context;
        mLayoutInflater = LayoutInflater.from(mContext);
    }

    public GridRecyclerViewAdapter(Context context,ArrayList<String> listpath){
        this.mContext = context;
        this.mListPath = listpath;
        mLayoutInflater = LayoutInflater.from(mContext);
    }

    /**
     * Only swaps the reference. Nothing here notifies the RecyclerView, so the grid redraws from
     * the new list once the adapter is told its data changed.
     */
    public void updateImageList(ArrayList<String> listpath){
        this.mListPath = listpath;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MyViewHolder(mLayoutInflater.inflate(R.layout.layout_grid_recyclerview_item,parent,false));
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        Log.d(TAG,"hx-onBindViewHolder-position:"+position);
        if(position>=0 && position <mListPath.size()){
            Glide.with(mContext).load(mListPath.get(position)).into(holder.imageView);
        }
        final String fileName = mListPath.get(position);
        int index = fileName.indexOf(".");
        String newTitleString = fileName.substring(index-19,index).replace("@"," ").replace("_",":");
        holder.textView.setText(newTitleString);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every "png" in the path becomes "mp4", so the clip must sit beside its thumbnail
                // under the same name. The path is kept in the static VideoTool field and is also
                // passed as the "path" extra.
                VideoTool.m_strSrcVideoPath = fileName.replace("png","mp4");
                Intent intent = new Intent();
                intent.putExtra("path",VideoTool.m_strSrcVideoPath);
                intent.setClass(mContext,VideoPreviewActivity.class);
                mContext.startActivity(intent);
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle("作品管理")
                        .setMessage("删除该作品？")
                        .setCancelable(false)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Deletes the clip, then its thumbnail, and ignores the
                                // File.delete results. The cast below requires the adapter's
                                // context to be a MainActivity.
                                String strvideoFile = fileName.replace("png","mp4");
                                new File(strvideoFile).delete();

                                new File(fileName).delete();

                                //重新设置显示
                                MainActivity mainActivity = (MainActivity) mContext;
                                mainActivity.updateImageList();
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                builder.create().show();
                // Returning true consumes the long press, so the click listener does not also
                // fire.
                return true;
            }
        });

    }

    @Override
    public int getItemCount() {
        return mListPath.size();
    }


    public class MyViewHolder extends RecyclerView.ViewHolder{
        private ImageView imageView;
        private TextView textView;

        public MyViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.IV_GridRV_Id);
            textView = (TextView)itemView.findViewById(R.id.TV_GridRV_Id);
        }
    }
}
