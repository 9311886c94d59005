/*
 * Stands in for JOGL 1.1.1's javax.media.opengl.DebugGL: JOGL 2.6.0's DebugGL2, which checks for a
 * GL error after each call and throws on one.
 */
package javax.media.opengl;

import com.jogamp.opengl.DebugGL2;

public class DebugGL extends GL{
	public DebugGL(GL gl){ super(new DebugGL2(gl.gl)); }
}
