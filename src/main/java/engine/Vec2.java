package engine;

/**
 * Integer 2D vector whose products treat 4096 as 1.0, like graphics.Vec3. On the ground plane y
 * holds the world z.
 */
public class Vec2
{
	public static final Vec2 ZERO = new Vec2();

	public int x;
	public int y;

	public Vec2()
	{
	}

	public Vec2(Vec2 other)
	{
		this.x = other.x;
		this.y = other.y;
	}

	public Vec2(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	public final void set(Vec2 other)
	{
		this.x = other.x;
		this.y = other.y;
	}

	public final void set(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	public final boolean isEqualTo(Vec2 other)
	{
		return this.x == other.x && this.y == other.y;
	}

	public final void add(Vec2 other)
	{
		this.x += other.x;
		this.y += other.y;
	}

	public final void translate(int dx, int dy)
	{
		this.x += dx;
		this.y += dy;
	}

	public final void subtract(Vec2 other)
	{
		this.x -= other.x;
		this.y -= other.y;
	}

	public final void subtractXY(int dx, int dy)
	{
		this.x -= dx;
		this.y -= dy;
	}

	public final void scale(int scale)
	{
		this.x = (int) ((long) this.x * scale >> 12);
		this.y = (int) ((long) this.y * scale >> 12);
	}

	public final void shiftRight(int shift)
	{
		this.x >>= shift;
		this.y >>= shift;
	}

	public final void negate()
	{
		this.x = -this.x;
		this.y = -this.y;
	}

	/**
	 * Turns the vector a quarter turn: (x, y) becomes (-y, x).
	 */
	public final void perpendicular()
	{
		int oldX = this.x;
		this.x = -this.y;
		this.y = oldX;
	}

	/**
	 * 4096-scaled; long because world coordinates make the products too large for an int.
	 */
	public final long dot(Vec2 other)
	{
		return (long) this.x * (long) other.x + (long) this.y * (long) other.y >> 12;
	}

	public final long lengthSquared()
	{
		return dot(this);
	}

	public final void normalize()
	{
		GameEngine.normalizeVec2(this);
	}

	/**
	 * Cheap approximation of the distance, as GameEngine.octaNorm2.
	 */
	public final int distanceTo(Vec2 other)
	{
		return GameEngine.octaNorm2(other.x - this.x, other.y - this.y);
	}
}
