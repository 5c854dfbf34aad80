/*
 * Colour dictionary entry that also converts a hex code into an Android colour integer.
 */
package taxi.step.driver.entity;

import android.graphics.Color;

/**
 * Класс цвета кузова
 */
public class CarColor extends NamedEntity
{
	private int rgb;

	public CarColor(int id, String name, String rgb)
	{
		super(id, name);
		// Prepends "#", so rgb must be bare hex such as "FF0000"; parseColor throws
		// IllegalArgumentException for text it cannot parse.
		this.rgb = Color.parseColor("#" + rgb);
	}

	public int getColor()
	{
		return rgb;
	}
}
