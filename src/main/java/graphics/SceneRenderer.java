/*
 * Keeps one retained M3G World and fills it each frame with pooled meshes: model instances per
 * slot, camera-facing sprite quads in two overlay pools, and one batched terrain mesh. init must
 * run once first. A frame runs beginFrame, which binds Graphics3D and hides everything shown last
 * frame. Then come any calls to showMesh, submitMesh, updateOverlay and drawSprites. Last,
 * renderFrame hides idle groups, renders the world and releases the target. All state is static,
 * so meshes, counts and scratch arrays belong to the single frame being built.
 */
package graphics;

import app.terrain.TerrainRenderer;
import engine.CarController;
import engine.GameEngine;
import engine.ResourceCache;
import engine.Resources;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.m3g.World;

public class SceneRenderer
{
	/**
	 * Read by showMesh only while a model's appearance is first configured, so a change affects
	 * only models set up afterwards.
	 */
	public static int blendAlpha = CompositingMode.ALPHA;
	/**
	 * Four xyz corners (12 ints) and four uv pairs (8 ints) that submitMesh builds for each quad
	 * before passing them to updateOverlay.
	 */
	private static int[] scratchPositions;
	private static int[] scratchTexCoords;
	/**
	 * Fetched lazily in beginFrame and reused every frame after that.
	 */
	public static Graphics3D graphics3D;
	private static Background background;
	private static Light light;
	private static LightNode renderState;
	private static Camera3D camera;
	private static Mesh[][] overlayMeshes;
	/**
	 * Up to 16 meshes per model slot, created on first use and kept for reuse; slotCounts says how
	 * many are shown in the current frame.
	 */
	private static Mesh[][] meshPool;
	private static Mesh quadMesh;
	private static Group[] overlayGroups;
	/**
	 * Null until a slot shows two instances in one frame; until then its single mesh sits directly
	 * under the world.
	 */
	private static Group[] slotGroups;
	private static World world;
	private static int[] slotCounts;
	/**
	 * For each overlay pool, the index of the next free mesh; beginFrame resets it to zero.
	 */
	private static int[] overlayCounts;
	private static final int[] tmpInts = new int[4];
	private static short[] positionScratch;
	private static short[] texCoordScratch;
	/**
	 * Reused placement for translated quads; each use resets and overwrites it.
	 */
	private static Matrix sharedPlacement = new Matrix();
	private static TriangleStripArray stripArray;
	private static VertexBuffer spriteBuffer;
	private static VertexArray spriteTexCoords;
	private static VertexArray spritePositions;
	private static int[] indexArray;
	/**
	 * Backing arrays that writeQuad and copyTexCoords fill and drawSprites uploads to the vertex
	 * arrays.
	 */
	private static short[] spritePositionData;
	private static short[] spriteTexCoordData;
	/**
	 * Number of quads the sprite buffer holds (200 from init).
	 */
	private static int quadCount;

	public static void init()
	{
		background = new Background();
		// Depth clearing stops the previous frame's depth values from hiding this frame's
		// geometry.
		background.setDepthClearEnable(true);

		light = new Light();
		light.setMode(Light.AMBIENT);
		light.setColor(0xffffffff);
		light.setIntensity(1.0f);

		world = new World();
		world.setBackground(background);
		world.addChild(light);

		// One group, one 16-mesh pool and one counter per model path, indexed by the slot numbers
		// passed to showMesh.
		slotGroups = new Group[Resources.modelPaths.length];
		meshPool = new Mesh[Resources.modelPaths.length][16];
		slotCounts = new int[Resources.modelPaths.length];

		Appearance appearance = new Appearance();
		appearance.setCompositingMode(new CompositingMode());

		buildSpriteBuffers(200);

		quadMesh = new Mesh(spriteBuffer, stripArray, appearance);
		// A user ID of -1 tells drawSprites that the texture and polygon mode are not copied in
		// yet.
		quadMesh.setUserID(-1);
		world.addChild(quadMesh);

		// buildOverlays reads texture 0 from ResourceCache, so the cache must be able to supply it
		// at this point.
		buildOverlays();
		allocateScratch();

		world.addChild(overlayGroups[0]);
		world.addChild(overlayGroups[1]);
	}

	public static final void setBackgroundColor(int color)
	{
		background.setColor(color);
	}

