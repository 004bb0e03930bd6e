package engine;

import graphics.MeshAsset;
import graphics.SpriteAppearance;

import com.sellaza.Flatout3D.Flatout3D;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

// Raw data tables, models, textures and GUI images are loaded and cached here.
public class ResourceCache {

	// Values.
	private static int[][]   intArrays;
	private static short[][] shortArrays;
	private static byte[][]  byteArrays;

	// Bookkeeping counts for all the arrays.
	private static int intArrayCount;
	private static int shortArrayCount;
	private static int byteArrayCount;
	/**
	 * Entries are numbered by their order in the file. That position, not the id read from the
	 * file, is the arrayID every getter takes.
	 */
	private static int arrayIndex;

	// Type information.
	private static byte[]  arrayTypes;
	/**
	 * Indexes into the storage for the entry's kind; the short type caps each kind at 32767
	 * arrays.
	 */
	private static short[] arrayOffsets;

	// Structure information.
	private static short[] arrayWidths;
	private static short[] arrayRanks;

	// Readonly resources we load and cache.
	private static MeshAsset[]          models;
	private static SpriteAppearance[]   textures;
	private static Image[]         images;

	public static void load() {

		// A missing resource gives a null stream. The first read then throws and is caught below,
		// leaving the tables unallocated.
		DataInputStream in = openStream("/data.bin");
		
		try {

			// Read header.
			int intsCount  = in.readShort();
			int shortCount = in.readShort();
			int bytesCount = in.readShort();
			
			// In this system, we have to have an entry for every item.
			int arraysCount = intsCount + shortCount + bytesCount;
			arrayTypes = new byte[arraysCount];
			arrayOffsets = new short[arraysCount];
			arrayWidths = new short[arraysCount];
			arrayRanks = new short[arraysCount];
			
			// Allocate storage counts.
			// The numbered arrays.
			intArrays = new int[intsCount][];
			shortArrays = new short[shortCount][];
			byteArrays = new byte[bytesCount][];

			arrayIndex = 0;
			shortArrayCount = 0;
			byteArrayCount = 0;
			intArrayCount = 0;
			
			// Each entry: dimension count, id, one skipped byte, then the element kind.
			for(int i=0; i<arraysCount; ++i) {

				byte dimensions = in.readByte();
				// The id is read to keep the stream in step but does not decide where the entry is
				// stored.
				int arrayId = in.readInt();
				in.readByte();

				readEntry(in, dimensions, arrayId, in.readByte());
			}
		}
		catch (Exception ex) {
			System.err.println("ERROR> error readin the arrays data file" + ex.getMessage());
		}
		finally {
			try {
				in.close();
			}
			catch (Exception ex) {}
		}
		
		// Go ahead and allocate asset caches of the correct size.
		models = new MeshAsset[Resources.modelPaths.length];
		textures = new SpriteAppearance[Resources.masterPaths.length];
		images = new Image[Resources.imagePaths.length];
	}

	/**
	 * Reads one entry's sizes and elements into the storage for its kind and records where they
	 * went. On a read error it logs and leaves arrayIndex unchanged, so the next entry reuses this
	 * slot.
	 */
	private static void readEntry(DataInputStream in, int dimensions, int arrayId, byte kind) {

		try {
			// The row count, only stored for two dimensional arrays.
			short rows = 1;
			// For a two dimensional entry the first short is the row count and the second the row
			// length: 3 then 4 give 12 elements.
			if (dimensions == 2)
				rows = in.readShort();

			// The length.
			short length = in.readShort();

			// The row length becomes the stride for getInt, getShort and getByte, and the row
			// count is kept as the rank. A rank of 1 marks a single row.
			arrayWidths[arrayIndex] = length;
			arrayRanks[arrayIndex] = rows;

			// Element kind: 'i' int, 'h' short, 'b' byte.
			switch (kind)			
			{
				// Kind codes are the ASCII letters listed above. An unknown kind stores nothing
				// but still advances arrayIndex.
				case 105:
					{
						// Set indirect for the maths.
						arrayTypes[arrayIndex] = 0;
						// Remember offset and increase storage count.
						arrayOffsets[arrayIndex] = (short)intArrayCount;
						intArrays[intArrayCount] = new int[(length * rows)];
						// Read the the array contents.
						for(int i=0; i<(length*rows);++i) {
							intArrays[intArrayCount][i] = in.readInt();
						}
						// Increment storage count to next free.
						intArrayCount++;
					}
					break;
				// 2D arrays supported on 1D storage.
				case 104:
					{
						arrayTypes[arrayIndex] = 1;
						arrayOffsets[arrayIndex] = (short)shortArrayCount;
						shortArrays[shortArrayCount] = new short[(length * rows)];
						for(int i=0; i<(length*rows);++i){
							shortArrays[shortArrayCount][i]  = in.readShort();
						}
						shortArrayCount++;
						// Storage is the same as the above, we don't care about ranks in storage.

					}
					break;
				case 98:
					{
						arrayTypes[arrayIndex] = 2;
						arrayOffsets[arrayIndex] = (short)byteArrayCount;
						byteArrays[byteArrayCount] = new byte[(length * rows)];
						for(int i=0; i<(length*rows);++i){
							byteArrays[byteArrayCount][i] = in.readByte();
						}
						byteArrayCount++;
					}
					break;
			}
			arrayIndex++;
		}
		catch(Exception ex)
		{
			System.err.println("ERROR> error readin the arrays data file" + ex.getMessage());
		}
	}

