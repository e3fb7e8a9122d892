final class TrackDescriptor
{
	private final int index;
	private final int codec;
	private final int length;
	private final int priority;
	private final int format;
	private final int offset;
	private final boolean looped;
	
	TrackDescriptor(int index, int codec, int format, int length, boolean looped, boolean lastTrack, int offset, int priority) 
	{
		this.index = index;
		this.codec = codec;
		this.format = format;

		this.looped = looped;
		this.length = length;
		this.offset = offset;
		this.priority = priority;
	}
	
	public final int getIndex()
	{
		return index;
	}
	
	public final int getCodec()
	{
		return codec;
	}

	public final int getLength()
	{
		return length;
	}
	
	public final boolean isLooped()
	{
		return looped;
	}
	
	public final int getPriority()
	{
		return priority;
	}
	
	public final int getOffset()
	{
		return offset;
	}
	
	public final String getMimeType()
	{
		// Format 1 is MIDI and 2 WAV; any other format gives null.
		switch (format)
		{
		case 1:  return "audio/midi";
		case 2: return "audio/x-wav";
		}
		return null;
	}
}
