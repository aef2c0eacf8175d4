package unnamed;

public final class Failures {

	private Failures(){
	}

	/** The failure for an operation that the given value does not support. */
	public static UnsupportedOperationException forValue(final Object o){
		return new UnsupportedOperationException("Unsupported value: " + o);
	}

}
