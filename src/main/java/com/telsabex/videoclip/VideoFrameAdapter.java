/*
 * Feeds a RecyclerView with a strip of frame pictures. Each row is an ImageView made in
 * onCreateViewHolder with a dark grey background. onBindViewHolder decodes the file at mParentPath
 * plus the item's image name, turns it by mRotation when that is not zero, and sizes the cell to
 * mImagWidth wide by the parent's height. setParentPath and setRotation only store their value and
 * redraw nothing, so they should be called before rows bind; setImagWidth and setDataList also
 * redraw every row.
 */
package com.telsabex.videoclip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

/**
 * The frame strip: one picture per second, read from parentPath + its name once decoded (a grey
 * cell until then), turned by the video's rotation, each imagWidth wide.
 */
public class VideoFrameAdapter extends RecyclerView.Adapter<VideoFrameAdapter.FrameHolder>
{
    private Context mContext;
    private List<VideoFrameData> mDataList;
    /**
     * Empty by default, so each image name is read as a path on its own until setParentPath is
     * called.
     */
    private String mParentPath = "";
    private float mRotation;
    /**
     * WRAP_CONTENT until setImagWidth gives a width in pixels.
     */
    private int mImagWidth = ViewGroup.LayoutParams.WRAP_CONTENT;

    public VideoFrameAdapter(Context context, List<VideoFrameData> dataList)
    {
        mContext = context;
        mDataList = dataList;
    }

    public void setParentPath(String parentPath)
    {
        mParentPath = parentPath;
    }

    public void setRotation(float rotation)
    {
        mRotation = rotation;
    }

    public void setImagWidth(int imagWidth)
    {
        mImagWidth = imagWidth;
        notifyDataSetChanged();
    }

    public List<VideoFrameData> getDataList()
    {
        return mDataList;
    }

    public void setDataList(List<VideoFrameData> dataList)
    {
        mDataList = dataList;
        notifyDataSetChanged();
    }

    @Override
    public FrameHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        ImageView view = new ImageView(mContext);
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        view.setBackgroundColor(Color.DKGRAY);
        return new FrameHolder(view);
    }

    @Override
    public void onBindViewHolder(FrameHolder holder, int position)
    {
        ImageView view = (ImageView) holder.itemView;
        view.setLayoutParams(new RecyclerView.LayoutParams(mImagWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        // A missing or unreadable file decodes to null, which clears the picture and leaves the
        // grey background showing.
        Bitmap frame = BitmapFactory.decodeFile(mParentPath + mDataList.get(position).getImageName());
        if (frame != null && mRotation != 0)
        {
            Matrix matrix = new Matrix();
            matrix.postRotate(mRotation);
            // A turn of 90 swaps the sides, so a 160x90 frame becomes 90x160; the true flag
            // smooths the rotated pixels.
            frame = Bitmap.createBitmap(frame, 0, 0, frame.getWidth(), frame.getHeight(), matrix, true);
        }
        view.setImageBitmap(frame);
    }

    @Override
    public int getItemCount()
    {
        return mDataList.size();
    }

    static class FrameHolder extends RecyclerView.ViewHolder
    {
        FrameHolder(ImageView itemView)
        {
            super(itemView);
        }
    }
}
