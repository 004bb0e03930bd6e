/*
 * Builds the data for a square terrain whose edges wrap around. Heights are loaded from a resource
 * or made by raising random half-planes, which are then eroded, smoothed and normalized. A
 * per-cell texture type, loaded from a file or classified from the slope, is turned into a
 * transition map of blend-tile codes. init sets size, sizeMask and seed. The loaders call it
 * themselves, but generateTexture2 and addRandomHills use whatever it last set. Neighbour lookups
 * wrap through sizeMask, which is only correct when size is a power of two.
 */
package app.terrain;

import engine.GameEngine;

import java.io.DataInputStream;
import java.io.IOException;

public class TerrainGenerator {
	/**
	 * One unsigned height per cell in row-major order (index x + y*size). It is allocated at
	 * 128*128 in the constructor, so it holds maps up to 128 cells per side.
	 */
	private byte[] heightMap;
	
	/**
	 * One blend-tile code per cell, written only by generateTransitions.
	 */
	private byte[] transitionMap = new byte[128 * 128];
	
	private byte[] colorMap;
	
	/**
	 * Reads a header of two bytes, with the side length minus one in the first, then size*size
	 * height bytes row by row. It must run before loadTexture, which checks its size against the
	 * one set here.
	 */
	public void loadHeightmap(String fn,int heightScale) {
		
		try {
			DataInputStream is = new DataInputStream(this.getClass().getResourceAsStream(fn));		
			// First byte holds the size, the second one is skipped
			int size = is.read() + 1;
			is.read();
			
			// Sets size and sizeMask before the loop uses them, and resets the random state to a
			// fixed seed.
			init(size,2603);
			
			for(int y = 0;y < size;y++)
				for(int x = 0;x < size;x++)
				{
					int u = x + y * size;
					int colr = is.read();
					
					// heightScale is a 12-bit factor: at 4096 a byte of 200 stays 200, and at 2048
					// it becomes (200*2048)>>12 = 100.
					heightMap[u] = (byte)((colr * heightScale) >> 12);
				}			
			is.close();
		} catch(IOException e) {	
			e.printStackTrace();
		}
		
		System.gc();
	}
	
	/**
	 * Uses the same two-byte header as the heightmap, followed by one texture-type byte per cell,
	 * which goes straight into generateTransitions.
	 */
	public void loadTexture(String fn) { 
		try {
			DataInputStream is = new DataInputStream(this.getClass().getResourceAsStream(fn));	
			int size = is.read() + 1;
			is.read();
			
			// On a mismatch the transition map keeps its previous contents.
			if(size != this.size) {
				System.out.println("ERROR> Texture size doesn't match heightmap size");
				is.close();
				return;
			}
			
			byte[] rawTex = new byte[size * size];
			
			for(int y = 0;y < size;y++)
				for(int x = 0;x < size;x++) {
					int u = x + y * size;
					int colr = is.read();
					rawTex[u] = (byte)colr;
				}
			is.close();
			
			generateTransitions(rawTex);
		} catch(IOException e) {	
			e.printStackTrace();
		}
		
		System.gc();
	}
	
	/**
	 * Side length of the square map; sizeMask = size-1 turns x+1 or x-1 into a wrapped index.
	 */
	private int size;
	private int sizeMask;
	
	private int seed;
	
	public TerrainGenerator() {
		heightMap = new byte[128 * 128];
	}
	
	/**
	 * Only records values; no array is resized, so size must fit the 128*128 buffers.
	 */
	public void init(int size,int seed) {
		this.size = size;
		this.seed = seed;
		this.sizeMask = size-1;
	}

	/**
	 * Returns the internal array itself, so later generation calls change what the caller holds.
	 */
	public byte[] getHeightMap() {
		return heightMap;
	}
	
	public byte[] getTransitionMap() {
		return transitionMap;
	}
	
	public byte[] getColorMap() {
		return colorMap;
	}
	
	public void release() {
	}

	public int getSize() {
		return this.size;
	}

