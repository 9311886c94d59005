/*
 * Stands in for JOGL 1.1.1's com.sun.opengl.util.FPSAnimator: JOGL 2.6.0's, with the same start,
 * stop and isAnimating.
 */
package com.sun.opengl.util;

import com.jogamp.opengl.GLAutoDrawable;

public class FPSAnimator extends com.jogamp.opengl.util.FPSAnimator{
	public FPSAnimator(GLAutoDrawable drawable, int framesPerSecond){ super(drawable, framesPerSecond); }
}
