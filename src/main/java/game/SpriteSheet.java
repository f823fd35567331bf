/*
 * Loads a sprite sheet image and a binary metadata file describing its animations, then draws one
 * frame by copying each of its pieces from the sheet. The metadata holds an animation count, and
 * per animation a frame count and per frame a header plus a list of pieces, all read as
 * little-endian unsigned 16-bit values by readShort. readParts turns right and bottom edges into
 * widths and heights, and drawFrame clips each piece out of the sheet and places it by its offset
 * from a base point, optionally flipped horizontally.
 */
package game;

import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
    /**
     * Indexed [animation][frame][row][field]: row 0 is an 8-short header (action code, duration,
     * box y, box x, block x, block y, width, height), each later row one piece (source x, source
     * y, width, height, x offset, y offset).
     */
    public short[][][][] frames;
    private Image        sheet;

    public SpriteSheet(String image, String metadata) {
        try {
            sheet = Image.createImage(image);

            InputStream    inputStream = getClass().getResourceAsStream(metadata);
            DataInputStream dataStream  = new DataInputStream(inputStream);
            // The first value is the animation count; each animation's frames follow in order.
            short           count = readShort(dataStream);

            frames = new short [count][][][];

            for (int i = 0; i < count; i++) {
                frames[i] = readParts(dataStream);
            }

            dataStream.close();

        } catch (IOException exception) {
            System.out.println(new StringBuffer().append("IOException: ").append(exception).toString());
            exception.printStackTrace();
        }
    }

    public final void drawFrame(Graphics graphics, int animationIndex,
            int subAnimationIndex,
            int baseX, int baseY, boolean mirror) {
        // Starts at 1 because row 0 is the frame header, not a piece to draw.
        for (int i = 1; i < frames[animationIndex][subAnimationIndex].length; i++) {
            if (mirror) {
                // With mirror true each piece is drawn unflipped at base plus its offset.
                GraphicsUtil.drawImageClipped(graphics, sheet,
                        frames[animationIndex][subAnimationIndex][i][0],
                        frames[animationIndex][subAnimationIndex][i][1],
                        frames[animationIndex][subAnimationIndex][i][2],
                        frames[animationIndex][subAnimationIndex][i][3],
                        0,
                        baseX + frames[animationIndex][subAnimationIndex][i][4],
                        baseY + frames[animationIndex][subAnimationIndex][i][5]);
            } else {
                // Otherwise the piece is flipped and its offset reflected about baseX: offset 5,
                // width 10, baseX 100 places it at 85 to 95, the mirror of 105 to 115.
                GraphicsUtil.drawImageClipped(graphics,
                        sheet,
                        frames[animationIndex][subAnimationIndex][i][0],
                        frames[animationIndex][subAnimationIndex][i][1],
                        frames[animationIndex][subAnimationIndex][i][2],
                        frames[animationIndex][subAnimationIndex][i][3],
                        DirectGraphics.FLIP_HORIZONTAL,
                        baseX - frames[animationIndex][subAnimationIndex][i][4] - frames[animationIndex][subAnimationIndex][i][2],
                        baseY + frames[animationIndex][subAnimationIndex][i][5]);
            }
        }
    }

    private short[][][] readParts(DataInputStream dataStream) {
        // Per frame the stream gives box y, box x, duration, action code, a block's left, top,
        // right and bottom, the piece count, then that many 6-value pieces.
        short boxCount = readShort(dataStream);
        short[][][] boxes = new short[boxCount][][];

        for (int i = 0; i < boxCount; i++) {
            short boxY = readShort(dataStream);
            short boxX = readShort(dataStream);
            short duration = readShort(dataStream);
            short actionCode = readShort(dataStream);
            short blockX = readShort(dataStream);
            short blockY = readShort(dataStream);
            short blockWidth = readShort(dataStream);
            short blockHeight = readShort(dataStream);
            short blockCount = readShort(dataStream);

            short[][] tempData = new short[blockCount+1][];

            for (int j = 0; j < (blockCount+1); j++) {
                if (j == 0) {
                    tempData[j] = new short[8];
                    tempData[0][0] = actionCode;
                    tempData[0][1] = duration;
                    tempData[0][2] = (short) boxY;
                    tempData[0][3] = (short) boxX;
                    tempData[0][4] = (short) blockX;
                    tempData[0][5] = (short) blockY;
                    // The stream stores right and bottom edges, so subtracting left and top gives
                    // size: edges 4 and 20 give 16.
                    tempData[0][6] = (short) (blockWidth - blockX);
                    tempData[0][7] = (short) (blockHeight - blockY);
                } else {
                    tempData[j] = new short[6];
                    // Each piece reads its draw offset first, then its source rectangle as left,
                    // top, right, bottom edges into the reused block variables.
                    short tempX = readShort(dataStream);
                    short tempY = readShort(dataStream);
                    blockX = readShort(dataStream);
                    blockY = readShort(dataStream);
                    blockWidth = readShort(dataStream);
                    blockHeight = readShort(dataStream);
                    tempData[j][0] = (short) blockX;
                    tempData[j][1] = (short) blockY;
                    tempData[j][2] = (short) (blockWidth - blockX);
                    tempData[j][3] = (short) (blockHeight - blockY);
                    tempData[j][4] = (short) tempX;
                    tempData[j][5] = (short) tempY;
                }
            }
            boxes[i] = tempData;
        }

        return boxes;
    }

    /**
     * Reads a little-endian 16-bit value: bytes 0x34 then 0x12 give 0x1234 = 4660; values above
     * 32767 turn negative in the final cast to short.
     */
    private static short readShort(DataInputStream dataStream) {
        short[] temp = new short[2];
        try {
            for (int i = 0; i < 2; i++) {
                temp [i] = (short) dataStream.readByte();
                // readByte is signed, so adding 256 turns -1 into 255.
                if (temp[i] < 0) {
                    temp[i] = (short) (256 + temp[i]);
                }
            }
        } catch (IOException ioException) {
            ioException.printStackTrace();
        }
        return (short) (temp [0] + (short) ((short) temp [1] << 8));
    }
}