	public static void beginFrame(Graphics graphics)
	{
		if (graphics3D == null)
		{
			graphics3D = Graphics3D.getInstance();
		}

		try
		{
			// If binding throws, the error is logged and the frame goes on.
			graphics3D.bindTarget(graphics, true, 12);
		}
		catch (Exception ex)
		{
			GameEngine.logError("Exception while trying to bind Graphics3D");
		}

		// Hide every mesh shown last frame and reset the counts, so a mesh is visible only if it
		// is shown again before renderFrame.
		int[] counts = slotCounts;
		for (int slot = counts.length - 1; slot >= 0; slot--)
		{
			int count = counts[slot];
			if (count > 0)
			{
				counts[slot] = 0;

				Mesh[] meshes = meshPool[slot];
				for (int i = count - 1; i >= 0; i--)
				{
					meshes[i].setRenderingEnable(false);
				}
			}
		}

		int count0 = overlayCounts[0];
		if (count0 > 0)
		{
			Mesh[] meshes = overlayMeshes[0];
			for (int i = count0 - 1; i >= 0; i--)
			{
				meshes[i].setRenderingEnable(false);
			}

			overlayCounts[0] = 0;
		}

		int count1 = overlayCounts[1];
		if (count1 > 0)
		{
			Mesh[] meshes = overlayMeshes[1];
			for (int i = count1 - 1; i >= 0; i--)
			{
				meshes[i].setRenderingEnable(false);
			}

			overlayCounts[1] = 0;
		}

		// The terrain batch stays hidden unless drawSprites enables it again this frame.
		quadMesh.setRenderingEnable(false);
	}

	public static final void clearFrame()
	{
	}

	public static final void renderFrame(Graphics graphics)
	{
		int[] counts = slotCounts;

		// A slot or overlay group with no instances this frame is switched off; showMesh and
		// updateOverlay switch it back on with their first instance.
		Group[] groups = slotGroups;
		for (int slot = groups.length - 1; slot >= 0; slot--)
		{
			Node node = groups[slot];
			if (node != null && counts[slot] == 0)
			{
				node.setRenderingEnable(false);
			}
		}

		if (overlayCounts[0] == 0)
		{
			overlayGroups[0].setRenderingEnable(false);
		}

		if (overlayCounts[1] == 0)
		{
			overlayGroups[1].setRenderingEnable(false);
		}

		graphics3D.render(world);
		graphics3D.releaseTarget();
	}

	public static final void setEnabled(boolean enabled)
	{
	}

	public static void setCamera(Camera3D cam)
	{
		// Only one camera node is kept in the world; switching removes the old one before adding
		// and activating the new one.
		if (camera != cam)
		{
			if (camera != null)
			{
				world.removeChild(camera.camera);
			}

			world.addChild(cam.camera);
			world.setActiveCamera(cam.camera);

			camera = cam;
		}

		// The transform is reapplied on every call, even for the same camera; a null matrix passes
		// null to setTransform, which M3G treats as identity.
		Matrix matrix = cam.getTransform();

		Transform transform = null;
		if (matrix != null)
			transform = matrix.transform;

		cam.camera.setTransform(transform);
	}

	public static final Camera3D getCamera()
	{
		return camera;
	}

	public static final void setRenderState(LightNode state)
	{
		// The light of the current state is the one in the world; the previous one is taken out.
		if (renderState != null)
		{
			world.removeChild(renderState.light);
		}

		renderState = state;

		if (state != null)
		{
			state.light.setTransform(state.transform.transform);
			world.addChild(state.light);
		}
	}

	public static final LightNode getRenderState()
	{
		return renderState;
	}

