package taxi.step.driver.entity;

/**
 * Базовый класс сущности с идентификатором
 */
public abstract class Entity
{
	protected int id;

	public Entity(int id)
	{
		this.id = id;
	}

	public int getId()
	{
		return id;
	}

	// Сущности одного класса с одинаковым id считаются одной и той же
	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		return id == ((Entity) o).id;
	}

	@Override
	public int hashCode()
	{
		return id;
	}
}
