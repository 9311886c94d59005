/*
 * Stands in for JOGL 1.1.1's javax.media.opengl.GL: the constants and calls that this program
 * makes, each handed on to JOGL 2.6.0's GL2. The *EXT framebuffer calls go to the core ones.
 */
package javax.media.opengl;

import java.nio.Buffer;

import com.jogamp.opengl.GL2;

/**
 * In JOGL 1.1.1 GL is an interface that the drawable supplies; here it is a concrete class
 * wrapping a GL2, so code such as ModelTest.gl can build one with new GL(...), and any constant or
 * call not listed here does not exist.
 */
public class GL{
	public static final int
		GL_DEPTH_TEST=GL2.GL_DEPTH_TEST, GL_SMOOTH=GL2.GL_SMOOTH, GL_CULL_FACE=GL2.GL_CULL_FACE,
		GL_FRONT=GL2.GL_FRONT, GL_FRONT_AND_BACK=GL2.GL_FRONT_AND_BACK, GL_CW=GL2.GL_CW, GL_CCW=GL2.GL_CCW,
		GL_BLEND=GL2.GL_BLEND, GL_SRC_ALPHA=GL2.GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA=GL2.GL_ONE_MINUS_SRC_ALPHA,
		GL_ONE=GL2.GL_ONE, GL_TEXTURE_2D=GL2.GL_TEXTURE_2D, GL_NICEST=GL2.GL_NICEST,
		GL_PERSPECTIVE_CORRECTION_HINT=GL2.GL_PERSPECTIVE_CORRECTION_HINT,
		GL_FRAMEBUFFER_EXT=GL2.GL_FRAMEBUFFER, GL_RENDERBUFFER_EXT=GL2.GL_RENDERBUFFER,
		GL_COLOR_ATTACHMENT0_EXT=GL2.GL_COLOR_ATTACHMENT0, GL_DEPTH_ATTACHMENT_EXT=GL2.GL_DEPTH_ATTACHMENT,
		GL_DEPTH_COMPONENT24=GL2.GL_DEPTH_COMPONENT24, GL_RGBA=GL2.GL_RGBA, GL_INT=GL2.GL_INT,
		GL_UNSIGNED_BYTE=GL2.GL_UNSIGNED_BYTE, GL_VIEWPORT_BIT=GL2.GL_VIEWPORT_BIT,
		GL_COLOR_BUFFER_BIT=GL2.GL_COLOR_BUFFER_BIT, GL_DEPTH_BUFFER_BIT=GL2.GL_DEPTH_BUFFER_BIT,
		GL_PROJECTION=GL2.GL_PROJECTION, GL_MODELVIEW=GL2.GL_MODELVIEW, GL_VIEWPORT=GL2.GL_VIEWPORT,
		GL_MODELVIEW_MATRIX=GL2.GL_MODELVIEW_MATRIX, GL_PROJECTION_MATRIX=GL2.GL_PROJECTION_MATRIX,
		GL_LIGHTING=GL2.GL_LIGHTING, GL_LIGHT0=GL2.GL_LIGHT0, GL_POSITION=GL2.GL_POSITION,
		GL_AMBIENT=GL2.GL_AMBIENT, GL_DIFFUSE=GL2.GL_DIFFUSE, GL_COLOR_MATERIAL=GL2.GL_COLOR_MATERIAL,
		GL_NORMALIZE=GL2.GL_NORMALIZE,
		GL_TRIANGLES=GL2.GL_TRIANGLES, GL_LINE_LOOP=GL2.GL_LINE_LOOP, GL_POINTS=GL2.GL_POINTS;

	final GL2 gl;
	public GL(GL2 gl){ this.gl=gl; }

