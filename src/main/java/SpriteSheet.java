import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite sheet reader and renderer.
 * Loads sprite data from binary file and renders animations.
 */
public final class SpriteSheet implements ResourceList
{
    /** Flag indicating if sprite sheet data is loaded */
    private boolean loaded;

    /** Total number of sprites in the sprite sheet */
    private short spriteCount;

    /** Total number of sprite parts (sub-sprites) */
    private short partCount;

    /** Sprite data, six shorts per sprite: [1] image index, [2..3] source x/y, [4..5] width/height */
    private short[] spriteData;

    /** Part data: [spriteIdx, destX, destY, flip] per part */
    private short[] partData;

    /** Total number of part groups */
    private short groupCount;

    /** Total number of animation frames */
    private short frameCount;

    /** Group data: [id, numParts, firstPartOffset] per group */
    private short[] groupData;

    /** Frame data: [groupIdx, duration, flip] per frame */
    private short[] frameData;

    /** Total number of animations */
    private short animCount;

    /** Animation data: [width, height, frameCount, firstFrameOffset] per animation */
    private short[] animData;

    /** Cached image array for all loaded sprites */
    private static Image[] images;

    // Flip flags for sprite transformations
    private static int FLIP_X = 2;
    private static int FLIP_Y = 1;
    private static int FLIP_XY = 3;

    /**
     * Creates a new SpriteSheet instance
     */
    public SpriteSheet()
    {
        loaded = false;
    }

    /**
     * Loads sprite sheet data from a binary file
     * File format: sprites, groups with parts, animations with frames
     * @param filename path to the sprite sheet file
     */
    public final void load(String filename)
    {
        int i, j, len = 0;
        short offset;
        DataInputStream dis;
        try
        {
            dis = new DataInputStream(getClass().getResourceAsStream(filename));

            // Load sprites
            spriteCount = dis.readShort();
            // Each sprite takes six shorts; the getters read index 1 for the image and 4 and 5 for
            // the width and height.
            spriteData = new short[spriteCount * 6];
            for (i = 0; i < spriteData.length; i++)
            {
                spriteData[i] = dis.readShort();
            }

            // Load groups
            groupCount = dis.readShort();
            groupData = new short[groupCount * 3];   // groupCount groups, each with id, partCount, and partOffset
            partCount = dis.readShort();
            // Each part is four shorts, so partCount << 2 gives the part array size; 3 parts need
            // 12 shorts.
            partData = new short[partCount << 2];    // partCount parts, each with spriteIdx, destX, destY, flip
            offset = 0;
            for (i = 0; i < groupData.length; i += 3)
            {
                groupData[i] = dis.readShort();
                j = dis.readShort();
                groupData[i + 1] = (short) j;
                // A group's offset is stored as an index into partData, so drawing a group needs
                // no scan of earlier groups.
                groupData[i + 2] = offset;
                // j << 2 shorts are read because each of the group's j parts has four fields.
                for (len = 0; len < (j << 2); len++)
                {
                    partData[offset + len] = dis.readShort();
                }
                offset += (j << 2);
            }

            // Load anims
            animCount = dis.readShort();
            animData = new short[animCount << 2];    // animCount anims, each with width, height, frameCount, frameOffset
            frameCount = dis.readShort();
            frameData = new short[frameCount * 3];   // frameCount frames, each with group, duration, flip
            offset = 0;
            for (i = 0; i < animData.length; i += 4)
            {
                animData[i] = dis.readShort();      // width
                animData[i + 1] = dis.readShort();  // height
                j = dis.readShort();
                animData[i + 2] = (short) j;     // frameCount
                // A frame offset indexes frameData directly; frames use three shorts each, so an
                // animation whose first frame sits at frame 5 starts at 15.
                animData[i + 3] = offset;
                // read in the frames of this anim
                for (len = 0; len < (j * 3); len++)
                {
                    frameData[offset + len] = dis.readShort();
                }
                offset += (j * 3);
            }
            dis.close();
            loadImages();
            // loaded is set only after every section and the images have been read; any failure
            // leaves it false, so draw does nothing.
            loaded = true;
        }
        catch (Exception e)
        {
            System.out.println(e);
        }
    }

    /**
     * Loads all images referenced by the sprite data
     */
    private void loadImages()
    {
        short imageIdx;

        // The image array is static and shared by all sheets, so an image already created by
        // another sheet is reused rather than reloaded.
        if (images == null)
        {
            images = new Image[IMAGE_FILES.length];
        }
        for (int i = 0; i < spriteCount; i++)
        {
            imageIdx = getImageIndex(i);
            if (images[imageIdx] == null)
            {
                try
                {
                    // The leading "/" anchors the path to the JAR root.
                    images[imageIdx] = Image.createImage("/" + IMAGE_FILES[imageIdx]);
                }
                catch (Exception e)
                {
                    System.out.println(e.toString());
                }
            }
        }
    }

