/*
 * A position vector and a radius that any subclass can read and change.
 */
package engine;

import graphics.Vec3;

public class Placement
{                
	protected Vec3 position = new Vec3();                
	protected int radius = 0;                

	public void setPosition(final Vec3 pos)
	{
		// The stored vector is updated in place from pos, not replaced by it.
		position.set(pos);
	}

	public void setRadius(final int radius)
	{
		this.radius = radius;
	}

	public Vec3 getPosition()
	{
		return position;
	}

	public int getRadius()
	{
		return radius;
	}                
}
