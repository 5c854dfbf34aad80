/*
 * Plain holder for a dispatcher's name, id and a rating that may be null.
 */
package taxi.step.driver.data;

public class DispatcherRating
{
    public String name;
    public int id;
    public Integer rate;
}
