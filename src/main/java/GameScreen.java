import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import app.net.Session;

public final class GameScreen extends GameCanvas implements Runnable {
    MusicPlayer music;
    InputStream resourceStream;
    DataInputStream dataStream;
    byte[][] levelData;
    private static DataInputStream reader = null;
    private long lastFrame = 0L;
    protected static int imageCount = 0;

    private static boolean newRecord = false;
    private static boolean closing = false;
    protected static int progress = 0;
    private static int closeCountdown = 0;
    private static int fadeLevel = 0;
    private static boolean firstLoad = true;
    public static byte soundIndex = 1;
    protected static boolean assetsReady = false;
    
    protected static final Thread[] threads = new Thread[]{null, null};
    
    protected static final String[] soundFiles = new String[]{"tune.mid", "skid.wav", 
    "skid.wav", "skid.wav", "skid.wav", "skid.wav", "beep.mid", "coll2.wav" };
    
    protected static GameScreen instance = null;
    
    protected static int lineCount = 0;
    protected static long startTime = 0L;    
    protected static byte currentSlot = 0;
    
    protected static final char[] nameChars = new char[12];
    
    protected static final int[] coins = new int[4];
    protected static final byte[] maxLevel = new byte[4];
    protected static final byte[] ownedLevels = new byte[4];
    protected static final boolean[] recorded = new boolean[4];
    
    protected static final byte[][] upgradeLevels = new byte[4][5];
    
    protected static final boolean[] unlocked = new boolean[12];
    
    protected static final char[][] savedMap = new char[12][];
    protected static final char[][] ghostData = new char[12][];
    protected static final String[] ghostNames = new String[12];
    protected static final int[] ghostTimes = new int[12];
    protected static final byte[] savedFlags = new byte[12];
    
    private static int scoreStatus = 0;
    
    private static String ghostLabel = null;
    
    protected static final String[] trackCodes = new String[]{"T01","T02","T03",
    "T04","T05","T06","T07","T08","T09","T10","T11","T12"};
    
    protected static final int[] bestTimes = new int[]{650,690,700,890,600,590,770,550,600,790,1270,800};
    protected static final char[] bestInitials = new char[]{'d','b','i','d','b','i','d','b','i','d','b','i',
    'd','b','i','d','b','i','d','b','i','d','b','i','d','b','i','d','b','i','d','b','i','d','b','i'};

    protected static final byte[] toggles = new byte[]{1,1,1,1};
    
    protected static byte[] secretCode = new byte[]{'1','9','6','7'};
    protected static final String[] recordNames = new String[6];
    protected static final long[] recordScores = new long[]{10000L,9000L,8000L,7000L,6000L,5000L};
    
    protected static boolean cheatActive = false;
    protected static final byte[] enteredDigits = new byte[4];
    protected static byte digitIndex = 0;
    
    protected static boolean keyRight = false;
    protected static boolean keyLeft = false;
    protected static boolean keyUp = false;
    protected static boolean keyDown = false;
    protected static boolean keyFire = false;
    
    protected static final String[] slotLabels = new String[4];
    
    protected static String labelPrefix = null;
    protected static String labelSuffix = null;
    protected static String trailerText = null;
    
    protected static final boolean[][] entryEnabled = new boolean[23][];

    protected static final String[][] menuTexts = new String[23][];
    protected static String ownedText;
    protected static String titleText; 
    protected static String loadingText;
    
    
    protected static Image logoImage = null;
    protected static Image gradientImage = null;
    
    protected static Image barEdge = null;
    protected static Image barBody = null;
    protected static Sprite barEdgeSprite = null;
    protected static Image barCap = null;
    protected static Sprite barCapSprite = null;
    protected static Image barFill = null;
    
    protected static final Image[] portraits = new Image[5];
    protected static final Image[] chopImages = new Image[5];
    
    
    protected static Sprite frameSprite = null;
    protected static Sprite tileSprite = null;
    
    protected static Image padImage = null;
    
    protected static boolean running = false;
    protected static boolean stateFlag = false;
    protected static boolean menuDrawn = false;
    
    protected static byte selectedIndex = 0;
    protected static byte subIndex = 0;
    protected static byte savedIndex = 0;
    
    
    protected static byte action = 21;
    protected static byte screen = 0;
    protected static byte lastScreen = 0;
    protected static byte returnScreen = 0;
    
    protected static String[] menuItems = null;
    protected static Image portrait = null;
    
    protected static byte[] actions = null;
    protected static byte[] itemTypes = null;
    
    protected static final char[] letters = new char[]{'A','A','A'};
    
    protected static String hintText;
    protected static String rulesText;
    protected static String creditsText;
    protected static String levelText;
    protected static String helpText;
    protected static String aboutText;
    protected static String raceLabel;
    
    protected static final short[][] upgradeCosts = new short[][]{
    {250,700,1250,2000,3500},
    {500,1000,3000},
    {250,700,1250,2000,3500},
    {250,700,1250,2000,3500},
    {250,500,1000,1500,2000}};
    
    protected static boolean scrollReset = false;
    protected static int scrollX = 0;
    protected static int secondLabelWidth = 0;
    protected static int firstLabelWidth = 0;
    
    protected static final int[] menuMargin = new int[]{30,30,10,30,10,2,10,10,30,50,30,20,55,30,75,10,2,2,2,2,2,2,30};
    protected static final int[] menuTop = new int[]{30,30,30,30,10,10,10,10,10,30,30,10,30,30,50,10,10,10,10,10,10,10,10};
    protected static String detailTitle;
    protected static String levelLabel;
    protected static String priceLabel;
    
    protected static String pendingText = "";
    protected static final String[] yesNoTexts = new String[2];
    
    protected static String detailText = null;
    protected static String statusText = null;
    protected static String bannerText = null;
    
    protected static int maxLabelWidth = 0;
    
    protected static final String[] rowLabels = new String[5]; 
    
    protected static final byte[][] columnTypes = new byte[][]{{0},{0x00, 0x02},{0x00, 0x03},{0x00, 0x03},{0x01, 0x04},
    {0x00},{0x00, 0x02},{0x00, 0x02},{0x00},{0x00, 0x02},{0x00, 0x03},{0x00},{0x00},{0x00},{0x00, 0x02},{0x00, 0x02},
    {0x00, 0x04},{0x00},{0x00},{0x00},{0x00},{0x00},{0x00, 0x02}};
    
    
    protected static final byte[] backTargets = new byte[]{21,22,22,22,12,21,12,12,21,12,22,21,21,
    21,12,12,43,21,21,21,21,21,12};
    

    protected static final byte[][] screenOptions = new byte[][]{{0x00, 0x18, 0x02, 0x1D, 0x04, 0x05, 0x06},
    {0x0E, 0x0F, 0x23, 0x25, 0x16},
    {0x15, 0x0B, 0x0B, 0x0B, 0x17},
    {0x01, 0x01, 0x01, 0x01},
    {0x11, 0x11, 0x11, 0x11, 0x11, 0x11, 0x11, 0x15},
    {0x0C},
    {0x1C, 0x1C, 0x1C, 0x1C, 0x1C},
    {0x1B, 0x1B, 0x1B, 0x1B, 0x1B, 0x1B, 0x1B, 0x1B, 0x1B, 0x1B, 0x1B, 0x1B},
    {0x24, 0x24, 0x24, 0x24, 0x24},
    {0x21},
    {0x1A, 0x14, 0x26, 0x04, 0x0E},
    {0x0C},
    {0x1E},
    {0x1E, 0x0E, 0x23, 0x04, 0x1F},
    {0x06},
    {0x1B},
    {0x27},
    {0x1A},
    {0x30},
    {0x31},
    {0x30},
    {0x31},
    {0x27, 0x28, 0x29, 0x2A}};
    
    
    protected static final byte[][] optionFlags = new byte[][]{{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00},
    {0x01, 0x01, 0x01, 0x01, 0x00},
    {0x02, 0x05, 0x05, 0x05, 0x00},
    {0x06, 0x06, 0x06, 0x06},
    {0x04, 0x04, 0x04, 0x04},
    {0x02},
    {0x02, 0x02, 0x02, 0x02, 0x02},
    {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00},
    {0x00, 0x00, 0x00, 0x00, 0x00},
    {0x02},
    {0x00, 0x00, 0x00, 0x00, 0x01},
    {0x06},
    {0x02},
    {0x00, 0x01, 0x01, 0x00, 0x00},
    {0x02},
    {0x02},
    {0x02, 0x02},
    {0x02},
    {0x02},
    {0x02},
    {0x02},
    {0x02},
    {0x00, 0x00, 0x00, 0x01}};
    
    protected static Vector items = null;
    protected static boolean paused = false;
    
    protected static byte state = 0;
    
    protected static long counter = 0L;
    
    protected static Font smallFont = null;
    protected static Font largeFont = null;
    protected static GameMIDlet midlet;
    
    protected static byte introStage = 0;
    protected static long introTime = 0L;
    
    protected static Image titleImage = null;
    protected static Image buttonImage = null;
    protected static byte selectedLevel = 0;
    
    protected static final byte[] levelIcon = new byte[]{0,0,2,0,
    0,3,0,0,1,0,0,4};
    protected static final int[][] levelScores = new int[][]{{250,150,100},{500,300,200},{1000,0,0},
    {2000,1000,500},{3000,1500,750},{5000,0,0},{7500,3000,1500},{10000,4000,2000},{15000,0,0},{20000,10000,5000},
    {40000,20000,10000},{100000,0,0}};
    
    protected static final short[] thresholds = new short[]{0,50,100,
    200,300,500,750,1000,2500,5000,10000,20000};
    
    public static final String[] slotTitles = new String[4];
    public static final String[] slotSubtitles = new String[4];
    public static final String[] tips = new String[5];
    
    
    protected static Image markerOn = null;
    protected static Image markerOff = null;
    protected static Image crossImage = null;
    protected static Image hudLeft = null;
    protected static Image hudRight = null;
    protected static Image nitroImage = null;
    protected static Image nitroFlag = null;
    protected static Image posImage = null;
    protected static Image mphImage = null;
    protected static Sprite chevronSprite = null;
    public static String unityDeployed;
    public volatile int unusedCounterA = 0;
    public volatile int unusedCounterB = 0;
    
    public GameScreen() {
        super(false);
    }
    
    public GameScreen(GameMIDlet midlet) {
        super(false);
        
        setFullScreenMode(true);
        
        ScoreSync.init(midlet);
        
        if(ScoreSync.enabled) {
            toggles[3] = 1;
        }else {
            toggles[3] = 0;
        }
        
        for(int i2 = 0; i2 < unlocked.length; i2++) {
            unlocked[i2] = true;
            savedFlags[i2] = 0;
        }
        
        smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        largeFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        this.midlet = midlet;
        instance = this;
        
        TrackRenderer.core = this;
        
        try {
            threads[0] = new Thread(this);
            threads[0].start();
        } catch (Throwable th2) {
        }
    }
    