	/**
	 * Generate a texture map based on the slope of the height map.
	 */
	public void generateTexture2() {
		GameEngine.logDebug("generateTexture() " + (size*size) + "b needed");
		
		byte[] rawTex = new byte[size*size];
		
		GameEngine.logDebug("Allocated " + (size*size) + " bytes");
		
		int  i00, i10, i11, i01;
		int max4,min4;

		for(int y = 0;y < size;y++)
			for(int x = 0;x < size;x++)
			{
				int u = x + y * size;
				
				int rawByte;
				
				// Takes the four corners of the cell: itself, its right, lower and diagonal
				// neighbours, wrapping at the edges.
				i00 = (heightMap[u                    ] & 0xff);
				i10 = (heightMap[((x + 1) & sizeMask) + ((y) * size)] & 0xff);
				i11 = (heightMap[((x + 1) & sizeMask) + (((y + 1) & sizeMask) * size)] & 0xff);
				i01 = (heightMap[((x) & sizeMask) + (((y + 1) & sizeMask) * size)] & 0xff);
				
				max4 = GameEngine.maxOf4(i00,i10,i11,i01);
				min4 = GameEngine.minOf4(i00,i10,i11,i01);

				// Classifies by height range: for corners 10, 14, 30 and 12 the range is 20,
				// giving type 2; a range of 6 gives 1; a range of 5 or less gives 0.
				if (max4 - min4 > 15) {
					rawByte = 2;
				} else if (max4 - min4 > 5) {
					rawByte = 1;
				} else {
					rawByte = 0;
				}
				
				rawTex[u] = (byte)rawByte;
			}

		generateTransitions(rawTex);
		
		System.gc();
	}
	
