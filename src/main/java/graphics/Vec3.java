/*
 * Mutable integer 3D vector in 4096-based fixed point, where products are shifted right by 12 to
 * stay in that scale; for example 2048 (0.5) times 4096 (1.0) gives 2048. Every method except dot,
 * length, lengthSquared and distanceSquared changes this vector in place.
 */
package graphics;

import engine.GameEngine;

public class Vec3
{
	public int x;
	public int y;
	public int z;

	public Vec3()
	{
	}

	public Vec3(Vec3 other)
	{
		this.x = other.x;
		this.y = other.y;
		this.z = other.z;
	}

	public Vec3(int x, int y, int z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public final void set(Vec3 other)
	{
		this.x = other.x;
		this.y = other.y;
		this.z = other.z;
	}

	public final void set(int x, int y, int z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public final int dot(Vec3 other)
	{
		// Long products avoid int overflow; example: (4096, 0, 0) · (2048, 0, 0) = 8388608 >> 12 =
		// 2048.
		long sum = (long) x * (long) other.x
				+ (long) y * (long) other.y
				+ (long) z * (long) other.z;

		return (int) (sum >> 12);
	}

	public final void cross(Vec3 left, Vec3 right)
	{
		this.x = (left.y * right.z - left.z * right.y) >> 12;
		this.y = (left.z * right.x - left.x * right.z) >> 12;
		this.z = (left.x * right.y - left.y * right.x) >> 12;
	}

	public final void add(Vec3 other)
	{
		this.x += other.x;
		this.y += other.y;
		this.z += other.z;
	}

	public final void addScaled(Vec3 other, int scale)
	{
		this.x = this.x + ((other.x * scale) >> 12);
		this.y = this.y + ((other.y * scale) >> 12);
		this.z = this.z + ((other.z * scale) >> 12);
	}

	public final void addComponents(int dx, int dy, int dz)
	{
		this.x += dx;
		this.y += dy;
		this.z += dz;
	}

	public final void subtract(Vec3 other)
	{
		this.x -= other.x;
		this.y -= other.y;
		this.z -= other.z;
	}

	public final void subtractComponents(int dx, int dy, int dz)
	{
		this.x -= dx;
		this.y -= dy;
		this.z -= dz;
	}

	public final void scale(int scale)
	{
		this.x *= scale;
		this.x >>= 12;
		this.y *= scale;
		this.y >>= 12;
		this.z *= scale;
		this.z >>= 12;
	}

	public final void normalize()
	{
		// The result has length 4096 (1.0). Example (3, 4, 0): denom 5 and inv 819.2 give (2457,
		// 3276, 0) after truncation. For a zero vector inv is infinite and infinity times zero is
		// NaN, which casts to 0, so the vector stays zero.
		float denom = (float) Math.sqrt((long) this.x * (long) this.x
				+ (long) this.y * (long) this.y
				+ (long) this.z * (long) this.z);

		float inv = 4096.0f / denom;

		this.x = (int) (inv * (float) this.x);
		this.y = (int) (inv * (float) this.y);
		this.z = (int) (inv * (float) this.z);
	}

	public final int length()
	{
		return GameEngine.sqrtIntApprox(this.x * this.x + this.y * this.y + this.z * this.z);
	}

	public final int lengthSquared()
	{
		// Not shifted by 12, unlike distanceSquared, so the result is in squared component units.
		return this.x * this.x + this.y * this.y + this.z * this.z;
	}

	public final int distanceSquared(Vec3 other)
	{
		long dx = other.x - this.x;
		long dy = other.y - this.y;
		long dz = other.z - this.z;

		// Shifted by 12 so the result stays in fixed point: a distance of 4096 along one axis
		// gives 4096.
		return (int) ((dx * dx + dy * dy + dz * dz) >> 12);
	}

	public final void negate()
	{
		this.x = -this.x;
		this.y = -this.y;
		this.z = -this.z;
	}

	public final void shiftRight(int shift)
	{
		// An arithmetic shift divides by 2 to the power shift, rounding toward negative infinity,
		// so -1 stays -1.
		this.x >>= shift;
		this.y >>= shift;
		this.z >>= shift;
	}
}