    private static void loadText() throws Exception {
        reader = new DataInputStream(Class.forName("GameMIDlet").getResourceAsStream("/EN.bin"));
        reader.readShort();
        
        for(int i2 = 0; i2 < recordNames.length; i2++) {
            if(null == recordNames[i2]) {
                recordNames[i2] = reader.readUTF();
            }else {
                reader.readUTF();
            }
        }
        
        for(int i2 = 0; i2 < slotTitles.length; i2++) {                
            slotTitles[i2] = reader.readUTF();
        }
        
        for(int i2 = 0; i2 < tips.length; i2++) {
            tips[i2] = reader.readUTF();
        }
        
        titleText = reader.readUTF();
        
        yesNoTexts[0] = reader.readUTF();
        yesNoTexts[1] = reader.readUTF();
        detailText = reader.readUTF();
        
        for(int i2 = 0; i2 < rowLabels.length; i2++) {
            rowLabels[i2] = reader.readUTF();
        }
        
        detailTitle = reader.readUTF();
        levelLabel = reader.readUTF();
        priceLabel = reader.readUTF();
        
        if(firstLoad) {
            menuTexts[0] = new String[7];
            menuTexts[1] = new String[5];
            menuTexts[2] = new String[5];
            menuTexts[3] = new String[1];
            menuTexts[4] = new String[8];
            menuTexts[5] = new String[1];
            menuTexts[6] = new String[5];
            menuTexts[7] = new String[12];
            menuTexts[8] = null;
            menuTexts[9] = new String[1];
            menuTexts[10] = new String[5];
            menuTexts[11] = new String[1];
            menuTexts[12] = new String[1];
            menuTexts[13] = new String[5];
            menuTexts[14] = new String[1];
            menuTexts[16] = new String[2];
            menuTexts[17] = new String[1];
            menuTexts[18] = new String[3];
            menuTexts[19] = new String[1];
            menuTexts[20] = new String[1];
            menuTexts[21] = new String[1];
        }else {
            menuTexts[4] = new String[8];
        }
        
        for(int i3 = 0; i3 < 15; i3++) {
            if(null != menuTexts[i3]) {
                for(int i2 = 0; i2 < menuTexts[i3].length; i2++) {
                    menuTexts[i3][i2] = reader.readUTF();
                }
            }
        }
        
        menuTexts[22] = menuTexts[7];
        
        hintText = reader.readUTF();
        rulesText = reader.readUTF();
        creditsText = reader.readUTF();
        levelText = reader.readUTF();
        helpText = reader.readUTF();
        aboutText = reader.readUTF();
        raceLabel = reader.readUTF();
        
        for(int i2 = 0, i3 = 3; i2 < 4; i2++, i3--) {
            if(i2 == 3) {
                TrackRenderer.countdownTexts[i2] = reader.readUTF();
            }else {
                TrackRenderer.countdownTexts[i2] = "" + i3;
            }
        }
        
        for(int i2 = 0; i2 < TrackRenderer.results.length; i2++) {
            TrackRenderer.results[i2] = reader.readUTF();
        }
        
        Racer.message = reader.readUTF();
        ownedText = reader.readUTF();
        
        for(int i2 = 0; i2 < slotSubtitles.length; i2++) {
            slotSubtitles[i2] = reader.readUTF();
        }
        
        for(int i2 = 0; i2 < slotLabels.length; i2++) {
            slotLabels[i2] = reader.readUTF();
        }
        
        for(int i2 = 16; i2 <= 21; i2++) {
            if(null != menuTexts[i2]) {
                for(int i3 = 0; i3 < menuTexts[i2].length; i3++) {
                    menuTexts[i2][i3] = reader.readUTF();
                }
            }
        }
        
        statusText = reader.readUTF();
        bannerText = reader.readUTF();
        labelPrefix = reader.readUTF();
        labelSuffix = reader.readUTF();
        trailerText = reader.readUTF();
        
        for(int i2 = 0; i2 < entryEnabled.length; i2++) {
            if(null != menuTexts[i2]) {
                if(i2 == 3) {
                    entryEnabled[i2] = new boolean[screenOptions[i2].length];
                }else {
                    entryEnabled[i2] = new boolean[menuTexts[i2].length];
                }
                
                for(int i3 = 0; i3 < entryEnabled[i2].length; i3++) {
                    entryEnabled[i2][i3] = true;
                }
                
            }
        }
        
        if(!ScoreSync.enabled) {
            entryEnabled[10][2] = false;
        }
        
        loadingText = reader.readUTF();
        reader.close();
        reader = null;
        
        for(int i2 = 0; i2 < yesNoTexts.length; i2++) {
            if(smallFont.stringWidth(yesNoTexts[i2]) > maxLabelWidth) {
                maxLabelWidth = smallFont.stringWidth(yesNoTexts[i2]);
            }
        }
        
        unityDeployed = midlet.getAppProperty("UNITYDEPLOYED");
        
        if(unityDeployed == null) {
            entryEnabled[1][3] = false;
            
            String[] temp = new String[6];
            
            for(int i2 = 0; i2 < temp.length; i2++ ) {
                temp[i2] = menuTexts[4][i2];
            }
            
            menuTexts[4] = null;
            menuTexts[4] = new String[6];
            
            for(int i2 = 0; i2 < temp.length; i2++) {
                menuTexts[4][i2] = temp[i2];
            }
            
            temp = null;
            screenOptions[4] = null;
            screenOptions[4] = new byte[6];
            
            screenOptions[4][0] = 0x11;
            screenOptions[4][1] = 0x11;
            screenOptions[4][2] = 0x11;
            screenOptions[4][3] = 0x11;
            screenOptions[4][4] = 0x11;
            screenOptions[4][5] = 0x15;
           
        }
        
        firstLoad = false;
    }
    
    public static final void syncOnlineOption() {
        if(toggles[3] == 1) {
            entryEnabled[10][2] = true;
            ScoreSync.enabled = true;
        }else{
            entryEnabled[10][2] = false;
            ScoreSync.enabled = false;
        }
    }
    
    
    protected static final void loadImages() {
        for(int i2 = 0; i2 < portraits.length; i2++) {
            switch (i2){
                case 0:
                    if(portraits[i2] == null) {
                        portraits[i2] = loadImage("/Tej.png");
                    }
                    break;                
                case 1:
                    portraits[i2] = loadImage("/tyrese.png");
                    break;                      
                case 2:
                    portraits[i2] = loadImage("/Suki.png");
                    break;                     
                case 3:
                    portraits[i2] = loadImage("/slapjack.png");
                    break;                       
                case 4:
                    portraits[i2] = loadImage("/Bri.png");
                    break;
                default:
                    break;
            }
        }
    }
    
    protected static final void loadResources() throws Exception {
        for (int i = 0, i2 = 0; i < 12; i += 3, i2++) {
            GameMIDlet.engine.loadResource("/bg.dat");
            TrackRenderer.carImages[i2] = loadImageBytes(GameMIDlet.engine.levelData[i], 0, GameMIDlet.engine.levelData[i].length);
            GameMIDlet.engine.releaseResource();
        }
         
        for(int i = 0; i < chopImages.length; i++){
            chopImages[i] = loadImage("/chop" + i + ".png");
        }
        
        chevronSprite = new Sprite(Image.createImage("/chev.png"));
        frameSprite = new Sprite(Image.createImage("/pl.png"));
        tileSprite = new Sprite(Image.createImage("/pg.png"));
        padImage = loadImage("/pad.png");

        if(null == buttonImage) {
            buttonImage = loadImage("/dbi.png");
            titleImage = loadImage("/ul.png");
        }
         
        loadImages();
    }
    
    protected static final void releaseResources() {
        for (int i = 0; i < chopImages.length; i++) {
            chopImages[i] = null;
        }
        
        for(int i = 0; i < TrackRenderer.carImages.length; i++) {
            TrackRenderer.carImages[i] = null;
        }
        
        frameSprite = null;
        tileSprite = null;
        
        buttonImage = null;
        titleImage = null;
        padImage = null;
        
        for(int i = 0; i < portraits.length; i++) {
            if(i != 0) {
                portraits[i] = null;
            }
        }
        
        portrait = null;
        menuItems = null;
        
        for(int i = 0; i < slotTitles.length; i++) {
            slotTitles[i] = null;
            slotSubtitles[i] = null;
        }
        
        for(int i = 0; i < tips.length; i++) {
            tips[i] = null;
        }
        
        for(int i = 0; i < menuTexts.length - 1; i++) {
            if(null != menuTexts[i]) {
                for(int i2 = 0; i2 < menuTexts[i].length; i2++) {
                    if(i != 13 && i != 4 && i != 7) { 
                        menuTexts[i][i2] = null;
                    }
                }
            }
        }
    }
    
    protected static final short scaleValue(short value, short divisor, int multiplier) {
        short result = 0;
        if(value != 0) {
            result = (short)((value * (divisor + 1)) / multiplier);
        }
        return result;
    }
    
    public final void run() {
        if (state != 0) {
            while (running) {
                if (!isShown() && state != 0 && state != 1 
                && state != 14 && screen != 8) {
                    goBack();
                }
                try {
                    if (lastFrame == 0L) {
                        lastFrame = System.currentTimeMillis();
                        startTime = lastFrame;
                        tick();
                    } else {
                        Thread.sleep(30L);
                        if (state == 12 && !TrackRenderer.countdown 
                        && !TrackRenderer.raceEnded && !TrackRenderer.gameOver && !paused) {
                            TrackRenderer.lastTime++;
                        }

                        lastFrame = System.currentTimeMillis();
                        instance.tick();
                    }
                } catch (Throwable th) {
                    
                }
            }
        } else {
            try {
                titleImage = loadImage("/ul.png");
                buttonImage = loadImage("/dbi.png");
                logoImage = loadImage("/glog.png");
                
                midlet.display.setCurrent(this);
                
                setState((byte)1);
                
                if (lastFrame == 0L) {
                    lastFrame = System.currentTimeMillis();
                    tick();
                }
                
                running = true;
                
                threads[0] = new Thread(this);
                threads[0].start();
                
                music = new MusicPlayer(soundFiles);
                
                loadText();
                loadRecords();
                
                if(toggles[1] == 1) {
                    playTrack((byte)0);
                }
                
                gradientImage = loadImage("/bgrad.png");
                barEdge = loadImage("/sbed.png");
                barEdgeSprite = new Sprite(barEdge);
                barBody = loadImage("/sbbod.png");
                barCap = loadImage("/sked.png");
                barCapSprite = new Sprite(barCap);
                barFill = loadImage("/skbod.png");
                
                loadResources();

                assetsReady = true;
                
                TrackRenderer.loadSineTable();
            } catch (Throwable th2) {
            }
        }
    }
    
    protected static final void goBack() {
        if (!paused) {
            paused = true;
            if (screen == 12 || screen == 13) {
                setState((byte)14);
                changeScreen((byte)32);
                return;
            }
            if (state == 12) {
                setScreen((byte)13);
            } else {
                if(screen == 4 && selectedIndex == 7) {
                    selectedIndex = 0;
                    items = wrapText(174, menuItems[selectedIndex], smallFont);
                }
                setScreen((byte)12);
            }
            setState((byte)14);
            changeScreen((byte)32);
        }
    }
    
    protected static final void changeScreen(byte nextAction) {
        if (screen == 11 && nextAction == 12) {
            if (newRecord) {
                newRecord = false;
                nextAction = 26;
            }
        }
        if (screen == 7 && nextAction == 27) {
            if (tryPurchase(selectedIndex, false)) {
                nextAction = 21;
            }else if(levelIcon[selectedIndex] != 0) {
                nextAction = 34;
            }
        }
        action = nextAction;
        
        if (action == 5 || action == 12 || action == 16
        || action == 6 || action == 25 || action == 4 
        || action == 29 || action == 1 || action == 22
        || action == 0 || action == 17 || action == 27 
        || action == 23 || action == 2 || action == 20 
        || action == 24 || action == 34) {
            fadeLevel = 0;
            closeCountdown = 4;
            closing = true;
        }
    }  
    
    protected static final void resetFlags() {
        paused = false;
        keyFire = false;
        keyDown = false;
        keyUp = false;
        keyLeft = false;
        keyRight = false;
    }
    
