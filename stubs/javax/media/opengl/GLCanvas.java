/*
 * Stands in for JOGL 1.1.1's javax.media.opengl.GLCanvas: JOGL 2.6.0's AWT GLCanvas on the GL2
 * profile, with JOGL 1's listeners adapted to it.
 */
package javax.media.opengl;

import java.awt.EventQueue;

public class GLCanvas extends com.jogamp.opengl.awt.GLCanvas{
	private boolean displaying;
	public GLCanvas(){ super(new GLCapabilities()); }

	public void addGLEventListener(final GLEventListener listener){
		addGLEventListener(new com.jogamp.opengl.GLEventListener(){
			private GLAutoDrawable drawable;
			public void init(com.jogamp.opengl.GLAutoDrawable glDrawable){
				drawable=new GLAutoDrawable(new GL(glDrawable.getGL().getGL2()));
				listener.init(drawable);
			}
			public void display(com.jogamp.opengl.GLAutoDrawable glDrawable){
				displaying=true;
				try{ listener.display(drawable); }
				finally{ displaying=false; }
			}
			public void reshape(com.jogamp.opengl.GLAutoDrawable glDrawable, int x, int y, int width, int height){
				listener.reshape(drawable, x, y, width, height);
			}
			public void dispose(com.jogamp.opengl.GLAutoDrawable glDrawable){}
		});
	}

	/**
	 * A window closed from inside display would have JOGL 2 destroy the surface that it still holds
	 * locked, so its removal waits until the display call has returned.
	 */
	public void removeNotify(){
		if(!displaying){ super.removeNotify(); return; }
		if(getInputContext()!=null) getInputContext().removeNotify(this);
		EventQueue.invokeLater(() -> super.removeNotify());
	}
}
