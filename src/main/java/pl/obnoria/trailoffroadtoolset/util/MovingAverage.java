/*
 * Keeps one exponentially smoothed value whose decay depends on the time between update calls,
 * relative to windowMillis.
 */
package pl.obnoria.trailoffroadtoolset.util;

/**
 * Time-weighted exponential moving average
 *
 */
public class MovingAverage {

	private long windowMillis;
	private double average;
	private long lastMillis;
	
	public MovingAverage(long windowMillis) {
		this.windowMillis = windowMillis;
	}
		
	public synchronized void update(double sample ){
	        
		long now = System.currentTimeMillis();
    	        
	    // A lastMillis of zero means no sample yet, so the first sample seeds the average.
	    if(lastMillis == 0){
	    	average = sample;
	    	lastMillis = now;
	    }
	    else{
	    	// With windowMillis 1000 and 1000 ms elapsed, coeff is about 0.368, so the new sample
	    	// weighs 0.632.
	    	double coeff = Math.exp(-1.0 * ((double)(now - lastMillis)/windowMillis));
	    	average = (1-coeff)*sample + average*coeff;
	    	lastMillis = now;
	    }
    }
	
	public double getAverage(){
		return average;
	}
}