	/**
	 * The path is looked up on the class path through the running instance's class; the leading
	 * slash makes it absolute.
	 */
	private final static DataInputStream openStream(final String filename)
	{
		InputStream is = Flatout3D.instance.getClass().getResourceAsStream(filename);

		return new DataInputStream(is);
	}
	

	//----------------------------------------------------------------------
	//--------------Resource readers--------------------------------------
	//----------------------------------------------------------------------

	public static int getWidth(int arrayID){

		// Returns the row length, which is the stride between rows.
		return arrayWidths[arrayID] ;
	
	}

	public static int getRank(int arrayID){

		// Returns the row count; 1 for single dimension entries.
		return arrayRanks[arrayID] ;
	
	}


	// Return an array 
	public static int[] getIntArray (int arrayID){
		
		// Type codes 0, 1 and 2 are set in readEntry for int, short and byte storage.
		if( arrayTypes[arrayID] != 0)
			throw new IllegalArgumentException("ERROR> trying to access an int array which isn't an int array");
		
		short offset = arrayOffsets[arrayID];
		
		return intArrays[offset];
	}
	
	public static short[] getShortArray (int arrayID){
		
		if( arrayTypes[arrayID] != 1)
			throw new IllegalArgumentException("ERROR> trying to access an short array which isn't an short array");
		
		short offset = arrayOffsets[arrayID];
		
		return shortArrays[offset];
	}
	
	public static byte[] getByteArray (int arrayID){
		
		if( arrayTypes[arrayID] != 2)
			throw new IllegalArgumentException("ERROR> trying to access an byte array which isn't an byte array");
		
		short offset = arrayOffsets[arrayID];
		
		return byteArrays[offset];
	}
	
	// Getters always take the index of the array, then a row and a column
	// (row must be 0 for single dimension arrays).
	public static int getInt (int arrayID, int i_grid, int j_par){

		int[] array = getIntArray(arrayID);
		
		//check consistency in data types !
		if(arrayRanks[arrayID] == 1 && i_grid >0)
			throw new IllegalArgumentException("ERROR> you are trying to access a single dimension array as multi dimension array");
		
		
		// Row-major: with row length 4, row 2 column 1 is element 9.
		return array[(i_grid*arrayWidths[arrayID]) + j_par];
	}
	
	public static short getShort (int arrayID, int i_grid, int j_par){
		
		short[] array = getShortArray(arrayID);
		
		//check consistency in data types !
		if(arrayRanks[arrayID] == 1 && i_grid >0)
			throw new IllegalArgumentException("ERROR> you are trying to access a single dimension array as multi dimension array");
		
		
		return array[(i_grid*arrayWidths[arrayID]) + j_par];
	}
	
	public static byte getByte (int arrayID, int i_grid, int j_par){
		
		byte[] array = getByteArray(arrayID);
		
		//check consistency in data types !
		if(arrayRanks[arrayID] == 1 && i_grid >0)
			throw new IllegalArgumentException("ERROR> you are trying to access a single dimension array as multi dimension array");
		
		
		return array[(i_grid*arrayWidths[arrayID]) + j_par];
	}
	
	/**
	 * Widens any stored kind to int, so callers need not know the element type.
	 */
	public static int getValue(int arrayID, int i_grid, int j_par){
		
		if(arrayTypes[arrayID] ==0)
			return getInt(arrayID,i_grid,j_par);
		else if(arrayTypes[arrayID] ==1)
			return getShort(arrayID,i_grid,j_par);
		else if(arrayTypes[arrayID] ==2)
			return getByte(arrayID,i_grid,j_par);
		
		throw new IllegalArgumentException("ERROR> illegal array type");
	}

	/**
	 * Takes field index out of a packed table value. Mode 1, the only one used, packs four
	 * unsigned bytes, index 0 in the lowest byte.
	 */
	public static int unpack(int mode, int packed, int index){
		return (packed >>> (index << 3)) & 0xFF;
	}
	
