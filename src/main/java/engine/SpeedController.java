package engine;

import app.physics.model.Rig;
import app.race.KeyInput;
import app.race.Scene;

public class SpeedController extends Driver 
{     
	private Rig track;

	private boolean autoThrottle = false;

	private int targetSpeed = 0;

	public SpeedController( Car chassis,  Scene scene, CarController controller)
	{
		super(chassis, scene, controller);
	}

	public void setTrack(Rig track)
	{
		this.track = track;
	}

	public void setFlag(boolean flag)
	{
		autoThrottle = flag;
	}

	public boolean isAutoThrottle()
	{
		return autoThrottle;
	}

	private boolean applySurface()
	{
		// Grip scale is 12-bit fixed point with 4096 as full grip. A scale of 2048 halves speed on
		// every call.
		if( car.getGripScale() < 4096)
		{
			speed = ( speed * car.getGripScale() ) >> 12;

			// With autoThrottle on, speed is still scaled but false is returned, so input
			// handling runs as well.
			if (!autoThrottle)
			{
				targetSpeed = speed;
				return true;
			}
		}

		return false;
	}

	private void updateSpeed(final int delta, final KeyInput keyboard)
	{
		if (applySurface())
		{
			// Reduced grip already scaled the speed; no input handling this frame.
			;
		}
		else if (autoThrottle && !KeyInput.isDown(10) && track.isOnWheels())
		{				
			accelerate();
		}	
		else if(KeyInput.isDown(10) && track.isOnWheels())
		{

			brake();
		} 
		else
		{                   	
			coast();	
		}

		if(tracker.tick(keyboard.isPressed(0), 
				KeyInput.isDown(0), delta, track))
		{                              
			// A true check lifts speed to at least two thirds of top speed, e.g. 666 for a top of
			// 1000.
			speed = Math.max(speed, ( car.getTopSpeed() * 2) / 3);
		}  

		speed = tracker.scaleSpeed(speed, car.getTopSpeed());		
	}

	// Not accelerating and not braking.
	private void coast() 
	{
		if (GameEngine.getOption(1) != 0) 
		{
			if(speed < targetSpeed)
				speed = Math.min(speed + (  car.getGripLimit() ), targetSpeed);
			else if(speed > targetSpeed)
				speed = Math.max(speed - 36, targetSpeed);            
		}   
		else
		{
			// Roll towards zero.
			if(speed > 0)
			{ 
				speed -= 12;

				if (speed<0)
					speed = 0;
			}
			else   
			{
				// Reverse rolls back at 36 per call, forward at only 12.
				speed += 36;
				if (speed>0)
					speed = 0;
			}
		}
	}

	private void accelerate() 
	{                                
		// Coming out of reverse the step is a fixed 36 instead of the grip limit.
		speed += speed >= 0 ? car.getGripLimit() : 36;
		if (speed > car.getTopSpeed())
			speed = car.getTopSpeed();

		targetSpeed = speed;
	}

	private void brake() 
	{		
		// Slow down while moving forward, otherwise reverse.
		if (speed > 0)
		{
			speed -= 36;

			if(speed < 0)
				speed = 0;	
		}
		else
		{
			speed -= car.getGripLimit();

			if (speed < -car.getLowSpeed())
			{
				speed = -car.getLowSpeed();
			}
		}

		targetSpeed = speed;
	}

	public void update(final int dT, final KeyInput keyboard)
	{   
		// A zero frame time skips everything, including the flag resets below.
		if (dT == 0)
			return;

		if(track == null)
			return;

		if (GameEngine.getOption(0) == 0)
			this.autoThrottle = false;

		// Both flags are recomputed on every frame that gets this far.
		finishedFlag = false;
		stoppedFlag = false;

		if(route.isRacing())
		{

			updateSpeed(dT, keyboard);

			if( autoThrottle && !KeyInput.isDown(10)) 
			{
				// With a top speed of 1000 the flag is set below 600.
				if(speed < (car.getTopSpeed()*3) / 5)
				{	
					finishedFlag = true;
				}
			}
			else if (KeyInput.isDown(10))
			{
				stoppedFlag = true;
			}    

			steer(keyboard);                   
		}
		else
		{
			decelerate();
		}

		// Clamped to ±400, which keeps the factor in getSpeed between 2867 and 4096.
		steerAngle = GameEngine.clamp(steerAngle, -512 + 112, 512 - 112);
	}

	public boolean handleEvent(final KeyInput keyboard)
	{
		return 		(route.isRacing() && keyboard.isPressed(1));
	}

	// Moderate the angle of the direction until max turn speeds are reached.
	private void steer(final KeyInput keyboard) 
	{
		if(KeyInput.isDown(11))
		{
			steerAngle -= 80; 
		}

		else if (KeyInput.isDown(12))
		{
			steerAngle += 80;
		}

		// Return the steering towards the centre.
		else
		{                        	
			if(steerAngle > 0)  
			{
				steerAngle -= 200;

				if(steerAngle<0)
					steerAngle=0;
			}   
			else if(steerAngle < 0)  
			{
				steerAngle += 200;

				if(steerAngle>0)
					steerAngle=0;
			}
		}
	}

	// Moderate steering and decelerate.
	private void decelerate()
	{
		stoppedFlag = true;

		// A negative speed goes straight to 0 here.
		speed -= 36;                                
		if(speed < 0)
			speed = 0;

		// Straighten angle.
		if(steerAngle > 0)  
		{
			steerAngle -= 200;
			if(steerAngle<0)
				steerAngle=0;
		}   
		else if(steerAngle < 0)  
		{
			steerAngle += 200;

			if(steerAngle>0)
				steerAngle=0;
		}
	}

	// Scales the speed down with the steering amount when axis 4 is set.
	public int getSpeed()
	{                
		if( GameEngine.getOption(4) == 1 && speed > 492)
		{
			// The factor is 4096 at steering 0 and 2867 at ±400. Steering 200 gives 3481, turning speed
			// 1000 into 849, and the result never drops below 492.
			int r = ( (400 - Math.abs(steerAngle) << 12)/400) * 1229;    
			r = r >> 12;
			r = r + 2867;

			return Math.max( (speed * r) >> 12 , 492);
		}
		else
			return speed;
	}
}
