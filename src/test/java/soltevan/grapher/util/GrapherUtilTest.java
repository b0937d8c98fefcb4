/*
 * Checks three geometry helpers: triangle-triangle intersection, OBJ export of a transformed
 * shape, and the rotation that takes one vector to another. The intersection cases cover crossing,
 * touching at a corner, lying above, and lying beside. The OBJ case writes one triangle under a
 * translation and compares the file line by line.
 */
package soltevan.grapher.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.TriangleArray;
import org.jogamp.vecmath.Vector3d;
import org.jogamp.vecmath.Vector3f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GrapherUtilTest {
	/**
	 * Takes nine numbers, three per vertex, in order.
	 */
	private static Vector3d[] triangle(double... c) {
		return new Vector3d[] { new Vector3d(c[0], c[1], c[2]), new Vector3d(c[3], c[4], c[5]), new Vector3d(c[6], c[7], c[8]) };
	}

	@Test
	void trianglesCrossingTouchingApart() {
		// The triangle lies in z = 0; at y = 0 it spans x from -1 to 1.
		Vector3d[] flat = triangle(-2, -2, 0, 2, -2, 0, 0, 2, 0);

		// Crossing: an upright triangle through the flat one meets it along y = 0, x from -0.5 to 0.5
		Vector3d[] line = TriangleTriangleIntersect.findTriTriIntersectionLine(flat, triangle(-1, 0, -1, 1, 0, -1, 0, 0, 1));
		// A non-null second point means an intersection segment was found.
		assertNotNull(line[1]);
		// The upright triangle meets z = 0 between x = -0.5 and x = 0.5, inside the flat
		// triangle's span at y = 0, so the endpoints are ±0.5.
		assertEquals(0.5, Math.abs(line[0].x), 1e-9);
		assertEquals(-line[0].x, line[1].x, 1e-9);
		// Both endpoints have y and z equal to 0, so the sum of those four values is 0.
		assertEquals(0, line[0].y + line[1].y + line[0].z + line[1].z, 1e-9);

		// Touching: a corner resting on the flat triangle gives a segment of length 0 at that point
		line = TriangleTriangleIntersect.findTriTriIntersectionLine(flat, triangle(0, 0, 0, 1, 0, 1, -1, 0, 1));
		assertNotNull(line[1]);
		// Both endpoints lie at the origin, so their lengths add to 0.
		assertEquals(0, line[0].length() + line[1].length(), 1e-9);

		// Apart: above the plane, or in the plane but beside it
		assertNull(TriangleTriangleIntersect.findTriTriIntersectionLine(flat, triangle(-1, 0, 1, 1, 0, 1, 0, 0, 2))[1]);
		// At z = 0 this triangle spans x from 5 to 5.5, outside -1 to 1, so nothing is found.
		assertNull(TriangleTriangleIntersect.findTriTriIntersectionLine(flat, triangle(5, 0, -1, 6, 0, -1, 5, 0, 1))[1]);
	}

	@Test
	void objTextOfTransformedTriangle(@TempDir File dir) throws Exception {
		TriangleArray geometry = new TriangleArray(3, TriangleArray.COORDINATES | TriangleArray.NORMALS);
		geometry.setCoordinates(0, new float[] { 0, 0, 0, 1, 0, 0, 0, 1, 0 });
		geometry.setNormals(0, new float[] { 0, 0, 1, 0, 0, 1, 0, 0, 1 });
		Transform3D shift = new Transform3D();
		// A shift of 2 along z shows up in the written vertices, which proves the group's
		// transform is applied.
		shift.setTranslation(new Vector3f(0, 0, 2));
		TransformGroup tg = new TransformGroup(shift);
		tg.addChild(new Shape3D(geometry));
		BranchGroup group = new BranchGroup();
		group.addChild(tg);

		File file = new File(dir, "model.obj");
		OBJWriter writer = new OBJWriter(file);
		writer.writeNode(group);
		// The writer is closed before the file is read back.
		writer.close();

		// The expected text has a header, the object name, the shifted vertices, the normals, and
		// a face that uses 1-based v//vn indices.
		assertEquals(List.of("# Wavefront OBJ written by Graphing Calculator 3D", "o shape1",
				"v 0.0 0.0 2.0", "v 1.0 0.0 2.0", "v 0.0 1.0 2.0",
				"vn 0.0 0.0 1.0", "vn 0.0 0.0 1.0", "vn 0.0 0.0 1.0",
				"f 1//1 2//1 3//1"), Files.readAllLines(file.toPath()));
	}

	@Test
	void vectorRotation() {
		// Besides a general direction, the cases include the exact opposite of (0, 1, 0) and the
		// same vector.
		for (Vector3f to : new Vector3f[] { new Vector3f(1, 2, 3), new Vector3f(0, -1, 0), new Vector3f(0, 1, 0) }) {
			Transform3D rotation = new Transform3D();
			rotation.set(Util3D.fromVectorToVector(new Vector3f(0, 1, 0), to));
			Vector3f v = new Vector3f(0, 1, 0);
			rotation.transform(v);
			// Normalising compares only direction, since rotating the unit vector keeps its
			// length.
			to.normalize();
			assertTrue(v.epsilonEquals(to, 1e-5f), v + " -> " + to);
		}
	}
}