	// A method to release memory 
	//* UNSAFE !!: can result in null exception
	public static void release(int arrayID){
		
		
		// The type and offset stay recorded, so array getters for this id return null afterwards.
		if(arrayTypes[arrayID] ==0)
			intArrays[arrayOffsets[arrayID]] = null;
		else if(arrayTypes[arrayID] ==1)
			shortArrays[arrayOffsets[arrayID]] = null;
		else if(arrayTypes[arrayID] ==2)
			byteArrays[arrayOffsets[arrayID]] = null;
		else
			throw new IllegalArgumentException("ERROR> illegal array type");
		
		// Only a hint to the VM to reclaim the dropped array.
		System.gc();
		
	}
	
	//----------------------------------------------------------------------
	//--------------Resources for engine & GUI----------------------------
	//----------------------------------------------------------------------

	public static MeshAsset getModel(int modelID) 
	{
		if (modelID < 0 || modelID >= Resources.modelPaths.length)	{  
			System.out.println("ERROR> Invalid modelID"); return null;
		}

		// A failed load leaves the slot null, so each later call tries again.
		if (models[modelID] == null)
		{
			//we know the path index,
			//otherwise we wouldn't get to here
			try
			{
				models[modelID] = new MeshAsset(Resources.modelPaths[modelID]);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		
		return models[modelID];
	}


	public static void loadAllModels()
	{
		String[] _modelPaths = Resources.modelPaths;
		
		for (int i=0; i<Resources.modelPaths.length; ++i)
		{			
			// Null paths are skipped and models already loaded are kept.
			if (models[i] == null && _modelPaths[i] != null)
			{
				try{

					models[i] = new MeshAsset(_modelPaths[i]);
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
	}
	
	public static SpriteAppearance getTexture (int textureID) {

		// An empty path counts as no texture.
		if (textureID < 0 || textureID >= Resources.masterPaths.length || Resources.masterPaths[textureID].length() <= 0) {
			System.out.println("ERROR> Invalid textureID"); 
			return null;
		}

		if (textures[textureID] == null)
		{
			//we know the path index,
			//otherwise we wouldn't get to here
			try
			{
				// Table 4, row 0, holds one flag per texture id, and 1 selects atlas mode. The id
				// must therefore also be a valid column there.
				boolean isAtlas = (getValue(4, 0, textureID) == 1) ;

				textures[textureID] = new SpriteAppearance(Resources.masterPaths[textureID], isAtlas);
			}
			catch(Exception ex)
			{
				GameEngine.logError("Exc:Res.getTexture");
				ex.printStackTrace();
			}
		}
		
		return textures[textureID];
	}
	

	public static void loadAllTextures()
	{
		
		for (int i=0; i<Resources.masterPaths.length; ++i)
		{			
			if (textures[i] == null && Resources.masterPaths[i] != null && Resources.masterPaths[i].length() > 0)
			{
				
				try
				{
					boolean isAtlas = (getValue(4, 0, i) == 1) ;
					textures[i] = new SpriteAppearance(Resources.masterPaths[i], isAtlas);
				}
				catch(Exception ex)
				{
					GameEngine.logError("Exc:Res.loadAllTextures");
					ex.printStackTrace();
				}
			}
		}
	}

	public static Image getImage (int imageID) 
	{

		if (imageID < 0 || imageID >= Resources.imagePaths.length)	{  
			System.out.println("ERROR> Invalid imageID"); return null;
		}

		if (images[imageID] == null)
		{
			//we know the path index,
			//otherwise we wouldn't get to here
			try
			{
				images[imageID] = Image.createImage(Resources.imagePaths[imageID]);
			}
			catch(Exception ex)
			{
				GameEngine.logError("Exc:Res.getImage");
				ex.printStackTrace();
			}
		}

		return images[imageID];
	}


	/**
	 * Only drops the cached reference; the next getImage loads it again.
	 */
	public static void releaseImage(int imageID)
	{
		if (imageID < 0 || imageID >= Resources.imagePaths.length)	{  
			System.out.println("ERROR> Invalid imageID"); 
			return;
		}

		if (images[imageID] != null)
		{
			images[imageID] = null;
			System.gc();
		}
	}

	public static void loadAllImages()
	{
		for (int i=0; i<Resources.imagePaths.length; ++i)
		{			
			// Ids 17 to 20 are left out here and load only through getImage or loadImage.
			if (images[i] == null && Resources.imagePaths[i] != null &&
					(i <= 16 || i > 20) )
			{
				try
				{					
					images[i] = Image.createImage(Resources.imagePaths[i]);
				}
				catch(Exception ex)
				{

				}

			}
		}
	}
	
	/**
	 * Loads the image at path index _path into slot _target, so a slot can hold another id's
	 * image. A bad _path index throws to the caller, while a failed load leaves the slot as it
	 * was.
	 */
	public static void loadImage(int _path, int _target)
	{
		if(Resources.imagePaths[_path] != null)
		{
			try
			{					
				images[_target] = Image.createImage(Resources.imagePaths[_path]);
			}
			catch(Exception ex)
			{
	
			}
		}
	}

}
