/*
 * Draws a wrapping heightfield around a car and answers height and normal queries on the same map.
 * World coordinates use 2048 units per tile, and they are doubled internally so a tile spans 4096
 * in 12-bit fixed point. Each frame, renderQuads sweeps a fan of rays around the heading and
 * stamps the tiles it hits. It writes one quad per new tile, with corner height indices and
 * detail-level texture coordinates, into SceneRenderer, and render then draws them translated to
 * the car. init must supply the map arrays before any rendering or sampling. The constructor
 * builds a table of 31 quad types, which setLevel offsets per level.
 */
package app.terrain;

import engine.CarController;
import engine.GameEngine;
import engine.ResourceCache;

import actor.Level;

import graphics.Matrix;
import graphics.SceneRenderer;
import graphics.Vec3;

import java.util.Random;

public class TerrainRenderer {
	
	/**
	 * Per-frame stamp value written into visitStamps; a byte, so it wraps after 255 frames.
	 */
	private byte frameId;

	/**
	 * Three 16-int arrays, each filled by initBounds with the four corners of a rectangle,
	 * repeated twice.
	 */
	private static final int[][] patchBounds = {
		new int[16], new int[16], new int[16]
	};
	
	/**
	 * Reads four values for the resource, used as u0, v0, w and h, and writes corners clockwise
	 * from (u0,v0). For u0=10, v0=0, w=4, h=4 the corners are (10,0), (13,0), (13,3), (10,3).
	 */
	private static void fillBounds(int[] bounds,int resourceId) {
		int u0 = ResourceCache.getValue(1, resourceId, 0);
		int v0 = ResourceCache.getValue(1, resourceId, 1);
		int w  = ResourceCache.getValue(1, resourceId, 2);
		int h  = ResourceCache.getValue(1, resourceId, 3);
		for(int i=0;i<2;i++) {
			bounds[i * 8 + 0] = u0;
			bounds[i * 8 + 1] = v0;
			bounds[i * 8 + 2] = u0 + w - 1;
			bounds[i * 8 + 3] = v0;
			bounds[i * 8 + 4] = u0 + w - 1;
			bounds[i * 8 + 5] = v0 + h - 1;
			bounds[i * 8 + 6] = u0;
			bounds[i * 8 + 7] = v0 + h - 1;
		}
	}
	
	/**
	 * Fill the patch bounds with the corner coordinates of the
	 * resource entries 7 and 8.
	 */
	public static void initBounds() {
		fillBounds(patchBounds[0],7);
		fillBounds(patchBounds[1],7);
		fillBounds(patchBounds[2],8);
	}	
	
	private static final int [][] levelOffsets = {
		new int[] {0,-4096,0},
		new int[] {960,3977,184},
		new int[] {960,3977,184}
	};
	
	private static final int [] levelSizes = {8,16,16};
	
	/**
	 * 31 quad types × 8 values = 248. baseTexCoords holds the unbiased table and texCoords the
	 * copy for the current level.
	 */
	private static final int [] texCoords = new int[248];
	private static final int [] baseTexCoords = new int[248];
	private static final int [][] levelBias = new int[][] {{0,44},{0,0},{0,22}}; 
	/**
	 * Corners of a tile inset 2 pixels inside a 22-pixel cell of the texture atlas.
	 */
	private static final int [] xy = {2,2, 20,2, 20,20, 2,20};
	
	/**
	 * Eight ints per quad: u,v for each of four corners.
	 */
	public static final int texCoordsPerQuad = xy.length;
	
	private static final int [][] levelLimits = {
		new int[] {0,30},{15,30},{0,30}
	};
	
	/**
	 * One row per detail level: {atlas column, atlas row, corner rotation}. Column and row are
	 * multiplied by 22 in the constructor.
	 */
	private static final int[][] quadTable = {
		{1,0,0},
		{4,0,0},{4,0,1},{4,0,2},{4,0,3},
		{3,0,0},{3,0,1},{3,0,2},{3,0,3},
	    {6,0,0},{6,0,1},
	    {5,0,0},{5,0,1},{5,0,2},{5,0,3},
	    {0,0,0},
	    {8,0,0},{8,0,1},{8,0,2},{8,0,3},
	    {7,0,0},{7,0,1},{7,0,2},{7,0,3},
	    {10,0,0},{10,0,1},
	    {9,0,0},{9,0,1},{9,0,2},{9,0,3},
	    {2,0,0}
	 };

