/*
 * Two preference kinds: PREFER or AVOID.
 */
package foodie.mock.foodie4mock.models;

public enum PreferenceType {
    PREFER,
    AVOID
}