	public static void showMesh(int slot, Matrix placement, int textureIndex, int flags)
	{
		// At most 16 instances per slot per frame; further calls in the same frame are ignored.
		int count = slotCounts[slot];
		if (count >= 16)
		{
			return;
		}

		slotCounts[slot] = count + 1;
		Mesh mesh = meshPool[slot][count];

		Group group = slotGroups[slot];

		// Without a group, instance 0 hangs directly under the world; a group, once made, is
		// stored in slotGroups and kept, so renderFrame can hide the whole slot at once.
		if (group == null)
		{
			if (count == 0)
			{
				group = world;
			}
			else
			{
				// A second instance is needed: move the first mesh into its own group
				Mesh mesh1 = meshPool[slot][0];

				world.removeChild(mesh1);

				group = new Group();
				group.addChild(mesh1);

				group.setRenderingEnable(true);

				world.addChild(group);

				slotGroups[slot] = group;
			}
		}

		if (mesh == null)
		{
			MeshAsset asset = ResourceCache.getModel(slot);

			// Configured once per model asset, from the textureIndex and flags of the first call
			// that creates a mesh; later calls with other values do not change it.
			if (!asset.appearanceReady)
			{
				Appearance source = ResourceCache.getTexture(textureIndex).appearance;

				// These objects are shared with the texture's appearance, not copied, so the depth
				// test and blending set below apply there as well.
				CompositingMode compositingMode = source.getCompositingMode();
				PolygonMode polygonMode = source.getPolygonMode();
				Texture2D texture = source.getTexture(0);

				Appearance target = asset.appearance;

				target.setTexture(0, texture);
				target.setPolygonMode(polygonMode);
				target.setCompositingMode(compositingMode);

				compositingMode.setDepthTestEnable(true);

				if ((flags & 1) != 0)
				{
					compositingMode.setBlending(blendAlpha);
					// Lower layers render first, so blended models on layer 2 come after default
					// layer 0 geometry.
					target.setLayer(2);
				}

				if (slot == 28)
				{
					target.setLayer(6);
				}

				asset.appearanceReady = true;
			}

			mesh = asset.createMesh();

			// Each pool entry is created once and reused in later frames.
			meshPool[slot][count] = mesh;

			group.addChild(mesh);
		}

		Transform transform = null;
		if (placement != null)
			transform = placement.transform;

		mesh.setTransform(transform);
		mesh.setRenderingEnable(true);

		// A slot group is re-enabled on its first instance of the frame, since renderFrame may
		// have disabled it last frame.
		if (count == 0 && group != world)
		{
			group.setRenderingEnable(true);
		}
	}

	private static void allocateScratch()
	{
		if (scratchPositions == null)
		{
			scratchPositions = new int[12];
			scratchTexCoords = new int[8];
		}
	}

	/**
	 * Draws count camera-facing quads through updateOverlay, centred at the points from
	 * positions[positionOffset]. sprite holds width, height, roll (4096 per turn) and the atlas
	 * rectangle x0, y0, x1, y1 shared by all of them.
	 */
	public static void submitMesh(int count, int[] positions, int positionOffset, int[] sprite, int flags, boolean relative, Matrix placement, Vec3 origin, int spare)
	{
		// Corner 0 (-right, -up) gets (x0, y1), corner 1 gets (x1, y1), corner 2 gets (x1, y0) and
		// corner 3 gets (x0, y0), so the rectangle's y1 edge goes to the lower side of the quad.
		int[] uv = scratchTexCoords;
		uv[0] = sprite[3];
		uv[1] = sprite[6];
		uv[2] = sprite[5];
		uv[3] = sprite[6];
		uv[4] = sprite[5];
		uv[5] = sprite[4];
		uv[6] = sprite[3];
		uv[7] = sprite[4];

		int[][] view = camera.getTransform().getMatrix();
		// The >> 12 steps below treat these sine and cosine values, like the view matrix, as
		// 4096-based fixed point.
		int cos = GameEngine.cos(sprite[2]);
		int sin = GameEngine.sin(sprite[2]);
		int halfWidth = sprite[0] >> 1;
		int halfHeight = sprite[1] >> 1;

		int[] corners = scratchPositions;
		for (int i = 0; i < count; i++)
		{
			int p = positionOffset + i * 3;

			// Without relative, the corners stay around the origin and a translation places them,
			// so far positions still fit the shorts of the overlay.
			Matrix at = null;
			if (!relative)
			{
				at = sharedPlacement;
				at.reset();
				at.translate(positions[p], positions[p + 1], positions[p + 2]);
			}

			for (int axis = 0; axis < 3; axis++)
			{
				int c = relative ? positions[p + axis] : 0;

				// The camera's right and up axes, turned by the roll and scaled to half the size.
				int r = ((view[axis][0] * cos + view[axis][1] * sin) >> 12) * halfWidth >> 12;
				int u = ((view[axis][1] * cos - view[axis][0] * sin) >> 12) * halfHeight >> 12;

				// Example: roll 0 (cos 4096, sin 0), width 100 so halfWidth 50, and a right axis
				// of (4096, 0, 0): r on x is ((4096 * 4096) >> 12) * 50 >> 12 = 50, so the corners
				// span x - 50 to x + 50.
				corners[axis] = c - r - u;
				corners[axis + 3] = c + r - u;
				corners[axis + 6] = c + r + u;
				corners[axis + 9] = c - r + u;
			}

			// Each quad is sent on its own with count 1; with relative set, updateOverlay
			// subtracts the camera offset from these corners and uses the additive pool.
			updateOverlay(1, corners, null, uv, 0, flags, at, -1, relative);
		}
	}

