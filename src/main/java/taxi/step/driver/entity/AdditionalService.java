/*
 * Holds one additional service with an enabled flag that can change and a fixed flag marking
 * whether it belongs to the driver.
 */
package taxi.step.driver.entity;

/**
 * Класс доп. услуг
 */
public class AdditionalService extends NamedEntity
{
	private boolean enabled;
	private boolean belongsToDriver;

	public AdditionalService(int id, String name, boolean enabled, boolean belongsToDriver)
	{
		super(id, name);
		this.enabled = enabled;
		this.belongsToDriver = belongsToDriver;
	}

	public boolean belongsToDriver()
	{
		return belongsToDriver;
	}

	public boolean enabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}
}