	boolean enabled = true;
	
	private int size, sizeShift, sizeMask;
	private int scaledSize;
	
	private byte[] heights; // height data
	private byte[] detailLevels; // detail level data
	private byte[] textures;	// texture data
	
	/** The number of quads we are rendering. */
	private int quadCount, stepCount, depthCount;
	
	/** The farthest possible render step. */
	private static final int MAX_HORIZON = 50;
	
	/**
	 * One stamp per tile; a tile is already queued this frame when its stamp equals frameId.
	 */
	private byte[] visitStamps;
	
	private int [][][] nodes;

	/**
	 * Bilinear height in 12-bit fixed point. For u=1024, v=0 the doubled x is 2048 (half a tile),
	 * which gives weights of 2048 each on h00 and h10. The result is (h00+h10)*2048>>6, which is
	 * the average height times 64.
	 */
	public int sampleHeight(int u, int v) {
		int x = (u << 12) >> 11;
		int y = (v << 12) >> 11;

		int xs = x & 0xfff;
		int ys = y & 0xfff;
		int xsi = 4096 - xs;
		int ysi = 4096 - ys;
		int x0 = ((x >> 12) & sizeMask);
		int x1 = (x0 + 1) & sizeMask;
		int y0 = ((y >> 12) & sizeMask);
		int y1 = (y0 + 1) & sizeMask;

		y0 <<= sizeShift;
		y1 <<= sizeShift;

		int i = 0;
		i += (heights[x0 + y0] & 0xff) * ((xsi * ysi) >> 12);
		i += (heights[x1 + y0] & 0xff) * ((xs * ysi) >> 12);
		i += (heights[x1 + y1] & 0xff) * ((xs * ys) >> 12);
		i += (heights[x0 + y1] & 0xff) * ((xsi * ys) >> 12);
		return i >> 6;
	}

	/**
	 * Central differences over two tiles, scaled by 64 like sampleHeight, with a fixed upward
	 * component of 4096. x and y must already be in 0..size-1, because the unchanged coordinate is
	 * not masked.
	 */
	public void sampleGradient(int x, int y, int[] g) {
		int right = ((x + 1) & sizeMask) + (y << sizeShift);
		int up = x + (((y + 1) & sizeMask) << sizeShift);
		int left = ((x - 1) & sizeMask) + (y << sizeShift);
		int down = x + (((y - 1) & sizeMask) << sizeShift);
		
		int rh = (heights[right] & 0xff);
		int uh = (heights[up] & 0xff);
		int lh = (heights[left] & 0xff);
		int dh = (heights[down] & 0xff);
		
		g[0] = ((lh - rh) << 6);
		g[1] = 4096;
		g[2] = ((dh - uh) << 6);
	}
		
	/**
	 * Blends the gradients at the four surrounding tile corners with the same bilinear weights as
	 * sampleHeight, then normalizes the result.
	 */
	public void sampleNormal(int u, int v, Vec3 n) {
		int x = (u << 12) >> 11;
		int y = (v << 12) >> 11;
		
		int s_x = x & 0xfff;
		int s_y = y & 0xfff;
		int is_x = 4096 - s_x;
		int is_y = 4096 - s_y;

		int i_x = (x >> 12) & sizeMask;
		int i_x1 = (i_x + 1) & sizeMask;
		int i_y = (y >> 12) & sizeMask;
		int i_y1 = (i_y + 1) & sizeMask;

		i_y <<= sizeShift;
		i_y1 <<= sizeShift;

		i_y >>= sizeShift;
		i_y1 >>= sizeShift;
		
		// Sample the gradient in all four corners of the current 'pixel'
		
		sampleGradient(i_x,i_y,cornerBuffer[0]);
		sampleGradient(i_x1,i_y,cornerBuffer[1]);
		sampleGradient(i_x1,i_y1,cornerBuffer[2]);
		sampleGradient(i_x,i_y1,cornerBuffer[3]);
		
		int[] c00 = cornerBuffer[0];
		int[] c10 = cornerBuffer[1];
		int[] c11 = cornerBuffer[2];
		int[] c01 = cornerBuffer[3];
		
		int f_0 = (is_x * is_y) >> 12;
		int f_1 = (s_x * is_y) >> 12;
		int f_2 = (s_x * s_y) >> 12;
		int f_3 = (is_x * s_y) >> 12;
		
		n.x = (c00[0] * f_0 + c10[0] * f_1 + c11[0] * f_2 + c01[0] * f_3) >> 12;
		n.y = (c00[1] * f_0 + c10[1] * f_1 + c11[1] * f_2 + c01[1] * f_3) >> 12;
		n.z = (c00[2] * f_0 + c10[2] * f_1 + c11[2] * f_2 + c01[2] * f_3) >> 12;
		n.normalize();
	}	
	