	private static void buildOverlays()
	{
		overlayMeshes = new Mesh[2][];
		overlayGroups = new Group[2];
		overlayCounts = new int[2];

		// Vertices run around the quad as 0, 1, 2, 3; the strip order 0, 1, 3, 2 gives triangles
		// (0, 1, 3) and (1, 3, 2), which together cover it.
		int[] strip = new int[4];
		strip[0] = 0;
		strip[1] = 1;
		strip[2] = 3;
		strip[3] = 2;


		int[] stripLengths = new int[1];
		stripLengths[0] = 4;

		PolygonMode polygonMode = new PolygonMode();
		polygonMode.setCulling(PolygonMode.CULL_NONE);

		// Both pools use the texture of ResourceCache entry 0, and both share the one strip array
		// built below.
		SpriteAppearance sprite = ResourceCache.getTexture(0);

		CompositingMode compositingMode = new CompositingMode();
		compositingMode.setBlending(CompositingMode.ALPHA);

		Appearance appearance = new Appearance();
		appearance.setTexture(0, sprite.appearance.getTexture(0));
		appearance.setCompositingMode(compositingMode);
		appearance.setPolygonMode(polygonMode);
		appearance.setLayer(2);

		// Pool 0: 16 alpha-blended meshes on layer 2, all hidden until used.
		Group group = overlayGroups[0] = new Group();
		group.setRenderingEnable(false);

		TriangleStripArray array = new TriangleStripArray(strip, stripLengths);

		Mesh[] meshes = overlayMeshes[0] = new Mesh[16];

		for (int i = 0; i < 16; i++)
		{
			VertexBuffer vertexBuffer = new VertexBuffer();

			// Four vertices of three 16-bit components each; positions are unscaled, and texture
			// coordinates are scaled by 1/255, so a stored 255 is 1.0 and 128 is about 0.5.
			VertexArray positions = new VertexArray(4, 3, 2);
			VertexArray texCoords = new VertexArray(4, 2, 2);

			vertexBuffer.setPositions(positions, 1.0f, null);
			vertexBuffer.setTexCoords(0, texCoords, 1.0f / 255.0f, null);

			Mesh mesh = meshes[i] = new Mesh(vertexBuffer, array, appearance);
			mesh.setRenderingEnable(false);

			group.addChild(mesh);
		}


		polygonMode = new PolygonMode();
		polygonMode.setCulling(PolygonMode.CULL_NONE);

		// Pool 1: 36 meshes on layer 4 with additive blending and no depth writes, so overlapping
		// additive quads do not hide one another.
		compositingMode = new CompositingMode();
		compositingMode.setBlending(CompositingMode.ALPHA_ADD);
		compositingMode.setDepthWriteEnable(false);

		appearance = new Appearance();
		appearance.setTexture(0, sprite.appearance.getTexture(0));
		appearance.setCompositingMode(compositingMode);
		appearance.setPolygonMode(polygonMode);
		appearance.setLayer(4);

		Group group1 = overlayGroups[1] = new Group();
		group1.setRenderingEnable(false);

		Mesh[] meshes1 = overlayMeshes[1] = new Mesh[36];

		for (int i = 0; i < 36; i++)
		{
			VertexBuffer vertexBuffer = new VertexBuffer();

			VertexArray positions = new VertexArray(4, 3, 2);
			VertexArray texCoords = new VertexArray(4, 2, 2);

			vertexBuffer.setPositions(positions, 1.0f, null);
			vertexBuffer.setTexCoords(0, texCoords, 1.0f / 255.0f, null);

			Mesh mesh = meshes1[i] = new Mesh(vertexBuffer, array, appearance);
			mesh.setRenderingEnable(false);

			group1.addChild(mesh);
		}

		// Scratch shorts for one quad, filled by updateOverlay and reused by drawSprites as
		// filler.
		positionScratch = new short[12];
		texCoordScratch = new short[8];
	}

