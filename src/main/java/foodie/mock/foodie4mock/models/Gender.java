/*
 * Enumeration with exactly two gender values, MALE and FEMALE.
 */
package foodie.mock.foodie4mock.models;

public enum Gender {
    MALE,
    FEMALE;
}
