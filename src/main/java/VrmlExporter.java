import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class VrmlExporter{
	/**
	 * Writes the shown triangles as they are posed, a Shape per material, to a VRML 2.0 file beside
	 * the model with .wrl for .vtm.
	 */
	static void export(Mesh mesh){
		mesh.pose();
		final LinkedHashMap<Integer, ArrayList<Mesh.Triangle>> groups=new LinkedHashMap<Integer, ArrayList<Mesh.Triangle>>();
		for(Mesh.Triangle triangle: mesh.triangles) if(!triangle.hidden){
			if(!groups.containsKey(triangle.id)) groups.put(triangle.id, new ArrayList<Mesh.Triangle>());
			groups.get(triangle.id).add(triangle);
		}
		final StringBuffer buffer=new StringBuffer("#VRML V2.0 utf8\n");
		for(ArrayList<Mesh.Triangle> group: groups.values()){
			final Material material=group.get(0).material;
			final int colour=material!=null ? material.diffuseColor : 0xC0C0C0;
			final StringBuffer points=new StringBuffer(), uvs=new StringBuffer(), indices=new StringBuffer();
			int index=0;
			for(Mesh.Triangle triangle: group){
				for(Mesh.Vertex vertex: triangle.corners){
					points.append("\t"+vertex.shown.x+" "+vertex.shown.y+" "+vertex.shown.z+",\n");
					// VRML counts t from the bottom of the image, the model's v from the top.
					uvs.append("\t"+vertex.u+" "+(1f-vertex.v)+",\n");
					indices.append(index++ +" ");
				}
				indices.append("-1\n");
			}
			buffer.append("Shape{\n appearance Appearance{\n  material Material{ diffuseColor "+(colour>>16&0xFF)/255f+" "+(colour>>8&0xFF)/255f+" "+(colour&0xFF)/255f
				+" transparency "+(material!=null ? material.transparency : 0f)+" }\n"
				+(material!=null && material.texturePath!=null ? "  texture ImageTexture{ url \""+material.texturePath+"\" }\n" : "")
				// The shown side of a face winds clockwise.
				+" }\n geometry IndexedFaceSet{\n  ccw FALSE\n  coord Coordinate{ point[\n"+points+"  ] }\n"
				+"  texCoord TextureCoordinate{ point[\n"+uvs+"  ] }\n  coordIndex[\n"+indices+"  ]\n }\n}\n");
		}
		try{
			final FileOutputStream out=new FileOutputStream(mesh.path.replaceFirst("\\.vtm$", "")+".wrl");
			out.write(buffer.toString().getBytes("utf8"));
			out.close();
		}catch(IOException e){ e.printStackTrace(); }
	}
}
