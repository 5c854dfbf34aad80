/*
 * Named report with a URL, a boxed isFine flag that can be null, and a comment, all fixed at
 * construction and exposed read-only.
 */
package taxi.step.driver.entity;

/**
 * Класс отчета
 */
public class Report extends NamedEntity
{

    private String url;
    private Boolean isFine;
    private String comment;

    public Report(int id, String name, String url, Boolean isFine, String comment) {
        super(id, name);

        this.url = url;
        this.isFine = isFine;
        this.comment = comment;
    }

    public String getUrl() {
        return url;
    }

    public Boolean isFine() {
        return isFine;
    }

    public String getComment() {
        return comment;
    }

}
