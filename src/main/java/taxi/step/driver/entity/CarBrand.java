/*
 * Car brand dictionary entry that only passes its ID and name to the parent class.
 */
package taxi.step.driver.entity;

/**
 * Класс марки машины
 */
public class CarBrand extends NamedEntity
{

	public CarBrand(int id, String name)
	{
		super(id, name);
	}

}
