/*
 * Represents a skeleton bone read from whitespace-separated text: an integer offset from its
 * parent and keyframes of eight floats each (time, translation xyz, rotation quaternion).
 * setParent rebuilds the inverse rest matrix from the offsets summed up the parent chain, so it
 * must be called again whenever the parent changes. applyAnimation builds the local pose for a
 * time and multiplies it onto the parent's world transform, so a parent must be updated before its
 * children. It then combines the result with the inverse rest matrix into finalTransform. The
 * static quaternion arrays are scratch space shared by all bones, so calls must not overlap.
 */
import java.util.Scanner;

public final class Bone{
	private static float[] startQuat=new float[4], endQuat=new float[4], resultQuat=new float[4];
	int index;
	private Bone parent;
	String name;
	private int offsetX, offsetY, offsetZ;
	private Matrix4 restLocal=new Matrix4(), poseLocal=new Matrix4();
	Matrix4 worldTransform=new Matrix4(), finalTransform=new Matrix4();
	float[] keyframes; boolean animated;
	Bone(int index){ this.index=index; }
	
	final void read(Scanner scanner){
		name=scanner.next();
		System.out.println("Bone "+name);
		offsetX=scanner.nextInt(); offsetY=scanner.nextInt(); offsetZ=scanner.nextInt();
		// Resets the parent so the rest matrix reflects only this bone's own offset until the
		// caller links the real parent.
		setParent(null);
		// The count is shifted left by 3, so 3 keyframes give 24 floats.
		keyframes=new float[scanner.nextInt()<<3];
		for(int i=0; i<keyframes.length; i++) keyframes[i]=scanner.nextFloat();
	}
	
	final Bone getParent(){ return parent; }
	
	final void setParent(Bone parent){
		this.parent=parent;
		final Vector3 offset=getPosition();
		restLocal.setIdentity();
		restLocal.setTranslation(offset.x, offset.y, offset.z);
		// Offsets summing to (10,0,5) give a translation of (-10,0,-5), which moves model-space
		// points into the bone's rest frame.
		restLocal.invert();
	}
	
	final Vector3 getPosition(){
		final Vector3 result=new Vector3();
		addOffset(result);
		return result;
	}
	
	private void addOffset(Vector3 result){
		Bone current=this;
		while(true){
			result.x+=current.offsetX;
			result.y+=current.offsetY;
			result.z+=current.offsetZ;
			// Walks up to the root, so the parent chain must not contain a cycle.
			if(current.parent!=null) current=current.parent;
			else break;
		}
	}
	
	final void write(StringBuffer buffer){
		// Writes the same layout that read consumes: a header with the keyframe count, then each
		// keyframe on its own tab-indented line.
		buffer.append(name+" "+offsetX+" "+offsetY+" "+offsetZ+" "+keyframes.length/8);
		int i=0;
		for(float value: keyframes){
			if(i % 8 ==0) buffer.append("\n\t");
			buffer.append(value+" ");
			i++;
		}
	}
	
