package app.race;

import engine.Car;
import engine.GameCanvas;
import engine.GameEngine;
import app.terrain.TerrainGenerator;
import app.terrain.TerrainRenderer;
import graphics.SceneRenderer;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Holds the level table loaded from LEVELS_FILE and the progress state shared by all levels and
 * saved to the savegame.
 */
public class Level {
    // level definitions and persistent level state

    private static String LEVELS_FILE = "/levels.desc"; // binary level database
    private static String[] landscapeNames; // heightmap resource names
    private static String[] textureNames; // landscape texture names
    private static String[] propNames; // prop placement file names
    private static String[] gameModeNames; // game mode file names
    private static Level[] levels; // all level definitions

    private static int drawDistance;
    private static int fogDistance;

    public byte landscapeId; // index into landscapeNames, -1 = generated heightmap
    public byte terrainType; // generated terrain variant (used when landscapeId == -1)
    public int seed; // heightmap seed
    public int scale; // fog distance factor
    public int lodLimit; // draw distance
    public int heightSeed; // generated height seed (used when landscapeId == -1)
    public byte styleIndex; // terrain style, also selects the background color
    public byte textureIndex; // index into textureNames, -1 = generated texture
    public byte propIndex; // index into propNames, -1 = generated props
    public int propSeed; // props seed (used when propIndex == -1)
    public byte gameModeIndex; // index into gameModeNames, -1 = none
    public byte gameModeType; // game mode type passed to Scene.select
    public byte clampFlag; // clamped to at most 3

    public byte spawnFlag;
    public byte spawnTerrain;
    public short nameId;
    public int[] spawnPoints;
    private byte[] eventSlots; // indices into eventScripts, -1 = empty
    private byte initialState; // initial level state saved for resetAll()
    public byte scriptIndex;
    public byte scriptStep;
    public short countdownSeconds;
    public byte priorityNormal;
    public byte[] teamSlots;
    public byte tier;

    public boolean hasTimer;
    public int fogR; // fog color red (0-255)
    public int fogG; // fog color green (0-255)
    public int fogB; // fog color blue (0-255)
    public boolean hasFog; // true if any fog component is non-zero

    private static byte[][] eventScripts; // [N][0..1]: [0]=event type, [1]=param

    private byte state; // 1 = ready
    private byte minRank; // -1 = none, otherwise best rank achieved
    private byte progress; // 0 = default
    private byte completed; // 1 = completed
    private int timeMark; // -1 = default

    private static int savedFlags = 8; // flag bitmask set by type 0 events, default 8

    private static byte saveVersion;
    private static byte[] saveBuffer;

    private static TerrainGenerator renderer; // terrain heightmap/texture generator
    public static TerrainRenderer scene; // 3D terrain scene renderer
    public static actor.Level propLoader; // prop placement loader
    public static Scene gameMode; // active game mode

    private boolean loaded = false; // true if entered (terrain/props loaded)
    private static boolean restricted = false; // when true, type 2 events are ignored

    private static int penalty = 0; // cached computed penalty from ranked levels

    public boolean isReady() {
        return state == 1;
    }

    public boolean isCompleted() {
        return completed == 1;
    }

    public void markCompleted() {
        completed = 1;
    }

    private void clearCompleted() {
        completed = 0;
    }

    // injects terrain renderer, scene renderer, and prop loader instances
    public static void setup( TerrainGenerator r, TerrainRenderer s, actor.Level p ) {
        renderer = r;
        scene = s;
        propLoader = p;
    }

    // reads a byte-count prefixed array of UTF strings from data stream
    private static String[] readStringArray( DataInputStream d ) {
        try {
            // The count is one unsigned byte, so each table holds 0 to 255 names.
            int c = d.readByte() & 0xFF;
            String[] strings = new String[ c ];
            for ( int i = 0; i < c; i++ ) {
                strings[ i ] = d.readUTF();
            }
            return strings;
        }
        catch ( Exception e ) {}
        // Any read error drops the whole table, not just the names after the failing one.
        return null;
    }

