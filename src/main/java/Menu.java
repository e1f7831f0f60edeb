/*
 * Spawns, moves and draws up to 48 particles in a burst, using fixed-point arithmetic. initScale
 * must run first; it sets the factors that turn particle coordinates into pixels. show scales the
 * public spawn parameters for a level, sets the clip rectangle and fills free slots in
 * particleData. render then computes each particle's position from the time since spawning, culls
 * it against the clip and draws it. setTime can freeze that time until the next spawn.
 */
import javax.microedition.lcdui.Image;

/**
 * This class contains logic and data used in displaying the game's "particle effect".
 */

public final class Menu
{
  /**
   * Read as pairs per style: the first animation frame, then the number of frames.
   */
  private static final byte[] lifeTable = App.bytesTable8;
  public static Image particleImage;
  /** Six blocks of 48 entries: alive flag, x, y, x speed, y speed and size (negative for an animation frame). */
  private static short[] particleData = new short[288];
  private static int clipLeft, clipTop, clipRight, clipBottom;
  private static int dampingX, dampingY;
  /**
   * Counts the live particles as of the last spawn or render; allocateSlot also tries it as the
   * index of a free slot.
   */
  private static int activeCount;
  public static int minSpread, maxSpread, minOffset, maxOffset;
  public static int minX, maxX, minY, maxY;
  public static int minSize, maxSize, color;
  public static int gravity;
  public static byte style;
  public static boolean randomSpread;
  private static boolean timeOverridden;
  private static int overrideTime;
  public static int lastTime;
  public static int speedScale = 1;
  private static int screenScaleX, screenScaleY;

  /**
   * Scales the measurements used with the "particle effect" for the current
   * screen, as at the time this method was called.
   */
  public static final void initScale()
  {
    activeCount = 0;
    // These are 16.16 fixed-point factors taken from the screen size; render multiplies 8.8
    // coordinates by them and shifts right by 16 to get pixels.
    screenScaleX = (Renderer.screenWidth << 16) / 32768;
    screenScaleY = (Renderer.screenHeight << 16) / 37888;
  }

  private static int allocateSlot()
  {
    int aSlotNumber = 0;
    // If the slot at index activeCount is in use, it scans for the first free one. If every slot
    // is taken it returns 0, so callers stop at 48 live particles.
    if (particleData[0 + activeCount] == 0) {
      aSlotNumber = activeCount;
    } else {
      for (int i = 0; i < 24 * 2; i++) {
        if (particleData[0 + i] == 0) { aSlotNumber = i; break; }
      }
    }
    activeCount += 1;
    return aSlotNumber;
  }

  public static final void clearAll()
  {
    activeCount = 0;
    // Only the alive flags are reset; the other blocks are overwritten when the slot is spawned
    // again.
    for (int i = 0; i < 24 * 2; i++) {
      particleData[0 + i] = 0;
    }
  }

  /** Computes the per-level factors for speeds and positions (dampingX) and for amount and size (dampingY). */
  private static final void computeScale(int level)
  {
    if (level <= 1)
    {
      dampingY = screenScaleX;dampingX = screenScaleX;
      return;
    }
    int yRatio = 0;
    int dampingMs = 0;
    int speedFactor = 174;
    int sizeFactor = 235;
    // Each pass multiplies by 174/256 or 235/256. For level 3 the speed factor goes 174 → 118 →
    // 80.
    int i = 1;
    while (i < level) { speedFactor = speedFactor * 174 >> 8; sizeFactor = sizeFactor * 235 >> 8; i += 1;
    }
    dampingX = screenScaleX * speedFactor >> 8;
    dampingY = screenScaleX * sizeFactor >> 8;
  }

