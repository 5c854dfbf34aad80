/*
 * Body-type dictionary entry that only passes its ID and name to the parent class.
 */
package taxi.step.driver.entity;

/**
 * Класс типа кузова
 */
public class CarBodyType extends NamedEntity
{
	public CarBodyType(int id, String name)
	{
		super(id, name);
	}
}
