/*
 * Keeps the wrapped object for subclasses in this package.
 */
package menu;

/** Base of the menu wrappers: holds the wrapped object. */
class MenuWrapper<T> {
  final T wrappedObj;

  MenuWrapper(T wrappedObj) {
    this.wrappedObj = wrappedObj;
  }
}
