/*
 * Compiles an OBJ model into flat per-triangle arrays for software rendering. compile
 * fan-triangulates each face, dropping triangles with out-of-range vertex indices or zero area,
 * and computes each triangle's geometric normal, averaged vertex normal, centroid and uv. It then
 * reorders the triangles by the Morton key of their centroids and groups runs of CLUSTER_SIZE into
 * clusters, each with a bounding sphere and a normal cone. Finally it builds a sphere around all
 * cluster spheres. Every field is filled only by compile.
 */
package com.norvavel.directgpu;

import java.util.Arrays;

/**
 * {@link DirectGPU3DRenderer.OBJModel} のソフトレンダ向け事前コンパイルデータ。
 * <p>
 * 生の N-gon 面を三角形化し、各三角形ごとに定数となる量（頂点インデックス、幾何法線、
 * 平均頂点法線、重心、テクスチャ座標）を SoA 形式で格納する。さらに三角形を
 * Morton 順（重心の Z カーブ）で並び替え、連続する最大 {@value #CLUSTER_SIZE}
 * 三角形を 1 クラスタとしてまとめる。各クラスタに対して境界球と法線コーンを
 * 事前計算する。カメラ・姿勢・ライティングには依存しない。
 * </p>
 */
final class DirectGPU3DMesh {

	/** 1クラスタあたりの最大三角形数。 */
	static final int CLUSTER_SIZE = 32;

	/**
	 * faceCount is the raw face count, including faces that yield no triangles; triCount below
	 * holds what survived.
	 */
	int vertexCount, faceCount;
	boolean hasNormals, hasTexCoords;

	/** 頂点座標 (float)。 */
	float[] vx, vy, vz;

	/** 三角形ごとの頂点インデックス x3。 */
	int triCount;
	/**
	 * Triangle t uses idx[3t..3t+2]; gn, pn and cen share the stride of 3, uv uses stride 6, and
	 * hasN is indexed by t, all in the same Morton order.
	 */
	int[] idx;
	/** 各三角形の幾何法線（length 1）。 */
	float[] gn;
	/** 各三角形の per-vertex 法線平均（正規化済み）。 */
	float[] pn;
	/** 有効な頂点法線インデックスを持つ三角形は true。 */
	boolean[] hasN;
	/** 各三角形の頂点平均 = 三角形重心。 */
	float[] cen;
	/** 各三角形の 3 頂点の uv（u,v x3）。テクスチャ座標がない場合は 0。 */
	float[] uv;

	/** クラスタ数。cStart[k]..cStart[k+1] が三角形範囲（cStart[clusterCount]=triCount）。 */
	int clusterCount;
	/**
	 * Has clusterCount+1 entries; for a mesh with no triangles it is {0} and clusterCount stays 0.
	 */
	int[] cStart;
	/** 4 float x cluster: sphere center xyz + radius。 */
	float[] cSphere;
	/** 4 float x cluster: 軸 xyz + カットオフ。法線和がほぼ 0 の場合は w = -1（無効）。 */
	float[] cCone;

	/** モデル全体の境界球（全クラスタ球を包む）。 */
	float bx, by, bz, br;

	/**
	 * Vectors shorter than 1e-4 become (0,0,1), so averaging never divides by a near-zero length.
	 */
	private static double[] safeNorm(DirectGPU3DRenderer.Vec3 v) {
		double l = Math.sqrt(v.x * v.x + v.y * v.y + v.z * v.z);
		if (l < 1e-4) return new double[] { 0, 0, 1 };
		return new double[] { v.x / l, v.y / l, v.z / l };
	}

	/** 10 ビット値の各ビットを 3 ビット間隔に広げる（Morton 符号用）。 */
	private static int spread(int v) {
		// Bit i of the input moves to bit 3i; e.g. 3 (bits 0,1) becomes bits 0 and 3, giving 9.
		// The result fits in 30 bits, so shifting it left by 2 stays positive in an int.
		v &= 0x3FF;
		v = (v | (v << 16)) & 0x030000FF;
		v = (v | (v << 8)) & 0x0300F00F;
		v = (v | (v << 4)) & 0x030C30C3;
		v = (v | (v << 2)) & 0x09249249;
		return v;
	}

