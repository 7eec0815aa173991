/*
 * Three reaction states: no action, liked, or disliked.
 */
package foodie.mock.foodie4mock.models;

public enum ActionState {
    NONE,
    LIKED,
    DISLIKED
}