	public static void updateOverlay(int count, int[] positions, int[] spare, int[] texCoords, int spareFlags, int flags, Matrix placement, int spareValue, boolean relative)
	{
		// A null texCoords draws nothing; returning here before the relative branch also leaves
		// positions unchanged.
		boolean nothingToDraw = (texCoords == null && relative);
		if (nothingToDraw)
		{
			return;
		}

		int kind = 0;

		if (relative)
		{
			// Positions are given relative to the camera; shift them and place the quads with a translation
			CarController car = (CarController) camera;

			// The active camera must be a CarController, or the cast above throws.
			Vec3 pos = car.getPosition();
			Vec3 camPos = car.getViewDirection();

			// The offset is the sum of getPosition and getViewDirection; it is subtracted from
			// every entry of positions, not only the count quads, so the caller's array changes in
			// place.
			int dx = pos.x + camPos.x;
			int dy = pos.y + camPos.y;
			int dz = pos.z + camPos.z;

			for (int i = 0; i < positions.length; i += 3)
			{
				positions[i] -= dx;
				positions[i + 1] -= dy;
				positions[i + 2] -= dz;
			}

			// The same translation puts the quads back at their world positions, so values near
			// the offset fit in shorts; any placement passed in is replaced.
			placement = sharedPlacement;
			placement.reset();
			placement.translate(dx, dy, dz);

			kind = 1;
		}
		else if ((flags & 8) != 0 || (flags & 16) != 0)
		{
			kind = 1;
		}

		if (texCoords == null)
		{
			return;
		}

		int[] offsets = overlayCounts;

		int index = offsets[kind];

		Mesh[] meshes = overlayMeshes[kind];

		for (int quad = 0; quad < count; quad++)
		{
			// Quads beyond the pool size (16 or 36 per frame) are dropped.
			if (index >= meshes.length)
			{
				return;
			}

			int cursor = 0;
			// Quad n reads 12 position ints from n * 12 and 8 texture ints from n * 8; each is
			// cast to short, keeping only its low 16 bits.
			int posBase = quad * 12;
			short[] pos = positionScratch;

			for (int v = 0; v < 4; v++)
			{
				int k = posBase + cursor;

				int x = positions[k++];
				int y = positions[k++];
				int z = positions[k];

				pos[cursor++] = (short) x;
				pos[cursor++] = (short) y;
				pos[cursor++] = (short) z;
			}

			int uvCursor = 0;
			int uvBase = quad * 8;
			short[] uv = texCoordScratch;

			for (int v = 0; v < 4; v++)
			{
				int k = uvBase + uvCursor;

				int u = texCoords[k++];
				int w = texCoords[k];

				uv[uvCursor++] = (short) u;
				uv[uvCursor++] = (short) w;
			}


			Mesh mesh = meshes[index];

			VertexBuffer vertexBuffer = mesh.getVertexBuffer();

			VertexArray vpos = vertexBuffer.getPositions(null);
			VertexArray vuv = vertexBuffer.getTexCoords(0, null);

			// Both scratch arrays are fully rewritten before each upload, so nothing carries over
			// from the previous quad.
			vpos.set(0, 4, pos);
			vuv.set(0, 4, uv);

			Transform transform = null;
			if (placement != null)
				transform = placement.transform;

			mesh.setTransform(transform);
			mesh.setRenderingEnable(true);

			// The group is switched on with the first quad of its kind this frame, undoing
			// renderFrame's switch-off from the last frame.
			if (index == 0)
			{
				overlayGroups[kind].setRenderingEnable(true);
			}

			// Advancing the count in overlayCounts lets later calls in the same frame continue
			// from the next free mesh.
			index = ++offsets[kind];
		}
	}

