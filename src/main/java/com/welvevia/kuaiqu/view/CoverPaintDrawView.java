/*
 * Lets the user draw, move, resize and delete shapes over a background bitmap supplied by the base
 * view, and undo or redo them. Finished shapes live in allDrawToolsList in drawing order, and
 * undone ones live in leftDrawToolsList. onTouchEvent chooses an action on each press and stores
 * it as a numeric tag. onDraw reads that tag and either shows the stroke in progress or redraws
 * the kept shapes into the bitmap. Undo and redo only set the tag and invalidate, so their list
 * changes happen inside the next onDraw. The save methods draw the kept shapes onto the displayed
 * bitmap or a full-size copy and write it to a file.
 */
package com.welvevia.kuaiqu.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.telsabex.videoclip.utils.BitmapUtil;
import com.welvevia.kuaiqu.utils.KuaiquConfig;
import com.telsabex.videoclip.utils.L;
import com.welvevia.kuaiqu.utils.MathUtils;
import com.welvevia.kuaiqu.view.drawtool.DrawTool;
import com.welvevia.kuaiqu.view.drawtool.DrawToolFactory;
import com.welvevia.kuaiqu.view.drawtool.EndDrawTool;
import com.welvevia.kuaiqu.view.drawtool.MyPaint;
import com.welvevia.kuaiqu.view.drawtool.RectDrawTool;

import java.util.ArrayList;

public class CoverPaintDrawView extends AbstractDrawView {
    private Context mContext;
    private DrawTool mDrawTool;
   