	final void applyAnimation(float animationTime){
		// Float.MAX_VALUE, or a bone with no keyframes, gives the rest pose: identity rotation
		// translated by the bone's own offset.
		if(animationTime!=Float.MAX_VALUE && this.keyframes.length != 0){
			int keyframe1=0, keyframe2=0;
			for(int i=0; i<keyframes.length; i+=8){
				if(keyframes[i]>=animationTime){
					keyframe1=i-8;
					keyframe2=i;
					break;
				}
			}
			// Both indices are 0 when no keyframe time reaches animationTime, which holds the last
			// keyframe. They are also both 0 when the first keyframe already matches (its -8 is
			// clamped to 0), which holds the first. For times 0,1,2 and animationTime 1.5, the
			// pair is (8,16) and the weight is 0.5.
			if(keyframe1==0 && keyframe2==0) keyframe2=keyframe1=keyframes.length-8;
			else if(keyframe1<0) keyframe1=0;
			final float weight2,weight1;
			if(keyframe1==keyframe2) weight2=0f;
			else weight2=(animationTime-keyframes[keyframe1])/(keyframes[keyframe2]-keyframes[keyframe1]);
			weight1=1-weight2;
			poseLocal.setTranslation(keyframes[keyframe1+1]*weight1+keyframes[keyframe2+1]*weight2,keyframes[keyframe1+2]*weight1+keyframes[keyframe2+2]*weight2,keyframes[keyframe1+3]*weight1+keyframes[keyframe2+3]*weight2);
			startQuat[0]=keyframes[keyframe1+4];
			startQuat[1]=keyframes[keyframe1+5];
			startQuat[2]=keyframes[keyframe1+6];
			startQuat[3]=keyframes[keyframe1+7];
			endQuat[0]=keyframes[keyframe2+4];
			endQuat[1]=keyframes[keyframe2+5];
			endQuat[2]=keyframes[keyframe2+6];
			endQuat[3]=keyframes[keyframe2+7];
			// Spherical interpolation between the two keyframe rotations
			final float[] from=startQuat, to=endQuat;
			float cosAngle=from[0]*to[0]+from[1]*to[1]+from[2]*to[2]+from[3]*to[3];
			// q and -q are the same rotation, so negating one of them makes the interpolation take
			// the shorter arc.
			if(cosAngle<0f){
				from[0]=-from[0];
				from[1]=-from[1];
				from[2]=-from[2];
				from[3]=-from[3];
				cosAngle=-cosAngle;
			}
			float scaleFrom, scaleTo;
			if(cosAngle+1f>0.05f){
				// When the rotations are almost equal, sin(angle) is near zero, so plain linear
				// weights avoid dividing by it.
				if(1f-cosAngle>=0.05f){
					if(cosAngle<0.05f) cosAngle=0.05f;
					final float angle=(float)Math.acos(cosAngle);
					final float invSin=1f/(float)Math.sin(angle);
					// These are the standard slerp weights, sin((1-t)θ)/sinθ and sin(tθ)/sinθ.
					scaleFrom=(float)Math.sin(angle*(1f-weight2))*invSin;
					scaleTo=(float)Math.sin(angle*weight2)*invSin;
				}else{
					scaleFrom=1f-weight2;
					scaleTo=weight2;
				}
			}else{
				to[0]=-from[1];
				to[1]=from[0];
				to[2]=from[3];
				to[3]=from[2];
				scaleFrom=(float)Math.sin((float)Math.PI*(0.5f-weight2));
				scaleTo=(float)Math.sin((float)Math.PI*weight2);
			}
			resultQuat[0]=from[0]*scaleFrom+to[0]*scaleTo;
			resultQuat[1]=from[1]*scaleFrom+to[1]*scaleTo;
			resultQuat[2]=from[2]*scaleFrom+to[2]*scaleTo;
			resultQuat[3]=from[3]*scaleFrom+to[3]*scaleTo;
			// Write the normalized rotation into the upper 3x3 of the pose matrix
			final float length=(float)Math.sqrt(resultQuat[0]*resultQuat[0]+resultQuat[1]*resultQuat[1]+resultQuat[2]*resultQuat[2]+resultQuat[3]*resultQuat[3]);
			final float qx=resultQuat[0]/length, qy=resultQuat[1]/length, qz=resultQuat[2]/length, qw=resultQuat[3]/length;
			final float norm=qx*qx+qy*qy+qz*qz+qw*qw;
			final float s=norm>0f ? 2f/norm : 0f;
			final float xs=qx*s, ys=qy*s, zs=qz*s;
			final float wx=qw*xs, wy=qw*ys, wz=qw*zs;
			final float xx=qx*xs, xy=qx*ys, xz=qx*zs, yy=qy*ys, yz=qy*zs, zz=qz*zs;
			poseLocal.m00=1f-(yy+zz);
			poseLocal.m01=xy-wz;
			poseLocal.m02=xz+wy;
			poseLocal.m10=xy+wz;
			poseLocal.m11=1f-(xx+zz);
			poseLocal.m12=yz-wx;
			poseLocal.m20=xz-wy;
			poseLocal.m21=yz+wx;
			poseLocal.m22=1f-(xx+yy);
		}else {
			this.poseLocal.setIdentity();
			this.poseLocal.setTranslation(offsetX, offsetY, offsetZ);
		}
		// The parent's worldTransform is read as it stands, so it must already hold this frame's
		// value.
		if(parent==null)this.worldTransform.set(this.poseLocal);
		else this.worldTransform.setToProduct(this.parent.worldTransform, this.poseLocal);
		
		// In the rest pose this is the identity: a child at offset c under a root at p has world
		// T(p+c) times the inverse rest T(-(p+c)).
		this.finalTransform.setToProduct(this.worldTransform, this.restLocal);
	}
}
