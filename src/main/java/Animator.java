/**
 * Reads frames from GameWorld.groupData, which holds parallel columns 64 entries apart: duration
 * at 0, values A to D at 64, 128, 192 and 256, the next link at 320 and the previous link at 384.
 * baseIndex plus any frame index must stay below 64. Links are relative to baseIndex, and -1 means
 * none.
 */
public final class Animator {
  
  public static int scale = 1;
  
  public boolean ready;
  public int baseIndex;
  public int frameCount;
  public Screen listener;
  private int currentIndex;
  public int valueA;
  public int valueB;
  public int valueC;
  public int valueD;
  
  /**
	 * Seeks to a specific frame, interpolating between the previous, current,
	 * next and following frames.
	 */
	public void updateFrame(int frameIndex, int time) {
    short[] groupData = GameWorld.groupData;
		/** Don't calculate the frame if it's already been calculated */
		if (currentIndex == frameIndex && ready) {
			return;
		}
		// ready stays false for the whole interpolation branch, so repeat calls with the same
		// index keep recomputing as time advances. Only a frame whose time has run out is cached.
		ready = false;
		/** Remember the requested frame */
		currentIndex = frameIndex;
		frameIndex += baseIndex;
		/** Frame time elapsed - take the next frame's values without interpolating */
		if (time >= groupData[0 + frameIndex]) {
			if (groupData[320 + frameIndex] != -1) {
				frameIndex = baseIndex + groupData[320 + frameIndex];
				valueA = groupData[64 + frameIndex];
				valueB = groupData[128 + frameIndex];
				valueC = groupData[192 + frameIndex];
				valueD = groupData[256 + frameIndex];
			}
			/** Call the onChanged() callback (if defined) */
			if (null != listener) {
				listener.onChanged();
			}
			ready = true;
		}
		/** Interpolate between previous/current/next frames */
		else {
			int frameIndexM1;
			int frameIndexP1;
			int frameIndexP2;
			int weight;
			// A missing neighbour reuses the nearest existing frame, so the spline flattens at
			// both ends.
			if (groupData[384 + frameIndex] != -1) {
				frameIndexM1 = baseIndex + groupData[384 + frameIndex];
			}
			else {
				frameIndexM1 = frameIndex;
			}
			if (groupData[320 + frameIndex] == -1) {
				frameIndexP1 = frameIndex;
				frameIndexP2 = frameIndex;
			}
			else {
				frameIndexP1 = baseIndex + groupData[320 + frameIndex];
				if (groupData[320 + frameIndexP1] != -1) {
					frameIndexP2 = baseIndex + groupData[320 + frameIndexP1];
				}
				else {
					frameIndexP2 = frameIndexP1;
				}
			}
			if (groupData[320 + frameIndex] != -1) {
				// weight is time over duration in 16.16 fixed point. For example, time 50 of a 200
				// duration gives 16384 (0.25).
				weight = (int)((((long)time) << 32) / (groupData[0 + frameIndex] << 16));
			}
			else {
				// With no next frame the weight stays 0, so the output holds the current frame's
				// values.
				weight = 0;
			}
			/** Retrieve the previous frame values */
			
			short frameM1a = groupData[64 + frameIndexM1];
			short frameM1b = groupData[128 + frameIndexM1];
			short frameM1c = groupData[192 + frameIndexM1];
			short frameM1d = ((short)groupData[256 + frameIndexM1]);
			/** Retrieve the current frame values */
			
			short frameCa = groupData[64 + frameIndex];
			short frameCb = groupData[128 + frameIndex];
			short frameCc = groupData[192 + frameIndex];
			short frameCd = ((short)groupData[256 + frameIndex]);
			/** Retrieve the next frame values */
			
			short frameNa = groupData[64 + frameIndexP1];
			short frameNb = groupData[128 + frameIndexP1];
			short frameNc = groupData[192 + frameIndexP1];
			short frameNd = ((short)groupData[256 + frameIndexP1]);
			/** Retrieve the values of the frame after next */
			
			short frameN2a = groupData[64 + frameIndexP2];
			short frameN2b = groupData[128 + frameIndexP2];
			short frameN2c = groupData[192 + frameIndexP2];
			short frameN2d = ((short)groupData[256 + frameIndexP2]);
			valueA = interpolate(weight, frameM1a, frameCa, frameNa, frameN2a);
			valueB = interpolate(weight, frameM1b, frameCb, frameNb, frameN2b);
			valueC = interpolate(weight, frameM1c, frameCc, frameNc, frameN2c);
			// Only D wraps around at 256; A to C are interpolated directly.
			valueD = interpolateWrapped(weight, frameM1d, frameCd, frameNd, frameN2d);
		}
	}
	
	/**
	 * Seeks to a specific frame (without interpolating)
	 */
  public void seekFrame(int frameIndex) {
    short[] groupData = GameWorld.groupData;
		/** Don't calculate the frame if it's already been calculated */
		if (currentIndex == frameIndex && ready) {
			return;
		}
		/** Remember the requested frame */
		currentIndex = frameIndex;
		frameIndex += baseIndex;
		/** Get next frame pointer if valid */
		if (groupData[320 + frameIndex] != -1) {
			frameIndex = baseIndex + groupData[320 + frameIndex];
		}
		// On the last frame the requested frame's own values are used, unlike updateFrame.
		valueA = groupData[64 + frameIndex];
		valueB = groupData[128 + frameIndex];
		valueC = groupData[192 + frameIndex];
		valueD = groupData[256 + frameIndex];
		/** Call the onChanged() callback */
		listener.onChanged();
		ready = true;
	}
  