  public static final void show(int amount, int immediateAmount, int level)
  {
    computeScale(level);
    // This scales the count by dampingY/256 and rounds it. For example, 10 with dampingY 200 gives
    // 2000, then (2000+128)>>8 = 8.
    amount = (amount << 8) * dampingY >> 8;
    amount = amount + 128 >> 8;
    clipLeft = 0;
    clipTop = 20;
    if (amount == 0) return;
    // The public fields are rescaled in place, so each call scales whatever values they hold now.
    // For example, 20 with dampingX 128 becomes 10.
    minSpread = ((minSpread << 8) * dampingX + 32768 >> 16);
    maxSpread = ((maxSpread << 8) * dampingX + 32768 >> 16);
    minOffset = ((minOffset << 8) * dampingX + 32768 >> 16);
    maxOffset = ((maxOffset << 8) * dampingX + 32768 >> 16);
    gravity = ((gravity << 8) * dampingX + 32768 >> 16);
    clipRight = Renderer.bounds[2];
    if (level == 2) clipBottom = Renderer.boundsAlt[3] - (11776 * screenScaleY + 32768 >> 16);
    else if (level == 3) clipBottom = Renderer.boundsAlt[3] - (14336 * screenScaleY + 32768 >> 16);
    else if (level == 4) clipBottom = Renderer.boundsAlt[3] - (15616 * screenScaleY + 32768 >> 16);
    else clipBottom = Renderer.bounds[3] - 18;
    minX = ((minX << 8) * dampingX + 32768 >> 16);
    maxX = ((maxX << 8) * dampingX + 32768 >> 16);
    minY = ((minY << 8) * dampingX + 32768 >> 16);
    maxY = ((maxY << 8) * dampingX + 32768 >> 16);
    minSize = ((minSize << 8) * dampingY + 32768 >> 16);
    maxSize = ((maxSize << 8) * dampingY + 32768 >> 16);
    if (maxSize == 0) maxSize = 1;
    spawnParticles(amount, immediateAmount);
  }

  private static final void spawnParticles(int amount, int immediateAmount)
  {
    int randomX = 0;
    int randomY = 0;
    resetTimeOverride();
    int total = amount + immediateAmount;
    // With randomSpread, one random start point is shared by the whole burst. Otherwise each
    // particle draws its own start.
    if (randomSpread) {
      if (maxX != minX) randomX = minX + App.randomPositiveInt() % (maxX - minX + 1) << 8;
      else randomX = maxX << 8;
      if (maxY != minY) randomY = minY + App.randomPositiveInt() % (maxY - minY + 1) << 8;
      else randomY = maxY << 8;
    }
    short startFrame = App.randomByte();
    for (int i = 0; i < total; i++) {
      if (activeCount == 24 * 2) break;
      int n = allocateSlot();
      if (randomSpread) {
        particleData[48 + n] = ((short)randomX);
        particleData[96 + n] = ((short)randomY);
      } else {
        particleData[48 + n] = ((short)(minX + App.randomPositiveInt() % (maxX - minX + 1) << 8));
        particleData[96 + n] = ((short)(minY + App.randomPositiveInt() % (maxY - minY + 1) << 8));
      }
      // Speeds are value·65536/25600, so a spread of 10 is stored as 25.
      if (maxSpread != minSpread) particleData[144 + n] = ((short)((minSpread + App.randomPositiveInt() % (maxSpread - minSpread + 1) << 16) / 25600));
      else particleData[144 + n] = ((short)((maxSpread << 16) / 25600));
      if (maxOffset != minOffset) particleData[192 + n] = ((short)((minOffset + App.randomPositiveInt() % (maxOffset - minOffset + 1) << 16) / 25600));
      else particleData[192 + n] = ((short)((maxOffset << 16) / 25600));
      // The first immediateAmount particles get a negative size that encodes an animation frame.
      // The frame is lifeTable[2·style] plus (startFrame+k) modulo lifeTable[2·style+1].
      if (immediateAmount-- > 0) particleData[240 + n] = ((short)(-(1 + lifeTable[((style << 1) + 0 + 0)] + (startFrame + immediateAmount) % lifeTable[((style << 1) + 0 + 1)])));
      else if (maxSize != minSize) particleData[240 + n] = ((short)(minSize + App.randomPositiveInt() % (maxSize - minSize + 1)));
      else particleData[240 + n] = ((short)maxSize);
      if (particleData[240 + n] == 0) particleData[240 + n] = 1;
      particleData[0 + n] = 1;
    }
    // render measures time from this moment, so a position is always computed from the spawn
    // point, not from the previous frame.
    lastTime = App.elapsedMillis();
  }

