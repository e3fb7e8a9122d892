/**
 * Holds the fixed, read-only settings of one sound track: channel, priority, loop flag, data
 * location and format. SoundPlayer reads the channel and loop flag to decide whether to suspend or
 * resume, and reads the priority for getCurrentPriority.
 */
final class TrackDescriptor
{
	private final int index;
	private final int channel;
	private final int priority;
	private final int dataOffset;
	private final int format;
	private final int dataIndex;
	private final boolean looped;
	
	/**
	 * lastTrack is accepted here but not stored.
	 */
	TrackDescriptor(int index, int channel, int format, int priority, boolean looped, boolean lastTrack, int dataIndex, int dataOffset) 
	{
		this.index = index;
		this.channel = channel;
		this.format = format;

		this.looped = looped;
		this.priority = priority;
		this.dataIndex = dataIndex;
		this.dataOffset = dataOffset;
	}
	
	public final int getIndex()
	{
		return index;
	}
	
	public final int getChannel()
	{
		return channel;
	}

	public final int getPlayPriority()
	{
		return priority;
	}
	
	public final boolean isLooped()
	{
		return looped;
	}
	
	public final int getDataOffset()
	{
		return dataOffset;
	}
	
	public final int getDataIndex()
	{
		return dataIndex;
	}
	
	public final String getMimeType()
	{
		// Format 1 maps to MIDI and 2 to WAV; any other format returns null.
		switch (format)
		{
		case 1:  return "audio/midi";
		case 2: return "audio/x-wav";
		}
		return null;
	}
}
