/*
 * Reads an ASE text export from in.ase line by line and prints a face list to standard output.
 * Vertex list lines fill the shared static vertex list. Each face line looks up its three vertices
 * in that list and turns its trailing material index into a Material id. The output is the face
 * count, then one tab-separated line per face, then a fixed trailer.
 */
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class ASEImport {
	private static ArrayList vertices=new ArrayList();
	public static void main(String[] args) throws IOException {
		final BufferedReader reader=new BufferedReader(new FileReader("in.ase"));
		final StringBuffer buffer=new StringBuffer();
		String line;
		int materialId=0, faceCount=0;
		ArrayList materials=new ArrayList();
		
		while((line=reader.readLine())!=null){
			line=line.replaceAll("\t", " ");
			// Each pass turns a run of n spaces into ceil(n/2), so ten passes reduce runs of up to
			// 1024 spaces to one. A leading tab still leaves an empty tokens[0], which is why the
			// values start at index 2.
			for(int i=0; i<10; i++)line=line.replaceAll("  " , " ");
			if(line.contains("*MATERIAL_AMBIENT ")){
				final String[] tokens=line.split(" ");
				// Scales the 0..1 color components to 0..255; for example, 0.5 rounds to 128.
				materials.add(Material.nearestColor(Math.round(255F*Float.parseFloat(tokens[2])),
						Math.round(255F*Float.parseFloat(tokens[3])),Math.round(255F*Float.parseFloat(tokens[4]))));
			}else if(line.contains("*MESH_VERTEX_LIST")){
				// Each mesh numbers its vertices from zero.
				vertices.clear();
			}else if(line.contains("*MESH_VERTEX ")){
				final String[] tokens=line.split(" ");
				vertices.add(new Vector3(Float.parseFloat(tokens[3]),Float.parseFloat(tokens[4]),Float.parseFloat(tokens[5])));
			}else if(line.contains("*MESH_FACE ")){
				
				final String[] tokens=line.split(" ");
				// For " *MESH_FACE 0: A: 1 B: 2 C: 3 ...", tokens 4, 6 and 8 hold the vertex
				// indices 1, 2 and 3.
				final Vector3 v1=(Vector3)vertices.get(Integer.parseInt(tokens[4]));
				final Vector3 v2=(Vector3)vertices.get(Integer.parseInt(tokens[6]));
				final Vector3 v3=(Vector3)vertices.get(Integer.parseInt(tokens[8]));
				materialId=Integer.parseInt(tokens[tokens.length-1]);
				// Map the face's material index to the id of the n-th loaded material
				for(Iterator<Map.Entry<Integer, Material>> entries=Material.getEntries().iterator();entries.hasNext();){
					// With three entries and index 1, the loop skips one entry and returns the
					// second key. An index of 5 runs past the end and leaves 5-3=2.
					if(materialId==0){
						materialId=entries.next().getKey();
						break;
					}
					entries.next();
					materialId--;
				}
				// Writes the vertices in the order v2, v1, v3 with x and y swapped and scaled by
				// 32, so the vertex (1,2,3) becomes "64.0 32.0 96.0".
				buffer.append((v2.y*32)+" "+(v2.x*32)+" "+(v2.z*32)+" -1 0 -1 0 -1 0 -1 0\t");
				buffer.append((v1.y*32)+" "+(v1.x*32)+" "+(v1.z*32)+" -1 0 -1 0 -1 0 -1 0\t");
				buffer.append((v3.y*32)+" "+(v3.x*32)+" "+(v3.z*32)+" -1 0 -1 0 -1 0 -1 0\t"+materialId+"\n");
				faceCount++;
			}
		}
		reader.close();
		System.out.println(faceCount+"\n"+buffer+"0\n1 0");
	}

}
