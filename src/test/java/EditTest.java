import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * simple.vtm: two mirrored legs (material 50) with x in [-12, 12], y in [8, 32] and [-32, -8], z in
 * [0, 40], and a pyramid (61) on the base (±20, 0, 40), (0, ±20, 40) with its apex at (0, 0, 72).
 * Picks come from above, as a segment from App's unproject at depth 0 and 1.
 */
public class EditTest{
	private final Mesh mesh=ModelTest.open(ModelTest.SIMPLE);
	
	private boolean pick(float x, float y, boolean add){ return mesh.pickSegment(x, y, 500, x, y, -500, add); }
	
	/**
	 * A drag along x at height z over (x, y).
	 */
	private void dragTo(float x, float y, float z){ mesh.setRay(x-100, y, z, x+100, y, z); }
	
	private Mesh.Vertex at(float x, float y, float z){ return ModelTest.vertexAt(mesh, x, y, z); }
	
	@Test public void selectionModesTakeWhatTheyName(){
		assertFalse(pick(100, 100, false));
		// On the left leg's top: vertex, triangle, colour (both legs), fill (one leg), plane z = 40, all
		final int[] counts={1, 3, 72, 36, 18, 90};
		for(int mode=0; mode<6; mode++){
			mesh.setSelection(mode);
			mesh.commit();
			assertTrue(pick(10, 12, false));
			assertEquals(counts[mode], mesh.selected.size());
		}
		mesh.setSelection(0);
		pick(10, 12, false);
		final Mesh.Vertex vertex=mesh.selected.iterator().next();
		assertEquals(12f, vertex.x, 0f);
		assertEquals(8f, vertex.y, 0f);
	}
	
	@Test public void paintGivesThePickTheMaterial(){
		mesh.setSelection(1);
		pick(2, 2, false);
		mesh.setMaterial(Material.findById(50));
		mesh.commit();
		assertEquals(50, at(0, 0, 72).triangle.id);
		// The painted face shares no position with the legs: colour takes it, fill does not.
		mesh.setSelection(2);
		pick(10, 12, false);
		assertEquals(75, mesh.selected.size());
		mesh.commit();
		mesh.setSelection(3);
		pick(10, 12, false);
		assertEquals(36, mesh.selected.size());
	}
	
	@Test public void selectAddsAndAPickInTheSelectionKeepsIt(){
		mesh.setSelection(1);
		pick(10, 12, true);
		pick(-10, 12, true);
		assertEquals(6, mesh.selected.size());
		pick(10, 12, false);
		assertEquals(6, mesh.selected.size());
		pick(2, 2, false);
		assertEquals(3, mesh.selected.size());
	}
	
	@Test public void moveFollowsTheCheckedAxesSnapped(){
		mesh.setSelection(1);
		mesh.setAxes(false, false, true);
		pick(10, 12, false);
		dragTo(10, 12, 51);
		assertEquals(52f, mesh.getPickHit().z, 0f);
		assertNotNull(at(12, 8, 52));
		// Link off: the neighbour's corner stays.
		assertNotNull(at(12, 8, 40));
		mesh.roundScale=1f;
		dragTo(10, 12, 51);
		assertNotNull(at(12, 8, 51));
		mesh.commit();
		// In the plane of x and y: a vertical ray
		mesh.setAxes(true, true, false);
		pick(-10, 12, false);
		mesh.setRay(-5, 12, 500, -5, 12, -500);
		assertNotNull(at(-7, 32, 40));
	}
	
	@Test public void linkMovesEveryCornerAtTheSamePosition(){
		mesh.setSelection(1);
		mesh.setAxes(false, false, true);
		mesh.setLinkVertices(true);
		pick(10, 12, false);
		dragTo(10, 12, 51);
		assertNull(at(12, 8, 40));
		assertNull(at(-12, 8, 40));
		assertNotNull(at(-12, 32, 40));
	}
	
	@Test public void mirrorMakesEachEditOnTheMirrorImage(){
		mesh.setSelection(1);
		mesh.setMirror(true);
		mesh.setAxes(false, true, false);
		pick(10, 12, false);
		assertEquals(3, mesh.mirrored.size());
		mesh.setRay(10, 16, 500, 10, 16, -500);
		assertNotNull(at(12, 12, 40));
		assertNotNull(at(12, -12, 40));
		mesh.setMaterial(Material.findById(67));
		assertEquals(67, at(12, -12, 40).triangle.id);
		mesh.commit();
		// A cut makes the mirrored cut too.
		pick(2, 2, false);
		mesh.cutSelection();
		assertEquals(34, mesh.triangles.size());
	}
	
