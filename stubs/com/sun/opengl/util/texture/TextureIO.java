/*
 * Stands in for JOGL 1.1.1's com.sun.opengl.util.texture.TextureIO: a texture made from an image on
 * the current context, by JOGL 2.6.0's AWTTextureIO.
 */
package com.sun.opengl.util.texture;

import java.awt.image.BufferedImage;

import com.jogamp.opengl.GLContext;
import com.jogamp.opengl.util.texture.awt.AWTTextureIO;

public class TextureIO{
	public static Texture newTexture(BufferedImage image, boolean mipmap){
		return new Texture(AWTTextureIO.newTextureData(GLContext.getCurrentGL().getGLProfile(), image, mipmap));
	}
}
