/**
 * A mutable point or direction; copyFrom and setScaled overwrite all three fields in place.
 */
public class Vector3{
	float x, y, z;
	Vector3(){}
	Vector3(float x, float y, float z){ this.x=x; this.y=y; this.z=z; }
	
	final void copyFrom(Vector3 other){ x=other.x; y=other.y; z=other.z; }
	
	final void setScaled(Vector3 other, float scale){ x=other.x*scale; y=other.y*scale; z=other.z*scale; }
}
