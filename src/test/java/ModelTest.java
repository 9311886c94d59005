/*
 * Holds the file, mesh and GL helpers that EditTest and ImportTest share, and tests simple.vtm:
 * merging and subtracting a second model, a save and reload that gives identical text, skeletal
 * playback of the drawn positions, and VRML export. The helpers are static and keep no state; gl()
 * alone has a lasting effect, leaving an offscreen context current on the calling thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import javax.media.opengl.GL;
import javax.media.opengl.GLCapabilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLDrawableFactory;
import com.jogamp.opengl.GLProfile;

public class ModelTest{
	/**
	 * The file in App's directory is only read; the test that writes beside the model copies it
	 * into the temporary folder first.
	 */
	static final String SIMPLE=App.getAppDir()+"/simple.vtm";
	@Rule public TemporaryFolder folder=new TemporaryFolder();
	
	/**
	 * A fresh Mesh loaded with true gets the file's triangles added to an empty model;
	 * openMergeSubtractAndSaveRoundTrip shows that false instead takes matching triangles away.
	 */
	static Mesh open(String path){
		final Mesh mesh=new Mesh();
		mesh.load(path, true, null);
		return mesh;
	}
	
	/**
	 * The whole file as UTF-8 text, used to compare saved models exactly.
	 */
	static String read(File file) throws IOException{ return new String(Files.readAllBytes(file.toPath()), "utf8"); }
	
	/**
	 * Replaces any content of the file and returns it, so one expression can create, fill and open
	 * a file.
	 */
	static File write(File file, String text) throws IOException{
		final FileOutputStream out=new FileOutputStream(file);
		out.write(text.getBytes("utf8"));
		out.close();
		return file;
	}
	
	/**
	 * A GL on an offscreen context made current on this thread.
	 */
	static GL gl(){
		// A 64×64 offscreen drawable on the GL2 profile is displayed once before its context is
		// made current; the context stays current on this thread for the draw calls that follow,
		// wrapped in javax.media.opengl.GL.
		final GLAutoDrawable drawable=GLDrawableFactory.getFactory(GLProfile.get(GLProfile.GL2)).createOffscreenAutoDrawable(null, new GLCapabilities(), null, 64, 64);
		drawable.display();
		drawable.getContext().makeCurrent();
		return new GL(drawable.getGL().getGL2());
	}
	
	/**
	 * Returns the first corner at the position in triangle order, or null, which tests use to show
	 * that no corner is left at a point.
	 */
	static Mesh.Vertex vertexAt(Mesh mesh, float x, float y, float z){
		for(Mesh.Triangle triangle: mesh.triangles){
			final Mesh.Vertex vertex=triangle.find(x, y, z);
			if(vertex!=null) return vertex;
		}
		return null;
	}
	
	@Test public void openMergeSubtractAndSaveRoundTrip() throws IOException{
		final Mesh mesh=open(SIMPLE);
		assertEquals(30, mesh.triangles.size());
		assertEquals("Top", mesh.bones.get(1).name);
		// The extra model is one triangle at z = 100 with no bones and no animations, so merging
		// adds 1 triangle and leaves the 2 bones, and loading simple with false then leaves only
		// that 1.
		final File extra=write(folder.newFile("extra.vtm"), "1\n0 0 100 -1 0 -1 0 -1 0 -1 0\t10 0 100 -1 0 -1 0 -1 0 -1 0\t0 10 100 -1 0 -1 0 -1 0 -1 0\t61\n0\n0");
		mesh.load(extra.getPath(), true, null);
		assertEquals(31, mesh.triangles.size());
		assertEquals(2, mesh.bones.size());
		mesh.load(SIMPLE, false, null);
		assertEquals(1, mesh.triangles.size());
		mesh.load(SIMPLE, true, null);
		mesh.load(extra.getPath(), false, null);
		assertEquals(30, mesh.triangles.size());
		
		final File saved=folder.newFile("saved.vtm"), again=folder.newFile("again.vtm");
		mesh.save(saved.getPath());
		open(saved.getPath()).save(again.getPath());
		// Reloading and saving again must give the same text, so the format round-trips without
		// drift.
		assertEquals(read(saved), read(again));
		assertTrue(read(saved).endsWith("\n\n2\nidle.png 0.0\nnod.png 0.5"));
		mesh.clear();
		assertEquals(0, mesh.triangles.size()+mesh.bones.size());
	}
	
	@Test public void playingMovesWeightedVertices(){
		final Mesh mesh=open(SIMPLE);
		final Mesh.Vertex apex=vertexAt(mesh, 0, 0, 72), foot=vertexAt(mesh, 12, 8, 0);
		final GL gl=gl();
		mesh.setPlaying(true);
		mesh.moveBy(0.5f);
		mesh.draw(gl);
		// The Top bone turns 45° about x at its joint (0, 0, 40).
		assertEquals(-22.63f, apex.shown.y, 0.01f);
		assertEquals(62.63f, apex.shown.z, 0.01f);
		assertEquals(0f, foot.shown.z, 0.001f);
		// Past the last keyframe the time loops to the first.
		mesh.moveBy(0.75f);
		mesh.draw(gl);
		assertEquals(72f, apex.shown.z, 0.001f);
		mesh.moveBy(0.5f);
		mesh.draw(gl);
		// reset brings the time back to the start, so moveBy(0) draws the rest pose and a further
		// 0.5 gives the 45° pose again.
		mesh.reset();
		mesh.moveBy(0f);
		mesh.draw(gl);
		assertEquals(72f, apex.shown.z, 0.001f);
		mesh.moveBy(0.5f);
		mesh.draw(gl);
		assertEquals(62.63f, apex.shown.z, 0.01f);
		mesh.setPlaying(false);
		mesh.draw(gl);
		// With playing off, draw shows the rest positions whatever the time.
		assertEquals(72f, apex.shown.z, 0.001f);
	}
	
	@Test public void vrmlIsWrittenBesideTheModel() throws IOException{
		final File model=write(folder.newFile("model.vtm"), read(new File(SIMPLE)));
		final Mesh mesh=open(model.getPath());
		// A pick from above on top of the leg at positive y is hidden before export, and the file
		// goes beside the model as model.wrl.
		mesh.pickSegment(5, 28, 500, 5, 28, -500, false);
		mesh.toggleHide();
		VrmlExporter.export(mesh);
		final String vrml=read(new File(folder.getRoot(), "model.wrl"));
		assertTrue(vrml.startsWith("#VRML V2.0 utf8\n"));
		// Each face's index list ends with -1, so 29 of simple's 30 triangles are written and the
		// hidden one is left out.
		assertEquals(29, vrml.split("-1\n").length-1);
		assertTrue(vrml.contains("texture ImageTexture"));
	}
}