	/**
	 * Converts the first two values of each frame to fixed point and links
	 * each frame to its next and previous frame.
	 */
	public void reset() {
		/** Get range */
    int i;
		int end = frameCount;
    short[] groupData = GameWorld.groupData;
		ready = false;
		for (i = 0; i < end; i++) {
			int frameIndex = baseIndex + i;
			// Call reset once per frame set, because each call rescales A and B again. Raw A and B
			// must lie within -512..511 to fit a short. For example, 3 becomes 32 + 192 = 224: six
			// fractional bits, with 32 as the half step.
			groupData[64 + frameIndex] = ((short)(32 + (groupData[64 + frameIndex] << 6)));
			groupData[128 + frameIndex] = ((short)(32 + (groupData[128 + frameIndex] << 6)));
			/** Set link to next (and previous) frame */
			if (i < end - 1) {
				// Links are stored without baseIndex, which updateFrame adds back.
				groupData[320 + frameIndex] = ((short)(i + 1));
			}
			else {
				groupData[320 + frameIndex] = ((short)-1);
			}
			if (i > 0) {
				groupData[384 + frameIndex] = ((short)(i - 1));
			}
			else {
				groupData[384 + frameIndex] = ((short)-1);
			}
		}
	}
  
	/**
	 * Applies the animator value (a render state) to the current render context
	 */
	public void apply() {
		Renderer.renderView(valueA, valueB, valueC, valueD);
		GameCanvas.flush();
	}
  
	/**
	 * 	Interpolates between the current and the next sample using the
	 * 	Catmull-Rom spline equation on a 4-value sample.
	 * 
	 * 	@param weight
	 * 				A 16-bit fixed-point value in the range of 0 to 1 - fractional
	 * 				offset from the current sample (0) to the next sample (1).
	 * 	@param previous
	 * 				The sample before the current one.
	 * 	@param current
	 * 				The current sample.
	 * 	@param next
	 * 				The next sample.
	 * 	@param afterNext
	 * 				The sample after the next one.
	 * 
	 * 	@return 		The interpolated value
	 */
	private int interpolate(int weight, int previous, int current, int next, int afterNext) {
		// All products are computed in long, and the square and cube stay in 16.16. Weight 0
		// returns current and weight 65536 returns next, because the coefficients then sum to
		// exactly those samples.
		int aSquared = ((int)(((((long)weight)) * ((((long)weight))) >> 16)));
	  int aCubed = ((int)(((((long)weight)) * ((((long)aSquared))) >> 16)));
		// Samples become 16.16 values, so inputs must fit in a signed 16-bit range.
		previous <<= 16;
		current <<= 16;
		next <<= 16;
		afterNext <<= 16;
		// Each bracket is a coefficient in 16.16 (32768 is 0.5) times the samples, shifted back to
		// 16.16. Multiplying by a power of weight gives 32.32, and the final shift by 32 returns a
		// plain integer rounded down.
		return ((int)(((((((((((((((-32768L) * ((((long)previous)))) + ((98304L) * ((((long)current)))) + ((-98304L) * ((((long)next)))) + ((32768L) * ((((long)afterNext))))) >> 16)) * ((((long)aCubed))) + (((((((65536L) * ((((long)previous)))) + ((-163840L) * ((((long)current)))) + ((131072L) * ((((long)next)))) + ((-32768L) * ((((long)afterNext)))))) >> 16)) * ((((long)aSquared)))) + (((((((-32768L) * ((((long)previous)))) + ((0L) * ((((long)current)))) + ((32768L) * ((((long)next)))) + ((0L) * ((((long)afterNext)))))) >> 16)) * ((((long)weight)))) + (((((((0L) * ((((long)previous)))) + ((65536L) * ((((long)current)))) + ((0L) * ((((long)next)))) + ((0L) * ((((long)afterNext)))))) >> 16)) * (65536L)) >> 32)))))))))));
	}
  
	/**
	 * Interpolates values using the Catmull-Rom spline equation, using a 4-value
	 * sample.  Additionally, each sample is shifted by 256 if it differs from
	 * the sample before it by more than 128 (to allow wrapping of values from
	 * 0 to 255, such as an angle).
	 * 
	 * @param weight
	 *           A 16-bit fixed-point value in the range of 0 to 1 - fractional
	 *           offset from the current sample (0) to the next sample (1).
	 * @param valueM1
	 *           The sample before the current one.
	 * @param value1
	 *           The current sample.
	 * @param value2
	 *           The next sample.
	 * @param valueM2
	 *           The sample after the next one.
	 * 
	 * @return The interpolated value
	 */
	private int interpolateWrapped(int weight, int valueM1, int value1, int value2, int valueM2) {
		// Each sample is moved to within 128 of the one before it, so 250, 254, 2, 6 becomes 250,
		// 254, 258, 262.
		if (value1 - valueM1 > 128) {
			value1 -= 256;
		}
		else if (value1 - valueM1 < -128) {
			value1 += 256;
		}
		if (value2 - value1 > 128) {
			value2 -= 256;
		}
		else if (value2 - value1 < -128) {
			value2 += 256;
		}
		if (valueM2 - value2 > 128) {
			valueM2 -= 256;
		}
		else if (valueM2 - value2 < -128) {
			valueM2 += 256;
		}
		valueM1 = interpolate(weight, valueM1, value1, value2, valueM2);
		// Results above 128 are brought down by 256, so 260 gives 4. Lower results are not
		// wrapped.
		if (valueM1 > 128) {
			valueM1 -= 256;
		}
		return valueM1;
	}
  
}