	private static void buildSpriteBuffers(int count)
	{
		// Quad i uses vertices 4i to 4i + 3 as its own strip of length 4, in the same 0, 1, 3, 2
		// order as the overlays; for count 200 that is 800 indices and 200 strips.
		indexArray = new int[4 * count];

		int[] lengths = new int[count];

		for (int i = 0; i < count; i++)
		{
			lengths[i] = 4;
			int base = i * 4;
			indexArray[base] = base;
			indexArray[base + 1] = base + 1;
			indexArray[base + 2] = base + 3;
			indexArray[base + 3] = base + 2;
		}

		stripArray = new TriangleStripArray(indexArray, lengths);

		// 12 shorts per quad for positions and 8 for texture coordinates; the first set uploads
		// the freshly allocated arrays, so the vertex arrays hold data before drawSprites runs.
		spritePositionData = new short[count * 3 * 4];
		spritePositions = new VertexArray(count * 4, 3, 2);
		spritePositions.set(0, count * 4, spritePositionData);

		spriteBuffer = new VertexBuffer();
		spriteBuffer.setPositions(spritePositions, 1.0f, null);

		spriteTexCoordData = new short[count * 2 * 4];
		spriteTexCoords = new VertexArray(count * 4, 2, 2);
		spriteTexCoords.set(0, count * 4, spriteTexCoordData);
		spriteBuffer.setTexCoords(0, spriteTexCoords, 1.0f / 255.0f, null);

		quadCount = count;
	}

	public static final void drawSprites(TerrainRenderer terrain, Matrix placement, int textureIndex, int spare)
	{
		// Quads 0 to getQuadCount() - 1 must already be written through writeQuad and
		// copyTexCoords, and the count must not exceed quadCount.
		int quad = terrain.getQuadCount();

		// Fill the unused quads with the position scratch data
		int outPos = quad * 12;
		short[] q1 = positionScratch;
		short[] y1 = spritePositionData;

		while (quad < quadCount)
		{
			// positionScratch holds the corners of the last overlay quad, or zeros if none was
			// drawn; filler quads keep whatever texture coordinates sit at their offsets.
			System.arraycopy(q1, 0, y1, outPos, 12);
			outPos += 12;
			quad++;
		}

		// After the fill loop quad equals quadCount, so the whole buffer is uploaded, 800 vertices
		// for 200 quads.
		int vertexCount = quad << 2;

		// placement must not be null.
		Transform transform = placement.transform;

		spritePositions.set(0, vertexCount, spritePositionData);
		spriteTexCoords.set(0, vertexCount, spriteTexCoordData);

		Mesh mesh = quadMesh;

		// The user ID marks whether the appearance has been set up yet
		if (mesh.getUserID() < 0)
		{
			// Only the texture and polygon mode come from the textureIndex of the first call; the
			// compositing mode stays the default one from init.
			Appearance source = ResourceCache.getTexture(textureIndex).appearance;

			PolygonMode polygonMode = source.getPolygonMode();
			Texture2D texture = source.getTexture(0);

			Appearance appearance = mesh.getAppearance(0);

			appearance.setTexture(0, texture);
			appearance.setPolygonMode(polygonMode);

			mesh.setUserID(0);
		}

		mesh.setTransform(transform);
		mesh.setRenderingEnable(true);
	}

	public static final int writeQuad(int spare, int offset, int x, int y, int index0, int index1, int index2, int index3, byte[] values)
	{
		// Writes a 2048-unit square as four (x, height, y) vertices in strip order: (x, y), (x +
		// 2048, y), (x + 2048, y + 2048), (x, y + 2048). Heights are bytes read as 0 to 255 and
		// multiplied by 64, so 255 gives 16320. The return value is offset + 12, the next quad's
		// position offset.
		short[] out = spritePositionData;

		out[offset++] = (short) x;
		out[offset++] = (short) ((values[index0] & 0xff) << 6);
		out[offset++] = (short) y;

		out[offset++] = (short) (x + 2048);
		out[offset++] = (short) ((values[index1] & 0xff) << 6);
		out[offset++] = (short) y;

		out[offset++] = (short) (x + 2048);
		out[offset++] = (short) ((values[index2] & 0xff) << 6);
		out[offset++] = (short) (y + 2048);

		out[offset++] = (short) x;
		out[offset++] = (short) ((values[index3] & 0xff) << 6);
		out[offset++] = (short) (y + 2048);

		return offset;
	}

	/**
	 * Copies TerrainRenderer.texCoordsPerQuad values, each cast to short. The new offset is not
	 * returned.
	 */
	public static final void copyTexCoords(int spare, int offset, int[] src, int srcOffset)
	{
		// offset indexes spriteTexCoordData directly, and drawSprites later uploads these values
		// scaled by 1/255.
		short[] texOut = spriteTexCoordData;

		for (int remaining = TerrainRenderer.texCoordsPerQuad; remaining > 0; remaining--)
		{
			texOut[offset++] = (short) src[srcOffset++];
		}
	}
}
