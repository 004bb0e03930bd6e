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

	public void setAutoThrottle(boolean enabled)
	{
		autoThrottle = enabled;
	}

	public boolean isAutoThrottle()
	{
		return autoThrottle;
	}

	private boolean applySurface()
	{
		// Grip scale is 12-bit fixed point with 4096 as full grip. A scale of 2048 halves score on
		// every call.
		if( car.getGripScale() < 4096)
		{
			score = ( score * car.getGripScale() ) >> 12;

			// With autoThrottle on, score is still scaled but false is returned, so input
			// handling runs as well.
			if (!autoThrottle)
			{
				targetSpeed = score;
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
		else if (autoThrottle && !KeyInput.isDown(10) && track.isFavorRight())
		{				
			accelerate();
		}	
		else if(KeyInput.isDown(10) && track.isFavorRight())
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
			// A true check lifts score to at least two thirds of top speed, e.g. 666 for a top of
			// 1000.
			score = Math.max(score, ( car.getTopSpeed() * 2) / 3);
		}  

		score = tracker.scaleSpeed(score, car.getTopSpeed());		
	}

	// Not accelerating and not braking.
	private void coast() 
	{
		if (GameEngine.getOption(1) != 0) 
		{
			if(score < targetSpeed)
				score = Math.min(score + (  car.getGripLimit() ), targetSpeed);
			else if(score > targetSpeed)
				score = Math.max(score - 36, targetSpeed);            
		}   
		else
		{
			// Roll towards zero.
			if(score > 0)
			{ 
				score -= 12;

				if (score<0)
					score = 0;
			}
			else   
			{
				// Reverse rolls back at 36 per call, forward at only 12.
				score += 36;
				if (score>0)
					score = 0;
			}
		}
	}

	private void accelerate() 
	{                                
		// Coming out of reverse the step is a fixed 36 instead of the grip limit.
		score += score >= 0 ? car.getGripLimit() : 36;
		if (score > car.getTopSpeed())
			score = car.getTopSpeed();

		targetSpeed = score;
	}

	private void brake() 
	{		
		// Slow down while moving forward, otherwise reverse.
		if (score > 0)
		{
			score -= 36;

			if(score < 0)
				score = 0;	
		}
		else
		{
			score -= car.getGripLimit();

			if (score < -car.getLowSpeed())
			{
				score = -car.getLowSpeed();
			}
		}

		targetSpeed = score;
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

		if(route.isFinished())
		{

			updateSpeed(dT, keyboard);

			if( autoThrottle && !KeyInput.isDown(10)) 
			{
				// With a top speed of 1000 the flag is set below 600.
				if(score < (car.getTopSpeed()*3) / 5)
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

		// Clamped to ±400, which keeps the factor in getScore between 2867 and 4096.
		steerAngle = GameEngine.clamp(steerAngle, -512 + 112, 512 - 112);
	}

	public boolean handleEvent(final KeyInput keyboard)
	{
		return 		(route.isFinished() && keyboard.isPressed(1));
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

		// A negative score goes straight to 0 here.
		score -= 36;                                
		if(score < 0)
			score = 0;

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
	public int getScore()
	{                
		if( GameEngine.getOption(4) == 1 && score > 492)
		{
			// The factor is 4096 at steering 0 and 2867 at ±400. Steering 200 gives 3481, turning score
			// 1000 into 849, and the result never drops below 492.
			int r = ( (400 - Math.abs(steerAngle) << 12)/400) * 1229;    
			r = r >> 12;
			r = r + 2867;

			return Math.max( (score * r) >> 12 , 492);
		}
		else
			return score;
	}
}
