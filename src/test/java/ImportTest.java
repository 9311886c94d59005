/*
 * Feeds small hand-written ASE, COLLADA and skeleton files through the three converters and
 * reopens what each produces with ModelTest.open, checking positions, texture coordinates,
 * materials and bone links in the loaded Mesh. ASEImport is run through main with standard output
 * captured. DAEImport.convertToVtm returns the path it wrote. ConvertAnimation.main is given a
 * folder, and the model file under it is read back afterwards with the new content.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImportTest{
	@Rule public TemporaryFolder folder=new TemporaryFolder();
	
	@Test public void aseImportPrintsALoadableModel() throws IOException{
		// The ASE input goes to in.ase in the working directory rather than the temporary folder,
		// and ASEImport.main gets no arguments; the two meshes hold one triangle each, with
		// material ids 0 and 1.
		ModelTest.write(new File("in.ase"), "*MATERIAL_LIST {\n\t*MATERIAL 0 {\n\t\t*MATERIAL_AMBIENT 0.9000\t0.2000\t0.2000\n\t}\n}\n"
			+"*MESH {\n\t*MESH_VERTEX_LIST {\n\t\t*MESH_VERTEX    0\t0.0000\t0.0000\t0.0000\n\t\t*MESH_VERTEX    1\t1.0000\t0.0000\t0.0000\n"
			+"\t\t*MESH_VERTEX    2\t0.0000\t1.0000\t0.5000\n\t}\n\t*MESH_FACE_LIST {\n"
			+"\t\t*MESH_FACE    0:    A:    0 B:    1 C:    2 AB:    1 BC:    1 CA:    1\t *MESH_SMOOTHING 1 \t*MESH_MTLID 0\n\t}\n}\n"
			+"*MESH {\n\t*MESH_VERTEX_LIST {\n\t\t*MESH_VERTEX    0\t2.0000\t0.0000\t0.0000\n\t\t*MESH_VERTEX    1\t3.0000\t0.0000\t0.0000\n"
			+"\t\t*MESH_VERTEX    2\t2.0000\t1.0000\t0.0000\n\t}\n\t*MESH_FACE_LIST {\n"
			+"\t\t*MESH_FACE    0:    A:    0 B:    1 C:    2 AB:    1 BC:    1 CA:    1\t *MESH_SMOOTHING 1 \t*MESH_MTLID 1\n\t}\n}\n");
		// System.out is swapped for a UTF-8 buffer and put back in the finally block, so a failing
		// import cannot leave later tests printing into the buffer.
		final PrintStream out=System.out;
		final ByteArrayOutputStream printed=new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "utf8"));
		try{ ASEImport.main(new String[0]); }
		finally{ System.setOut(out); }
		final String text=printed.toString("utf8");
		// The model text is cut from the line holding the triangle count 2 followed by a corner
		// starting 0.0 32.0, dropping anything printed before it, then written to a .vtm and
		// loaded.
		final Mesh mesh=ModelTest.open(ModelTest.write(folder.newFile("ase.vtm"), text.substring(text.indexOf("2\n0.0 32.0 "))).getPath());
		assertEquals(2, mesh.triangles.size());
		// x and y swap, scaled by 32; the first material by id is 50.
		assertEquals(32f, mesh.triangles.get(0).corners[2].x, 0f);
		assertEquals(16f, mesh.triangles.get(0).corners[2].z, 0f);
		assertEquals(50, mesh.triangles.get(0).material.id);
		// The second mesh uses its own vertices and the second material by id.
		assertEquals(64f, mesh.triangles.get(1).corners[2].y, 0f);
		assertEquals(60, mesh.triangles.get(1).material.id);
		assertTrue(mesh.largeCapture);
	}
	
	@Test public void daeImportWritesALoadableModel() throws IOException{
		final File dae=ModelTest.write(folder.newFile("piece.dae"), "<COLLADA><library_geometries><geometry id=\"g\"><mesh>"
			+"<source><float_array>0 0 0 1 0 0 0 1 0</float_array></source><source><float_array>0 0 1 0 0 1 0 0 1</float_array></source>"
			+"<source><float_array>0 0 1 0 0.25 1</float_array></source><triangles count=\"1\"><p>0 0 0 1 1 1 2 2 2</p></triangles>"
			+"</mesh></geometry></library_geometries><library_visual_scenes><visual_scene><node><matrix>1 0 0 10 0 1 0 0 0 0 1 0 0 0 0 1</matrix>"
			+"<instance_geometry url=\"#g\"/></node></visual_scene></library_visual_scenes></COLLADA>");
		final Mesh mesh=ModelTest.open(DAEImport.convertToVtm(dae.getPath()));
		assertEquals(1, mesh.triangles.size());
		// The last vertex comes first, moved by the node's matrix, scaled by 32, as (-y, -x, z).
		final Mesh.Vertex first=mesh.triangles.get(0).corners[0];
		// The last vertex (0, 1, 0) is moved by the matrix to (10, 1, 0) and scaled to (320, 32,
		// 0), so -y gives x = -32 and -x gives y = -320.
		assertEquals(-32f, first.x, 0f);
		assertEquals(-320f, first.y, 0f);
		// Its texture coordinate (0.25, 1) comes out as u = 0.25 and v = 1 - 1 = 0, so v is
		// flipped.
		assertEquals(0.25f, first.u, 0f);
		assertEquals(0f, first.v, 0f);
		assertEquals(60, mesh.triangles.get(0).id);
	}
	
	@Test public void convertedAnimationLoadsItsSkeleton() throws IOException{
		// The skeleton file holds 11 bones: a root with parent -1, then each Bi hanging from bone
		// i-1 at offset 0 0 4 0, so bone 10 ends 40 above the root.
		final StringBuffer bones=new StringBuffer("11\n-1 Root 0 0 0 0\n");
		for(int i=1; i<11; i++) bones.append((i-1)+" B"+i+" 0 0 4 0\n");
		ModelTest.write(folder.newFile("Character.vta"), bones.toString());
		final File models=folder.newFolder("models");
		// The model in a models subfolder carries the same chain inline with offsets of 8, and
		// ends with an animation list of one entry.
		final File model=ModelTest.write(new File(models, "m.vtm"), "1 1\n0 0 0 0 0 10 1 -1 0 -1 0 -1 0\t0 0 4 0 0 10 1 -1 0 -1 0 -1 0\t0 4 0 0 0 0 1 -1 0 -1 0 -1 0\t61\n\n"
			+bones.toString().replace("0 0 4 0", "0 0 8 0")+"\n1\na.png 0.5");
		ConvertAnimation.main(new String[]{folder.getRoot().getPath()});
		// After conversion the inline bones are replaced by a relative path to the skeleton file
		// and a 0, with the animation list kept.
		assertTrue(ModelTest.read(model).contains("\n../Character.vta\n0\n\n1\na.png 0.5"));
		final Mesh mesh=ModelTest.open(model.getPath());
		assertEquals(11, mesh.bones.size());
		// A z of 40 is ten links of 4 from the .vta, not 80 from the inline offsets of 8, so the
		// loaded bones come from the referenced file.
		assertEquals(40f, mesh.bones.get(10).getPosition().z, 0f);
		final File saved=new File(models, "saved.vtm");
		mesh.save(saved.getPath());
		// Saving keeps writing the reference instead of the bones.
		assertTrue(ModelTest.read(saved).contains("\n../Character.vta\n0\n"));
	}
}
