/*
 * Runs the whole game on one canvas: a minimum-priority thread performs a one-time startup
 * (screen, intro, asset loading, splash screens), then loops tick, repaint and frame limiting
 * until the menu asks it to stop. The integer state chooses what each tick updates and what each
 * paint draws: menu, splash and loading screen, or race. A race tick updates drivers and the HUD
 * first, then world physics, collisions and recentring, and last the game mode, whose flags can
 * switch state or the followed driver. The drivers array, driverCount and playerIndex are shared
 * by update and render; tick, race rendering and key callbacks synchronize on this canvas.
 * showNotify and hideNotify tie the thread and pause handling to the platform's visibility
 * callbacks.
 */
package engine;

import app.TextRenderer;
import actor.Obstacle;
import actor.SpriteActor;
import actor.Vehicle;
import app.menu.GameMenu;
import app.race.Scene;
import app.race.KeyInput;
import app.race.Level;
import app.race.RaceMode;
import app.terrain.TerrainGenerator;
import app.terrain.TerrainRenderer;
import com.sellaza.Flatout3D.Flatout3D;
import graphics.LightNode;
import graphics.Matrix;
import graphics.SceneRenderer;
import graphics.Vec3;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
	private GameMenu menu;
	/** background colour pairs, selected by the terrain's palette index */
	public static final int[][] palette = {{-10845259, -15320832}, {-16250880, -16777216}, {-13018492, -4340002}};
	private Thread thread;
	private Matrix matrix;
	private LightNode light;
	/**
	 * The light shines from this point toward the origin, because createLight negates and
	 * normalizes it into lightDir.
	 */
	private static final Vec3 LIGHT_POSITION = new Vec3(-2096, 2048, 0);
	/**
	 * Public and static so other code can read the normalized light direction once createLight has
	 * filled it.
	 */
	public static final Vec3 lightDir = new Vec3();
	private CarController camera;
	private HudRenderer hud;
	/** per splash: image id, display time, image id for large screens */
	private int[][] splashScreens = {{11, -1, 11}, {12, 2000, 12}, {13, 10000, 14}};
	private int splashIndex;
	private int textIndex;
	private Level level;
	/**
	 * Holds the two images that the cache keeps in slots 15 and 16 for the currently loaded
	 * background set.
	 */
	private static Image[] backgroundImages;
	private final TerrainGenerator terrainGenerator;
	private final TerrainRenderer terrain;
	private final actor.Level props;
	private KeyInput input;
	private Car playerVehicle;
	private int aiCount;
	private Car[] aiVehicles;
	private Car[] cars;
	/** drivers[0] is the player, the rest are AI drivers */
	private Car[] drivers;
	/**
	 * Index of the driver that the camera follows and that race rendering treats as the player;
	 * game-mode flag 2 advances it, wrapping at driverCount.
	 */
	private int playerIndex;
	/**
	 * Number of filled leading slots in drivers; every per-driver loop runs from 0 to driverCount
	 * - 1.
	 */
	private int driverCount;
	/** 0 startup, 1 intro, 2 race, 3 splash screens, 4 menu, 5 race paused */
	public int state;
	/**
	 * Set by stop and cleared by start; while set, the intro and splash loops skip input and
	 * countdowns but keep limiting the frame rate.
	 */
	private boolean paused;
	/**
	 * Set by restartLevel so the next camera computation starts fresh, and cleared after one race
	 * frame has rendered.
	 */
	private boolean cameraReset;
	/**
	 * Condition of the main loop in run; menu action 4 clears it, which ends the loop.
	 */
	private boolean running;
	/**
	 * Set when a loaded save could not be written back; initialize then asks the menu to show its
	 * intro once.
	 */
	private boolean saveFailed;
	public boolean errorMode = false;
	private boolean showPosition = false;
	/**
	 * posX and posZ accumulate the player's movement outside recentring shifts, so the debug
	 * position text shows travel that the world shift would otherwise hide.
	 */
	private int posX = 0;
	private int posZ = 0;
	public static boolean markerVisible = false;
	private int lastState = -1;
	private static final int[] BUTTON_AREAS = {0, 0, 79, 50, 0, 50, 79, 100, 160, 0, 240, 50, 160, 50, 240, 100, 79, 0, 160, 50,
			79, 50, 160, 100};
	private long lastTime = 0L;
	/**
	 * Set by stop when the canvas is hidden during startup, loading intro or splash states (0, 1
	 * or 3).
	 */
	public static boolean interruptedDuringLoad = false;
	/**
	 * -1 means no set is loaded yet, which forces the first call to load.
	 */
	private static int loadedBackgroundSet = -1;
	/**
	 * Checkpoint seen on the previous frame; drawCheckpointArrow compares against it to detect a
	 * change.
	 */
	app.race.Car lastCheckpoint = null;
	private static int frameTicks = 0;
	public static int load = 0;

	/**
	 * Only static tables and core objects are set up here; the screen, GUI and assets wait for
	 * initialize on the game thread, and menu stays null until then, which render checks.
	 */
	public GameCanvas(Flatout3D midlet) {
		setFullScreenMode(true);
		ResourceCache.load();
		ParticleEffects.loadTables();
		TerrainRenderer.initBounds();
		ShadowSprite.initTexCoords();
		state = 0;
		cameraReset = false;
		terrainGenerator = new TerrainGenerator();
		terrain = new TerrainRenderer();
		props = new actor.Level();
		paused = false;
		running = true;
		splashIndex = -1;
		textIndex = -1;
	}

	/**
	 * Each loadingStep between stages repaints the loading screen. Order matters: vehicles precede
	 * loadMenu because the menu lists the cars, and HUD, menu and camera precede createGameModes
	 * because RaceMode takes them.
	 */
	private void loadGame() {
		ResourceCache.loadAllImages();
		loadingStep();
		ResourceCache.loadAllModels();
		loadingStep();
		ResourceCache.loadAllTextures();
		loadingStep();
		SceneRenderer.init();
		hud = new HudRenderer();
		GameEngine.logDebug("Hud initialised");
		camera = new CarController(GameEngine.getScreenWidth(), GameEngine.getScreenHeight());
		camera.setPosition(4096, 2048, 4096);
		camera.setNextPosition(0, 0, 0);
		createLight();
		loadingStep();
		loadBackgroundImages(0);
		loadTextures();
		ParticleEffects.init(0);
		createVehicles();
		loadMenu();
		loadingStep();
		createGameModes();
		Level.setup(terrainGenerator, terrain, props);
		Level.loadLevels();
		GameEngine.logDebug("Levels loaded");
		loadingStep();
		loadSceneryAssets();
		loadSaveGame();
		loadingStep();
	}

	/**
	 * Advances the engine tick, then repaints synchronously so the loading bar visibly moves
	 * between stages.
	 */
	private void loadingStep() {
		GameEngine.nextTick();
		refresh();
	}

	private void createLight() {
		matrix = new Matrix();
		lightDir.set(-LIGHT_POSITION.x, -LIGHT_POSITION.y, -LIGHT_POSITION.z);
		lightDir.normalize();
		light = new LightNode(lightDir, 4096, 1280);
		SceneRenderer.setRenderState(light);
		GameEngine.logDebug("Light created");
	}

	/**
	 * Set s loads resources 15 + 2s and 16 + 2s into cache slots 15 and 16; set 1, for example,
	 * loads 17 and 18. A load failure is swallowed, and the set is still recorded, so the same set
	 * is not retried.
	 */
	private static void loadBackgroundImages(int set) {
		if (loadedBackgroundSet != set || backgroundImages == null) {
			if (backgroundImages == null) {
				backgroundImages = new Image[2];
			}
			try {
				int slot = 15;
				ResourceCache.loadImage(slot + set * 2, slot);
				ResourceCache.loadImage(slot + set * 2 + 1, slot + 1);
				backgroundImages[0] = ResourceCache.getImage(15);
				backgroundImages[1] = ResourceCache.getImage(16);
			} catch (Exception e) {}
			loadedBackgroundSet = set;
		}
	}

	private void loadTextures() {
		try {
			ResourceCache.getTexture(0);
			ResourceCache.getTexture(0);
			GameEngine.logDebug("Textures loaded");
		} catch (Exception e) {}
	}

	/**
	 * Builds five cars and four driver slots; until restartLevel runs, only the player, cars[0],
	 * is a driver.
	 */
	private void createVehicles() {
		cars = new Car[5];
		for (int index = 0; index < 5; index++) {
			cars[index] = new Car(index);
		}
		GameEngine.logDebug("Vehicles created");
		aiVehicles = new Car[3];
		drivers = new Car[4];
		playerVehicle = cars[0];
		drivers[0] = playerVehicle;
		driverCount = 1;
	}

	private void loadMenu() {
		// menu already exists here because initGui runs from showIntro before loadGame.
		menu.setItems(cars);
		GameEngine.logDebug("Menu loaded");
	}

	private void loadSceneryAssets() {
		Obstacle.preloadTable();
		GameEngine.logDebug("Tree assets loaded");
		SpriteActor.loadTexture();
		GameEngine.logDebug("Fence assets loaded");
		Vehicle.preloadTable();
		GameEngine.logDebug("Dynamic objects loaded");
		// terrain must be set before app.race.Car.initTemplates.
		app.race.Car.terrain = terrain;
		app.race.Car.initTemplates();
		GameEngine.logDebug("Checkpoint assets loaded");
	}

	private void createGameModes() {
		// A single RaceMode instance is registered under scene ids 0 to 9, so every one of those
		// ids resolves to the same race object.
		RaceMode race = new RaceMode(hud, menu, terrain, camera);
		GameEngine.logDebug("GameModeRace created");
		Scene.register(0, race);
		Scene.register(1, race);
		Scene.register(2, race);
		Scene.register(3, race);
		Scene.register(4, race);
		Scene.register(5, race);
		Scene.register(6, race);
		Scene.register(7, race);
		Scene.register(8, race);
		Scene.register(9, race);
		GameEngine.logDebug("GameModes created");
	}

	private void applySettings() {}

	/** returns true if stored settings were found */
	private boolean loadSettings() {
		// The engine is initialized before loadOptions reads stored options; when none exist,
		// option 2 is set to 0.
		GameEngine.init(5, FlagTable.flags);
		boolean found = GameEngine.loadOptions();
		if (!found) {
			GameEngine.setOption(2, 0);
		}
		applySettings();
		return found;
	}

	/**
	 * A successful load is written straight back; if that save fails, saveFailed is raised for
	 * initialize to report.
	 */
	private void loadSaveGame() {
		boolean loaded = Level.load();
		GameEngine.logDebug("Save game loaded");
		if (loaded && !Level.save()) {
			saveFailed = true;
		}
		GameEngine.logDebug("Save game saved");
	}

	/**
	 * Does nothing when the state is unchanged. Leaving for any state other than 4 resets the menu
	 * animation, entering 4 from elsewhere refreshes the menu, and entering race state 2 resets
	 * the HUD fill.
	 */
	private void setState(int newState) {
		if (newState != this.state) {
			if (newState != 4) {
				menu.resetAnim();
			} else if (this.state != 4) {
				menu.refreshState(true);
			}
			this.state = newState;
			if (this.state == 2) {
				HudRenderer.instance.resetFill();
			}
		}
	}

	public static void clearBackground(Graphics graphics, Vec3 direction, int paletteIndex, boolean flag) {
		// Only the first colour of the palette pair chosen by paletteIndex is handed to the scene
		// renderer.
		SceneRenderer.setBackgroundColor(palette[paletteIndex][0]);
	}

	/** shifts the whole world back once the camera leaves the central terrain area */
	private void recenterWorld() {
		// half is half the terrain's world size, so the allowed camera range is [-half, half - 1].
		// With a scaled size of 1024 that is -512 to 511.
		Vec3 cameraPosition = camera.getPosition();
		int half = terrain.getScaledSize() >> 1;
		int shiftX = GameEngine.wrapDelta(cameraPosition.x, -half, half - 1);
		int shiftZ = GameEngine.wrapDelta(cameraPosition.z, -half, half - 1);
		// Every world object, including the camera, moves by the same shift, so their relative
		// positions stay unchanged.
		if (shiftX != 0 || shiftZ != 0) {
			for (int index = 0; index < driverCount; index++) {
				drivers[index].shiftBy(shiftX, shiftZ);
			}
			ParticleEffects.shift(shiftX, shiftZ);
			Level.gameMode.shiftBy(shiftX, shiftZ);
			props.moveAll(shiftX, shiftZ);
			camera.shift(shiftX, shiftZ);
			ParticleEffects.shiftSparks(shiftX, shiftZ);
		}
	}

	/**
	 * Runs in four passes: wheels of all active cars are reset before any contact checks, then
	 * props and barriers are tested, then car pairs, and finally pending impacts are flushed for
	 * cars still in contact.
	 */
	private void handleCollisions() {
		for (int index = 0; index < driverCount; index++) {
			if (drivers[index].isActive()) {
				drivers[index].resetWheels();
			}
		}
		for (int index = 0; index < driverCount; index++) {
			if (drivers[index].isActive()) {
				drivers[index].checkCollisions(props);
				drivers[index].checkBarrierHits(app.race.Car.getActiveCars());
			}
		}
		for (int index = 0; index < driverCount; index++) {
			if (!drivers[index].isResetPending()) {
				// other starts at index + 1, so each pair is tested once; four drivers give six
				// pairs. A car with a reset pending starts no pairs of its own.
				for (int other = index + 1; other < driverCount; other++) {
					if (drivers[index].isActive() && drivers[other].isActive() && drivers[index].collideWith(drivers[other])) {
						Level.gameMode.collide(drivers[index], drivers[other]);
					}
				}
			}
		}
		for (int index = 0; index < driverCount; index++) {
			if (drivers[index].isContacting()) {
				drivers[index].flushPendingImpact();
			}
		}
	}

	private synchronized void renderRace(Graphics graphics) {
		// The camera's computation returns the frame time used by the rest of this render.
		int frameTime = camera.computeOutput(drivers[playerIndex], terrain, cameraReset);
		// The view point sits two view-direction units behind the camera; distanceSq is its
		// squared horizontal distance to the player's anchor, computed in long because an offset
		// of 50000 already squares past the int range.
		int viewX = camera.getPosition().x - camera.getViewDirection().x * 2;
		int viewZ = camera.getPosition().z - camera.getViewDirection().z * 2;
		int dx = drivers[playerIndex].getCarBody().getAnchor().x - viewX;
		int dz = drivers[playerIndex].getCarBody().getAnchor().z - viewZ;
		long distanceSq = (long) dx * dx + (long) dz * dz;
		// In race and paused states the top and bottom bars are filled black, and clip and frustum
		// are limited to the view band between them.
		if (state == 2 || state == 5) {
			graphics.setColor(0);
			if (GameEngine.hasTopBar) {
				graphics.fillRect(0, 0, GameEngine.getScreenWidth(), GameEngine.topBarHeight);
			}
			if (GameEngine.hasBottomBar) {
				graphics.fillRect(0, GameEngine.getScreenHeight() - GameEngine.bottomBarHeight, GameEngine.getScreenWidth(), GameEngine.bottomBarHeight);
			}
			graphics.setClip(0, GameEngine.viewTop, GameEngine.getScreenWidth(), GameEngine.viewHeight + 1);
			camera.setFrustum(0, GameEngine.viewTop, GameEngine.getScreenWidth(), GameEngine.viewHeight + 1);
		}
		clearBackground(graphics, camera.getViewDirection(), terrain.getLevel(), false);
		SceneRenderer.beginFrame(graphics);
		// Scene errors are dropped, and finally keeps SceneRenderer.renderFrame paired with beginFrame.
		try {
			renderScene(frameTime, viewX, viewZ, distanceSq);
		} catch (Exception e) {} finally {
			SceneRenderer.renderFrame(graphics);
		}
		// The HUD's fuel display is fed from the player vehicle's life count each frame.
		hud.setFuel(playerVehicle.getDriver().getTracker().getLives());
		Level.gameMode.paintScene(frameTime, 0, GameEngine.getGraphics(), -20705);
		cameraReset = false;
	}

	/**
	 * Draws in a fixed order: terrain, the first vehicle pass, the game mode's car update and prop
	 * visibility, then the second vehicle pass, particles, sparks above a smoothed load of 30,
	 * game-mode preparation, props, and finally the checkpoint arrow.
	 */
	public void renderScene(int frameTime, int viewX, int viewZ, long distanceSq) {
		SceneRenderer.setCamera(camera);
		light.setIntensity(1280);
		terrain.render(camera, 0, 0, viewX, viewZ, frameTime, false, props);
		renderVehicles(true, viewX, viewZ, distanceSq);
		Level.gameMode.updateCar(camera, drivers[playerIndex], viewX, viewZ, distanceSq);
		props.checkVisible(camera, viewX, viewZ, distanceSq);
		SceneRenderer.clearFrame();
		renderVehicles(false, viewX, viewZ, distanceSq);
		ParticleEffects.renderAll();
		if (drivers[playerIndex].getCarBody().updateSmoothedLoad() > 30) {
			ParticleEffects.renderSparks();
		}
		Level.gameMode.prepareCar(camera, drivers[playerIndex]);
		props.processObjects();
		SceneRenderer.clearFrame();
		markerVisible = false;
		if (isMarkerNeeded()) {
			GameCanvas.loadBackgroundImages(0);
		}
		drawCheckpointArrow(frameTime);
	}

	private boolean isMarkerNeeded() {
		if (!markerVisible) {}
		return false;
	}

	/**
	 * Always uses drivers[0], the controlled player, even when the camera follows another driver.
	 */
	private void drawCheckpointArrow(int frameTime) {
		Car player = drivers[0];
		Vec3 position = player.getCarBody().getAnchor();
		app.race.Car current = Level.gameMode.getCheckpoint(player);
		if (current != null) {
			app.race.Car next = Level.gameMode.findPreviousCheckpoint(player);
			if (next != null) {
				Vec3 currentPosition = GameEngine.borrowVec3();
				current.fillPosition(currentPosition);
				Vec3 nextPosition = GameEngine.borrowVec3();
				next.fillPosition(nextPosition);
				// 6144 >> 12 scales by 1.5, so the far flag is true when the player is more than
				// 1.5 times the gap between the two checkpoints away from next; a gap of 4000
				// gives a limit of 6000. The last argument is true on a checkpoint change.
				Level.gameMode.drawArrow(frameTime, camera, 0, GameEngine.octaDistance(position, nextPosition) > GameEngine.octaDistance(nextPosition, currentPosition) * 6144 >> 12, lastCheckpoint != current);
				GameEngine.releaseVec3(nextPosition);
				GameEngine.releaseVec3(currentPosition);
			}
		}
		lastCheckpoint = current;
	}

	/** returns the frame time used for this update, 0 while paused */
	private int updateVehicles() {
		int frameTime = 75;
		if (state == 5) {
			frameTime = 0;
		}
		if (frameTime != 0) {
			for (int index = 0; index < driverCount; index++) {
				Car car = drivers[index];
				if (car.isActive()) {
					car.clearTimeout();
					if (!car.isResetPending()) {
						car.getDriver().update(frameTime, input);
					}
					car.checkCrash();
					if (car.onEvent(input) && !Level.gameMode.buildResult(car).finished) {
						Vec3 position = GameEngine.borrowVec3();
						car.placeAt(position, Level.gameMode.trackPosition(car, position));
						car.getDriver().getTracker().consumeBoost();
						camera.setForceFollow(true);
						GameEngine.releaseVec3(position);
					} else if (camera.isForceFollow()) {
						camera.setForceFollow(false);
					}
				}
			}
		}
		hud.update(frameTime, input);
		return frameTime;
	}

	/**
	 * Flag 4 opens the menu, 8 pauses, 0x10 returns to the race, and 2 cycles the followed driver.
	 * When several flags are set, the later check wins, so 4 together with 0x10 ends in state 2.
	 */
	private boolean updateGameMode(int frameTime) {
		int flags = Level.gameMode.processInput(frameTime, input);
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

	/**
	 * The player's anchor is captured before the update and the movement is added to posX and posZ
	 * before recentring, so world shifts never count as travel.
	 */
	private void updateWorld(int frameTime) {
		ParticleEffects.updateAll(frameTime);
		int startX = playerVehicle.getCarBody().getAnchor().x;
		int startZ = playerVehicle.getCarBody().getAnchor().z;
		for (int index = 0; index < driverCount; index++) {
			drivers[index].update(frameTime, terrain, camera);
		}
		handleCollisions();
		props.updateVehicles(frameTime);
		updateBodies();
		posX += playerVehicle.getCarBody().getAnchor().x - startX;
		posZ += playerVehicle.getCarBody().getAnchor().z - startZ;
		recenterWorld();
	}

	private void updateRace() {
		// The HUD and drivers update first, the world's physics next, and the game mode last, so
		// the mode sees this frame's positions.
		int frameTime = updateVehicles();
		updateWorld(frameTime);
		updateGameMode(frameTime);
	}

	private void updateBodies() {
		for (int index = 0; index < driverCount; index++) {
			// Stance is settled before the matrices are rebuilt from it.
			drivers[index].getCarBody().updateStance();
			drivers[index].getCarBody().updateMatrices();
		}
	}

	public void paintMenu() {
		menu.paint(GameEngine.getGraphics());
	}

	private void releaseSplashImages() {
		ResourceCache.releaseImage(11);
		ResourceCache.releaseImage(12);
		ResourceCache.releaseImage(13);
	}

	/** first pass draws the other cars in the scene, second pass the player car and details */
	private void renderVehicles(boolean firstPass, int viewX, int viewZ, long distanceSq) {
		light.setIntensity(2000);
		if (!firstPass) {
			drivers[playerIndex].tryDraw(false, false, false);
		}
		Vec3 position = GameEngine.borrowVec3();
		for (int index = 0; index < driverCount; index++) {
			drivers[index].drawShadow();
			if (index != playerIndex) {
				position.set(drivers[index].getCarBody().getAnchor());
				if (actor.Level.isInRange(camera, viewX, viewZ, 0L, position, false)) {
					if (firstPass) {
						drivers[index].tryDrawNear(false, false, false, viewX, viewZ, distanceSq);
					} else {
						drivers[index].flushPendingDraw(false, false, false);
					}
				}
			}
		}
		GameEngine.releaseVec3(position);
		light.setIntensity(1280);
	}

	/**
	 * Input, text renderer and menu must exist before reloadLanguage and before showIntro's menu
	 * loops use them.
	 */
	private void initGui() {
		GameEngine.initTextFields();
		GameEngine.logDebug("GUI initialised");
		input = new KeyInput(false);
		GameEngine.logDebug("Input created");
		TextRenderer.init();
		menu = new GameMenu();
		menu.loadMenuData();
		menu.layoutList();
		GameEngine.logDebug("Menu background created");
		GameEngine.reloadLanguage();
		GameEngine.logDebug("Text assets loaded");
	}

	/**
	 * Without stored settings: more than one language runs the menu until action 0x100; exactly
	 * one loads the first available id from 0 to 4; none loads language 0. The state is still 0
	 * here, so handleInput routes keys to the menu and render paints it.
	 */
	private void showIntro() {
		initGui();
		if (!loadSettings()) {
			int languageCount = GameEngine.countLanguages();
			if (languageCount > 1) {
				this.menu.exiting = true;
				this.menu.resetPromptState();
				boolean chosen = false;
				while (!chosen) {
					if (!paused) {
						input.commit();
						int actions = handleInput();
						refresh();
						chosen = (actions & 0x100) != 0;
					}
					GameEngine.flushBuffer();
					GameEngine.limitFrame();
				}
				this.menu.selectInfo();
				this.menu.exiting = false;
			} else if (languageCount == 1) {
				for (int language = 0; language < 5; language++) {
					if (GameEngine.isLanguageAvailable(language)) {
						GameEngine.loadLanguage(language);
						break;
					}
				}
			} else {
				GameEngine.loadLanguage(0);
			}
		}
		this.menu.onBack();
		int introTime = 10000;
		boolean finished = false;
		while (!finished) {
			if (!paused) {
				input.commit();
				int actions = handleInput();
				this.menu.startCountdown(introTime);
				refresh();
				finished = (actions & 0x200) != 0;
				// The countdown drops by 75 on each unpaused frame, so after 40 frames it shows
				// 7000; the loop ends on menu action 0x200, not when the time runs out.
				introTime -= 75;
			}
			GameEngine.flushBuffer();
			GameEngine.limitFrame();
		}
		setState(1);
	}

	/**
	 * Starts at splash 1 because splash 0 is shown during loading. Each splash shows text 151
	 * until a key is pressed or its time runs out; 2000 lasts 27 unpaused frames (2000, 1925, …
	 * 50).
	 */
	private void drawSplashScreens() {
		GameEngine.logDebug("drawSplashScreens()");
		int count = splashScreens.length;
		for (int index = 1; index < count; index++) {
			showSplash(index, 151);
			int remaining = splashScreens[index][1];
			while (remaining >= 0) {
				if (!paused) {
					input.commit();
					if (input.hasAnyKey()) {
						GameEngine.logDebug(new StringBuffer().append("drawn splash ").append(index).toString());
						break;
					}
					remaining -= 75;
				}
				GameEngine.limitFrame();
			}
		}
		GameEngine.logDebug("Splash screens drawn");
		releaseSplashImages();
		GameEngine.logDebug("Splash screens released");
	}

	public void sizeChanged(int width, int height) {
		updateSize();
	}

	private void updateSize() {}

	/**
	 * Repaints only when the splash or the text index changes.
	 */
	private void showSplash(int splash, int text) {
		if (splash != splashIndex || text != this.textIndex) {
			splashIndex = splash;
			this.textIndex = text;
			refresh();
		}
	}

	private void drawSplash() {
		if (splashIndex != -1) {
			// Large screens use the third column of the splash table.
			GameEngine.drawImageById(GameEngine.isLargeScreen() ? splashScreens[splashIndex][2] : splashScreens[splashIndex][0]);
		}
		if (textIndex != -1) {
			GameEngine.drawStatusBar(GameEngine.strings[textIndex], -16776961, GameEngine.getScreenHeight() - TextRenderer.getLineHeight() * 2);
		}
	}

	/**
	 * Runs only from state 0. Loading errors are swallowed, so the splash screens and main menu
	 * still follow, in states 3 and then 4.
	 */
	private void initialize() {
		if (state == 0) {
			updateSize();
			GameEngine.setupScreen(getWidth(), getHeight(), this);
			GameEngine.logDebug("gfx initialised");
			GameEngine.initPools();
			GameEngine.loadMathTables();
			GameEngine.logDebug("math assets loaded");
			showIntro();
			showSplash(0, -1);
			System.currentTimeMillis();
			try {
				loadingStep();
				loadGame();
				GameEngine.logDebug("BuggyCanvas.load() finished");
				System.gc();
				loadingStep();
				loadingStep();
			} catch (Exception e) {}
			setState(3);
			drawSplashScreens();
			setState(4);
			menu.ensureSavePrompt();
			GameEngine.logDebug("Main menu setup");
			menu.onVisibilityChanged(true);
			GameEngine.logDebug("Main menu activated");
			if (saveFailed) {
				menu.showIntroOnce();
			}
		}
	}

	/**
	 * Paints nothing until initGui has created the menu. Menu states 0 and 4 draw the menu, 1 the
	 * splash plus loading bar, 2 and 5 the race, and 3 the splash alone.
	 */
	private void render(Graphics graphics) {
		if (menu == null) {
			return;
		}
		GameEngine.setGraphics(graphics);
		switch (state) {
			case 0:
			case 4:
				paintMenu();
				break;
			case 1:
				drawSplash();
				GameEngine.drawLoadingBar();
				break;
			case 2:
			case 5:
				renderRace(GameEngine.getGraphics());
				break;
			case 3:
				drawSplash();
				break;
			default:
				break;
		}
		GameEngine.countFps();
		if (showPosition) {
			GameEngine.setTextColor(-20705);
			// Shifting by 11 divides the accumulated world units by 2048 for display.
			GameEngine.drawShadowText(0, 0, new StringBuffer().append("Pos ").append(posX >> 11).append(",").append(posZ >> 11).toString());
		}
		GameEngine.drawPopup();
		GameEngine.flushBuffer();
	}

	protected void paint(Graphics graphics) {
		// errorMode replaces all normal drawing with message 156 only.
		if (errorMode) {
			// word-wraps the error text and draws it centred on a black screen
			graphics.setColor(0);
			graphics.fillRect(0, 0, getWidth(), getHeight());
			// Words are separated at spaces; when adding the next word would exceed the screen
			// width, the line is drawn up to the previous word. linesAbove starts at 1, so the
			// first line sits one line height plus 2 above the centre and each later line moves
			// down.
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
						wordEnd = GameEngine.strings[156].indexOf(" ", lineEnd + 1);
					}
					if (wordEnd == -1) {
						wordEnd = GameEngine.strings[156].length();
						lastWord = true;
					}
					if (lastWord || TextRenderer.stringWidth(GameEngine.strings[156].substring(lineStart, wordEnd)) > getWidth()) {
						if (lastWord && TextRenderer.stringWidth(GameEngine.strings[156].substring(lineStart, wordEnd)) <= getWidth()) {
							lineEnd = wordEnd;
							done = true;
						}
						TextRenderer.drawStringAligned(GameEngine.strings[156].substring(lineStart, lineEnd), graphics, getWidth() >> 1,
								(getHeight() >> 1) - linesAbove * (TextRenderer.getLineHeight() + 2), 9, 2);
						lineStart = lineEnd + 1;
						linesAbove--;
						if (done) {
							return;
						}
					}
				} while (!lastWord);
				TextRenderer.drawStringAligned(GameEngine.strings[156].substring(lineStart, wordEnd), graphics, getWidth() >> 1,
						(getHeight() >> 1) - linesAbove * (TextRenderer.getLineHeight() + 2), 9, 2);
			} catch (Exception e) {}
		} else {
			render(graphics);
		}
	}

	/**
	 * Input is committed and key repeats updated before the cheats and state handling read it;
	 * only race states 2 and 5 advance the simulation.
	 */
	private void tick() {
		input.commit();
		input.updateRepeats();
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

	/**
	 * initialize runs only when running is still true on entry. After menu action 4 ends the loop,
	 * the midlet starts loading and thread is cleared so start can create a new thread.
	 */
	public void run() {
		if (running) {
			initialize();
		}
		GameEngine.resetLastResetTime();
		running = true;
		while (running) {
			synchronized (this) {
				try {
					tick();
				} catch (Exception e) {}
			}
			refresh();
			GameEngine.limitFrame();
			afterFrame();
		}
		Flatout3D.instance.startLoading();
		thread = null;
	}

	/**
	 * serviceRepaints returns after paint has run, so lastAction counts completed refreshes.
	 */
	public void refresh() {
		repaint();
		serviceRepaints();
		GameEngine.lastAction++;
	}

	private void afterFrame() {}

	/**
	 * Each locked cheat key toggles one debug feature and is unlocked so it fires once; id 1 only
	 * shows its popup and is not unlocked here.
	 */
	private void handleCheats() {
		if (input.isLocked(0)) {
			input.unlock(0);
			GameEngine.showPopup("FPS Counter");
			GameEngine.showFps = !GameEngine.showFps;
		}
		if (input.isLocked(9)) {
			input.unlock(9);
			GameEngine.showPopup("Dbg Checkpoints");
			app.race.Car.toggleDebug();
		}
		if (input.isLocked(3)) {
			input.unlock(3);
			GameEngine.showPopup("All levels");
			Level.stopAll();
		}
		if (input.isLocked(2)) {
			input.unlock(2);
			GameEngine.showPopup("All vehicles");
			Level.resetSaveFlags();
		}
		if (input.isLocked(4)) {
			input.unlock(4);
			GameEngine.showPopup("All gold");
			Level.resetAllRanks();
		}
		if (input.isLocked(6)) {
			input.unlock(6);
			Ship.enabled = !Ship.enabled;
			GameEngine.showPopup(new StringBuffer().append("Unlimited nitro ").append(Ship.enabled ? "on" : "off").toString());
		}
		if (input.isLocked(7)) {
			input.unlock(7);
			RaceMode.forceFinish = !RaceMode.forceFinish;
			GameEngine.showPopup(new StringBuffer().append("Auto Win ").append(RaceMode.forceFinish ? "on" : "off").toString());
		}
		if (input.isLocked(5)) {
			input.unlock(5);
			showPosition = !showPosition;
			GameEngine.showPopup(new StringBuffer().append("Show pos ").append(showPosition ? "on" : "off").toString());
		}
		if (input.isLocked(1)) {
			GameEngine.showPopup("Win race");
		}
		if (input.isLocked(8)) {
			input.unlock(8);
			GameEngine.showPopup("Studio-Internal");
		}
	}

	/**
	 * Reloads the level, lets it enter from the previous level, then has the game mode place the
	 * racers into drivers. The followed driver resets to the player, and posX and posZ restart
	 * from the player's absolute anchor.
	 */
	private void restartLevel(int levelId, boolean keepProgress) {
		camera.resetDrift();
		GameEngine.logDebug(new StringBuffer().append("restartFromLevelID ").append(levelId).toString());
		Level previous = this.level;
		this.level = Level.reloadLevel(levelId);
		this.level.enter(previous, keepProgress);
		GameEngine.logDebug("Level initialized");
		Level.gameMode.spawnRacers(this.menu.getPendingId(), drivers, cars, terrain, camera);
		GameEngine.logDebug("Level drivers assigned");
		this.playerVehicle = drivers[0];
		playerIndex = 0;
		aiCount = 0;
		// Loops elsewhere run from 0 to driverCount - 1, so spawnRacers must fill drivers from
		// slot 1 without gaps. aiVehicles holds at most 3, matching the four-slot drivers array.
		for (int index = 0; index < drivers.length; index++) {
			if (index > 0 && drivers[index] != null) {
				aiCount++;
				aiVehicles[index - 1] = drivers[index];
			}
		}
		driverCount = aiCount + 1;
		cameraReset = true;
		props.resetAll();
		GameEngine.logDebug("Level props resetted");
		Level.gameMode.update();
		GameEngine.logDebug("Level gamemode resetted");
		input.reset();
		posX = this.playerVehicle.getCarBody().getAnchor().x;
		posZ = this.playerVehicle.getCarBody().getAnchor().z;
	}

	/**
	 * Only a running race (state 2) opens the menu; other states are left as they are.
	 */
	public void pause() {
		if (state == 2) {
			menu.showMenu();
			setState(4);
		}
	}

	public void resume() {
		setState(2);
		input.reset();
	}

	/**
	 * Action 2 restarts the selected level, keeping progress, and starts the race; 0x20 resumes; 4
	 * ends the main loop; 0x10 and 0x80 hide and show the menu. Pending actions are cleared after
	 * handling but returned, so the intro loops can test 0x100 and 0x200.
	 */
	private int updateMenu() {
		menu.handleInput(input);
		int actions = menu.getPending();
		if ((actions & 2) != 0) {
			restartLevel(menu.getSelectedIndex(), true);
			setState(2);
		}
		if ((actions & 0x20) != 0) {
			resume();
		}
		if ((actions & 4) != 0) {
			running = false;
		}
		if ((actions & 0x10) != 0) {
			menu.onVisibilityChanged(false);
		}
		if ((actions & 0x80) != 0) {
			menu.onVisibilityChanged(true);
		}
		if ((actions & 0x800) != 0) {
			applySettings();
		}
		menu.clearPending();
		return actions;
	}

	/**
	 * Key 9 opens the pause menu from a running race and returns from paused state 5 to the race;
	 * other states ignore it here.
	 */
	public int handleInput() {
		int actions = 0;
		switch (state) {
			case 0:
			case 4:
				actions = updateMenu();
				break;
			case 2:
				if (input.isPressed(9)) {
					pause();
				}
				break;
			case 5:
				if (input.isPressed(9)) {
					setState(2);
					hud.showDefaultIcons();
				}
				break;
			default:
				break;
		}
		return actions;
	}

	public synchronized void keyPressed(int keyCode) {
		// Keys are dropped in loading state 1 and before initGui has created the input handler.
		if (state != 1 && input != null) {
			input.press(keyCode);
			return;
		}
	}

	public synchronized void keyReleased(int keyCode) {
		if (state != 1 && input != null) {
			input.release(keyCode);
			return;
		}
	}

	public synchronized void pointerDragged(int x, int y) {}

	public synchronized void pointerPressed(int x, int y) {}

	public synchronized void pointerReleased(int x, int y) {}

	/**
	 * A second call while the thread exists only logs; either way the input is reset and the
	 * paused flag is cleared.
	 */
	public void start() {
		if (thread == null) {
			thread = new Thread(this);
			thread.setPriority(Thread.MIN_PRIORITY);
			thread.start();
		} else {
			GameEngine.logDebug("START");
		}
		if (input != null) {
			input.reset();
		}
		paused = false;
	}

	/**
	 * Pauses the loops, drops held keys and stops all music; interruptions during startup or
	 * splash states are remembered in interruptedDuringLoad.
	 */
	public void stop() {
		paused = true;
		if (input != null) {
			input.reset();
		}
		GameEngine.stopAllMusic();
		GameEngine.logDebug("STOP");
		if (state == 3 || state == 0 || state == 1) {
			interruptedDuringLoad = true;
		}
	}

	public void hideNotify() {
		// pause runs first so a running race opens the pause menu before the music stops.
		pause();
		stop();
	}

	public void showNotify() {
		start();
	}
}
