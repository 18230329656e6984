/*
 * Draws a scrolled tile map in which each mapData cell holds a tile number: 0 is empty and n is
 * sheet tile n-1. Setting a map precomputes the pixel position of every map cell and the source
 * position of every sheet tile. drawMap either draws the visible cells straight to the screen, or
 * uses canvas.screenBuffer as a wrap-around cache of bufRows by bufCols tiles. In cache mode,
 * canvas.tileMap holds what the buffer should show and canvas.paintedTiles holds what it does
 * show, so only changed cells are repainted before the buffer is drawn up to four times to cover
 * the wrap. The cache path assumes 16-pixel tiles.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws a tile map scrolled by offsetX/offsetY. It either draws every visible tile directly, or
 * keeps a wrap-around back buffer whose size in tiles matches canvas.tileMap.
 */
public class TileMap
{
    //<editor-fold defaultstate="collapsed" desc="字段">
    int clipWidth, clipHeight;
    int tileWidth, tileHeight;
    int mapPixelWidth, mapPixelHeight;
    /**
     * Pixel offsets added to every map position; scrolling right or down makes them negative, and
     * -offset / tile size gives the first visible row or column.
     */
    int offsetX, offsetY;
    /**
     * tilePixelPos[0 or 1][row * mapCols + col] gives a cell's map x or y. sourcePos[0 or
     * 1][tileNumber - 1] gives a tile's x or y in the sheet.
     */
    int[][] tilePixelPos, sourcePos;
    int mapCols, mapRows, screenCols, screenRows;
    Image tileSheet;
    GameCanvas canvas;
    byte[][] mapData;
    
    //<editor-fold defaultstate="collapsed" desc="自定双缓冲用">
    int bufRows,bufCols;
    /**
     * The map cell at the top left of the cached area. When it changes, the buffer contents are
     * brought up to date.
     */
    int lastRow,lastCol;
    int wrapCol;
    int wrapRow;
    Image bufImage;
    Graphics bufGraphics;
    //</editor-fold>
    //</editor-fold>

    TileMap(Image tileSheet,byte[][] mapData,int tileWidth,int tileHeight,GameCanvas canvas)
    {
        this.canvas=canvas;
        // canvas.tileMap must already be allocated with at least one row, because it sets the
        // buffer size in tiles.
        bufRows = canvas.tileMap.length;
        bufCols = canvas.tileMap[0].length;
        this.tileSheet = tileSheet;
        clipWidth = MainMIDlet.screenWidth;
        clipHeight = MainMIDlet.screenHeight;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        setMap(mapData);
    }

    void setMap(byte[][] mapData)
    {
        this.mapData = mapData;
        mapCols = mapData[0].length;
        mapRows = mapData.length;
        screenCols = tileSheet.getWidth() / 16;
        screenRows = tileSheet.getHeight() / 16;
        mapPixelWidth = mapCols * tileWidth;
        mapPixelHeight = mapRows * tileHeight;
        buildMapCoords();

        // screenBuffer must be a mutable image, because getGraphics throws IllegalStateException on
        // an immutable one.
        bufImage=canvas.screenBuffer;
        bufGraphics = bufImage.getGraphics();
        buildSourceCoords();
    }

    void buildMapCoords()
    {
        int x = 0, y = 0;
        // For example, with 16-pixel tiles, cell row 2, column 3 is stored at index 2 * mapCols +
        // 3 with x 48 and y 32.
        tilePixelPos = new int[2][mapRows * mapCols];
        for(int i = 0; i < mapRows; i++)
        {
            int l = i * mapCols;
            x = 0;
            for(int j = 0; j < mapCols; j++)
            {
                tilePixelPos[0][l + j] = x;
                tilePixelPos[1][l + j] = y;
                x += tileWidth;
            }
            y += tileHeight;
        }
    }

    void buildSourceCoords()
    {
        int x = 0, y = 0;
        // For example, a sheet 64 pixels wide has 4 tiles per row, so tile number 6 (index 5) is
        // taken from x 16, y 16.
        int l = 0,cols=tileSheet.getWidth()/tileWidth;
        int rows=tileSheet.getHeight()/tileHeight;
        sourcePos = new int[2][cols*rows];
        for(int i = 0; i < rows; i++)
        {
            l = i * cols;
            x = 0;
            for(int j = 0; j < cols; j++)
            {
                sourcePos[0][l + j] = x;
                sourcePos[1][l + j] = y;
                x +=tileWidth;
            }
            y +=tileHeight;
        }
    }

