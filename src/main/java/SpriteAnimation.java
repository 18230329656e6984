/*
 * Plays one sprite animation cut from a single sheet image. tileTable holds four shorts per
 * module: source x, source y, width and height. Each frame is a run of four-short entries: module
 * index, flag, x offset and y offset. Each sequence is a list of frame numbers. setSequence
 * chooses a sequence and marks it unstarted. nextFrame steps through it, wrapping to the start and
 * raising finished as it leaves the last frame. drawCurrent draws every module of the current
 * frame through GameCanvas.drawAnimFrame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * 动画精灵
 */
public class SpriteAnimation
{
    short[] tileTable;
    short[][] frames, sequences;
    int sequenceIndex, frameIndex;
    Image sheet;
    /**
     * True only right after nextFrame stepped off the last frame of the sequence; the next step
     * clears it.
     */
    boolean finished;

    //构造
    public SpriteAnimation(Image sheet,short[] tileTable, short[][] frames,short[][] sequences)
    {
        setData(sheet,tileTable,frames, sequences);
    }

    //设置动画数据
    public void setData(Image sheet,short[] tileTable, short[][] frames,short[][] sequences)
    {
        this.sheet=sheet;
        this.tileTable=tileTable;
        this.frames = frames;
        this.sequences = sequences;
        finished=false;
        // Null or empty sequences become one sequence holding frame 0, so setSequence(0) below
        // always succeeds.
        if((this.sequences==null)||(this.sequences.length==0))
            this.sequences=new short[][]{{0}};
        setSequence(0);
    }

    //绘制当前贞
    void drawCurrent(Graphics g, int x, int y)
    {
       if((sequenceIndex>=0)&&(sequenceIndex<sequences.length))
        {
           if((sequences[sequenceIndex].length==0))
               return;
            // Drawing before any nextFrame shows frame 0 and stores 0, so the next nextFrame moves
            // to index 1.
            if (frameIndex == -1)
                frameIndex = 0;
            drawSequenceFrame(g, x, y, sequences[sequenceIndex][frameIndex]);
        }           
    }

    // 绘制贞动画
    void drawSequenceFrame(Graphics g, int x, int y, int frame)
    {
        if(frame>=frames.length)
        {
            System.out.println("绘制贞<"+frame+">超过贞数组长度");
            return;
        }
        //动画参数
        int width, height, sx, sy;
        int b;
        int moduleStartID = 0;
        try
        {
            for (int j = 0, e=frames[frame].length >> 2; j<e; j++)
            {
                b = j << 2;
                moduleStartID = frames[frame][b++];
                // A negative short is read as its low byte, then multiplied by 4 to reach the
                // module's four entries. For example, -56 & 0xFF = 200, which gives tileTable
                // index 800.
                moduleStartID = (moduleStartID < 0 ? moduleStartID & 0xFF : moduleStartID) << 2;
                int flag = frames[frame][b++];
                int tX = frames[frame][b++];
                int tY = frames[frame][b];
                sx = tileTable[moduleStartID++];
                // Source x and y are unmasked the same way, but width and height are used as
                // stored.
                if (sx < 0) sx &= 0xff;
                sy = tileTable[moduleStartID++];
                if (sy < 0) sy &= 0xff;
                width = tileTable[moduleStartID++];
                height = tileTable[moduleStartID];
                try
                {
                    GameCanvas.drawAnimFrame(g, sheet, tX + x, tY + y, sx, sy,width, height,flag);
                }
                catch(Exception ex)
                {
                    if(sheet==null) System.out.println("image=null");
                    else
                        ex.printStackTrace();
                }
                // The clip is reset to the full screen after each piece.
                g.setClip(0,0,MainMIDlet.screenWidth,MainMIDlet.screenHeight);
            }
        }
        catch(Exception e)
        {
            // Any bad index in the frame or tile table ends drawing of the rest of this frame and
            // prints the module offset reached.
            System.out.println("moduleStartID="+moduleStartID);
        }
    }

    void nextFrame()
    {
        // 向前移- 如果到末端则结束
        if((sequenceIndex>=0)&&(sequenceIndex<sequences.length))
        {
            if((sequences[sequenceIndex].length==0))
               return;
            // For example, with a sequence of length 3, stepping from index 2 sets finished and
            // wraps to 0. Stepping from the unstarted value -1 goes to 0 without setting finished.
            if(frameIndex==(sequences[sequenceIndex].length-1))
                finished=true;
            else
                finished=false;
            frameIndex = ((frameIndex == (sequences[sequenceIndex].length-1)) || (frameIndex<0)) ? 0 : (frameIndex + 1);
        }
    }

    int getFrameCount()
    {
        return sequences[sequenceIndex].length;
    }

    void setSequence(int i)
    {
        // An index outside the sequence list is ignored, and the current sequence and position are
        // kept.
        if((i<sequences.length)&&(i>=0))
        {
            sequenceIndex=i;
            finished=false;
            frameIndex = -1;
        }
    }
}