  public static final void render(boolean shouldUpdateParticles)
  {
    int deltaTime = 0;
    if (activeCount == 0) return;
    if (timeOverridden) deltaTime = overrideTime - lastTime;
    else deltaTime = App.elapsedMillis() - lastTime;
    // The milliseconds become 8.8 fixed point divided by 10. For example, 100 ms gives 2560 (10.0)
    // and squares to 25600 (100.0); the long stops the product from overflowing.
    int elapsed = (deltaTime << 16) / 2560;
    int elapsedSquared = (int)((long)elapsed * elapsed >> 8);
    // This recounts the live particles. Particles are culled only when shouldUpdateParticles is
    // true.
    activeCount = 0;
    if (shouldUpdateParticles) {
      Renderer.clearBackground(color);
      Renderer.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
      if (Renderer.renderMode != 4) Renderer.flushBuffer();
    }
    for (int i = 0; i < 24 * 2; i++) {
      if (particleData[0 + i] != 0) {
        activeCount += 1;
        int px = particleData[48 + i] + (particleData[144 + i] * elapsed >> 8);
        int py = particleData[96 + i] + (particleData[192 + i] * elapsed >> 8);
        // Gravity is added as gravity·t², with no half factor.
        py += (elapsedSquared * gravity >> 8);
        if (shouldUpdateParticles) {
          int tx = Renderer.offsetX + (px * screenScaleX >> 16);
          int ty = Renderer.offsetY + (py * screenScaleY >> 16);
          int tw = particleData[240 + i] < 0 ? '\020' : particleData[240 + i];
          int th = tw;
          boolean remove = false;
          int halfTW = tw >> 1;int halfTH = th >> 1;
          // A particle is dropped once its whole box lies outside the clip.
          remove = (tx - halfTW > clipRight) || (tx + halfTW < clipLeft) || (ty - halfTH > clipBottom) || (ty + halfTH < clipTop);
          if (remove) particleData[0 + i] = 0;
          else if (particleData[240 + i] > 0) Renderer.drawSprite(tx, ty, particleData[240 + i]);
          else {
            // Animation frames are 16×16 cells stacked vertically in particleImage. Where a frame
            // sticks out past the clip, the source region is trimmed and shifted.
            int frame = -particleData[240 + i] - 1;
            int w = 16;int h = 16;int sx = 0;int sy = 0;
            if (tx + halfTW > clipRight) w = clipRight - tx + halfTW;
            else if (tx - halfTW < clipLeft) { w = tx - clipLeft + halfTW;sx = 16 - w;tx = clipLeft + halfTW; }
            if (ty + halfTH > clipBottom) h = clipBottom - ty + halfTH;
            else if (ty - halfTH < clipTop) { h = ty - clipTop + halfTH;sy = 16 - h;ty = clipTop + halfTH; }
            if ((w > 0) && (h > 0)) {
              Renderer.drawImageRegion(particleImage, sx, 16 * frame + sy, w, h, tx - halfTW, ty - halfTH, 0);
            }
          }
        }
      }
    }
    if (shouldUpdateParticles) Renderer.endFrame();
  }

  /**
   * This freezes the time used by render until spawnParticles clears it.
   */
  public static final void setTime(int t) { overrideTime = t;timeOverridden = true; }
  private static final void resetTimeOverride() { timeOverridden = false; }
}