    // loads all level definitions from LEVELS_FILE resource
    public static void loadLevels() {
        InputStream is = GameEngine.openResource( LEVELS_FILE );
        DataInputStream d = new DataInputStream( is );

        // The four name tables come first in the file and must be read in this order.
        landscapeNames = readStringArray( d );
        textureNames = readStringArray( d );
        propNames = readStringArray( d );
        gameModeNames = readStringArray( d );

        try {
            // set up all levels by reading one by one
            int numLevels = d.readInt();
            levels = new Level[ numLevels ];
            for ( int i = 0; i < numLevels; i++ ) {
                levels[ i ] = new Level();
                levels[ i ].readLevel( d );
            }

            // patches for the first level
            levels[ 0 ].terrainType = 0x20;
            // Arithmetic shift: halves the seed and keeps its sign.
            levels[ 0 ].propSeed >>= 1;

            // read the event scripts
            int len = d.readInt();
            eventScripts = new byte[ len ][];
            for ( int i = 0; i < len; i++ ) {
                // Every event script is exactly two bytes, the event type and its parameter.
                byte[] script = eventScripts[ i ] = new byte[ 2 ];
                for ( int j = 0; j < 2; j++ ) {
                    script[ j ] = d.readByte();
                }
            }
        }
        catch ( Exception e ) {}
        finally {
            try {
                d.close();
                is.close();
            }
            catch ( Exception e ) {}
        }
    }

    // default constructor: level starts ready, without rank and time mark
    public Level() {
        // Sizes match the three spawn values and four event slots that readLevel reads.
        spawnPoints = new int[ 3 ];
        eventSlots = new byte[ 4 ];
        state = 1;
        minRank = -1;
        this.clearCompleted();
        timeMark = -1;
        progress = 0;
    }

    // reads level data from data stream
    public void readLevel( DataInputStream d ) {
        try {
            // read terrain parameters
            landscapeId = d.readByte();
            terrainType = d.readByte();
            seed = d.readInt();
            heightSeed = d.readInt();
            styleIndex = d.readByte();
            textureIndex = d.readByte();
            // Unsigned, so scale and lodLimit range from 0 to 65535.
            scale = d.readUnsignedShort();
            lodLimit = d.readUnsignedShort();
            hasTimer = d.readByte() != 0;

            // read fog color (percentage-based, 0 on all components = no fog)
            byte fogR = d.readByte();
            byte fogG = d.readByte();
            byte fogB = d.readByte();
            hasFog = fogR != 0 || fogG != 0 || fogB != 0;
            if (hasFog) {
                // convert percentage to an inverted 0-255 value
                this.fogR = 255 - fogR * 255 / 100;
                this.fogG = 255 - fogG * 255 / 100;
                this.fogB = 255 - fogB * 255 / 100;
            }

            // read prop placement parameters
            propIndex = d.readByte();
            propSeed = d.readInt();

            // read game mode parameters
            gameModeIndex = d.readByte();
            gameModeType = d.readByte();
            // Values above 3 become 3; negative values are kept as read.
            clampFlag = ( byte ) Math.min( d.readByte(), 0x3 );

            // read game mode spawn parameters
            spawnFlag = d.readByte();
            spawnTerrain = d.readByte();
            nameId = d.readShort();

            // read spawn points
            for ( int i = 0; i < 3; i++ ) {
                spawnPoints[ i ] = d.readInt();
            }

            // read event slots
            for ( int i = 0; i < 4; i++ ) {
                eventSlots[ i ] = d.readByte();
            }

            // read level state (1 = consume the ready state, otherwise ready)
            if ( d.readByte() == 0x1 ) {
                // The constructor already set state to 1, so this leaves the level at 0.
                this.consumeReady();
            } else {
                state = 1;
            }
            // resetAll() restores state from this value, not from the constructor default.
            initialState = state;

            scriptIndex = d.readByte();
            scriptStep = d.readByte();
            countdownSeconds = d.readShort();
            priorityNormal = d.readByte();
            teamSlots = new byte[ 4 ];
            for ( int i = 0; i < 4; i++ ) {
                teamSlots[ i ] = d.readByte();
            }
            tier = d.readByte();

            System.currentTimeMillis();
        }
        catch ( Exception e ) {}
    }

