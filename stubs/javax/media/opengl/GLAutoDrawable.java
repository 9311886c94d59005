/*
 * Stands in for JOGL 1.1.1's javax.media.opengl.GLAutoDrawable: what GLCanvas hands to its
 * listeners, holding the GL that they draw with.
 */
package javax.media.opengl;

public class GLAutoDrawable{
	private GL gl;
	GLAutoDrawable(GL gl){ this.gl=gl; }
	public GL getGL(){ return gl; }
	public void setGL(GL gl){ this.gl=gl; }
}
