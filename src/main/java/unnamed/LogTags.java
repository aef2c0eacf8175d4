package unnamed;

public final class LogTags {
	/** Android's limit on a log tag's length. */
	private static final int MAX_TAG_LENGTH = 23;

	private LogTags(){
	}

	public static String tagFor(final String name){
		return name.length() <= MAX_TAG_LENGTH ? name : name.substring(0, MAX_TAG_LENGTH);
	}

}
