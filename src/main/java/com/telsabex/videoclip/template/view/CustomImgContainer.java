/*
 * Hosts child views placed at their margins and lets the user pick one by touch, drag it, turn and
 * resize it with a handle at its top-right corner, and remove it with a handle at its top-left
 * corner. Touch handling and drawing share state: selectedIndex, isEditMode and mStatus decide
 * what a gesture does, and dispatchDraw sets the handle positions in rotateCenter and deleteRect
 * that the next ACTION_DOWN tests against. ACTION_DOWN must come first in a gesture, because it
 * records the centre, angle, scale, grab offset and finger distance that each ACTION_MOVE works
 * from.
 */
package com.telsabex.videoclip.template.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.telsabex.videoclip.R;
import com.telsabex.videoclip.template.utils.LogUtil;
import com.telsabex.videoclip.template.utils.MathUtils;
import com.telsabex.videoclip.template.utils.ViewUtils;
import com.telsabex.videoclip.utils.L;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class CustomImgContainer extends ViewGroup {

    private static final String TAG = "CustomImgContainer";
    /**
     * Gesture modes held in mStatus: INIT applies no change, DRAG moves the selected child's
     * frame, ROTATE_ZOOM changes its rotation and scale.
     */
    public static final int STATUS_INIT = 0;
    public static final int STATUS_DRAG = 1;
    public static final int STATUS_ROTATE_ZOOM = 2;

    /**
     * Scale bounds, applied both to each move's ratio and to the child's total scale.
     */
    public static final float MIN_SCALE = 0.3f;
    public static final float MAX_SCALE = 10.0f;
    public static final float DEFAULT_SCALE = 1f;

    public static final float DEFAULT_DEGREE = 0;
    Context context;
    private Rect rect = new Rect();

    /**
     * Index into the child list of the selected child, or -1 when none is selected.
     */
    int selectedIndex = -1;

    private float mDegree = DEFAULT_DEGREE;
    private float mScale = DEFAULT_SCALE;
    private int mStatus = STATUS_INIT;
    private PointF mPreMovePointF = new PointF();
    private PointF mCurMovePointF = new PointF();
    private PointF mCenterPoint = new PointF();

    private boolean scaleFlag = true;
    /**
     * Bounding box of all children, in this container's coordinates, recomputed on every onLayout
     * pass.
     */
    public double minTop, minLeft, maxBottom, maxRight;


    public boolean isScaleFlag() {
        return scaleFlag;
    }

    public void setScaleFlag(boolean scaleFlag) {
        this.scaleFlag = scaleFlag;
    }

    /**
     * Finger-to-centre distance at the previous event, used as the denominator of the next scale
     * ratio.
     */
    private float lastLength;

    /**
     * Offset of the finger from the child's left and top edges at ACTION_DOWN, so a drag keeps the
     * grabbed point under the finger.
     */
    private int deltaX;
    private int deltaY;
    boolean isMoved = false;
    Bitmap rotateBitmap; // 旋转图标
    Bitmap deleteBitmap; // 删除图标

    /**
     * Handle centres, replaced on each edit-mode draw with the child's current top-right and
     * top-left corners.
     */
    PointF rotateCenter = new PointF();
    PointF deleteCenter = new PointF();

    RectF rotateRect;
    RectF deleteRect;
    private int mRotateBitmapWidth;
    private int mRotateBitmapHeight;
    private int mDeleteBitmapWidth;
    private int mDeleteBitmapHeight;

    public CustomImgContainer(Context context) {
        super(context);
        init(context);
    }

    public CustomImgContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomImgContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * When true, dispatchDraw draws the outline and handles and ACTION_MOVE is acted on;
     * judgeStatus also sets it on each ACTION_DOWN.
     */
    private boolean isEditMode;

    public void setIsEditMode(boolean isEditMode) {
        this.isEditMode = isEditMode;
        invalidate();
    }

    /**
     * All three constructors call this, so both icons are decoded and their sizes cached before
     * any draw or touch.
     */
    private void init(Context context) {
        this.context = context;
        rotateBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_rotate);
        deleteBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_delete);
        mRotateBitmapWidth = rotateBitmap.getWidth();
        mRotateBitmapHeight = rotateBitmap.getHeight();
        mDeleteBitmapWidth = deleteBitmap.getWidth();
        mDeleteBitmapHeight = deleteBitmap.getHeight();
        rotateRect = new RectF();
        deleteRect = new RectF();
    }

    /**
     * Width and height are each the sum over all children of their size plus margins, not the
     * maximum; two 100 by 50 children with 10 px margins give 240 by 140. The sum is used only
     * when the spec mode is not EXACTLY.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        measureChildren(widthMeasureSpec, heightMeasureSpec);

        int w = 0;
        int h = 0;
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            int mw = child.getMeasuredWidth();
            int mh = child.getMeasuredHeight();
            // This cast holds because the generateLayoutParams overrides give every child
            // MarginLayoutParams.
            MarginLayoutParams layoutParams = (MarginLayoutParams) child.getLayoutParams();
            w += mw + layoutParams.leftMargin + layoutParams.rightMargin;
            h += mh + layoutParams.topMargin + layoutParams.bottomMargin;
        }
        w = Math.max(w, 0);
        h = Math.max(h, 0);
        int realW = widthMode == MeasureSpec.EXACTLY ? widthSize : w;
        int realH = heightMode == MeasureSpec.EXACTLY ? heightSize : h;
        setMeasuredDimension(realW, realH);
    }

    /**
     * Each child is placed at its leftMargin and topMargin with its measured size; the l and t
     * passed in are not used, so margins act as absolute positions.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        minTop = minLeft = maxBottom = maxRight = 0;
        for (int i = 0; i < count; i++) {
            View childView = getChildAt(i);
            int mw = childView.getMeasuredWidth();
            int mh = childView.getMeasuredHeight();

            MarginLayoutParams layoutParams = (MarginLayoutParams) childView.getLayoutParams();
            int fl = layoutParams.leftMargin;
            int ft = layoutParams.topMargin;
            int fr = fl + mw;
            int fb = ft + mh;

            childView.layout(fl, ft, fr, fb);
            if (i == 0) {
                minTop = ft;
                minLeft = fl;
                maxBottom = fb;
                maxRight = fr;
            } else {
                // Each of these keeps the running minimum or maximum; with minLeft 20 and fl 5, 20
                // - 5 > 0 so minLeft becomes 5.
                minLeft = minLeft - fl > 0 ? fl : minLeft;
                minTop = minTop - ft > 0 ? ft : minTop;
                maxRight = maxRight - fr > 0 ? maxRight : fr;
                maxBottom = maxBottom - fb > 0 ? maxBottom : fb;
            }
        }
    }

    /**
     * These three overrides keep MarginLayoutParams on every child, which onMeasure, onLayout and
     * the drag code cast to.
     */
    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(MarginLayoutParams.MATCH_PARENT,
                MarginLayoutParams.MATCH_PARENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    /**
     * With no selection this asks for index -1, for which ViewGroup.getChildAt returns null.
     */
    public View getSelectedIndexView() {
        return getChildAt(getSelectedIndex());
    }

    /**
     * Stores the index without checking it or redrawing.
     */
    public void setSelectedIndex(int index) {
        this.selectedIndex = index;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }


    /**
     * While a child is selected, the rotate handle wins if the touch lies within half the smaller
     * icon side of rotateCenter. For a 48 by 40 icon that is 20 px. That side uses integer division.
     * rotateCenter is the position from the last edit-mode draw.
     */
    private int judgeStatus(float x, float y) {

        // Besides choosing a mode, this changes state: a miss on the handle runs a topmost-first
        // hit test, and a hit selects that child and turns edit mode on, while a miss turns edit
        // mode off and leaves selectedIndex as it was.
        PointF touchPoint = new PointF(x, y);
        //触摸点落在旋转按钮范围内
        if (selectedIndex != -1 && MathUtils.distance4PointF(touchPoint, rotateCenter)
                < Math.min(mRotateBitmapWidth / 2, mRotateBitmapHeight / 2)) {
            return STATUS_ROTATE_ZOOM;
        } else {
            int touchedIndex = findTopChildInsideView((int) x, (int) y);
            if (touchedIndex == -1) {
                isEditMode = false;
                return STATUS_INIT;
            } else {
                isEditMode = true;
                selectedIndex = touchedIndex;
                return STATUS_DRAG;
            }
        }
    }


    /**
     * The whole gesture is handled here; only ACTION_DOWN, and ACTION_UP after a still tap in edit
     * mode, go on to the children through super. With no children it returns false, so the rest of
     * the gesture is not delivered.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int childCount = getChildCount();
        if (childCount == 0) {
            return false;
        }
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                isMoved = false;
                //点击删除按钮
                if (selectedIndex != -1 && isEditMode && ViewUtils.isInButton(ev, deleteRect)) {
                    removeViewAt(selectedIndex);
                    selectedIndex = -1;
                    return false;
                }
                mStatus = judgeStatus(ev.getX(), ev.getY());
                // These values are the baselines that each following ACTION_MOVE compares against.
                if (selectedIndex != -1) {
                    mCenterPoint.set(MathUtils.getCenterPoint(getChildAt(selectedIndex)));
                    mDegree = getChildAt(selectedIndex).getRotation();
                    mScale = getChildAt(selectedIndex).getScaleX();
                    // With a touch at x 150 on a child whose left is 100, deltaX is 50; a move to
                    // x 180 later puts the left edge at 130.
                    deltaX = x - getChildAt(selectedIndex).getLeft();
                    deltaY = y - getChildAt(selectedIndex).getTop();
                    lastLength = MathUtils.diagonalLength(ev, mCenterPoint);
                    mPreMovePointF.set(ev.getX(), ev.getY());
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if(!isEditMode){
                    return false;
                }
                isMoved = true;
                if (mStatus == STATUS_DRAG) {
                    // Only the Rect object is reused here; all four sides are overwritten just
                    // below.
                    Rect newFrame = ViewUtils.getRectInScreen(getChildAt(selectedIndex));
                    newFrame.left = x - deltaX;
                    newFrame.top = y - deltaY;
                    newFrame.right = newFrame.left + getChildAt(selectedIndex).getWidth();
                    newFrame.bottom = newFrame.top + getChildAt(selectedIndex).getHeight();

                    getChildAt(selectedIndex).layout(newFrame.left, newFrame.top, newFrame.right, newFrame.bottom);
                    L.l("======move=======new rect left:" +newFrame.left + "=====top:" + newFrame.top
                            + "=====right:" + newFrame.right+ "===bottom:" + newFrame.bottom);
                    L.l("=======move ======new width:" + getChildAt(selectedIndex).getWidth()
                            +"======new height:" + getChildAt(selectedIndex).getHeight());
                    // Writing the new position into the margins lets the next onLayout keep the
                    // child where it was dragged.
                    MarginLayoutParams layoutParams = (MarginLayoutParams) getChildAt(selectedIndex).getLayoutParams();
                    layoutParams.leftMargin = newFrame.left;
                    layoutParams.topMargin = newFrame.top;
                    invalidate();
                } else if (mStatus == STATUS_ROTATE_ZOOM) {
                    mCurMovePointF.set(ev.getX(), ev.getY());
                    float scale = getChildAt(selectedIndex).getScaleX();
                    // Ratio of the current finger distance to the previous one, so scaling builds
                    // up step by step: lastLength 100 and now 120 give 1.2, and a child at scale
                    // 1.5 becomes 1.8.
                    float tmpScale = MathUtils.diagonalLength(ev, mCenterPoint) / lastLength;
                    if (tmpScale <= MIN_SCALE) {
                        tmpScale = MIN_SCALE;
                    } else if (tmpScale >= MAX_SCALE) {
                        tmpScale = MAX_SCALE;
                    }
                    double lineA = MathUtils.distance4PointF(mCenterPoint, mPreMovePointF);
                    double lineB = MathUtils.distance4PointF(mPreMovePointF, mCurMovePointF);
                    double lineC = MathUtils.distance4PointF(mCenterPoint, mCurMovePointF);
                    // Law of cosines for the angle at the centre between the previous and current
                    // touch points. With centre (0,0), previous (100,0) and current (0,100), lineA
                    // and lineC are 100 and lineB is about 141.4, so cosB is 0 and the turn is 90
                    // degrees. Capping at 1 keeps rounding from making acos return NaN.
                    double cosB = (lineA * lineA + lineC * lineC - lineB * lineB) / (2 * lineA * lineC);
                    if (cosB >= 1) {
                        cosB = 1;
                    }
                    double radianB = Math.acos(cosB);
                    float newDegree = (float) MathUtils.radianToDegree(radianB);
                    PointF centerToPreMovePointVector = new PointF(mPreMovePointF.x - mCenterPoint.x,
                            mPreMovePointF.y - mCenterPoint.y);
                    PointF centerToCurMovePointVector = new PointF(mCurMovePointF.x - mCenterPoint.x,
                            mCurMovePointF.y - mCenterPoint.y);
                    //向量叉乘结果，如果结果为负数，表示为逆时针，结果为正数表示顺时针
                    float result = centerToPreMovePointVector.x * centerToCurMovePointVector.y
                            - centerToPreMovePointVector.y * centerToCurMovePointVector.x;
                    // In the same example the cross product is 100*100 - 0*0 = 10000, which is
                    // positive, so the turn stays +90; with y pointing down this is clockwise, the
                    // same direction a positive setRotation turns.
                    if (result < 0) {
                        newDegree = -newDegree;
                    }
                    // Adds the step to the angle read from the child at ACTION_DOWN.
                    mDegree = mDegree + newDegree;
                    mScale = scale * tmpScale;
                    if (mScale <= MIN_SCALE) {
                        mScale = MIN_SCALE;
                    } else if (mScale >= MAX_SCALE) {
                        mScale = MAX_SCALE;
                    }
                    // Reset so the next move's ratio is measured from this position.
                    lastLength = MathUtils.diagonalLength(ev, mCenterPoint);
                    //进行旋转和缩放处理
                    getChildAt(selectedIndex).setRotation(mDegree);
                    getChildAt(selectedIndex).setScaleX(mScale);
                    getChildAt(selectedIndex).setScaleY(mScale);
                    invalidate();
                    MarginLayoutParams layoutParams = (MarginLayoutParams) getChildAt(selectedIndex).getLayoutParams();
                    L.l("===========roate==========margin left:" + layoutParams.leftMargin
                          + "====margin right:" + layoutParams.rightMargin + "====margin top:" + layoutParams.topMargin
                          + "===margin bottom:" + layoutParams.bottomMargin);
                    L.l("===========rotate width:" + getChildAt(selectedIndex).getWidth()
                            + "=====height:" + getChildAt(selectedIndex).getHeight());
                    L.l("=============rotate rotation:" + getChildAt(selectedIndex).getRotation()
                            + "======scale X:" + getChildAt(selectedIndex).getScaleX() + "=====scale Y:"
                            + getChildAt(selectedIndex).getScaleY());
                    L.l("=============rotate center pointer x:" + mCenterPoint.x + "=====y:" + mCenterPoint.y);
                    // Becomes the previous point for the next step's angle.
                    mPreMovePointF.set(mCurMovePointF);
                }
                // Consumed here without passing to children, so children never see move events.
                return true;
            case MotionEvent.ACTION_UP:
                invalidate();
                mStatus = STATUS_INIT;
                // A tap in edit mode without movement falls through to super so the child gets the
                // ACTION_UP; any other release returns false.
                if (!isMoved && isEditMode) {
                    break;
                }
                return false;
            default:
                break;
        }
        super.dispatchTouchEvent(ev);
        return true;
    }

    /**
     * Always returns false; the ACTION_DOWN and ACTION_MOVE case gives the same result as the
     * default.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                return false;

        }

        return false;
    }

    /**
     * Searches from the last child, which is drawn on top, against unrotated, unscaled layout
     * bounds; right and bottom edges are excluded.
     */
    public View findTopChildUnder(int x, int y) {
        final int childCount = getChildCount();
        for (int i = childCount - 1; i >= 0; i--) {
            final View child = getChildAt(i);
            if (x >= child.getLeft() && x < child.getRight()
                    && y >= child.getTop() && y < child.getBottom()) {
                return child;
            }
        }
        return null;
    }

    /**
     * Same search as findTopChildUnder, but returns the index, or -1 when no child contains the
     * point.
     */
    public int findTopChildUnderIndex(int x, int y) {
        final int childCount = getChildCount();
        for (int i = childCount - 1; i >= 0; i--) {
            final View child = getChildAt(i);
            if (x >= child.getLeft() && x < child.getRight()
                    && y >= child.getTop() && y < child.getBottom()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Topmost-first search that leaves the per-child containment test to MathUtils.calculatePoint.
     */
    public int findTopChildInsideView(PointF touchPoint) {
        final int childCount = getChildCount();
        for (int i = childCount - 1; i >= 0; i--) {
            final View child = getChildAt(i);
            if (MathUtils.calculatePoint(child, touchPoint)) {
                return i;
            }
        }
        return -1;
    }

    public int findTopChildInsideView(int x, int y) {
        final int childCount = getChildCount();
        for (int i = childCount - 1; i >= 0; i--) {
            final View child = getChildAt(i);
            if (MathUtils.calculatePoint(child, new PointF(x, y))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Children are drawn first so the outline and icons are painted over them. A container nested
     * in another CustomImgContainer draws no overlay.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if(getParent()!=null && getParent() instanceof  CustomImgContainer){
            LogUtil.d("zzd", "dispatchDraw====> getParent() != null");
            return;
        }
        LogUtil.d("zzd", "selectedIndex:"+selectedIndex+", isEditMode:"+isEditMode);
        if( getSelectedIndex()!=-1 && isEditMode){
            Paint paint=new Paint();
            paint.setAntiAlias(true);
            paint.setColor(Color.RED);
            paint.setStrokeWidth(3);
            paint.setStyle(Paint.Style.STROKE);

            View child = getChildAt(selectedIndex);
            // Each corner is scaled about the centre by scaleX and then rotated by the child's
            // rotation; scaleX serves both axes because the touch code always sets X and Y scale
            // to the same value.
            PointF centerPoint = MathUtils.getCenterPoint(child);
            double scaleX = child.getScaleX();

            PointF pointFLT = MathUtils.getNewPointWithDegree(
                    MathUtils.getNewPointWithScale(MathUtils.getLTPoint(child),centerPoint,scaleX),centerPoint,child.getRotation());
            PointF pointFLB = MathUtils.getNewPointWithDegree(
                    MathUtils.getNewPointWithScale(MathUtils.getLBPoint(child),centerPoint,scaleX),centerPoint,child.getRotation());
            PointF pointFRT = MathUtils.getNewPointWithDegree(
                    MathUtils.getNewPointWithScale(MathUtils.getRTPoint(child),centerPoint,scaleX),centerPoint,child.getRotation());
            PointF pointFRB = MathUtils.getNewPointWithDegree(
                    MathUtils.getNewPointWithScale(MathUtils.getRBPoint(child),centerPoint,scaleX),centerPoint,child.getRotation());

            Path path = new Path();
            path.reset();
            // The path returns to the top-left corner and then retraces the top edge.
            path.moveTo(pointFLT.x,pointFLT.y);
            path.lineTo(pointFRT.x,pointFRT.y);
            path.lineTo(pointFRB.x,pointFRB.y);
            path.lineTo(pointFLB.x,pointFLB.y);
            path.lineTo(pointFLT.x,pointFLT.y);
            path.lineTo(pointFRT.x,pointFRT.y);
            canvas.drawPath(path,paint);

            // This corner becomes the rotate handle that judgeStatus tests on the next
            // ACTION_DOWN.
            rotateCenter = pointFRT;
            // The icon box is centred on the corner; with x at 200 and a 48 px icon it spans 176
            // to 224. Half the width uses integer division and the ends are truncated to int.
            rotateRect.left = (int) (rotateCenter.x - mRotateBitmapWidth / 2);
            rotateRect.right = (int) (rotateCenter.x + mRotateBitmapWidth / 2);
            rotateRect.top = (int) (rotateCenter.y - mRotateBitmapHeight / 2);
            rotateRect.bottom = (int) (rotateCenter.y + mRotateBitmapHeight / 2);
            canvas.drawBitmap(rotateBitmap, null, rotateRect, null);

            // This corner becomes the delete handle, and deleteRect is what ACTION_DOWN passes to
            // ViewUtils.isInButton.
            deleteCenter = pointFLT;
            deleteRect.left = (int) (deleteCenter.x - mDeleteBitmapWidth / 2);
            deleteRect.right = (int) (deleteCenter.x + mDeleteBitmapWidth / 2);
            deleteRect.top = (int) (deleteCenter.y - mDeleteBitmapHeight / 2);
            deleteRect.bottom = (int) (deleteCenter.y + mDeleteBitmapHeight / 2);
            canvas.drawBitmap(deleteBitmap, null, deleteRect, null);
        }
    }

}