    //<editor-fold defaultstate="collapsed" desc="绘制">
    void drawMap(Graphics g,boolean allTiles)
    {
        // Integer division truncates toward zero, and negative results are clamped to 0. For
        // example, offsetY -50 with 16-pixel tiles gives row 3.
        int minRow=(-offsetY)/tileHeight<0?0:(-offsetY)/tileHeight;
        int minCol=(-offsetX)/tileWidth<0?0:(-offsetX)/tileWidth;

        if(allTiles)
        {
            int startRow=((-offsetY)/tileHeight<0)?0:(-offsetY)/tileHeight;
            // One screen of tiles plus 2 covers the partly visible cells at both edges, capped at
            // the map size. For example, a clip 208 pixels high with 16-pixel tiles spans startRow
            // to startRow + 15.
            int endRow=startRow+clipHeight/tileHeight+2>=mapData.length
                                ?mapData.length:startRow+clipHeight/tileHeight+2;
            int startCol=((-offsetX)/tileWidth<0)?0:(-offsetX)/tileWidth;
            int endCol=startCol+clipWidth/tileWidth+2>=mapData[0].length
                                ?mapData[0].length:startCol+clipWidth/tileWidth+2;

            for(int i=startRow;i<endRow;i++)
            {
                int l=i*mapCols;
                for(int j=startCol;j<endCol;j++)
                {
                    if(mapData[i][j]==0)
                        continue;
                    MainMIDlet.drawImageRegion(g,tileSheet,tilePixelPos[0][l+j]+offsetX,
                             tilePixelPos[1][l+j]+offsetY,
                             sourcePos[0][mapData[i][j]-1],sourcePos[1][mapData[i][j]-1],16,16);
                }
            }
            g.setClip(0,0,MainMIDlet.screenWidth,MainMIDlet.screenHeight);
            return;
        }

        //双缓冲法
        if((canvas.paintedTiles==null)||(minRow!=lastRow)||(minCol!=lastCol))
        {
            lastRow=minRow;
            lastCol=minCol;

            // wrapCol holds the column wrap and wrapRow the row wrap. With bufCols 16 and
            // lastCol 18, map column 18 goes in buffer column 2 and column 32 wraps to 0.
            wrapCol = lastCol % bufCols;
            wrapRow = lastRow % bufRows;
            // Buffer cell (i % bufRows, j % bufCols) receives map cell (lastRow + i - wrapRow,
            // lastCol + j - wrapCol). Cells beyond the map edge are set to 0 and cleared.
            for(int i = wrapRow; i < wrapRow + bufRows; i++)
                for(int j = wrapCol; j < wrapCol + bufCols; j++)
                {
                    if((lastRow+i-wrapRow<mapData.length)&&(lastCol+j-wrapCol<mapData[0].length))
                        canvas.tileMap[i%bufRows][j%bufCols]=mapData[lastRow+i-wrapRow][lastCol+j-wrapCol];
                    else
                        canvas.tileMap[i%bufRows][j%bufCols]=0;
                }

            // On the first pass every buffer cell is painted and paintedTiles is created. Later
            // passes repaint only cells whose tile number differs from what is painted.
            if(canvas.paintedTiles==null)
            {
                for(int i=0;i<bufRows;i++)
                    for(int j=0;j<bufCols;j++)
                    {
                        if(canvas.tileMap[i][j]==0)
                        {
                            clearCell(i,j);
                            continue;
                        }
                        int d=canvas.tileMap[i][j]-1;
                        MainMIDlet.drawImageRegion(bufGraphics,tileSheet,j<<4,i<<4,
                                            sourcePos[0][d],sourcePos[1][d],16,16);
                    }
                canvas.paintedTiles=new byte[bufRows][bufCols];
            }
            else
            {
                for(int i=0;i<bufRows;i++)
                    for(int j=0;j<bufCols;j++)
                    {
                        if(canvas.paintedTiles[i][j]==canvas.tileMap[i][j])
                            continue;
                        if(canvas.tileMap[i][j]==0)
                        {
                            clearCell(i,j);
                            continue;
                        }
                        int d=canvas.tileMap[i][j]-1;
                        MainMIDlet.drawImageRegion(bufGraphics,tileSheet,j<<4,i<<4,
                                            sourcePos[0][d],sourcePos[1][d],16,16);
                    }
            }
            // Copying the new contents makes the next pass compare against what the buffer now
            // holds.
            for(int i=0;i<canvas.tileMap.length;i++)
                System.arraycopy(canvas.tileMap[i],0,canvas.paintedTiles[i],0,canvas.tileMap[i].length);
        }
        // A non-zero wrap means the buffer is split at that edge. Extra copies one buffer width to
        // the right and/or one height below show the wrapped part, and all four copies are drawn
        // when both edges wrap.
        int h=wrapCol==0?0:1;
        int v=wrapRow==0?0:1;
        // Screen position of buffer column 0, assuming 16-pixel tiles. With offsetX -300, lastCol
        // 18 and wrapCol 2, x = -300+288-32 = -44.
        int x=offsetX+(lastCol<<4)-(wrapCol<<4);
        // Computed the same way as x, using rows and wrapRow.
        int y=offsetY+(lastRow<<4)-(wrapRow<<4);

        g.setClip(0,0,clipWidth,clipHeight);
        g.drawImage(bufImage,x,y,0);
        if(h!=0 && v!=0)
        {
            g.drawImage(bufImage,x+(bufCols<<4),y,0);
            g.drawImage(bufImage,x,y+(bufRows<<4),0);
            g.drawImage(bufImage,x+(bufCols<<4),y+(bufRows<<4),0);
        }
        else
            if(h!=0)
                g.drawImage(bufImage,x+(bufCols<<4),y,0);
            else
                if(v!=0)
                    g.drawImage(bufImage,x,y+(bufRows<<4),0);
    }

    // An empty cell is cleared to black, so the tile or picture the buffer held there is not shown.
    void clearCell(int i,int j)
    {
        // The clip limits the fill to this 16-pixel cell. It stays set on bufGraphics after the
        // fill.
        bufGraphics.setClip(j<<4,i<<4,16,16);
        bufGraphics.setColor(0);
        bufGraphics.fillRect(j<<4,i<<4,16,16);
    }
    //</editor-fold>
}
