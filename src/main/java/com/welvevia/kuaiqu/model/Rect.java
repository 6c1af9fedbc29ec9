package com.welvevia.kuaiqu.model;

/**
 * A box in pixels: top-left corner and size.
 */
public class Rect {
	public int x;
	public int y;
	public int width;
	public int height;
}
