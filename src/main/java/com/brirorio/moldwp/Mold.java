/*
 * Holds one animated mold's spawn time, top-left screen position and current frame index, plus
 * static tables giving each kind's frame count and name format.
 */
package com.brirorio.moldwp;

public class Mold {
	// see /res/drawable for frame images
	static final int KIND_QUANTITY = 1;
	static final int[] FRAMES_QUANTITIES = new int[]{16};
	static final String[] FRAME_NAME_FORMATS = new String[]{"mold%04d"};
	
	int kind = 0;
    long birthTime;
    int curFrameIdx;
    int x, y;
    
    public Mold(long birthTime, int x, int y) {
    	this.birthTime = birthTime;
    	this.curFrameIdx = 0;
    	this.x = x;
    	this.y = y;
    }
}
