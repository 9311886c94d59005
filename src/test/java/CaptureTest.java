/*
 * Writes a model file into a temporary folder, runs the application's capture on that folder at a
 * given size, and checks the PNG images it writes. The first test poses a one-bone triangle at two
 * capture times and expects the plain frames to differ from each other and from their mirrored "x"
 * frames. The second test uses a bone-less model and expects an icon.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs App.main on a folder, which returns when the capture window has closed.
 */
public class CaptureTest{
	/**
	 * One triangle in the layout without uv: three corners of x y z followed by four empty (bone
	 * -1, weight 0) pairs, then the triangle id.
	 */
	private static final String TRIANGLE="4 -4 -6 -1 0 -1 0 -1 0 -1 0\t0 0 6 -1 0 -1 0 -1 0 -1 0\t-4 4 -6 -1 0 -1 0 -1 0 -1 0\t61\n";
	@Rule public TemporaryFolder folder=new TemporaryFolder();
	
	private BufferedImage capture(String model, String png, int size) throws IOException{
		ModelTest.write(folder.newFile("model.vtm"), model);
		App.main(new String[]{folder.getRoot().getPath(), ""+size});
		return ImageIO.read(new File(folder.getRoot(), png));
	}
	
	private static int[] pixels(BufferedImage image){ return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth()); }
	
	@Test(timeout=60000) public void eachEntryIsPosedAndWrittenPlainAndMirrored() throws IOException{
		// The Root bone moves the triangle by (-4, 4, 0) at time 1.
		final BufferedImage first=capture("1\n"+TRIANGLE.replace("-1 0 -1 0 -1 0 -1 0", "0 1 -1 0 -1 0 -1 0")
			+"1\n-1 Root 0 0 0 2\n\t0 0 0 0 0 0 0 1\n\t1 -4 4 0 0 0 0 1\n2\na.png 0\nb.png 1", "a.png", 128);
		final File root=folder.getRoot();
		final int[] a=pixels(first), b=pixels(ImageIO.read(new File(root, "b.png")));
		assertEquals(128, first.getWidth());
		assertFalse(Arrays.equals(a, b));
		assertFalse(Arrays.equals(a, pixels(ImageIO.read(new File(root, "xa.png")))));
		assertTrue(new File(root, "xb.png").isFile());
		// Empty areas stay transparent.
		assertEquals(0, a[0]>>>24);
		// The test expects the centre pixel (64, 64) to fall inside the triangle and be fully
		// opaque.
		assertEquals(255, a[64*128+64]>>>24);
	}
	
	@Test(timeout=60000) public void aModelWithoutBonesGivesAnIcon() throws IOException{
		final BufferedImage icon=capture("1\n"+TRIANGLE+"0\n1 icon.png 0", "icon.png", 256);
		// The icon comes out 64 pixels wide even though a size of 256 was passed.
		assertEquals(64, icon.getWidth());
		int opaque=0;
		for(int pixel: pixels(icon)) if(pixel>>>24==255) opaque++;
		assertTrue(opaque>100);
	}
}
