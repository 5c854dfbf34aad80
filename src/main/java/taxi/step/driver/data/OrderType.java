package taxi.step.driver.data;

/**
 * Declaration order fixes ordinal(), so inserting a constant shifts the ordinals after it.
 */
public enum OrderType {
    CURRENT,                // Текущие заказы.
    PRELIMINARY,            // Доступные предварительные заказы.
    MY_PRELIMINARY,            // Принятые предварительные заказы.
    DRIVER_RPELIMINARY        // Предварительные заказы создаваемые водителем.
}
