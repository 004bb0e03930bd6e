package engine;

import app.menu.GameMenu;
import engine.race.Checkpoint;
import engine.race.GameModes;
import app.race.KeyInput;
import engine.race.Level;
import app.race.RaceMode;
import engine.scenery.DynamicObjects;
import engine.scenery.Fences;
import engine.scenery.Props;
import engine.scenery.Trees;
import app.terrain.TerrainGenerator;
import app.terrain.TerrainRenderer;
import com.sellaza.Flatout3D.Flatout3D;
import graphics.LightNode;
import graphics.Matrix;
import graphics.SceneRenderer;
import graphics.Vec3;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
	private GameMenu menu;
	/** background colour pairs, selected by the terrain's palette index */
	public static final int[][] palette = {{-10845259, -15320832}, {-16250880, -16777216}, {-13018492, -4340002}};
	private Thread thread;
	private Matrix matrix;
	private LightNode light;
	private static final Vec3 LIGHT_POSITION = new Vec3(-2096, 2048, 0);
	public static final Vec3 lightDir = new Vec3();
	private Camera camera;
	private ScreenBuffer screenBuffer;
	private HudRenderer hud;
	/** per splash: image id, display time, image id for large screens */
	private int[][] splashScreens = {{11, -1, 11}, {12, 2000, 12}, {13, 10000, 14}};
	private int splashIndex;
	private int textIndex;
	private Level level;
	private static Image[] backgroundImages;
	private final TerrainGenerator terrainGenerator;
	private final TerrainRenderer terrain;
	private final Props props;
	private KeyInput input;
	private Car playerVehicle;
	private int aiCount;
	private Car[] aiVehicles;
	private Car[] cars;
	/** drivers[0] is the player, the rest are AI drivers */
	private Car[] drivers;
	private int playerIndex;
	private int driverCount;
	/** 0 startup, 1 intro, 2 race, 3 splash screens, 4 menu, 5 race paused */
	public int state;
	private boolean paused;
	private boolean cameraReset;
	private boolean running;
	public boolean errorMode = false;
	private boolean showPosition = false;
	private int posX = 0;
	private int posZ = 0;
	public static boolean markerVisible = false;
	private int lastState = -1;
	private static final int[] BUTTON_AREAS = {0, 0, 79, 50, 0, 50, 79, 100, 160, 0, 240, 50, 160, 50, 240, 100, 79, 0, 160, 50,
			79, 50, 160, 100};
	private long lastTime = 0L;
	public static boolean interruptedDuringLoad = false;
	private static int loadedBackgroundSet = -1;
	private static final Marker MARKER = new Marker();
	Checkpoint lastCheckpoint = null;
	private static int frameTicks = 0;
	public static int load = 0;

	public GameCanvas(Flatout3D midlet) {
		setFullScreenMode(true);
		Resources.init();
		Effects.init();
		TerrainRenderer.init();
		StaticTables.init();
		state = 0;
		cameraReset = false;
		terrainGenerator = new TerrainGenerator();
		terrain = new TerrainRenderer();
		props = new Props();
		paused = false;
		running = true;
		splashIndex = -1;
		textIndex = -1;
	}

	private void loadGame() {
		Resources.loadFirstPack();
		loadingStep();
		Resources.loadSecondPack();
		loadingStep();
		Resources.loadThirdPack();
		loadingStep();
		SceneRenderer.init();
		screenBuffer = new ScreenBuffer(Core.getScreenWidth(), Core.getScreenHeight());
		hud = new HudRenderer();
		Core.log("Hud initialised");
		camera = new Camera(Core.getScreenWidth(), Core.getScreenHeight());
		camera.setOffset(4096, 2048, 4096);
		camera.setAngles(0, 0, 0);
		createLight();
		loadingStep();
		loadBackgroundImages(0);
		loadTextures();
		Effects.load(0);
		createVehicles();
		loadMenu();
		loadingStep();
		createGameModes();
		Level.init(terrainGenerator, terrain, props);
		Level.loadAll();
		Core.log("Levels loaded");
		loadingStep();
		loadSceneryAssets();
		loadSaveGame();
		loadingStep();
	}

	private void loadingStep() {
		Core.updateLoading();
		refresh();
	}

	private void createLight() {
		matrix = new Matrix();
		// The light direction is the negated light position, pointing from the light toward the
		// origin.
		lightDir.set(-LIGHT_POSITION.x, -LIGHT_POSITION.y, -LIGHT_POSITION.z);
		lightDir.normalize();
		light = new LightNode(lightDir, 4096, 1280);
		SceneRenderer.setLight(light);
		Core.log("Light created");
	}

	private static void loadBackgroundImages(int set) {
		// Reloads only when the set changes or the array is missing. Set n reads images 15 + 2n
		// and 16 + 2n into slots 15 and 16, so set 1 reads 17 and 18. Load errors are ignored and
		// the set is still recorded, so it is not retried.
		if (loadedBackgroundSet != set || backgroundImages == null) {
			if (backgroundImages == null) {
				backgroundImages = new Image[2];
			}
			try {
				int slot = 15;
				Resources.loadImage(slot + set * 2, slot);
				Resources.loadImage(slot + set * 2 + 1, slot + 1);
				backgroundImages[0] = Resources.getImage(15);
				backgroundImages[1] = Resources.getImage(16);
			} catch (Exception e) {}
			loadedBackgroundSet = set;
		}
	}

	private void loadTextures() {
		try {
			Resources.loadTexture(0);
			Resources.loadTexture(0);
			Core.log("Textures loaded");
		} catch (Exception e) {}
	}

	private void createVehicles() {
		// Five cars are built once and reused by every level. drivers[0] starts as cars[0].
		cars = new Car[5];
		for (int index = 0; index < 5; index++) {
			cars[index] = new Car(index);
		}
		Core.log("Vehicles created");
		aiVehicles = new Car[3];
		drivers = new Car[4];
		playerVehicle = cars[0];
		drivers[0] = playerVehicle;
		driverCount = 1;
	}

	private void loadMenu() {
		// menu is created in initGui, which showIntro runs before loadGame. Changing that order
		// would reach a null menu here.
		menu.setVehicles(cars);
		Core.log("Menu loaded");
	}

	private void loadSceneryAssets() {
		Trees.load();
		Core.log("Tree assets loaded");
		Fences.load();
		Core.log("Fence assets loaded");
		DynamicObjects.load();
		Core.log("Dynamic objects loaded");
		// terrain must be set before Checkpoint.init.
		Checkpoint.terrain = terrain;
		Checkpoint.init();
		Core.log("Checkpoint assets loaded");
	}

	private void createGameModes() {
		// Needs hud, menu and camera, so it must run after they are created in loadGame.
		RaceMode race = new RaceMode(hud, menu, terrain, camera);
		Core.log("GameModeRace created");
		GameModes.register(0, race);
		GameModes.register(1, race);
		GameModes.register(2, race);
		GameModes.register(3, race);
		GameModes.register(1, race);
		GameModes.register(5, race);
		GameModes.register(6, race);
		GameModes.register(7, race);
		GameModes.register(8, race);
		GameModes.register(9, race);
		Core.log("GameModes created");
	}

	private void applySettings() {}

	/** returns true if stored settings were found */
	private boolean loadSettings() {
		Core.readRecord(5, SaveData.buffer);
		boolean found = Core.hasSettings();
		if (!found) {
			Core.readRecord(2, 0);
		}
		applySettings();
		return found;
	}

	private void loadSaveGame() {
		boolean loaded = Level.loadSave();
		Core.log("Save game loaded");
		if (loaded && !Level.writeSave()) {
			menu.onSaveFailed();
		}
		Core.log("Save game saved");
	}

	/**
	 * Setting the same state does nothing. Leaving for any state but 4 hides the menu, and only
	 * entering 4 from another state shows it. Every entry into state 2, including from 5, resets
	 * the shared HUD.
	 */
	private void setState(int newState) {
		if (newState != this.state) {
			if (newState != 4) {
				menu.hide();
			} else if (this.state != 4) {
				menu.show(true);
			}
			this.state = newState;
			if (this.state == 2) {
				HudRenderer.shared.reset();
			}
		}
	}

	public static void clearBackground(Graphics graphics, Vec3 direction, int paletteIndex, boolean flag) {
		SceneRenderer.setClearColor(palette[paletteIndex][0]);
	}

	/** shifts the whole world back once the camera leaves the central terrain area */
	private void recenterWorld() {
		// half is half the terrain size, so the allowed camera range is [-half, half - 1]. With
		// size 1024 that is -512 to 511.
		Vec3 cameraPosition = camera.getPosition();
		int half = terrain.getSize() >> 1;
		int shiftX = Core.wrapOffset(cameraPosition.x, -half, half - 1);
		int shiftZ = Core.wrapOffset(cameraPosition.z, -half, half - 1);
		// When a shift is due, every world-space object moves by the same amount so relative
		// positions stay unchanged. Anything else kept in world coordinates must be shifted here
		// too.
		if (shiftX != 0 || shiftZ != 0) {
			for (int index = 0; index < driverCount; index++) {
				drivers[index].shift(shiftX, shiftZ);
			}
			Effects.shiftEmitters(shiftX, shiftZ);
			Level.mode.shift(shiftX, shiftZ);
			props.shift(shiftX, shiftZ);
			camera.shift(shiftX, shiftZ);
			Effects.shift(shiftX, shiftZ);
		}
	}

	/**
	 * Collisions run in four passes over all drivers: begin step, then static props and the active
	 * checkpoint, then car pairs, then resolution. Every pair test therefore sees the same step
	 * state, and no car is resolved before all pairs are found.
	 */
	private void handleCollisions() {
		for (int index = 0; index < driverCount; index++) {
			if (drivers[index].isActive()) {
				drivers[index].beginStep();
			}
		}
		for (int index = 0; index < driverCount; index++) {
			if (drivers[index].isActive()) {
				drivers[index].collide(props);
				drivers[index].collideWith(Checkpoint.getActive());
			}
		}
		for (int index = 0; index < driverCount; index++) {
			if (!drivers[index].isDisabled()) {
				// Starting at index + 1 visits each pair once. A disabled car is skipped only as
				// the first of a pair and can still be hit by a lower-index car.
				for (int other = index + 1; other < driverCount; other++) {
					if (drivers[index].isActive() && drivers[other].isActive() && drivers[index].intersects(drivers[other])) {
						Level.mode.onCollision(drivers[index], drivers[other]);
					}
				}
			}
		}
		for (int index = 0; index < driverCount; index++) {
			if (drivers[index].hasCollided()) {
				drivers[index].resolveCollision();
			}
		}
	}

	private synchronized void renderRace(Graphics graphics) {
		int frameTime = camera.update(drivers[playerIndex], terrain, cameraReset);
		// The view point sits two camera-direction steps behind the camera. Squared distances use
		// long because int products of world coordinates could overflow.
		int viewX = camera.getPosition().x - camera.getDirection().x * 2;
		int viewZ = camera.getPosition().z - camera.getDirection().z * 2;
		int dx = drivers[playerIndex].getBody().getPosition().x - viewX;
		int dz = drivers[playerIndex].getBody().getPosition().z - viewZ;
		long distanceSq = (long) dx * dx + (long) dz * dz;
		if (state == 2 || state == 5) {
			graphics.setColor(0);
			if (Core.hasTopBar) {
				graphics.fillRect(0, 0, Core.getScreenWidth(), Core.topBarHeight);
			}
			if (Core.hasBottomBar) {
				graphics.fillRect(0, Core.getScreenHeight() - Core.bottomBarHeight, Core.getScreenWidth(), Core.bottomBarHeight);
			}
			// Clip and viewport leave out the top and bottom bars and extend one pixel further
			// down.
			graphics.setClip(0, Core.viewTop, Core.getScreenWidth(), Core.clipHeight + 1);
			camera.setViewport(0, Core.viewTop, Core.getScreenWidth(), Core.viewHeight + 1);
		}
		clearBackground(graphics, camera.getDirection(), terrain.getPaletteIndex(), false);
		SceneRenderer.begin(graphics);
		// Scene errors are dropped, and finally keeps SceneRenderer.end paired with begin.
		try {
			renderScene(frameTime, viewX, viewZ, distanceSq);
		} catch (Exception e) {} finally {
			SceneRenderer.end(graphics);
		}
		hud.setMeter(playerVehicle.getControl().getMeter().getValue());
		Level.mode.drawHud(frameTime, 0, Core.getGraphics(), -20705);
		int layer = 0;
		cameraReset = false;
	}

	private void updateMarker() {
		int markerX = level.markerX;
		int markerY = level.markerY;
		int markerZ = level.markerZ;
		MARKER.setPosition(markerX, markerY, markerZ);
		MARKER.setVisible(false);
		MARKER.setFrame(0);
	}

	public void renderScene(int frameTime, int viewX, int viewZ, long distanceSq) {
		SceneRenderer.setCamera(camera);
		light.setIntensity(1280);
		terrain.render(camera, 0, 0, viewX, viewZ, frameTime, false, props);
		// Other cars are drawn before the level and props. After the flush the player car and car
		// details go on top.
		renderVehicles(true, viewX, viewZ, distanceSq);
		Level.mode.render(camera, drivers[playerIndex], viewX, viewZ, distanceSq);
		props.render(camera, viewX, viewZ, distanceSq);
		SceneRenderer.flush();
		renderVehicles(false, viewX, viewZ, distanceSq);
		Effects.render();
		if (drivers[playerIndex].getBody().getSpeed() > 30) {
			Effects.renderFast();
		}
		Level.mode.renderOverlay(camera, drivers[playerIndex]);
		props.flush();
		SceneRenderer.flush();
		markerVisible = false;
		if (isMarkerNeeded()) {
			GameCanvas.loadBackgroundImages(0);
		}
		if (markerVisible) {
			updateMarker();
		}
		drawCheckpointArrow(frameTime);
	}

	private boolean isMarkerNeeded() {
		if (!markerVisible) {}
		return false;
	}

	private void drawCheckpointArrow(int frameTime) {
		Car player = drivers[0];
		Vec3 position = player.getBody().getPosition();
		Checkpoint current = Level.mode.getCurrentCheckpoint(player);
		if (current != null) {
			Checkpoint next = Level.mode.getNextCheckpoint(player);
			if (next != null) {
				Vec3 currentPosition = Core.obtainVector();
				current.getPosition(currentPosition);
				Vec3 nextPosition = Core.obtainVector();
				next.getPosition(nextPosition);
				// The arrow flag compares the distance to the next checkpoint with 1.5 times the
				// gap between the two checkpoints, since 6144 >> 12 is 1.5 and the shift binds
				// after the multiply. For checkpoints 1000 apart it is true beyond 1500. The
				// product stays in int range only for gaps below about 349,000.
				Level.mode.drawArrow(frameTime, camera, 0, Core.distance(position, nextPosition) > Core.distance(nextPosition, currentPosition) * 6144 >> 12, lastCheckpoint != current);
				Core.releaseVector(nextPosition);
				Core.releaseVector(currentPosition);
			}
		}
		lastCheckpoint = current;
	}

	/** returns the frame time used for this update, 0 while paused */
	private int updateVehicles() {
		// Fixed step of 75 per tick, the same amount the intro and splash countdowns subtract each
		// frame. In state 5 it is 0, so cars freeze but the HUD still updates.
		int frameTime = 75;
		if (state == 5) {
			frameTime = 0;
		}
		if (frameTime != 0) {
			for (int index = 0; index < driverCount; index++) {
				Car car = drivers[index];
				if (car.isActive()) {
					car.preUpdate();
					if (!car.isDisabled()) {
						car.getControl().update(frameTime, input);
					}
					car.postUpdate();
					// A car that has finished the race is never respawned. Pooled vectors must be
					// released on every path.
					if (car.needsRespawn(input) && !Level.mode.getProgress(car).finished) {
						Vec3 position = Core.obtainVector();
						car.respawn(position, Level.mode.getRespawnPoint(car, position));
						car.getControl().getMeter().reset();
						camera.setRespawning(true);
						Core.releaseVector(position);
					} else if (camera.isRespawning()) {
						camera.setRespawning(false);
					}
				}
			}
		}
		hud.update(frameTime, input);
		return frameTime;
	}

	private boolean updateGameMode(int frameTime) {
		// Flag bits map to states: 4 opens the menu, 8 pauses, and 0x10 returns to the race. They
		// are applied in this order, so if several are set the last one wins. Bit 2 steps the
		// followed driver and wraps to 0 at driverCount.
		int flags = Level.mode.update(frameTime, input);
		if ((flags & 4) != 0) {
			setState(4);
		}
		if ((flags & 8) != 0) {
			setState(5);
		}
		if ((flags & 0x10) != 0) {
			setState(2);
		}
		if ((flags & 2) != 0) {
			playerIndex++;
			if (playerIndex == driverCount) {
				playerIndex = 0;
			}
		}
		return true;
	}

	private void updateWorld(int frameTime) {
		camera.setTarget(drivers[playerIndex].getCameraTarget());
		Effects.update(frameTime);
		// The player's movement is measured before recenterWorld, so posX and posZ keep counting
		// across world shifts.
		int startX = playerVehicle.getBody().getPosition().x;
		int startZ = playerVehicle.getBody().getPosition().z;
		for (int index = 0; index < driverCount; index++) {
			drivers[index].update(frameTime, terrain, camera);
		}
		handleCollisions();
		props.update(frameTime);
		updateBodies();
		posX += playerVehicle.getBody().getPosition().x - startX;
		posZ += playerVehicle.getBody().getPosition().z - startZ;
		recenterWorld();
	}

	private void updateRace() {
		int frameTime = updateVehicles();
		updateWorld(frameTime);
		updateGameMode(frameTime);
	}

	private void updateBodies() {
		for (int index = 0; index < driverCount; index++) {
			drivers[index].getBody().integrate();
			drivers[index].getBody().updateTransform();
		}
	}

	public void paintMenu() {
		menu.paint(Core.getGraphics());
	}

	private void releaseSplashImages() {
		ImageCache.images[11] = null;
		Resources.release(11);
		ImageCache.images[12] = null;
		Resources.release(12);
		ImageCache.images[13] = null;
		Resources.release(13);
	}

	/** first pass draws the other cars in the scene, second pass the player car and details */
	private void renderVehicles(boolean firstPass, int viewX, int viewZ, long distanceSq) {
		light.setIntensity(2000);
		if (!firstPass) {
			drivers[playerIndex].draw(false, false, false);
		}
		Vec3 position = Core.obtainVector();
		for (int index = 0; index < driverCount; index++) {
			drivers[index].prepareDraw();
			if (index != playerIndex) {
				position.copyFrom(drivers[index].getBody().getPosition());
				if (Props.isVisible(camera, viewX, viewZ, 0L, position, false)) {
					if (firstPass) {
						drivers[index].drawInScene(false, false, false, viewX, viewZ, distanceSq);
					} else {
						drivers[index].drawDetail(false, false, false);
					}
				}
			}
		}
		Core.releaseVector(position);
		light.setIntensity(1280);
	}

	private void initGui() {
		Core.initGui();
		Core.log("GUI initialised");
		input = new KeyInput(false);
		Core.log("Input created");
		menu = new GameMenu();
		menu.init();
		TextRenderer.init();
		menu.createBackground();
		Core.log("Menu background created");
		Core.loadTexts();
		Core.log("Text assets loaded");
	}

	private void showIntro() {
		initGui();
		if (!loadSettings()) {
			int languageCount = Core.getLanguageCount();
			if (languageCount > 1) {
				this.menu.languageMenu = true;
				this.menu.showLanguageMenu();
				boolean chosen = false;
				// Blocks until the menu reports bit 0x100. While paused, frames still wait but
				// input is not polled.
				while (!chosen) {
					if (!paused) {
						input.poll();
						int actions = handleInput();
						refresh();
						chosen = (actions & 0x100) != 0;
					}
					Core.flushGraphics();
					Core.waitFrame();
				}
				this.menu.hideLanguageMenu();
				this.menu.languageMenu = false;
			} else if (languageCount == 1) {
				// With one language, the first available of the 5 indices is used.
				for (int language = 0; language < 5; language++) {
					if (Core.isLanguageAvailable(language)) {
						Core.setLanguage(language);
						break;
					}
				}
			} else {
				Core.setLanguage(0);
			}
		}
		this.menu.startIntro();
		int introTime = 10000;
		boolean finished = false;
		while (!finished) {
			if (!paused) {
				input.poll();
				int actions = handleInput();
				this.menu.setIntroTime(introTime);
				refresh();
				// The intro ends only on menu bit 0x200. introTime is only handed to the menu.
				finished = (actions & 0x200) != 0;
				introTime -= 75;
			}
			Core.flushGraphics();
			Core.waitFrame();
		}
		Core.endIntro();
		setState(1);
	}

	private void drawSplashScreens() {
		Core.log("drawSplashScreens()");
		int count = splashScreens.length;
		// Index 0 is the loading splash shown during loadGame, so only later entries are timed.
		// 2000 lasts about 27 frames. A key press skips ahead, and while paused neither keys nor
		// time count.
		for (int index = 1; index < count; index++) {
			showSplash(index, 151);
			int remaining = splashScreens[index][1];
			while (remaining >= 0) {
				if (!paused) {
					input.poll();
					if (input.anyKeyPressed()) {
						Core.log(new StringBuffer().append("drawn splash ").append(index).toString());
						break;
					}
					remaining -= 75;
				}
				Core.waitFrame();
			}
		}
		Core.log("Splash screens drawn");
		releaseSplashImages();
		Core.log("Splash screens released");
	}

	public void sizeChanged(int width, int height) {
		updateSize();
	}

	private void updateSize() {}

	private void showSplash(int splash, int text) {
		// Repaints only when the splash or text changes.
		if (splash != splashIndex || text != this.textIndex) {
			splashIndex = splash;
			this.textIndex = text;
			refresh();
		}
	}

	private void drawSplash() {
		if (splashIndex != -1) {
			Core.drawSplash(Core.isLargeScreen() ? splashScreens[splashIndex][2] : splashScreens[splashIndex][0]);
		}
		if (textIndex != -1) {
			Core.drawCenteredText(Core.strings[textIndex], -16776961, Core.getScreenHeight() - TextRenderer.getLineHeight() * 2);
		}
	}

	private void initialize() {
		// Startup runs only from state 0: graphics, intro and language, loading behind splash 0,
		// the timed splashes, then the main menu.
		if (state == 0) {
			updateSize();
			Core.initGraphics(getWidth(), getHeight(), this);
			Core.log("gfx initialised");
			Core.initTables();
			Core.loadMath();
			Core.log("math assets loaded");
			showIntro();
			showSplash(0, -1);
			System.currentTimeMillis();
			try {
				Core.startLoading();
				loadingStep();
				loadGame();
				Core.log("BuggyCanvas.load() finished");
				System.gc();
				loadingStep();
				loadingStep();
			} catch (Exception e) {}
			setState(3);
			drawSplashScreens();
			setState(4);
			menu.setupMainMenu();
			Core.log("Main menu setup");
			menu.activate(true);
			Core.log("Main menu activated");
		}
	}

	private void render(Graphics graphics) {
		// Nothing is drawn until initGui has created the menu.
		if (menu == null) {
			return;
		}
		Core.setGraphics(graphics);
		switch (state) {
			case 0:
			case 4:
				paintMenu();
				break;
			case 1:
				drawSplash();
				Core.drawLoadingBar();
				break;
			case 2:
			case 5:
				renderRace(Core.getGraphics());
				break;
			case 3:
				drawSplash();
				break;
			default:
				break;
		}
		Core.drawOverlay();
		if (showPosition) {
			Core.setColor(-20705);
			// Shifting by 11 shows position in steps of 2048 world units.
			Core.drawText(0, 0, new StringBuffer().append("Pos ").append(posX >> 11).append(",").append(posZ >> 11).toString());
		}
		Core.drawMessages();
		Core.flushGraphics();
	}

	protected void paint(Graphics graphics) {
		if (errorMode) {
			// word-wraps the error text and draws it centred on a black screen
			graphics.setColor(0);
			graphics.fillRect(0, 0, getWidth(), getHeight());
			int lineEnd = 0;
			int wordEnd = 0;
			int lineStart = 0;
			int linesAbove = 1;
			boolean lastWord = false;
			boolean done = false;
			try {
				do {
					if (!lastWord) {
						lineEnd = wordEnd;
						wordEnd = Core.strings[156].indexOf(" ", lineEnd + 1);
					}
					if (wordEnd == -1) {
						wordEnd = Core.strings[156].length();
						lastWord = true;
					}
					// A line is emitted once adding the next word would exceed the screen width.
					// It ends at the previous word, and the next line starts after the space.
					if (lastWord || TextRenderer.getWidth(Core.strings[156].substring(lineStart, wordEnd)) > getWidth()) {
						if (lastWord && TextRenderer.getWidth(Core.strings[156].substring(lineStart, wordEnd)) <= getWidth()) {
							lineEnd = wordEnd;
							done = true;
						}
						TextRenderer.draw(Core.strings[156].substring(lineStart, lineEnd), graphics, getWidth() >> 1,
								(getHeight() >> 1) - linesAbove * (TextRenderer.getLineHeight() + 2), 9, 2);
						lineStart = lineEnd + 1;
						linesAbove--;
						if (done) {
							return;
						}
					}
				} while (!lastWord);
				TextRenderer.draw(Core.strings[156].substring(lineStart, wordEnd), graphics, getWidth() >> 1,
						(getHeight() >> 1) - linesAbove * (TextRenderer.getLineHeight() + 2), 9, 2);
			} catch (Exception e) {}
		} else {
			render(graphics);
		}
	}

	private void tick() {
		input.poll();
		input.update();
		handleCheats();
		handleInput();
		switch (state) {
			case 2:
			case 5:
				updateRace();
				break;
			default:
				break;
		}
	}

	public void run() {
		// running is true only on the first run, so initialize happens once. A thread started
		// after the loop ends skips it.
		if (running) {
			initialize();
		}
		Core.resetTimer();
		running = true;
		while (running) {
			// tick runs under the same lock as renderRace and the key handlers, so a frame never
			// draws or receives keys while the race state is half updated.
			synchronized (this) {
				try {
					tick();
				} catch (Exception e) {}
			}
			// Repainting happens outside the lock. serviceRepaints waits for paint, and paint
			// enters the synchronized renderRace, so calling it while holding the lock could block
			// the loop against the event thread.
			refresh();
			Core.waitFrame();
			afterFrame();
		}
		Flatout3D.midlet.quit();
		thread = null;
	}

	/**
	 * serviceRepaints returns after paint has run, so frameCount counts completed refreshes.
	 */
	public void refresh() {
		repaint();
		serviceRepaints();
		Core.frameCount++;
	}

	private void afterFrame() {}

	private void handleCheats() {
		if (input.isCheatEntered(0)) {
			input.resetCheat(0);
			Core.showMessage("FPS Counter");
			Core.showFps = !Core.showFps;
		}
		if (input.isCheatEntered(9)) {
			input.resetCheat(9);
			Core.showMessage("Dbg Checkpoints");
			Checkpoint.toggleDebug();
		}
		if (input.isCheatEntered(3)) {
			input.resetCheat(3);
			Core.showMessage("All levels");
			Level.unlockAllLevels();
		}
		if (input.isCheatEntered(2)) {
			input.resetCheat(2);
			Core.showMessage("All vehicles");
			Level.unlockAllVehicles();
		}
		if (input.isCheatEntered(4)) {
			input.resetCheat(4);
			Core.showMessage("All gold");
			Level.unlockAllGold();
		}
		if (input.isCheatEntered(6)) {
			input.resetCheat(6);
			Nitro.unlimited = !Nitro.unlimited;
			Core.showMessage(new StringBuffer().append("Unlimited nitro ").append(Nitro.unlimited ? "on" : "off").toString());
		}
		if (input.isCheatEntered(7)) {
			input.resetCheat(7);
			RaceMode.autoWin = !RaceMode.autoWin;
			Core.showMessage(new StringBuffer().append("Auto Win ").append(RaceMode.autoWin ? "on" : "off").toString());
		}
		if (input.isCheatEntered(5)) {
			input.resetCheat(5);
			showPosition = !showPosition;
			Core.showMessage(new StringBuffer().append("Show pos ").append(showPosition ? "on" : "off").toString());
		}
		if (input.isCheatEntered(1)) {
			Core.showMessage("Win race");
		}
		if (input.isCheatEntered(8)) {
			input.resetCheat(8);
			Core.showMessage("Studio-Internal");
		}
	}

	private void restartLevel(int levelId, boolean keepProgress) {
		camera.reset();
		Core.trace(new StringBuffer().append("restartFromLevelID ").append(levelId).toString());
		Level previous = this.level;
		this.level = Level.getLevel(levelId);
		this.level.setup(previous, keepProgress);
		Core.log("Level initialized");
		Level.mode.assignDrivers(this.menu.getSelection(), drivers, cars, terrain, camera);
		Core.log("Level drivers assigned");
		this.playerVehicle = drivers[0];
		playerIndex = 0;
		aiCount = 0;
		// Loops elsewhere run from 0 to driverCount - 1, so assignDrivers must fill drivers from
		// slot 1 without gaps. aiVehicles holds at most 3, matching the four-slot drivers array.
		for (int index = 0; index < drivers.length; index++) {
			if (index > 0 && drivers[index] != null) {
				aiCount++;
				aiVehicles[index - 1] = drivers[index];
			}
		}
		driverCount = aiCount + 1;
		cameraReset = true;
		props.reset();
		Core.log("Level props resetted");
		Level.mode.reset();
		Core.log("Level gamemode resetted");
		input.reset();
		// The position readout starts from the player's spawn point.
		posX = this.playerVehicle.getBody().getPosition().x;
		posZ = this.playerVehicle.getBody().getPosition().z;
	}

	public void pause() {
		if (state == 2) {
			menu.openPauseMenu();
			setState(4);
		}
	}

	public void resume() {
		setState(2);
		input.releaseAll();
	}

	private int updateMenu() {
		menu.handleInput(input);
		int actions = menu.getActions();
		if ((actions & 2) != 0) {
			restartLevel(menu.getSelectedLevel(), true);
			setState(2);
		}
		if ((actions & 0x20) != 0) {
			resume();
		}
		if ((actions & 4) != 0) {
			running = false;
		}
		if ((actions & 0x10) != 0) {
			menu.activate(false);
		}
		if ((actions & 0x80) != 0) {
			menu.activate(true);
		}
		if ((actions & 0x800) != 0) {
			applySettings();
		}
		menu.clearActions();
		return actions;
	}

	public int handleInput() {
		int actions = 0;
		switch (state) {
			case 0:
			case 4:
				actions = updateMenu();
				break;
			case 2:
				if (input.wasPressed(9)) {
					pause();
				}
				break;
			case 5:
				// In state 5 the pause key returns to the race and dismisses the HUD.
				if (input.wasPressed(9)) {
					setState(2);
					hud.dismiss();
				}
				break;
			default:
				break;
		}
		return actions;
	}

	public synchronized void keyPressed(int keyCode) {
		// Keys are ignored during the intro state and before input exists.
		if (state != 1 && input != null) {
			input.keyPressed(keyCode);
			return;
		}
	}

	public synchronized void keyReleased(int keyCode) {
		if (state != 1 && input != null) {
			input.keyReleased(keyCode);
			return;
		}
	}

	public synchronized void pointerDragged(int x, int y) {}

	public synchronized void pointerPressed(int x, int y) {}

	public synchronized void pointerReleased(int x, int y) {}

	public void start() {
		if (thread == null) {
			thread = new Thread(this);
			// Priority 1 is Thread.MIN_PRIORITY.
			thread.setPriority(1);
			thread.start();
		} else {
			Core.trace("START");
		}
		if (input != null) {
			input.releaseAll();
		}
		// The first start makes this canvas current. Later starts resume Core instead.
		if (Display.getDisplay(Core.midlet).getCurrent() == null) {
			Display.getDisplay(Core.midlet).setCurrent(this);
		} else {
			Core.resume();
		}
		paused = false;
	}

	public void stop() {
		paused = true;
		if (input != null) {
			input.releaseAll();
		}
		Core.pause();
		Core.trace("STOP");
		// Being stopped during startup, intro or splash states is recorded in
		// interruptedDuringLoad.
		if (state == 3 || state == 0 || state == 1) {
			interruptedDuringLoad = true;
		}
	}

	public void hideNotify() {
		// pause runs first so a running race opens the pause menu before Core is paused.
		pause();
		stop();
	}

	public void showNotify() {
		start();
	}
}
