package app.race;

import engine.CarController;
import engine.GameEngine;
import engine.ResourceCache;
import graphics.LightNode;
import graphics.Matrix;
import graphics.SceneRenderer;
import graphics.Vec3;

/**
 * Draws model 28 around a car, with a yaw that follows the car's direction and a distance that
 * changes with speed.
 */
public class Camera2 {
    // camera that draws model 28 around a car

    private Vec3 direction; // direction vector, normalized and used for the target yaw
    private Matrix matrix; // combined view transform matrix passed to the scene renderer
    private int yaw; // smoothed yaw offset
    private boolean enabled; // if false, render() returns immediately without drawing
    private int upOffset; // distance along the camera's up vector
    private int forwardOffset; // distance along the camera's view direction
    private static final Vec3 lightDirection = new Vec3( 0x1000, 0, 0x1000 ); // direction of the fixed light
    private static final LightNode renderState = new LightNode( lightDirection, 0x1000000, 1400 ); // fixed render state passed to showMesh
    private boolean following; // latched true once the target direction turns negative or following is forced

    public Camera2() {
        direction = new Vec3();
        upOffset = 0x199;
        upOffset -= 0;
        forwardOffset = 0x4CC;
        // On widescreen both offsets grow, which places the model further out.
        if ( GameEngine.isLargeScreen() ) {
            upOffset += 1000;
            forwardOffset += 0x1000;
        }
        matrix = new Matrix();
        ResourceCache.getModel( 28 );
        yaw = 0;
        enabled = true;
    }

    // sets the direction vector used for the target yaw
    public void setOffset( int x, int y, int z ) {
        direction.set( x, y, z );
    }

    public void setEnabled( boolean enabled ) {
        this.enabled = enabled;
    }

    public void setFollowing( boolean following ) {
        this.following = following;
    }

    // orbits the camera around the car using heading as the
    // yaw offset; drives showMesh() with a fixed render state
    public void render( int heading, CarController c, boolean followImmediately, boolean resetFollowing ) {
        // Applied before the enabled check, so it takes effect even while drawing is off.
        if ( resetFollowing ) {
            this.setFollowing( false );
        }
        if ( !enabled ) {
            return;
        }

        // Normalized before the angle is taken so the offset's length does not affect it.
        direction.normalize();

        // angle between heading and the direction vector
        int i = heading - GameEngine.angleDelta( direction.x, -direction.z );

        // latch following once the angle turns negative
        // (or immediately when using followImmediately)
        if ( ( GameEngine.sign( i ) < 0 || followImmediately ) && !c.isInAir() ) {
            this.setFollowing( true );
        }
        if ( !following ) {
            // Without following, the model is drawn only while the car is in the air.
            if ( !c.isInAir() ) {
                return;
            }
        }

        // smooth yaw toward the target direction
        // Each frame moves a third of the clamped gap: a gap of 0x900 clamps to 0x800 and adds
        // 0x2AA.
        yaw += GameEngine.clamp( i - yaw, -0x800, 0x800 ) / 3;
        yaw = GameEngine.clamp( yaw, -0x800, 0x800 );

        // derive camera orientation and translation from car world position and look-at
        Vec3 position = GameEngine.copyVec3( c.getPosition() );
        Vec3 up = GameEngine.borrowVec3();
        Vec3 side = GameEngine.borrowVec3();
        // The four scratch vectors taken here must be handed back through releaseVec3 below.
        Vec3 lookAt = GameEngine.copyVec3( c.lookAt( side, up ) );

        // pitch angle from the look-at direction
        int j = GameEngine.acos( lookAt.y );

        // translate to the camera position, then advance along the scaled up vector
        up.scale( upOffset );
        position.add( up );
        int m = forwardOffset;
        int k;
        if ( ( k = c.scaleForSpeed( 80 ) ) != 100 ) {
            // k = 80 gives forwardOffset * 120 / 100, so 0x4CC (1228) becomes 1473.
            m = forwardOffset * ( 100 + ( 100 - k ) ) / 100;
        }
        lookAt.scale( m );
        position.add( lookAt );

        // build the view transform
        matrix.reset();
        matrix.translate( position.x, position.y, position.z );

        // rotation 0: 0xC00 + pitch, 0, 0
        Matrix.SCRATCH.reset();
        Matrix.SCRATCH.rotate( 0xC00 + j, 0, 0 );

        // rotation 1: 0, 0x800 - heading, 0
        matrix.rotate( 0, 0x800 - heading, 0 );

        // combine both into world transform for drawing
        matrix.multiply( Matrix.SCRATCH);

        // rotation 2: 0, yaw, 0, combine yaw separately
        Matrix.SCRATCH.rotate( 0, yaw, 0 );
        matrix.multiply( Matrix.SCRATCH );

        // release temporary vectors
        GameEngine.releaseVec3( lookAt );
        GameEngine.releaseVec3( side );
        GameEngine.releaseVec3( up );
        GameEngine.releaseVec3( position );

        SceneRenderer.setEnabled( false );

        // save the current render state and replace it with the fixed
        // render state before calling showMesh, then restore it
        LightNode temp = SceneRenderer.getRenderState();
        SceneRenderer.setRenderState( Camera2.renderState );
        SceneRenderer.showMesh( 28, matrix, 0, 0 );
        SceneRenderer.clearFrame();
        SceneRenderer.setRenderState( temp );

        SceneRenderer.setEnabled( false );
    }

}