	public static final int [][] signTable = new int[][] {{1,1,-1,1,-1,-1,1,-1}, {1,-1,1,1,-1,1,-1,-1},{-1,-1,1,-1,1,1,-1,1},{-1,1,-1,-1,1,-1,1,1}};
	
	public static Random random = new Random();
	
	private int level;
	
	private static Vec3 v1 = new Vec3();
	
	/**
	 * Static scratch space for sampleNormal, shared by every instance.
	 */
	private static int[][] cornerBuffer = new int[4][3];

	private Level listener;
	private Matrix m;
	
	public TerrainRenderer() {	
		visitStamps = new byte[128 * 128];
		
		nodes = new int[16][2][];
		for(int i=0;i<16;i++) {
			nodes[i][0] = new int[24];
			nodes[i][1] = new int[6];
		}
		
		// Base texture coordinates of every quad type, its corners rotated by quadTable[i][2]
		for(int i=0,vi=0;i<quadTable.length;i++,vi+=texCoordsPerQuad) {
			int u = quadTable[i][0] * 22;
			int v = quadTable[i][1] * 22;
			
			int offset = quadTable[i][2] << 1;
			for(int k=0;k<texCoordsPerQuad;k+=2) {
				// Rotates the corner order: with rotation 1, offset is 2, so k=0 reads xy[6] and
				// corner 0 becomes (2,20).
				int idx = (k-offset+texCoordsPerQuad)%texCoordsPerQuad;
				int idx2 = idx+1;
				baseTexCoords[vi+k]         = xy[idx] + u;
				baseTexCoords[vi+k + 1]     = xy[idx2] + v;
			}
		}
		
		m = new Matrix();
	}
	
	public void init(int size, byte[] heights,byte[] details,byte[] textures,boolean genTex)
	{
		// Clamped to 30 because detail * 8 indexes texCoords: 30 * 8 + 8 = 248, the array
		// length. The caller's array is changed in place.
		for(int i=0;i<details.length;i++)
			if((details[i] & 0xff) >= 31) details[i] = 30;
		
		this.size = size;
		this.scaledSize = this.size << 11;
		this.sizeMask = size - 1;
		this.sizeShift = 1;
		// Finds log2(size); for size 128 the loop stops at 7. Sizes that are not powers of two
		// leave it at 16.
		while(this.sizeShift < 16 && (1<<this.sizeShift) != size)
			this.sizeShift++;
		
		this.heights = heights;
		this.detailLevels = details;
		this.textures = textures;
		
		setLevel(0);
	}

	public final int getLevel() {
		return level;
	}
	
	/**
	 * Rebuilt from baseTexCoords every time, so repeated calls never add the bias twice. Level 0
	 * shifts v by 44, level 2 by 22.
	 */
	public final void setLevel(int i)
	{
		int[] bias = levelBias[i];
		for(int j = 0;j<texCoords.length;)
			for(int k = 0;k<2;k++,j++)
				texCoords[j] = baseTexCoords[j] + bias[k];
		
		this.level = i;
	}
	
	public final int getSize() {
		return this.size;
	}
	
	public final int getScaledSize() {
		return this.scaledSize;
	}
	
