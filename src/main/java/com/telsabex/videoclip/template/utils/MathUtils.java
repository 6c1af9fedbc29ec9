package com.telsabex.videoclip.template.utils;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

/**
 * Plane geometry for the template canvas: points of a child's frame, turned and scaled about its centre
 * as the child is drawn.
 */
public class MathUtils {

	public static double distance4PointF(PointF a, PointF b) {
		return Math.hypot(a.x - b.x, a.y - b.y);
	}

	public static PointF getCenterPoint(View view) {
		return new PointF((view.getLeft() + view.getRight()) / 2f, (view.getTop() + view.getBottom()) / 2f);
	}

	/** Distance of the touch from the centre. */
	public static float diagonalLength(MotionEvent event, PointF center) {
		return (float) Math.hypot(event.getX() - center.x, event.getY() - center.y);
	}

	public static double radianToDegree(double radian) {
		return radian * 180 / Math.PI;
	}

	/** Whether the point lies on the child as drawn (its frame scaled and turned about its centre). */
	public static boolean calculatePoint(View view, PointF point) {
		PointF center = getCenterPoint(view);
		PointF p = getNewPointWithDegree(point, center, -view.getRotation());
		float scale = view.getScaleX() == 0 ? 1 : view.getScaleX();
		return Math.abs(p.x - center.x) * 2 <= view.getWidth() * scale && Math.abs(p.y - center.y) * 2 <= view.getHeight() * scale;
	}

	/** The point turned about the centre by the degrees (clockwise on the screen, as View.setRotation). */
	public static PointF getNewPointWithDegree(PointF point, PointF center, double degree) {
		double r = Math.toRadians(degree);
		double dx = point.x - center.x;
		double dy = point.y - center.y;
		return new PointF((float) (center.x + dx * Math.cos(r) - dy * Math.sin(r)), (float) (center.y + dx * Math.sin(r) + dy * Math.cos(r)));
	}

	public static PointF getNewPointWithScale(PointF point, PointF center, double scale) {
		return new PointF((float) (center.x + (point.x - center.x) * scale), (float) (center.y + (point.y - center.y) * scale));
	}

	public static PointF getLTPoint(View view) {
		return new PointF(view.getLeft(), view.getTop());
	}

	public static PointF getLBPoint(View view) {
		return new PointF(view.getLeft(), view.getBottom());
	}

	public static PointF getRTPoint(View view) {
		return new PointF(view.getRight(), view.getTop());
	}

	public static PointF getRBPoint(View view) {
		return new PointF(view.getRight(), view.getBottom());
	}
}
