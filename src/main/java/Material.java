/*
 * Keeps a registry of materials in a static map sorted by numeric id, filled when the class
 * initializes from the .mat files in a Materials folder beside the code location. Each file holds
 * space-separated tokens: id, group (hex), ambient and diffuse colors (hex), shininess,
 * transparency, reflectivity and an optional texture file name. findById looks up a material by id
 * and falls back to matching its color, nearestColor picks the closest ambient color, and
 * getEntries exposes the map in ascending id order.
 */
import com.sun.opengl.util.texture.Texture;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.imageio.ImageIO;

public class Material{
	private static TreeMap materials=new TreeMap();
	int id, ambientColor, diffuseColor, group; float shininess, transparency, reflectivity;
	String name,texturePath;
	BufferedImage texture;
	Image scaledIcon, icon;
	Texture glTexture;
	
	static{
		try{
			// If the folder is missing, listFiles returns null; the resulting exception is printed
			// here and the map stays empty or partly filled.
			loadMaterials(new File(Material.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath()).getParent() + "/Materials");
		}catch(Exception e){ e.printStackTrace(); }
	}
	
	static void loadMaterials(String path) throws IOException {
		System.out.println("Load materials " + path);
		for(File file : new File(path).listFiles()) {
			if(file.getName().endsWith(".mat")) {
				FileInputStream fis = new FileInputStream(file);
				byte[] data = new byte[fis.available()];
				fis.read(data);
				fis.close();
				String[] tokens = new String(data).split(" ");
				int id = Integer.parseInt(tokens[0]);
				String name = file.getName().substring(0, file.getName().length()-4);
				// Unsigned parsing lets values such as "FF808080" fit into an int.
				int ambientColor = Integer.parseUnsignedInt(tokens[2], 16);
				int diffuseColor = Integer.parseUnsignedInt(tokens[3], 16);
				float shininess = Float.parseFloat(tokens[4]);
				float transparency = Float.parseFloat(tokens[5]);
				float reflectivity = Float.parseFloat(tokens[6]);
				int group = Integer.parseUnsignedInt(tokens[1], 16);
				final String textureFile = tokens.length>=8 ? (path + "/" + tokens[7]) : null;
				Material material = new Material();
				material.id = id;
				material.name = name;
				material.ambientColor = ambientColor;
				// A zero alpha byte is made opaque, so "808080" becomes 0xFF808080.
				if((material.ambientColor & 0xFF00_0000) == 0){ material.ambientColor |= 0xFF00_0000; }
				material.diffuseColor = 0xFF00_0000 | diffuseColor;
				material.shininess = shininess;
				material.transparency = transparency;
				material.reflectivity = reflectivity;
				material.group = group;
				material.texturePath = textureFile;
				if(textureFile != null){
					material.texture = ImageIO.read(new File(textureFile));
					material.scaledIcon = material.texture.getScaledInstance(24, 24, Image.SCALE_SMOOTH);
					material.icon = new BufferedImage(24, 24, BufferedImage.TYPE_INT_ARGB);
					material.icon.getGraphics().drawImage(material.scaledIcon, 0, 0, null);
					// Draws the texture into a 24x24 icon with a 4x4 square at its center.
					material.icon.getGraphics().fillRect(10, 10, 4, 4);
				}
				// A later file with the same id replaces the earlier one.
				materials.put(id, material);
			}
		}
	}
	
	static Material findById(int value){
		if(value==4488756 || value==6451513)value=50;
		Material material;
		if((material=(Material)materials.get(value))==null){
			System.out.println("Material "+value+" not found");
			// Fall back to a material whose ambient color matches the value
			for(Iterator iterator=materials.entrySet().iterator(); iterator.hasNext(); ){
				final Map.Entry next=(Map.Entry)iterator.next();
				// Compares only the low 24 RGB bits and returns the lowest matching id; the method
				// returns null when nothing matches.
				if((((Material)next.getValue()).ambientColor&0xFFFFFF)==value) return (Material)next.getValue();
			}
		}
		return material;
	}
	
	static Material nearestColor(int r, int g, int b){
		int r1,g1,b1;
		float distance, best=Float.MAX_VALUE;
		Material material=null;
		for(Iterator iterator=materials.entrySet().iterator(); iterator.hasNext(); ){
			final Map.Entry next=(Map.Entry)iterator.next();
			r1=(((Material)next.getValue()).ambientColor >> 16) & 0xFF;
			g1=(((Material)next.getValue()).ambientColor >> 8) & 0xFF;
			b1=((Material)next.getValue()).ambientColor & 0xFF;
			// Uses squared RGB distance, and the strict comparison keeps the lowest id on ties.
			// For (128,128,128), an ambient color of 0xFF808080 scores 0. The result is null when
			// the map is empty.
			if(best>(distance=(r1-r)*(r1-r)+(g1-g)*(g1-g)+(b1-b)*(b1-b))){
				best=distance;
				material=(Material)next.getValue();
			}
		}
		return material;
	}
	
	static Set<Map.Entry<Integer, Material>> getEntries(){ return materials.entrySet(); }
	static int count(){ return materials.size(); }
	
	public static void main(String[] args){
		System.out.println(Integer.parseUnsignedInt("80000000",16)+" "+Material.class.getProtectionDomain().getCodeSource().getLocation().getPath());
	}
}