    // set up a level, loading landscape, terrain, props and game mode
    public void enter( Level previous, boolean force ) {
        if ( !loaded ) {
            // True when the heightmap must be rebuilt: no previous level, a different landscape
            // id, or both generated with a different seed or height seed. && binds tighter than
            // ||.
            boolean terrainChanged = previous == null || landscapeId != previous.landscapeId
                    || landscapeId == -1 && ( heightSeed != previous.heightSeed || seed != previous.seed );
            // reload props when forced, when the props config differs
            // or when the terrain was replaced
            boolean propsChanged = force || previous == null || propIndex != previous.propIndex
                    || ( propIndex == -1 && propSeed != previous.propSeed );
            // Props sit on the terrain scene, so a rebuilt terrain also forces new props.
            boolean reloadProps = propsChanged || terrainChanged;

            // switch props file
            if ( propLoader != null && reloadProps ) {
                // The old placement is disposed before any terrain work so that step 5 starts from
                // an empty loader.
                propLoader.dispose();
            }

            // reset game mode
            if ( gameMode != null ) {
                gameMode.reset();
            }

            // step 0: prep
            GameEngine.sleep( 100 );

            // step 1: load fault formation from file or generate
            GameEngine.logDebug( "initializing landscape generator" );
            if ( terrainChanged ) {
                if ( landscapeId != -1 ) {
                    // load preset landscape
                    renderer.loadHeightmap( landscapeNames[ landscapeId & 0xff ], seed );
                    GameEngine.logDebug( "landscape loaded" );
                } else {
                    // generate landscape based on level terrain
                    renderer.init( terrainType & 0xff, heightSeed );
                    GameEngine.logDebug( "landscape initialized" );

                    renderer.addRandomHills( terrainType & 0xff, 1.0F, 16.0F );
                    GameEngine.logDebug( "faultformation created" );
                }
            }

            // step 2: load texture from file or generate using fault formation
            if ( previous == null || textureIndex != previous.textureIndex ) {
                if ( textureIndex != -1 ) {
                    // load preset terrain texture
                    renderer.loadTexture( textureNames[ textureIndex & 0xff ] );
                    GameEngine.logDebug( "landscape texture loaded" );
                } else {
                    // generate terrain texture
                    renderer.generateTexture2();
                    GameEngine.logDebug( "landscape texture created" );
                }
        }

            // step 3: generate vegetation map
            renderer.release();
            GameEngine.logDebug( "landscape vegetation created" );

            // step 4: use matrixes generated before to fill and set up the scene object
            scene.init(
                    renderer.getSize(),
                    renderer.getHeightMap(),
                    renderer.getTransitionMap(),
                    renderer.getColorMap(),
                    terrainChanged );
            GameEngine.logDebug( "landscape finalized" );
            scene.setLevel( this.styleIndex & 0xff );
            GameEngine.logDebug( "terrainstyle chosen" );
            // Column 1 of the palette row for this style gives the background color.
            SceneRenderer.setBackgroundColor( GameCanvas.palette[ this.styleIndex & 0xff ][ 1 ] );

            // step 5: load/create prop placement
            if ( reloadProps ) {
                if ( propIndex != -1 ) {
                    // load placement from file
                    propLoader.load( propNames[ this.propIndex & 0xff ], scene );
                    GameEngine.logDebug( "landscape props loaded" );
                } else {
                    // generate new placement based on terrain and seed
                    propLoader.init( scene, this.propSeed );
                    GameEngine.logDebug( "landscape props initialized" );
                }
            }

            // step 6: set up level gamemode
            gameMode = Scene.select( this.gameModeType & 0xff );
            // A gameModeIndex of -1 loads the mode without a file name.
            gameMode.loadResource( this.gameModeIndex == -1 ? null : gameModeNames[ this.gameModeIndex & 0xff ], this );
            GameEngine.logDebug( "gamemode initialized" );

            // Later calls skip all loading until reloadLevel() clears this flag.
            loaded = true;
        }

        // set up draw distance and fog level
        drawDistance = lodLimit;
        // scale 4096 gives 10000 * 4096 >> 12 = 10000; scale 65535 still fits an int before the
        // shift.
        fogDistance = 10000 * scale >> 12;
    }

