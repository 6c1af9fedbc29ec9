/*
 * Turns a style number into a configured shape tool. The switch picks the class and the paint
 * style, STROKE for outlines and FILL for solid shapes. setDrawToolPaint then applies the color,
 * pen size and alpha read from KuaiquConfig for the given context. Outline and solid ovals and
 * rectangles share a class and differ only in paint style. Each rectangle class takes the context
 * for its icon resources.
 */
package com.welvevia.kuaiqu.view.drawtool;

import android.content.Context;
import android.graphics.Paint;

import com.welvevia.kuaiqu.utils.KuaiquConfig;

/**
 * 创建可绘制对象
 *
 */
public class DrawToolFactory {

	/**
	 * Style codes 0 to 8 are matched by createDrawTool's switch; any other value takes the default
	 * branch.
	 */
	public  static final int PEN_STYLE = 0;
	public  static final int LINE_STYLE = 1;
	public  static final int ARROW_STYLE = 2;
	public  static final int OVAL_STYLE = 3; //画空心圆
	public  static final int OVAL_FILL_STYLE = 4; //画实心圆
	public  static final int RECT_STYLE = 5; //画空心矩形
	public  static final int RECT_FILL_STYLE = 6; //画实心矩形
	public  static final int RECT_REPAINT_FILL_STYLE = 7; //重绘实心矩形
	public  static final int RECT_CROP_FILL_STYLE = 8; //显示裁剪框
	
	/**
	 * 根据style不同，创建不同的画图工具
	 * @param context
	 * @param style
	 * @return 画图工具，未知style时返回画笔工具
	 */
	public static DrawTool createDrawTool(Context context,int style){
		DrawTool drawTool;
		// Each case reads the three config values when the tool is created, so a tool keeps the
		// settings in force at that moment.
		switch (style) {
		
		case PEN_STYLE:
			drawTool = new PenDrawTool();
			drawTool.paint.setStyle(Paint.Style.STROKE);
			setDrawToolPaint(drawTool,KuaiquConfig.getDrawToolColor(context),KuaiquConfig.getDrawToolPensize(context),KuaiquConfig.getDrawToolAlpha(context));
			break;
			
		case LINE_STYLE:
			drawTool = new LineDrawTool();
			drawTool.paint.setStyle(Paint.Style.STROKE);
			setDrawToolPaint(drawTool,KuaiquConfig.getDrawToolColor(context),KuaiquConfig.getDrawToolPensize(context),KuaiquConfig.getDrawToolAlpha(context));
			break;
			
		case ARROW_STYLE:
			drawTool = new ArrowDrawTool();
			drawTool.paint.setStyle(Paint.Style.STROKE);
			setDrawToolPaint(drawTool,KuaiquConfig.getDrawToolColor(context),KuaiquConfig.getDrawToolPensize(context),KuaiquConfig.getDrawToolAlpha(context));
			break;
			
		case OVAL_STYLE:
			drawTool = new OvalDrawTool();
			drawTool.paint.setStyle(Paint.Style.STROKE);
			setDrawToolPaint(drawTool,KuaiquConfig.getDrawToolColor(context),KuaiquConfig.getDrawToolPensize(context),KuaiquConfig.getDrawToolAlpha(context));
			break;
		case OVAL_FILL_STYLE:
			drawTool = new OvalDrawTool();
			drawTool.paint.setStyle(Paint.Style.FILL);
			setDrawToolPaint(drawTool,KuaiquConfig.getDrawToolColor(context),KuaiquConfig.getDrawToolPensize(context),KuaiquConfig.getDrawToolAlpha(context));
			break;
			
		case RECT_STYLE:
			drawTool = new RectDrawTool(context);
			drawTool.paint.setStyle(Paint.Style.STROKE);
			setDrawToolPaint(drawTool,KuaiquConfig.getDrawToolColor(context),KuaiquConfig.getDrawToolPensize(context),KuaiquConfig.getDrawToolAlpha(context));
			break;
			
		case RECT_FILL_STYLE:
			drawTool = new RectDrawTool(context);
			drawTool.paint.setStyle(Paint.Style.FILL);
			setDrawToolPaint(drawTool,KuaiquConfig.getDrawToolColor(context),KuaiquConfig.getDrawToolPensize(context),KuaiquConfig.getDrawToolAlpha(context));
			break;
			
		case RECT_REPAINT_FILL_STYLE:
			drawTool = new RepaintRectDrawTool(context);
			drawTool.paint.setStyle(Paint.Style.FILL);
			setDrawToolPaint(drawTool,KuaiquConfig.getDrawToolColor(context),KuaiquConfig.getDrawToolPensize(context),KuaiquConfig.getDrawToolAlpha(context));
			break;
		
		case RECT_CROP_FILL_STYLE:
			drawTool = new CropRectDrawTool(context);
			drawTool.paint.setStyle(Paint.Style.FILL);
			setDrawToolPaint(drawTool,KuaiquConfig.getDrawToolColor(context),KuaiquConfig.getDrawToolPensize(context),KuaiquConfig.getDrawToolAlpha(context));
			break;
			
		// An unknown style gets a PenDrawTool whose MyPaint is left at its defaults. Here no
		// style, color, width or anti-aliasing is set, unlike every other case.
		default:
			drawTool = new PenDrawTool();
			break;
		}
		return drawTool;
	}
	
	/**
	 * 设置Paint参数
	 * @param drawTool
	 * @param color
	 * @param pensize
	 * @param alpha
	 */
	private static void setDrawToolPaint(DrawTool drawTool,int color,int pensize,int alpha){
		drawTool.paint.setAntiAlias(true); //抗锯齿
		drawTool.paint.setColor(color);
		// setColor also sets the alpha from the color, so calling setAlpha afterwards lets the
		// configured alpha take effect; the reverse order would lose it.
		drawTool.paint.setAlpha(alpha);
		// The integer pen size becomes the stroke width in pixels; ArrowDrawTool enlarges its head
		// from this when it exceeds 10.
		drawTool.paint.setStrokeWidth(pensize);
		drawTool.paint.setStrokeJoin(Paint.Join.ROUND);
		drawTool.paint.setStrokeCap(Paint.Cap.ROUND);
	}
	
}
