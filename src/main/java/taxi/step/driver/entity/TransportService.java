/*
 * Transport-service dictionary entry that only passes its ID and name to the parent class.
 */
package taxi.step.driver.entity;

/**
 * Класс транспортной услуги
 */
public class TransportService extends NamedEntity
{
    public TransportService(int idTransportService, String name) {
        super(idTransportService, name);
    }
}
