import com.sun.opengl.util.texture.TextureIO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import javax.media.opengl.GL;

public class Mesh{
	/**
	 * A triangle corner: the rest position, uv, four (bone, weight) pairs where bone -1 is empty, and
	 * the posed position that is shown.
	 */
	static final class Vertex extends Vector3{
		float u, v;
		int[] bones={-1, -1, -1, -1};
		float[] weights=new float[4];
		final Vector3 shown=new Vector3();
		Triangle triangle;
		
		Vertex copy(){
			final Vertex copy=new Vertex();
			copy.copyFrom(this);
			copy.u=u; copy.v=v; copy.bones=bones.clone(); copy.weights=weights.clone();
			return copy;
		}
		
		/**
		 * Equal positions give equal keys; adding 0 turns -0 into 0.
		 */
		List<Float> key(){ return Arrays.asList(x+0f, y+0f, z+0f); }
	}
	
	static final class Triangle{
		final Vertex[] corners;
		/** The id as read, which is saved again even when no material has it. */
		int id; Material material; boolean hidden;
		Triangle(Vertex a, Vertex b, Vertex c){
			corners=new Vertex[]{a, b, c};
			for(Vertex corner: corners) corner.triangle=this;
		}
		
		Triangle like(Triangle other){ id=other.id; material=other.material; return this; }
		
		Triangle copy(){ return new Triangle(corners[0].copy(), corners[1].copy(), corners[2].copy()).like(this); }
		
		List<List<Float>> keys(){ return Arrays.asList(corners[0].key(), corners[1].key(), corners[2].key()); }
		
		/**
		 * Whether each corner has a corner of the other triangle at its mirror image across y = 0.
		 */
		boolean mirrors(Triangle other){
			for(Vertex corner: corners) if(other.find(corner.x, -corner.y, corner.z)==null) return false;
			return true;
		}
		
		Vertex find(float x, float y, float z){
			for(Vertex corner: corners) if(corner.x==x && corner.y==y && corner.z==z) return corner;
			return null;
		}
	}
	
	private static final Matrix4 IDENTITY=new Matrix4();
	final ArrayList<Triangle> triangles=new ArrayList<Triangle>();
	/** In file order, parents before children. */
	final List<Bone> bones=new ArrayList<Bone>();
	private final ArrayList<String> captureNames=new ArrayList<String>();
	private final ArrayList<Float> captureTimes=new ArrayList<Float>();
	boolean captureMode, largeCapture, flipCapture;
	/** Two frames, plain and mirrored, per capture entry. */
	private int captureFrame;
	float roundScale=4f;
	/** The opened model, null until one is; the skeleton file it refers to and the bones read from that. */
	String path; private String skeleton; private int skeletonBones;
	private float time, step; private boolean playing;
	private int light, selection, item=-1; private float fraction=1f;
	private boolean axisX, axisY, axisZ, link, mirror;
	private final Vector3 eye=new Vector3(0f, 0f, 1f);
	/** The picked corners, and their mirror images that each edit also takes. */
	final Set<Vertex> selected=new LinkedHashSet<Vertex>(), mirrored=new LinkedHashSet<Vertex>();
	private final Set<Triangle> removing=new HashSet<Triangle>();
	private Triangle hitTriangle; private Vector3 pickHit, dragStart;
	/** The corners that the current drag edits, with their positions when it began; flipped ones move mirrored. */
	private LinkedHashMap<Vertex, Vector3> moving; private Set<Vertex> flipped;
	