    // true if the first 24 levels are completed
    public static boolean allCompleted() {
        // Assumes the table holds at least 24 levels.
        for ( int i = 0; i < 24; i++ ) {
            if ( !levels[ i ].isCompleted() ) {
                return false;
            }
        }
        return true;
    }

    // true if exactly 23 of the first 24 levels are completed
    private static boolean allButOneCompleted() {
        int counter = 0;
        for ( int i = 0; i < 24; i++ ) {
            if ( levels[ i ].isCompleted() ) {
                counter++;
            }
        }
        return counter == 23;
    }

    // fetches the event data of the given slot; type 2 events are skipped while restricted
    public byte[] getEvent( int role ) {
        byte[] event = null;
        if ( eventSlots[ role ] != -1 ) {
            event = eventScripts[ eventSlots[ role ] ];
            if ( event[ 0 ] == 2 && restricted ) {
                event = null;
            }
        }
        return event;
    }

    // triggered after a level attempt
    // update event state, fire scripted events and apply unlock logic
    public void updateEvents( boolean failed, boolean skipRankCheck ) {
        // A failed attempt changes no state at all.
        if ( failed ) {
            return;
        }

        byte[] event;

        // mark this level completed
        this.markCompleted();
        if ( allButOneCompleted() ) {
            // all but one level completed: set the special event 31
            eventSlots[ 0 ] = 31;
        }
        else if ( eventSlots[ 0 ] == 31 ) {
            // clear all event slots once event 31 was set
            for ( int i = 0; i < 4; i++ ) {
                eventSlots[ i ] = -1;
            }
        }

        // process events associated with this level
        for ( int i = 0; i < 4; i++ ) {
            if ( eventSlots[ i ] != -1 ) {
                byte[][] eventScripts = Level.eventScripts;

                if ( ( event = this.getEvent( i ) ) != null ) {
                    switch ( event[ 0 ] ) {
                        case 0: {
                            // set a flag bit
                            byte id = event[ 1 ];
                            // Java shifts use the low five bits, so ids 32 and above wrap onto
                            // bits 0 to 31.
                            savedFlags |= 1 << id;
                            this.markCompleted();
                            break;
                        }
                        case 1: {
                            // consume the ready state of another level
                            byte id = event[ 1 ];
                            levels[ id ].consumeReady();
                            break;
                        }
                        case 2:
                            // Runs only for a level without a rank and when the caller does not
                            // skip the check.
                            if ( !skipRankCheck && this.getMinRank() == -1 ) {
                                // stays restricted unless a ready level is found
                                restricted = true;

                                // consume the ready state of the first ready level
                                for ( int j = 0; j < 24; j++ ) {
                                    if ( levels[ j ].isReady() ) {
                                        restricted = false;
                                        levels[ j ].consumeReady();
                                        break;
                                    }
                                }
                            }
                            break;
                    }
                }
            }
        }

    }

    // helper method: search for level index
    public static int indexOf( Level level ) {
        for ( int i = 0; i < levels.length; i++ ) {
            if ( levels[ i ] == level ) {
                return i;
            }
        }
        return -1;
    }

    // flags level as unloaded; changes are applied next enter call
    public static Level reloadLevel( int index ) {
        levels[ index ].loaded = false;
        return levels[ index ];
    }

