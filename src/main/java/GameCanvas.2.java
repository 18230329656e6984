import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas implements Runnable {
    short[] newGameValues;
    short[][] actorData;
    int loadedImageId = -1;
    int loadedMapValueId = -1;
    int loadedFightMapId = -1;
    String[][] pageLines;
    boolean scrolling;
    boolean showMenu = true;
    Image[] titleImages;
    SpriteAnimation titleSprite;
    int tick;
    int tileSize = 8;
    int counter;
    int[][] statusGrid;
    int[] experience;
    int menuCursor;
    FightCharacter[] enemies;
    FightCharacter[] allies;
    int turn;
    Actor[] actorSlots;
    String[] promptTexts;
    boolean menuOpen;
    short[][] events;
    short[][] mapEvents;
    short[] mapEventDefaults;
    int popupX;
    int popupY;
    String currentDialog;
    boolean needsRedraw;
    int selection = -1;
    String[][] menuLabels;
    int lineHeight = 35;
    String[][] menuTexts;
    short[][][] menuItems;
    boolean loadingSave;
    int saveSlot;
    int[] bonusPoints;
    String[][] infoTexts;
    String inputText;
    int[] saveData;
    String[] dialogs;
    String[] itemNames;
    String[] itemDescriptions;
    String[] skillTexts;
    String[] tipTexts;
    short[][] mapResources;
    short[][] blockedTiles;
    short[] sceneFlags;
    short[][] questTable;
    short[][] itemStats;
    int questStep;
    String[][][][] questDialogs;
    int[][][] questSpeakers;
    String[][] itemInfoLines;
    Actor controlledActor;
    Actor[] actors;
    int[][] drawOrder;
    int actorCount;
    int visibleCount;
    Actor hero;
    Actor companion;
    short[][] startPoints;
    int heroTileX;
    int heroTileY;
    int heroStat;
    int heroAnim;
    int companionTileX;
    int companionTileY;
    int companionStat;
    int companionAnim;
    int gold;
    int[] maxHp;
    int[] maxMp;
    int[] hp;
    int[] mp;
    int[] level;
    int[] weaponSlot;
    int[] armorSlot;
    int[] helmetSlot;
    int[] bootSlot;
    int[] accessorySlot;
    short[][] inventory;
    TileMap groundLayer;
    TileMap objectLayer;
    byte[][] collision;
    TileMap fightGround;
    TileMap fightObjects;
    Image[] gameImages;
    Image buffer;
    int mapId;
    boolean newGame;
    String[][] choiceLines;
    boolean loading;
    boolean firstLoad;
    boolean resetState;
    int[][] npcStates;
    static Font font;
    MainMIDlet midlet;
    final int screenWidth;
    int screenHeight;
    int lastKey;

    /**
     * Sets up the current map. On first load it also builds the shared tables, and with resetState
     * it applies new-game values or a saved record. Any exception is caught and only the step
     * marker is printed.
     */
    void initGame() {
        // progress marker printed when loading fails
        int step = 0;
        try {
            loading = true;
            midlet.prepareLoading();
            keyReleased(lastKey);
            if (firstLoad) {
                // The title images are released and collected before the game images load, so both
                // sets are never held at once.
                titleImages[0] = titleImages[1] = titleImages[2] = null;
                titleSprite = null;
                System.gc();
                gameImages = MainMIDlet.loadImages("/gameImg", 0, 0);
                lineHeight = 35;
                step = 1000;
                loadData();
                menuTexts = TextData.menuTexts;
                infoTexts = TextData.infoTexts;
                promptTexts = TextData.promptTexts;
                dialogs = TextData.dialogs;
                itemNames = TextData.itemNames;
                itemDescriptions = TextData.itemDescriptions;
                tipTexts = TextData.tipTexts;
                step = 11000;
                // Takes a snapshot of each map event's initial flag on first load, before anything
                // changes it. The reset below copies these values back.
                mapEventDefaults = new short[mapEvents.length];
                for (int i = 0; i < mapEventDefaults.length; i++) {
                    mapEventDefaults[i] = mapEvents[i][1];
                }
                questDialogs = new String[questTable[0].length][][][];
                questSpeakers = new int[questTable[0].length][][];
                itemInfoLines = new String[itemNames.length][];
                for (int i = itemInfoLines.length - 1; i > -1; i--) {
                    String s = "" + itemDescriptions[i];
                    // Appends a label and the value of column 5 (then column 6) when it is
                    // positive. A "/" goes in only when text is already there.
                    if (itemStats[i][5] > 0) {
                        if (!s.equals("")) {
                            s = s + "/";
                        }
                        s = s + "\u6062\u590d\u751f\u547d\u503c" + itemStats[i][5];
                    }
                    if (itemStats[i][6] > 0) {
                        if (!s.equals("")) {
                            s = s + "/";
                        }
                        s = s + "\u6062\u590d\u5185\u529b\u503c" + itemStats[i][6];
                    }
                    itemInfoLines[i] = MainMIDlet.wrapText(s, 170, 0, font);
                }
                step = 2;
                statusGrid = new int[3][66];
                hp = new int[2];
                mp = new int[2];
                maxHp = new int[2];
                maxMp = new int[2];
                level = new int[2];
                this.weaponSlot = new int[2];
                this.armorSlot = new int[2];
                this.helmetSlot = new int[2];
                bootSlot = new int[2];
                accessorySlot = new int[2];
                this.experience = new int[2];
                // A failure here is only logged. Later quest entries stay null and the rest of the
                // setup continues.
                try {
                    for (int quest = 0; quest < questTable[7].length; quest++) {
                        questDialogs[quest] = MainMIDlet.parseDialog(dialogs[questTable[7][quest]], 192);
                        questSpeakers[quest] = new int[questDialogs[quest].length][];
                        for (int page = 0; page < questSpeakers[quest].length; page++) {
                            questSpeakers[quest][page] = new int[questDialogs[quest][page].length];
                            for (int line = 0; line < questSpeakers[quest][page].length; line++) {
                                // the first letter of each line encodes the speaker
                                questSpeakers[quest][page][line] = questDialogs[quest][page][line][0].charAt(0) - 65;
                                questDialogs[quest][page][line][0] = questDialogs[quest][page][line][0].substring(1);
                            }
                        }
                    }
                } catch (Exception e) {
                    System.out.println("\u4efb\u52a1\u5bf9\u8bdd\u521d\u59cb\u5316\u9519\u8bef");
                }
                menuLabels = new String[2][8];
                for (int row = 0; row < 2; row++) {
                    for (int col = 0; col < menuItems[row].length + 1; col++) {
                        if (row == 0) {
                            menuLabels[row][col] = "";
                        } else {
                            menuLabels[row][col] = menuTexts[row][col];
                        }
                    }
                }
                this.bonusPoints = new int[2];
            }
            // Companion tile positions are reset on every call. Only a save load sets them again.
            companionTileY = 0;
            companionTileX = 0;
            step = 1;
            // Starts at 45 because every variable-length read pre-increments, so the first one
            // lands on index 46, just past the fixed save fields 0 to 45. Reads then continue in a
            // fixed order: inventory, NPC states, events, map events, and finally the actor
            // records near the end of this method. That order must match how the record was
            // written.
            int readIndex = 45;
            if (resetState) {
                mapId = startPoints[0][0];
                heroTileX = startPoints[0][1];
                heroTileY = startPoints[0][2];
                heroStat = startPoints[0][3];
                heroAnim = 1;
                companionAnim = 1;
                npcStates = (int[][]) null;
                // newGameValues holds five values per character, in the order hp, mp, maxMp,
                // maxHp, level. Indices 0 to 4 are for character 0, 5 to 9 for character 1, and 10
                // is gold.
                hp[0] = newGameValues[0];
                mp[0] = newGameValues[1];
                maxMp[0] = newGameValues[2];
                maxHp[0] = newGameValues[3];
                level[0] = newGameValues[4];
                hp[1] = newGameValues[5];
                mp[1] = newGameValues[6];
                maxMp[1] = newGameValues[7];
                maxHp[1] = newGameValues[8];
                level[1] = newGameValues[9];
                weaponSlot[0] = weaponSlot[1] = armorSlot[0] = armorSlot[1] = helmetSlot[0] = helmetSlot[1]
                        = bootSlot[0] = bootSlot[1] = accessorySlot[0] = accessorySlot[1]
                        = experience[0] = experience[1] = menuCursor = 0;
                bonusPoints[0] = bonusPoints[1] = 0;
                gold = newGameValues[10];
                for (int i = 0; i < events.length; i++) {
                    events[i][5] = 0;
                }
                for (int i = 0; i < mapEventDefaults.length; i++) {
                    mapEvents[i][1] = mapEventDefaults[i];
                }
                // A save load below clears this again.
                newGame = true;
                choiceLines = (String[][]) null;
                currentDialog = dialogs[0];
                questStep = 0;
                step = 111111111;
                if (loadingSave) {
                    saveData = MainMIDlet.recordToInts(MainMIDlet.readRecord("GCJZNLS" + saveSlot), 1);
                    // The first read converts only one int, which holds the total int count. The
                    // second read uses that count to convert the whole record.
                    saveData = MainMIDlet.recordToInts(MainMIDlet.readRecord("GCJZNLS" + saveSlot), saveData[0]);
                    // The slot is reset once its record has been read.
                    saveSlot = 0;
                    step = 122222;
                    newGame = false;
                    mapId = saveData[1];
                    gold = saveData[9];
                    questStep = saveData[10];
                    counter = saveData[11];
                    heroTileX = saveData[12];
                    heroTileY = saveData[13];
                    heroStat = saveData[14];
                    this.weaponSlot[0] = saveData[18];
                    this.armorSlot[0] = saveData[19];
                    this.helmetSlot[0] = saveData[20];
                    bootSlot[0] = saveData[21];
                    accessorySlot[0] = saveData[22];
                    maxHp[0] = saveData[23];
                    maxMp[0] = saveData[24];
                    level[0] = saveData[25];
                    companionTileX = saveData[26];
                    companionTileY = saveData[27];
                    companionStat = saveData[28];
                    this.weaponSlot[1] = saveData[32];
                    this.armorSlot[1] = saveData[33];
                    this.helmetSlot[1] = saveData[34];
                    bootSlot[1] = saveData[35];
                    accessorySlot[1] = saveData[36];
                    maxHp[1] = saveData[37];
                    maxMp[1] = saveData[38];
                    level[1] = saveData[39];
                    hp[0] = saveData[40];
                    mp[0] = saveData[41];
                    hp[1] = saveData[42];
                    mp[1] = saveData[43];
                    this.bonusPoints[0] = saveData[44];
                    this.bonusPoints[1] = saveData[45];
                    step = 1444444444;
                    // The inventory is stored as a count followed by two rows of that length. For
                    // example, a count of 3 at index 46 means items at 47 to 52, with the NPC
                    // count at 53.
                    int stockSize = saveData[++readIndex];
                    if (stockSize == 0) {
                        inventory = (short[][]) null;
                    } else {
                        inventory = new short[2][stockSize];
                        for (int row = 0; row < 2; row++) {
                            for (int col = 0; col < stockSize; col++) {
                                inventory[row][col] = (short) saveData[++readIndex];
                            }
                        }
                    }
                    step = 1555555555;
                    int npcCount = saveData[++readIndex];
                    if (npcCount == 0) {
                        npcStates = (int[][]) null;
                    } else {
                        npcStates = new int[2][npcCount];
                        for (int row = 0; row < 2; row++) {
                            for (int col = 0; col < npcStates[0].length; col++) {
                                npcStates[row][col] = (byte) saveData[++readIndex];
                            }
                        }
                    }
                    step = 1666666666;
                    for (int i = 0; i < events.length; i++) {
                        events[i][5] = (short) saveData[++readIndex];
                    }
                    for (int i = 0; i < mapEvents.length; i++) {
                        mapEvents[i][1] = (short) saveData[++readIndex];
                    }
                }
                resetState = false;
            }
            step = 2;
            enemies = null;
            allies = null;
            Image image = null;
            byte[][] groundTiles = (byte[][]) null;
            byte[][] objectTiles = (byte[][]) null;
            byte[][] fightGroundTiles = (byte[][]) null;
            byte[][] fightObjectTiles = (byte[][]) null;
            step = 21111;
            actorSlots = new Actor[29];
            step = 2222;
            // reuse the resources of the previous map where they are the same
            if (groundLayer != null) {
                if (loadedImageId == mapResources[mapId][0]) {
                    image = groundLayer.image;
                }
                step = 2333;
                // Both layers come from the same mapValue file, so they are reused together.
                if (loadedMapValueId == mapResources[mapId][1]) {
                    groundTiles = groundLayer.tiles;
                    objectTiles = objectLayer.tiles;
                }
                // fightGround is null when the previous map had no fight map.
                if (fightGround != null && mapResources[mapId][2] == loadedFightMapId) {
                    fightGroundTiles = fightGround.tiles;
                    fightObjectTiles = fightObjects.tiles;
                }
            }
            step = 3;
            inputText = "";
            pageLines = (String[][]) null;
            fightObjects = null;
            fightGround = null;
            objectLayer = null;
            groundLayer = null;
            collision = (byte[][]) null;
            actors = null;
            controlledActor = null;
            needsRedraw = true;
            showMenu = true;
            menuOpen = false;
            scrolling = false;
            popupX = -30;
            popupY = -40;
            selection = -1;
            tick = 0;
            System.gc();
            step = 4;
            if (image == null) {
                image = MainMIDlet.loadImages("/mapImg" + mapResources[mapId][0], 0, 0)[0];
                loadedImageId = mapResources[mapId][0];
            }
            step = 411;
            if (groundTiles == null) {
                groundTiles = MainMIDlet.loadTileLayer("/mapValue" + mapResources[mapId][1], 0);
                objectTiles = MainMIDlet.loadTileLayer("/mapValue" + mapResources[mapId][1], 1);
            }
            step = 422;
            groundLayer = new TileMap(image, groundTiles, 16, 16, this);
            objectLayer = new TileMap(image, objectTiles, 16, 16, this);
            step = 433;
            // -1 means the map has no fight map, and fightGround stays null.
            if (mapResources[mapId][2] != -1) {
                if (fightGroundTiles == null) {
                    fightGroundTiles = MainMIDlet.loadTileLayer("/fightMap" + mapResources[mapId][2], 0);
                    fightObjectTiles = MainMIDlet.loadTileLayer("/fightMap" + mapResources[mapId][2], 1);
                    loadedFightMapId = mapResources[mapId][2];
                }
                fightGround = new TileMap(image, fightGroundTiles, 16, 16, this);
                fightObjects = new TileMap(image, fightObjectTiles, 16, 16, this);
            }
            step = 444;
            // A cell is blocked when either layer holds a tile listed for the current image id.
            // The object layer is read with the ground layer's dimensions.
            collision = new byte[groundLayer.tiles.length][groundLayer.tiles[0].length];
            for (int row = 0; row < groundLayer.tiles.length; row++) {
                for (int col = 0; col < groundLayer.tiles[0].length; col++) {
                    for (int k = blockedTiles[loadedImageId].length - 1; k >= 0; k--) {
                        if (groundLayer.tiles[row][col] == blockedTiles[loadedImageId][k]
                                || objectLayer.tiles[row][col] == blockedTiles[loadedImageId][k]) {
                            collision[row][col] = 1;
                            break;
                        }
                    }
                }
            }
            step = 5;
            int heroState = 0;
            int heroPhase = 0;
            int heroTimer = 0;
            int companionState = 0;
            int companionPhase = 0;
            int companionTimer = 0;
            int restore = 0;
            // On a plain map change, the previous hero's and companion's state, phase, timer and
            // animation carry over to the new actors.
            if (!loadingSave && !newGame && this.hero != null) {
                restore = 1;
                heroState = this.hero.state;
                heroPhase = this.hero.phase;
                heroTimer = this.hero.timer;
                heroAnim = this.hero.animId;
                companionState = companion.state;
                companionPhase = companion.phase;
                companionTimer = companion.timer;
                companionAnim = companion.animId;
            }
            step = 5111;
            int heroKind = 2;
            if (events[44][5] == 1) {
                heroKind = 0;
            }
            this.hero = new Actor(this, 0, heroKind, 0, heroAnim, 4, 0, heroStat, 1, heroTileX, heroTileY);
            companion = new Actor(this, 3, 1, 1, companionAnim, 5, 0, companionStat, 1, companionTileX, companionTileY);
            // The companion always starts hidden.
            companion.hidden = true;
            step = 5222;
            if (restore != 0) {
                this.hero.state = heroState;
                this.hero.phase = heroPhase;
                this.hero.timer = heroTimer;
                companion.state = companionState;
                companion.phase = companionPhase;
                companion.timer = companionTimer;
            }
            controlledActor = this.hero;
            controlledActor.isPlayer = true;
            // The view is computed from the player's position, and both layers get the same offset
            // so they scroll together.
            controlledActor.updateView(controlledActor.posX, controlledActor.posY);
            groundLayer.offsetX = objectLayer.offsetX = controlledActor.viewX;
            groundLayer.offsetY = objectLayer.offsetY = controlledActor.viewY;
            step = 5333;
            // Each actor record is 10 shorts, and 2 extra slots hold the companion and hero. For
            // example, 30 values give 3 NPCs and actorCount 5.
            actorCount = actorData[mapId].length / 10 + 2;
            actors = new Actor[actorCount];
            step = 5444;
            if (actorCount > 2) {
                for (int n = 0; n < actorCount - 2; n++) {
                    actors[n] = new Actor(this, actorData[mapId][n * 10 + 0], actorData[mapId][n * 10 + 1],
                            actorData[mapId][n * 10 + 2], actorData[mapId][n * 10 + 3], actorData[mapId][n * 10 + 4],
                            actorData[mapId][n * 10 + 5], actorData[mapId][n * 10 + 6], actorData[mapId][n * 10 + 7],
                            actorData[mapId][n * 10 + 8], actorData[mapId][n * 10 + 9]);
                    // An actor's slot must be below 29, the size of actorSlots.
                    actorSlots[actors[n].slot] = actors[n];
                }
            }
            step = 555555555;
            // The hero must stay last and the companion second last. The save loop above skips the
            // last entry.
            actors[actorCount - 1] = this.hero;
            actors[actorCount - 2] = companion;
            if (loadingSave) {
                // The saved animation ids are applied here because the actors only exist from this
                // point.
                this.hero.animId = saveData[7];
                this.hero.setAnim(this.hero.animId);
                this.hero.state = saveData[15];
                this.hero.phase = saveData[16];
                this.hero.timer = saveData[17];
                companion.animId = saveData[8];
                companion.setAnim(companion.animId);
                companion.state = saveData[29];
                companion.phase = saveData[30];
                companion.timer = saveData[31];
                // Each actor except the last one (the hero) takes seven ints: state, tile x, tile
                // y, action, progress, enabled and visible. The companion is included. readIndex
                // must still hold the position where the map-event reads ended.
                for (int n = 0; n < actors.length - 1; n++) {
                    actors[n].state = saveData[++readIndex];
                    // The old tile is cleared before the position changes and marked again only if
                    // the actor is visible, so tile occupancy follows the restored position.
                    actors[n].clearTile(actors[n].posX / 16, actors[n].posY / 16);
                    // Converts a tile to a pixel position. For example, tile 3 gives posX 3*16+8 =
                    // 56 and posY 3*16+12 = 60.
                    actors[n].posX = saveData[++readIndex] * 16 + 8;
                    actors[n].posY = saveData[++readIndex] * 16 + 12;
                    int action = saveData[++readIndex];
                    // Types 4 and 7 take the saved action as is. Any other type always gets facing
                    // = action % 4, and setAction only runs when the action is below 8. So action
                    // 6 sets action 2 and facing 2, while action 9 only sets facing 1.
                    if (actors[n].type != 4) {
                        if (actors[n].type != 7) {
                            if (action < 8) {
                                actors[n].setAction(action % 4);
                            }
                            actors[n].facing = action % 4;
                        } else {
                            actors[n].setAction(action);
                        }
                    } else {
                        actors[n].setAction(action);
                    }
                    actors[n].progress = saveData[++readIndex];
                    if (saveData[++readIndex] == 0) {
                        actors[n].enabled = false;
                    } else {
                        actors[n].enabled = true;
                    }
                    if (saveData[++readIndex] == 0) {
                        actors[n].hidden = true;
                    } else {
                        actors[n].hidden = false;
                    }
                    if (!actors[n].hidden) {
                        actors[n].markTile(actors[n].posX / 16, actors[n].posY / 16);
                    }
                }
                // Clearing loadingSave lets the next map change restore state from the previous
                // hero instead.
                saveData = null;
                loadingSave = false;
            }
            step = 566666666;
            // Map events whose flag is 1 and whose map matches the current map fire on entry.
            for (int n = 0; n < mapEvents.length; n++) {
                if (mapEvents[n][1] == 1 && mapEvents[n][0] == mapId) {
                    triggerEvent(n, false);
                }
            }
            step = 6;
            sortVisibleActors();
            int stage = 7;
            step = 72;
            MainMIDlet.loadTileLayer("", -1);
            if (mapId == 3 && events[57][5] == 1 && events[59][5] == 0) {
                this.hero.setAction(8);
            }
            refreshView();
            if (MainMIDlet.shorterScreen || MainMIDlet.shortScreen) {
                newGame = false;
            }
            // Reached only when nothing above threw; otherwise loading stays true.
            loading = false;
        } catch (Exception e) {
            System.out.println("initErro=" + step);
        }
    }

    // collects the actors on screen and orders them by y for drawing
    void sortVisibleActors() {
        drawOrder = new int[2][actorCount];
        visibleCount = 0;
        for (int i = 0; i < actorCount; i++) {
            // && binds tighter than ||, so a type 0 actor is included whatever its position.
            if (actors[i].posY + groundLayer.offsetY > 0
                    && actors[i].posY + groundLayer.offsetY < screenHeight + actors[i].height
                    && actors[i].posX + groundLayer.offsetX > -actors[i].width
                    && actors[i].posX + groundLayer.offsetX < screenWidth + actors[i].width || actors[i].type == 0) {
                // A type 7 actor's hidden flag is recomputed on every call. It is visible only if
                // npcStates has an entry with its npcId and state 0.
                if (actors[i].type == 7) {
                    actors[i].hidden = true;
                    if (npcStates != null) {
                        for (int j = 0; j < npcStates[0].length; j++) {
                            if (npcStates[0][j] == actors[i].npcId && npcStates[1][j] == 0) {
                                actors[i].hidden = false;
                                break;
                            }
                        }
                    }
                }
                if (!actors[i].hidden) {
                    drawOrder[0][visibleCount] = actors[i].posY;
                    drawOrder[1][visibleCount] = i;
                    visibleCount++;
                }
            }
        }
        // The sort swaps both rows together so each y stays paired with its actor index.
        for (int i = 0; i < visibleCount; i++) {
            for (int j = i; j < visibleCount; j++) {
                if (drawOrder[0][j] < drawOrder[0][i]) {
                    int y = drawOrder[0][i];
                    drawOrder[0][i] = drawOrder[0][j];
                    drawOrder[0][j] = y;
                    int index = drawOrder[1][i];
                    drawOrder[1][i] = drawOrder[1][j];
                    drawOrder[1][j] = index;
                }
            }
        }
    }
}