	@Test public void rotateTurnsAboutTheHitPoint(){
		mesh.setSelection(1);
		mesh.setAxes(true, false, true);
		pick(10, 12, false);
		mesh.rotateBy(6);
		// 90° about z through (10, 12, 40): (12, 8) comes to (14, 14), then about x to (14, 12, 42).
		assertNotNull(at(14, 14, 40));
		mesh.setAxes(true, false, false);
		mesh.rotateBy(6);
		assertNotNull(at(14, 12, 42));
	}
	
	@Test public void cloneAndCutAreMovedByTheDrag(){
		mesh.setSelection(1);
		mesh.setAxes(false, false, true);
		pick(10, 12, false);
		mesh.cloneSelection();
		dragTo(10, 12, 51);
		assertEquals(31, mesh.triangles.size());
		assertNotNull(at(12, 8, 52));
		assertNotNull(at(12, 8, 40));
		mesh.commit();
		pick(10, 12, false);
		mesh.cutSelection();
		assertEquals(33, mesh.triangles.size());
		dragTo(10, 12, 51);
		assertEquals(3, mesh.selected.size());
		for(Mesh.Vertex vertex: mesh.selected) assertEquals(52f, vertex.z, 0f);
		// S snaps the new corner to the grid.
		mesh.onKeyS();
		assertEquals(8f, mesh.selected.iterator().next().x, 0f);
	}
	
	@Test public void removeAndDeleteTakeThePick(){
		mesh.setSelection(1);
		pick(10, 12, false);
		mesh.beginRemove();
		mesh.commit();
		assertEquals(29, mesh.triangles.size());
		pick(-10, 12, false);
		mesh.onKeyD();
		assertEquals(28, mesh.triangles.size());
		// Through the hole the ray reaches the leg's bottom.
		pick(-10, 12, false);
		assertEquals(0f, mesh.getPickHit().z, 0f);
	}
	
	@Test public void weightSetsTheChosenBoneOnThePickedVertex(){
		mesh.selectItem(1);
		mesh.setFraction(0.5f);
		pick(10, 12, false);
		mesh.adjustWeight();
		final Mesh.Vertex vertex=mesh.selected.iterator().next();
		assertEquals(0, vertex.bones[0]);
		assertEquals(0.5f, vertex.weights[0], 0f);
		assertEquals(1, vertex.bones[1]);
		assertEquals(0.5f, vertex.weights[1], 0f);
		mesh.setFraction(0f);
		mesh.adjustWeight();
		assertEquals(-1, vertex.bones[1]);
	}
	
	@Test public void hiddenTrianglesAreNotPickedUntilUnhidden(){
		mesh.setSelection(1);
		pick(2, 2, false);
		mesh.toggleHide();
		mesh.commit();
		pick(2, 2, false);
		assertEquals(40f, mesh.getPickHit().z, 0.001f);
		mesh.onKeyU();
		pick(2, 2, false);
		assertEquals(65.6f, mesh.getPickHit().z, 0.001f);
	}
	
	@Test public void keysWeldInvertFlipAndScale(){
		mesh.roundScale=64f;
		pick(10, 12, true);
		pick(10, 28, true);
		mesh.onKeyW();
		assertEquals(2, mesh.selected.size());
		for(Mesh.Vertex vertex: mesh.selected) assertEquals(20f, vertex.y, 0f);
		mesh.commit();
		mesh.setSelection(1);
		pick(10, 12, false);
		mesh.onKeyI();
		assertEquals(87, mesh.selected.size());
		mesh.commit();
		pick(10, 12, false);
		final Mesh.Triangle triangle=mesh.selected.iterator().next().triangle;
		final Mesh.Vertex second=triangle.corners[1];
		mesh.onKeyT();
		assertSame(second, triangle.corners[2]);
		mesh.commit();
		mesh.scaleBy(2f);
		float low=Float.MAX_VALUE, high=-Float.MAX_VALUE;
		for(Mesh.Triangle each: mesh.triangles) for(Mesh.Vertex vertex: each.corners){ low=Math.min(low, vertex.z); high=Math.max(high, vertex.z); }
		assertEquals(144f, high-low, 0.001f);
	}
}