    // store the lowest rank achieved
    public void setMinRank( int rank ) {
        // Lower ranks are better; -1 is ignored unless no rank is stored yet, in which case it
        // stores -1.
        if ( minRank == -1 || rank != -1 && rank < minRank ) {
            // no previous rank logged, or the new rank is better
            minRank = ( byte ) rank;
        }
    }

    // fills dest with the ids of type 0 events and returns the description text
    public String buildDescription( int[] dest ) {
        if ( allCompleted() ) {
            return null;
        }
        if ( eventSlots[ 0 ] != 31 && eventSlots[ 0 ] != -1 ) {
            String str = "";
            int index = 0, count = 0;
            for ( int i = 0; i < 4; i++ ) {
                byte[] script;
                if ( ( script = this.getEvent( i ) ) != null ) {
                    switch ( script[ 0 ] ) {
                        case 0: {
                            byte it = script[ 1 ];
                            str = str + "\n" + GameEngine.strings[ Car.lookupClassId( it ) ];
                            dest[ count++ ] = it;
                            break;
                        }
                        case 1:
                            // Type 1 and type 2 events are only counted; the count goes into
                            // string 140.
                            index++;
                            break;
                        case 2:
                            index++;
                            break;
                    }
                }
            }
            if ( index > 0 ) {
                str = str + "\n" + GameEngine.formatString1( 140, "" + index );
            }
            return GameEngine.formatString1( 74, str );
        }
        return null;
    }

    // writes all persistent level state (flags, ranks, times, progress) into buf
    private static final void saveState( byte[] buf ) {
        GameEngine.logDebug( "Saving game... (Savegame Version 2)" );

        // Layout: 1 version byte, 4 flag bytes, then 8 bytes per level (state, completed, minRank,
        // 4-byte timeMark, progress). loadState must read the same order.
        int i = 0;
        buf[ i++ ] = 2; // current save version
        i = GameEngine.writeInt( buf, i, savedFlags );
        for ( int j = 0; j < levels.length; j++ ) {
            buf[ i++ ] = levels[ j ].state;
            buf[ i++ ] = levels[ j ].completed;
            buf[ i++ ] = levels[ j ].minRank;
            i = GameEngine.writeInt( buf, i, levels[ j ].timeMark );
            buf[ i++ ] = levels[ j ].progress;
        }
    }

    // restores the level state from a saved buffer; returns false on version mismatch
    private static final boolean loadState( byte[] buf ) {
        int i = 0;
        // The version is checked before any other field is read, so a mismatch changes nothing.
        saveVersion = buf[ i++ ];
        if ( saveVersion != 2 ) {
            GameEngine.logDebug( "Savegame version is " + saveVersion + ", expected " + 2 + ". Not loading." );
            return false;
        }
        savedFlags = GameEngine.readInt( buf, i );
        i += 4;
        for ( int j = 0; j < levels.length; j++ ) {
            levels[ j ].state = buf[ i++ ];
            levels[ j ].completed = buf[ i++ ];
            levels[ j ].minRank = buf[ i++ ];
            levels[ j ].timeMark = GameEngine.readInt( buf, i );
            i += 4;
            levels[ j ].progress = buf[ i++ ];
        }
        return true;
    }

    // performs a factory reset on the save data
    public static final void resetAll() {
        // 8 matches the default savedFlags value.
        savedFlags = 8;
        for ( int i = 0; i < levels.length; i++ ) {
            levels[ i ].state = levels[ i ].initialState;
            levels[ i ].completed = 0;
            levels[ i ].timeMark = -1;
            levels[ i ].minRank = -1;
            levels[ i ].progress = 0;
        }
        clearAllCompleted();
        computePenalty();
        // executes the reset on the savegame
        save();
    }

    // clears the completed state of all levels
    private static final void clearAllCompleted() {
        for ( int i = 0; i < levels.length; i++ ) {
            levels[ i ].clearCompleted();
        }
    }

