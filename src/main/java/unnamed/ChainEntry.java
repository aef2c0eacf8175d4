package unnamed;

/** One link of a type chain: a seed, or a node wrapping the next link. */
public interface ChainEntry {

}
