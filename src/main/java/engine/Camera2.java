/*
 * Positions a secondary view relative to the scene's current camera object and decides each frame
 * whether it is drawn. Shared static tables are filled once from value table 1, then sized from
 * the screen height in the constructor. On each update, a fixed offset is rotated by the car
 * transform into cameraOffset and tested against the screen half-sizes. When it is visible, the
 * renderer is switched to this view's Camera3D and a fade level is derived from the target
 * position. Pooled math objects are returned before the method ends.
 */
package engine;

import graphics.Camera3D;
import graphics.Matrix;
import graphics.SceneRenderer;
import graphics.Vec3;

public class Camera2 {

	/**
	 * Holds the rotated camera position; update overwrites all three entries each frame.
	 */
	private static final int[] cameraOffset =
	{
		-( 512 << 3 ), 0, 0
	};

	private static boolean boundsReady = false;
	private static final int[] bounds =
	{
		0, 0, 0, 0, 0, 0, 0, 64
	};
	private static final int[][] boundsTable =
	{
		{ 0, 0, 0, 0, 0, 0,         0, 64         } ,
		{ 0, 0, 0, 0, 0, 0,         0, 64         } ,
		{ 0, 0, 0, 0, 0, 0,		    0, 64         }
	};


	/**
	 * Reads row lookupIndex of value table 1: columns 0 and 1 are the start stored in out[3] and
	 * out[4], and columns 2 and 3 are sizes turned into inclusive ends, so a start of 10 with size
	 * 20 ends at 29.
	 */
	private void fillBounds(int[] out, int lookupIndex)
	{
		out[3] = ResourceCache.getValue( 1, lookupIndex, 0);
		out[4] = ResourceCache.getValue( 1, lookupIndex, 1);

		out[5] = out[3] + ResourceCache.getValue( 1, lookupIndex, 2) - 1;
		out[6] = out[4] + ResourceCache.getValue( 1, lookupIndex, 3) - 1;
	}

	private void ensureBounds()
	{
		// The tables are static, so they are read only once; later instances still rewrite the
		// size slots.
		if (boundsReady)
			return;

		fillBounds(bounds, 0);
		fillBounds(boundsTable[0], 1);
		fillBounds(boundsTable[1], 1);
		fillBounds(boundsTable[2], 2);
		boundsReady = true;
	}

	private int[][] pointBuffer;

	private Camera3D screen;
	private Vec3 cameraPos;
	private Vec3 cameraTarget;
	private ColorQuad lens;
	private int fade;
	private int frame;

	public Camera2(final int width, final int height)
	{
		ensureBounds();

		cameraOffset[1] = -( height >> 1 );

		// For a height of 480 the base size is 336, and the three table rows get 67, 224 and 112.
		bounds[0] = bounds[1] = (height * 7) / 10;
		boundsTable[0][0] = boundsTable[0][1] = bounds[0] / 5;
		boundsTable[1][0] = boundsTable[1][1] = bounds[0] * 2 / 3;
		boundsTable[2][0] = boundsTable[2][1] = bounds[0] / 3;

		pointBuffer = new int[5][3];
		
		this.screen = new Camera3D( width, height, 1, true);     
		
		cameraPos = new Vec3(-width, height>>1, 0);
		cameraTarget = new Vec3();

		this.lens = new ColorQuad();

		frame = 0;
	}    

	public void update(final int dT)
	{
		CarController car = (CarController) SceneRenderer.getCamera();

		Matrix transT = MathUtil.acquireMatrix( car.getTransform() );

		Vec3 t = null;
		t  = MathUtil.acquireVec3();

		int viewDst = 100;

		Vec3 direction = MathUtil.copyVec3( car.getDirection() );
		car.setMode(0);

		transT.getTranslation(t);	
		// With the translation cleared only the rotation remains, so cameraPos turns with the car
		// without moving with it.
		transT.setTranslation(0, 0, 0);		    

		Vec3 camPos = MathUtil.acquireVec3();
		transT.transformPointInto(this.cameraPos, camPos);	

		cameraOffset[0] = camPos.x;
		cameraOffset[1] = camPos.y;
		cameraOffset[2] = camPos.z;

		MathUtil.releaseVec3(camPos);

		// Half the base size widens the screen test, e.g. 168 for a base of 336.
		int visibleOffset = bounds[0] >> 1;

		boolean visible = true;

		int x  = Math.abs(cameraOffset[0]);        

		// Not drawn when behind the viewer or outside the screen area.
		if( cameraOffset[2] <= 0 || (x - visibleOffset) >= screen.getCenterX() || (cameraOffset[1] + visibleOffset) <= -screen.getCenterY() )
			visible = false;

		if(visible)
		{                
			onLayout(visibleOffset, x);
		}

		if(visible)
		{                	
			SceneRenderer.setCamera(screen);
			SceneRenderer.setEnabled(true);						

			cameraTarget.set(cameraOffset[0], cameraOffset[1], cameraOffset[2]);

			Vec3 tar = this.cameraTarget;

			int xPos = tar.x;
			int yPos = tar.y;

			// Fade falls as the target leaves the centre: x 100, y -50 gives 105, and any sum of
			// 255 or more gives 0.
			fade = 255 - Math.min(255, Math.abs(xPos) + Math.abs(yPos));

			SceneRenderer.setEnabled(true);	

			SceneRenderer.setRenderState( car );

		}
		else
			fade = 0;

		// Pooled objects taken above are returned whether or not the view was visible.
		MathUtil.releaseMatrix(transT);

		if (direction != null)
			MathUtil.releaseVec3(direction);

		MathUtil.releaseVec3(t);
	}

	// Layout hook for the visible view; does nothing yet.
	private void onLayout(final int visibleOffset, final int xOff)
	{
	}
}
