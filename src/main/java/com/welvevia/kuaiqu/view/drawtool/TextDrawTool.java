/*
 * Declares TextDrawTool with no members; it does not extend DrawTool.
 */
package com.welvevia.kuaiqu.view.drawtool;

public class TextDrawTool {

	
}
