/*
 * Builds chain entries by wrapping an inner entry in a node that records either a type or an
 * index, so a chain reads from the outermost node in to its seed. Built chains are collected with
 * register in one static list shared by every caller.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class TypeChains {
	/**
	 * Wrapped by Collections.synchronizedList, so concurrent add calls are serialised, but
	 * iterating the list still needs a lock on the list itself.
	 */
	static final List<ChainEntry> REGISTRY = Collections.synchronizedList(new ArrayList<>());

	/** A node wrapping a chain for a type. */
	static final class TypeNode implements ChainEntry {
		final Class<?> type;
		final ChainEntry inner;

		TypeNode(final Class<?> type , final ChainEntry inner){
			this.type = type;
			this.inner = inner;
		}
	}

	/** A node wrapping a chain at an index. */
	static final class IndexNode implements ChainEntry {
		final int index;
		final ChainEntry inner;

		IndexNode(final int index , final ChainEntry inner){
			this.index = index;
			this.inner = inner;
		}
	}

	private TypeChains(){
	}

	public static ChainEntry ofType(final Class<?> type , final ChainEntry inner){
		return new TypeNode(type, inner);
	}

	public static ChainEntry atIndex(final int index , final ChainEntry inner){
		return new IndexNode(index, inner);
	}

	public static void register(final ChainEntry chain){
		REGISTRY.add(chain);
	}

}
