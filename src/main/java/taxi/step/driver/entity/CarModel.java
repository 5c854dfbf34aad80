/*
 * Car model dictionary entry that only passes its ID and name to the parent class.
 */
package taxi.step.driver.entity;

/**
 * Класс модели машины
 */
public class CarModel extends NamedEntity
{
	public CarModel(int id, String name)
	{
		super(id, name);
	}
}
