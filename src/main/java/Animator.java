/**
 * Sprite animation playback engine.
 * Manages frame sequencing, per-frame timing, and repeat logic for sprite sheet animations.
 */
public final class Animator
{
    /** The sprite sheet used for rendering */
    private SpriteSheet sheet;

    /** X offset for drawing */
    private int offsetX;

    /** Y offset for drawing */
    private int offsetY;

    /** Current frame index */
    private int frame;

    /** Total frame count for current animation */
    private int frameCount;

    /** Remaining frames until loop/finish */
    private int remaining;

    /** Start frame of animation sequence */
    private int firstFrame;

    /** End frame of animation sequence */
    private int lastFrame;

    /** Ticks already spent on the current frame */
    private int subFrame;

    /** Whether animation is actively playing */
    private boolean playing;

    /** Index of current animation */
    private int animation;

    /** Whether playback direction is reversed */
    private boolean reverse;

    /** Whether current animation loops (vs. repeat count) */
    private boolean looping;

    /** Remaining repeat count */
    private int repeats;

    /**
     * Creates a new Animator with the specified sprite sheet
     * @param sheet the sprite sheet to animate
     */
    public Animator(SpriteSheet sheet)
    {
        this.sheet = sheet;
    }

    /**
     * Starts playing an animation from the beginning
     * @param anim animation index to play
     * @param loop true for infinite loop, false to play once
     */
    public final void play(int anim, boolean loop)
    {
        this.firstFrame = 0;
        // An animation with no frames gives lastFrame -1 and frameCount 0; advance then treats the
        // sequence as finished after its first step.
        this.lastFrame = sheet.getAnimFrameCount(anim) - 1;
        reverse = false;
        playing = true;
        animation = anim;
        looping = loop;
        repeats = 0;
        frame = firstFrame;
        subFrame = 0;
        frameCount = (lastFrame - firstFrame) + 1;
        remaining = frameCount;
    }

    /**
     * Starts playing an animation for a specific number of repeats
     * @param anim animation index to play
     * @param n number of times to repeat
     */
    public final void playRepeat(int anim, int n)
    {
        this.firstFrame = 0;
        this.lastFrame = sheet.getAnimFrameCount(anim) - 1;
        playing = true;
        reverse = false;
        animation = anim;
        looping = false;
        repeats = n;
        frame = firstFrame;
        subFrame = 0;
        frameCount = (lastFrame - firstFrame) + 1;
        remaining = frameCount;
    }

    /**
     * Plays an animation in reverse direction
     * @param anim animation index to play
     * @param n number of times to repeat
     */
    public final void playReversed(int anim, int n)
    {
        // A sheet animation with no frames gives firstFrame -1 here, and frameCount then works out
        // to 0.
        this.firstFrame = sheet.getAnimFrameCount(anim) - 1;
        this.lastFrame = 0;
        playing = true;
        reverse = true;
        animation = anim;
        looping = false;
        repeats = n;
        frame = firstFrame;
        subFrame = 0;
        frameCount = (firstFrame - lastFrame) + 1;
        remaining = frameCount;
    }

    /**
     * Checks if animation is currently playing
     * @return true if playing
     */
    public final boolean isPlaying()
    {
        return playing;
    }

    public final boolean isAtEnd()
    {
        return (frame == lastFrame);
    }

    /**
     * Checks if animation is at the starting frame
     * @return true if at start frame
     */
    public final boolean isAtStart()
    {
        return (frame == firstFrame);
    }

    /**
     * Advances animation by one tick
     * Handles per-frame duration and loop/repeat logic
     */
    public final void advance()
    {
        if (playing)
        {
            // Each frame stays on screen for the number of ticks given by its duration; a duration
            // of 0 or 1 both advance on every call.
            if (subFrame < (sheet.getFrameDuration(animation, frame) - 1))
            {
                subFrame++;
                return;
            }
            subFrame = 0;
            if (reverse)
            {
                // In reverse playback firstFrame is the highest index and lastFrame is 0, so
                // stepping down walks from firstFrame toward lastFrame.
                frame--;
            }
            else
            {
                frame++;
            }
            // remaining counts frame steps, not ticks, so a sequence of 4 frames ends after the
            // fourth step regardless of durations.
            remaining--;
            if (remaining <= 0)
            {
                // The frame is clamped back onto the last valid index, because the step above has
                // moved one past it.
                frame = lastFrame;
                if (looping)
                {
                    // Loop forever
                    subFrame = 0;
                    frame = firstFrame;
                    remaining = frameCount;
                }
                else
                {
                    // Repeat a certain No. of times
                    repeats--;
                    // repeats is decremented before the test, so playRepeat with n plays the
                    // sequence n + 1 times; play with loop false uses 0 and plays once.
                    if (repeats >= 0)
                    {
                        subFrame = 0;
                        frame = firstFrame;
                        remaining = frameCount;
                    }
                    else
                    {
                        // When playback stops the frame stays on lastFrame, so the final frame
                        // keeps being drawn.
                        playing = false; // we're finished!
                    }
                }
            }
        }
    }

    /**
     * Stops animation playback
     */
    public final void stop()
    {
        playing = false;
    }

    /**
     * Renders the current animation frame
     * @param g Graphics context
     */
    public final void draw(Painter g)
    {
        sheet.draw(g, animation, frame, offsetX, offsetY);
    }

    /**
     * Sets the drawing offset for the animation
     * @param x X offset
     * @param y Y offset
     */
    public final void setOffset(int x, int y)
    {
        this.offsetX = x;
        this.offsetY = y;
    }

    /**
     * Gets the current frame index
     * Accounts for reverse playback direction
     * @return current frame index
     */
    public final int getFrame()
    {
        if (reverse)
        {
            // In reverse, frame already counts down from frameCount - 1, so this mirrors it back
            // into a 0-based position along the playback order: with 5 frames and frame at 4 this
            // returns 0.
            return (frameCount - frame) - 1;
        }
        else
        {
            return frame;
        }
    }

    /**
     * Gets the current animation index
     * @return animation index
     */
    public final int getAnimation()
    {
        return animation;
    }

    public final int getSubFrame()
    {
        return subFrame;
    }
}
