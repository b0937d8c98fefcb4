package soltevan.grapher.util;

import org.jogamp.vecmath.Vector3d;

/**
 * Finds the segment along which two triangles in space cross each other.
 */
public class TriangleTriangleIntersect
{
	private static final double EPSILON = 1e-9;

	/**
	 * Returns the two ends of the segment shared by both triangles (equal when they touch at one point);
	 * the second end is null when the triangles do not meet or lie in the same plane.
	 */
	public static Vector3d[] findTriTriIntersectionLine(Vector3d[] triangle1, Vector3d[] triangle2)
	{
		Vector3d[] result = new Vector3d[2];
		Vector3d normal1 = normal(triangle1);
		Vector3d normal2 = normal(triangle2);

		if (normal1 == null || normal2 == null)
			return result;

		// The tolerance grows with the coordinates: corners up to 1000 from the origin give 1e-6.
		double eps = EPSILON * Math.max(1, Math.max(size(triangle1), size(triangle2)));
		// Null when triangle1 lies wholly on one side of triangle2's plane or in it, so no segment
		// can be shared.
		double[] d1 = distances(triangle1, normal2, triangle2[0], eps);
		double[] d2 = distances(triangle2, normal1, triangle1[0], eps);

		if (d1 == null || d2 == null)
			return result;

		// Both triangles meet the line where their planes cross in a segment: the shared part of the two segments
		Vector3d direction = new Vector3d();
		direction.cross(normal1, normal2);

		if (direction.length() < EPSILON)
			return result;

		Vector3d[] segment1 = crossPlane(triangle1, d1);
		Vector3d[] segment2 = crossPlane(triangle2, d2);
		Vector3d low1 = segment1[0], high1 = segment1[1], low2 = segment2[0], high2 = segment2[1];

		// Each segment's ends are put in order along the direction, so the overlap runs from the
		// higher low end to the lower high end.
		if (direction.dot(low1) > direction.dot(high1))
		{
			low1 = segment1[1];
			high1 = segment1[0];
		}

		if (direction.dot(low2) > direction.dot(high2))
		{
			low2 = segment2[1];
			high2 = segment2[0];
		}

		Vector3d low = direction.dot(low1) >= direction.dot(low2) ? low1 : low2;
		Vector3d high = direction.dot(high1) <= direction.dot(high2) ? high1 : high2;
		double length = direction.length();

		// Dividing by the length turns the projections into distances; an overlap below minus eps
		// means the segments miss each other.
		if ((direction.dot(high) - direction.dot(low)) / length < -eps)
			return result;

		result[0] = new Vector3d(low);
		result[1] = new Vector3d(high);

		return result;
	}

	private static Vector3d normal(Vector3d[] triangle)
	{
		Vector3d edge1 = new Vector3d();
		Vector3d edge2 = new Vector3d();
		Vector3d normal = new Vector3d();
		edge1.sub(triangle[1], triangle[0]);
		edge2.sub(triangle[2], triangle[0]);
		normal.cross(edge1, edge2);

		if (normal.length() == 0 || Double.isNaN(normal.length()))
			return null; // Degenerate triangle

		normal.normalize();

		return normal;
	}

	private static double size(Vector3d[] triangle)
	{
		double size = 0;

		for (Vector3d p : triangle)
			size = Math.max(size, Math.max(Math.abs(p.x), Math.max(Math.abs(p.y), Math.abs(p.z))));

		return size;
	}

	/**
	 * Signed distances of the corners to the plane, or null when all lie on one side of it or all in it.
	 */
	private static double[] distances(Vector3d[] triangle, Vector3d normal, Vector3d planePoint, double eps)
	{
		double[] d = new double[3];
		boolean positive = false, negative = false;
		Vector3d v = new Vector3d();

		for (int i = 0; i < 3; i++)
		{
			v.sub(triangle[i], planePoint);
			d[i] = normal.dot(v);

			if (Math.abs(d[i]) < eps)
				d[i] = 0;
			else if (d[i] > 0)
				positive = true;
			else
				negative = true;
		}

		boolean allZero = d[0] == 0 && d[1] == 0 && d[2] == 0;

		// A zero product means a corner lies in the plane, so a triangle that only touches the
		// plane is kept.
		if (allZero || positive && !negative && d[0] * d[1] * d[2] != 0 || negative && !positive && d[0] * d[1] * d[2] != 0)
			return null;

		return d;
	}

	/**
	 * The segment where the triangle meets the plane whose signed distances of its corners are d.
	 */
	private static Vector3d[] crossPlane(Vector3d[] triangle, double[] d)
	{
		Vector3d[] points = new Vector3d[2];
		int n = 0;

		// A corner in the plane counts once, and an edge counts only when its ends lie strictly on
		// opposite sides; at most two points are taken.
		for (int i = 0; i < 3 && n < 2; i++)
		{
			int j = (i + 1) % 3;

			if (d[i] == 0)
			{
				points[n++] = new Vector3d(triangle[i]);
			}
			else if (d[i] * d[j] < 0 && n < 2)
			{
				Vector3d p = new Vector3d();
				p.interpolate(triangle[i], triangle[j], d[i] / (d[i] - d[j]));
				points[n++] = p;
			}
		}

		// A single point means the triangle touches the plane at one corner, so the segment
		// shrinks to that point.
		if (n == 1)
			points[1] = points[0];

		return points;
	}
}