	/**
	 * add=false subtracts the file's triangles. With a skeleton list the file holds a bone section
	 * alone, which is read into it.
	 */
	void load(String path, boolean add, List<Bone> skeleton){
		try{
			final Scanner scanner=new Scanner(new File(path)).useLocale(Locale.US);
			if(skeleton!=null) readBones(scanner, skeleton);
			else{
				// "1 N": layout 1, where each corner has u v; "N" alone: no u v
				final String[] header=scanner.nextLine().trim().split("\\s+");
				final ArrayList<Triangle> read=new ArrayList<Triangle>();
				for(int i=Integer.parseInt(header[header.length-1]); i>0; i--){
					final Vertex[] corners=new Vertex[3];
					for(int j=0; j<3; j++){
						final Vertex vertex=corners[j]=new Vertex();
						vertex.x=scanner.nextFloat(); vertex.y=scanner.nextFloat(); vertex.z=scanner.nextFloat();
						if(header.length>1){ vertex.u=scanner.nextFloat(); vertex.v=scanner.nextFloat(); }
						for(int k=0; k<4; k++){ vertex.bones[k]=scanner.nextInt(); vertex.weights[k]=scanner.nextFloat(); }
					}
					final Triangle triangle=new Triangle(corners[0], corners[1], corners[2]);
					triangle.material=Material.findById(triangle.id=scanner.nextInt());
					read.add(triangle);
				}
				if(!add){
					final Set<List<List<Float>>> keys=new HashSet<List<List<Float>>>();
					for(Triangle triangle: read) keys.add(triangle.keys());
					for(Iterator<Triangle> iterator=triangles.iterator(); iterator.hasNext(); ){
						if(keys.contains(iterator.next().keys())) iterator.remove();
					}
				}else{
					triangles.addAll(read);
					// Only an open reads the bones and the capture list; a merge adds triangles.
					if(this.path==null){
						this.path=path;
						if(!scanner.hasNextInt()){
							this.skeleton=scanner.next();
							load(new File(new File(path).getAbsoluteFile().getParentFile(), this.skeleton).getPath(), true, bones);
							skeletonBones=bones.size();
						}
						readBones(scanner, bones);
						for(int i=scanner.nextInt(); i>0; i--){
							captureNames.add(scanner.next());
							captureTimes.add(scanner.hasNextFloat() ? scanner.nextFloat() : 0f);
						}
						largeCapture=bones.isEmpty();
					}
				}
			}
			scanner.close();
		}catch(Exception e){ e.printStackTrace(); }
	}
	
	private static void readBones(Scanner scanner, List<Bone> into){
		for(int i=scanner.nextInt(); i>0; i--){
			final int parent=scanner.nextInt();
			final Bone bone=new Bone(into.size());
			bone.read(scanner);
			if(parent>=0) bone.setParent(into.get(parent));
			into.add(bone);
		}
	}
	
	void save(String path){
		final StringBuffer buffer=new StringBuffer("1 "+triangles.size()+"\n");
		for(Triangle triangle: triangles){
			for(Vertex vertex: triangle.corners){
				buffer.append(vertex.x+" "+vertex.y+" "+vertex.z+" "+vertex.u+" "+vertex.v);
				for(int k=0; k<4; k++) buffer.append(" "+vertex.bones[k]+" "+vertex.weights[k]);
				buffer.append("\t");
			}
			buffer.append(triangle.id+"\n");
		}
		buffer.append("\n"+(skeleton!=null ? skeleton+"\n" : "")+(bones.size()-skeletonBones)+"\n");
		for(Bone bone: bones.subList(skeletonBones, bones.size())){
			buffer.append((bone.getParent()!=null ? bone.getParent().index : -1)+" ");
			bone.write(buffer);
			buffer.append("\n");
		}
		buffer.append("\n"+captureNames.size());
		for(int i=0; i<captureNames.size(); i++) buffer.append("\n"+captureNames.get(i)+" "+captureTimes.get(i));
		try{
			final FileOutputStream out=new FileOutputStream(path);
			out.write(buffer.toString().getBytes("utf8"));
			out.close();
		}catch(IOException e){ e.printStackTrace(); }
	}
	
	void clear(){
		triangles.clear(); bones.clear(); captureNames.clear(); captureTimes.clear();
		path=skeleton=null;
		skeletonBones=0;
		commit();
	}
	
	/**
	 * Skins every corner for the time shown: the capture entry's, the playing time, or the rest pose.
	 */
	void pose(){
		final int entry=captureFrame/2;
		final float at=captureMode ? (entry<captureTimes.size() ? captureTimes.get(entry) : Float.MAX_VALUE) : playing ? time : Float.MAX_VALUE;
		for(Bone bone: bones) bone.applyAnimation(at);
		for(Triangle triangle: triangles) for(Vertex vertex: triangle.corners){
			// The weight that no bone takes keeps its rest position.
			float rest=1f;
			vertex.shown.x=vertex.shown.y=vertex.shown.z=0f;
			for(int k=0; k<4; k++) if(vertex.bones[k]>=0 && vertex.bones[k]<bones.size()){
				bones.get(vertex.bones[k]).finalTransform.accumulateTransformed(vertex.shown, vertex, vertex.weights[k]);
				rest-=vertex.weights[k];
			}
			IDENTITY.accumulateTransformed(vertex.shown, vertex, rest);
		}
	}
	