	static DirectGPU3DMesh compile(DirectGPU3DRenderer.OBJModel m) {
		DirectGPU3DMesh mesh = new DirectGPU3DMesh();
		final int nv = m.vertices.size();
		mesh.vertexCount = nv;
		mesh.faceCount = m.faces.size();
		mesh.hasNormals = !m.normals.isEmpty();
		mesh.hasTexCoords = !m.texCoords.isEmpty();

		mesh.vx = new float[nv];
		mesh.vy = new float[nv];
		mesh.vz = new float[nv];
		for (int i = 0; i < nv; i++) {
			DirectGPU3DRenderer.Vec3 v = m.vertices.get(i);
			mesh.vx[i] = (float)v.x;
			mesh.vy[i] = (float)v.y;
			mesh.vz[i] = (float)v.z;
		}

		// 三角形化。N-gonは fan。
		int maxTri = 0;
		for (DirectGPU3DRenderer.OBJModel.Face f : m.faces) {
			// An upper bound taken before any filtering; a quad adds 2, and faces with fewer than
			// 3 indices add nothing. The final n is never larger.
			if (f.vertexIndices.length >= 3) maxTri += f.vertexIndices.length - 2;
		}
		int[] ti = new int[maxTri * 3];
		float[] tg = new float[maxTri * 3];
		float[] tp = new float[maxTri * 3];
		float[] tc = new float[maxTri * 3];
		float[] tuv = new float[maxTri * 6];
		boolean[] th = new boolean[maxTri];
		int n = 0;
		final int nn = m.normals.size();
		final int nt = m.texCoords.size();
		for (DirectGPU3DRenderer.OBJModel.Face face : m.faces) {
			int[] fi = face.vertexIndices;
			int L = fi.length;
			if (L < 3) continue;
			// Fan from fi[0]: a pentagon gives (0,1,2), (0,2,3) and (0,3,4).
			for (int f = 1; f < L - 1; f++) {
				int a = fi[0], b = fi[f], c = fi[f + 1];
				// A bad index drops only this triangle; the other fan triangles of the face are
				// still kept.
				if (a < 0 || b < 0 || c < 0 || a >= nv || b >= nv || c >= nv) continue;
				double ux = mesh.vx[b] - mesh.vx[a], uy = mesh.vy[b] - mesh.vy[a], uz = mesh.vz[b] - mesh.vz[a];
				double wx = mesh.vx[c] - mesh.vx[a], wy = mesh.vy[c] - mesh.vy[a], wz = mesh.vz[c] - mesh.vz[a];
				// Cross product u × w, so the normal follows the right-hand rule for the winding
				// a→b→c.
				double gx = uy * wz - uz * wy, gy = uz * wx - ux * wz, gz = ux * wy - uy * wx;
				double gl = Math.sqrt(gx * gx + gy * gy + gz * gz);
				// Skipping without n++ keeps the temporary arrays packed with no gaps.
				if (gl < 1e-12) continue; // degenerate
				ti[n * 3] = a; ti[n * 3 + 1] = b; ti[n * 3 + 2] = c;
				tg[n * 3] = (float)(gx / gl); tg[n * 3 + 1] = (float)(gy / gl); tg[n * 3 + 2] = (float)(gz / gl);
				tc[n * 3] = (mesh.vx[a] + mesh.vx[b] + mesh.vx[c]) / 3f;
				tc[n * 3 + 1] = (mesh.vy[a] + mesh.vy[b] + mesh.vy[c]) / 3f;
				tc[n * 3 + 2] = (mesh.vz[a] + mesh.vz[b] + mesh.vz[c]) / 3f;
				// 頂点法線の平均。有効な法線インデックスがない場合は hasN=false のまま。
				{
					int[] ni = face.normalIndices;
					// Normal indices are read at the same fan positions 0, f, f+1 as vertex
					// indices; a null or short array yields -1 and leaves hasN false with pn at 0.
					int n0 = (ni != null && ni.length > 0) ? ni[0] : -1;
					int n1 = (ni != null && ni.length > f) ? ni[f] : -1;
					int n2 = (ni != null && ni.length > f + 1) ? ni[f + 1] : -1;
					if (n0 >= 0 && n1 >= 0 && n2 >= 0 && n0 < nn && n1 < nn && n2 < nn) {
						double[] p0 = safeNorm(m.normals.get(n0));
						double[] p1 = safeNorm(m.normals.get(n1));
						double[] p2 = safeNorm(m.normals.get(n2));
						double ax = (p0[0] + p1[0] + p2[0]) / 3.0;
						double ay = (p0[1] + p1[1] + p2[1]) / 3.0;
						double az = (p0[2] + p1[2] + p2[2]) / 3.0;
						double al = Math.sqrt(ax * ax + ay * ay + az * az);
						// If the three normals nearly cancel, the average is stored without
						// normalizing.
						if (al > 1e-4) { ax /= al; ay /= al; az /= al; }
						tp[n * 3] = (float)ax; tp[n * 3 + 1] = (float)ay; tp[n * 3 + 2] = (float)az;
						th[n] = true;
					}
				}
				// 3 頂点の uv。元の texCoordIndices から直接採用する。
				{
					int[] ci = face.texCoordIndices;
					int t0 = (ci != null && ci.length > 0) ? ci[0] : -1;
					int t1 = (ci != null && ci.length > f) ? ci[f] : -1;
					int t2 = (ci != null && ci.length > f + 1) ? ci[f + 1] : -1;
					// When any uv index is missing, the slot keeps the array's default 0.
					if (t0 >= 0 && t1 >= 0 && t2 >= 0 && t0 < nt && t1 < nt && t2 < nt) {
						DirectGPU3DRenderer.Vec2 q0 = m.texCoords.get(t0);
						DirectGPU3DRenderer.Vec2 q1 = m.texCoords.get(t1);
						DirectGPU3DRenderer.Vec2 q2 = m.texCoords.get(t2);
						tuv[n * 6] = (float)q0.u; tuv[n * 6 + 1] = (float)q0.v;
						tuv[n * 6 + 2] = (float)q1.u; tuv[n * 6 + 3] = (float)q1.v;
						tuv[n * 6 + 4] = (float)q2.u; tuv[n * 6 + 5] = (float)q2.v;
					}
				}
				n++;
			}
		}
		mesh.triCount = n;
		// With no triangles, the sphere fields bx, by, bz, br keep their default 0.
		if (n == 0) {
			mesh.idx = new int[0]; mesh.gn = new float[0]; mesh.pn = new float[0];
			mesh.hasN = new boolean[0]; mesh.cen = new float[0]; mesh.uv = new float[0];
			mesh.cStart = new int[] { 0 }; mesh.cSphere = new float[0]; mesh.cCone = new float[0];
			return mesh;
		}

		// 重心のバウンドを算出して Morton キーを構築する。
		float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, minZ = Float.MAX_VALUE;
		float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;
		for (int i = 0; i < n; i++) {
			float x = tc[i * 3], y = tc[i * 3 + 1], z = tc[i * 3 + 2];
			if (x < minX) minX = x;
			if (x > maxX) maxX = x;
			if (y < minY) minY = y;
			if (y > maxY) maxY = y;
			if (z < minZ) minZ = z;
			if (z > maxZ) maxZ = z;
		}
		// A floor of 1e-9 avoids dividing by zero on a flat axis; all centroids then quantize to 0
		// on that axis.
		float ex = Math.max(maxX - minX, 1e-9f), ey = Math.max(maxY - minY, 1e-9f), ez = Math.max(maxZ - minZ, 1e-9f);
		long[] keys = new long[n];
		for (int i = 0; i < n; i++) {
			// Maps the centroid range onto 0..1023; spread masks to 10 bits in any case.
			int qx = (int)(1023f * (tc[i * 3] - minX) / ex);
			int qy = (int)(1023f * (tc[i * 3 + 1] - minY) / ey);
			int qz = (int)(1023f * (tc[i * 3 + 2] - minZ) / ez);
			long key = spread(qx) | (spread(qy) << 1) | (spread(qz) << 2);
			keys[i] = (key << 32) | i;
		}
		Arrays.sort(keys);

		mesh.idx = new int[n * 3]; mesh.gn = new float[n * 3]; mesh.pn = new float[n * 3];
		mesh.hasN = new boolean[n];
		mesh.cen = new float[n * 3]; mesh.uv = new float[n * 6];
		for (int o = 0; o < n; o++) {
			int s = (int)(keys[o] & 0xFFFFFFFFL);
			System.arraycopy(ti, s * 3, mesh.idx, o * 3, 3);
			System.arraycopy(tg, s * 3, mesh.gn, o * 3, 3);
			System.arraycopy(tp, s * 3, mesh.pn, o * 3, 3);
			System.arraycopy(tc, s * 3, mesh.cen, o * 3, 3);
			System.arraycopy(tuv, s * 6, mesh.uv, o * 6, 6);
			mesh.hasN[o] = th[s];
		}

		// クラスタ: ソート順の連続 CLUSTER_SIZE 三角形。
		int cc = (n + CLUSTER_SIZE - 1) / CLUSTER_SIZE;
		mesh.clusterCount = cc; mesh.cStart = new int[cc + 1];
		mesh.cSphere = new float[cc * 4]; mesh.cCone = new float[cc * 4];
		for (int c = 0; c < cc; c++) {
			int s = c * CLUSTER_SIZE, e = Math.min(n, s + CLUSTER_SIZE);
			mesh.cStart[c] = s;
			float lx = Float.MAX_VALUE, ly = Float.MAX_VALUE, lz = Float.MAX_VALUE;
			float hx = -Float.MAX_VALUE, hy = -Float.MAX_VALUE, hz = -Float.MAX_VALUE;
			double sx = 0, sy = 0, sz = 0;
			for (int t = s; t < e; t++) {
				for (int k = 0; k < 3; k++) {
					int vi = mesh.idx[t * 3 + k];
					float x = mesh.vx[vi], y = mesh.vy[vi], z = mesh.vz[vi];
					if (x < lx) lx = x;
					if (x > hx) hx = x;
					if (y < ly) ly = y;
					if (y > hy) hy = y;
					if (z < lz) lz = z;
					if (z > hz) hz = z;
				}
				sx += mesh.gn[t * 3]; sy += mesh.gn[t * 3 + 1]; sz += mesh.gn[t * 3 + 2];
			}
			// The center is the midpoint of the cluster's vertex AABB; the radius is the largest
			// vertex distance from it, enlarged by 0.01% plus 1e-5 to cover float rounding.
			float cx = (lx + hx) * 0.5f, cy = (ly + hy) * 0.5f, cz = (lz + hz) * 0.5f;
			double r2 = 0;
			for (int t = s; t < e; t++) {
				for (int k = 0; k < 3; k++) {
					int vi = mesh.idx[t * 3 + k];
					double dx = mesh.vx[vi] - cx, dy = mesh.vy[vi] - cy, dz = mesh.vz[vi] - cz;
					r2 = Math.max(r2, dx * dx + dy * dy + dz * dz);
				}
			}
			mesh.cSphere[c * 4] = cx; mesh.cSphere[c * 4 + 1] = cy;
			mesh.cSphere[c * 4 + 2] = cz;
			mesh.cSphere[c * 4 + 3] = (float)(Math.sqrt(r2) * 1.0001 + 1e-5);
			// 法線和がほぼ 0 の場合はコーンを無効化する（cCone の w = -1）。
			double al = Math.sqrt(sx * sx + sy * sy + sz * sz);
			if (al < 1e-6) {
				mesh.cCone[c * 4 + 3] = -1f; // 無効化
			} else {
				sx /= al; sy /= al; sz /= al;
				double cut = 1.0;
				for (int t = s; t < e; t++) {
					double d = sx * mesh.gn[t * 3] + sy * mesh.gn[t * 3 + 1] + sz * mesh.gn[t * 3 + 2];
					if (d < cut) cut = d;
				}
				mesh.cCone[c * 4] = (float)sx; mesh.cCone[c * 4 + 1] = (float)sy;
				mesh.cCone[c * 4 + 2] = (float)sz;
				mesh.cCone[c * 4 + 3] = (float)(cut - 1e-3);
			}
		}
		// Closing sentinel, so cluster k spans cStart[k] up to cStart[k+1] for every k, including
		// the last.
		mesh.cStart[cc] = n;

		// モデル全体の境界球。クラスタ球を包む AABB の中点を中心とし、
		// 半径は各クラスタ球までの最大到達距離に余裕を加えたもの。
		float lx = Float.MAX_VALUE, ly = Float.MAX_VALUE, lz = Float.MAX_VALUE;
		float hx = -Float.MAX_VALUE, hy = -Float.MAX_VALUE, hz = -Float.MAX_VALUE;
		for (int c = 0; c < cc; c++) {
			float x = mesh.cSphere[c * 4], y = mesh.cSphere[c * 4 + 1], z = mesh.cSphere[c * 4 + 2], r = mesh.cSphere[c * 4 + 3];
			lx = Math.min(lx, x - r);
			hx = Math.max(hx, x + r);
			ly = Math.min(ly, y - r);
			hy = Math.max(hy, y + r);
			lz = Math.min(lz, z - r);
			hz = Math.max(hz, z + r);
		}
		mesh.bx = (lx + hx) * 0.5f;
		mesh.by = (ly + hy) * 0.5f;
		mesh.bz = (lz + hz) * 0.5f;
		// The radius is the largest center distance plus sphere radius, so each cluster sphere
		// fits inside the result.
		double radius = 0;
		for (int c = 0; c < cc; c++) {
			double dx = mesh.cSphere[c * 4] - mesh.bx, dy = mesh.cSphere[c * 4 + 1] - mesh.by, dz = mesh.cSphere[c * 4 + 2] - mesh.bz;
			double d = Math.sqrt(dx * dx + dy * dy + dz * dz) + mesh.cSphere[c * 4 + 3];
			radius = Math.max(radius, d);
		}
		mesh.br = (float)(radius * 1.0001 + 1e-5);
		return mesh;
	}
}
