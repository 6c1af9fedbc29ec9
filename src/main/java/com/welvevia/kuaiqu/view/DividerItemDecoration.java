package com.welvevia.kuaiqu.view;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // retrieve the position of the view
        super.getItemOffsets(outRect, view, parent, state);
        int itemPosition = parent.getChildAdapterPosition(view);
        // if it's the first position don't do anything
        if (itemPosition != 0) {
            // Every item but the first gets a 1px top gap; a view at NO_POSITION (-1) gets it too.
            outRect.top = 1;
        }
    }
}
