/*
 * A one-method interface that takes two objects and returns nothing.
 */
package unnamed;

public interface PairConsumer {

	void throwUnsupported(Object o , Object o2);

}
