package taxi.step.driver.entity;

/**
 * Базовый класс сущности с идентификатором и названием
 */
public abstract class NamedEntity extends Entity
{
	protected String name;

	public NamedEntity(int id, String name)
	{
		super(id);
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	// Название показывается в спиннерах и списках
	@Override
	public String toString()
	{
		return name;
	}
}
