/*
 * Stands in for JOGL 1.1.1's com.sun.opengl.util.texture.Texture: JOGL 2.6.0's, bound on the
 * current context's GL.
 */
package com.sun.opengl.util.texture;

import com.jogamp.opengl.GLContext;
import com.jogamp.opengl.util.texture.TextureData;

public class Texture extends com.jogamp.opengl.util.texture.Texture{
	Texture(TextureData data){ super(GLContext.getCurrentGL(), data); }
	public void bind(){ bind(GLContext.getCurrentGL()); }
}