	public void glEnable(int cap){ gl.glEnable(cap); }
	public void glDisable(int cap){ gl.glDisable(cap); }
	public void glShadeModel(int mode){ gl.glShadeModel(mode); }
	public void glCullFace(int mode){ gl.glCullFace(mode); }
	public void glFrontFace(int mode){ gl.glFrontFace(mode); }
	public void glBlendFuncSeparate(int srcRGB, int dstRGB, int srcAlpha, int dstAlpha){ gl.glBlendFuncSeparate(srcRGB, dstRGB, srcAlpha, dstAlpha); }
	public void glClearColor(float r, float g, float b, float a){ gl.glClearColor(r, g, b, a); }
	public void glHint(int target, int mode){ gl.glHint(target, mode); }
	public void glClear(int mask){ gl.glClear(mask); }
	public void glGenFramebuffersEXT(int n, int[] ids, int offset){ gl.glGenFramebuffers(n, ids, offset); }
	public void glBindFramebufferEXT(int target, int id){ gl.glBindFramebuffer(target, id); }
	public void glFramebufferTexture2DEXT(int target, int attachment, int texTarget, int texture, int level){ gl.glFramebufferTexture2D(target, attachment, texTarget, texture, level); }
	public void glGenRenderbuffersEXT(int n, int[] ids, int offset){ gl.glGenRenderbuffers(n, ids, offset); }
	public void glBindRenderbufferEXT(int target, int id){ gl.glBindRenderbuffer(target, id); }
	public void glRenderbufferStorageEXT(int target, int format, int width, int height){ gl.glRenderbufferStorage(target, format, width, height); }
	public void glFramebufferRenderbufferEXT(int target, int attachment, int bufferTarget, int buffer){ gl.glFramebufferRenderbuffer(target, attachment, bufferTarget, buffer); }
	public void glGenTextures(int n, int[] ids, int offset){ gl.glGenTextures(n, ids, offset); }
	public void glBindTexture(int target, int texture){ gl.glBindTexture(target, texture); }
	public void glTexImage2D(int target, int level, int internalFormat, int width, int height, int border, int format, int type, Buffer pixels){ gl.glTexImage2D(target, level, internalFormat, width, height, border, format, type, pixels); }
	public void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels){ gl.glReadPixels(x, y, width, height, format, type, pixels); }
	public void glPushAttrib(int mask){ gl.glPushAttrib(mask); }
	public void glPopAttrib(){ gl.glPopAttrib(); }
	public void glViewport(int x, int y, int width, int height){ gl.glViewport(x, y, width, height); }
	public void glMatrixMode(int mode){ gl.glMatrixMode(mode); }
	public void glLoadIdentity(){ gl.glLoadIdentity(); }
	public void glPushMatrix(){ gl.glPushMatrix(); }
	public void glPopMatrix(){ gl.glPopMatrix(); }
	public void glOrtho(double left, double right, double bottom, double top, double near, double far){ gl.glOrtho(left, right, bottom, top, near, far); }
	public void glScalef(float x, float y, float z){ gl.glScalef(x, y, z); }
	public void glGetIntegerv(int name, int[] values, int offset){ gl.glGetIntegerv(name, values, offset); }
	public void glGetDoublev(int name, double[] values, int offset){ gl.glGetDoublev(name, values, offset); }
	public void glLightfv(int light, int name, float[] values, int offset){ gl.glLightfv(light, name, values, offset); }
	public void glMaterialfv(int face, int name, float[] values, int offset){ gl.glMaterialfv(face, name, values, offset); }
	public void glColorMaterial(int face, int mode){ gl.glColorMaterial(face, mode); }
	public void glPointSize(float size){ gl.glPointSize(size); }
	public void glBegin(int mode){ gl.glBegin(mode); }
	public void glEnd(){ gl.glEnd(); }
	public void glNormal3f(float x, float y, float z){ gl.glNormal3f(x, y, z); }
	public void glColor4f(float r, float g, float b, float a){ gl.glColor4f(r, g, b, a); }
	public void glTexCoord2f(float s, float t){ gl.glTexCoord2f(s, t); }
	public void glVertex3f(float x, float y, float z){ gl.glVertex3f(x, y, z); }
}
