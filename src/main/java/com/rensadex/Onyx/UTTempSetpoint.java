package com.rensadex.Onyx;

/** 
 * Class representing the set points of the thermostat and the threshold values
 * for them.
 */

public class UTTempSetpoint 
{
	/**
	 * The currently set heat temperature set point
	 */
	public int heatSetpoint;
	
	/**
	 * The currently set cool temperature set point
	 */
	public int coolSetpoint;
	
	/**
	 * The range of the difference between the heatSetpoint and the coolSetpoint
	 */
	public int deadband;
	
	/**
	 * The minimum allowed heat temperature
	 */
	public int heatSetpointMin;
	
	/**
	 * The maximum heat temperature allowed
	 */
	public int heatSetpointMax;
	
	/**
	 * The minimum allowed cool temeprature
	 */
	public int coolSetpointMin;
	
	/**
	 * The maximum allowed cool temerature
	 */
	public int coolSetpointMax;
	
	public void initDefaults()
	{
		deadband = 2;
		heatSetpointMin = 50;
		heatSetpointMax = 88;
		coolSetpointMin = 52;
		coolSetpointMax = 90;
	}

	public UTTempSetpoint initWithHeatAndCoolSetpoints(int packedHeatAndCoolSetpoints)
	{
		initDefaults();
    	heatSetpoint = ((packedHeatAndCoolSetpoints >> 8) & 0xff);
    	coolSetpoint = (packedHeatAndCoolSetpoints & 0xff);
		return this;
	}
	
	public UTTempSetpoint initWithHeatAndCoolSetpoints(int heatSetpoint, int coolSetpoint)
	{
		initDefaults();
		this.heatSetpoint = heatSetpoint;
		this.coolSetpoint = coolSetpoint;
		return this;
	}
	
	public int heatAndCoolSetpoints()
	{
		return ((heatSetpoint << 8) | coolSetpoint);
	}
	
	/**
	 * Set a new heat set point, making sure that it adheres to all
	 * set ranges and also the deadband range.
	 * 
	 * @param newHeatSetpoint 			The new heat set point
	 */
	public void setHeatSetpoint(int newHeatSetpoint)
	{
		newHeatSetpoint = Math.min(heatSetpointMax, Math.max(heatSetpointMin, newHeatSetpoint));
		heatSetpoint = newHeatSetpoint;
		if(heatSetpoint > coolSetpoint - deadband) {
			if((heatSetpoint + deadband) > coolSetpointMax) {
				heatSetpoint = coolSetpointMax - deadband;
				coolSetpoint = coolSetpointMax;
			}
			else {
				heatSetpoint = newHeatSetpoint;
				coolSetpoint = newHeatSetpoint + deadband;
			}
		}
	}
	
	/**
	 * Set a new cool set point, making sure that it adheres to
	 * all set ranges and also the deadband range.
	 * 
	 * @param newCoolSetpoint			The new cool set point
	 */
	public void setCoolSetpoint(int newCoolSetpoint)
	{
		newCoolSetpoint = Math.min(coolSetpointMax, Math.max(coolSetpointMin, newCoolSetpoint));
		coolSetpoint = newCoolSetpoint;
		if(coolSetpoint < heatSetpoint + deadband) {
			if((coolSetpoint - deadband) < heatSetpointMin) {
				coolSetpoint = heatSetpointMin + deadband;
				heatSetpoint = heatSetpointMin;
			}
			else {
				coolSetpoint = newCoolSetpoint;
				heatSetpoint = newCoolSetpoint - deadband;
			}
		}
	}
	
	/**
	 * Set the max possible head set point
	 * 
	 * @param heatSetpointMax       The new max heat set point
	 */
	public void setHeatSetpointMax(int heatSetpointMax)
	{
		this.heatSetpointMax = heatSetpointMax;
	}

	/**
	 * Set the min possible heat set point
	 * @param heatSetpointMin       The new min heat set point
	 */
	public void setHeatSetpointMin(int heatSetpointMin)
	{
		this.heatSetpointMin = heatSetpointMin;
	}

	/**
	 * Set the max possible cool set point
	 * @param coolSetpointMax       The new max cool set point
	 */
	public void setCoolSetpointMax(int coolSetpointMax)
	{
		this.coolSetpointMax = coolSetpointMax;
	}

	/**
	 * Set the min possible cool set point
	 * @param coolSetpointMin       The new min cool set point
	 */
	public void setCoolSetpointMin(int coolSetpointMin)
	{
		this.coolSetpointMin = coolSetpointMin;
	}
	
	/**
	 * Set a new deadband value
	 * 
	 * @param newDeadband       The new deadband value
	 */
	public void setDeadband(int newDeadband)
	{
		deadband = newDeadband;
	}

	/**
	 * Convert Fahrenheit to Celcius, rounded floor to one decimal place
	 * @param degreesFahrenheit The degrees in Fahrenheit
	 * @return The converted value in Celcius
	 */
	public static float fahrenheitToCelcius(float degreesFahrenheit)
	{
		float unRounded = 5.0f * (degreesFahrenheit - 32.0f) / 9.0f;
		return (float)Math.floor(unRounded * 10) / 10;
	}
}
