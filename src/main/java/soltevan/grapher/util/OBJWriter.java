/*
 * Writes the polygon shapes of a Java3D scene graph to a Wavefront OBJ text file. The public
 * writeNode walks the graph from the given group, composing the TransformGroup transforms on the
 * way down and skipping children a Switch hides, and passes each geometry with its accumulated
 * transform to writeGeometry. That method triangulates it, writes the transformed vertices and
 * normals, and writes faces whose indices count on from the vertex and normal totals of all
 * earlier shapes. Callers should call writeNode and then close, which flushes the file and reports
 * any write error as an IOException.
 */
package soltevan.grapher.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Switch;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.utils.geometry.GeometryInfo;
import org.jogamp.vecmath.Matrix3d;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3d;
import org.jogamp.vecmath.Vector3f;

/**
 * Writes the polygon shapes under a Java3D group, with their transforms applied, as a Wavefront OBJ file.
 */
public class OBJWriter
{
	/**
	 * PrintWriter never throws on a failed write, so writeNode and close ask checkError afterwards
	 * to turn a failure into an IOException.
	 */
	private final PrintWriter out;
	/**
	 * OBJ indices are 1-based and count across the whole file, so these totals of the vertices and
	 * normals already written turn a shape's local indices into file indices.
	 */
	private int vertexCount = 0;
	private int normalCount = 0;
	/**
	 * Numbers the objects in the order they are written, giving shape1, shape2 and so on.
	 */
	private int objectCount = 0;

	public OBJWriter(File file) throws IOException
	{
		out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)));
		out.println("# Wavefront OBJ written by Graphing Calculator 3D");
	}

	public void writeNode(Group group) throws IOException
	{
		// The walk starts from the identity, so the root group's own coordinates are the file's
		// coordinates.
		writeNode(group, new Transform3D());

		// checkError also flushes, so errors from the buffered output so far show up here.
		if (out.checkError())
			throw new IOException("Could not write the OBJ file");
	}

	private void writeNode(Node node, Transform3D parentTransform)
	{
		if (node instanceof Shape3D)
		{
			Shape3D shape = (Shape3D) node;

			for (int i = 0; i < shape.numGeometries(); i++)
				writeGeometry(shape.getGeometry(i), parentTransform);
		}
		else if (node instanceof Group)
		{
			// A plain Group passes its parent's transform on unchanged; only a TransformGroup
			// makes a new one.
			Transform3D transform = parentTransform;

			if (node instanceof TransformGroup)
			{
				Transform3D local = new Transform3D();
				((TransformGroup) node).getTransform(local);
				// Parent times local applies the local transform to a child's points first, for
				// example a local scale of 2 and a parent shift of (1,0,0) take (1,0,0) to (2,0,0)
				// and then to (3,0,0).
				transform = new Transform3D(parentTransform);
				transform.mul(local);
			}

			Group group = (Group) node;

			for (int i = 0; i < group.numChildren(); i++)
			{
				// Children a Switch does not show are left out of the file along with everything
				// under them.
				if (isChildShown(group, i))
					writeNode(group.getChild(i), transform);
			}
		}
	}

	private boolean isChildShown(Group group, int i)
	{
		if (!(group instanceof Switch))
			return true;

		Switch switchNode = (Switch) group;
		int which = switchNode.getWhichChild();

		if (which == Switch.CHILD_ALL)
			return true;

		// In mask mode bit i of the child mask decides child i.
		if (which == Switch.CHILD_MASK)
			return switchNode.getChildMask().get(i);

		// Any other value shows only the child at that index; a negative constant such as
		// CHILD_NONE matches no index and hides them all.
		return which == i;
	}

	/**
	 * Writes the triangles of a polygon geometry; points, lines and text have no faces and are left out.
	 */
	private void writeGeometry(Geometry geometry, Transform3D transform)
	{
		if (!(geometry instanceof GeometryArray))
			return;

		GeometryInfo info;

		try
		{
			// The GeometryInfo constructor throws IllegalArgumentException for arrays that are not
			// polygons, such as points or lines.
			info = new GeometryInfo((GeometryArray) geometry);
		}
		catch (IllegalArgumentException e)
		{
			return; // Not made of polygons
		}

		// Strips, fans and quads become plain triangles, so every three coordinate indices after
		// this make one face.
		info.convertToIndexedTriangles();
		Point3f[] coordinates = info.getCoordinates();
		int[] coordinateIndices = info.getCoordinateIndices();

		if (coordinates == null || coordinateIndices == null || coordinateIndices.length == 0)
			return;

		Vector3f[] normals = info.getNormals();
		int[] normalIndices = info.getNormalIndices();
		// Normals are written only when each coordinate index has its own normal index, so each
		// face corner can pair v//vn.
		boolean hasNormals = normals != null && normalIndices != null && normalIndices.length == coordinateIndices.length;

		out.println("o shape" + (++objectCount));
		Point3f p = new Point3f();

		for (Point3f coordinate : coordinates)
		{
			// The transformed point goes into p, leaving the array from GeometryInfo as it was.
			transform.transform(coordinate, p);
			out.println("v " + p.x + " " + p.y + " " + p.z);
		}

		if (hasNormals)
		{
			// Normals turn with the inverse transpose of the transform
			Matrix3d normalMatrix = new Matrix3d();
			// Only the 3x3 rotation and scale part is taken, because a translation does not move a
			// direction.
			transform.getRotationScale(normalMatrix);

			try
			{
				normalMatrix.invert();
				normalMatrix.transpose();
			}
			catch (RuntimeException e)
			{
				// A singular matrix, such as a scale of zero, cannot be inverted, so the plain
				// rotation and scale is used instead.
				transform.getRotationScale(normalMatrix);
			}

			Vector3d n = new Vector3d();

			for (Vector3f normal : normals)
			{
				n.set(normal);
				normalMatrix.transform(n);

				// A zero-length normal is written as it is, since normalizing it would give NaN.
				if (n.length() > 0)
					n.normalize();

				out.println("vn " + (float) n.x + " " + (float) n.y + " " + (float) n.z);
			}
		}

		// The i + 2 bound drops a trailing incomplete triple.
		for (int i = 0; i + 2 < coordinateIndices.length; i += 3)
		{
			StringBuilder face = new StringBuilder("f");

			for (int k = i; k < i + 3; k++)
			{
				// For example, after a first shape of 8 vertices, local index 0 of the second
				// shape is written as 8 + 0 + 1 = 9.
				face.append(' ').append(vertexCount + coordinateIndices[k] + 1);

				if (hasNormals)
					face.append("//").append(normalCount + normalIndices[k] + 1);
			}

			out.println(face);
		}

		// The totals move on only after the faces are written, since those faces use the totals
		// from before this shape.
		vertexCount += coordinates.length;

		if (hasNormals)
			normalCount += normals.length;
	}

	public void close() throws IOException
	{
		// close flushes the buffer, and a failure there is only seen through checkError.
		out.close();

		if (out.checkError())
			throw new IOException("Could not write the OBJ file");
	}
}
