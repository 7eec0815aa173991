/*
 * ProductGroup built from an id; getId returns this class's own id field.
 */
package foodie.mock.foodie4mock.models;

public class ProductFilter extends ProductGroup {
    protected String id;

    public ProductFilter(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
