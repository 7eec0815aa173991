package foodie.mock.foodie4mock.models;

/**
 * A group of the home shelf, as HomeShelfListener passes them on.
 */
public class HomeShelfGroup {
}
