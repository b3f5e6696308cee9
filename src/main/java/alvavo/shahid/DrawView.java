/*
 * Declares an empty public class with no fields or methods.
 */
package alvavo.shahid;

public class DrawView {
}