    /**
     * Static, so one action tag is shared by every instance of this view. Its values are 0 draw a
     * new shape, 1 undo, 2 redo, 3 move, 4 resize and 5 delete; touch, undo/redo and the
     * default-rect methods set it, and onDraw reads it.
     */
    private static int mActionTag ;
    /**
     * Position in allDrawToolsList of the shape hit by the last press, or -1 when none.
     */
    private int indexDrawTool = -1;
    private ArrayList<DrawTool> allDrawToolsList;
    /**
     * Shapes taken off by undo, newest last, so redo restores them in the reverse order of
     * undoing.
     */
    private ArrayList<DrawTool> leftDrawToolsList;
    private Handler handler;
    public CoverPaintDrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        allDrawToolsList = new ArrayList<DrawTool>();
        leftDrawToolsList = new ArrayList<DrawTool>();
        mContext = context;
        // The tool used for new shapes; its style comes from the saved setting, and its paint is
        // copied into each finished shape.
        mDrawTool = DrawToolFactory.createDrawTool(context, KuaiquConfig.getDrawToolStyle(context));
    }

    /**
     *
     *
     * @描述 : 设置画笔颜色
     */
    public void setDrawToolColor(int color) {
        mDrawTool.paint.setColor(color);
        // Paint.setColor replaces the alpha as well, so the saved alpha is applied again after it.
        mDrawTool.paint.setAlpha(KuaiquConfig.getDrawToolAlpha(mContext));
        KuaiquConfig.setDrawToolColor(mContext, color);
    }


    public ArrayList<DrawTool> getAllDrawToolsList() {
        return allDrawToolsList;
    }

    public void setDrawToolStrokeWidth(float strokeWidth) {
        mDrawTool.paint.setStrokeWidth(strokeWidth);
        // The setting keeps only the whole part: a width of 4.7 is used by the paint but saved as
        // 4.
        KuaiquConfig.setDrawToolPensize(mContext, (int) strokeWidth);
    }

    public void addDefaultRepaintVideoDrawTool() {
        // 7: 矩形工具
        RectDrawTool rect = (RectDrawTool) DrawToolFactory.createDrawTool(mContext, DrawToolFactory.RECT_REPAINT_FILL_STYLE);
        // A fixed box from (50,50) to (450,230) in bitmap coordinates, marked done so it is drawn
        // as a finished shape.
        rect.startX=50;
        rect.startY=50;
        rect.endX=450;
        rect.endY=230;
         rect.setDoneFlag(true);
        
        allDrawToolsList.add(rect);
        // Tag 3 makes onDraw redraw every kept shape, this one included, into the bitmap.
        mActionTag = 3;
        L.l("======draw first rect=======");
        invalidate();
    }
    public void addDefaultCropVideoDrawTool() {
        // 8: 裁剪矩形工具
        RectDrawTool rect = (RectDrawTool) DrawToolFactory.createDrawTool(mContext, DrawToolFactory.RECT_CROP_FILL_STYLE);
        rect.startX=100;
        rect.startY=100;
        // endX is mWidth minus twice startX, and endY is two thirds of mHeight by integer
        // division: with 1080×900 the box runs from (100,100) to (880,600).
        rect.endX=mWidth-2*rect.startX;
        rect.endY=mHeight*2/3;
        rect.setDoneFlag(true);
        
        allDrawToolsList.add(rect);
        mActionTag = 3;
        L.l("======draw first rect=======" + mHeight);
        invalidate();
    }

    /**
     *
     *
     * @描述 : 设置画笔的Alpha值
     */
    public void setDrawToolAlpha(int alpha) {
        mDrawTool.paint.setAlpha(alpha);
        KuaiquConfig.setDrawToolAlpha(mContext, alpha);
    }

    /**
     *
     * @描述: 涂鸦全实心
     */
    public void setDrawToolFill() {
        mDrawTool.paint.setStyle(Paint.Style.FILL);
    }

    public void setDrawTool(DrawTool drawTool) {
        mDrawTool = drawTool;

        // Touch positions reach the tool in view coordinates through setDrawPoint, while shapes
        // are drawn into the bitmap, so the tool is given the bitmap's offset inside the view.
        mDrawTool.canvasMarginLeft = (int) currentDrawPoint.x;
        mDrawTool.canvasMarginTop = (int) currentDrawPoint.y;
    }

    /**
     *
     *
     * @描述 : 画图片
     *
     * @param directoryPath 本地文件路径
     *
     * @param picName 本地文件名字
     */
    public boolean reDrawBitmap(String directoryPath, String picName) {
        if (currentBackgroundBitmap != null) {
           
            // Draws straight into the displayed bitmap, so the shapes stay in it after saving.
            Canvas canvas = new Canvas(currentBackgroundBitmap);
            for (int i = 0; i < allDrawToolsList.size(); i++) {
                allDrawToolsList.get(i).drawTool(canvas);
            }

            // Returns whatever BitmapUtil.saveBitmap reports; the method returns false when no
            // bitmap is shown.
            return BitmapUtil.saveBitmap(currentBackgroundBitmap, directoryPath, picName);
        }

        return false;
    }

    public boolean reDrawBigBitmap(String directoryPath, String picName) {
        if (mBackgroundBitmap != null) {

            // Drawn on a copy, through a canvas scaled by 1/mBitmapScale, so the stored tools keep
            // their display coordinates and a second save gives the same picture. With
            // mBitmapScale 0.5, a width of 4 is drawn as 8 and startX 100 at 200.
            Bitmap bigBitmap = mBackgroundBitmap.copy(mBackgroundBitmap.getConfig(), true);
            Canvas canvas = new Canvas(bigBitmap);
            canvas.scale(1 / mBitmapScale, 1 / mBitmapScale);
            for (int i = 0; i < allDrawToolsList.size(); i++) {
                allDrawToolsList.get(i).drawTool(canvas);
            }

            return BitmapUtil.saveBitmap(bigBitmap, directoryPath, picName);
        }
        return false;
    }

    @Override
    public void setBackgroundBitmap(Bitmap bitmap, SHOW_TYPE showType, POSITION position) {
    	super.setBackgroundBitmap(bitmap, showType, position);
    	
    	// The base call may place the bitmap at a new offset, so the current tool's margins are
    	// refreshed after it.
    	mDrawTool.canvasMarginLeft=(int) currentDrawPoint.x;
    	mDrawTool.canvasMarginTop=(int) currentDrawPoint.y;
    }
    @Override
    public void onDraw(Canvas canvas) {
    	super.onDraw(canvas);
        L.l("====draw action tag:" + mActionTag);
        //前面一个逻辑是画当前操作的矩形，后面一个逻辑是回退操作后重绘已画了的矩形
        if (mActionTag == 0) {
            drawCurrentTool(canvas);
        } else if (mActionTag == 1 || mActionTag == 2) {
            rebackDraw(canvas, mActionTag);
        } else if (mActionTag == 3 || mActionTag == 4 || mActionTag == 5) {
            rebackDraw(canvas, mActionTag);
        }

    }

    /**
     * 回退操作
     */
    public void setRebackDraw(boolean back) {
        if (back) {
            // The tag is only read in onDraw, so the invalidate below is what carries out the undo
            // or redo.
            mActionTag = 1;
        } else {
            mActionTag = 2;
        }
        invalidate();
    }

    public void clearDrawTool() {
        mActionTag = 1;
        // Tag 1 with empty lists sends the next onDraw through the undo branch, which finds
        // nothing and sets the tag back to 0.
        allDrawToolsList.clear();
        leftDrawToolsList.clear();
        invalidate();
    }

    private void rebackDraw(Canvas canvas, int actionTag) {
        calculateBitmapScale(currentType);
        if (currentBackgroundBitmap != null) {
            canvas.drawBitmap(currentBackgroundBitmap, currentDrawPoint.x, currentDrawPoint.y, mPaint);

            if (actionTag == 1) {
                if (allDrawToolsList.size() > 0) {
                    // Undo moves the newest shape from the kept list to the end of the undone
                    // list, then draws the remaining shapes into the bitmap.
                    DrawTool drawTool = allDrawToolsList.get(allDrawToolsList.size() - 1);
                    if (null != drawTool) {
                        leftDrawToolsList.add(drawTool);
                        allDrawToolsList.remove(allDrawToolsList.size() - 1);
                    }
                    for (int i = 0; i < allDrawToolsList.size(); i++) {
                        allDrawToolsList.get(i).drawTool(new Canvas(currentBackgroundBitmap));
                    }
                } else {
                    allDrawToolsList.clear();
                }

                // Back to drawing mode, so later frames do not undo again.
                mActionTag = 0;
            } else if (actionTag == 2) {
                if (leftDrawToolsList.size() > 0) {
                    DrawTool drawTool = leftDrawToolsList.get(leftDrawToolsList.size() - 1);
                    if (null != drawTool) {
                        // 只加大于回撤下标的值，之前的取自动撤销层下标
                        if (drawTool.layerIndex > (allDrawToolsList.size())) {
                            allDrawToolsList.add(drawTool);
                        } else {
                            allDrawToolsList.add(drawTool.layerIndex, drawTool);
                        }
                        leftDrawToolsList.remove(leftDrawToolsList.size() - 1);
                    }

                } else {
                    leftDrawToolsList.clear();
                }
                if (allDrawToolsList.size() > 0) {
                    for (int i = 0; i < allDrawToolsList.size(); i++) {
                        allDrawToolsList.get(i).drawTool(new Canvas(currentBackgroundBitmap));
                    }
                }
                mActionTag = 0;

            } else if (actionTag == 3 || actionTag == 4 || actionTag == 5) {
                // Move, resize and delete leave the tag as it is, so every later frame draws all
                // kept shapes into the bitmap again.
                if (allDrawToolsList.size() > 0) {
                    for (int i = 0; i < allDrawToolsList.size(); i++) {
                        allDrawToolsList.get(i).drawTool(new Canvas(currentBackgroundBitmap));
                    }
                } else {
                    allDrawToolsList.clear();
                }
            }
        }
    }

    private void drawCurrentTool(Canvas canvas) {
        if (currentBackgroundBitmap != null) {

            // mDrawTool must be an EndDrawTool here. Once its stroke is done it is drawn into the
            // background bitmap, which is then shown, and the flag cleared; until then it is drawn
            // on the view only.
            if (((EndDrawTool) mDrawTool).getDoneFlag()) {
                Canvas c = new Canvas(currentBackgroundBitmap);
                mDrawTool.drawTool(c);
                canvas.drawBitmap(currentBackgroundBitmap, currentDrawPoint.x, currentDrawPoint.y, mPaint);
                ((EndDrawTool) mDrawTool).setDoneFlag(false);
            } else {
                canvas.drawBitmap(currentBackgroundBitmap, currentDrawPoint.x, currentDrawPoint.y, mPaint);

                // Clips to the bitmap's area in view coordinates, so the stroke in progress shows
                // only over the picture.
                canvas.clipRect(new Rect((int) currentDrawPoint.x, (int) currentDrawPoint.y, (int) (currentDrawPoint.x + currentBackgroundBitmap.getWidth()), (int) (currentDrawPoint.y + currentBackgroundBitmap.getHeight())));
                mDrawTool.drawTool(canvas);
            }
        }
    }

    /**
     * 判断点击事件是否在矩形右上角的圆内，返回所在矩形的下标，不在则返回 -1
     */
    private int isInRightTopCircle(MotionEvent event) {
        // 当前矩形坐标在圆内
        if (allDrawToolsList.size() > 0) {
            // Walks from the newest shape down, so where shapes overlap, the one drawn last is
            // hit.
            for (int i = allDrawToolsList.size() - 1; i > -1; i--) {
                DrawTool rectTool = allDrawToolsList.get(i);
                // Top-right corner: the largest x with the smallest y, whichever of start and end
                // holds them.
                float cornerX = Math.max(rectTool.startX, rectTool.endX);
                float cornerY = Math.min(rectTool.startY, rectTool.endY);
                if (rectTool instanceof RectDrawTool) {
                    // The press is tested against the square of half-side getCircleRadius around
                    // the corner. For a box from (50,50) to (450,230) with radius 20, that square
                    // spans x 430 to 470 and y 30 to 70.
                    float minCircleX = cornerX - ((RectDrawTool) rectTool).getCircleRadius();
                    float minCircleY = cornerY - ((RectDrawTool) rectTool).getCircleRadius();
                    float maxCircleX = cornerX + ((RectDrawTool) rectTool).getCircleRadius();
                    float maxCircleY = cornerY + ((RectDrawTool) rectTool).getCircleRadius();
                    // 初始化参数
                    float gestureX = event.getX() - currentDrawPoint.x;
                    float gestureY = event.getY() - currentDrawPoint.y;
                    // 调用在圆内方法
                    if (MathUtils.calculateInRect(new RectF(minCircleX, minCircleY, maxCircleX, maxCircleY), new PointF(gestureX, gestureY))) {
                        return i;
                    }
                }
            }

        }
        return -1;
    }

    /**
     * 判断点击事件是否在矩形右下角的圆内，返回所在矩形的下标，不在则返回 -1
     */
    private int isInRightCircle(MotionEvent event) {
        // 提取所有矩形的坐标 寻找点击的坐标是否在当前矩形内
        if (allDrawToolsList.size() > 0) {
            for (int i = allDrawToolsList.size() - 1; i > -1; i--) {
                DrawTool rectTool = allDrawToolsList.get(i);
                
                float cornerX = Math.max(rectTool.startX, rectTool.endX);
                // Bottom-right corner here: the largest x and the largest y.
                float cornerY = Math.max(rectTool.startY, rectTool.endY);
                if (rectTool instanceof RectDrawTool) {
                    float minCircleX = cornerX - ((RectDrawTool) rectTool).getCircleRadius();
                    float minCircleY = cornerY - ((RectDrawTool) rectTool).getCircleRadius();
                    float maxCircleX = cornerX + ((RectDrawTool) rectTool).getCircleRadius();
                    float maxCircleY = cornerY + ((RectDrawTool) rectTool).getCircleRadius();
                    // 初始化参数
                    float gestureX = event.getX() - currentDrawPoint.x;
                    float gestureY = event.getY() - currentDrawPoint.y;
                    // 调用在圆内方法
                    if (MathUtils.calculateInRect(new RectF(minCircleX, minCircleY, maxCircleX, maxCircleY), new PointF(gestureX, gestureY))) {
                        return i;
                    }
                }
            }

        }
        return -1;
    }

    private int isInRect(MotionEvent event) {

        L.l("=============count:" + allDrawToolsList.size() + "====x:" + event.getX() + "====y:" + event.getY());
        // 提取所有矩形的坐标 寻找点击的坐标是否在当前矩形内
        if (allDrawToolsList.size() > 0) {
            for (int i = allDrawToolsList.size() - 1; i > -1; i--) {
                DrawTool rectTool = allDrawToolsList.get(i);
                // Only RectDrawTool entries move (the other tools' moveDrawTool is empty), so only
                // they are tested, against the box spanned by their start and end points.
                float minRectX = Math.min(rectTool.startX, rectTool.endX);
                float minRectY = Math.min(rectTool.startY, rectTool.endY);
                float maxRectX = Math.max(rectTool.startX, rectTool.endX);
                float maxRectY = Math.max(rectTool.startY, rectTool.endY);
                // 初始化参数
                float gestureX = event.getX() - currentDrawPoint.x;
                float gestureY = event.getY() - currentDrawPoint.y;
                if (rectTool instanceof RectDrawTool && MathUtils.calculateInRect(new RectF(minRectX, minRectY, maxRectX, maxRectY), new PointF(gestureX, gestureY))) {
                    return i;
                }
            }
        }
        return -1;

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // The action is chosen only on the press and kept for the moves and release of the same
        // gesture. Corners are checked across all shapes before any body, so a press on a corner
        // wins over a press inside another shape.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // 设置按下事件下的判断 防止分发事件出现异常状况
            indexDrawTool = isInRightTopCircle(event);
            if (indexDrawTool > -1) {
                // 删除一个矩形
                mActionTag = 5;
            } else {
                // 判断当前手势point是否在矩形右下角圆内
                indexDrawTool = isInRightCircle(event);
                if (indexDrawTool > -1) {
                    // 调整矩形大小
                    mActionTag = 4;
                } else {
                    indexDrawTool = isInRect(event);
                    // 判断当前手势point是否在矩形内
                    if (indexDrawTool > -1) {
                        // 调整矩形位置
                        mActionTag = 3;
                    } else {
                        // 画新的矩形
                        mActionTag = 0;
                    }
                }
            }
        }
        if (mActionTag == 3) {
            // 移动矩形
            if (indexDrawTool > -1) {
                DrawTool rectTool = allDrawToolsList.get(indexDrawTool);
                // The tool gets raw view coordinates and the event itself; removing and re-adding
                // at the same index leaves the list order unchanged.
                rectTool.moveDrawTool(event.getX(), event.getY(), event);
                allDrawToolsList.remove(indexDrawTool);
                allDrawToolsList.add(indexDrawTool, rectTool);
            }
        } else if (mActionTag == 4) {
            // 调整矩形大小
            if (indexDrawTool > -1) {
                DrawTool rectTool = allDrawToolsList.get(indexDrawTool);
                if (rectTool instanceof RectDrawTool) {
                    float minRectX = Math.min(rectTool.startX, rectTool.endX);
                    float minRectY = Math.min(rectTool.startY, rectTool.endY);
                    float maxRectX = Math.max(rectTool.startX, rectTool.endX);
                    float maxRectY = Math.max(rectTool.startY, rectTool.endY);
                    ((RectDrawTool) rectTool).updateDrawTool(minRectX, minRectY, maxRectX, maxRectY, event.getX(), event.getY(), event);
                    allDrawToolsList.remove(indexDrawTool);
                    allDrawToolsList.add(indexDrawTool, rectTool);
                }
                L.l("=========is 4=====is index:" + indexDrawTool);
            }
        } else if (mActionTag == 5) {
            L.l("=========is 5====is index:" + indexDrawTool);
            // Deletion happens on the press, then the index is cleared so the rest of the gesture
            // does nothing. The shape is not put in the undone list, so redo cannot bring it back.
            if (indexDrawTool > -1 && (allDrawToolsList.size() > indexDrawTool)) {
                allDrawToolsList.remove(indexDrawTool);
                indexDrawTool = -1;
                L.l("=========is 5=1===is size:" + allDrawToolsList.size());
            }
        } else {
            // Every event of a new-shape gesture goes to the current tool, and on release a copy
            // of it is kept.
            mDrawTool.setDrawPoint(event.getX(), event.getY(), event);
            if (event.getAction() == MotionEvent.ACTION_UP) {
                try {

                    DrawTool drawTool = (DrawTool) mDrawTool.clone();
                    // The copy gets its own MyPaint with the current settings, so later colour,
                    // alpha or width changes on mDrawTool do not alter it.
                    drawTool.paint = new MyPaint();
                    drawTool.paint.setStyle(mDrawTool.paint.getStyle());
                    drawTool.paint.setAntiAlias(true);
                    drawTool.paint.setColor(mDrawTool.paint.getColor());
                    drawTool.paint.setAlpha(mDrawTool.paint.getAlpha());
                    drawTool.paint.setStrokeWidth(mDrawTool.paint.getStrokeWidth());
                    drawTool.paint.setStrokeJoin(Paint.Join.ROUND);
                    drawTool.paint.setStrokeCap(Paint.Cap.ROUND);
                    // layerIndex counts kept and undone shapes: with 3 kept and 1 undone it is 4,
                    // and redo uses it to put the shape back in place.
                    drawTool.layerIndex = allDrawToolsList.size() + leftDrawToolsList.size();
                    allDrawToolsList.add(drawTool);

                } catch (CloneNotSupportedException e) {

                    // A clone failure is only logged, and the finished shape is then not kept.
                    e.printStackTrace();
                }
            }

        }
        invalidate();
        // Returning true keeps this view receiving the moves and the release of each gesture.
        return true;
    }

}