	/**
	 * Build the transition map: each corner takes the lowest texture type of
	 * the cell and its three neighbours at that corner, and the corner pattern
	 * selects a blend tile.
	 */
	private void generateTransitions(byte[] texBuff) {
		GameEngine.logDebug("generateTextureTransitions()");
		
		try {
			int h00,h10,h11,h01;
			
			for(int y = 0;y < size;y++)
				for(int x = 0;x < size;x++)
				{
					int first;
					
					byte transition = 0;

					h00 = texBuff[(x)+y*size] & 0xff;
					if(h00 == 0) {
						// Can't be anything other than plane
						transitionMap[(x)+y*size] = 0;
						continue;
					}
					
					// All three corners start from the cell's own type. Each corner is then
					// lowered to the minimum of the three neighbours sharing that corner;
					// (x+size-1)&sizeMask is x-1 wrapped.
					h10 = texBuff[(x)+y*size] & 0xff;
					h11 = texBuff[(x)+y*size] & 0xff;
					h01 = texBuff[(x)+y*size] & 0xff;
					
					h00 = min(h00,texBuff[((x+size-1)&sizeMask)+(((y+size-1)&sizeMask)*size)]);
					h00 = min(h00,texBuff[((x     )&sizeMask)+(((y+size-1)&sizeMask)*size)]);
					h00 = min(h00,texBuff[((x+size-1)&sizeMask)+(((y     )&sizeMask)*size)]);
					
					h10 = min(h10,texBuff[((x     )&sizeMask)+(((y+size-1)&sizeMask)*size)]);
					h10 = min(h10,texBuff[(((x+1)     )&sizeMask)+(((y+size-1)&sizeMask)*size)]);
					h10 = min(h10,texBuff[(((x+1)     )&sizeMask)+(((y     )&sizeMask)*size)]);

					h11 = min(h11,texBuff[(((x+1)     )&sizeMask)+(((y     )&sizeMask)*size)]);
					h11 = min(h11,texBuff[(((x+1)     )&sizeMask)+(((y+1)&sizeMask)*size)]);
					h11 = min(h11,texBuff[((x     )&sizeMask)+(((y+1)&sizeMask)*size)]);

					h01 = min(h01,texBuff[((x     )&sizeMask)+(((y+1)&sizeMask)*size)]);
					h01 = min(h01,texBuff[((x+size-1)&sizeMask)+(((y+1)&sizeMask)*size)]);
					h01 = min(h01,texBuff[((x+size-1)&sizeMask)+(((y     )&sizeMask)*size)]);

					// When all four corners agree, the cell gets the plain tile of that type and
					// no blend pattern.
					if(h00 != h10||h10 != h11||h11 != h01)
					{						
						// Find the lowest corner type and how many corners have it
						int i0 = 2, count = 0;
						
						// The four checks leave i0 at the lowest corner type and count at how many
						// corners have it. Starting i0 at 2 assumes types no higher than 2. For
						// corners 1,2,2,2: h00 sets i0=1 and count=1, and the other corners are
						// skipped.
						if(h00 <= i0) {
							if(h00 == i0) count++;
							else count=1;
							
							i0 = h00;
						}
						
						if(h10 <= i0) {
							if(h10 == i0) count++;
							else count=1;
							
							i0 = h10;
						}

						if(h11 <= i0) {
							if(h11 == i0) count++;
							else count=1;
							
							i0 = h11;
						}

						if(h01 <= i0) {
							if(h01 == i0) count++;
							else count=1;
							
							i0 = h01;
						}
						
						// Codes 1-4 mark a single low corner, 5-8 two adjacent low corners, 9-10
						// two diagonal ones, and 11-14 name the one corner that is not low.
						if(count == 1){
							if(h00 == i0) transition = 1;
							else if(h10 == i0) transition = 2;
							else if(h11 == i0) transition = 3;
							else if(h01 == i0) transition = 4;
						} else if(count == 2){
							if(h00 == i0&&h10 == i0) transition = 5;
							else if(h10 == i0&&h11 == i0) transition = 6;
							else if(h11 == i0&&h01 == i0) transition = 7;
							else if(h00 == i0&&h01 == i0) transition = 8;
							else if(h00 == i0&&h11 == i0) transition = 9;
							else if(h10 == i0&&h01 == i0) transition = 10;
						} else if(count == 3){
							if(h11 != i0) transition = 11;
							else if(h01 != i0) transition = 12;
							else if(h00 != i0) transition = 13;
							else if(h10 != i0) transition = 14;
						}
						
						// Stores pattern + i0*15, giving 15 codes per base type; the corners
						// 1,2,2,2 above give 1 + 15 = 16.
						transitionMap[(x)+y*size] = (byte)(transition + i0 * 15);
					} else {
						first = h00;
						
						// no transition case
						transitionMap[(x)+y*size] = (byte)(first * 15);
					}
				}
		} catch(ArrayIndexOutOfBoundsException aio) {
		}
	}
	
	private final static int min(int a,int b) { return Math.min(a,b); }
	
    //--------------------------------------------------------------------------
    // Heightmap Synth
    //--------------------------------------------------------------------------

    public void addRandomHills( int numHills, float heightStart, float heightEnd) {
        int x1,y1,x2,y2,x,y,dx,dy,raise;
        float p;

        // Clears the map first, so hills build from height 0.
        for (y=0;y<size;y++) {
            for (x=0;x<size;x++) {
            	heightMap[x+y*size] = 0;
            }
        }
        // Each hill picks two random points, and every cell on one side of the line through them
        // is raised.
        for (int i=0;i<numHills;i++) {
            x1 = nextRandom( size);
            y1 = nextRandom( size);
            x2 = nextRandom( size);
            y2 = nextRandom( size);
            dx = (x2-x1);
            dy = (y2-y1);
            for (y=0;y<size;y++) {
                for (x=0;x<size;x++) {
                    // Raise goes from heightEnd on the first hill toward heightStart. With 4
                    // hills, start 2 and end 10: hill 0 has p=1 and raise 10, and hill 3 has
                    // p=0.25 and raise 4.
                    p = (numHills-i)/(float)numHills;
                    raise = (int)(heightStart + (heightEnd-heightStart)*p );
                    // Sign of the cross product of the line direction (dx,dy) and the cell offset
                    // picks the side.
                    if ( dx*(y-y1) - (x-x1)*dy > 0 ) {
                        int a = (heightMap[x+y*size] & 0xff);
                        // Clamping a to 255-raise makes the sum exactly 255 instead of wrapping
                        // the byte.
                        if (a+raise > 255) a = 255-raise;
                        heightMap[ x + y * size ] = (byte)( a+raise );
                    }
                }
            }
            // Do a quick erode after every 8 hills    
            if ((i&7)==7) {
                blendToMean( 16, 0.15f );
                smoothEdges( 0.3f   );
            }
        }

        // Rescales the accumulated heights to 0..85 with the lowest few levels cut to 0.
        normalize(4);
    }
    
