/*
 * Data holder pairing a numeric id with a tag name.
 */
package foodie.mock.foodie4mock.models;

public class Tag {
    public int id;
    public String name;

    public Tag() {}
}
