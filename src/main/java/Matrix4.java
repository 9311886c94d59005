/**
 * Holds a 4×4 float matrix in sixteen fields named by row and column, in row-major order, and can
 * build, multiply, invert and apply it to points. Every operation reads the fields through
 * values(), which copies them into a new array, and writes results back through load(). Because of
 * this, products and inversion work on copies, and either operand of a product may be this.
 */
public final class Matrix4{
	float m00, m01, m02, m03, m10, m11, m12, m13, m20, m21, m22, m23, m30, m31, m32, m33;
	Matrix4(){ setIdentity(); }
	/**
	 * Row-major, as COLLADA writes a matrix.
	 */
	Matrix4(float[] values){ load(values); }
	
	final void setIdentity(){ load(new float[]{1,0,0,0, 0,1,0,0, 0,0,1,0, 0,0,0,1}); }
	
	/**
	 * Only the fourth column is written, so any rotation or scale already in the upper 3×3 block
	 * is kept.
	 */
	final void setTranslation(float x, float y, float z){ m03=x; m13=y; m23=z; }
	
	final void set(Matrix4 other){ load(other.values()); }
	
	/**
	 * this = a × b; a or b may be this.
	 */
	final void setToProduct(Matrix4 a, Matrix4 b){
		// Both operands are copied out before anything is written, which is what lets a or b be
		// this.
		final float[] left=a.values(), right=b.values(), result=new float[16];
		for(int row=0; row<4; row++) for(int column=0; column<4; column++)
			for(int i=0; i<4; i++) result[row*4+column]+=left[row*4+i]*right[i*4+column];
		load(result);
	}
	
	/**
	 * Gauss-Jordan elimination with partial pivoting; a singular matrix is left as it is.
	 */
	final void invert(){
		final float[] a=values(), result=new float[16];
		// The index i*5 steps along the diagonal (0, 5, 10, 15) to start result as the identity.
		for(int i=0; i<4; i++) result[i*5]=1;
		for(int column=0; column<4; column++){
			int pivot=column;
			for(int row=column+1; row<4; row++) if(Math.abs(a[row*4+column])>Math.abs(a[pivot*4+column])) pivot=row;
			// A zero pivot means the matrix is singular. Returning before load leaves the fields
			// untouched, since only the copy a was changed.
			if(a[pivot*4+column]==0f) return;
			for(int i=0; i<4; i++){
				float swap=a[column*4+i]; a[column*4+i]=a[pivot*4+i]; a[pivot*4+i]=swap;
				swap=result[column*4+i]; result[column*4+i]=result[pivot*4+i]; result[pivot*4+i]=swap;
			}
			final float scale=1f/a[column*5];
			for(int i=0; i<4; i++){ a[column*4+i]*=scale; result[column*4+i]*=scale; }
			for(int row=0; row<4; row++){
				final float factor=a[row*4+column];
				if(row==column || factor==0f) continue;
				for(int i=0; i<4; i++){ a[row*4+i]-=factor*a[column*4+i]; result[row*4+i]-=factor*result[column*4+i]; }
			}
		}
		load(result);
	}
	
	/**
	 * out += weight × this × (in, 1).
	 */
	final void accumulateTransformed(Vector3 out, Vector3 in, float weight){
		// Row 3 is not read, so the point's w is taken as 1. For example, the identity with
		// translation (2, 3, 4), in (1, 1, 1) and weight 0.5 adds (1.5, 2, 2.5).
		out.x+=weight*(m00*in.x+m01*in.y+m02*in.z+m03);
		out.y+=weight*(m10*in.x+m11*in.y+m12*in.z+m13);
		out.z+=weight*(m20*in.x+m21*in.y+m22*in.z+m23);
	}
	
	private float[] values(){ return new float[]{m00, m01, m02, m03, m10, m11, m12, m13, m20, m21, m22, m23, m30, m31, m32, m33}; }
	
	private void load(float[] v){
		m00=v[0]; m01=v[1]; m02=v[2]; m03=v[3]; m10=v[4]; m11=v[5]; m12=v[6]; m13=v[7];
		m20=v[8]; m21=v[9]; m22=v[10]; m23=v[11]; m30=v[12]; m31=v[13]; m32=v[14]; m33=v[15];
	}
}