	public final void applyHeight(Vec3 v,int y2)
	{
		v.y = y2 + sampleHeight(v.x, v.z);
	}
	
	/**
	 * renderQuads must fill SceneRenderer's quad buffers before drawSprites, and the matrix moves
	 * the car-relative quads back to the car position.
	 */
	public final void render(CarController car,int textureIndex, int spare,int viewX, 
			int viewZ, int heading, boolean displayDetail,Level listener) {
		Vec3 v = car.getPosition();
		
		m.reset();
		m.translate(v.x,0,v.z);
		renderQuads(viewX,viewZ,heading,displayDetail,listener,v.x,v.z);
		SceneRenderer.drawSprites(this,m,textureIndex,spare);
	}

	/**
	 * Walk 51 rays of 13 tiles each around the heading and queue every
	 * tile hit at most once per frame.
	 */
	private void renderQuads(int viewX, int viewZ, int heading, boolean displayDetail,Level listener,int centerX,int centerY) {
		// A fresh id per frame makes old stamps stop matching. When the byte id wraps, the array is
		// cleared and 0, the stamp of a cleared tile, is skipped.
		if (++frameId == 0) {
			for (int i = 0; i < visitStamps.length; i++) visitStamps[i] = 0;
			frameId = 1;
		}
		quadCount = 0; depthCount = 0; stepCount = 0;
		
		// Doubled so tiles span 4096 units, matching the >>12 tile lookup below.
		viewZ *= 2; viewX *= 2;
		// Starts the sweep 350 angle units to one side. Fifty steps of 14 then end 350 past the
		// heading.
		heading = (heading + (4096 - 350)) & 0xfff;
		
		this.listener = listener;
		
		try {	
			int first = 0, angle = heading;
			int qt = 0;
			int texOffset = 0;
						
			// Runs 51 rays, for first from 0 to 50.
			while(first <= MAX_HORIZON)
			{
				int cos = GameEngine.cos(angle);
				int sin = GameEngine.sin(angle);
				// Steps from the 13th sample in to the 1st, so within a ray far tiles are queued
				// first.
				for(int tiles = 13,t=tiles;t > 0;t--) {
					int u = viewX + t * cos;
					int v = viewZ - t * sin;
					
					int tileX = u >> 12;
					int tileY = v >> 12;
					
					int ux2 = (tileX & sizeMask);
					int vy2 = (tileY & sizeMask) << sizeShift;
					
					int stampIdx = ux2 + vy2;
					// tile visited -> ignore
					if(visitStamps[stampIdx] == frameId)
						continue;
					visitStamps[stampIdx] = frameId;
						
					int sx1 = (tileX + 1) & sizeMask;
					int sy1 = ((tileY + 1) & sizeMask) << sizeShift;
					
					// Back to world units (2048 per tile), taken relative to the car so the matrix
					// can place them.
					int uu = tileX << 11;
					int vv = tileY << 11;
					
					// Passes the height indices of the tile's four corners, (x,y), (x+1,y),
					// (x+1,y+1) and (x,y+1), each wrapped. qt is the write position that writeQuad
					// returns for the next call.
					qt = SceneRenderer.writeQuad(0,qt,uu - centerX,vv - centerY,stampIdx,
							sx1 + vy2,sx1 + sy1,ux2 + sy1,heights);

					// Copy terrain texture coordinates for the tile's detail level
					int baseOffset = (detailLevels[stampIdx] & 0xff) << 3;
					SceneRenderer.copyTexCoords(0, texOffset, texCoords,baseOffset);
					
					// Stops the whole frame at 200 quads, even if rays remain.
					if (++quadCount >= 200) {
						GameEngine.logError("E>Reached QUAD_MAX");
						return;
					}
					texOffset += texCoordsPerQuad; 
				}
				
				first = first + 1;
				
				// Each ray turns by 14 of 4096 units of a full circle.
				angle = (angle + 14);
			}
		} catch(Exception e) { 
		}
		
		this.listener = null;
	}
	
	/**
	 * Return the number of quads rendered in the current frame.
	 * @return the number of quads rendered in the current frame.
	 */
	public final int getQuadCount() {
		return quadCount;
	}

	
}
