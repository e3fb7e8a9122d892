/**
 * State 0 is stopped, 2 started, 4 suspended until tryResume; state 3 only changes how updateState
 * and getCurrentPriority behave.
 */
abstract class SoundPlayer
{
	private int state;
	private int appliedLevel;
	private int startTime;
	private int duration;
	private int volume;
	protected TrackDescriptor track;
	
	public final void setTrack(TrackDescriptor track)
	{
		// The old stream is released only when a new track is given.
		if (track != null) 
		{
			release();
		}
		this.track = track;
		onTrackChanged();
	}
	
	public final void updateState(boolean stop)
	{
		if (track == null) 
		{
			return;
		}
		int nextState = 0;
		// Only an active, looped track on a non-zero channel becomes suspended; everything else
		// ends stopped.
		if ((track.getChannel() != 0) && (track.isLooped()) && 
		    (this.state != 3) && (this.state != 0)) {
			nextState = 4;
		}
		stop();
		this.state = nextState;
	}
	
	public final void tryResume()
	{
		if (state == 4 && track != null)
		{
			int channel = track.getChannel();
			// Resumes only if the flag matching the channel is set; otherwise the player stays
			// suspended.
			if ((channel == 2 && 
				!AppTHQpuqu.isChannelTwoEnabled()) || (channel == 
				1 && !AppTHQpuqu.isChannelOneEnabled()) || (channel == 0 && !AppTHQpuqu.isChannelZeroEnabled())) 
			{
				return;
			}
			start(0, volume);
		}
	}
	
	public final void setVolume(int value)
	{
		// A volume equal to the applied level is recorded without writing the level again; volume
		// 0 also marks the player stopped.
		if (appliedLevel == value)
		{
			volume = value;
			state = value == 0 ? 0 : 2;
			return;
		}
		// While suspended the level is only remembered.
		if (state == 4) 
		{
			volume = value;
			return;
		}
		state = 2;
		applyLevel(value);
		volume = value;
	}
	
	public final boolean start(int time, int volume)
	{
		this.volume = volume;
		if (openStream() == null) {
			// No open stream, so the current track is set again to reopen it.
			setTrack(track);
		}
		state = 2;
		applyLevel(volume);
		boolean success = attemptStart();
		startTime = AppTHQpuqu.currentTime();
		duration = time;
		return success;
	}
	
	private boolean attemptStart()
	{
		boolean started = false;
		// Exceptions from startPlayback are reported as a failed start.
		try { started = startPlayback(); } catch (Exception ex) { }
		return started;
	}
	
	public final boolean isPlaying()
	{
		if (track == null) {
			return false;
		}
		if ((state == 4) ||
			(state != 0) && (track.isLooped())) {
			return true;
		}
		if (openStream() != null) {
			return isReady();
		}
		return false;
	}
	
	public final void stop()
	{
	  if (state == 0) return;
	  // A suspended player only changes state, with no reset or release.
	  if (state == 4) 
	  {
	    state = 0;
	  } 
	  else 
	  {
	    state = 0;
	    try {
	      appliedLevel = 0;
	      reset();
	      release();
	    } catch (Exception ex) {
	    }
	  }
}
	
	public final int getCurrentPriority()
	{
		if (state == 0) {
			return 0;
		}
		// In state 3 the position drops to 0 once half the duration has passed.
		if ((state == 3) && (AppTHQpuqu.currentTime() > startTime + (duration >> 1))) {
			return 0;
		}
		return track.getPlayPriority();
	}
	
	public final TrackDescriptor getTrack()
	{
		return track;
	}
	
	public final int getVolume()
	{
		return volume;
	}
	
	private void applyLevel(int value)
	{
		appliedLevel = value;
		value *= 100;
		writeLevel(value / 100);
	}
	
	protected abstract void writeLevel(int level);
	
	protected abstract boolean isReady();
	
	protected abstract void reset();
	
	protected abstract Object openStream();
	
	protected abstract boolean startPlayback();

	protected abstract void release();
	
	protected abstract void onTrackChanged();
}