    // device key codes: -1 up, -6 down, -2 left, -5 right, -20 select, -21 and -22 soft keys
    protected final void keyPressed(int keyCode) {
        if (state == 12 && 
        !TrackRenderer.gameOver && 
        !TrackRenderer.raceEnded) {
            if (keyCode == -22) {
                goBack();
            } else if (keyCode == KEY_NUM4 || keyCode == -2) {
                if (keyRight) {
                    keyRight = false;
                }
                keyLeft = true;
            } else if (keyCode == KEY_NUM6 || keyCode == -5) {
                if (keyLeft) {
                    keyLeft = false;
                }
                keyRight = true;
            } else if (keyCode == KEY_NUM5 || keyCode == -20) {
                keyFire = true;
            } else if (keyCode == KEY_NUM2 || keyCode == -1) {
                keyUp = true;
            } else if (keyCode == KEY_NUM8 || keyCode == -6) {
                keyDown = true;
            } else if (keyCode == -21 && paused) {
                    paused = false;
            }
        } else if (state == 14 && !closing) {
            if (screen == 0 || screen == 1 || screen == 3 
            || screen == 9 || screen == 10 || screen == 13 
            || screen == 8) {
                if (keyCode == KEY_NUM8 || keyCode == -6) {
                    changeScreen((byte)10);
                } else if (keyCode == KEY_NUM2 || keyCode == -1) {
                    changeScreen((byte)9);
                }
                if (screen == 10) {
                    if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
                        enteredDigits[digitIndex] = (byte)keyCode;
                        digitIndex++;
                        if (digitIndex > enteredDigits.length - 1) {
                            digitIndex = 0;
                        }
                    }
                    if (keyCode == KEY_POUND && !cheatActive) {
                        applyCheat();
                    }
                }
            } else if (screen == 2 || screen == 6 || screen == 7 || screen == 22) {
                if (keyCode == -5 || keyCode == KEY_NUM6) {
                    changeScreen((byte)7);
                } else if (keyCode == KEY_NUM4 || keyCode == -2) {
                    changeScreen((byte)8);
                }
                if(screen == 22 || itemTypes[selectedIndex] == 5) {
                    if (keyCode == KEY_NUM2 || keyCode == -1) {
                        changeScreen((byte)9);

                    } else if (keyCode == KEY_NUM8 || keyCode == -6) {
                        changeScreen((byte)10);
                    }
                }
            }

            if (keyCode == -21 || keyCode == KEY_NUM5 || keyCode == -20) {
                if (screen == 22) {
                    changeScreen(actions[subIndex]);
                } else if(screen != 7 || selectedIndex <= maxLevel[currentSlot]) {
                    changeScreen(actions[selectedIndex]);
                }
            } else if (keyCode == -22) {
                changeScreen(backTargets[screen]);
            }
        }
    }

    protected final void keyRepeated(int keyCode) {}
    
    protected final void keyReleased(int keyCode) {
        if (state == 12) {
            if (keyCode != -22) {
                if (keyCode == KEY_NUM4) {
                    keyLeft = false;
                } else if (keyCode == -2) {
                        keyLeft = false;
                } else if (keyCode == KEY_NUM6) {
                    keyRight = false;
                } else if (keyCode == -5) {
                    keyRight = false;
                } else if (keyCode == KEY_NUM5) {
                    keyFire = false;
                } else if (keyCode == -20) {
                    keyFire = false;
                } else if (keyCode == KEY_NUM2) {
                    keyUp = false;
                } else if (keyCode == -1) {
                    keyUp = false;
                } else if (keyCode == KEY_NUM8) {
                    keyDown = false;
                } else if (keyCode == -6) {
                    keyDown = false;
                }
            }
        }
    }
    
    private static void applyCheat() {
        boolean flag = true;
        
        cheatActive = true;
        
        for(int i = 0; i < enteredDigits.length; i++) {
            if(enteredDigits[i] != secretCode[i]) {
                flag = false;
                break;
            }
        }
        
        if(flag) {
            coins[currentSlot] = coins[currentSlot] + 10000;
            saveSlot("player",3);
            ownedLevels[currentSlot] = 11;
            maxLevel[currentSlot] = 11;
            saveSlot("player",5);
            saveSlot("player",4);
        }
        
        digitIndex = 0;
        
        for(int i = 0; i < enteredDigits.length; i++) {
            enteredDigits[i] = 0;
        }
        
        cheatActive = false;
    }
    
    protected static final Image loadImageBytes(byte[] data, int offset, int length) {  
        Image image = null;
        try {
            image = Image.createImage(data, offset, length);
        } catch (Exception e) {
        }
        return image;
    }
    
    protected static final Image loadImage(String path) {    
        Image image = null;
        try {
            image = Image.createImage(path);
        } catch(Exception e) {
        }
        return image;
    }
    
    private static void tickTrack() {
        if(TrackRenderer.countdown) {
            if(TrackRenderer.countdownTimer == 40 || TrackRenderer.countdownTimer == 36 || TrackRenderer.countdownTimer == 30) {
                playTrack((byte)6);
            }else if(TrackRenderer.countdownTimer == 20) {
                playTrack((byte)6);
            }
            
            try {
                Thread.sleep(300L);
            }catch(Exception e) {
                
            }
            
            TrackRenderer.countdownTimer = (byte)(TrackRenderer.countdownTimer - 2);
            
            if(TrackRenderer.countdownTimer > 40) {
                TrackRenderer.countdownStep = 0;
            }else if(TrackRenderer.countdownTimer > 30) {
                TrackRenderer.countdownStep = 1;
            } else if (TrackRenderer.countdownTimer > 20) {
                TrackRenderer.countdownStep = 2;
            } else if (TrackRenderer.countdownTimer >= 10) {
                TrackRenderer.countdownStep = 3;
            } else {
                TrackRenderer.countdown = false;
                TrackRenderer.countdownStep = 0;
            }
        }
        
        TrackRenderer.advanceTrack();
        TrackRenderer.projectRows();      

        if (TrackRenderer.raceEnded || TrackRenderer.gameOver) {
            TrackRenderer.menuOffset -= 2;
            if (TrackRenderer.menuOffset < 0) {
                TrackRenderer.menuOffset = 0;
            }
            if (TrackRenderer.menuOffset <= 0) {
                if (!recorded[currentSlot]) {
                    newRecord = addScore();
                    if (TrackRenderer.paused) {
                        recorded[currentSlot] = true;
                    }
                }
                showResults();
            }
        }
    }
    
    protected static final void playTrack(byte index) {
        if (toggles[0] == 1 || index == 0) {
            // index 1 cycles through the sounds 1 to 4
            if(index == 1) {
                soundIndex++;
                
                if(soundIndex == 5) {
                    soundIndex = 1;
                }
                index = soundIndex;
            }
            MusicPlayer.playTrack(index);
        }
    }
    
    private static final void wrapLetter() {
        if (letters[selectedIndex - 1] > 'Z') {
            letters[selectedIndex - 1] = 'A';
        }
        if (letters[selectedIndex - 1] < 'A') {
            letters[selectedIndex - 1] = 'Z';
        }
    }

    private static final void wrapSubIndex() {
        int min = 0;
        int length = 0;
        length = actions.length - 1;
        
        if (subIndex < min) {
            subIndex = (byte)length;
        }
        if (subIndex > length) {
            subIndex = (byte)min;
        }
    }
    
    private static final void wrapIndex() {
        int min = 0;
        int length = 0;
        
        if (itemTypes[0] == 2 && screen != 6 && screen != 7 && screen != 22) {
            min = 1;
        }
        
        if(screen == 22) {
            length = screenOptions[7].length - 1;
        }else {
            length = actions.length - 1;
        }
        
        if(screen != 6 && screen != 7 && screen != 22) {
            if (selectedIndex < min) {
                selectedIndex = (byte)length;
            }
            if (selectedIndex > length) {
                selectedIndex = (byte)min;
            }
        }else {
            if (selectedIndex < min) {
                selectedIndex = (byte)min;
            }
            if (selectedIndex > length) {
                selectedIndex = (byte)length;
            }
        }
    }
    
    private static void resetSlot() {
        coins[currentSlot] = 0;
        maxLevel[currentSlot] = 0;
        ownedLevels[currentSlot] = 0;
        for (int i = 0; i < upgradeLevels[currentSlot].length; i++) {
            upgradeLevels[currentSlot][i] = 0;
        }
        saveSlot("player", 2);
        saveSlot("player", 3);
        saveSlot("player", 4);
        saveSlot("player", 5);
        saveSlot("playerhs", 3);
    }
    
    private static void handleAction() {
        if (action != 21) {            
            if (closeCountdown > 0) {
                return;
            }
            menuDrawn = false;
            if (action == 22) {
                letters[0] = 'A';
                letters[1] = 'A';
                letters[2] = 'A';
                setScreen((byte)0);
            }
            if (action == 0) {
                stateFlag = true;
                setScreen((byte)3);
            } else if (action == 1) {
                currentSlot = selectedIndex;
                
                if (nameChars[currentSlot * 3] == '\u0000') {
                    setScreen((byte)2);
                    items = wrapText(156, menuItems[0], smallFont);
                } else if(stateFlag) {
                    setScreen((byte)9);
                }else {
                    setScreen((byte)10);
                }
            } else if (action == 24) {
                stateFlag = false;                        
                setScreen((byte)3);
            } else if (action == 23) {
                for(int i = currentSlot * 3, i2 = 0; i < currentSlot * 3 + 3; i++, i2++) {
                    nameChars[i] = letters[i2];
                }
                letters[0] = 'A';
                letters[1] = 'A';
                letters[2] = 'A';
                resetSlot();
                setScreen((byte)10);
            } else if (action == 38) {
                setScreen((byte)22);
                selectedIndex = maxLevel[currentSlot];
                if(subIndex == 0 && unlocked[selectedIndex]) {
                    subIndex++;
                }
            } else if(action == 42) {
                if(savedFlags[selectedIndex] == 1) {
                    savedFlags[selectedIndex] = 0;
                }else {
                    savedFlags[selectedIndex] = 1;
                }
                
                saveSlot("connect", 2);
            }else if (action == 40) {
                state = 18;
                savedIndex = selectedIndex; 
                instance.repaint();
                instance.serviceRepaints();
                
                try {
                    ScoreSync.load(false, trackCodes[selectedIndex]);
                }catch(Throwable th) {
                    
                }
                
                state = 14;
                
                if(ScoreSync.status < 0) {
                    changeScreen((byte)44);
                }else {
                   ghostData[selectedIndex] = ScoreSync.charTable;
                   ghostNames[selectedIndex] = String.valueOf(ScoreSync.label);
                   ghostTimes[selectedIndex] = ScoreSync.index;
                   saveSlot("connect", 1);
                   saveSlot("ghost", 4);
                   saveSlot("ghost", 3);
                   changeScreen((byte)45);
                }
                return;
            } else if(action == 41) {
                state = 18;
                savedIndex = selectedIndex; 
                instance.repaint();
                instance.serviceRepaints();
                
                try {
                    ScoreSync.load(true, trackCodes[selectedIndex]);
                }catch(Throwable th) {
                    
                }
                
                state = 14;
                
                if(ScoreSync.status < 0) {
                    changeScreen((byte)44);
                }else {
                   ghostData[selectedIndex] = ScoreSync.charTable;
                   ghostNames[selectedIndex] = String.valueOf(ScoreSync.label);
                   ghostTimes[selectedIndex] = ScoreSync.index;
                   saveSlot("connect", 1);
                   saveSlot("ghost", 4);
                   saveSlot("ghost", 3);
                   changeScreen((byte)45);
                }
                return;
            }else if(action == 39) {
                char[] temp;
                
                if(screen == 22) {
                    selectedLevel = selectedIndex;
                }
                
                savedIndex = selectedIndex;
                state = 17;
               
                instance.repaint();
                instance.serviceRepaints();                
                
                if(screen == 22) {
                    ScoreSync.headerBuffer = savedMap[selectedIndex];
                    ScoreSync.submit(bestTimes[selectedIndex], trackCodes[selectedIndex]);
                }else {
                    ScoreSync.submit(bestTimes[selectedLevel], trackCodes[selectedLevel]);                   
                }
                
                ghostLabel = ScoreSync.scratch.toString();
                scoreStatus = ScoreSync.status;
                temp = new char[]{nameChars[currentSlot * 3], nameChars[currentSlot * 3 + 1], 
                nameChars[currentSlot * 3 + 2]};
                
                ScoreSync.submitScore(coins[currentSlot], temp);
                
                state = 14;
                
                if(scoreStatus < 0) {
                    changeScreen((byte)46);
                }else {
                    unlocked[selectedLevel] = true;
                    saveSlot("ghost", 1);
                    changeScreen((byte)47);
                }
                return;
            } else if(action == 49) {
                setScreen((byte)22);
                selectedIndex = savedIndex;
                return;
            } else if(action == 48) {
                if(lastScreen != 16) {
                    setScreen((byte)22);
                    selectedIndex = savedIndex;
                    
                    if(subIndex == 0 && unlocked[selectedIndex]) {
                        subIndex++;
                    }
                    return;
                }
                
                setScreen((byte)7);
                selectedIndex = selectedLevel;
            }else if(action == 43) {
                setScreen((byte)17);
                items = wrapText(174, menuItems[selectedIndex], smallFont);
            }else if(action == 44) {
                setScreen((byte)21);
                items = wrapText(174, menuItems[selectedIndex], smallFont);
            }else if(action == 45) {
                setScreen((byte)19);
                items = wrapText(174, menuItems[selectedIndex], smallFont);
            }else if(action == 46) {
                setScreen((byte)20);
                items = wrapText(174, menuItems[selectedIndex], smallFont);
            }else if(action == 47) {
                setScreen((byte)18);
                items = wrapText(174, menuItems[0] +  " < " + ghostLabel, smallFont);
            }else if (action == 2) {
                setScreen((byte)1);
            } else if (action == 4) {
                setScreen((byte)4);
                items = wrapText(175, menuItems[selectedIndex], smallFont);
            } else if (action == 5) {
                setScreen((byte)5);
                items = wrapText(176 - menuMargin[screen] - menuMargin[screen], menuItems[selectedIndex], smallFont);
            } else if (action == 6) {
                if (screen == 14) {
                    setState((byte)15);
                    introStage = 0;
                } else {
                    setScreen((byte)14);
                }
            }else if(action == 28) {
                byte tempLevel = upgradeLevels[currentSlot][selectedIndex];
                
                if (upgradeLevels[currentSlot][selectedIndex] <= upgradeCosts[selectedIndex].length - 1) {
                    short tempCost = upgradeCosts[selectedIndex][tempLevel];
                    
                    if (coins[currentSlot] >= tempCost) {
                        coins[currentSlot] -= tempCost;
                        upgradeLevels[currentSlot][selectedIndex]++;
                        state = 19;
                        instance.repaint();
                        instance.serviceRepaints();
                        saveSlot("playerhs", 3);
                        saveSlot("player", 3);
                        state = 14;
                        instance.repaint();
                        instance.serviceRepaints();
                        menuDrawn = false;
                    }
                }
            } else if (action == 7) {
                scrollReset = true;
                selectedIndex++;
                wrapIndex();
                if(screen != 8 && !entryEnabled[screen][selectedIndex]) {
                    selectedIndex++;
                    wrapIndex();
                }
                if (screen == 22 && subIndex == 0 && unlocked[selectedIndex]) {
                    subIndex++;
                }
            } else if (action == 8) {
                scrollReset = true;
                selectedIndex--;
                wrapIndex();
                if(screen != 8 && !entryEnabled[screen][selectedIndex]) {
                    selectedIndex--;
                    wrapIndex();
                }
                if (screen == 22 && subIndex == 0 && unlocked[selectedIndex]) {
                    subIndex++;
                }
            } else if (action == 9) {
                if (screen != 22 && itemTypes[selectedIndex] == 5) {
                    letters[selectedIndex - 1]--;
                    wrapLetter();
                } else if(screen == 22) {
                    subIndex--;
                    wrapSubIndex();
                    if(subIndex == 0 && unlocked[selectedIndex]) {
                        subIndex--;
                        wrapSubIndex();
                    }    
                } else {
                    selectedIndex--;
                    wrapIndex();
                    if(screen != 8 && !entryEnabled[screen][selectedIndex]) {
                        selectedIndex--;
                        wrapIndex();
                    }
                }
            } else if (action == 10) {
                if (screen != 22 && itemTypes[selectedIndex] == 5) {    
                    letters[selectedIndex - 1]++;
                    wrapLetter();
                } else if(screen == 22) {
                    subIndex++;
                    wrapSubIndex();
                    if(subIndex == 0 && unlocked[selectedIndex]) {
                        subIndex++;
                        wrapSubIndex();
                    }    
                } else {
                    selectedIndex++;
                    wrapIndex();
                    if(screen != 8 && !entryEnabled[screen][selectedIndex]) {
                        selectedIndex++;
                        wrapIndex();
                    }
                }
            } else if(action == 11) {
                if(screen == 2) {
                    selectedIndex++;
                }
            } else if(action == 12) {
                if (screen != 7 && screen != 22) {
                    setScreen(lastScreen);
                    if(lastScreen == 7 || lastScreen == 15) {
                        selectedIndex = selectedLevel;
                    }
                } else {
                    setScreen((byte)10);
                }
            } else if(action == 14) {
                if(toggles[0] == 1) {
                    toggles[0] = 0;
                }else {
                    toggles[0] = 1;
                }
                saveSlot("player",1);
            } else if(action == 15) {
                if(toggles[1] == 1) {
                    toggles[1] = 0;
                    saveSlot("player",1);
                    MusicPlayer.stopMidi();
                }else {
                    toggles[1] = 1;
                    saveSlot("player",1);
                    playTrack((byte)0);
                }    
            }else if(action == 35) {
                if(toggles[2] == 1) {
                    toggles[2] = 0;
                }else {
                    toggles[2] = 1;
                }
                saveSlot("player",1);
            }else if(action == 37) {
                if(toggles[3] == 1) {
                    toggles[3] = 0;
                    entryEnabled[10][2] = false;
                    ScoreSync.enabled = false;
                }else {
                    entryEnabled[10][2] = true;
                    toggles[3] = 1;
                    ScoreSync.enabled = true;
                }
                saveSlot("player",1);
            } else if (action == 16) {
                setScreen((byte)8);
                items = wrapText(176 - menuMargin[screen] - menuMargin[screen], menuItems[selectedIndex], smallFont);
            } else if(action == 17) {
                if(screen != 4 || selectedIndex != menuItems.length - 1) {
                    selectedIndex++;
                    items = wrapText(174, menuItems[selectedIndex], smallFont);
                }
            } else if(action == 18) {
                items = wrapText(176 - menuMargin[screen] - menuMargin[screen], menuItems[selectedIndex], smallFont);
            } else if (action == 20) {
                scrollReset = true;
                setScreen((byte)6);
            } else if (action == 26) {
                setScreen((byte)7);
                selectedIndex = maxLevel[currentSlot];
            } else if(action == 34) {
                selectedLevel = selectedIndex;
                byte tempPortraitIndex = levelIcon[selectedLevel];
                items = wrapText(176 - menuMargin[15] - menuMargin[15], slotTitles[tempPortraitIndex - 1], smallFont);
                portrait = portraits[tempPortraitIndex];
                setScreen((byte)15);
            } else if (action == 27) {
                if (screen == 7) {
                    selectedLevel = selectedIndex;
                    if(!tryPurchase(selectedLevel, true)) {
                        startRace();
                        setState((byte)12);
                    }
                } else if (screen == 15) {
                    tryPurchase(selectedLevel, true);
                    startRace();
                    setState((byte)12);
                }
            } else if(action == 29) {
                setScreen((byte)11);
            } else if (action != 32) {
                if (action == 30) {
                    if (state == 14 && screen == 13) {
                        setState((byte)12);
                    } else {
                        setScreen(returnScreen);
                    }
                    resetFlags();
                } else if(action == 31) {
                    Racer.pendingBonus = 0;
                    TrackRenderer.countdownStep = 0;
                    resetFlags();
                    showResults();
                } else if (action == 33) {
                    setScreen((byte)2);
                    items = wrapText(156, menuItems[0], smallFont);
                }
            }
            changeScreen((byte)21);
        }
    }
    
    protected static final void drawScreenClear(Graphics g, int red, int green, int blue) {
        g.setClip(0, 0, 176, 204);
        g.setColor(red, green, blue);
        g.fillRect(0, 0, 176, 204);
    }
    
    protected static final void drawList(Graphics g, Image logoImage) {
        int row = 0;
        
        if (null != logoImage) {
            drawHeaderImage(g, logoImage, 4, true);
        }
        
        drawBackdrop(g);
        
        g.setFont(smallFont);
  
        if (null != logoImage) {
            row = 6 + logoImage.getHeight();
        }
        
        if(screen == 15) {
            drawText(slotSubtitles[levelIcon[selectedLevel] - 1], g, 
            88 - (smallFont.stringWidth(slotSubtitles[levelIcon[selectedLevel] - 1]) >> 1), row, 0xF0F0F0);
            
            row += 32;
        }
        
        for (int i = 0; i < items.size(); i++) {
            if(screen == 4) {
                drawText(items.elementAt(i).toString(), g, 1, row, 0xF0F0F0);
            }else {
                drawText(items.elementAt(i).toString(), g, menuMargin[screen], row - 2, 0xF0F0F0);
            }
            
            row += 16;
            row++;
        }
        drawFooter(g);
    }
    
    protected static final void drawPreview(int row, Graphics g) {
        int imageHeight;
        int startRow = row;
       
        frameSprite.setTransform(Sprite.TRANS_NONE);
        frameSprite.setRefPixelPosition(0, row);
        frameSprite.paint(g);
       
        frameSprite.setTransform(Sprite.TRANS_ROT180);
        frameSprite.setRefPixelPosition(176, row + frameSprite.getHeight());
        frameSprite.paint(g);

        row += frameSprite.getHeight();
        imageHeight = chopImages[selectedIndex].getHeight() + row;
        
        // each pass draws at the row reached on the pass before
        for (int i = row; i <= imageHeight; i += tileSprite.getHeight()) {
            tileSprite.setTransform(Sprite.TRANS_NONE);
            tileSprite.setRefPixelPosition(0, row);
            tileSprite.paint(g);
            
            tileSprite.setTransform(Sprite.TRANS_ROT180);
            tileSprite.setRefPixelPosition(176, row + tileSprite.getHeight());
            tileSprite.paint(g);
            row = i;
        }
        
        frameSprite.setTransform(Sprite.TRANS_NONE);
        frameSprite.setRefPixelPosition(0, row);
        frameSprite.paint(g);
        
        frameSprite.setTransform(Sprite.TRANS_ROT180);
        frameSprite.setRefPixelPosition(176, row + frameSprite.getHeight());
        frameSprite.paint(g);
        
        int chevronRow = startRow + (chopImages[selectedIndex].getHeight() >> 1) - (chevronSprite.getHeight() >> 1);
       
        if(selectedIndex != 0) {
            chevronSprite.setTransform(Sprite.TRANS_NONE);
            chevronSprite.setRefPixelPosition(0, chevronRow);
            chevronSprite.paint(g);
        }
        
        if(selectedIndex != 4) {
            chevronSprite.setTransform(Sprite.TRANS_ROT180);
            chevronSprite.setRefPixelPosition(176, chevronRow + chevronSprite.getHeight());
            chevronSprite.paint(g);
        }  
    }
    
    protected static final void drawDetail(Graphics g) {
        int row;
        
        g.setFont(smallFont);
        
        drawBackdrop(g);
        
        firstLabelWidth = smallFont.stringWidth(rowLabels[columnTypes[screen][0]]) + 2;
        secondLabelWidth = smallFont.stringWidth(rowLabels[columnTypes[screen][1]]) + 2;
        
        row = 88 - (smallFont.stringWidth(menuItems[selectedIndex]) >> 1);
        int row2 = menuTop[screen];
        drawText(menuItems[selectedIndex], g, row, row2 - 5, 0x4080F0);
        
        if(screen == 7 || screen == 22) {
            if(selectedIndex != 0) {
                chevronSprite.setTransform(Sprite.TRANS_NONE);
                chevronSprite.setRefPixelPosition(0, row2);
                chevronSprite.paint(g);
            }

            if(selectedIndex != 11) {
                    chevronSprite.setTransform(Sprite.TRANS_ROT180);
                    chevronSprite.setRefPixelPosition(176, row2 + chevronSprite.getHeight());
                    chevronSprite.paint(g);
            }
        }
        
        if(screen == 6) {
            g.drawImage(chopImages[selectedIndex], 88 - (chopImages[selectedIndex].getWidth() >> 1), 
            row2 + 32, Graphics.TOP | Graphics.LEFT);
           
            drawPreview(row2 + 32, g);
        }
        
        row2 += 60;
        row2 = row2 - 8;
        row = menuMargin[screen];
        
        if(screen != 7 && screen != 22) {
             row2 = row2 + (chopImages[selectedIndex].getHeight() >> 1);
             row2 = row2 + 10;
             
             drawText(menuItems[selectedIndex], g, row, row2, 0xF0F0F0);
             
             row = 176 - menuMargin[screen] - smallFont.stringWidth(priceLabel);
             
             drawText(priceLabel, g, row, row2, 0xF0F0F0);
             
             row2 = row2 + 16;
             row2 = row2 + 3;
             row = menuMargin[screen];
             
             if(upgradeLevels[currentSlot][selectedIndex] > upgradeCosts[selectedIndex].length - 1) {
                 drawText("---", g, row, row2, 0xF0F0F0);
             }else {
                drawText("" + upgradeCosts[selectedIndex][upgradeLevels[currentSlot][selectedIndex]], g, row, row2, 0xF0F0F0);
             }
             
             row = 176 - menuMargin[screen] - smallFont.stringWidth("" + coins[currentSlot]);
             
             drawText("" + coins[currentSlot], g, row, row2, 0xF0F0F0);
        }else {
            Image coverImage;
            byte tempLevelIndex = TrackRenderer.shuffleOrder[selectedIndex];
            byte tempImageIndex;
              
            if(tempLevelIndex < 3) {
                tempImageIndex = 0;
            }else if(tempLevelIndex < 6) {
                tempImageIndex = 1;
            }else if(tempLevelIndex < 9) {
                tempImageIndex = 2;
            }else{
                tempImageIndex = 3;
            }
            
            coverImage = TrackRenderer.carImages[tempImageIndex];
            
            int coverWidth = coverImage.getWidth();
            
            int temp1;
            g.setColor(16, 160, 224);
            temp1 = row2 - 62 + 32;
            
            g.drawLine(0, temp1, 176, temp1);
            g.drawImage(coverImage, 88 - (coverWidth >> 1), row2 - 60 + 32, Graphics.TOP | Graphics.LEFT);
            
            temp1 = row2 - 60 + 32 + coverImage.getHeight() + 1;
            
            g.drawLine(0, temp1, 176, temp1);
            
            row2 += 18;
            
            temp1 = row2;
            
            if(screen == 22) {
                for(int i2 = 0; i2 < slotLabels.length; i2++) {
                    if(i2 == 0 && unlocked[selectedIndex]) {
                        continue;
                    }else{
                        int color;
                        
                        if(i2 != subIndex && itemTypes[i2] != 2) {
                            color = 0x708090;
                        }else {
                            color = 0xF0F0F0;
                            
                            if(itemTypes[i2] != 2) {
                                drawBarBody(g, row2 + 3);
                            }
                        }
                        
                        if(itemTypes[i2] == 1) {                 
                            pendingText = yesNoTexts[savedFlags[selectedIndex]];
                            row = 176 - menuMargin[screen] - maxLabelWidth;
                            drawText(pendingText, g, row, row2 + 2, color);
                        }
                        
                        drawText(slotLabels[i2], g, 88 - (smallFont.stringWidth(slotLabels[2]) >> 1), row2 + 2, color);
                    
                        row2 = row2 + 16 + 2;
                    }
                }
            }else {
                drawText(detailTitle, g, row, row2, 0xF0F0F0);

                row = 176 - menuMargin[screen] - smallFont.stringWidth(levelLabel);

                drawText(levelLabel, g, row, row2, 0xF0F0F0);

                row2 = row2 + 16;
                row2 = row2 + 1;

                for(int i2 = 0; i2 < levelScores[selectedIndex].length; i2++) {
                    row = menuMargin[screen];
                    drawText((i2 + 1) + "  " + levelScores[selectedIndex][i2], g, row, row2, 0xF0F0F0);

                    if(i2 == 0) {
                        if(ownedLevels[currentSlot] >= selectedIndex) {
                            row = 176 - menuMargin[screen] - smallFont.stringWidth("" + ownedText);
                            drawText(ownedText, g, row, row2, 0xF0F0F0);
                        }else{
                            row = 176 - menuMargin[screen] - smallFont.stringWidth("" + thresholds[selectedIndex]);
                            drawText("" + thresholds[selectedIndex], g, row, row2, 0xF0F0F0);
                        }
                    }else if(i2 == 1) {
                        row = 176 - menuMargin[screen] - smallFont.stringWidth(priceLabel);
                        drawText(priceLabel, g, row, row2, 0xF0F0F0);
                    }else if(i2 == 2) {
                        row = 176 - menuMargin[screen] - smallFont.stringWidth("" + coins[currentSlot]);
                        drawText("" + coins[currentSlot], g, row, row2, 0xF0F0F0);
                    }

                    row2 = row2 + 16;
                    row2 = row2 + 1;
                }
            }
            
            if(screen == 7) {
                if(tryPurchase(selectedIndex, false)) {
                    g.drawImage(padImage, 88 - (padImage.getWidth() >> 1), temp1, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        
        
        drawFooter(g);
    }
    
    protected static final void drawNameEntry(Graphics g) {
        int x;
        int row;
        
        drawHeader(g, portraits[0], true);
        drawBackdrop(g);
        
        g.setFont(smallFont);
        
        x = 88 - (portraits[0].getWidth() >> 1);
        row = portraits[0].getHeight() + 16;
        
        for (int i = 0; i < items.size(); i++) {
            drawText(items.elementAt(i).toString(), g, menuMargin[screen], row, 0xF0F0F0);
            row += 16;
            row++;
        }
        
        row = row + 8;
        
        for(int i = 0; i < menuItems.length; i++) {
            int color;
            
            if(selectedIndex == i) {
                color = 0xF0F0F0;
            }else{
                color = 0x708090;
            }
            
            if(itemTypes[i] != 2) {
                if(itemTypes[i] == 5) {
                    drawText("" + letters[i - 1], g, x, row, color);
                }else if(itemTypes[i] == 0) {
                    drawText("" + menuItems[i], g, x, row, color);
                }
                
                x += 15;
            }
        }
        
        drawFooter(g);
    }
    
    protected static final void drawScores(Graphics g) {
        int row;
        int temp;
        
        drawHeader(g, logoImage, true);
        drawBackdrop(g);
        
        g.setFont(smallFont);
        
        temp = logoImage.getHeight() + 1;
        temp = temp + 15;
        temp = temp - 6;
        
        drawText(menuTexts[screen][0], g, 88 - (smallFont.stringWidth(menuTexts[screen][0]) >> 1),
        temp, 0xF0F0F0);
        
        row = temp;
        row += 32;
        row = row - 7;
        
        for(int i = 0; i < recordNames.length; i++) {
            drawText(recordNames[i], g, menuMargin[screen], row, 0xF0F0F0);
            drawText("" + recordScores[i], g, 176 - menuMargin[screen] - smallFont.stringWidth(
            "" + recordScores[i]), row, 0xF0F0F0);
            row += 16;
            row++;
        }
        
        drawFooter(g);
    }
    
    protected static final void drawSlots(Graphics g) {
        int color;
        int row;
        
        drawHeader(g, logoImage, true);
        drawBackdrop(g);
        g.setFont(smallFont);
        
        row = logoImage.getHeight() + 1;
        row = row + 15;
        
        for(int i = 0, i2 = 0; i < 4; i++, i2 += 3) {
            color = i == selectedIndex ? 0xF0F0F0 : 0x708090;
            
            if(nameChars[i2 + 0] == '\u0000') {
                drawText("---", g, menuMargin[screen], row, color);
            }else{
                drawCharArray(nameChars, g, i2, 3, menuMargin[screen], row, color);
            }
            
            drawText("" + coins[i], g, 176 - menuMargin[screen] - smallFont.stringWidth(
            yesNoTexts[0]), row, color);
            
            row += 16;
            row++;
        }
        
        drawFooter(g);
    }
    
    protected static final void drawHeaderImage(Graphics g, Image logoImage, int row, boolean flag) {
        g.drawImage(logoImage, 88 - (logoImage.getWidth() >> 1), row, Graphics.TOP | Graphics.LEFT); 
        row += logoImage.getHeight();
        row++;
        if(flag) {
            g.setColor(0x10A0E0);
            g.drawLine(0, row, 176, row);
        }
    }
    
    protected static final void drawHeader(Graphics g, Image logoImage, boolean flag) {
        drawHeaderImage(g, logoImage, 1, flag);
    }
    
    protected static final void drawBackdrop(Graphics g) {
        int row = 204;
        int gradientWidth;
        
        row = row - gradientImage.getHeight();
        row = row - 3;
        row = row - barCap.getHeight();
        gradientWidth = gradientImage.getWidth();
        
        for(int i = 0; i <= 176; i += gradientWidth) {
            g.drawImage(gradientImage, i, row, Graphics.TOP | Graphics.LEFT);
        }
        
        g.setColor(0x10A0E0);
        row += gradientImage.getHeight();
        g.drawLine(0, row, 176, row);
    }
    
    protected static final void drawBar(Graphics g, int row) {
        int right;
        int left;
        int tileWidth;
        
        left = 2 + barEdge.getWidth();
        right = 174 - barEdge.getWidth();
        tileWidth = barBody.getWidth();
        
        g.drawImage(barEdge, 2, row - 1, Graphics.TOP | Graphics.LEFT);
        
        for(int i = left; i <= right; i += tileWidth) {
            g.drawImage(barBody, i, row, Graphics.TOP | Graphics.LEFT);
        }
        
        barEdgeSprite.setTransform(Sprite.TRANS_ROT180);
        barEdgeSprite.setRefPixelPosition(right + barEdgeSprite.getWidth(), row + barEdgeSprite.getHeight() - 2);
        barEdgeSprite.paint(g);
    }
    
    protected static final void drawBarBody(Graphics g, int row) {
        int tileWidth;
        
        tileWidth = barBody.getWidth();
        
        for(int i = 0; i <= 176; i += tileWidth) {
            g.drawImage(barBody, i, row, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    protected static final void drawMenu(Graphics g) {
        int color;
        int row;
        int temp;
        
        drawHeader(g, logoImage, true);
        drawBackdrop(g);
        g.setFont(smallFont);
        temp = logoImage.getHeight() + 1;
        temp = temp + 15;
        row = temp;
        row = row - 2;
        for(int i = 0; i < menuItems.length; i++) {
            if(screen == 8 || entryEnabled[screen][i]) {
                if(i == selectedIndex || itemTypes[i] == 2) {
                    color = 0xF0F0F0;
                    
                    if(itemTypes[i] != 2) {
                        drawBar(g, row - 3);
                    }
                }else {
                    color = 0x708090;
                }
                
                if(screen == 9) {
                    temp = currentSlot * 3;
                    drawText("" + nameChars[temp] + nameChars[temp + 1] + nameChars[temp + 2]
                    + " " + menuItems[i], g, menuMargin[screen], row, color);
                }else {
                    drawText(menuItems[i], g, menuMargin[screen], row - 4, color);
                }
                
                if(itemTypes[i] == 1) {
                        if(actions[i] == 14) {
                            pendingText = yesNoTexts[toggles[0]];
                        }else if(actions[i] == 15) {
                            pendingText = yesNoTexts[toggles[1]];
                        }else if(actions[i] == 35) {
                            pendingText = yesNoTexts[toggles[2]];
                        }else if(actions[i] == 37) {
                            pendingText = yesNoTexts[toggles[3]];
                        }
                    
                    temp = 176 - menuMargin[screen];
                    temp = temp - maxLabelWidth;
                    
                    drawText(pendingText, g, temp, row - 4, color);
                }
                
            }else{
                row = row - 17;
            }
            
            row += 16;
            row += 2;
        }
        
        drawFooter(g);
    }
    
    
    protected static final void drawTicker(Graphics g) {
        StringBuffer stringBuffer = new StringBuffer();
        int number = 0;
        
        if (screen == 6) {
            stringBuffer.append(tips[selectedIndex]);
        } else if (screen == 7) {
            stringBuffer.append(raceLabel);
            stringBuffer.append(TrackRenderer.formatTime(bestTimes[selectedIndex]));
            stringBuffer.append(" - ");
            stringBuffer.append(bestInitials[(selectedIndex * 3) + 0]);
            stringBuffer.append(bestInitials[(selectedIndex * 3) + 1]);
            stringBuffer.append(bestInitials[(selectedIndex * 3) + 2]);
        } else if(screen == 22) {
            stringBuffer.setLength(0);
            
            if(null != ghostData[selectedIndex]) {
                if(ghostData[selectedIndex][3] != '\u0000' && ghostData[selectedIndex][4] != '\u0000') {
                    String temp = TrackRenderer.formatTime(
                    (ghostData[selectedIndex][3] << 8) + ghostData[selectedIndex][4]);

                    stringBuffer.append(labelPrefix);
                    stringBuffer.append(ghostNames[selectedIndex]);
                    stringBuffer.append(" ");
                    stringBuffer.append(Racer.message);
                    stringBuffer.append(temp);
                    stringBuffer.append(" ");
                    stringBuffer.append(labelSuffix);
                    stringBuffer.append(ghostTimes[selectedIndex]);
                    stringBuffer.append(" ");
                }
            }
            
            stringBuffer.append(trailerText);
            stringBuffer.append(raceLabel);
            stringBuffer.append(TrackRenderer.formatTime(bestTimes[selectedIndex]));
            stringBuffer.append(" - ");
            stringBuffer.append(bestInitials[(selectedIndex * 3) + 0]);
            stringBuffer.append(bestInitials[(selectedIndex * 3) + 1]);
            stringBuffer.append(bestInitials[(selectedIndex * 3) + 2]);
        }
        
        g.setFont(smallFont);
        
        if (scrollReset) {
            scrollX = 176;
            scrollReset = false;
        } else {
            scrollX -= 2;
            number = stringBuffer.toString().length();
            number = number * smallFont.stringWidth("w");
            
            if (scrollX < firstLabelWidth - number) {
                scrollReset = true;
            }
        }
        
        number = 197 - barCap.getHeight();
        number -= 16;
        
        g.setClip(0, number, 176, 19);
        
        drawBackdrop(g);
        
        g.setColor(0xF0F0F0);        
        g.drawString(stringBuffer.toString(), scrollX, number, Graphics.TOP | Graphics.LEFT); 
        
        g.setClip(0, 0, 176, 204);
        
        drawFooter(g);
    }
    
    protected static final void drawFooter(Graphics g) {
        int row;      
        int labelWidth = smallFont.stringWidth(rowLabels[columnTypes[screen][0]]);
        
        row = 202;
        row = row - barCap.getHeight();
        
        if ((screen != 7 || !tryPurchase(selectedIndex, false))
        && (screen != 4 || selectedIndex != menuItems.length - 1)) {
            for (int i = 0; i < labelWidth + 5; i++) {
                g.drawImage(barFill, i, row, Graphics.TOP | Graphics.LEFT);
            }

            drawText(rowLabels[columnTypes[screen][0]], g, 1, row - 1, 0xF0F0F0);

            g.drawImage(barCap, labelWidth + 5, row, Graphics.TOP | Graphics.LEFT);
        }
        
        if (columnTypes[screen].length > 1) {
            int right = 176 - barCapSprite.getWidth(); 
            right -= smallFont.stringWidth(rowLabels[columnTypes[screen][1]]);
            right -= 5;
            int bottom = 202;
            bottom -= barCap.getHeight();
            
            barCapSprite.setTransform(Sprite.TRANS_ROT180);
            barCapSprite.setRefPixelPosition(right + barCapSprite.getWidth(), bottom + barCapSprite.getHeight() - 1);
            barCapSprite.paint(g);
            
            for (int i = right + barCapSprite.getWidth(); i < 176; i++) {
                g.drawImage(barFill, i, bottom, Graphics.TOP | Graphics.LEFT);
            }

            drawText(rowLabels[columnTypes[screen][1]], g, right + barCapSprite.getWidth(),
                    bottom - 1, 0xF0F0F0);
        }
    }
    
    protected static final void drawText(String string, Graphics g, int x, int y, int color) {
        g.setColor(color);
        g.drawString(string, x, y, Graphics.TOP | Graphics.LEFT);
    }
    
    protected static final void drawCharArray(char[] c, Graphics g, int i, int len, int x, int y, int col) {
        g.setColor(col);
        g.drawChars(c, i, len, x, y, Graphics.TOP | Graphics.LEFT);
        
    }
    
    protected static final void setProgress(int value) {
        progress = value;
        instance.repaint();
        instance.serviceRepaints();
    }
    
    public final void paint(Graphics g) {
        if (closeCountdown <= 0) {
            fadeLevel = 0;
            closing = false;
        }
        
        if(state == 19) {
            g.setColor(0);
            g.fillRect(0,0,176,204);
            
            g.setColor(0xFFFFFF);
            g.setFont(largeFont);
            g.drawString(loadingText, 88 - (largeFont.stringWidth(loadingText)/2), 102 - (largeFont.getHeight()/2), Graphics.TOP | Graphics.LEFT);
        }
        
        if(state == 1 || state == 15) {
            int temp1 = 0;
            int temp2 = 0;
            
            g.setClip(0, 0, 176, 204);
            
            if (introStage == 0) {
                drawScreenClear(g, 255, 255, 255);
                temp1 = 88 -(titleImage.getWidth() >> 1);
                temp2 = 102 - (titleImage.getHeight() >> 1);
                g.drawImage(titleImage, temp1, temp2, Graphics.TOP | Graphics.LEFT);
            } else if (introStage >= 1) {
                drawScreenClear(g, 0, 0, 0);
                temp1 = 88 - (logoImage.getWidth() >> 1);
                temp2 = 102 - logoImage.getHeight();
                g.drawImage(logoImage, temp1, temp2, Graphics.TOP | Graphics.LEFT);
                temp1 = 88 - (buttonImage.getWidth() >> 1);
                g.drawImage(buttonImage, temp1, 102, Graphics.TOP | Graphics.LEFT);
            }
        } else if (state == 12) {
            TrackRenderer.render(g);              
        } else if(state == 16 || state == 18 || state == 17) {
            drawScreenClear(g, 0, 0, 0);
            drawHeader(g, logoImage, true);
            drawBackdrop(g);
            g.setFont(largeFont);
            if(state == 16) {
                g.drawString(detailText, 88 - (largeFont.stringWidth(detailText) >> 1), logoImage.getHeight() + 16, Graphics.TOP | Graphics.LEFT);
            }else if(state == 18) {
                g.drawString(statusText, 88 - (smallFont.stringWidth(statusText) >> 1), logoImage.getHeight() + 16, Graphics.TOP | Graphics.LEFT);
            }else if(state == 17) {
                g.drawString(bannerText, 88 - (smallFont.stringWidth(bannerText) >> 1), logoImage.getHeight() + 16, Graphics.TOP | Graphics.LEFT);
            }
            int temp = 204;
            temp = temp - 2;
            temp = temp - barCap.getHeight();
            
            g.setColor(0x7755AA);
            g.fillRect(0, temp, progress, 204 - temp);
        } else {
            
            if(state == 14) {
               
               if (!menuDrawn) {
                    menuDrawn = true;

                    if (screen == 0 || screen == 1 || screen == 10
                    || screen == 13 || screen == 12 || screen == 14
                    || screen == 9 || screen == 8) {
                        drawScreenClear(g, 0, 0, 0);
                        drawMenu(g);
                    }

                    if(screen == 3) {
                        drawScreenClear(g, 0, 0, 0);
                        drawSlots(g);
                    }
                    
                    if(screen == 11 ) {
                        drawScreenClear(g, 0, 0, 0);
                        drawScores(g);
                    }
                    
                    if (screen == 4 || screen == 5 || screen == 21
                    || screen == 19 || screen == 20 || screen == 18 
                    || screen == 17 || screen == 16) {
                        drawScreenClear(g, 0, 0, 0);
                        if(screen == 5) {
                            drawList(g, null);
                        }else {
                            drawList(g, portraits[0]);
                        }
                    }

                    if (screen == 2) {
                        drawScreenClear(g, 0, 0, 0);
                        drawNameEntry(g);
                    }        

                    if (screen == 6 || screen == 7 || screen == 22) {

                        drawScreenClear(g, 0, 0, 0);
                        drawDetail(g);

                    }
                    
                    if (screen == 15) {
                        drawScreenClear(g, 0, 0, 0);
                        drawList(g, portrait);
                    }

                }
                              
                if (screen == 6 || screen == 22 || (screen == 7 && !closing)) {
                    drawTicker(g);
                }
                
            }
            
        }
        
        if (closing) {
            fadeLevel += 74;
            if (fadeLevel > 255) {
                fadeLevel = 255;
            }
            
            g.setColor(fadeLevel << 24);
            g.setClip(0, 0, 176, 204);
            g.fillRect(0, 0, 176, 204);
            closeCountdown--;
        }
        
    }
    
    protected final void tick() {
        try {
            if(state == 12)  {
                if(!paused) {
                    tickTrack();
                }
            }else if(state == 1 || state == 15) {
                if (null != buttonImage) {
                    if (introTime == 0L) {
                        introTime = System.currentTimeMillis();
                    }
                    
                    if (System.currentTimeMillis() - introTime >= 2000L) {
                        introStage++;
                        introTime = System.currentTimeMillis();
                    }
                    
                    if (introStage > 1) {
                        while(!assetsReady) {}
                        
                        if (state == 1) {
                            introTime = 0L;
                            setState((byte)14);
                            setScreen((byte)0);
                        } else {
                            midlet.destroyApp(true);
                        }
                        
                    }
                }
            }else if(state == 14) {
                handleAction();
            }
            repaint();
            serviceRepaints();
        } catch (Throwable th2) {
        }
    }
    
    protected static final boolean tryPurchase(int levelIndex, boolean flag) {
        boolean result = true;
        
        if(levelIndex <= maxLevel[currentSlot]) {
            if(levelIndex > ownedLevels[currentSlot]) {
                if(coins[currentSlot] >= thresholds[levelIndex]) {
                    if(flag) {
                        coins[currentSlot] -= thresholds[selectedLevel];
                        ownedLevels[currentSlot]++;
                        saveSlot("player", 5);
                        saveSlot("player", 3);
                    }
                    result = false;
                }
            }else {
                result = false;
            }
        }
        return result;
    }
    
    protected static final void setState(byte newState) {
        state = newState;
    }

    protected static final void setScreen(byte newScreen) {
        if (newScreen == 12) {
            returnScreen = screen;
        } else {
            if (screen != 12) {
                lastScreen = screen;
            }
        }
        screen = newScreen;
        menuItems = menuTexts[newScreen];
        actions = screenOptions[newScreen];
        itemTypes = optionFlags[newScreen];
        
        if (itemTypes[0] == 2 && itemTypes.length > 1 &&
        screen != 6 && screen != 7 && screen != 22) {
            selectedIndex = 1;
        } else {
            selectedIndex = 0;
        }
    }
    
    protected static final Vector wrapText(int section, String str, Font f) {
        if (str == null) {
            return null;
        }
        Vector v = new Vector();
        
        if (str.trim().length() == 0) {
            v.addElement("");
            return v;
        }
        
        Vector words = split(str, ' ');
        StringBuffer sb = new StringBuffer();
        int index = 0;
        
        sb.append((String)words.elementAt(0));
        
        index = 1;
        
        while (index < words.size()) {
            boolean flag = false;
            String word = (String)words.elementAt(index);
            
            // "<" forces a line break
            if(word.equals("<")) {
                flag = true;
            }
            
            if (f.stringWidth(sb.toString() + " " + word) > section || flag) {
                v.addElement(sb.toString());
                sb.setLength(0);
            } else {
                if (sb.length() != 0) {
                    sb.append(" ");
                }
            }

            if(!flag) {
                sb.append(word);
            }

            index++;
        }
        
        v.addElement(sb.toString());
        v.trimToSize();
        
        return v;
    }
    
    protected static final Vector split(String str, char seperationToken) {
        Vector result = new Vector();
        
        if (str == null || str.length() == 0) {
            return result;
        }
        
        str = str.trim();
        
        if (!str.endsWith(String.valueOf(seperationToken))) {
            str += seperationToken;
        }        
        
        short start = 0;
        short seperationTokenIndex = (short)str.indexOf(seperationToken, start);
            
        while (seperationTokenIndex >= (0)) {      
            result.addElement(str.substring(start, seperationTokenIndex));
            start = ((short)(seperationTokenIndex + (1)));
            seperationTokenIndex = (short)str.indexOf(seperationToken, start);
        }

        return result;
    }
    
    protected static final void loadRecords() {
        String[] store = RecordStore.listRecordStores();       
        
        for (int i2 = 0; i2 < savedMap.length; i2++ ) {
            ghostData[i2] = new char[256];
            savedMap[i2] = new char[256];
        }
        
        if (null == store) {          
            saveSlot("player",1);  
            saveSlot("player",2);
            saveSlot("player",3);
            saveSlot("playerhs",2);
            saveSlot("player",4);
            saveSlot("player",5);
            saveSlot("playerhs",3);
            saveSlot("playerhs",4);
            saveSlot("playerhs",5);
            saveSlot("playerhs",1);     
            saveSlot("connect",3);
            saveSlot("ghost", 1);
            saveSlot("connect",2);
            saveSlot("ghost",3);
            saveSlot("ghost",2);
            saveSlot("ghost",4);
            saveSlot("connect",1);
        } else {
            loadRecord("player",1); 
            loadRecord("player",2);  
            loadRecord("player",3);    
            loadRecord("playerhs",2);    
            loadRecord("player",4);
            loadRecord("player",5);
            loadRecord("playerhs",3);
            loadRecord("playerhs",4);
            loadRecord("playerhs",5);
            loadRecord("playerhs",1);
            loadRecord("connect",3);
            loadRecord("ghost", 1);
            loadRecord("connect",2);
            loadRecord("ghost",3);
            loadRecord("ghost",2);
            loadRecord("ghost",4);
            loadRecord("connect",1);
            
        }
    }
    
    private static final void loadRecord(String rstore, int recordID) {
        RecordStore rs = null;
        DataInputStream dis = null;
        ByteArrayInputStream bais = null;
        
        byte[] record = null;
        
        try {
            rs = RecordStore.openRecordStore(rstore, false);
            
            if (rs != null) {
                record = rs.getRecord(recordID);
                bais = new ByteArrayInputStream(record);
                dis = new DataInputStream(bais);

                if (rstore.equals("player") && recordID == 1) {  
                    toggles[0] = dis.readByte();                  
                    toggles[1] = dis.readByte();             
                    toggles[2] = dis.readByte();                  
                    toggles[3] = dis.readByte();
                    syncOnlineOption();
                } else if (rstore.equals("player") && recordID == 2) {

                    for (int i = 0; i < nameChars.length; i++) {
                        nameChars[i] = dis.readChar();
                    }

                } else if (rstore.equals("player") && recordID == 3) {

                    for (int i = 0; i < coins.length; i++) {
                        coins[i] = dis.readInt();
                    }

                } else if (rstore.equals("playerhs") && recordID == 2) {

                    for (int i = 0; i < bestTimes.length; i++) {
                        bestTimes[i] = dis.readInt();
                    }
                } else if (rstore.equals("connect") && recordID == 3) {

                    for (int i = 0; i < bestInitials.length; i++) {
                        bestInitials[i] = dis.readChar();
                    }
                } else if (rstore.equals("player") && recordID == 4) {  

                    for (int i = 0; i < maxLevel.length; i++) {
                        maxLevel[i] = dis.readByte();
                    }

                } else if (rstore.equals("player") && recordID == 5) {  

                    for (int i = 0; i < ownedLevels.length; i++) {
                        ownedLevels[i] = dis.readByte();
                    }

                } else if (rstore.equals("playerhs") && recordID == 3) { 

                    for (int i = 0; i < upgradeLevels.length; i++) {
                        for (int i2 = 0; i2 < upgradeLevels[i].length; i2++) {
                            upgradeLevels[i][i2] = dis.readByte();
                        }
                    }
                } else if (rstore.equals("playerhs") && recordID == 4) {  

                    for (int i = 0; i < recordScores.length; i++) {
                        recordScores[i] = dis.readLong();
                    }

                } else if (rstore.equals("playerhs") && recordID == 5) {   

                    for (int i = 0; i < recordNames.length; i++) {
                        recordNames[i] = dis.readUTF();
                    }
                }else if (rstore.equals("playerhs") && recordID == 1) {
                    for(int i = 0; i < recorded.length; i++) {
                        recorded[i] = dis.readBoolean();
                    }
                }else if (rstore.startsWith("ghost") && recordID == 2) {
                    for(int i = 0; i < savedMap.length; i++) {
                        for(int t = 0; t < savedMap[i].length; t++) {
                            savedMap[i][t] = dis.readChar();
                        }
                    }
                }else if (rstore.startsWith("ghost") && recordID == 3) {
                    for(int i = 0; i < ghostData.length; i++) {
                        for(int t = 0; t < ghostData[i].length; t++) {
                            ghostData[i][t] = dis.readChar();
                        }
                    }
                }else if (rstore.equals("ghost") && recordID == 4) {
                    for(int i = 0; i < ghostNames.length; i++) {
                        ghostNames[i] = dis.readUTF();
                    }
                }else if (rstore.equals("ghost") && recordID == 1) {
                    for(int i = 0; i < unlocked.length; i++) {
                        unlocked[i] = dis.readBoolean();
                    }
                }else if (rstore.equals("connect") && recordID == 1) {
                    for(int i = 0; i < ghostTimes.length; i++) {
                        ghostTimes[i] = dis.readInt();                   
                    }
                }else if (rstore.equals("connect") && recordID == 2) {
                    for(int i = 0; i < savedFlags.length; i++) {
                        savedFlags[i] = dis.readByte();
                    }
                }

                record = null;
                rs.closeRecordStore();
                rs = null;              
                dis.close();
                bais.close();
                dis = null;
                bais = null;
                
            
            }
        } catch (Throwable th) {

            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (RecordStoreException rse) {
                }
                rs = null;
            }
        }
    }
    
    public static final boolean addScore() {
        String tempName = "";
        boolean highlighted = false;
        boolean maxScorePositionSet = false;
        int maxScorePosition = 0;
        
        tempName = "" + nameChars[currentSlot * 3] + nameChars[currentSlot * 3 + 1] + 
        nameChars[currentSlot * 3 + 2];
        
        for (int i = 0; i < recordScores.length; i++) {
            if (tempName.equals(recordNames[i])) {
                maxScorePositionSet = true;
                if (recordScores[i] >= coins[currentSlot]) {
                    return false;
                }
            } else if (maxScorePositionSet) {
                recordScores[i - 1] = recordScores[i];
                recordNames[i - 1] = recordNames[i];
            }
        }
        
        maxScorePosition = recordScores.length;
        for (int i = recordScores.length - 1; (i >= 0 && recordScores[i] < coins[currentSlot]); i--) {
            maxScorePosition = i;
        }
        
        if (maxScorePosition <= recordScores.length - 1) {
            highlighted = true;
        }
        
        if (maxScorePosition <= recordScores.length - 1) {
            int index = recordScores.length - 1;
            
            for (int i = index; i >= 0; i--) {
                if (i != index) {
                    recordScores[i + 1] = recordScores[i];
                    recordNames[i + 1] = recordNames[i];
                }
                if (i == maxScorePosition) {
                    recordScores[i] = coins[currentSlot];
                    recordNames[i] = tempName;
                    break;
                }
            }
        }
        
        saveSlot("playerhs",5);
        saveSlot("playerhs",4);
        
        return highlighted;
    }
    
    protected static final void saveSlot(String rstore, int recordID) {
        boolean flag = true;
        String str = null;
        RecordStore rs = null;
        byte[] recordData = null;
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        
        try {
            recordData = null;
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            
            if (rstore.equals("player") && recordID == 1) {
                dos.writeByte(toggles[0]);
                dos.writeByte(toggles[1]);
                dos.writeByte(toggles[2]); 
                dos.writeByte(toggles[3]); 
                
                syncOnlineOption();
                
            } else if (rstore.equals("player") && recordID == 2) {

                for (int i = 0; i < nameChars.length; i++) {
                    dos.writeChar(nameChars[i]);
                }

            } else if (rstore.equals("player") && recordID == 3) {

                for (int i = 0; i < coins.length; i++) {
                    dos.writeInt(coins[i]);
                }

            } else if (rstore.equals("playerhs") && recordID == 2) {

                for (int i = 0; i < bestTimes.length; i++) {
                    dos.writeInt(bestTimes[i]);
                }

            } else if (rstore.equals("connect") && recordID == 3) {

                for (int i = 0; i < bestInitials.length; i++) {
                    dos.writeChar(bestInitials[i]);
                }
            } else if (rstore.equals("player") && recordID == 4) { 

                for (int i = 0; i < maxLevel.length; i++) {
                    dos.writeByte(maxLevel[i]);
                }

            } else if (rstore.equals("player") && recordID == 5) {

                for (int i = 0; i < ownedLevels.length; i++) {
                    dos.writeByte(ownedLevels[i]);
                }

            } else if (rstore.equals("playerhs") && recordID == 3) {  

                for (int i = 0; i < upgradeLevels.length; i++) {
                    for (int i2 = 0; i2 < upgradeLevels[i].length; i2++) {
                        dos.writeByte(upgradeLevels[i][i2]);
                    }
                }

            } else if (rstore.equals("playerhs") && recordID == 4) {  

                for (int i = 0; i < recordScores.length; i++) {
                    dos.writeLong(recordScores[i]);
                }
            } else if (rstore.equals("playerhs") && recordID == 5) {

                for (int i = 0; i < recordNames.length; i++) {
                    dos.writeUTF(recordNames[i]);
                }
            } else if (rstore.equals("playerhs") && recordID == 1) {
                for(int i = 0; i < recorded.length; i++) {
                    dos.writeBoolean(recorded[i]);
                }
            }else if (rstore.equals("ghost") && recordID == 2) {
                for(int i = 0; i < savedMap.length; i++) {
                    for(int t = 0; t < savedMap[i].length; t++) {
                        dos.writeChar(savedMap[i][t]);
                    }
                }
            }else if (rstore.equals("ghost") && recordID == 3) {
                for(int i = 0; i < ghostData.length; i++) {
                    for(int t = 0; t < ghostData[i].length; t++) {
                        dos.writeChar(ghostData[i][t]);
                    }
                }
            }else if (rstore.equals("ghost") && recordID == 4) {
                for(int i = 0; i < ghostNames.length; i++) {
                    if(null != ghostNames[i]) {
                        dos.writeUTF(ghostNames[i]);
                    }else {
                        dos.writeUTF("");
                    }
                }
            }else if (rstore.equals("connect") && recordID == 1) {
                for(int i = 0; i < ghostTimes.length; i++) {
                    dos.writeInt(ghostTimes[i]);                   
                }
            }else if (rstore.equals("ghost") && recordID == 1) {
                for(int i = 0; i < unlocked.length; i++) {
                    dos.writeBoolean(unlocked[i]);
                }
            }else if (rstore.equals("connect") && recordID == 2) {
                for(int i = 0; i < savedFlags.length; i++) {
                    dos.writeByte(savedFlags[i]);                   
                }
            }
            recordData = baos.toByteArray();

            rs = RecordStore.openRecordStore(rstore, flag);

            if (rs != null) {
                rs.closeRecordStore();
                rs = RecordStore.openRecordStore(rstore, true);

                // make sure records 1 to 5 exist before writing one of them
                if (rs.getNumRecords() < 5) {
                    str = "";
                    rs.addRecord(str.getBytes(), 0, str.getBytes().length);
                    rs.addRecord(str.getBytes(), 0, str.getBytes().length);
                    rs.addRecord(str.getBytes(), 0, str.getBytes().length);
                    rs.addRecord(str.getBytes(), 0, str.getBytes().length);
                    rs.addRecord(str.getBytes(), 0, str.getBytes().length);
                }
                
                rs.setRecord(recordID, recordData, 0, recordData.length);
                rs.closeRecordStore();
                rs = null;
            }

            dos.close();
            baos.close();

            dos = null;
            baos = null;
            
        } catch (Throwable th) {

            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (RecordStoreException rse) {
                }
                rs = null;
            }
        }
    }
    
    private static final void showResults() {
        try {
            changeScreen((byte)21);            
            TrackRenderer.hillImage = null;
            Racer.sprites = null;
            for(int i = 0; i < TrackRenderer.trackImages.length; i++) {
                for(int i2 = 0; i2 < TrackRenderer.trackImages[i].length; i2++) {
                    TrackRenderer.trackImages[i][i2] = null;
                }
            }
            
            setState((byte)16);
            setProgress(0);
            
            loadResources();
            
            setProgress(40);
            setProgress(80);
            
            loadText();
            
            setProgress(128);
            
            if(TrackRenderer.running && ScoreSync.enabled) {
                setState((byte)14);
                setScreen((byte)16);
                selectedIndex = 0;
                items = wrapText(174, menuItems[0] + " " + TrackRenderer.formatTime(bestTimes[selectedLevel]) 
                + " < " + menuItems[1], smallFont);
            }else {
                if(newRecord) {
                    setState((byte)14);
                    setScreen((byte)11);
                    changeScreen((byte)29);
                    fadeLevel = 0;
                    closeCountdown = 0;
                    closing = false;
                }else{
                    setState((byte)14);
                    setScreen((byte)7);
                    changeScreen((byte)26);
                    selectedIndex = selectedLevel;
                }
            }
        }catch(Throwable th) {
        }
    }
    
    private static final void startRace() {
        newRecord = false;
        TrackRenderer.reset();
        
        setState((byte)16);
        setProgress(0);
        
        try {
            releaseResources();
            
            byte trackNum = TrackRenderer.shuffleOrder[selectedLevel];
            GameMIDlet.engine.loadResource("/bg.dat");
            TrackRenderer.hillImage = loadImageBytes(GameMIDlet.engine.levelData[trackNum], 0, GameMIDlet.engine.levelData[trackNum].length);
            GameMIDlet.engine.releaseResource();
            
            GameMIDlet.engine.loadResource("/cloud.dat");
            TrackRenderer.mountainImage = loadImageBytes(GameMIDlet.engine.levelData[trackNum], 0, GameMIDlet.engine.levelData[trackNum].length);
            GameMIDlet.engine.releaseResource();
            
            TrackRenderer.skyPalette[0] = TrackRenderer.palette[trackNum][0];
            TrackRenderer.skyPalette[1] = TrackRenderer.palette[trackNum][4];
            TrackRenderer.colorLight = TrackRenderer.palette[trackNum][1];
            TrackRenderer.colorDark = TrackRenderer.palette[trackNum][2];
            TrackRenderer.groundColor = TrackRenderer.palette[trackNum][3];
            
            setProgress(12);
            
            Racer.framePivot[6] = new short[] { 11,
            14, 14, 10, 3, 0, 
            3, 15 };
            
            Racer.framePivot[6] = new short[] { 11,
            14, 14, 10, 3, 0, 
            3, 15 };
            
            Racer.wheelX[6] = new byte[] { -1, 36,
            1, 35, 4, 37, 10, 41, 
            33, 55, 9, 57, 14, 58,
            -4, 37 };

            Racer.wheelY[6] = new byte[] { 21, 21,
            21, 18, 21, 17, 20, 16,
            20, 9, 13, 17, 18, 10,
            21, 21 };
            
            Racer.boostX[6] = new byte[] { 0, 27,
            5, 31, 10, 34, 21, 39,
            36, 47, 0, 0, 0, 0,
            0, 0 };
   
            Racer.boostY[6] = new byte[] { 17, 17,
            17, 17, 18, 17, 18, 14, 
            17, 9, 0, 0, 0, 0,
            0, 0 };
            
            TrackRenderer.loadCarSprites();
            
            if(null != ghostData[selectedLevel]) {
                if(ghostData[selectedLevel][3] != '\u0000' && ghostData[selectedLevel][4] != '\u0000') {
                    ScoreSync.charTable = ghostData[selectedLevel];
                    ScoreSync.hasCharTable = true;
                }else{
                    ScoreSync.hasCharTable = false;
                }
            }else {
                ScoreSync.hasCharTable = false;
            }
            
            if(null == markerOn) {
                markerOn = Image.createImage("/pos0.png");
                markerOff = Image.createImage("/pos1.png");
                crossImage = Image.createImage("/cross.png");
                hudLeft = Image.createImage("/h1.png");
                hudRight = Image.createImage("/h2.png");
                nitroImage = Image.createImage("/ni.png");
                nitroFlag = loadImage("/nf.png");
                posImage = loadImage("/pos.png");
                mphImage = loadImage("/mph.png");
            }
            
            // derive the smaller scales 0 to 5 from the full-size entry 6
            for (short i = 5; i >= 0; i--) {
                Racer.wheelX[i] = new byte[16];
                Racer.wheelY[i] = new byte[16];
                Racer.boostX[i] = new byte[16];
                Racer.boostY[i] = new byte[16];
                Racer.frameWidths[i] = new short[8];
                Racer.framePivot[i] = new short[8];
                
                for (int i2 = 0; i2 < 8; i2++) {
                    Racer.frameWidths[i][i2] = scaleValue(Racer.frameWidths[6][i2], i, 7);
                    Racer.framePivot[i][i2] = scaleValue(Racer.framePivot[6][i2], i, 7);
                }
                
                for (int i3 = 0; i3 < 16; i3++) {
                    Racer.wheelX[i][i3] = (byte)scaleValue(Racer.wheelX[6][i3], i, 7);
                    Racer.wheelY[i][i3] = (byte)scaleValue(Racer.wheelY[6][i3], i, 7);
                    Racer.boostX[i][i3] = (byte)scaleValue(Racer.boostX[6][i3], i, 7);
                    Racer.boostY[i][i3] = (byte)scaleValue(Racer.boostY[6][i3], i, 7);
                }
            }
            
            for (int i = 6; i >= 0; i--) {
                Racer.frameSpans[i] = new short[8];
                
                for (int i4 = 0; i4 < 8; i4++) {
                    if (i4 == 0) {
                        Racer.frameSpans[i][i4] = 0;
                    } else {
                        Racer.frameSpans[i][i4]
                                = (short)(Racer.frameSpans[i][i4 - 1] + Racer.frameWidths[i][i4 - 1]);
                    }
                }
            }
            
            setProgress(70);
            
            try {              
                TrackRenderer.trackImages[0] = new Image[6]; 
                TrackRenderer.trackImages[1] = new Image[5];
                TrackRenderer.trackImages[2] = new Image[5];
                TrackRenderer.trackImages[3] = new Image[7];
                TrackRenderer.trackImages[4] = new Image[7];
                TrackRenderer.trackImages[5] = new Image[8];
                setProgress(72);
                
                TrackRenderer.trackImages[0][0] = Image.createImage("/Palm_tree0.png");
                TrackRenderer.trackImages[0][1] = Image.createImage("/Palm_tree1.png");
                TrackRenderer.trackImages[0][2] = Image.createImage("/Palm_tree2.png");
                TrackRenderer.trackImages[0][3] = Image.createImage("/Palm_tree3.png");
                TrackRenderer.trackImages[0][4] = Image.createImage("/Palm_tree4.png");
                TrackRenderer.trackImages[0][5] = Image.createImage("/Palm_tree5.png");
                setProgress(76);
                
                TrackRenderer.trackImages[1][0] = Image.createImage("/dollar0.png");
                TrackRenderer.trackImages[1][1] = Image.createImage("/dollar1.png");
                TrackRenderer.trackImages[1][2] = Image.createImage("/dollar2.png");
                TrackRenderer.trackImages[1][3] = Image.createImage("/dollar3.png");
                TrackRenderer.trackImages[1][4] = Image.createImage("/dollar4.png");
                setProgress(80);
                
                TrackRenderer.trackImages[2][0] = Image.createImage("/oil0.png");
                TrackRenderer.trackImages[2][1] = Image.createImage("/oil1.png");
                TrackRenderer.trackImages[2][2] = Image.createImage("/oil2.png");
                TrackRenderer.trackImages[2][3] = Image.createImage("/oil3.png");
                TrackRenderer.trackImages[2][4] = Image.createImage("/oil4.png");
                setProgress(84);
                
                TrackRenderer.trackImages[3][0] = Image.createImage("/dust0.png");
                TrackRenderer.trackImages[3][1] = Image.createImage("/dust1.png");
                TrackRenderer.trackImages[3][2] = Image.createImage("/dust2.png");
                TrackRenderer.trackImages[3][3] = Image.createImage("/dust3.png");
                TrackRenderer.trackImages[3][4] = Image.createImage("/dust4.png");
                TrackRenderer.trackImages[3][5] = Image.createImage("/dust5.png");
                TrackRenderer.trackImages[3][6] = Image.createImage("/dust6.png");
                
                setProgress(88);
                
                TrackRenderer.trackImages[4][0] = Image.createImage("/nitrofx0.png");
                TrackRenderer.trackImages[4][1] = Image.createImage("/nitrofx1.png");
                TrackRenderer.trackImages[4][2] = Image.createImage("/nitrofx2.png");
                TrackRenderer.trackImages[4][3] = Image.createImage("/nitrofx3.png");
                TrackRenderer.trackImages[4][4] = Image.createImage("/nitrofx4.png");
                TrackRenderer.trackImages[4][5] = Image.createImage("/nitrofx5.png");
                TrackRenderer.trackImages[4][6] = Image.createImage("/nitrofx6.png");
                
                setProgress(92);
                
                TrackRenderer.trackImages[5][0] = Image.createImage("/ghost0.png");
                TrackRenderer.trackImages[5][1] = Image.createImage("/ghost1.png");
                TrackRenderer.trackImages[5][2] = Image.createImage("/ghost2.png");
                TrackRenderer.trackImages[5][3] = Image.createImage("/ghost3.png");
                TrackRenderer.trackImages[5][4] = Image.createImage("/ghost4.png");
                TrackRenderer.trackImages[5][5] = Image.createImage("/ghost5.png");
                TrackRenderer.trackImages[5][6] = Image.createImage("/ghost6.png");
                TrackRenderer.trackImages[5][7] = Image.createImage("/ghost7.png");
              
                setProgress(96);
                
                for (int i5 = 0; i5 < TrackRenderer.spritePaths.length; i5++) {
                    byte size = TrackRenderer.stepSizes[i5];
                    TrackRenderer.trackData[i5] = new short[size * 2];
                    int last = size - 1;
                    
                    byte x = TrackRenderer.laneTable[i5][0];
                    byte y = TrackRenderer.laneTable[i5][1];
                    
                    TrackRenderer.trackData[i5][last * 2] = x;
                    TrackRenderer.trackData[i5][last * 2 + 1] = y;
                    
                    for (int step = 0; step < size - 1; step++) {
                        int cx = (x * (step + 1)) / size;
                        int cy = (y * (step + 1)) / size;
                        
                        TrackRenderer.trackData[i5][step * 2 + 0] = (byte)cx;
                        TrackRenderer.trackData[i5][step * 2 + 1] = (byte)cy;
                    }
                }
            } catch(Exception e) {
                
            }
            
            setProgress(100);
                       
            TrackRenderer.command = -1;
            TrackRenderer.decoding = true;
            
            TrackRenderer.skyColor = TrackRenderer.skyPalette[0];
            TrackRenderer.previousSkyColor = TrackRenderer.skyPalette[0];
            
            reader = new DataInputStream(Class.forName("GameMIDlet").getResourceAsStream("/t"
            + selectedLevel + ".bin"));
            
            // a stream may hand over fewer bytes than asked, so reading goes on to its end
            TrackRenderer.streamEnd = 0;
            for (int n; (n = reader.read(TrackRenderer.trackStream, TrackRenderer.streamEnd, 1250 - TrackRenderer.streamEnd)) > 0; ) {
                TrackRenderer.streamEnd += n;
            }
            TrackRenderer.loopPos = TrackRenderer.streamEnd;
            reader.close();
            
            reader = new DataInputStream(Class.forName("GameMIDlet").getResourceAsStream("/o"
            + selectedLevel + ".bin"));
            
            for (int end = TrackRenderer.streamEnd, n; (n = reader.read(TrackRenderer.trackStream, end, 1250 - end)) > 0; ) {
                end += n;
            }
            
            reader.close();
            
            setProgress(128);
            
            if(levelIcon[selectedLevel] != 0) {
                TrackRenderer.playerCount = 2;
            }else {
                TrackRenderer.playerCount = 4;
            }
          
            byte[] startOffsetX = new byte[]{-16, 16, -16, 16};
            byte[] startOffsetY = new byte[]{5, 5, 70, 70};
            
            for(int i = 0; i < Racer.racers.length; i++) {
                Racer.racers[i].lastLateral = startOffsetX[i] << 8;
                Racer.racers[i].lateral = startOffsetX[i] << 8;
                Racer.racers[i].lastDistance = startOffsetY[i];
                Racer.racers[i].distance = startOffsetY[i];
            }
            
            TrackRenderer.advanceTrack();
            TrackRenderer.projectRows();
            
        }catch(Exception e) {
            
        }
    }
    
    public final void loadResource(String name) {
        resourceStream = this.getClass().getResourceAsStream(name);
        dataStream = new DataInputStream(resourceStream);
        levelData = readBlocks(dataStream);
    }
    
    public final void releaseResource() {
        try {
            resourceStream.close();
            resourceStream = null;
            dataStream.close();
            dataStream = null;
        }catch (Exception e) {
            
        }
        levelData = null;
    }
    
    public final byte[][] readBlocks(DataInputStream inoutStream) {
        try {
            int blocks = 0;
            blocks = inoutStream.readShort();
            byte[][] arr = new byte[blocks][];
            for (int i = 0; i < blocks; i++) {
                arr[i] = new byte[inoutStream.readInt()];
                inoutStream.readFully(arr[i]);
            }
            return arr;
            
        } catch (Throwable th) {
            System.out.println("Inout stream " + inoutStream);
            System.out.println("EXCEPTION " + th);
            
        }
        return null;
    }
    
    protected static final Hashtable settings = new Hashtable();
    
    public static final Object getSetting(String key) {
        return settings.get(key);
    }
    
    public static final void setSetting(String key, String value) {
        settings.put(key, value);
    }
    
    // rank 0 asks for the best entry of the table called name, -1 for the user's rival
    public static final DataInputStream openStream(int rank, int requestId, String name) {
        try {
            HttpConnection conn = Session.openConnection();
            DataOutputStream out = Session.openRequest(conn, requestId);
            out.writeUTF(name);
            out.writeInt(rank);
            out.close();
            return Session.readResponse(conn);
        } catch (Throwable th) {
            return null;
        }
    }
    
    // uploads a score with its data to the table called name; returns the entry's rank
    public static final int request(int score, String name, String data, StringBuffer message) {
        try {
            HttpConnection conn = Session.openConnection();
            DataOutputStream out = Session.openRequest(conn, 2);
            out.writeInt(score);
            out.writeUTF(null == name ? "" : name);
            out.writeUTF(data);
            out.close();
            DataInputStream in = Session.readResponse(conn);
            if (null == in) {
                return -1;
            }
            int rank = in.readInt();
            message.append(in.readUTF());
            in.close();
            conn.close();
            return rank;
        } catch (Throwable th) {
            return -1;
        }
    }
    
    public final void hideNotify() {
        paused = true;
        MusicPlayer.stopAll();
        
        if(state == 17 || state == 18 || state == 16) {
            resetFlags();
        }else if(assetsReady || state == 12) {
            paused = false;
            goBack();
        }
    }
}
