import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends FullCanvas implements Runnable
{
    // Packs the active slot's non-empty entries as (type, stacks) pairs and writes them back into mapData
    public static final void storeSlotItems(int divisor)
    {
        byte[] packed = new byte[10];
        int kept = 0;
        int skipped = 0;
        for (int i = 0; i < entryCount(activeSlot); i++)
        {
            if (blockerTimers[i * 2 + 1] > 0)
            {
                // Entries with a zero or negative count leave no gap, because i - skipped is the
                // next free pair in the packed buffer.
                packed[(i - skipped) * 2] = (byte) blockerTimers[i * 2];
                byte stackSize = tileInfo[blockerTimers[i * 2] * recordSize + 2];
                // This is the ceiling of count over stack size. For example 21 items with stack
                // size 10 give 3 stacks.
                int stacks = (blockerTimers[i * 2 + 1] + stackSize - 1) / stackSize;
                // A single stack is never divided, so a kept entry always packs at least 1. For
                // example 25 items with stack size 10 give 3 stacks, and a divisor of 2 makes that
                // 1. The divisor must be non-zero whenever some entry has more than one stack.
                packed[(i - skipped) * 2 + 1] = (byte) (stacks > 1 ? stacks / divisor : stacks);
                kept++;
            }
            else
            {
                skipped++;
            }
        }
        mapData = replaceRange(mapData, truncate(packed, kept * 2), entryOffset(activeSlot), entryCount(activeSlot), 2);
        // The later offsets move by the change in byte length. For example 4 old entries with 3
        // kept move them by -2.
        shiftOffsets(activeSlot, (kept - entryCount(activeSlot)) * 2, 0);
    }

    protected final void showNotify()
    {
        autoPlay = true;
        loadSettings();
    }

    protected final void hideNotify()
    {
        autoPlay = true;
    }

    public static final int lookupValue(int key, int i)
    {
        byte[] arr = codeTable[i];
        for (int j = 0; j < arr.length; j += 2)
        {
            if (arr[j] == key)
            {
                // Returns the value paired with the first matching key, and 0 when the key is
                // missing.
                return arr[j + 1];
            }
        }
        return 0;
    }

    public static final int lookupAny(int key)
    {
        int val = lookupValue(key, 0);
        // No mapped value in the table is 0, so 0 means row 0 has no match and row 1 is tried.
        if (val != 0)
        {
            return val;
        }
        return lookupValue(key, 1);
    }

    public static final void runTask(int taskId)
    {
        pendingTask = taskId;
        (new Thread(instance)).start();

        // The caller spins until the new thread has taken the task id. A taskId of 0 would not
        // wait at all.
        while (pendingTask != 0)
        {
            Thread.yield();
        }
    }

    // Task -2 performs the loading steps one by one, task -1 keeps repainting
    public final void run()
    {
        int task = pendingTask;
        // Clearing this releases the busy-wait in runTask, so the task must be copied into the
        // local first.
        pendingTask = 0;
        Thread.currentThread().setPriority(1);

        do
        {
            if (AppState.exitRequested)
            {
                break;
            }
            switch (task)
            {
                case -2:
                    synchronized (this)
                    {
                        if (loadingActive)
                        {
                            // Each pass of the loop advances exactly one step. Since loadStep
                            // starts at -1, the first pass lands on 0, which matches no case.
                            // Steps past 12 do nothing.
                            loadStep++;
                            // A failing step is swallowed, and the next pass goes on with the
                            // following step.
                            try
                            {
                                switch (loadStep)
                                {
                                    case 1:
                                        loadTextSegment(0);
                                        break;

                                    case 2:
                                        loadIcons(0);
                                        break;

                                    case 3:
                                        loadContents();
                                        break;

                                    case 4:
                                        loadCharSet();
                                        break;

                                    case 5:
                                        loadLevel(0);
                                        break;

                                    case 6:
                                        loadLevel(1);
                                        break;

                                    case 7:
                                        panel2 = loadGrid("m3.tmp");
                                        break;

                                    case 8:
                                        bgBand = loadGrid("m1.tmp");
                                        break;

                                    case 9:
                                        bottomBand = loadGrid("m2.tmp");
                                        break;

                                    case 10:
                                        // This step creates the off-screen frame, along with the
                                        // Graphics that draws into it.
                                        frameImage = Image.createImage(imageWidth, imageHeight);
                                        canvasGraphics = frameImage.getGraphics();
                                        autoPlay = true;
                                        break;

                                    case 11:
                                        loadSettings();
                                        break;

                                    case 12:
                                        loadSounds();
                                        break;
                                }
                            }
                            catch (Exception exception)
                            {
                            }
                        }
                        break;
                    }

                case -1:
                    synchronized (this)
                    {
                        repaint();
                        serviceRepaints();
                        try
                        {
                            Thread.sleep(10L);
                        }
                        catch (InterruptedException interruptedexception)
                        {
                        }
                        break;
                    }
            }
            Thread.yield();
        }
        while (true);
    }

    public static final void saveRecord(ByteArrayOutputStream bytearrayoutputstream, String s)
    {
        try
        {
            RecordStore recordstore = RecordStore.openRecordStore(s, true);
            try
            {
                // This call fails when record 1 does not exist yet, and then the add creates it.
                // Any other store failure loses the save without notice.
                recordstore.setRecord(1, bytearrayoutputstream.toByteArray(), 0, bytearrayoutputstream.size());
            }
            catch (RecordStoreException recordstoreexception)
            {
                recordstore.addRecord(bytearrayoutputstream.toByteArray(), 0, bytearrayoutputstream.size());
            }
            recordstore.closeRecordStore();
        }
        catch (RecordStoreException recordstoreexception1)
        {
        }
    }

    public static final void saveSettings()
    {
        try
        {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            // The field order must match loadSettings exactly. The level and background index are
            // written as single signed bytes, so values above 127 come back negative.
            dataoutputstream.writeBoolean(GameUtil.soundEnabled);
            dataoutputstream.writeBoolean(GameUtil.musicEnabled);
            dataoutputstream.writeByte(currentLevel);
            dataoutputstream.writeByte(bgIndex);
            saveRecord(bytearrayoutputstream, "SETT");
        }
        catch (IOException ioexception)
        {
        }
    }

    public static final void loadSettings()
    {
        if (recordExists("SETT"))
        {
            DataInputStream datainputstream = null;
            try
            {
                RecordStore recordstore = RecordStore.openRecordStore("SETT", false);
                datainputstream = new DataInputStream(new ByteArrayInputStream(recordstore.getRecord(1)));
                // Fields are assigned as they are read, so a short or damaged record leaves the
                // earlier ones updated and the rest unchanged.
                GameUtil.setSoundEnabled(datainputstream.readBoolean());
                GameUtil.setMusicEnabled(datainputstream.readBoolean());
                currentLevel = datainputstream.readByte();
                bgIndex = datainputstream.readByte();
                recordstore.closeRecordStore();
            }
            catch (Exception exception)
            {
            }
        }
    }

    public static final void saveGame()
    {
        try
        {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            dataoutputstream.writeInt(progressCounter);
            dataoutputstream.writeInt(continueLevel);
            // The length goes out as one byte, and loadGame reads it back as a signed byte. The
            // array must therefore hold at most 127 bytes.
            dataoutputstream.writeByte(savedItems.length);
            dataoutputstream.write(savedItems);
            // Gold, bonus and energy keep only their low 16 bits.
            dataoutputstream.writeShort(gold);
            dataoutputstream.writeShort(bonus);
            dataoutputstream.writeByte(difficulty);
            dataoutputstream.writeShort(energy);
            dataoutputstream.writeShort(keyBuffer.length);
            dataoutputstream.write(keyBuffer);
            dataoutputstream.writeShort(stateFlags.length);
            dataoutputstream.write(stateFlags);

            short slotCount = (short)(slotTable.length / 13);
            dataoutputstream.writeShort(slotCount);
            // The current direction is stored in the active slot's last field, so it is kept in
            // the record.
            slotTable[activeSlot * 13 + 12] = (byte) baseDir;
            // Slot row 0 is written whole as bytes. The other rows keep only fields 0-5, 11 and
            // 12, as shorts.
            for (int i = 0; i < 13; i++)
            {
                dataoutputstream.writeByte(slotTable[i]);
            }
            for (int i = 1; i < slotCount; i++)
            {
                dataoutputstream.writeShort(slotTable[i * 13]);
                dataoutputstream.writeShort(slotTable[i * 13 + 1]);
                dataoutputstream.writeShort(slotTable[i * 13 + 2]);
                dataoutputstream.writeShort(slotTable[i * 13 + 3]);
                dataoutputstream.writeShort(slotTable[i * 13 + 4]);
                dataoutputstream.writeShort(slotTable[i * 13 + 5]);
                dataoutputstream.writeShort(slotTable[i * 13 + 11]);
                dataoutputstream.writeShort(slotTable[i * 13 + 12]);
            }
            dataoutputstream.writeShort(mapData.length);
            dataoutputstream.write(mapData);
            saveRecord(bytearrayoutputstream, "GAME");
        }
        catch (IOException ioexception)
        {
        }
    }

    public static final void loadGame()
    {
        if (recordExists("GAME"))
        {
            // loadContents runs before the record is read. The record then overwrites the values
            // it covers.
            loadContents();
            DataInputStream datainputstream = null;
            try
            {
                RecordStore recordstore = RecordStore.openRecordStore("GAME", false);
                datainputstream = new DataInputStream(new ByteArrayInputStream(recordstore.getRecord(1)));
                progressCounter = datainputstream.readInt();
                continueLevel = datainputstream.readInt();
                // This is read as a signed byte, so a stored length above 127 makes the array size
                // negative, and the load stops here.
                savedItems = new byte[datainputstream.readByte()];
                datainputstream.read(savedItems);
                gold = datainputstream.readShort();
                bonus = datainputstream.readShort();
                difficulty = datainputstream.readByte();
                energy = datainputstream.readShort();
                keyBuffer = readBytes(datainputstream, datainputstream.readShort());
                stateFlags = readBytes(datainputstream, datainputstream.readShort());
                short slotCount = datainputstream.readShort();
                // Slot rows are written into the existing slotTable, so it must already have room
                // for slotCount rows. Fields 6-10 of rows after 0 keep their current values.
                for (int i = 0; i < 13; i++)
                {
                    slotTable[i] = datainputstream.readByte();
                }
                for (int i = 1; i < slotCount; i++)
                {
                    slotTable[i * 13] = datainputstream.readShort();
                    slotTable[i * 13 + 1] = datainputstream.readShort();
                    slotTable[i * 13 + 2] = datainputstream.readShort();
                    slotTable[i * 13 + 3] = datainputstream.readShort();
                    slotTable[i * 13 + 4] = datainputstream.readShort();
                    slotTable[i * 13 + 5] = datainputstream.readShort();
                    slotTable[i * 13 + 11] = datainputstream.readShort();
                    slotTable[i * 13 + 12] = datainputstream.readShort();
                }
                mapData = readBytes(datainputstream, datainputstream.readShort());
                recordstore.closeRecordStore();
            }
            catch (Exception exception)
            {
                exception.printStackTrace();
            }
        }
    }

    public static final boolean recordExists(String s)
    {
        try
        {
            // The store is opened without creating it. Any failure counts as the record being
            // absent.
            RecordStore.openRecordStore(s, false).closeRecordStore();
            return true;
        }
        catch (Exception exception)
        {
            return false;
        }
    }

    public static final void loadSounds()
    {
        try
        {
            // The clips are named "0.amr" to "10.amr". If one fails, it and the later entries stay
            // null.
            gameSound = new GameUtil[11];
            for (int i = 0; i < 11; i++)
            {
                gameSound[i] = new GameUtil(i + ".amr");
            }
        }
        catch (Exception exception)
        {
        }
    }

    public static final GameCanvas instance = new GameCanvas();
    public static boolean autoPlay = true;
    public static boolean debugMode = false;
    public static short currentLevel = 1;
    public static short bgIndex = 2;
    public static short cursorIndex = 0;
    public static short dialogImage[] = null;
    public static short itemOrder[] = null;
    private static short currentSlot = 0;
    private static short playerY = 0;
    private static boolean attacking = false;
    private static int frameCount2 = 0;
    public static int gridSize = 16;
    public static byte tileMap[] = null;
    public static short baseDir = 12;
    public static byte mapGrid[][] = new byte[0x11][0x11];
    public static byte panel2[][] = new byte[2][16];
    public static byte bgBand[][] = new byte[1][16];
    public static byte bottomBand[][] = new byte[1][16];
    public static short mapHeight = 0;
    public static Image frameImage;
    public static Graphics canvasGraphics;
    public static boolean hasTarget = false;
    public static int gold = 1000;
    public static byte difficulty = 1;
    public static int bonus = 0;
    public static int energy = 250;
    public static short activeSlot = 0;
    public static short slotTable[];
    public static byte mapData[];
    public static byte recordSize = 9;
    public static byte tileInfo[];
    public static byte stateFlags[] = new byte[11];
    public static byte keyBuffer[] = new byte[16];
    public static short blockerTimers[];
    public static final int imageWidth = tileWidth * mapColumns;
    public static final int imageHeight = tileHeight * mapRows;
    public static byte savedItems[] = null;
    public static int progressCounter = 0;
    public static int continueLevel = -1;
    // Pairs of key code and mapped value; row 0 holds navigation keys, row 1 digit keys
    private static final byte codeTable[][] = {
        {
            -3, 2, -4, 5, -1, 1, -2, 6, -6, 120,
            -7, 121, -5, 8
        }, {
            51, 2, 56, 5, 50, 1, 55, 1, 52, 6,
            57, 6, 53, 8
        }
    };
    /**
     * A non-zero value means a task is waiting to be taken by the new thread.
     */
    private static int pendingTask = 0;
    public static boolean loadingActive = false;
    /**
     * -1 means the loading sequence has not started.
     */
    public static int loadStep = -1;
    public static GameUtil gameSound[] = null;

}
