/*
 * Stands in for JOGL 1.1.1's javax.media.opengl.glu.GLU: JOGL 2.6.0's desktop GLU, which has the
 * same gluLookAt and gluUnProject.
 */
package javax.media.opengl.glu;

import com.jogamp.opengl.glu.gl2.GLUgl2;

public class GLU extends GLUgl2{}
