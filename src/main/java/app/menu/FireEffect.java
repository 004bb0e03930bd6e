/*
 * Renders an animated fire into an ARGB pixel buffer from a heat grid at half the buffer's
 * resolution. The constructor builds a 256-entry colour palette, sizes the grid and the buffer,
 * and runs one update. Each later update seeds the bottom grid row with random heat, carries it up
 * one row with cooling and sideways drift, blurs the grid, and expands every cell into a 2x2 pixel
 * block looked up in the palette. getPixels returns the same buffer that each update overwrites in
 * place.
 */
package app.menu;

import engine.GameEngine;

public class FireEffect{
	/**
	 * Heat values index this table directly, so every heat cell must stay within 0..255.
	 */
	int[] palette = new int[256];

	/**
	 * Indexed [x][y], with one more column and one more row than the drawn area; row halfHeight is
	 * the source row and is never drawn.
	 */
	short[][] heat;

	private int[] pixels;

	private int halfWidth;
	private int halfHeight;

	private boolean dirty = false;

	public FireEffect(int fireWidth, int fireHeight, int width, int height){
		halfWidth = width/2;
		halfHeight = height/2;

		// palette ramps from dark red through orange to pale yellow
		for(int k=0;k<128;k++){
			// For example, k=64 gives red 128, green 64 and blue 2.
			palette[k] = pack(k*2, k, 2);
		}
		for(int k=0;k<64;k++){
			palette[k + 128] = pack(254, k + 167, k + 2);
		}
		for(int k=0;k<66;k++){
			palette[k + 190] = pack(254, Math.min(k + 210, 255), k + 65);
		}
		palette[255] = pack(255, 255, 132);

		heat = new short[halfWidth + 1][halfHeight + 1];
		pixels = new int[width * height];

		for(int i=0;i<halfHeight + 1;i++){
			for(int j=0;j<halfWidth + 1;j++){
				heat[j][i] = 0;
			}
		}
		dirty = true;
		update();

	}

	private int pack(int r, int g, int b){
		return r << 16 | g << 8 | b;
	}

	public void update(){
		if(!dirty){
			return;
		}
		dirty = false;
		// seed the bottom row with random heat
		for(int i = 0; i < halfWidth + 1; i++){
			heat[i][halfHeight] = (short)GameEngine.randomRange(5, 255);
		} 

		// move heat upwards, cooling it and drifting it sideways at random
		for(int y=halfHeight;y>1;y--){
			for(int x=0;x<halfWidth+1;x++){
				int v = heat[x][y];
				// Cooling: a cell of 254 loses 2 for each row it rises, and anything below 1
				// becomes 0, the darkest palette entry.
				v -= 2;
				if(v<1){
					v=0;
				}
				int r = GameEngine.randomRange(0,3)-1;
				if(r+x>halfWidth || r+x<0){
					r=0;
				}
				// The drift is kept inside 0..halfWidth, so writes stay in the grid; several
				// sources can land on one cell, and the last one in the x loop wins.
				heat[x+r][y-1] = (short)v;
			}
		}

		// smooth with the four neighbours
		for(int y=1;y<halfHeight;y++){
			for(int x=1;x<halfWidth;x++){
				int v = heat[x-1][y];
				v+=heat[x+1][y];
				v+=heat[x][y+1];
				v+=heat[x][y-1];
				// Runs in place, so the left and upper neighbours already hold this pass's
				// averages; row 0 is never written after construction and stays 0.
				heat[x][y] = (short)(v/4);
			}
		}

		int idx = 0;

		// each heat cell becomes a 2x2 block of pixels
		for (int y = 0; y < halfHeight; y++) {
			int col = 0;
			for (int x = 0; x < halfWidth; x++) {
				pixels[col + idx] = palette[heat[x][y]];
				col++;
				pixels[col + idx] = palette[heat[x][y]];
				col++;
			}
			col = 0;
			for (int x = 0; x < halfWidth; x++) {
				// The block's second pixel row starts one buffer row, halfWidth*2 pixels, after
				// idx.
				pixels[col + (idx + halfWidth * 2)] = palette[heat[x][y]];
				col++;
				pixels[col + (idx + halfWidth * 2)] = palette[heat[x][y]];
				col++;
			}
			idx += halfWidth * 2;
			idx += halfWidth * 2;
		}

		for(int i=0;i<pixels.length;i++){
			// Sets the alpha byte so every pixel is fully opaque.
			pixels[i] |= 0xff000000;
		}

		dirty = true;
	}

	public int[] getPixels(){
		return pixels;
	}
}
