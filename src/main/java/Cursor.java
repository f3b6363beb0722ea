/**
 * Declares an empty class with no fields and no methods.
 */
final class Cursor {
}