    /**
     * Unloads sprite sheet data from memory
     */
    public final void unload()
    {
        loaded = false;
        spriteCount = 0;
        partCount = 0;
        spriteData = null;
        partData = null;
        groupCount = 0;
        frameCount = 0;
        groupData = null;
        frameData = null;
        animCount = 0;
        animData = null;

        // Hint that GC is a good idea now
        System.gc();
    }

    /**
     * Unloads all cached sprite images from memory
     */
    public static void releaseImages()
    {
        if (images != null)
        {
            for (int i = 0; i < images.length; i++)
            {
                // Each slot is cleared before the shared array itself, so no image stays
                // referenced through it.
                images[i] = null;
                Painter.collectGarbage();
            }
        }
        images = null;
        Painter.collectGarbage();
    }

    /**
     * Renders an animation frame at the specified position
     * @param g graphics context
     * @param anim animation index
     * @param frame frame index
     * @param x x position
     * @param y y position
     */
    public final void draw(Painter g, int anim, int frame, int x, int y)
    {

        short groupIdx, imageIdx, firstPart;
        int partIdx, endPart;
        short partX, partY, spriteIdx, frameFlip, partFlip, spriteX, spriteY;
        short animWidth, animHeight;
        int flip, transform;

        // Frames past the animation's frame count are skipped, which also covers an animation with
        // no frames.
        if (!loaded
                || frame >= getAnimFrameCount(anim))
        {
            return;
        }

        // The caller's clip is restored once the frame is drawn.
        int clipX = g.clipX();
        int clipY = g.clipY();
        int clipWidth = g.clipWidth();
        int clipHeight = g.clipHeight();
        // Drawing is clipped to the animation's stored width and height, read through the first
        // two animation fields.
        g.setClip(x, y, getAnimWidth(anim), getAnimHeight(anim));

        // Group index and flip of the frame
        groupIdx = frameData[getAnimFrameStart(anim) + (frame * 3)];
        animWidth = getAnimWidth(anim);
        animHeight = getAnimHeight(anim);
        frameFlip = frameData[getAnimFrameStart(anim) + (frame * 3) + 2];

        // Render all parts of the current frame's group
        if (loaded)
        {
            firstPart = groupData[(groupIdx * 3) + 2];
            for (partIdx = firstPart, endPart = firstPart + (groupData[(groupIdx * 3) + 1] << 2); partIdx < endPart; partIdx += 4)
            {
                partX = partData[partIdx + 1];
                partY = partData[partIdx + 2];
                partFlip = partData[partIdx + 3];
                // Mirror the part position inside the frame when the frame is flipped
                switch (frameFlip)
                {
                    case 1:
                        // With frame flip 1 the part is mirrored horizontally within the
                        // animation's width: width 40, part x 5 and sprite width 10 give 40 - (5 +
                        // 10) = 25.
                        partX = (short) (animWidth - (partX + getSpriteWidth(partData[partIdx])));
                        break;
                    case 2:
                        // Frame flip 2 mirrors the part vertically within the animation's height
                        // in the same way.
                        partY = (short) (animHeight - (partY + getSpriteHeight(partData[partIdx])));
                        break;
                    default:
                        break;
                }

                // Combine frame flip and part flip
                flip = (frameFlip == partFlip) ? 0 : (frameFlip | partFlip);

                spriteIdx = partData[partIdx];

                if (loaded)
                {
                    switch (flip)
                    {
                        case 1:
                            transform = FLIP_X;
                            break;
                        case 2:
                            transform = FLIP_Y;
                            break;
                        case 3:
                            transform = FLIP_XY;
                            break;
                        default:
                            transform = 0;
                            break;
                    }
                    imageIdx = getImageIndex(spriteIdx);
                    spriteX = spriteData[(spriteIdx * 6) + 2];
                    spriteY = spriteData[(spriteIdx * 6) + 3];
                    g.drawRegion(images[imageIdx],
                            spriteX,
                            spriteY,
                            getSpriteWidth(spriteIdx),
                            getSpriteHeight(spriteIdx),
                            transform,
                            x + partX,
                            y + partY,
                            Graphics.TOP | Graphics.LEFT);

                }
            }
        }
        g.setColor(0xFF0000);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private short getImageIndex(int spriteIdx)
    {
        return spriteData[(spriteIdx * 6) + 1];
    }

    private short getSpriteWidth(int spriteIdx)
    {
        return spriteData[(spriteIdx * 6) + 4];
    }

    private short getSpriteHeight(int spriteIdx)
    {
        return spriteData[(spriteIdx * 6) + 5];
    }

    public final short getAnimWidth(int anim)
    {
        return animData[anim << 2];
    }

    public final short getAnimHeight(int anim)
    {
        return animData[(anim << 2) + 1];
    }

    public final short getAnimFrameCount(int anim)
    {
        return animData[(anim << 2) + 2];
    }

    private short getAnimFrameStart(int anim)
    {
        return animData[(anim << 2) + 3];
    }

    public final short getFrameDuration(int anim, int frame)
    {
        // Field 1 of each three-short frame record is the frame's duration in ticks, which
        // Animator uses for timing.
        return frameData[getAnimFrameStart(anim) + (frame * 3) + 1];
    }
}