    /**
     * Pulls every height toward a small random value around zero. With meanRange 16 and blend
     * 0.15, mean-8 lies in -8..7, so h=100 becomes about 85 plus or minus 1. Results are clamped
     * to 0..255.
     */
    private void blendToMean( int meanRange, float blend) {
        int mean;
        int h;
        int newH;
        for (int i=0;i<size*size;i++) {
        	h = (heightMap[i] & 0xff); 
            mean = nextRandom( meanRange);
            // Blend towards a random value around zero
            newH = (int)(blend*(mean-(meanRange>>1)) + (1.0f-blend)*h);
            if (newH < 0) newH = 0;
            if (newH > 255) newH = 255;
            heightMap[i] = (byte)newH;
        }
    }

    /**
     * A running average along each row, then along each column. It is seeded from the last cell so
     * the two wrapping edges blend into each other. With Blend 0.3, a previous value of 100 and a
     * cell of 50 give 30+35 = 65, which then feeds the next cell.
     */
    private void smoothEdges( float Blend) {
        int i,j,h,newH;
        for (j=0;j<size;j++) {
            h = (heightMap[size-1 + j*size] & 0xff);
            for (i=0;i<size;i++) {
            	int idx1 = i+j*size;
            	newH = (int)(h*Blend + ((heightMap[idx1] & 0xff))*(1-Blend));
                h = newH;
                heightMap[idx1] = (byte)h;
            }
        }
        for (i=0;i<size;i++) {
        	int idx2 = i+((size-1)*size);
            h = (heightMap[idx2] & 0xff);
            for (j=0;j<size;j++) {
                newH = (int)(h*Blend + ((heightMap[i+j*size] & 0xff))*(1-Blend));
                h = newH;
                heightMap[i+j*size] = (byte)h;
            }
        }
    }

    /**
     * Finds the min and max, raises the min by minHeightAdd, and maps min..max onto 0..85 (255/3).
     * For min 10, max 100 and add 4: hScale = 255/86/3 ≈ 0.99, so 100 maps to 85 and anything at
     * 14 or below maps to 0.
     */
    private void normalize(int minHeightAdd ) {
        int minHeight,maxHeight,newH,h;
        minHeight = 255;
        maxHeight = 0;
        
        for(int i = 0; i < size*size;i++) {
        	h = (heightMap[i] & 0xff);
            if (h < minHeight) minHeight = h;
            if (h > maxHeight) maxHeight = h;
        }
        
        minHeight += minHeightAdd;

        float hScale = (255/(float)(maxHeight-minHeight))/3f;
        for(int i = 0; i < size*size;i++) {
            newH = (int)(((heightMap[i] & 0xff)-minHeight)*hScale);
            if (newH<0) newH = 0;
            heightMap[i] = (byte)newH;
        }
    }

    /**
     * Scales the 31-bit state from nextSeed into the range 0..max, for example a cell coordinate
     * when max is size.
     */
    private int nextRandom(int max) {
        return (int)(((long)nextSeed()*(long)max)/2147483647L);
    }
    
    /**
     * Linear congruential step with the multiplier 1103515245 and increment 12345. The mask keeps
     * the state non-negative and within 31 bits.
     */
    private int nextSeed() {
    	return seed = (int)(((long)seed * 1103515245L + 12345L) & 0x7fffffffL);
    }
}