    // writes the serialized state to the save file
    public static boolean save() {
        if ( levels == null ) {
            // Nothing to save before loadLevels(); counts as success.
            return true;
        }
        if ( saveBuffer == null ) {
            // 8 bytes per level plus 5 header bytes; 24 levels give 197 bytes.
            saveBuffer = new byte[ levels.length * 8 + 5 ];
        }
        saveState( saveBuffer );
        // Only a saveRecord result of 1 counts as failure.
        return GameEngine.saveRecord( saveBuffer, "Buggy3D.sav" ) != 1;
    }

    // reads the save file; resets the state if reading or the version check fails
    public static boolean load() {
        if ( levels == null ) {
            return false;
        }
        if ( saveBuffer == null ) {
            saveBuffer = new byte[ levels.length * 8 + 5 ];
        }
        int ret = GameEngine.readRecordInto( saveBuffer, "Buggy3D.sav" );
        // Only result 0 restores saved progress; any other result resets all state and saves it.
        if ( ret == 0 ) {
            if ( !loadState( saveBuffer ) ) {
                resetAll();
            }
        } else {
            resetAll();
        }
        computePenalty();
        // True only when readRecordInto reported 2.
        return ret == 2;
    }

    // sets all flag bits
    public static final void resetSaveFlags() { savedFlags = -1; }

    // returns the minimum rank achieved
    public byte getMinRank() { return minRank; }

    // retrieves the current draw distance
    public static int getDrawDistance() { return drawDistance; }

    // retrieves the current fog distance
    public static int getFogDistance() { return fogDistance; }

    // returns the current stored timemark
    public final int getTimeMark() { return timeMark; }

    // stores a current timemark
    public final void setTimeMark( int mark ) { timeMark = mark; }

    // consumes the ready state of all levels
    public static final void stopAll() {
        for ( int j = 0; j < levels.length; j++ ) {
            levels[j ].consumeReady();
        }
    }

    // transitions a level out of the ready state
    public boolean consumeReady() {
        if ( state == 1 ) {
            state = 0;
            return true;
        }
        return false;
    }

    // consumes all ready states and sets the rank of every level to 0
    public static final void resetAllRanks() {
        stopAll();
        for ( int k = 0; k < levels.length; k++ ) {
            levels[ k ].minRank = 0;
        }
    }

    // sums the penalty over all ranked levels; returns it if it exceeds
    // the base penalty, otherwise 0
    public static final int computePenalty() {
        penalty = 0;
        for ( int i = 0; i < levels.length; i++ ) {
            if ( levels[ i ].minRank != -1 ) {
                Level level = levels[ i ];

                // read parameters for this level
                int timeDiff = Math.abs( level.timeMark - level.spawnPoints[ 2 ] );
                switch ( level.gameModeType ) {
                    case 0:
                    case 6:
                        // Rank 0 adds 30, rank 2 adds 10.
                        penalty += ( 3 - level.minRank ) * 10;
                        break;
                    case 1:
                    case 2:
                    case 5:
                    case 7:
                    case 9:
                        penalty += timeDiff / 10;
                        break;
                    case 8:
                        penalty += timeDiff;
                }
            }
        }
        // The stored penalty never drops below the base penalty.
        if ( penalty < GameEngine.getPendingCount() ) {
            penalty = GameEngine.getPendingCount();
        }
        // Returns 0 unless the penalty is strictly above the base.
        if ( penalty > GameEngine.getPendingCount() ) {
            return penalty;
        }
        return 0;
    }

    // whether the given flag bit is set
    public static boolean isFlagSet( int index ) {
        // Like event ids, the index is taken modulo 32 by the shift.
        return ( savedFlags & 1 << index ) != 0;
    }


    // retrieves the stored progress index
    public byte getProgress() {
        return progress;
    }

    // sets the stored progress index
    public void setProgress( byte progress ) {
        this.progress = progress;
    }

}