	void draw(GL gl){
		if(playing){
			// Loops over the keyframes' time span
			time+=step;
			float start=Float.MAX_VALUE, end=-Float.MAX_VALUE;
			for(Bone bone: bones) if(bone.keyframes.length!=0){
				start=Math.min(start, bone.keyframes[0]);
				end=Math.max(end, bone.keyframes[bone.keyframes.length-8]);
			}
			if(start<=end && (time>end || time<start)) time=time>end ? start : end;
		}
		pose();
		if(light==0){
			gl.glEnable(GL.GL_LIGHTING);
			gl.glEnable(GL.GL_LIGHT0);
			gl.glEnable(GL.GL_NORMALIZE);
			gl.glEnable(GL.GL_COLOR_MATERIAL);
			gl.glColorMaterial(GL.GL_FRONT_AND_BACK, GL.GL_DIFFUSE);
			gl.glLightfv(GL.GL_LIGHT0, GL.GL_POSITION, new float[]{eye.x, eye.y, eye.z, 0f}, 0);
		}else gl.glDisable(GL.GL_LIGHTING);
		// The mirrored capture frame, with the light left as it is
		gl.glPushMatrix();
		if(flipCapture){
			gl.glScalef(1f, -1f, 1f);
			gl.glFrontFace(GL.GL_CW);
		}
		// Opaque triangles first, then the transparent ones over them
		for(int pass=0; pass<2; pass++) for(Triangle triangle: triangles){
			final Material material=triangle.material;
			final float alpha=material!=null ? 1f-material.transparency : 1f;
			if(triangle.hidden || (alpha<1f)!=(pass==1)) continue;
			if(material!=null && material.texture!=null){
				if(material.glTexture==null) material.glTexture=TextureIO.newTexture(material.texture, false);
				gl.glEnable(GL.GL_TEXTURE_2D);
				material.glTexture.bind();
			}else gl.glDisable(GL.GL_TEXTURE_2D);
			if(light==0) gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL.GL_AMBIENT, rgba(material!=null ? material.ambientColor : 0xC0C0C0, alpha), 0);
			final float[] colour=rgba(material!=null ? material.diffuseColor : 0xC0C0C0, alpha);
			final Vertex[] corners=triangle.corners;
			// The front faces are culled, so the shown side winds clockwise.
			final Vector3 normal=cross(difference(corners[2].shown, corners[0].shown), difference(corners[1].shown, corners[0].shown));
			gl.glBegin(GL.GL_TRIANGLES);
			gl.glNormal3f(normal.x, normal.y, normal.z);
			for(Vertex vertex: corners){
				// The chosen bone's weight shades from blue (none) to red (all).
				float weight=0f;
				for(int k=0; k<4; k++) if(vertex.bones[k]==item) weight+=vertex.weights[k];
				if(item>=0) gl.glColor4f(weight, 0f, 1f-weight, alpha);
				else gl.glColor4f(colour[0], colour[1], colour[2], alpha);
				gl.glTexCoord2f(vertex.u, vertex.v);
				gl.glVertex3f(vertex.shown.x, vertex.shown.y, vertex.shown.z);
			}
			gl.glEnd();
		}
		// The wireframe and the selection marks, lifted toward the viewer
		gl.glDisable(GL.GL_LIGHTING);
		gl.glDisable(GL.GL_TEXTURE_2D);
		final Vector3 lift=new Vector3();
		lift.setScaled(eye, 0.5f/length(eye));
		for(Triangle triangle: triangles){
			final boolean marked=selected.containsAll(Arrays.asList(triangle.corners)) || mirrored.containsAll(Arrays.asList(triangle.corners));
			if(triangle.hidden || !marked && light!=2) continue;
			gl.glColor4f(marked ? 1f : 0f, 0f, 0f, 1f);
			gl.glBegin(GL.GL_LINE_LOOP);
			for(Vertex vertex: triangle.corners) gl.glVertex3f(vertex.shown.x+lift.x, vertex.shown.y+lift.y, vertex.shown.z+lift.z);
			gl.glEnd();
		}
		gl.glPointSize(6f);
		gl.glColor4f(1f, 0f, 0f, 1f);
		gl.glBegin(GL.GL_POINTS);
		for(Vertex vertex: edited(false)) gl.glVertex3f(vertex.shown.x+lift.x, vertex.shown.y+lift.y, vertex.shown.z+lift.z);
		gl.glEnd();
		gl.glPopMatrix();
		gl.glFrontFace(GL.GL_CCW);
	}
	
	private static float[] rgba(int rgb, float alpha){
		return new float[]{(rgb>>16&0xFF)/255f, (rgb>>8&0xFF)/255f, (rgb&0xFF)/255f, alpha};
	}
	
	void setEyeOffset(float x, float y, float z){ eye.x=x; eye.y=y; eye.z=z; }
	
	/**
	 * 0 lit, 1 flat faces, 2 faces with their wireframe.
	 */
	void setLight(int light){ this.light=light; }
	
	void moveBy(float step){ this.step=step; }
	
	void setPlaying(boolean playing){ this.playing=playing; }
	
	void reset(){ time=0f; }
	
	/**
	 * The name of the frame just drawn, twice per capture entry, then null.
	 */
	String nextFileName(){ return captureFrame/2<captureNames.size() ? captureNames.get(captureFrame++/2) : null; }
	
	/**
	 * 0 vertex, 1 triangle, 2 colour, 3 fill, 4 plane, 5 all.
	 */
	void setSelection(int selection){ this.selection=selection; }
	
	void selectItem(int item){ this.item=item; }
	
	void setFraction(float fraction){ this.fraction=fraction; }
	
	void setAxes(boolean x, boolean y, boolean z){ axisX=x; axisY=y; axisZ=z; }
	
	void setLinkVertices(boolean link){ this.link=link; }
	
	void setMirror(boolean mirror){ this.mirror=mirror; }
	
	Vector3 getPickHit(){ return pickHit; }
	
	/**
	 * Picks the nearest shown triangle that the segment hits. add puts what the selection mode takes
	 * into the selection; otherwise it becomes the selection, unless the hit is already selected.
	 */
	boolean pickSegment(double x1, double y1, double z1, double x2, double y2, double z2, boolean add){
		final Vector3 origin=new Vector3((float)x1, (float)y1, (float)z1), direction=new Vector3((float)(x2-x1), (float)(y2-y1), (float)(z2-z1));
		float nearest=Float.MAX_VALUE;
		hitTriangle=null;
		for(Triangle triangle: triangles){
			final float t=intersect(triangle, origin, direction);
			if(!triangle.hidden && t>=0f && t<=1f && t<nearest){ nearest=t; hitTriangle=triangle; }
		}
		moving=null;
		pickHit=hitTriangle!=null ? along(origin, direction, nearest) : null;
		if(pickHit==null) return false;
		dragStart=along(origin, direction, nearest);
		final Set<Vertex> elements=elements(hitTriangle);
		if(add || !selected.containsAll(selection==0 ? elements : Arrays.asList(hitTriangle.corners))){
			if(!add){ selected.clear(); mirrored.clear(); }
			selected.addAll(elements);
			if(mirror) for(Vertex vertex: elements) for(Triangle triangle: triangles){
				final Vertex image=triangle.find(vertex.x, -vertex.y, vertex.z);
				if(!triangle.hidden && image!=null && triangle.mirrors(vertex.triangle)) mirrored.add(image);
			}
			mirrored.removeAll(selected);
		}
		return true;
	}
	
	/**
	 * The corners that the selection mode takes at the hit.
	 */
	private Set<Vertex> elements(Triangle hit){
		final Set<Vertex> elements=new LinkedHashSet<Vertex>();
		final Vector3 normal=cross(difference(hit.corners[1], hit.corners[0]), difference(hit.corners[2], hit.corners[0]));
		normal.setScaled(normal, 1f/length(normal));
		if(selection==0) elements.add(nearest(hit, pickHit));
		else if(selection==3){
			// Spreads over triangles of the hit's material that share a position with one reached
			final Set<List<Float>> reached=new HashSet<List<Float>>(hit.keys());
			for(boolean grown=true; grown; ){
				grown=false;
				for(Triangle triangle: triangles){
					if(triangle.hidden || triangle.id!=hit.id || elements.contains(triangle.corners[0])) continue;
					for(Vertex corner: triangle.corners) if(reached.contains(corner.key())){
						elements.addAll(Arrays.asList(triangle.corners));
						reached.addAll(triangle.keys());
						grown=true;
						break;
					}
				}
			}
		}else for(Triangle triangle: triangles){
			boolean inPlane=true;
			for(Vertex corner: triangle.corners) inPlane&=Math.abs(dot(normal, difference(corner, hit.corners[0])))<0.01f;
			if(!triangle.hidden && (selection==1 && triangle==hit || selection==2 && triangle.id==hit.id || selection==4 && inPlane || selection==5)) elements.addAll(Arrays.asList(triangle.corners));
		}
		return elements;
	}
	
	/**
	 * Moves the selection so that the hit point follows the ray: along the one checked axis, in the
	 * plane of two, or in the plane facing the viewer when all three are checked.
	 */
	void setRay(double x1, double y1, double z1, double x2, double y2, double z2){
		final int axes=(axisX ? 1 : 0)+(axisY ? 1 : 0)+(axisZ ? 1 : 0);
		if(pickHit==null || axes==0) return;
		beginDrag();
		final Vector3 origin=new Vector3((float)x1, (float)y1, (float)z1), direction=new Vector3((float)(x2-x1), (float)(y2-y1), (float)(z2-z1));
		// The axis with one checked, the plane's normal with two
		final Vector3 axis=new Vector3(axisX==(axes==1) ? 1f : 0f, axisY==(axes==1) ? 1f : 0f, axisZ==(axes==1) ? 1f : 0f), point;
		final Vector3 start=difference(dragStart, origin);
		if(axes==1){
			// The point of the axis line through the start that is nearest to the ray
			final float b=dot(axis, direction), c=dot(direction, direction);
			final float s=(b*dot(direction, start)-c*dot(axis, start))/(c-b*b);
			point=along(dragStart, axis, s);
		}else{
			final Vector3 normal=axes==3 ? eye : axis;
			point=along(origin, direction, dot(normal, start)/dot(normal, direction));
		}
		final Vector3 offset=difference(point, dragStart);
		if(!Float.isFinite(length(offset))) return;
		offset.x=snap(offset.x); offset.y=snap(offset.y); offset.z=snap(offset.z);
		pickHit=along(dragStart, offset, 1f);
		for(Map.Entry<Vertex, Vector3> entry: moving.entrySet()){
			final Vertex vertex=entry.getKey();
			final Vector3 was=entry.getValue();
			vertex.x=was.x+offset.x;
			vertex.y=was.y+(flipped.contains(vertex) ? -offset.y : offset.y);
			vertex.z=was.z+offset.z;
		}
	}
	
	private void beginDrag(){
		if(moving!=null) return;
		moving=new LinkedHashMap<Vertex, Vector3>();
		for(Vertex vertex: edited(true)) moving.put(vertex, new Vector3(vertex.x, vertex.y, vertex.z));
		flipped=new HashSet<Vertex>(moving.keySet());
		flipped.removeAll(linked(selected));
	}
	
	/**
	 * Turns the selection about the hit point, 15° a step, around the checked axis, or Z when more
	 * than one is checked.
	 */
	void rotateBy(int steps){
		if(pickHit==null) return;
		beginDrag();
		final int axis=(axisX ? 1 : 0)+(axisY ? 1 : 0)+(axisZ ? 1 : 0)==1 ? (axisX ? 0 : axisY ? 1 : 2) : 2;
		final float cos=(float)Math.cos(steps*Math.PI/12), sin=(float)Math.sin(steps*Math.PI/12);
		for(Vertex vertex: moving.keySet()){
			// A mirrored corner is turned in the mirror image.
			final float sign=flipped.contains(vertex) ? -1f : 1f;
			final float[] p={vertex.x-dragStart.x, sign*vertex.y-dragStart.y, vertex.z-dragStart.z};
			final int i=(axis+1)%3, j=(axis+2)%3;
			final float a=p[i];
			p[i]=a*cos-p[j]*sin;
			p[j]=a*sin+p[j]*cos;
			vertex.x=dragStart.x+p[0]; vertex.y=sign*(dragStart.y+p[1]); vertex.z=dragStart.z+p[2];
		}
	}
	
	/**
	 * Copies the selected triangles; the copies become the selection.
	 */
	void cloneSelection(){
		if(pickHit==null) return;
		final Set<Vertex> copies=new LinkedHashSet<Vertex>(), mirrorCopies=new LinkedHashSet<Vertex>();
		for(Triangle triangle: triangles(selected)) addCopy(triangle, copies);
		for(Triangle triangle: triangles(mirrored)) addCopy(triangle, mirrorCopies);
		selected.clear(); selected.addAll(copies);
		mirrored.clear(); mirrored.addAll(mirrorCopies);
		moving=null;
	}
	
	private void addCopy(Triangle triangle, Set<Vertex> into){
		final Triangle copy=triangle.copy();
		triangles.add(copy);
		into.addAll(Arrays.asList(copy.corners));
	}
	
	/**
	 * Splits the hit triangle at the hit point into three around a new corner, which becomes the
	 * selection.
	 */
	void cutSelection(){
		if(pickHit==null) return;
		Triangle image=null;
		if(mirror) for(Triangle triangle: triangles) if(triangle!=hitTriangle && !triangle.hidden && triangle.mirrors(hitTriangle)) image=triangle;
		selected.clear(); mirrored.clear();
		cut(hitTriangle, dragStart, selected);
		if(image!=null) cut(image, new Vector3(dragStart.x, -dragStart.y, dragStart.z), mirrored);
		moving=null;
	}
	
	private void cut(Triangle triangle, Vector3 point, Set<Vertex> into){
		final Vertex[] corners=triangle.corners;
		// The new corner takes the nearest corner's weights and the uv at the point.
		final Vertex centre=nearest(triangle, point).copy();
		centre.copyFrom(point);
		centre.u=centre.v=0f;
		final float area=length(cross(difference(corners[1], corners[0]), difference(corners[2], corners[0])));
		for(int i=0; i<3; i++){
			final float weight=length(cross(difference(corners[(i+1)%3], point), difference(corners[(i+2)%3], point)))/area;
			centre.u+=weight*corners[i].u;
			centre.v+=weight*corners[i].v;
		}
		for(int i=0; i<3; i++){
			final Triangle part=new Triangle(corners[i].copy(), corners[(i+1)%3].copy(), centre.copy()).like(triangle);
			triangles.add(part);
			into.add(part.corners[2]);
		}
		triangles.remove(triangle);
	}
	
	/**
	 * Marks the selected triangles, which commit removes.
	 */
	void beginRemove(){ removing.addAll(triangles(edited(false))); }
	
	/**
	 * Ends one step: removes what is marked and clears the selection.
	 */
	void commit(){
		triangles.removeAll(removing);
		removing.clear();
		selected.clear();
		mirrored.clear();
		moving=null;
	}
	
	void setMaterial(Material material){
		if(material!=null) for(Triangle triangle: triangles(edited(false))){
			triangle.material=material;
			triangle.id=material.id;
		}
	}
	
	/**
	 * Gives the picked corners the chosen bone at the chosen fraction; the other bones keep at most
	 * the rest of the weight.
	 */
	void adjustWeight(){
		if(item>=0) for(Vertex vertex: edited(true)){
			int slot=0;
			for(int k=0; k<4; k++) if(vertex.bones[k]==item || vertex.bones[slot]!=item && vertex.weights[k]<vertex.weights[slot]) slot=k;
			float others=-vertex.weights[slot];
			for(float weight: vertex.weights) others+=weight;
			vertex.bones[slot]=fraction>0f ? item : -1;
			vertex.weights[slot]=fraction;
			if(others+fraction>1f) for(int k=0; k<4; k++) if(k!=slot) vertex.weights[k]*=(1f-fraction)/others;
		}
	}
	
	void toggleHide(){ for(Triangle triangle: triangles(edited(false))) triangle.hidden=!triangle.hidden; }
	
	/**
	 * Scales the selection, or everything when nothing is selected, about its centre.
	 */
	void scaleBy(float factor){
		final Collection<Vertex> vertices=selected.isEmpty() ? new ArrayList<Vertex>() : edited(true);
		if(selected.isEmpty()) for(Triangle triangle: triangles) vertices.addAll(Arrays.asList(triangle.corners));
		final Vector3 centre=centre(vertices);
		for(Vertex vertex: vertices){
			vertex.setScaled(difference(vertex, centre), factor);
			vertex.copyFrom(along(centre, vertex, 1f));
		}
	}
	
	/**
	 * Snaps the selection to the round grid.
	 */
	void onKeyS(){
		for(Vertex vertex: edited(true)){ vertex.x=snap(vertex.x); vertex.y=snap(vertex.y); vertex.z=snap(vertex.z); }
	}
	
	/**
	 * Deletes the selection.
	 */
	void onKeyD(){
		beginRemove();
		commit();
	}
	
	/**
	 * Welds the selected corners that lie within half a round step into one position.
	 */
	void onKeyW(){
		final ArrayList<Vertex> left=new ArrayList<Vertex>(edited(true));
		while(!left.isEmpty()){
			final ArrayList<Vertex> group=new ArrayList<Vertex>();
			for(Vertex vertex: left) if(length(difference(vertex, left.get(0)))<=roundScale/2f) group.add(vertex);
			left.removeAll(group);
			final Vector3 centre=centre(group);
			for(Vertex vertex: group) vertex.copyFrom(centre);
		}
	}
	
	/**
	 * Shows every hidden triangle.
	 */
	void onKeyU(){ for(Triangle triangle: triangles) triangle.hidden=false; }
	
	/**
	 * Selects the shown corners that are not selected, and only those.
	 */
	void onKeyI(){
		final Set<Vertex> was=edited(false);
		commit();
		for(Triangle triangle: triangles) if(!triangle.hidden) for(Vertex corner: triangle.corners) if(!was.contains(corner)) selected.add(corner);
	}
	
	/**
	 * Flips the winding of the selected triangles.
	 */
	void onKeyT(){
		for(Triangle triangle: triangles(edited(false))){
			final Vertex corner=triangle.corners[1];
			triangle.corners[1]=triangle.corners[2];
			triangle.corners[2]=corner;
		}
	}
	
	/**
	 * The selected corners and their mirror images; linked adds, with link on, every corner at the
	 * same position as one of them.
	 */
	private Set<Vertex> edited(boolean linked){
		final Set<Vertex> result=new LinkedHashSet<Vertex>(selected);
		result.addAll(mirrored);
		return linked ? linked(result) : result;
	}
	
	private Set<Vertex> linked(Set<Vertex> vertices){
		final Set<Vertex> result=new LinkedHashSet<Vertex>(vertices);
		if(!link) return result;
		final Set<List<Float>> keys=new HashSet<List<Float>>();
		for(Vertex vertex: vertices) keys.add(vertex.key());
		for(Triangle triangle: triangles) for(Vertex corner: triangle.corners) if(keys.contains(corner.key())) result.add(corner);
		return result;
	}
	
	private static Set<Triangle> triangles(Collection<Vertex> vertices){
		final Set<Triangle> result=new LinkedHashSet<Triangle>();
		for(Vertex vertex: vertices) result.add(vertex.triangle);
		return result;
	}
	
	private float snap(float value){ return (float)Math.rint(value/roundScale)*roundScale; }
	
	private static Vertex nearest(Triangle triangle, Vector3 point){
		Vertex nearest=triangle.corners[0];
		for(Vertex corner: triangle.corners) if(length(difference(corner, point))<length(difference(nearest, point))) nearest=corner;
		return nearest;
	}
	
	private static Vector3 centre(Collection<Vertex> vertices){
		final Vector3 centre=new Vector3();
		for(Vertex vertex: vertices) centre.copyFrom(along(centre, vertex, 1f/vertices.size()));
		return centre;
	}
	
	/**
	 * The segment parameter where it crosses the triangle (Möller-Trumbore), or -1.
	 */
	private static float intersect(Triangle triangle, Vector3 origin, Vector3 direction){
		final Vertex a=triangle.corners[0];
		final Vector3 edge1=difference(triangle.corners[1], a), edge2=difference(triangle.corners[2], a);
		final Vector3 p=cross(direction, edge2), s=difference(origin, a), q=cross(s, edge1);
		final float determinant=dot(edge1, p), u=dot(s, p)/determinant, v=dot(direction, q)/determinant;
		return determinant!=0f && u>=0f && v>=0f && u+v<=1f ? dot(edge2, q)/determinant : -1f;
	}
	
	private static Vector3 along(Vector3 origin, Vector3 direction, float t){
		return new Vector3(origin.x+t*direction.x, origin.y+t*direction.y, origin.z+t*direction.z);
	}
	
	private static Vector3 difference(Vector3 a, Vector3 b){ return new Vector3(a.x-b.x, a.y-b.y, a.z-b.z); }
	
	private static Vector3 cross(Vector3 a, Vector3 b){ return new Vector3(a.y*b.z-a.z*b.y, a.z*b.x-a.x*b.z, a.x*b.y-a.y*b.x); }
	
	private static float dot(Vector3 a, Vector3 b){ return a.x*b.x+a.y*b.y+a.z*b.z; }
	
	private static float length(Vector3 a){ return (float)Math.sqrt(dot(a, a)); }
}
