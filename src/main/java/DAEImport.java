/*
 * Converts a COLLADA file into a .vtm text file beside it. First, each scene node's matrix is
 * combined with those of its enclosing nodes and stored under the id of the geometry that node
 * instances. Then each geometry's p index lists are read as triangles, and their positions are
 * transformed by that matrix and scaled by 32. Each face is written as one line with a group
 * number that cycles from 60 to 67 per index list. Any exception is printed and the method returns
 * null.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DAEImport {
	static String convertToVtm(String filepath){
		try{
			Document document =DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(filepath));
			final LinkedList faces=new LinkedList();
			final HashMap matrices=new HashMap();
			
			// The search is recursive, so nested nodes are listed too and each gets its own
			// accumulated matrix.
			final LinkedList skeleton=findNodes((Node)findNodes(document,"visual_scene",true).getFirst(),"node",true);
			for(Iterator nodes=skeleton.iterator();nodes.hasNext();){
				final Node node=(Node)nodes.next();
				Matrix4 result=readMatrix(node);
				Node current=node;
				while(current.getParentNode().getNodeName().equals("node")){
					current=current.getParentNode();
					// Prepending each enclosing matrix means that for B inside A the result is M_A
					// times M_B.
					result.setToProduct(readMatrix(current), result);
				}
			
				LinkedList instances=findNodes(node,"instance_geometry",false);
				// Strips the leading '#' from the url so the key matches the geometry's id
				// attribute.
				if(!instances.isEmpty())matrices.put(((Node)instances.get(0)).getAttributes().getNamedItem("url").getNodeValue().substring(1),result);
			}
			System.out.println(matrices);
			
			final LinkedList geometries=findNodes(document,"geometry",true);
			
			int groupId=60;
			for(Iterator nodes=geometries.iterator();nodes.hasNext();){
				final Node node=(Node)nodes.next();
				final Matrix4 matrix=(Matrix4)matrices.get(node.getAttributes().getNamedItem("id").getNodeValue());
				final LinkedList arrayNodes=findNodes(node,"float_array",true);
				final String[] positions=((Node)arrayNodes.get(0)).getTextContent().split(" ");
				// The third float_array is read in pairs, indexed by the vertex's third input.
				final String[] normals=((Node)arrayNodes.get(2)).getTextContent().split(" ");
				
				for(Iterator primitives=findNodes(node,"p",true).iterator();primitives.hasNext();){
					final Node p=(Node)primitives.next();
					final String[] indices=p.getTextContent().split(" ");
					// For triangles, count is the number of triangles, so 36 indices with count 4
					// give a stride of 9: three inputs for each of the three vertices.
					final int stride=indices.length/Integer.parseInt(p.getParentNode().getAttributes().getNamedItem("count").getNodeValue());
					System.out.println("Stride "+indices.length+" "+p.getParentNode().getAttributes().getNamedItem("count").getNodeValue()+" "+stride);
					for(int i=0; i<indices.length; i+=stride){
						StringBuffer buffer=new StringBuffer();
						// Iterating j from 2 down to 0 reverses each triangle's vertex order.
						for(int j=2; j>=0; j--){
							final int positionIndex=Integer.parseInt(indices[i+(j*(stride/3))])*3;
							final Vector3 original=new Vector3(Float.parseFloat(positions[positionIndex]), Float.parseFloat(positions[positionIndex+1]), Float.parseFloat(positions[positionIndex+2]));
							final Vector3 position=new Vector3();
							if(matrix!=null)matrix.accumulateTransformed(position, original, 1);
							else position.copyFrom(original);
							position.setScaled(position, 32);
							final int normalIndex=Integer.parseInt(indices[i+2+(j*(stride/3))])<<1;
							// Both x and y are negated and swapped, and the second value of the
							// pair is written as one minus itself.
							buffer.append((-position.y)+" "+(-position.x)+" "+(position.z)+" "+normals[normalIndex]+" "+(1-Float.parseFloat(normals[normalIndex+1]))+" -1 0 -1 0 -1 0 -1 0\t");
						}
						buffer.append(groupId+"\n");
						faces.add(buffer.toString());
					}
					groupId++;
					// Cycles the group number through 60..67 per index list.
					if(groupId>67)groupId=60;
				}
			}
			
			// Replaces the last four characters, for example ".dae", with ".vtm".
			final String output=filepath.substring(0, filepath.length()-4)+".vtm";
			final FileOutputStream fos=new FileOutputStream(output);
			fos.write(("1 "+faces.size()+"\n").getBytes());
			for(Iterator nodes=faces.iterator();nodes.hasNext();){ fos.write(((String)nodes.next()).getBytes()); }
			fos.write("\n0\n\n1 0.png 0.0".getBytes());
			fos.close();
			return output;
		}catch(Exception e){ e.printStackTrace(); return null; }
	}
	
	private static LinkedList findNodes(Node p,String name,boolean recursive) {
		LinkedList nodes=new LinkedList();
		collectNodes(nodes, p,name,recursive);
		return nodes;
	}
	private static void collectNodes(LinkedList nodes,Node p,String name,boolean recursive) {
		final NodeList nodeList=p.getChildNodes();
		for(int i=0;i<nodeList.getLength();i++) {
			if(nodeList.item(i).getNodeName().equals(name)) {
				nodes.add(nodeList.item(i));
			}
			// Recursion continues below matched nodes as well, so results come in document order
			// and include nested matches.
			if(recursive) collectNodes(nodes, nodeList.item(i),name,true);
		}
	}
	private static Matrix4 readMatrix(Node node) {
		// Throws if the node has no direct matrix child; more than 16 values overflow elements,
		// fewer leave zeros.
		Node matrixNode=(Node)findNodes(node,"matrix",false).getFirst();
		String[] values=matrixNode.getTextContent().split(" ");
		float[] elements=new float[16];
		for(int i=0;i<values.length;i++) {
			elements[i]=Float.parseFloat(values[i]);
		}
		return new Matrix4(elements);
	}
	
	public static void main(String[] args) {
		convertToVtm("C:\\Virtles\\Editor\\Base0.dae");
	}
}
