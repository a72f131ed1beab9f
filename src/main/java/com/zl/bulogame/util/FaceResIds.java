/*
 * Holds a fixed array of integer resource ids that callers look up by index.
 */
package com.zl.bulogame.util;

public class FaceResIds {

	public static int[] ids = {
		2130838227, 
		2130838235, 
		2130838236, 
		2130838237, 
		2130838238, 
		2130838239, 
		2130838240, 
		2130838241, 
		2130838242,
		2130838228, 
		2130838229, 
		2130838230, 
		2130838231, 
		2130838232, 
		2130838233, 
		2130838234
	};
}
