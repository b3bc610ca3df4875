/*
 * Runs the game on a full-screen MIDP canvas: a thread from the constructor repaints at most once
 * per 70 ms, and each paint runs the update and draw routines picked by gameState. Every state
 * change goes through changeState, which runs the old state's release routine, then the new
 * state's setup, then zeroes per-state counters. Levels load one stage per frame from binary
 * resources into tables shared with Actor, TileMap and SpriteSet, and actors occupy a fixed
 * 120-slot pool linked by index. Actor scripts are byte programs tested in scanScript and run by
 * runScript across frames. Scores and rankings persist as records through Collision.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Apart from pausedFlag and hiddenFlag every field is static, so the routines here and in other
 * classes share one set of game state regardless of which instance is painting.
 */
public final class GameScreen extends Canvas implements Runnable {

    /**
     * Layout code assumes this value: many draw calls hard-code 120 as the horizontal centre and
     * moveBy clamps the camera centre with 120, so changing the width means changing those
     * literals too.
     */
    static final int SCREEN_WIDTH = 240;
    /**
     * Matching assumption for height: 160 appears as the vertical centre in moveBy and in drawing
     * code, and touchRegions place the soft-key strip at y 290 to 320.
     */
    static final int SCREEN_HEIGHT = 320;

    /**
     * 游戏状态
     */
    private static final byte STATE_LOGO = 0,
            STATE_SOUND_PROMPT = 1,
            STATE_MENU = 2,
            STATE_LOADING = 3,
            STATE_PLAYING = 4,
            STATE_DEAD = 5,
            STATE_PAUSED = 6,
            STATE_SCRIPT = 7,
            STATE_DIALOG = 8,
            STATE_IDLE = 9,
            STATE_TELEPORT = 10,
            STATE_CAMERA_PAN = 11,
            STATE_LEVEL_CLEAR = 16,
            STATE_SCORE = 17,
            STATE_FINAL_SCORE = 18,
            STATE_RANK_RESULT = 19,
            STATE_NAME_INPUT = 20,
            STATE_RANKING = 21;

    /**
     * 按键动作值(由 UiResources.mapKey 转换得到)
     */
    private static final int KEY_UP = 2,
            KEY_LEFT = 4,
            KEY_FIRE = 5,
            KEY_RIGHT = 6,
            KEY_DOWN = 8,
            KEY_SOFT_LEFT = 12,
            KEY_SOFT_RIGHT = 13,
            KEY_BACK = 14;

    /**
     * 每帧的毫秒数
     */
    static final int TICK_PERIOD_MS = 70;

    /**
     * 第11关的限时(帧数)
     */
    private static final int LEVEL_11_TIME_TICKS = 8571;

    /**
     * 电影黑边的最大高度
     */
    private static final int LETTERBOX_HEIGHT = 26;

    /**
     * 对话文本标记的序号,与 dialogSignKeys 对应
     */
    private static final int DIALOG_SIGN_ID_LEFT = 0,
            DIALOG_SIGN_ID_RIGHT = 1,
            DIALOG_SIGN_ID_NEXT = 2,
            DIALOG_SIGN_ID_EMOTE = 3,
            DIALOG_SIGN_ID_COLOR = 4,
            DIALOG_SIGN_ID_FONT = 5,
            DIALOG_SIGN_ID_PROMPT = 6,
            DIALOG_SIGN_ID_R1 = 7;

    /**
     * 内存大小
     */
    public static long memBefore, memUsed;

    /**
     * "演员"对像
     */
    public static Actor[] actors = new Actor[120];

    /**
     * 英雄的指针列表
     */
    public static Hero[] heroes = new Hero[1];

    /**
     * 指向当前英雄的指针
     */
    public static Hero hero;

    /**
     * 关卡总数
     */
    public static byte levelCount;

    /**
     * 各关卡数据在场景文件中的偏移量
     */
    public static int[] sceneOffsets;

    /**
     * 动画包总数
     */
    public static byte animationCount;

    /**
     * 对象类型总数
     */
    public static byte flagCount;

    /**
     * 每关使用的动画包位掩码,每关两个long
     */
    public static long[] levelMasks;

    /**
     * 各类对象使用的动画包序号
     */
    public static byte[] objectTypes;

    /**
     * 各类对象的图层列表
     */
    public static byte[] objectLayers;

    /**
     * 各类对象的标志列表
     */
    public static byte[] objectFlags;

    /**
     * 本关的演员总数
     */
    private static short actorCount;

    /**
     * 活动演员的数量
     */
    private static short activeCount;

    /**
     * 记住已经激活的演员的通道号
     */
    public static short[] actorSlot;

    /**
     * 指向第一个活动"演员"的索引
     */
    public static short activeHead;

    /**
     * 指向第一个空的"演员"的索引
     */
    private static short freeHead;

    /**
     * 指向下一个"演员"的索引
     * 最后一个"演员"的值为-1,表明结束.
     */
    public static short[] nextSlot = new short[120];

    /**
     * 指向上一个"演员"的索引
     * 第一个"演员"的值为-1,表明起始位置
     */
    private static short[] prevSlot = new short[120];

    /**
     * 遍历时下一个演员的位置
     */
    public static short iterSlot;

    /**
     * 演员占据的拼块位掩码
     */
    public static long[] actorMasks;

    /**
     * 是否继续执行
     */
    public static boolean running;

    /**
     * 先前的游戏状态.
     */
    public static byte prevState;

    /**
     * 当前的游戏状态.
     */
    public static byte gameState;

    /**
     * 下一个状态
     */
    public static byte nextState;

    /**
     * 在这一状态下的记时器
     */
    public static int stateTimer;

    /**
     * 上一个关卡
     */
    public static int prevLevel;

    /**
     * 当前关卡.
     */
    public static int currentLevel;

    /**
     * 各种屏幕效果
     */
    public static int screenFlags;

    /**
     * 数字图片
     */
    public static Image logoImage;

    /**
     * 游戏启动界面
     */
    public static Image splashImage;

    /**
     * Written into the game save record and restored from it by saveRecord and loadRecord, between
     * the level and totalScore.
     */
    public static int totalKills;

    /**
     * 游戏时间.
     */
    public static int elapsedTicks;

    /**
     * 杀敌数量
     */
    public static int killCount;

    public static byte enemyLevelMode;

    public static byte enemyLevelBonus;

    /**
     * 是否开启音效
     */
    public static boolean soundOn;

    /**
     * 在主菜单时窗口被隐藏
     */
    public boolean pausedFlag = false;

    /**
     * 在游戏中窗口被隐藏
     */
    public boolean hiddenFlag = false;

    /**
     * ************************************************
     * 					界  面 控 制
     * ************************************************
     */

    /**
     * UI触摸屏范围 //kind,left,top,right,bottom,type,actionValue
     * kind:所在游戏状态; type:0-直接触发,1-菜单移动
     */
    public static final short touchRegions[][] = {
        {1, 0, 290, 45, 320, 0, 6},
        {1, 200, 290, 240, 320, 0, 7},
        {0, 0, 290, 45, 320, 0, 6},
        {0, 200, 290, 240, 320, 0, 7},
        //主菜单
        {2, 60, 280, 85, 303, 0, 3},
        {2, 155, 279, 176, 301, 0, 4},
        {2, 89, 280, 150, 305, 0, 5},
        {2, 200, 290, 240, 320, 0, 7},
        {2, 0, 290, 45, 320, 0, 6},
        {8, 0, 0, 240, 320, 0, 5},
        //游戏中
        {4, 0, 288, 30, 320, 0, 6},
        {4, 38, 298, 83, 320, 0, 49},
        {4, 96, 296, 143, 320, 0, 51},
        {4, 154, 297, 202, 320, 0, 55},
        //暂停菜单项
        {6, 0x33, 0x5e, 0xbd, 0x8c, 1, 0},
        {6, 0x3b, 0xc7, 0xb9, 0xf5, 1, 1},
        //返回键
        {21, 200, 290, 240, 320, 0, 7},
        //结算界面
        {16, 0, 0, 240, 320, 0, 5},
        {18, 0, 0, 240, 320, 0, 5},
        {17, 0, 0, 240, 320, 0, 5},
        {19, 0, 0, 240, 320, 0, 5},
    };

    /**
     * 各状态通用的计数器
     */
    private static int scrollOffset, blinkTick, promptTimer;

    /**
     * 主菜单当前的子界面,-1为主菜单
     */
    public static int menuMode;

    /**
     * 主菜单的菜单指针
     */
    public static int menuIndex;

    /**
     * 显示"无存档"提示时设置为true
     */
    private static boolean promptShown;

    /**
     * 载入进度条
     */
    private static int loadingBarX, loadingBarY, loadingBarWidth, loadingBarHeight;

    /**
     * 战场的HUD图象文字.
     */
    public static final String[] hudLabels = {
        "斩", ":", //杀敌数,时间
    };

    /**
     * 杀敌数的闪烁显示计时
     */
    public static int hitFlashTimer;

    /**
     * 暂停菜单文字.
     */
    public static final String[] pauseMenuItems = {
        "继续",
        "返回主菜单"
    };

    /**
     * 暂停菜单的菜单指针
     */
    public static int pauseIndex;

    /**
     * 对话文本中的标记关键字
     */
    private static final String[] dialogSignKeys = {
        "left", "right", "/n", "smile", "color", "font", "prompt", "r1"
    };

    /**
     * 对话框类型
     * 0:对话框
     * 1:弹出式对话框
     * 2，菜单式对话框
     */
    private static short dialogKind, dialogIndex;

    /**
     * Dialog string with every bracketed tag cut out; the positions stored in dialogSigns and
     * choiceStarts are indexes into this string, not into the raw text.
     */
    private static String dialogText;

    /**
     * 对话标记的数量
     */
    private static int dialogSignCount;

    /**
     * 对话标记列表,每个标记为 位置,类型,值
     */
    private static int[] dialogSigns = new int[15 * 3];

    /**
     * Taken from the last left or right tag met in text order; it picks the wide or narrow box in
     * initDialog and puts the portrait at the frame's left or right edge in drawDialog.
     */
    public static boolean dialogLeft;

    /**
     * 当前的说话角色
     */
    public static Actor dialogActor;

    /**
     * 说话角色的头像帧
     */
    public static int dialogSpeakerId;

    /**
     * Colour the current page starts with: initDialog sets it to white (16777215) and a page turn
     * copies lastColor into it, so colour tags met on earlier pages keep their effect.
     */
    private static int dialogColor;

    /**
     * Colour left in the Graphics when drawDialogText finishes, which is the colour set by the
     * last colour tag drawn so far.
     */
    private static int lastColor;

    /**
     * Start of the half-open range of dialogText drawn on the current page; a page turn moves it
     * to the previous end.
     */
    private static int dialogScrollStart;

    /**
     * End of that range. initDialog and each page turn set it to the full length, and
     * drawDialogText cuts it down to the first character that would start a third line, which also
     * stops its loop.
     */
    private static int dialogScrollEnd;

    /**
     * initDialog picks it from the rect constants; drawDialogText replaces it with the frame it
     * draws in and reads indexes 1 to 3 as x, y and width, while the choice list reads indexes 0
     * to 2 as x, y and width.
     */
    private static int dialogBox[] = new int[4];

    /**
     * Two text lines high, the height of every dialog rectangle below.
     */
    private static final int dialogLineSpacing = 2 * UiResources.fontHeight;

    /**
     * x 37, y two lines plus 4 px above the bottom, width 136, height two lines; chosen when
     * dialogLeft is true.
     */
    private static final int[] dialogRectWide = {37, SCREEN_HEIGHT - dialogLineSpacing - 4, 136, dialogLineSpacing};

    /**
     * Same size and y as the wide rectangle but at x 4; chosen when dialogLeft is false.
     */
    private static final int[] dialogRectNarrow = {4, dialogRectWide[1], dialogRectWide[2], dialogRectWide[3]};

    /**
     * Rectangle for prompt-only popups: x 3, y 160, width 234, two lines high.
     */
    private static final int[] dialogRectChoice = {3, 160, 234, dialogLineSpacing};

    /**
     * Frames waited by a popup dialog before it advances by itself; cleared when FIRE is pressed
     * or the wait passes 18.
     */
    private static int dialogWaitTicks;

    /**
     * True when the first tag in text order is a prompt tag; such a popup uses the small frame,
     * shows no portrait and waits for FIRE instead of advancing on its own.
     */
    private static boolean dialogPromptOnly;

    /**
     * Starting rectangle for a choice list; initDialog copies it into a new dialogBox before
     * raising y, so the constant itself is left untouched.
     */
    private static final int dialogRectFull[] = {4, SCREEN_HEIGHT - 2 * UiResources.fontHeight - 4, 136, dialogLineSpacing};

    /**
     * 选项数量与当前选中的索引
     */
    private static int choiceCount, choiceIndex;

    /**
     * 各选项在文本中的起始位置
     */
    private static int[] choiceStarts;

    /**
     * 第一个选项之前是否有文本
     */
    private static boolean firstChoiceUsed;

    /**
     * 对话框外框
     */
    private static final int dialogFrame[] = {0, 2, 267, 236, 50};

    /**
     * Frame for prompt-only popups, placed at y 135 instead of 267.
     */
    private static final int dialogFrameSmall[] = {0, 2, 135, 236, 50};

    /**
     * Frame for choice dialogs, 20 px taller than dialogFrame and starting 20 px higher at y 247
     * so the extra lines fit.
     */
    private static final int dialogFrameLarge[] = {0, 2, 247, 236, 70};

    /**
     * 对话框颜色
     */
    private static int dialogBoxAlpha = 0x922, dialogBoxColor = 0x184262;

    /**
     * 镜头移动的目标与当前位置
     */
    private static int panTargetX, panTargetY, panX, panY;

    /**
     * 用于记录出口的信息
     * 目标X,Y坐标,目标方向
     */
    private static short teleportX, teleportY, teleportDir;

    /**
     * 等待时间
     */
    private static short holdTimer;

    /**
     * 本关得分
     */
    private static int scoreShown, scoreStage, scoreTarget;

    /**
     * 总得分
     */
    private static int totalScore;

    /**
     * Blink counter for the continue prompt on the score report; drawScoreReport advances it and
     * wraps it after 10, showing the prompt while it is 6 to 10.
     */
    private static int blinkPromptTick;

    /**
     * 本关的时间限制(秒)
     */
    private static int[] levelTimeLimits = {
                                600, 600, 600, 600, 600, 600, 600, 600};

    /**
     * 通关等级的排序显示
     */
    public static String[] rankNames;

    /**
     * 通关得分
     */
    public static int[] rankScores;

    /**
     * 本次得分
     */
    public static int newRankScore;

    /**
     * 在排行榜中的名次
     */
    public static int newRankIndex;

    /**
     * 玩家名
     */
    public static String playerName;

    /**
     * 名字字母表
     */
    public static final char[] letterTable = {
        '_',
        'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M',
        'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z'
    };

    /**
     * 名字指针
     */
    public static int nameCursor;

    /**
     * 字母表索引
     */
    public static int[] nameLetterIndex;

    /**
     * 名字字母列表
     */
    public static char[] nameChars;

    /**
     * 字母在屏幕上的坐标
     */
    public static int[][] nameCharPos;

    /**
     * Current height in pixels of the top and bottom bars, moved 2 px per frame by drawWorld
     * between 0 and LETTERBOX_HEIGHT.
     */
    private static int letterboxOffset;

    /**
     * 淡场动画
     */
    private static int fadeAlpha, fadeStep;

    /**
     * 脚本等待的帧数
     */
    private static int waitTicks;

    /**
     * 条件参数字节数设置
     */
    public static final byte[][] condArgSizes = {
        {0}, {0}, {0}, {0}, {2, 1, 2}, {2, 1, 2}, {2, 1, 2}, {2, 1, 2}, {2}
    };

    /**
     * Conduct arguement bytes define
     */
    public static final byte[][] conductArgSizes = {
        {1, 1, 1},
        {2, 2, 2, 1},
        {1, 2, 2, 1},
        {2, 2, 2, 1},
        {2},
        {2, 1},
        {2, 2, 1},
        {1, 2, 2},
        {1, 2, 2},
        {1, 2, 2},
        {1, 2},
        {2, 2, 1, 2},
        {2, 2, 1},
        {2, 1},
        {1},
        {2, 2},
        {2, 2},
        {1},
        {1},
        {1},};

    /**
     * 设置该系统变量时脚本等待
     */
    public static byte waitVarId = 0;

    /**
     * 系统变量
     */
    public static short[] systemVars = new short[10];

    /**
     * 任务状态值
     */
    public static short[] taskStates = new short[20];

    /**
     * 公共脚本的数量
     */
    public static short sceneAnimBase;

    /**
     * Conditions of the shared script set, read from entry 0 of the script resource and indexed
     * [script][sub-script][byte]; actors whose script id is below sceneAnimBase use it.
     */
    public static byte[][][] levelScriptConds;

    /**
     * Action programs matching levelScriptConds one for one.
     */
    public static byte[][][] levelScriptActions;

    /**
     * Texts loaded with the shared set; initDialog reads from here when the script actor's id is
     * below sceneAnimBase.
     */
    public static String[] levelTexts;

    /**
     * Conditions of the current level's script set; script id minus sceneAnimBase indexes it.
     */
    public static byte[][][] sceneScriptConds;

    /**
     * Action programs matching sceneScriptConds one for one.
     */
    public static byte[][][] sceneScriptActions;

    /**
     * Texts of the current level, used for dialogs started by actors whose script id is at or
     * above sceneAnimBase.
     */
    public static String[] sceneTexts;

    /**
     * 脚本结束后返回的状态
     */
    public static byte resumeState;

    /**
     * 当前执行脚本的对象
     */
    public static Actor scriptActor;

    /**
     * 当前执行的脚本指令
     */
    public static byte[] scriptCode;

    /**
     * Interpreter cursor: instructions run so far, byte position in scriptCode, and the
     * instruction count taken from the program's first byte. They persist between frames so
     * runScript resumes at the next instruction after it yields.
     */
    private static int conductIndex, conductPos, conductCount;

    /**
     * 加载进度
     */
    private static int loadProgress;

    /**
     * 读取脚本时的临时数据
     */
    public static byte[][] subScriptConds;

    /**
     * Holds the actions of the script being read until readScriptSet copies both temporary arrays
     * into its result and clears them.
     */
    public static byte[][] subScriptActions;

    /**
     * 演员更新被脚本打断时记下的位置
     */
    private static int lastRegionActor = -1;


    /*状态机变量*/
    /**
     * 当前按键
     */
    public static int keyAction;

    /**
     * 相机坐标
     */
    public static int cameraX, cameraY;

    /**
     * 视图区矩形
     */
    public static short[] viewport = new short[4];

    /**
     * Actor whose position followCamera centres the view on each frame; null leaves the camera
     * where it is.
     */
    private static Actor followTarget;

    /**
     * When false, cullActors skips every actor-table entry that has bit 0x20 set in word 2 instead
     * of clearing the bit and activating it.
     */
    public static boolean animatedEnabled = true;

    /**
     * 存档中的角色属性
     */
    private static short[] savedStats;

    /**
     * 存档中的关卡
     */
    private static int savedLevel = 0;

    /**
     * 图像变换值(旋转角度与翻转标志)
     */
    public static final int[] rotations = {
        0, 90, 180, 270,
        8192, 16384,
        8282, 8462
    };

    /*系统方法*/
    public GameScreen() {
        // The loop thread reads this flag; exitGame clears it to end run().
        GameScreen.running = true;
        // Setting all three to -1 means the first changeState finds no previous state to release.
        GameScreen.gameState = GameScreen.prevState = GameScreen.nextState = -1;
        // Entering the logo state before the thread starts means the logo image is already loaded
        // for the first paint.
        GameScreen.changeState(GameScreen.STATE_LOGO);
        super.setFullScreenMode(true);
        new Thread(this).start();
    }

    public final void run() {
        while (GameScreen.running) {
            // The deadline is taken before painting, so a frame whose paint takes under 70 ms is
            // padded to 70 ms, about 14 frames per second, while a slower one starts the next
            // frame at once.
            long frameDeadline = System.currentTimeMillis() + TICK_PERIOD_MS;
            super.repaint();
            // serviceRepaints blocks until paint has run, so update and draw both finish inside
            // this frame's time slot.
            super.serviceRepaints();
            // Spins with yields rather than sleeping until the deadline passes.
            while (frameDeadline > System.currentTimeMillis()) {
                Thread.yield();
            }
        }
    }

    public final void paint(Graphics g) {
        try {
            final Graphics canvasGraphics = g;
            g.setFont(UiResources.smallFont);
            // Every case runs its state's update first and draws only if the update left the state
            // unchanged, so a state entered during this frame is first drawn after its own first
            // update.
            switch (GameScreen.gameState) {
                case STATE_LOGO:
                    GameScreen.updateSplash();
                    if (GameScreen.STATE_LOGO == GameScreen.gameState) {
                        GameScreen.drawSplash(canvasGraphics);
                    }
                    break;
                case STATE_SOUND_PROMPT:
                    GameScreen.updateSoundPrompt();
                    if (GameScreen.STATE_SOUND_PROMPT == GameScreen.gameState) {
                        GameScreen.drawSoundPrompt(canvasGraphics);
                    }
                    break;
                case STATE_MENU:
                    GameScreen.updateMainMenu();
                    if (GameScreen.STATE_MENU == GameScreen.gameState) {
                        GameScreen.drawMainMenu(canvasGraphics);
                    }
                    break;
                case STATE_LOADING:
                    GameScreen.updateLoading();
                    if (GameScreen.STATE_LOADING == GameScreen.gameState) {
                        GameScreen.drawLoading(canvasGraphics);
                    }
                    break;
                case STATE_PLAYING:
                    GameScreen.updateGame();
                    if (GameScreen.STATE_PLAYING == GameScreen.gameState) {
                        GameScreen.drawGame(canvasGraphics);
                    }
                    break;
                // In the dead state unloadGame plays the update role: it waits for the fade to end
                // and then releases the level.
                case STATE_DEAD:
                    GameScreen.unloadGame();
                    if (GameScreen.STATE_DEAD == GameScreen.gameState) {
                        GameScreen.drawDeath(canvasGraphics);
                    }
                    break;
                case STATE_PAUSED:
                    GameScreen.updatePauseMenu();
                    if (GameScreen.STATE_PAUSED == GameScreen.gameState) {
                        GameScreen.drawPauseMenu(canvasGraphics);
                    }
                    break;
                case STATE_SCRIPT:
                    GameScreen.updateFollow();
                    if (GameScreen.STATE_SCRIPT == GameScreen.gameState) {
                        GameScreen.drawFollow(canvasGraphics);
                    }
                    break;
                case STATE_DIALOG:
                    GameScreen.updateDialog();
                    if (GameScreen.STATE_DIALOG == GameScreen.gameState) {
                        GameScreen.drawDialog(canvasGraphics);
                    }
                    break;
                // The idle state neither updates nor draws.
                case STATE_IDLE:
                    if (GameScreen.STATE_IDLE == GameScreen.gameState) {
                    }
                    break;
                case STATE_TELEPORT:
                    updateTeleport();
                    if (STATE_TELEPORT == gameState) {
                        drawTeleport(canvasGraphics);
                    }
                    break;
                case STATE_CAMERA_PAN:
                    updateCameraPan();
                    if (STATE_CAMERA_PAN == gameState) {
                        drawCameraPan(canvasGraphics);
                    }
                    break;
                case STATE_LEVEL_CLEAR:
                    updateCounter();
                    if (STATE_LEVEL_CLEAR == gameState) {
                        drawLevelClear(canvasGraphics);
                    }
                    break;
                case STATE_SCORE:
                    updateScoreReport();
                    if (STATE_SCORE == gameState) {
                        drawScoreReport(canvasGraphics);
                    }
                    break;
                case STATE_FINAL_SCORE:
                    updateRating();
                    if (STATE_FINAL_SCORE == gameState) {
                        drawRating(canvasGraphics);
                    }
                    break;
                case STATE_RANK_RESULT:
                    updateRankingEntry();
                    if (STATE_RANK_RESULT == gameState) {
                        drawRankingEntry(canvasGraphics);
                    }
                    break;
                case STATE_NAME_INPUT:
                    updateNameCursor();
                    if (STATE_NAME_INPUT == gameState) {
                        drawNameInput(canvasGraphics);
                    }
                    break;
                case STATE_RANKING:
                    updateNameInput();
                    if (STATE_RANKING == gameState) {
                        drawRanking(canvasGraphics);
                    }
                    break;
                // An unknown state is only logged, so nothing is drawn until something changes
                // gameState.
                default:
                    System.out.println(new StringBuffer().append("ERROR! undefined game state: gameState=").append(GameScreen.gameState).toString());
                    break;
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    public final void hideNotify() {
        // Hidden on the main menu only marks pausedFlag; hidden during play switches to the pause
        // menu so play does not go on unseen.
        if (GameScreen.gameState == GameScreen.STATE_MENU) {
            this.pausedFlag = true;
        } else if (GameScreen.gameState == GameScreen.STATE_PLAYING) {
            this.hiddenFlag = true;
            GameScreen.changeState(GameScreen.STATE_PAUSED);
        }
        return;
    }

    /**
     * Coming back into view only clears whichever flag was set; the game stays in the pause menu
     * until the player chooses to resume.
     */
    public final void showNotify() {
        if (this.pausedFlag) {
            this.pausedFlag = !this.pausedFlag;
        } else if (this.hiddenFlag) {
            this.hiddenFlag = !this.hiddenFlag;
        }
    }

    /**
     * Only one action is held at a time; a new press replaces the previous one. Update routines
     * consume it by setting keyAction to -1.
     */
    public final void keyPressed(int keyCode) {
        // Math.abs makes negative key codes reach UiResources.mapKey as positive ones.
        GameScreen.keyAction = UiResources.mapKey(Math.abs(keyCode));
    }

    public final void keyReleased(int keyCode) {
        int keyAction = Math.abs(keyCode);
        // Clears the held action only if the released key maps to it, so letting go of an earlier
        // key does not cancel a later one still held.
        if (UiResources.mapKey(keyAction) == GameScreen.keyAction) {
            GameScreen.keyAction = -1;
        }
    }

    public final void pointerPressed(int x, int y) {
        this.handleTouch(x, y);
    }

    /**
     * Turns a tap into a key action: the first row of touchRegions that belongs to the current
     * state and contains the point decides, and during play a tap outside every region steers the
     * hero.
     */
    public final void handleTouch(int pixelX, int pixelY) {
        if (GameScreen.touchRegions == null) {
            return;
        }
        //碰撞触屏输入功能
        for (int i = 0; i < GameScreen.touchRegions.length; ++i) {
            // Region rows are state, left, top, right, bottom, type and value;
            // Collision.pointInRect tests the point against the four bounds.
            if (GameScreen.gameState == GameScreen.touchRegions[i][0] && Collision.pointInRect(pixelX, pixelY, GameScreen.touchRegions[i][1], GameScreen.touchRegions[i][2], GameScreen.touchRegions[i][3], GameScreen.touchRegions[i][4])) {
                // Type 0 feeds the value through keyPressed as though it were a key code, so
                // UiResources.mapKey maps it like a real key.
                if (GameScreen.touchRegions[i][5] == 0) {//直接触发
                    this.keyPressed(GameScreen.touchRegions[i][6]);
                    return;
                } else if (GameScreen.touchRegions[i][5] == 1) {//菜单移动
                    if (GameScreen.touchRegions[i][0] == STATE_MENU) {
                        if (GameScreen.menuIndex == GameScreen.touchRegions[i][6]) {
                            this.keyPressed(5);
                            return;
                        }
                        GameScreen.menuIndex = GameScreen.touchRegions[i][6];
                        return;
                    } else if (GameScreen.touchRegions[i][0] == STATE_PAUSED) {
                        if (GameScreen.pauseIndex == GameScreen.touchRegions[i][6]) {
                            this.keyPressed(5);
                            return;
                        }
                        GameScreen.pauseIndex = GameScreen.touchRegions[i][6];
                        return;
                    }
                }
                // A matched region of any other kind still ends the search, so later regions and
                // hero steering are not tried.
                return;
            }
        }
        //移动角色
        if (GameScreen.STATE_PLAYING == GameScreen.gameState) {
            final short nowActorRect[] = GameScreen.hero.getRect();
            // The hero's rectangle is in world coordinates, so the camera offset is subtracted
            // before comparing it with the screen point; a tap on the hero sends keyPressed(5).
            if (Collision.pointInRect(pixelX, pixelY, nowActorRect[0] - GameScreen.cameraX, nowActorRect[1] - GameScreen.cameraY, nowActorRect[2] - GameScreen.cameraX, nowActorRect[3] - GameScreen.cameraY)) {
                this.keyPressed(5);
                return;
            }
            if (GameScreen.hero == null) {
                return;
            }
            // The tap is turned back into world coordinates and Hero.directionToPoint returns a
            // direction; values 0 to 3 become keyPressed codes 3, 4, 1 and 2, others send nothing.
            final short objDir = GameScreen.hero.directionToPoint(pixelX + GameScreen.cameraX, pixelY + GameScreen.cameraY);
            switch (objDir) {
                case 0: {
                    this.keyPressed(3);
                    break;
                }
                case 1: {
                    this.keyPressed(4);
                    break;
                }
                case 2: {
                    this.keyPressed(1);
                    break;
                }
                case 3: {
                    this.keyPressed(2);
                    break;
                }
            }
            return;
        }
    }

    /**
     * Any release drops the held action, whether it came from a region or from hero steering.
     */
    public final void pointerReleased(int i, int j) {
        GameScreen.keyAction = -1;
    }

    /* 状态改变 */
    public static final void startLevel(int nextLevel, int mask) {
        // Zero progress makes loadStep start from its release stage.
        GameScreen.loadProgress = 0;
        // prevLevel lets releaseResources and loadAnimations work out which animation packs change
        // between the two levels.
        GameScreen.prevLevel = GameScreen.currentLevel;
        GameScreen.currentLevel = nextLevel;
        // Every level starts with all 10 system variables and 20 task states at zero, so script
        // flags do not carry over between levels.
        for (int scriptFlagIndex = 0; scriptFlagIndex < 10; ++scriptFlagIndex) {
            GameScreen.systemVars[scriptFlagIndex] = 0;
        }
        for (int scriptVarIndex = 0; scriptVarIndex < 20; ++scriptVarIndex) {
            GameScreen.taskStates[scriptVarIndex] = 0;
        }
        // Bits are ORed in here and both 0x1 and 0x40 are cleared by updateLoading once loading
        // ends; 0x40 tells it to restore the saved hero stats.
        GameScreen.screenFlags |= mask;
        GameScreen.changeState(GameScreen.STATE_LOADING);
    }

    /**
     * 计算矩形覆盖的拼块位掩码(拼块为256像素)
     */
    public static final long tileMask(short[] rect) {
        // Cells are 256 px square and numbered row by row, bit row * (maxTileX + 1) + column.
        // Example: a 600 x 300 map has maxTileX 2 and maxTileY 1, so rows are 3 bits apart; rect
        // (200, 100, 300, 280) covers columns 0 to 1 of rows 0 to 1, bits 0, 1, 3 and 4, result
        // 27.
        long result = 0;
        // Last cell indexes of the map; rect ends past the map edge are clamped to them and
        // negative starts to zero.
        int maxTileX = (TileMap.pixelWidth - 1) >> 8;
        int maxTileY = (TileMap.pixelHeight - 1) >> 8;
        int endX = rect[2] >> 8;
        if (endX > maxTileX) {
            endX = maxTileX;
        }
        int endY = rect[3] >> 8;
        if (endY > maxTileY) {
            endY = maxTileY;
        }
        int startY = rect[1] >> 8;
        if (startY < 0) {
            startY = 0;
        }
        int startX = rect[0] >> 8;
        if (startX < 0) {
            startX = 0;
        }
        // Each covered cell's bit index has to stay below 64 for the shift to land on its own bit
        // of the long.
        int rowStride = maxTileX + 1;
        // stripeMask holds the bit of column 0 in the current row and moves down one row stride
        // per iteration.
        long stripeMask = 1L << (startY * rowStride);
        int i = startY;
        while (i <= endY) {
            for (int colIndex = startX; colIndex <= endX; ++colIndex) {
                result |= (stripeMask << colIndex);
            }
            stripeMask = (stripeMask << rowStride);
            ++i;
        }
        return result;
    }

    private static void clearScreen(Graphics g) {
        g.setColor(0x000000); // 黑色
        // The clip is reset to the full screen before filling, because other drawing code in this
        // class sets narrower clips.
        g.setClip(0, 0, GameScreen.SCREEN_WIDTH, SCREEN_HEIGHT);
        g.fillRect(0, 0, GameScreen.SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    /**
     * 绘制.
     */
    public static final void drawWorld(Graphics g) {
        GameScreen.clearScreen(g);
        // When bit 0x2000 of the hero's data[2] is set only the hero is drawn, at its screen
        // position on black, and the map, HUD, bars and fade are skipped; updateActorsRegion skips
        // the other actors under the same bit.
        if (GameScreen.hero != null && (GameScreen.hero.data[2] & 0x2000) == 8192) {
            GameScreen.hero.paint(g, GameScreen.hero.data[8] - GameScreen.cameraX, GameScreen.hero.data[9] - GameScreen.cameraY);
            return;
        }
        // The map is drawn from the camera position; the HUD goes over it only in the play and
        // dialog states.
        TileMap.drawMap(g, GameScreen.cameraX, GameScreen.cameraY);
        if (STATE_PLAYING == GameScreen.gameState || GameScreen.STATE_DIALOG == GameScreen.gameState) {
            GameScreen.drawHud(g);
        }
        // 电影黑边的展开与收起
        if ((GameScreen.screenFlags & 0x2) != 0 || (GameScreen.screenFlags & 0x4) != 0) {
            if ((GameScreen.screenFlags & 0x2) != 0) {
                GameScreen.letterboxOffset += 2;
                if (GameScreen.letterboxOffset >= LETTERBOX_HEIGHT) {
                    GameScreen.screenFlags &= ~0x2;
                }
            } else {
                GameScreen.letterboxOffset -= 2;
                if (GameScreen.letterboxOffset <= 0) {
                    GameScreen.screenFlags &= ~0x4;
                }
            }
        }

        if (GameScreen.letterboxOffset > 0) {
            g.setColor(0x000000);
            g.fillRect(0, 0, GameScreen.SCREEN_WIDTH, GameScreen.letterboxOffset);
            g.fillRect(0, SCREEN_HEIGHT - GameScreen.letterboxOffset, GameScreen.SCREEN_WIDTH, GameScreen.letterboxOffset);
        }
        // Bit 0x8 fades to black by raising fadeAlpha by fadeStep each frame; bit 0x10 fades back
        // by lowering it. With the step of 15 passed by every caller here, 255 is reached in 17
        // frames.
        if ((GameScreen.screenFlags & 0x8) != 0 || (GameScreen.screenFlags & 0x10) != 0) {
            if ((GameScreen.screenFlags & 0x8) != 0) {
                if (GameScreen.fadeAlpha < 255) {
                    GameScreen.fadeAlpha += GameScreen.fadeStep;
                    if (GameScreen.fadeAlpha >= 255) {
                        // On reaching full opacity one opaque layer is painted, then alpha drops
                        // to 0 and bit 0x8 is cleared, so the cover is gone from the next frame;
                        // unloadGame waits for that bit to clear.
                        Collision.fillAlphaRect(g, 0, 0, GameScreen.SCREEN_WIDTH, SCREEN_HEIGHT, GameScreen.fadeAlpha << 24);
                        GameScreen.fadeAlpha = 0;
                        GameScreen.screenFlags &= ~0x8;
                    }
                }
            } else if (GameScreen.fadeAlpha > 0) {
                GameScreen.fadeAlpha -= GameScreen.fadeStep;
                if (GameScreen.fadeAlpha <= 0) {
                    GameScreen.screenFlags &= ~0x10;
                }
            }
        }
        if (GameScreen.fadeAlpha > 0) {
            // fadeAlpha becomes the top byte of the colour, so 128 gives a half-transparent black
            // layer.
            Collision.fillAlphaRect(g, 0, 0, GameScreen.SCREEN_WIDTH, SCREEN_HEIGHT, GameScreen.fadeAlpha << 24);
        }
    }

    /**
     * 大场景清理.
     */
    private static void resetGame() {
        // Releases everything a level holds: heroes, camera target, map data, each loaded
        // animation pack, actor tables, both script and text sets, and the actor pool; entering
        // the main menu and leaving the final score both call it.
        if (GameScreen.heroes != null) {
            for (int heroIndex = 0; heroIndex < GameScreen.heroes.length; ++heroIndex) {
                GameScreen.heroes[heroIndex] = null;
            }
        }
        GameScreen.hero = null;
        GameScreen.followTarget = null;
        TileMap.releaseMapData();
        if (Actor.animations != null) {
            for (int i = 0; i < Actor.animations.length; ++i) {
                if (Actor.animations[i] != null) {
                    // Each pack is released and its slot nulled, so loadAnimations later finds
                    // nothing loaded; the array keeps the size set by loadConfig.
                    Actor.animations[i].release();
                    Actor.animations[i] = null;
                }
            }
        }
        //演员信息表
        Actor.actorTable = null;
        Actor.savedStates = null;
        //脚本
        GameScreen.levelScriptConds = null;
        GameScreen.levelScriptActions = null;
        GameScreen.sceneScriptConds = null;
        GameScreen.sceneScriptActions = null;
        //对话文本
        GameScreen.levelTexts = null;
        GameScreen.sceneTexts = null;
        //演员对像
        resetActorTable();
        GameScreen.actorSlot = null;
        GameScreen.actorMasks = null;
        System.gc();
    }

    public static final void exitGame() {
        // Releases the map buffer, stops the loop, then tells the MIDlet framework the application
        // is done.
        TileMap.releaseBuffer();
        GameScreen.running = false;
        ((MIDlet) CMIDlet.midlet).notifyDestroyed();
    }

    /**
     * 游戏状态设定
     */
    public static final void changeState(byte state) {
        // prevState records the state being left, even when it equals the new one.
        GameScreen.prevState = GameScreen.gameState;

        // Release routines run for the state being left while gameState still holds it.
        switch (GameScreen.prevState) {
            case STATE_LOGO:
                unloadLogo();
                break;
            case STATE_MENU:
                releaseMenu();
                break;
            case STATE_DIALOG:
                releaseDialog();
                break;
            case STATE_FINAL_SCORE:
                releaseFinalScore();
                break;
            case STATE_RANK_RESULT:
                releaseRankingEntry();
                break;
            case STATE_NAME_INPUT:
                releaseNameInput();
                break;
            case STATE_RANKING:
                releaseRanking();
                break;
        }
        // Memory freed by the release routine is collected before the new state's setup loads
        // anything.
        System.gc();
        GameScreen.nextState = state;

        // Setup routines run before gameState switches, so code in them still sees the old state;
        // play, pause and script have no case here, so entering them keeps all level and actor
        // state as it was.
        switch (GameScreen.nextState) {
            case STATE_LOGO:
                loadLogo();
                break;
            case STATE_MENU:
                enterMenu();
                break;
            case STATE_LOADING:
                initLoading();
                break;
            case STATE_DEAD:
                startFadeOut();
                break;
            case STATE_DIALOG:
                initDialog();
                break;
            case STATE_TELEPORT:
                resetTimer();
                break;
            case STATE_CAMERA_PAN:
                initCameraPan();
                break;
            case STATE_LEVEL_CLEAR:
                resetCounter();
                break;
            case STATE_SCORE:
                computeScore();
                break;
            case STATE_RANK_RESULT:
                saveRanking();
                break;
            case STATE_NAME_INPUT:
                initNameInput();
                break;
            case STATE_RANKING:
                loadRanking();
                break;
        }
        // Counters shared by several states restart at zero on every change; updateRating relies
        // on this to count its shown total up from 0.
        GameScreen.gameState = GameScreen.nextState;
        GameScreen.stateTimer = 0;
        scrollOffset = 0;
        blinkTick = 0;
        promptTimer = 0;
    }

    /**
     * 图片管理.
     */
    private static void loadLogo() {
        GameScreen.splashImage = Collision.loadImage("logo", false);
    }

    private static void unloadLogo() {
        GameScreen.splashImage = null;
        System.gc();
    }

    /**
     * Logo界面,结束时读取配置.
     */
    private static void updateSplash() {
        // stateTimer is post-incremented, so the test first passes on the twelfth frame, about 840
        // ms. The configuration and the digit image are loaded here, before the logo is left.
        if (GameScreen.stateTimer++ > 10) {
            loadConfig();
            GameScreen.logoImage = Collision.loadImage("number", false);
            GameScreen.changeState(GameScreen.STATE_SOUND_PROMPT);
        }
    }

    private static void drawSplash(Graphics g) {
        g.setColor(0x00FFFFFF);

        g.fillRect(0, 0, GameScreen.SCREEN_WIDTH, SCREEN_HEIGHT);
        // Anchor 0x1 | 0x2 is HCENTER | VCENTER, so the image is centred on (120, 160).
        g.drawImage(GameScreen.splashImage, 120, 160, 0x1 | 0x2);
    }

    /**
     * 音效选择.
     */
    private static void updateSoundPrompt() {
        // Left soft key turns sound on, right soft key off; either one is consumed and opens the
        // main menu. Other keys stay in keyAction.
        if (GameScreen.keyAction == KEY_SOFT_LEFT) {
            GameScreen.soundOn = true;
            GameScreen.keyAction = -1;
            GameScreen.changeState(GameScreen.STATE_MENU);
            return;
        }
        if (GameScreen.keyAction == KEY_SOFT_RIGHT) {
            GameScreen.soundOn = false;
            GameScreen.keyAction = -1;
            GameScreen.changeState(GameScreen.STATE_MENU);
        }
    }

    /**
     * 提示声音选择.
     */
    private static void drawSoundPrompt(Graphics g) {
        GameScreen.clearScreen(g);
        g.setColor(0xFFBA25);
        // Anchor 17 is TOP | HCENTER; 36 and 40 put the two labels in the bottom-left and
        // bottom-right corners above the soft keys.
        g.drawString("是否开启音效？", 120, 160, 17);
        g.drawString("是", 0, SCREEN_HEIGHT, 36);
        g.drawString("否", SCREEN_WIDTH, SCREEN_HEIGHT, 40);
    }

    /**
     * 进入主菜单.
     */
    private static void enterMenu() {
        // The menu background is loaded only when no image is held; on the first visit the logo's
        // release has already cleared it.
        if (GameScreen.splashImage == null) {
            GameScreen.splashImage = Collision.loadImage("fenmian", false);
        }
        GameScreen.menuMode = -1;
        GameScreen.menuIndex = 0;
        // Whatever level was left behind by pause, death or completion is released here.
        resetGame();
        GameScreen.promptShown = false;
        // Both levels at -1 make the next load treat nothing as loaded, so every pack the first
        // level needs is read and nothing is released.
        GameScreen.currentLevel = -1;
        GameScreen.prevLevel = -1;
    }

    private static void releaseMenu() {
        GameScreen.splashImage = null;
        SoundManager.replayTrack();
        System.gc();
    }

    /**
     * 主菜单.
     */
    private static void updateMainMenu() {
        //显示提示框
        if (GameScreen.promptShown) {
            ++GameScreen.promptTimer;
            if (GameScreen.promptTimer > 10) {
                GameScreen.promptShown = false;
                GameScreen.promptTimer = 0;
            }
            return;
        }
        // Nothing to do without a key; each handled key is consumed at the end of the routine.
        if (GameScreen.keyAction == -1) {
            return;
        }

        switch (GameScreen.menuMode) {
            case -1: {
                switch (GameScreen.keyAction) {
                    case KEY_RIGHT: {
                        // Right and left cycle through UiResources.menuLabels, wrapping at both
                        // ends.
                        if (++GameScreen.menuIndex > UiResources.menuLabels.length - 1) {
                            GameScreen.menuIndex = 0;
                            break;
                        }
                        break;
                    }
                    case KEY_LEFT: {
                        if (--GameScreen.menuIndex < 0) {
                            GameScreen.menuIndex = UiResources.menuLabels.length - 1;
                            break;
                        }
                        break;
                    }
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE: {
                        // New game clears the running total and starts level 0 with screen flag
                        // 0x1.
                        if (GameScreen.menuIndex == 0) { //开始游戏
                            GameScreen.totalScore = 0;
                            GameScreen.startLevel(0, 0x1);
                            break;
                        } else if (GameScreen.menuIndex == 1) { //继续游戏
                            // Continue reads the save record; savedLevel is the level whose score
                            // report wrote it, so play resumes at the next one, e.g. a save
                            // written after level 2 starts level 3. Flag 0x40 makes updateLoading
                            // restore the saved stats.
                            if (GameScreen.loadData("RMS_GAME_KDSG", 1)) {
                                GameScreen.startLevel(GameScreen.savedLevel + 1, 0x40);
                                break;
                            } else {
                                // No readable save shows the notice instead of starting.
                                GameScreen.promptShown = true;
                                break;
                            }
                        } else if (GameScreen.menuIndex == 4) { //排行榜
                            GameScreen.changeState(GameScreen.STATE_RANKING);
                            break;
                        } else {
                            // Other indexes open a sub-screen whose mode equals the index: 2 and 3
                            // scroll text, 5 asks whether to quit.
                            GameScreen.menuMode = GameScreen.menuIndex;
                            break;
                        }
                    }
                }
                // Resetting the offset makes a newly opened text screen scroll from the bottom.
                scrollOffset = 0;
                break;
            }
            case 2: {
                // Text screens return to the menu on the right soft key or back; other keys are
                // consumed without effect.
                if (GameScreen.keyAction == KEY_SOFT_RIGHT || GameScreen.keyAction == KEY_BACK) {
                    GameScreen.menuMode = -1;
                    break;
                }
                break;
            }
            case 3: {
                if (GameScreen.keyAction == KEY_SOFT_RIGHT || GameScreen.keyAction == KEY_BACK) {
                    GameScreen.menuMode = -1;
                    break;
                }
                break;
            }
            case 5: {
                // In the quit prompt fire or the left soft key exits; any other key cancels.
                if (GameScreen.keyAction == KEY_FIRE || GameScreen.keyAction == KEY_SOFT_LEFT) {
                    exitGame();
                    break;
                }
                GameScreen.menuMode = -1;
                break;
            }
        }
        GameScreen.keyAction = -1;
    }

    private static void drawMainMenu(Graphics g) {
        GameScreen.clearScreen(g);
        switch (GameScreen.menuMode) {
            case -1: {
                g.drawImage(GameScreen.splashImage, 120, 160, 0x1 | 0x2);
                g.setColor(0xFFBA25);
                // Anchor 33 is BOTTOM | HCENTER, so the current label sits above y 290 between the
                // arrow marks.
                g.drawString(UiResources.menuLabels[GameScreen.menuIndex], 120, 290, 33);
                g.setColor(0xFFFFFF);
                g.drawString("<", 48, 290, 33);
                g.drawString(">", 192, 290, 33);
                if (GameScreen.promptShown) {
                    g.drawString("无存档", 120, 160, 17);
                }
                break;
            }
            case 2: {
                g.setColor(0x000000);
                g.fillRect(0, 0, GameScreen.SCREEN_WIDTH, SCREEN_HEIGHT);
                g.setFont(UiResources.smallFont);
                g.setColor(0xFFFFFF);
                // The text starts at the screen bottom and moves up 2 px per frame; the value
                // Collision.drawWrappedText returns is used as its height, and once the offset
                // passes screen height plus that height the scroll restarts.
                final int textHeight = Collision.drawWrappedText(g, "GAME STUDIO&移动游戏工作室&精彩游戏 尽在掌中&&www.studio.example&000-00000000&service@studio.example", GameScreen.SCREEN_HEIGHT - GameScreen.scrollOffset, new int[]{0, 5, 5, 230, 295}, 17);
                GameScreen.scrollOffset += 2;
                if (GameScreen.scrollOffset > GameScreen.SCREEN_HEIGHT + textHeight) {
                    GameScreen.scrollOffset = 0;
                }
                g.setColor(0xFFBA25);
                g.drawString("返回", SCREEN_WIDTH, SCREEN_HEIGHT, 40);
                break;
            }
            case 3: {
                g.setColor(0x000000);
                g.fillRect(0, 0, GameScreen.SCREEN_WIDTH, SCREEN_HEIGHT);
                g.setFont(UiResources.smallFont);
                g.setColor(0xFFFFFF);
                final int textHeight = Collision.drawWrappedText(g, "[方向键]&上下左右或2、4、6、8键可以移动角色或选项；&[菜单]&左软键确定，右软键取消；&[攻击]&按5键或中间键攻击，1、3、7键可发动技能攻击；&[暂停]&游戏中按左软键可调出游戏菜单；", GameScreen.SCREEN_HEIGHT - GameScreen.scrollOffset, new int[]{0, 5, 5, 230, 295}, 20);
                GameScreen.scrollOffset += 2;
                if (GameScreen.scrollOffset > GameScreen.SCREEN_HEIGHT + textHeight) {
                    GameScreen.scrollOffset = 0;
                }
                g.setColor(0xFFBA25);
                g.drawString("返回", SCREEN_WIDTH, SCREEN_HEIGHT, 40);
                break;
            }
            case 5: { //退出
                g.setColor(0xFFBA25);
                g.drawString("退出游戏吗？", 120, 160, 65);
                g.drawString("是", 0, SCREEN_HEIGHT, 36);
                g.drawString("否", SCREEN_WIDTH, SCREEN_HEIGHT, 40);
                break;
            }
        }
        return;
    }

    /**
     * 加载.
     */
    private static void initLoading() {
        GameScreen.loadingBarX = 0;
        GameScreen.loadingBarY = 298;
        // The bar spans the full width because loadingBarX is 0.
        GameScreen.loadingBarWidth = GameScreen.SCREEN_WIDTH - 2 * GameScreen.loadingBarX;
        GameScreen.loadingBarHeight = 22;
        GameScreen.loadProgress = 0;
    }

    private static void updateLoading() {
        // One stage per frame; loadStep reaches 100 after six calls.
        final int loadProgress = loadStep();
        if (loadProgress >= 100) {
            // No hero means a fresh start from the menu, since resetGame cleared it: a new hero is
            // built for slot 0 and the hero timers are zeroed. Otherwise the existing hero moves
            // to the position and direction held in actor-table entry 0.
            if (GameScreen.hero == null) {
                GameScreen.heroes[0] = null;
                GameScreen.hero = null;
                GameScreen.heroes[0] = new Hero();
                GameScreen.heroes[0].loadActor((short) 0, (short) 0);
                GameScreen.hero = GameScreen.heroes[0];
                for (int i = 0; i < Hero.timers.length; i++) {
                    Hero.timers[i] = 0;
                }
                IndentedPrinter.printIndented(new StringBuffer().append("loadLevel():curHero is ").append((GameScreen.hero == null) ? "null" : "isOK").toString(), 0);
            } else {
                GameScreen.hero.setPosition(Actor.actorTable[0][8], Actor.actorTable[0][9]);
                GameScreen.hero.setDirection(Actor.actorTable[0][14]);
            }
            // On continue, the stats read from the save replace the hero's own.
            if ((GameScreen.screenFlags & 0x40) == 64) {
                GameScreen.hero.stats = null;
                GameScreen.hero.stats = GameScreen.savedStats;
            }
            GameScreen.hero.setState((short) 0);
            GameScreen.hero.bubbles.removeAllElements();
            GameScreen.keyAction = -1;
            // Cell marks written by rebuildDrawList belonged to the previous map data, so the list
            // is dropped rather than written back into the new map.
            TileMap.markedCount = 0;
            // The camera follows the hero and snaps to it before the first frame of play.
            GameScreen.setFollowTarget(GameScreen.hero);
            followCamera();
            GameScreen.changeState(GameScreen.STATE_PLAYING);
            // Bits 0x1 and 0x40 are cleared after the state change, once the hero is set up.
            GameScreen.screenFlags &= ~0x1;
            GameScreen.screenFlags &= ~0x40;
        }
    }

    private static void drawLoading(Graphics g) {
        GameScreen.clearScreen(g);
        drawLoadingBar(g);
    }

    private static void drawLoadingBar(Graphics g) {
        // Filled width is progress percent of the bar, e.g. 40 gives 96 of 240 px; the colour's
        // top byte 0x80 makes it half transparent.
        Collision.fillAlphaRect(g, GameScreen.loadingBarX, GameScreen.loadingBarY, GameScreen.loadProgress * GameScreen.loadingBarWidth / 100, GameScreen.loadingBarHeight, 0x80FFE662);
        g.setColor(0xFFFFFF);
        g.drawString(new StringBuffer().append("载入中...").append(GameScreen.loadProgress).toString(), 120, 318, 33);
    }

    /**
     * 主循环.
     */
    private static void updateGame() {
        // Order matters: new actors are activated, then actors update (which may start a script or
        // a death), then camera, map viewport and draw list, so drawing sees this frame's
        // positions.
        ++GameScreen.stateTimer;
        ++GameScreen.elapsedTicks;
        GameScreen.cullActors();
        GameScreen.updateActorsRegion();
        followCamera();
        TileMap.updateViewport(GameScreen.cameraX, GameScreen.cameraY, false);
        GameScreen.rebuildDrawList();
        // Left soft key pauses.
        if (GameScreen.keyAction == KEY_SOFT_LEFT) {
            GameScreen.keyAction = -1;
            GameScreen.changeState(GameScreen.STATE_PAUSED);
        }
        //时间限制模块
        if (currentLevel == 11 && elapsedTicks > LEVEL_11_TIME_TICKS) {
            GameScreen.keyAction = -1;
            GameScreen.changeState(STATE_LEVEL_CLEAR);
        }
    }

    private static void drawGame(Graphics g) {
        GameScreen.drawWorld(g);
    }

    private static void drawHud(Graphics g) {
        int n;
        // The post-decrement runs every frame; the kill count shows only while the decremented
        // timer is above 42 and a multiple of 3, so it blinks. For example a timer set to 51 shows
        // it at 48 and 45.
        if (GameScreen.hitFlashTimer-- > 0 && GameScreen.hitFlashTimer > 42 && GameScreen.hitFlashTimer % 3 == 0) {
            g.setColor(255 << 16);
            g.drawString(new StringBuffer().append(GameScreen.hudLabels[0]).append(GameScreen.killCount).toString(), GameScreen.SCREEN_WIDTH - 4, 4, 24);
        }
        if (currentLevel == 11) {
            // Remaining seconds from remaining frames: at elapsedTicks 0 that is 8571 × 70 / 1000
            // = 599, drawn as minutes 09 and seconds 59.
            int leftSecs = (LEVEL_11_TIME_TICKS - elapsedTicks) * TICK_PERIOD_MS / 1000;
            n = ((leftSecs % 3600) / 60);
            leftSecs = leftSecs % 60;
            // 255 << 8 is green.
            g.setColor(255 << 8);
            g.drawString(new StringBuffer().append(Collision.padNumber(n, 10, 2, '0')).append(GameScreen.hudLabels[1]).append(Collision.padNumber(leftSecs, 10, 2, '0')).toString(), GameScreen.SCREEN_WIDTH, 30, 24);
        }
    }

    /**
     * 死亡时淡出.
     */
    private static void startFadeOut() {
        // Starts a fade to black at 15 per frame, which reaches 255 after 17 frames; the dead
        // state waits for it.
        GameScreen.setFadeIn(8, 15);
    }

    /**
     * 淡出结束后释放场景并回到主菜单
     */
    private static void unloadGame() {
        // Nothing happens until drawWorld clears bit 0x8 at the end of the fade, about 17 frames
        // or 1.2 s.
        if ((GameScreen.screenFlags & 0x8) != 8) {
            if (GameScreen.heroes != null) {
                for (int heroIndex = 0; heroIndex < GameScreen.heroes.length; ++heroIndex) {
                    GameScreen.heroes[heroIndex] = null;
                }
            }
            GameScreen.hero = null;
            TileMap.releaseMapData();
            if (Actor.animations != null) {
                for (int i = 0; i < Actor.animations.length; ++i) {
                    if (Actor.animations[i] != null) {
                        // Packs are released here; this loop does not null their array entries.
                        Actor.animations[i].release();
                    }
                }
            }
            Actor.actorTable = null;
            Actor.savedStates = null;
            //对话等脚本
            GameScreen.sceneTexts = null;
            GameScreen.sceneScriptConds = null;
            GameScreen.sceneScriptActions = null;
            System.gc();
            // Going to the menu runs enterMenu, which calls resetGame for what remains.
            GameScreen.changeState(GameScreen.STATE_MENU);
        }
    }

    private static void drawDeath(Graphics g) {
        GameScreen.drawWorld(g);
        g.setColor(0xFFFFFF);
        // Anchor 65 is BASELINE | HCENTER.
        g.drawString("您战死沙场!", 120, 160, 65);
    }

    /**
     * 暂停菜单.
     */
    private static void updatePauseMenu() {
        if (GameScreen.keyAction == -1) {
            return;
        }
        switch (GameScreen.keyAction) {
            // Up and down wrap over the two items.
            case KEY_UP: {
                if (--GameScreen.pauseIndex < 0) {
                    GameScreen.pauseIndex = GameScreen.pauseMenuItems.length - 1;
                    break;
                }
                break;
            }
            case KEY_FIRE:
            case KEY_SOFT_LEFT:
                // Item 0 resumes; play has no setup routine, so the level continues exactly as it
                // was.
                if (GameScreen.pauseIndex == 0) {
                    GameScreen.changeState(GameScreen.STATE_PLAYING);
                    break;
                }
                if (GameScreen.pauseIndex == 1) {
                    // Item 1 returns to the menu, where enterMenu releases the level.
                    GameScreen.changeState(GameScreen.STATE_MENU);
                    break;
                }
                break;
            case KEY_DOWN: {
                if (++GameScreen.pauseIndex > GameScreen.pauseMenuItems.length - 1) {
                    GameScreen.pauseIndex = 0;
                    break;
                }
                break;
            }
            case KEY_SOFT_RIGHT:
                // The right soft key also resumes.
                GameScreen.changeState(GameScreen.STATE_PLAYING);
                break;
        }
        GameScreen.keyAction = -1;
    }

    private static void drawPauseMenu(Graphics g) {
        GameScreen.clearScreen(g);
        GameScreen.drawWorld(g);
        Collision.fillAlphaRect(g, 0, 0, GameScreen.SCREEN_WIDTH, SCREEN_HEIGHT, 0x80000000);
        for (int i = 0; i < GameScreen.pauseMenuItems.length; ++i) {
            final String string = GameScreen.pauseMenuItems[i];
            // The selected item is yellow and underlined 3 px below the font height.
            if (GameScreen.pauseIndex == i) {
                g.setColor(0xFFFF00);
                // Items sit at 320 / 3 × (i + 1), y 106 and 212 with integer division; the pause
                // touch regions span y 94 to 140 and 199 to 245 around them.
                g.drawString(string, 120, SCREEN_HEIGHT / (GameScreen.pauseMenuItems.length + 1) * (i + 1), 17);
                g.drawLine(80, SCREEN_HEIGHT / (GameScreen.pauseMenuItems.length + 1) * (i + 1) + UiResources.smallFont.getHeight() + 3, 160, SCREEN_HEIGHT / (GameScreen.pauseMenuItems.length + 1) * (i + 1) + UiResources.smallFont.getHeight() + 3);
            } else {
                g.setColor(0xFFFFFF);
                g.drawString(string, 120, SCREEN_HEIGHT / (GameScreen.pauseMenuItems.length + 1) * (i + 1), 17);
            }
        }
    }

    /**
     * 对话.
     */
    private static void initDialog() {
        // Both the script's actor and the hero are put into state 0 before the text appears.
        GameScreen.scriptActor.setState((short) 0);
        GameScreen.hero.setState((short) 0);

        short scriptId;
        String string;
        // Same split as attachScripts: ids below sceneAnimBase use the shared texts, others the
        // level's; dialogIndex indexes either array directly.
        if ((scriptId = GameScreen.scriptActor.data[5]) < GameScreen.sceneAnimBase) {
            string = GameScreen.levelTexts[GameScreen.dialogIndex];
        } else {
            string = GameScreen.sceneTexts[GameScreen.dialogIndex];
        }
        final StringBuffer strBuf = new StringBuffer(string);

        //取得[]信息
        final Vector textSigns = new Vector();
        // Characters 91 and 93 are '[' and ']'. Tags are found from the end backward and deleted
        // from the copy in that order, so each deletion leaves earlier positions unchanged in both
        // strings.
        int signOffset = string.lastIndexOf(91);
        int signEndPos = string.lastIndexOf(93);
        while (signOffset != -1 && signEndPos != -1) {
            textSigns.addElement(String.valueOf(signOffset));
            textSigns.addElement(String.valueOf(signEndPos));
            strBuf.delete(signOffset, signEndPos + 1);
            signOffset = string.lastIndexOf(91, signOffset - 1);
            signEndPos = string.lastIndexOf(93, signEndPos - 1);
        }
        // The vector holds two entries per tag, start and end.
        GameScreen.dialogSignCount = textSigns.size() >> 1;
        int j = 0;
        int dialogSignId = 0;
        int dialogSignVal = 0;

        //去除[]的主文本信息
        GameScreen.dialogText = new String(strBuf);

        //取得对话的[]信息 xxx[]xxx[]
        if (GameScreen.dialogSignCount * 3 > GameScreen.dialogSigns.length) {
            // The marker array grows when a text has more than 15 tags and is otherwise reused.
            GameScreen.dialogSigns = new int[GameScreen.dialogSignCount * 3];
        }
        // Walks the tags in text order (the vector holds them last first), filling dialogSigns
        // from index 0; j is the total length of tags already passed, so signStart - j is the
        // tag's position in the stripped text. Example: in 'ab[left=0=3]cd[/n]ef' the tags start
        // at 2 and 14 with lengths 10 and 4, giving positions 2 and 4 in 'abcdef'.
        for (int k = GameScreen.dialogSignCount - 1; k >= 0; --k) {
            int signStart = Integer.parseInt((String) textSigns.elementAt(k << 1));
            final int signEnd = Integer.parseInt((String) textSigns.elementAt((k << 1) + 1));
            final int markerBase = (GameScreen.dialogSignCount - k - 1) * 3;

            //记录标记在去除[]后文本中的位置
            GameScreen.dialogSigns[markerBase + 0] = signStart - j;

            //记录符号
            final String signMarker = string.substring(signStart + 1, signEnd);
            for (int l = 0; l < GameScreen.dialogSignKeys.length; ++l) {
                // Matching ignores case and works by prefix; the first key in dialogSignKeys order
                // wins.
                if (signMarker.toUpperCase().startsWith(GameScreen.dialogSignKeys[l].toUpperCase())) {
                    dialogSignId = l;
                    break;
                }
            }
            switch (dialogSignId) {
                case DIALOG_SIGN_ID_LEFT:
                // Speaker tag: the number between the first and last '=' selects the actor, the
                // number after the last '=' is the portrait frame. Actor -1 is the script's actor,
                // 0 the hero, any other value the live actor with that table id; an inactive or
                // out-of-range id falls back to the hero with a log line.
                case DIALOG_SIGN_ID_RIGHT: {// xxx[left=角色=头像]
                    GameScreen.dialogLeft = (dialogSignId == DIALOG_SIGN_ID_LEFT);

                    int startPos = signMarker.indexOf(61); //=
                    final int equalsPos = signMarker.lastIndexOf(61); //=

                    GameScreen.dialogSpeakerId = Integer.parseInt(signMarker.substring(equalsPos + 1));
                    dialogSignVal = Integer.parseInt(signMarker.substring(startPos + 1, equalsPos));
                    switch (dialogSignVal) {
                        case -1: {
                            GameScreen.dialogActor = GameScreen.scriptActor;
                            break;
                        }
                        case 0: {
                            GameScreen.dialogActor = GameScreen.hero;
                            break;
                        }
                        default: {
                            if (dialogSignVal >= 0 && dialogSignVal < GameScreen.actorSlot.length) {
                                if ((startPos = GameScreen.actorSlot[dialogSignVal]) < 0) {
                                    System.out.println(new StringBuffer().append("ERROR! initScriptDialog() dialog sign key=").append(dialogSignId).append(", the actor you set isn't actived now!").toString());
                                    GameScreen.dialogActor = GameScreen.hero;
                                    break;
                                }
                                GameScreen.dialogActor = GameScreen.actors[startPos];
                                break;
                            } else {
                                System.out.println(new StringBuffer().append("ERROR! initScriptDialog() dialog sign key=").append(dialogSignId).append(" which actor ID=").append(dialogSignVal).append(" is illegal, objScriptRun.baseInfo[ACTOR_ID]=").append(GameScreen.scriptActor.data[1]).toString());
                                GameScreen.dialogActor = GameScreen.hero;
                                break;
                            }
                        }
                    }
                    break;
                }
                // Only the position of a line break matters, so its value is 0.
                case DIALOG_SIGN_ID_NEXT: {//换行
                    dialogSignVal = 0;
                    break;
                }
                // The emote value is the number after '=', later passed to the speaking actor's
                // setEmote when that character is drawn.
                case DIALOG_SIGN_ID_EMOTE: {//表情 xxx[smile=5]
                    dialogSignVal = Integer.parseInt(signMarker.substring(signMarker.indexOf("=") + 1));
                    break;
                }
                case DIALOG_SIGN_ID_COLOR: {//颜色,十六进制
                    String colorText;
                    // The colour value is hexadecimal with an optional 0x or 0X prefix, e.g.
                    // color=0xFF0000 gives 16711680.
                    if ((colorText = signMarker.substring(signMarker.indexOf("=") + 1)).startsWith("0x") || colorText.startsWith("0X")) {
                        colorText = colorText.substring(2);
                    }
                    dialogSignVal = Integer.parseInt(colorText, 16);
                    break;
                }
                case DIALOG_SIGN_ID_FONT: {//字体  0是小字体\1是中字体\2是大字体
                    // Values 0, 1 and 2 select the small, default and title fonts in
                    // applyDialogSign.
                    dialogSignVal = Integer.parseInt(signMarker.substring(signMarker.indexOf("=") + 1));
                    break;
                }
                case DIALOG_SIGN_ID_PROMPT: {
                    dialogSignVal = 0;
                    break;
                }
                case DIALOG_SIGN_ID_R1: {
                    dialogSignVal = 0;
                    break;
                }
                default: {
                    System.out.println(new StringBuffer().append("initScriptDialog():no match the dialog text sign = ").append(signMarker).toString());
                    break;
                }
            }
            // Each tag takes three ints: position in the stripped text, key index, value.
            GameScreen.dialogSigns[markerBase + 1] = dialogSignId;
            GameScreen.dialogSigns[markerBase + 2] = dialogSignVal;
            j += signEnd - signStart + 1;
        }
        GameScreen.dialogScrollStart = 0;
        GameScreen.dialogScrollEnd = GameScreen.dialogText.length();
        // Every dialog starts its first page in white.
        GameScreen.dialogColor = 16777215;

        //设置对话框的位置\尺寸
        switch (GameScreen.dialogKind) {
            // Kind 0 is a plain box, wide or narrow by speaker side.
            case 0:
                GameScreen.dialogBox = (GameScreen.dialogLeft ? GameScreen.dialogRectWide : GameScreen.dialogRectNarrow);
                return;
            case 1:
                // Kind 1 whose first tag is a prompt uses the choice rectangle and waits for a
                // key.
                GameScreen.dialogPromptOnly = (GameScreen.dialogSigns[1] == DIALOG_SIGN_ID_PROMPT);
                if (GameScreen.dialogPromptOnly) {
                    GameScreen.dialogBox = GameScreen.dialogRectChoice;
                    return;
                }
                GameScreen.dialogBox = (GameScreen.dialogLeft ? GameScreen.dialogRectWide : GameScreen.dialogRectNarrow);
                return;
            case 2:
                GameScreen.choiceIndex = 1;

                GameScreen.choiceCount = 1;
                for (int i = 0; i < GameScreen.dialogSignCount; ++i) {
                    if (GameScreen.dialogSigns[i * 3 + 1] == DIALOG_SIGN_ID_NEXT) {
                        ++GameScreen.choiceCount;
                    }
                }
                // choiceStarts[0] stays 0 from array creation and the extra last entry holds the
                // text length, so line k is the substring from choiceStarts[k] to choiceStarts[k +
                // 1].
                GameScreen.choiceStarts = new int[GameScreen.choiceCount + 1];
                GameScreen.choiceStarts[GameScreen.choiceCount] = GameScreen.dialogText.length();
                int offset = 1;
                for (int k = 0; k < GameScreen.dialogSignCount; ++k) {
                    if (GameScreen.dialogSigns[k * 3 + 1] == DIALOG_SIGN_ID_NEXT) {
                        GameScreen.choiceStarts[offset++] = GameScreen.dialogSigns[k * 3 + 0];
                    }
                }
                GameScreen.firstChoiceUsed = (GameScreen.choiceStarts[1] != 0);
                GameScreen.dialogBox = new int[GameScreen.dialogRectFull.length];
                for (int i = 0; i < GameScreen.dialogRectFull.length; ++i) {
                    GameScreen.dialogBox[i] = GameScreen.dialogRectFull[i];
                }
                if (GameScreen.choiceCount > 2) {
                    GameScreen.dialogBox[1] = GameScreen.dialogRectFull[1] - UiResources.fontHeight * (GameScreen.choiceCount - (GameScreen.firstChoiceUsed ? 0 : 1) - 2);
                    break;
                }
                break;
        }
    }

    /**
     * 释放对话信息.
     */
    private static void releaseDialog() {
        GameScreen.dialogText = null;
        if (GameScreen.dialogActor != null) {
            // Emote -1 clears any emote a tag put on the speaker.
            GameScreen.dialogActor.setEmote(-1);
            GameScreen.dialogActor = null;
        }
    }

    /**
     * 更新对话框逻辑.
     */
    private static void updateDialog() {
        // Kind 0 reacts only to FIRE, in the shared step after this switch.
        switch (GameScreen.dialogKind) {
            case 0:
                break;
            case 1:
                if (GameScreen.dialogPromptOnly) {
                    break;
                }
                if (GameScreen.keyAction == KEY_FIRE) {
                    GameScreen.dialogWaitTicks = 0;
                    break;
                }
                // A popup that is not a prompt advances by itself: on the 19th frame without FIRE,
                // about 1.3 s, it injects FIRE.
                if (++GameScreen.dialogWaitTicks > 18) {
                    GameScreen.dialogWaitTicks = 0;
                    GameScreen.keyAction = KEY_FIRE;
                    break;
                }
                break;
            case 2:
                // Down and up move the selection between options 1 and choiceCount - 1, wrapping
                // at either end.
                if (GameScreen.keyAction == KEY_DOWN) {
                    ++GameScreen.choiceIndex;
                    if (GameScreen.choiceIndex >= GameScreen.choiceCount) {
                        GameScreen.choiceIndex = 1;
                    }
                    GameScreen.keyAction = -1;
                    break;
                }
                if (GameScreen.keyAction == KEY_UP) {
                    --GameScreen.choiceIndex;
                    if (GameScreen.choiceIndex <= 0) {
                        GameScreen.choiceIndex = GameScreen.choiceCount - 1;
                    }
                    GameScreen.keyAction = -1;
                    break;
                }
                break;
        }
        // FIRE on the last page returns to the script state, where the interpreter continues and a
        // later condition 8 can read choiceIndex; otherwise the next page starts where the last
        // one ended, in the colour it finished with.
        if (GameScreen.keyAction == KEY_FIRE) {
            // Choice dialogs do not call drawDialogText, so their end stays at the full length and
            // the first FIRE closes them.
            if (GameScreen.dialogScrollEnd == GameScreen.dialogText.length()) {
                GameScreen.changeState(GameScreen.STATE_SCRIPT);
            } else {
                GameScreen.dialogScrollStart = GameScreen.dialogScrollEnd;
                GameScreen.dialogScrollEnd = GameScreen.dialogText.length();

                GameScreen.dialogColor = GameScreen.lastColor;
            }
            GameScreen.keyAction = -1;
        }
    }

    private static void drawDialogBox(Graphics g, int[] param) {
        Collision.drawBox(g, param, GameScreen.dialogBoxAlpha, GameScreen.dialogBoxColor, true);
    }

    /**
     * 绘制对话.
     */
    private static void drawDialog(Graphics g) {
        // The world is drawn first, then the box, portrait and text on top of it.
        GameScreen.drawWorld(g);
        switch (GameScreen.dialogKind) {
            case 1: {//弹出式对话框
                if (GameScreen.dialogKind == 1 && GameScreen.dialogPromptOnly) {
                    // Prompt popups use the small frame without a portrait.
                    drawDialogBox(g, GameScreen.dialogFrameSmall);
                    GameScreen.drawDialogText(g, 2, -1, GameScreen.dialogFrameSmall);
                    break;
                }
                if (GameScreen.dialogLeft) {
                    drawDialogBox(g, GameScreen.dialogFrame);
                    // Left speakers get the portrait 20 px inside the frame's left edge and 12 px
                    // above its top; right speakers get it 20 px inside the right edge and 12 px
                    // above the bottom.
                    drawPublicFrame(g, GameScreen.dialogSpeakerId, GameScreen.dialogFrame[1] + 20, GameScreen.dialogFrame[2] - 12);
                    GameScreen.drawDialogText(g, 2, -1, GameScreen.dialogFrame);
                    break;
                }
                drawDialogBox(g, GameScreen.dialogFrame);
                drawPublicFrame(g, GameScreen.dialogSpeakerId, GameScreen.dialogFrame[1] + GameScreen.dialogFrame[3] - 20, GameScreen.dialogFrame[2] + GameScreen.dialogFrame[4] - 12);
                GameScreen.drawDialogText(g, 2, -1, GameScreen.dialogFrame);
                break;
            }
            case 0: {//普通对话框
                if (GameScreen.dialogKind == 1 && GameScreen.dialogPromptOnly) {
                    drawDialogBox(g, GameScreen.dialogFrameSmall);
                    GameScreen.drawDialogText(g, 2, -1, GameScreen.dialogFrameSmall);
                    break;
                }
                if (GameScreen.dialogLeft) {
                    drawDialogBox(g, GameScreen.dialogFrame);
                    drawPublicFrame(g, GameScreen.dialogSpeakerId, GameScreen.dialogFrame[1] + 20, GameScreen.dialogFrame[2] - 12);
                    GameScreen.drawDialogText(g, 2, -1, GameScreen.dialogFrame);
                    break;
                }
                drawDialogBox(g, GameScreen.dialogFrame);
                drawPublicFrame(g, GameScreen.dialogSpeakerId, GameScreen.dialogFrame[1] + GameScreen.dialogFrame[3] - 20, GameScreen.dialogFrame[2] + GameScreen.dialogFrame[4] - 12);
                GameScreen.drawDialogText(g, 2, -1, GameScreen.dialogFrame);
                break;
            }
            case 2: {//选择对话框
                drawDialogBox(g, GameScreen.dialogFrameLarge);
                drawPublicFrame(g, GameScreen.dialogSpeakerId, GameScreen.dialogFrameLarge[1] + 20, GameScreen.dialogFrameLarge[2] - 12);

                int x = GameScreen.dialogBox[0];
                int y = GameScreen.dialogBox[1];
                final int width = GameScreen.dialogBox[2];
                for (int k = GameScreen.firstChoiceUsed ? 0 : 1; k < GameScreen.choiceCount; ++k) {
                    // The selected line gets a red bar with its text in 0xFF00FFFF; other lines
                    // use the dialog colour.
                    if (GameScreen.choiceIndex == k) {
                        g.setColor(255 << 16);
                        g.fillRect(x, y, width, UiResources.fontHeight);
                        g.setColor(0xFF00FFFF);
                    } else {
                        g.setColor(GameScreen.dialogColor);
                    }
                    final String choiceText = GameScreen.dialogText.substring(GameScreen.choiceStarts[k], GameScreen.choiceStarts[k + 1]);
                    // A selected line wider than the box scrolls through
                    // Collision.drawScrollingText; others are clipped to the box and the clip is
                    // reset afterwards.
                    if (GameScreen.choiceIndex == k && UiResources.smallFont.stringWidth(choiceText) >= width) {
                        Collision.drawScrollingText(g, choiceText, x, y, width, UiResources.fontHeight);
                    } else {
                        g.setClip(x, y, width, UiResources.fontHeight);
                        g.drawString(choiceText, x, y, 20);
                        g.setClip(0, 0, GameScreen.SCREEN_WIDTH, SCREEN_HEIGHT);
                    }
                    y += UiResources.fontHeight;
                }
                break;
            }
        }
    }

    /**
     * Draws the current page one character at a time from dialogScrollStart, wrapping by character
     * width, and cuts the page once the line count reaches breakLine; every caller passes 2 and
     * -1, so pages hold two lines and nothing is highlighted.
     */
    private static void drawDialogText(Graphics g, int breakLine, int highlightLine, int[] box) {
        // box is one of the 5-element frames, so x, y and width come from indexes 1, 2 and 3.
        GameScreen.dialogBox = box;
        int x = GameScreen.dialogBox[1];
        int y = GameScreen.dialogBox[2];

        final int width = GameScreen.dialogBox[3];
        int lineCount = 0;

        if (highlightLine > 0) {
            g.setColor(255 << 16);
            g.fillRect(x, y + highlightLine * UiResources.fontHeight, width, UiResources.fontHeight);
        }
        g.setColor(GameScreen.dialogColor);
        for (int i = GameScreen.dialogScrollStart; i < GameScreen.dialogScrollEnd; ++i) {
            boolean forceLineBreak = false;

            // Tags at this position take effect before the character: a line break forces a wrap
            // and a font change shifts y.
            final int signOffset = GameScreen.applyDialogSign(g, i);
            switch (signOffset) {
                case -1:
                    break;
                case 16777215: {
                    forceLineBreak = true;
                    break;
                }
                default: {
                    y -= signOffset;
                    break;
                }
            }
            final char unicode = GameScreen.dialogText.charAt(i);
            // A wrap happens on a forced break or when the character would cross the right edge.
            if (forceLineBreak || x + g.getFont().charWidth(unicode) > GameScreen.dialogBox[1] + width) {
                ++lineCount;
                x = GameScreen.dialogBox[1];
                y += UiResources.fontHeight;
                // Reaching breakLine lines ends the page here: storing i in dialogScrollEnd also
                // stops this loop, whose bound is that field, and character i becomes the first of
                // the next page.
                if (lineCount >= breakLine) {
                    GameScreen.dialogScrollEnd = i;
                    continue;
                }
            }
            g.drawChar(unicode, x, y, 20);
            x += g.getFont().charWidth(unicode);
            // Drawing the final character marks the whole text as shown, which lets updateDialog
            // close on FIRE.
            if (i == GameScreen.dialogText.length() - 1) {
                GameScreen.dialogScrollEnd = GameScreen.dialogText.length();
            }
        }
        // Saving the colour lets the next page continue in it.
        GameScreen.lastColor = g.getColor();
    }

    /**
     * 处理位于该字符处的对话标记.
     * 返回16777215表示换行,-1表示无偏移,其它值为字体变化带来的纵向偏移.
     */
    private static int applyDialogSign(Graphics g, int unicode) {
        // Only the first tag found at this index is applied; tags with no drawing effect return -1
        // after a match just as a miss does.
        int n = 0;
        int dialogSignCount = 0;
        while (dialogSignCount < GameScreen.dialogSignCount) {
            if (unicode == GameScreen.dialogSigns[n + 0]) {
                switch (GameScreen.dialogSigns[n + 1]) {
                    case 0:
                    case 1:
                    case 6:
                    case 7: {
                        break;
                    }
                    case 2: {
                        return 16777215;
                    }
                    case 3: {
                        // Emote tags call setEmote each time this character is drawn, which is
                        // every frame.
                        GameScreen.dialogActor.setEmote(GameScreen.dialogSigns[n + 2]);
                        break;
                    }
                    case 4: {
                        final int color = GameScreen.dialogSigns[n + 2];
                        g.setColor(color);
                        break;
                    }
                    case 5: {
                        final int oldHeight = g.getFont().getHeight();
                        switch (GameScreen.dialogSigns[n + 2]) {
                            case 0: {
                                g.setFont(UiResources.smallFont);
                                break;
                            }
                            case 1: {
                                g.setFont(UiResources.defaultFont);
                                break;
                            }
                            case 2: {
                                g.setFont(UiResources.titleFont);
                                break;
                            }
                            default: {
                                System.out.println(new StringBuffer().append("WARNING! matchDialogSign(): SIGN_KEY_ID_FONT value is invalid, value=").append(GameScreen.dialogSigns[n + 2]).toString());
                                break;
                            }
                        }
                        // Half the change in font height goes back to the caller, which subtracts
                        // it from y; for example a change from a 12 px to a 20 px high font
                        // returns 4 and lifts the text 4 px.
                        dialogSignCount = (g.getFont().getHeight() - oldHeight >> 1);
                        return dialogSignCount;
                    }
                    default: {
                        System.out.println(new StringBuffer().append("matchDialogSign():no match the dialog text sign = ").append(GameScreen.dialogSigns[dialogSignCount + 1]).toString());
                    }
                    break;
                }
                break;
            }
            n += 3;
            ++dialogSignCount;
        }
        return -1;
    }

    /**
     * 绘制对话头像.
     */
    public static final void drawPublicFrame(Graphics g, int i, int x, int y) {
        // Frame -1 means no portrait.
        if (i == -1) {
            return;
        }
        byte animationId;
        // Portraits come from the animation pack used by object type 1, drawn at frame i.
        if ((animationId = GameScreen.objectTypes[1]) >= 0 && animationId <= Actor.animations.length) {
            SpriteSet animation;
            if ((animation = Actor.animations[animationId]) == null) {
                System.out.println(">>drawPublicFrame(): Cant paint! maybe you don't set \"Pack Anim?\" to \"No\"!! Or you dont select this animation into this scene! Or has error in load animation");
                return;
            }
            animation.draw(g, i, 0, x, y, false);
            return;
        }
        System.out.println(">>drawPublicFrame(): \"PUBLIC\" animation wasn't loaded!");
    }

    /**
     * 镜头移动
     */
    private static void initCameraPan() {
        // The pan starts from the current screen centre in world coordinates, the same kind of
        // point moveBy takes.
        GameScreen.panX = GameScreen.cameraX + (SCREEN_WIDTH >> 1);
        GameScreen.panY = GameScreen.cameraY + (SCREEN_HEIGHT >> 1);
    }

    private static void updateCameraPan() {
        final int[] distTable = new int[8];
        // Moves five 1-pixel steps per frame. Each step rates the eight neighbours by Manhattan
        // distance to the target and takes the smallest, so diagonal steps are used while both
        // axes still differ.
        int steps = 4;
        // 每帧向目标走5步
        while (steps > -1) {
            distTable[0] = Math.abs(GameScreen.panTargetX - (GameScreen.panX - 1)) + Math.abs(GameScreen.panTargetY - GameScreen.panY);
            distTable[1] = Math.abs(GameScreen.panTargetX - (GameScreen.panX + 1)) + Math.abs(GameScreen.panTargetY - GameScreen.panY);
            distTable[2] = Math.abs(GameScreen.panTargetX - GameScreen.panX) + Math.abs(GameScreen.panTargetY - (GameScreen.panY - 1));
            distTable[3] = Math.abs(GameScreen.panTargetX - GameScreen.panX) + Math.abs(GameScreen.panTargetY - (GameScreen.panY + 1));
            distTable[4] = Math.abs(GameScreen.panTargetX - (GameScreen.panX - 1)) + Math.abs(GameScreen.panTargetY - (GameScreen.panY - 1));
            distTable[5] = Math.abs(GameScreen.panTargetX - (GameScreen.panX - 1)) + Math.abs(GameScreen.panTargetY - (GameScreen.panY + 1));
            distTable[6] = Math.abs(GameScreen.panTargetX - (GameScreen.panX + 1)) + Math.abs(GameScreen.panTargetY - (GameScreen.panY + 1));
            distTable[7] = Math.abs(GameScreen.panTargetX - (GameScreen.panX + 1)) + Math.abs(GameScreen.panTargetY - (GameScreen.panY - 1));
            int best = 0;
            int i = distTable.length - 1;
            // Scanning from index 7 down with a strict comparison means ties keep index 0 if it is
            // among the best, otherwise the highest tied index.
            while (i >= 0) {
                if (distTable[i] < distTable[best]) {
                    best = i;
                }
                --i;
            }
            // Example: target 10 px right and 3 px down. Three down-right diagonals leave 7 px to
            // the right, then two right steps follow, so the first frame moves the point by (5,
            // 3).
            switch (best) {
                case 0: {
                    --GameScreen.panX;
                    break;
                }
                case 1: {
                    ++GameScreen.panX;
                    break;
                }
                case 2: {
                    --GameScreen.panY;
                    break;
                }
                case 3: {
                    ++GameScreen.panY;
                    break;
                }
                case 4: {
                    --GameScreen.panX;
                    --GameScreen.panY;
                    break;
                }
                case 5: {
                    --GameScreen.panX;
                    ++GameScreen.panY;
                    break;
                }
                case 6: {
                    ++GameScreen.panX;
                    ++GameScreen.panY;
                    break;
                }
                case 7: {
                    ++GameScreen.panX;
                    --GameScreen.panY;
                    break;
                }
            }
            --steps;
        }
        // The camera is recentred on the pan point every frame; moveBy clamps it to the map.
        GameScreen.moveBy(GameScreen.panX, GameScreen.panY);
        // Once at the target, extra steps move off and back, so a frame can end 1 px away; the
        // check waits for a frame that ends exactly on it, after which the script resumes.
        if (Math.abs(GameScreen.panX - GameScreen.panTargetX) + Math.abs(GameScreen.panY - GameScreen.panTargetY) < 1) {
            GameScreen.changeState(GameScreen.STATE_SCRIPT);
        }
    }

    private static void drawCameraPan(Graphics g) {
        GameScreen.drawWorld(g);
        // Here the viewport is refreshed after drawing, with true as the third argument, while
        // play and script refresh it before drawing with false.
        TileMap.updateViewport(GameScreen.cameraX, GameScreen.cameraY, true);
    }

    /**
     * 传送(重新加载关卡)
     */
    private static void resetTimer() {
        // Teleport reuses loadStep from its first stage, so the whole level is reloaded.
        GameScreen.loadProgress = 0;
    }

    private static void updateTeleport() {
        // One load stage per frame; when done, the hero is put at the target from the teleport
        // instruction, the camera re-follows its target, and the script resumes.
        final int loadProgress = loadStep();
        if (loadProgress >= 100) {
            GameScreen.keyAction = -1;
            GameScreen.hero.setPosition(GameScreen.teleportX, GameScreen.teleportY);
            GameScreen.hero.setDirection(GameScreen.teleportDir);
            followCamera();
            GameScreen.changeState(GameScreen.STATE_SCRIPT);
        }
    }

    private static void drawTeleport(Graphics g) {
        GameScreen.clearScreen(g);
        drawLoadingBar(g);
    }

    /**
     * 关卡过渡界面.
     */
    public static final void drawLevelClear(Graphics g) {
        GameScreen.clearScreen(g);
        GameScreen.drawWorld(g);
        Collision.fillAlphaRect(g, 0, 0, GameScreen.SCREEN_WIDTH, SCREEN_HEIGHT, 0x80000000);
        g.setColor(0xFFFFFF);
        g.drawString("恭喜您顺利闯关！", 120, 160, 17);
    }

    public static final void updateCounter() {
        // Holds the level-clear screen for 15 frames, about 1 s.
        if (++GameScreen.holdTimer >= 15) {
            GameScreen.changeState(GameScreen.STATE_SCORE);
        }
    }

    public static final void resetCounter() {
        GameScreen.holdTimer = 0;
    }

    /**
     * 处理通关后的得分情况
     */
    public static final void computeScore() {
        GameScreen.scoreShown = 0;
        GameScreen.scoreStage = 0;
        GameScreen.scoreTarget = 0;
        GameScreen.blinkPromptTick = 0;
        // Duration in whole seconds from frames at 70 ms each.
        final int durationSec = GameScreen.elapsedTicks * TICK_PERIOD_MS / 1000;

        // The time bonus is 10 points per second under the level's limit, then 100 per kill.
        // Example: 300 s and 25 kills give (600 - 300) × 10 + 25 × 100 = 5500, which is also added
        // to totalScore right away.
        if (durationSec < GameScreen.levelTimeLimits[GameScreen.currentLevel]) {
            GameScreen.scoreTarget += (GameScreen.levelTimeLimits[GameScreen.currentLevel] - durationSec) * 10;
        }
        GameScreen.scoreTarget += GameScreen.killCount * 100;
        GameScreen.totalScore += GameScreen.scoreTarget;
    }

    public static final void drawScoreReport(Graphics g) {
        GameScreen.clearScreen(g);
        GameScreen.drawWorld(g);
        Collision.fillAlphaRect(g, 0, 0, GameScreen.SCREEN_WIDTH, SCREEN_HEIGHT, 0x80000000);

        // Lines appear as scoreStage passes 0, 10, 20 and 30, one stage per frame; from stage 50
        // the prompt shows while blinkPromptTick is 6 to 10.
        if (GameScreen.scoreStage > 0) {
            g.setColor(0xFFFFFF);
            Collision.drawText(g, "< 过关评定 >", 120, 64, 0, 17);
        }
        if (GameScreen.scoreStage > 10) {
            g.setColor(0xFFFFFF);
            g.drawString("杀敌数:", 24, 128, 20);
            g.setColor(0xFFFF00);
            g.drawString(new StringBuffer().append(GameScreen.killCount).append("").toString(), 192, 128, 24);
        }
        if (GameScreen.scoreStage > 20) {
            g.setColor(0xFFFFFF);
            g.drawString("用    时:", 24, 192, 20);
            g.setColor(0xFFFF00);
            g.drawString(new StringBuffer().append(GameScreen.elapsedTicks * TICK_PERIOD_MS / 1000).append("秒").toString(), 192, 192, 24);
        }
        if (GameScreen.scoreStage > 30) {
            g.setColor(0xFF00);
            g.drawString("得    分:", 24, 256, 20);
            g.setFont(UiResources.titleFont);
            g.setColor(0xFF0000);
            Collision.drawText(g, new StringBuffer().append(GameScreen.scoreShown).append("").toString(), 192, 256, 0, 24);
        }
        if (GameScreen.scoreStage >= 50) {
            if (++GameScreen.blinkPromptTick > 5) {
                g.setColor(0xFFFFFF);
                g.setFont(UiResources.smallFont);
                Collision.drawText(g, "按任意键继续", 120, SCREEN_HEIGHT, 0, 33);
            }
            if (GameScreen.blinkPromptTick > 10) {
                GameScreen.blinkPromptTick = 0;
            }
        }
    }

    public static final void updateScoreReport() {
        if (GameScreen.scoreStage > 30) {
            // The shown score climbs 3 per frame after stage 30, so a 5500-point result would take
            // about 1834 frames; a key press skips to the end.
            GameScreen.scoreShown += 3;
            if (GameScreen.scoreShown > GameScreen.scoreTarget) {
                GameScreen.scoreShown = GameScreen.scoreTarget;
            }
        }
        if (GameScreen.scoreStage < 50) {
            ++GameScreen.scoreStage;
        }
        if (GameScreen.keyAction != -1) {
            // The first key finishes the animation, the next one moves on.
            if (GameScreen.scoreStage >= 50 && GameScreen.scoreShown >= GameScreen.scoreTarget) {
                // From level 7 up the run is over and the final rating follows.
                if (GameScreen.currentLevel >= 7) {
                    GameScreen.changeState(STATE_FINAL_SCORE);
                } else {
                    // Before saving, stats 3 and 5 are set from stats 4 and 6 on the hero, so the
                    // save carries those values.
                    GameScreen.hero.stats[3] = GameScreen.hero.stats[4];
                    GameScreen.hero.stats[5] = GameScreen.hero.stats[6];
                    // The save holds currentLevel, the level just cleared; continue resumes at the
                    // one after it.
                    GameScreen.saveData("RMS_GAME_KDSG", 1);
                    GameScreen.startLevel(GameScreen.currentLevel + 1, 0x1);
                }
            } else {
                GameScreen.scoreStage = 50;
                GameScreen.scoreShown = GameScreen.scoreTarget;
            }
            GameScreen.keyAction = -1;
        }
    }

    /**
     * 通关总分,scrollOffset 为滚动显示的分数
     */
    public static final void updateRating() {
        // scrollOffset, zeroed by changeState, is the shown total, rising 13 per frame until it
        // reaches totalScore; the blink counter runs only after that.
        GameScreen.scrollOffset += 13;
        if (GameScreen.scrollOffset >= GameScreen.totalScore) {
            GameScreen.scrollOffset = GameScreen.totalScore;
        }
        if (GameScreen.scrollOffset >= GameScreen.totalScore && ++GameScreen.blinkTick > 10) {
            GameScreen.blinkTick = 0;
        }
        // The first key shows the full total at once, the next opens name entry.
        if (GameScreen.keyAction != -1) {
            if (GameScreen.scrollOffset < GameScreen.totalScore) {
                GameScreen.scrollOffset = GameScreen.totalScore;
            } else {
                GameScreen.changeState(STATE_NAME_INPUT);
            }
            GameScreen.keyAction = -1;
        }
    }

    public static final void drawRating(Graphics g) {
        g.setColor(6124604);
        g.fillRect(0, 0, GameScreen.SCREEN_WIDTH, SCREEN_HEIGHT);
        g.setColor(0xFFFFFF);
        g.setFont(UiResources.titleFont);
        Collision.drawText(g, "通  关", 120, 5, 0, 17);
        g.setColor(0xFFFF00);
        g.setFont(UiResources.defaultFont);
        Collision.drawText(g, "总分：", 40, 106, 0, 20);
        g.setColor(0xFF0000);
        Collision.drawText(g, new StringBuffer().append(GameScreen.scrollOffset).append(" 分").toString(), 200, 106, 0, 24);
        g.setColor(0xFFFF00);
        Collision.drawText(g, "评定：", 40, 212, 0, 20);
        g.setColor(0xFF0000);
        // The rank title appears only once the count is complete; the prompt shows while blinkTick
        // is 6 to 10.
        if (GameScreen.scrollOffset >= GameScreen.totalScore) {
            Collision.drawText(g, getRankTitle(GameScreen.totalScore), 200, 212, 0, 24);
        }
        if (GameScreen.blinkTick > 5) {
            g.setColor(0xFFFFFF);
            g.setFont(UiResources.smallFont);
            Collision.drawText(g, "按任意键继续", 120, 319, 0, 33);
        }
    }

    public static final void releaseFinalScore() {
        // Level data is dropped on leaving the rating screen; totalScore survives for saveRanking.
        resetGame();
    }

    public static final void loadRanking() {
        GameScreen.rankNames = new String[10];
        GameScreen.rankScores = new int[10];
        // Without a stored table ten defaults are used with scores from 57000 falling by 7000, so
        // the last is -6000 here; saveRanking clamps the same defaults at 0.
        if (!loadData("RMS_ML_KDSG", 1)) {
            for (int i = 0; i < 10; ++i) {
                GameScreen.rankNames[i] = "MIG";
                GameScreen.rankScores[i] = 57000 - i * 7000;
            }
        }
    }

    public static final void updateNameInput() {
        // Used by the ranking screen: right soft key or back returns to the menu.
        if (GameScreen.keyAction == KEY_SOFT_RIGHT || GameScreen.keyAction == KEY_BACK) {
            GameScreen.keyAction = -1;
            GameScreen.changeState(GameScreen.STATE_MENU);
        }
    }

    public static final void drawRanking(Graphics g) {
        g.setColor(6124604);
        g.fillRect(0, 0, GameScreen.SCREEN_WIDTH, SCREEN_HEIGHT);
        g.setColor(255);

        g.setFont(UiResources.smallFont);
        Collision.drawText(g, "< 排行榜 >", 120, 3, 0, 17);
        g.setColor(0xFFFF00);
        Collision.drawText(g, "名称", 40, UiResources.smallFont.getHeight() * 2, 0, 17);
        Collision.drawText(g, "称号", 120, UiResources.smallFont.getHeight() * 2, 0, 17);
        Collision.drawText(g, "总分", 200, UiResources.smallFont.getHeight() * 2, 0, 17);
        g.setColor(0xFFFFFF);

        // Rows sit one small-font height apart, from three heights down, below the header row at
        // two.
        for (int i = 0; i < 10; ++i) {
            Collision.drawText(g, GameScreen.rankNames[i], 40, UiResources.smallFont.getHeight() * (i + 3), 0, 17);
            Collision.drawText(g, getRankTitle(GameScreen.rankScores[i]), 120, UiResources.smallFont.getHeight() * (i + 3), 0, 17);
            Collision.drawText(g, new StringBuffer().append(GameScreen.rankScores[i]).append("").toString(), 200, UiResources.smallFont.getHeight() * (i + 3), 0, 17);
        }
        g.drawString("返回", SCREEN_WIDTH, SCREEN_HEIGHT, 40);
    }

    public static final void releaseRanking() {
        GameScreen.rankNames = null;
        GameScreen.rankScores = null;
        System.gc();
    }

    public static final void saveRanking() {
        GameScreen.rankNames = new String[10];
        GameScreen.rankScores = new int[10];

        // Defaults are filled first so a missing table still gives ten entries; loadData replaces
        // both arrays when a record exists.
        for (int i = 0; i < 10; ++i) {
            GameScreen.rankNames[i] = "MIG";
            GameScreen.rankScores[i] = 57000 - i * 7000;
            if (GameScreen.rankScores[i] < 0) {
                GameScreen.rankScores[i] = 0;
            }
        }
        loadData("RMS_ML_KDSG", 1);
        GameScreen.newRankScore = GameScreen.totalScore;
        // -1 means the score did not rank; drawRankingEntry then lists it under the table.
        GameScreen.newRankIndex = -1;

        // The new score goes in front of the first entry it beats strictly, so equal scores rank
        // below older ones; entries from there shift down and the tenth drops off, and the table
        // is saved only when the score ranks. Example: against 57000, 50000, 43000, a total of
        // 45000 takes index 2.
        for (int i = 0; i < 10; ++i) {
            if (GameScreen.rankScores[i] < GameScreen.newRankScore) {
                System.arraycopy(GameScreen.rankScores, i, GameScreen.rankScores, i + 1, 9 - i);
                System.arraycopy(GameScreen.rankNames, i, GameScreen.rankNames, i + 1, 9 - i);
                GameScreen.rankScores[i] = GameScreen.newRankScore;
                GameScreen.rankNames[i] = GameScreen.playerName;
                GameScreen.newRankIndex = i;
                GameScreen.saveData("RMS_ML_KDSG", 1);
                return;
            }
        }
    }

    public static final void updateRankingEntry() {
        // Keys are ignored until scrollOffset reaches 15, about 1 s; after that the blink counter
        // runs and any key returns to the menu.
        if (scrollOffset < 15) {
            ++scrollOffset;
        } else if (++blinkTick > 10) {
            blinkTick = 0;
        }
        if (scrollOffset >= 15) {
            if (GameScreen.keyAction != -1) {
                GameScreen.changeState(GameScreen.STATE_MENU);
                GameScreen.keyAction = -1;
            }
        }
    }

    public static final void drawRankingEntry(Graphics g) {
        g.setColor(6124604);
        g.fillRect(0, 0, GameScreen.SCREEN_WIDTH, SCREEN_HEIGHT);
        g.setColor(255);
        g.setFont(UiResources.smallFont);
        Collision.drawText(g, "< 排行榜 >", 120, 3, 0, 17);
        g.setColor(0xFFFF00);
        Collision.drawText(g, "名称", 40, UiResources.smallFont.getHeight() * 2, 0, 17);
        Collision.drawText(g, "称号", 120, UiResources.smallFont.getHeight() * 2, 0, 17);
        Collision.drawText(g, "总分", 200, UiResources.smallFont.getHeight() * 2, 0, 17);
        for (int i = 0; i < 10; ++i) {
            // The new entry is drawn in red.
            if (GameScreen.newRankIndex != -1 && GameScreen.newRankIndex == i) {
                g.setColor(16711680);
            } else {
                g.setColor(16777215);
            }
            Collision.drawText(g, GameScreen.rankNames[i], 40, UiResources.smallFont.getHeight() * (i + 3), 0, 17);
            Collision.drawText(g, getRankTitle(GameScreen.rankScores[i]), 120, UiResources.smallFont.getHeight() * (i + 3), 0, 17);
            Collision.drawText(g, new StringBuffer().append(GameScreen.rankScores[i]).append("").toString(), 200, UiResources.smallFont.getHeight() * (i + 3), 0, 17);
            if (i == 9) {
                g.setColor(16776960);
                g.drawLine(5, UiResources.smallFont.getHeight() * (i + 4), 235, UiResources.smallFont.getHeight() * (i + 4));
                // An unranked score is shown under a dividing line after the tenth row.
                if (GameScreen.newRankIndex == -1) {
                    g.setColor(16777215);
                    Collision.drawText(g, GameScreen.playerName, 40, UiResources.smallFont.getHeight() * (i + 5), 0, 33);
                    Collision.drawText(g, getRankTitle(GameScreen.newRankScore), 120, UiResources.smallFont.getHeight() * (i + 5), 0, 33);
                    Collision.drawText(g, new StringBuffer().append(GameScreen.newRankScore).append("").toString(), 200, UiResources.smallFont.getHeight() * (i + 5), 0, 33);
                }
            }
        }
        if (GameScreen.blinkTick > 5) {
            g.setColor(16777215);
            g.setFont(UiResources.smallFont);
            Collision.drawText(g, "按任意键返回主菜单", 120, 319, 0, 33);
        }
    }

    public static final void releaseRankingEntry() {
        GameScreen.rankNames = null;
        GameScreen.rankScores = null;
        System.gc();
    }

    public static final void initNameInput() {
        GameScreen.playerName = new String("");
        GameScreen.nameCursor = 0;
        GameScreen.nameLetterIndex = new int[3];
        GameScreen.nameCharPos = new int[3][2];
        GameScreen.nameChars = new char[3];
        // The left edge centres three character cells plus 8 px of gaps; each cell starts 2 px
        // after the previous one ends. With a 10 px 'A' this starts at 101 and places the cells at
        // 103, 115 and 127.
        int x = (GameScreen.SCREEN_WIDTH - (3 * UiResources.defaultFont.charWidth('A') + 8)) / 2;
        int y = (SCREEN_HEIGHT - UiResources.defaultFont.getHeight()) / 2;
        for (int i = 0; i < 3; ++i) {
            // The three letters are preset to letterTable indexes 13, 9 and 7, matching the
            // characters stored beside them since '_' is index 0 and 'A' index 1.
            if (i == 0) {
                GameScreen.nameChars[i] = 'M';
                GameScreen.nameLetterIndex[i] = 13;
            } else if (i == 1) {
                GameScreen.nameChars[i] = 'I';
                GameScreen.nameLetterIndex[i] = 9;
            } else if (i == 2) {
                GameScreen.nameChars[i] = 'G';
                GameScreen.nameLetterIndex[i] = 7;
            } else {
                GameScreen.nameChars[i] = '_';
                GameScreen.nameLetterIndex[i] = 0;
            }
            GameScreen.nameCharPos[i][0] = (x += 2);
            x += UiResources.defaultFont.charWidth('A');
            GameScreen.nameCharPos[i][1] = y;
        }
    }

    public static final void updateNameCursor() {
        if (GameScreen.keyAction == -1) {
            return;
        }
        // Left and right move the cursor, stopping at the first and third letters.
        if (GameScreen.keyAction == KEY_LEFT) {
            --GameScreen.nameCursor;
            if (GameScreen.nameCursor < 0) {
                GameScreen.nameCursor = 0;
            }
        } else if (GameScreen.keyAction == KEY_RIGHT) {
            ++GameScreen.nameCursor;
            if (GameScreen.nameCursor >= 3) {
                GameScreen.nameCursor = 2;
            }
        } else if (GameScreen.keyAction == KEY_UP) {
            // Up and down step through the 27 entries of letterTable, wrapping at both ends.
            --GameScreen.nameLetterIndex[GameScreen.nameCursor];
            if (GameScreen.nameLetterIndex[GameScreen.nameCursor] < 0) {
                GameScreen.nameLetterIndex[GameScreen.nameCursor] = GameScreen.letterTable.length - 1;
            }
            GameScreen.nameChars[GameScreen.nameCursor] = GameScreen.letterTable[GameScreen.nameLetterIndex[GameScreen.nameCursor]];
        } else if (GameScreen.keyAction == KEY_DOWN) {
            ++GameScreen.nameLetterIndex[GameScreen.nameCursor];
            if (GameScreen.nameLetterIndex[GameScreen.nameCursor] >= GameScreen.letterTable.length) {
                GameScreen.nameLetterIndex[GameScreen.nameCursor] = 0;
            }
            GameScreen.nameChars[GameScreen.nameCursor] = GameScreen.letterTable[GameScreen.nameLetterIndex[GameScreen.nameCursor]];
        } else if (GameScreen.keyAction == KEY_SOFT_LEFT || GameScreen.keyAction == KEY_FIRE) {
            // The name is built before the state change because saveRanking, the next state's
            // setup, stores playerName, and releaseNameInput, run on the way out, drops nameChars.
            for (int i = 0; i < 3; ++i) {
                GameScreen.playerName = new StringBuffer().append(GameScreen.playerName).append(GameScreen.nameChars[i]).toString();
            }
            GameScreen.changeState(GameScreen.STATE_RANK_RESULT);
        }
        GameScreen.keyAction = -1;
    }

    public static final void drawNameInput(Graphics g) {
        g.setColor(6124604);
        g.fillRect(0, 0, GameScreen.SCREEN_WIDTH, SCREEN_HEIGHT);
        g.setColor(16777215);
        g.setFont(UiResources.smallFont);
        Collision.drawText(g, "请输入玩家名称:", 5, 5, 0, 20);
        Collision.drawText(g, "<按5键继续>", 120, SCREEN_HEIGHT, 0, 33);
        g.setFont(UiResources.defaultFont);
        for (int i = 0; i < 3; ++i) {
            g.setColor(16777215);
            Collision.drawText(g, new StringBuffer().append("").append(GameScreen.nameChars[i]).toString(), GameScreen.nameCharPos[i][0] + UiResources.defaultFont.charWidth('M') / 2, GameScreen.nameCharPos[i][1], 0, 17);
            if (i == GameScreen.nameCursor) {
                g.setColor(16711680);
            } else {
                g.setColor(16777215);
            }
            // A 2 px underline below each letter, red under the cursor.
            g.fillRect(GameScreen.nameCharPos[i][0] + 1, GameScreen.nameCharPos[i][1] + UiResources.defaultFont.getHeight() + 1, UiResources.defaultFont.charWidth('M') - 2, 2);
        }
    }

    public static final void releaseNameInput() {
        GameScreen.nameLetterIndex = null;
        GameScreen.nameCharPos = null;
        GameScreen.nameChars = null;
        System.gc();
    }

    /**
     * 淡场动画
     * 0x0(透明) - 0xff (不透明)
     */
    private static void setFadeIn(int i, int j) {
        // i is the screen-flag bit to set: 8 starts clear (alpha 0) and darkens to black, any
        // other value starts fully black (255) and clears; j is the alpha step per frame.
        GameScreen.fadeStep = j;
        GameScreen.fadeAlpha = ((i == 8) ? 0 : 255);
        GameScreen.screenFlags |= i;
    }

    /**
     * 执行脚本,有角色在移动时先更新角色
     */
    private static void updateFollow() {
        // While walks started by the script are still pending, the world keeps moving but the
        // script does not advance.
        if (Actor.pendingCount > 0) {
            GameScreen.cullActors();
            GameScreen.updateActors();
            followCamera();
            TileMap.updateViewport(GameScreen.cameraX, GameScreen.cameraY, false);
            GameScreen.rebuildDrawList();
            return;
        }
        // A wait set by instruction 16 counts down one per frame before the interpreter continues.
        if (GameScreen.waitTicks <= 0) {
            // A finished script clears its actor's triggered flag and returns to the state saved
            // by startScript.
            if (runScript()) {
                scriptActor.triggered = false;
                scriptActor = null;
                scriptCode = null;
                changeState(resumeState);
                return;
            }
        } else if (GameScreen.waitTicks > 0) {
            GameScreen.waitTicks--;
        }
    }

    /**
     * 脚本执行期间只更新带128标志的角色
     */
    private static void updateActors() {
        // The next link is read before updating, so an actor that removes itself during its update
        // does not break the walk.
        for (short id = GameScreen.activeHead; id >= 0; id = GameScreen.iterSlot) {
            GameScreen.iterSlot = GameScreen.nextSlot[id];
            Actor actor;
            // Only actors with flag 128 move while a script runs.
            if ((actor = GameScreen.actors[id]).hasFlag(128)) {
                actor.updateAnimation();
                actor.updateState();
            }
        }
        for (int heroIndex = 0; heroIndex < GameScreen.heroes.length; ++heroIndex) {
            if (GameScreen.heroes[heroIndex] != null && GameScreen.heroes[heroIndex].hasFlag(128)) {
                GameScreen.heroes[heroIndex].updateAnimation();
                GameScreen.heroes[heroIndex].updateState();
            }
        }
    }

    private static void drawFollow(Graphics g) {
        GameScreen.drawWorld(g);
    }

    /**
     * 载入对象的脚本
     */
    public static final void attachScripts(Actor actor) {
        short scriptId;
        // Id -1 leaves the actor without scripts. Ids below sceneAnimBase index the shared set,
        // others the level set after subtracting it; with sceneAnimBase 12, id 15 is level script
        // 3.
        if ((scriptId = actor.data[5]) > -1) {
            if (scriptId < GameScreen.sceneAnimBase) {
                actor.scriptConditions = GameScreen.levelScriptConds[scriptId];
                actor.scriptActions = GameScreen.levelScriptActions[scriptId];
                return;
            }
            actor.scriptConditions = GameScreen.sceneScriptConds[scriptId - GameScreen.sceneAnimBase];
            actor.scriptActions = GameScreen.sceneScriptActions[scriptId - GameScreen.sceneAnimBase];
        }
    }

    /**
     * 检查对象的脚本前提与条件,满足时启动对应脚本
     */
    public static final void scanScript(Actor actor) {
        // Starts at the sub-script after the one that fired last, so an actor's sub-scripts take
        // turns; if none fires, the next scan starts from 0.
        for (int i = actor.scriptIndex; i < actor.scriptConditions.length; i++) {
            actor.condition = actor.scriptConditions[i];
            // Byte 0 of a condition is its trigger: 0 needs the hero near, 1 needs the hero near
            // and action 5 held, 2 needs the actor flagged 16 with its current action played out;
            // any other value goes straight to the clauses.
            switch (actor.condition[0]) {
                case 0:
                    if (!isNearHero(actor)) {
                        continue;
                    }
                    IndentedPrinter.printIndented("script precondition:主角靠近NPC", 0);
                    break;
                case 1:
                    if (isNearHero(actor) && isKeyAction(5)) {
                        System.out.println("script precondition:玩家对此对象说话时");
                        break;
                    }
                    continue;
                case 2: {
                    if (actor.stats == null || actor.stats.length < 3) {
                        System.out.println(new StringBuffer().append("WARNNING! scanScript() precondition: 当玩家战斗获胜时,actorID=").append(actor.data[1]).append(", this actor no HP.").toString());
                    }
                    if (!actor.hasFlag(16)) {
                        continue;
                    }
                    SpriteSet animation = Actor.animations[actor.data[6]];
                    short action = actor.data[7];
                    // 死亡动作已播放到最后一帧
                    if (actor.animTimes[0] + 1 >= animation.tileCounts[action]
                            && actor.animTimes[1] + 1 >= (animation.entries[animation.indexStart[action] + (actor.animTimes[0] << 1)] >> 10 & 0x1f)) {
                        System.out.println(new StringBuffer().append("script precondition:当玩家战斗获胜时, actorID=").append(actor.data[1]).toString());
                        break;
                    }
                    continue;
                }
                default:
                    break;
            }
            // Clauses start at byte 1, which holds the clause count.
            actor.scriptPos = 1;
            if (checkCondition(actor)) {
                // Remembers where to resume, wrapping to 0 after the last sub-script.
                actor.scriptIndex = (short) ((i + 1) % actor.scriptConditions.length);
                actor.triggered = true;
                startScript(actor, actor.scriptActions[i]);
                return;
            }
        }
        actor.scriptIndex = 0;
    }

    private static boolean checkCondition(Actor actor) {
        boolean result = true;
        int checked = 0;
        // Clauses are ANDed and evaluation stops at the first false one; each clause is an id byte
        // followed by arguments sized by condArgSizes. Example: clause 4 with index 3, operator 2
        // and value 1 passes when taskStates[3] equals 1.
        byte count = actor.condition[actor.scriptPos++];
        while (result && checked < count) {
            checked++;
            byte conditionId;
            switch (conditionId = actor.condition[actor.scriptPos++]) {
                case 4: {
                    int index = readConditionArg(actor, conditionId, 0);
                    int op = readConditionArg(actor, conditionId, 1);
                    int value = readConditionArg(actor, conditionId, 2);
                    result = compare(GameScreen.taskStates[index], op, value);
                    continue;
                }
                case 5: {
                    if (actor.stats == null) {
                        result = false;
                        continue;
                    }
                    int index = readConditionArg(actor, conditionId, 0);
                    int op = readConditionArg(actor, conditionId, 1);
                    int value = readConditionArg(actor, conditionId, 2);
                    result = compare(actor.stats[index], op, value);
                    continue;
                }
                case 6:
                    continue;
                case 7: {
                    int index = readConditionArg(actor, conditionId, 0);
                    int op = readConditionArg(actor, conditionId, 1);
                    int value = readConditionArg(actor, conditionId, 2);
                    result = compare(GameScreen.systemVars[index], op, value);
                    continue;
                }
                case 8: {
                    int textIndex;
                    if ((textIndex = readConditionArg(actor, conditionId, 0)) <= 0 || textIndex > 6) {
                        System.out.println(new StringBuffer().append("WARNNING! checkCondition(): 对话中包含 ,textIndex=").append(textIndex).append(" maybe illegal!").toString());
                    }
                    // Compares with the option picked in the last choice dialog, then sets
                    // choiceIndex to -1 so the pick is consumed by the first clause that reads it.
                    result = GameScreen.choiceIndex == textIndex;
                    GameScreen.choiceIndex = -1;
                    continue;
                }
                case 9: {
                    readConditionArg(actor, conditionId, 0);
                    // Clause 9 reads and discards its first argument and compares 0 with the
                    // third.
                    result = compare(0, readConditionArg(actor, conditionId, 1), readConditionArg(actor, conditionId, 2));
                    continue;
                }
                default:
                    System.out.println(new StringBuffer().append("ERRROR! checkCondition(): invalid conditionID=").append(conditionId).append("\n\tScript.bin export error!").toString());
                    continue;
            }
        }
        return result;
    }

    private static int readConditionArg(Actor actor, int conditionId, int argIndex) {
        byte size = condArgSizes[conditionId][argIndex];
        // Collision.readNumber reads size bytes at the cursor, which then moves past them.
        int value = Collision.readNumber(actor.condition, actor.scriptPos, size);
        actor.scriptPos += size;
        return value;
    }

    /**
     * 主角是否在对象的触发区域内或靠近对象
     */
    public static final boolean isNearHero(Actor actor) {
        Actor player = GameScreen.hero;
        // Object types with flag 0x10 count the hero as near only inside the actor's current
        // bounds; others need a Manhattan distance under two tile widths, e.g. under 32 px with 16
        // px tiles.
        if ((GameScreen.objectFlags[actor.data[0]] & 0x10) == 16) {
            short[] rect = actor.currentBounds();
            return Collision.pointInRect(player.data[8], player.data[9], rect[0], rect[1], rect[2], rect[3]);
        }
        if (Math.abs(actor.data[8] - player.data[8]) + Math.abs(actor.data[9] - player.data[9]) < TileMap.tileWidth << 1) {
            return true;
        }
        return false;
    }

    private static boolean isKeyAction(int action) {
        switch (action) {
            case 5:
                action = 5;
                break;
            default:
                break;
        }
        // Compares with the action currently held.
        if (GameScreen.keyAction == action) {
            return true;
        }
        return false;
    }

    /**
     * 0:大于 1:大于等于 2:等于 3:小于等于 4:小于 5:不等于
     */
    private static boolean compare(int value, int op, int target) {
        // An op outside 0 to 5 makes the comparison fail.
        switch (op) {
            case 0:
                if (value > target) {
                    return true;
                }
                return false;
            case 1:
                if (value >= target) {
                    return true;
                }
                return false;
            case 2:
                if (value == target) {
                    return true;
                }
                return false;
            case 3:
                if (value <= target) {
                    return true;
                }
                return false;
            case 4:
                if (value < target) {
                    return true;
                }
                return false;
            case 5:
                if (value != target) {
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    public static final void startScript(Actor actor, byte[] code) {
        // Saving the caller's state before switching lets the script return there when it ends.
        GameScreen.resumeState = GameScreen.gameState;
        GameScreen.scriptActor = actor;
        GameScreen.scriptCode = code;
        GameScreen.conductIndex = 0;
        GameScreen.conductPos = 0;
        // The first byte of an action program is its instruction count.
        GameScreen.conductCount = GameScreen.scriptCode[GameScreen.conductPos++];
        GameScreen.changeState(GameScreen.STATE_SCRIPT);
    }

    /**
     * 执行脚本指令,返回true表示脚本执行完毕
     */
    private static boolean runScript() {
        // Runs instructions until the program ends (true) or one has to wait across frames
        // (false); conductIndex and conductPos stay put so the next call resumes after the
        // yielding instruction.
        while (GameScreen.conductIndex < GameScreen.conductCount) {
            GameScreen.conductIndex++;
            byte conductId;
            switch (conductId = GameScreen.scriptCode[GameScreen.conductPos++]) {
                case 0: {
                    System.out.println(new StringBuffer().append("runScript():修改角色状态 conductID=").append(conductId).toString());
                    int target = readConductArg(conductId, 0);
                    int state = readConductArg(conductId, 1);
                    readConductArg(conductId, 2);
                    // Target 0 is the hero; any other value means the script's actor.
                    switch (target) {
                        case 0:
                            GameScreen.hero.setState((short) state);
                            continue;
                        default:
                            GameScreen.scriptActor.setState((short) state);
                            continue;
                    }
                }
                case 1: {
                    System.out.println(new StringBuffer().append("runScript():移动角色 conductID=").append(conductId).toString());
                    int actorId = readConductArg(conductId, 0);
                    int tileX = readConductArg(conductId, 1);
                    int tileY = readConductArg(conductId, 2);
                    int moveParam = readConductArg(conductId, 3);
                    // Tile coordinates become the tile's centre in pixels, e.g. tile (3, 5) with
                    // 16 px tiles is (56, 88).
                    int px = tileX * TileMap.tileWidth + (TileMap.tileWidth >> 1);
                    int py = tileY * TileMap.tileHeight + (TileMap.tileHeight >> 1);
                    // Table entries whose object type has flag 0x20 stand for the hero.
                    if ((GameScreen.objectFlags[Actor.actorTable[actorId][0]] & 0x20) == 32) {
                        GameScreen.hero.startWalkTo((short) px, (short) py, (short) moveParam, true);
                    } else {
                        short slot;
                        // A walk target with no live actor is logged and skipped, and the script
                        // goes on.
                        if ((slot = GameScreen.actorSlot[actorId]) < 0) {
                            System.out.println(new StringBuffer().append("\tERROR! runScript():移动角色 1, actor isn't active! actorID=").append(actorId).append("\n\t\t(you'd better set all the object's flag that script used with 'FL_ALWAYS_ACTIVE' and 'FL_INVISIBLE')").toString());
                            continue;
                        }
                        GameScreen.actors[slot].startWalkTo((short) px, (short) py, (short) moveParam, true);
                    }
                    // 连续的移动指令一起执行
                    if (GameScreen.conductIndex < GameScreen.conductCount && GameScreen.scriptCode[GameScreen.conductPos] == 1) {
                        continue;
                    }
                    return false;
                }
                case 2: {
                    System.out.println(new StringBuffer().append("runScript():传送指令 conductID=").append(conductId).toString());
                    // Teleport sets currentLevel directly; prevLevel lets the reload keep
                    // animation packs both levels share.
                    GameScreen.prevLevel = GameScreen.currentLevel;
                    GameScreen.currentLevel = readConductArg(conductId, 0);
                    int tileX = readConductArg(conductId, 1);
                    int tileY = readConductArg(conductId, 2);
                    GameScreen.teleportDir = (short) readConductArg(conductId, 3);
                    GameScreen.teleportX = (short) (tileX * TileMap.tileWidth + (TileMap.tileWidth >> 1));
                    GameScreen.teleportY = (short) (tileY * TileMap.tileHeight + (TileMap.tileHeight >> 1));
                    // STATE_TELEPORT reloads the level one stage per frame and resumes the script
                    // afterwards.
                    GameScreen.changeState(GameScreen.STATE_TELEPORT);
                    return false;
                }
                case 3: {
                    System.out.println(new StringBuffer().append("runScript():增加角色 conductID=").append(conductId).toString());
                    int actorId = readConductArg(conductId, 0);
                    int tileX = readConductArg(conductId, 1);
                    int tileY = readConductArg(conductId, 2);
                    int direction = readConductArg(conductId, 3);
                    // Instruction 3 depends on its coordinates: both positive places and unhides
                    // (clears flag 4) the actor at that tile with the given direction; both
                    // negative pans the camera to tile (-x, -y); (0, -1) pans to the actor; (0, 0)
                    // stops camera following; (-1, 0) follows the actor. Other combinations do
                    // nothing.
                    if (tileX > 0 && tileY > 0) {
                        int px = tileX * TileMap.tileWidth + (TileMap.tileWidth >> 1);
                        int py = tileY * TileMap.tileHeight + (TileMap.tileHeight >> 1);
                        short slot;
                        if ((slot = GameScreen.actorSlot[actorId]) < 0) {
                            System.out.println(new StringBuffer().append("\tERROR! runScript():增加角色 3, actor isn't active! actorID=").append(actorId).toString());
                            continue;
                        }
                        GameScreen.actors[slot].clearFlags(4);
                        GameScreen.actors[slot].setPosition((short) px, (short) py);
                        GameScreen.actors[slot].setDirection((short) direction);
                        continue;
                    }
                    // 负坐标:镜头移到该拼块
                    if (tileX < 0 && tileY < 0) {
                        GameScreen.panTargetX = -tileX * TileMap.tileWidth + (TileMap.tileWidth >> 1);
                        GameScreen.panTargetY = -tileY * TileMap.tileHeight + (TileMap.tileHeight >> 1);
                        GameScreen.changeState(GameScreen.STATE_CAMERA_PAN);
                        return false;
                    }
                    // (0,-1):镜头移到该角色
                    if (tileX == 0 && tileY == -1) {
                        Actor target;
                        // Actor id 0 is the hero.
                        if (actorId == 0) {
                            target = GameScreen.hero;
                        } else {
                            short slot;
                            if ((slot = GameScreen.actorSlot[actorId]) < 0) {
                                System.out.println(new StringBuffer().append("\tERROR! runScript():增加角色 3, actor isn't active! actorID=").append(actorId).toString());
                                continue;
                            }
                            target = GameScreen.actors[slot];
                        }
                        GameScreen.panTargetX = target.data[8];
                        GameScreen.panTargetY = target.data[9];
                        GameScreen.changeState(GameScreen.STATE_CAMERA_PAN);
                        return false;
                    }
                    // (0,0):镜头停止跟随
                    if (tileX == 0 && tileY == 0) {
                        GameScreen.setFollowTarget((Actor) null);
                        continue;
                    }
                    // (-1,0):镜头跟随该角色
                    if (tileX == -1 && tileY == 0) {
                        Actor target;
                        if (actorId == 0) {
                            target = GameScreen.hero;
                        } else {
                            short slot;
                            if ((slot = GameScreen.actorSlot[actorId]) < 0) {
                                System.out.println(new StringBuffer().append("\tERROR! runScript():增加角色 3, actor isn't active! actorID=").append(actorId).toString());
                                continue;
                            }
                            target = GameScreen.actors[slot];
                        }
                        GameScreen.setFollowTarget(target);
                    }
                    continue;
                }
                case 4: {
                    System.out.println(new StringBuffer().append("runScript():删除角色 conductID=").append(conductId).toString());
                    int actorId = readConductArg(conductId, 0);
                    short slot;
                    if ((slot = GameScreen.actorSlot[actorId]) < 0) {
                        System.out.println(new StringBuffer().append("\tERROR! runScript():删除角色 4, actor already isn't active! actorID=").append(actorId).toString());
                        continue;
                    }
                    // Removing only hides: flag 4 is set and the actor keeps its slot.
                    GameScreen.actors[slot].addFlags(4);
                    continue;
                }
                case 5: {
                    System.out.println(new StringBuffer().append("runScript():修改角色动作 conductID=").append(conductId).toString());
                    int actorId = readConductArg(conductId, 0);
                    int actionId = readConductArg(conductId, 1);
                    short slot = GameScreen.actorSlot[actorId];
                    // Frame changes for hero-type entries go to the hero.
                    if ((GameScreen.objectFlags[Actor.actorTable[actorId][0]] & 0x20) == 32) {
                        GameScreen.hero.setFrame((short) actionId);
                        continue;
                    }
                    if (slot < 0) {
                        System.out.println(new StringBuffer().append("\tERROR! runScript():修改角色动作 5, actor already isn't active! actorID=").append(actorId).append(",actionID=").append(actionId).append("\n\t\t(you'd better set all the object's flag script would used with 'FL_ALWAYS_ACTIVE' and 'FL_INVISIBLE')").toString());
                        continue;
                    }
                    System.out.println("\tWARNING!you'd better not use this: 修改角色动作, likely cause confusion!");
                    GameScreen.actors[slot].setFrame((short) actionId);
                    continue;
                }
                case 6: {
                    System.out.println(new StringBuffer().append("runScript():角色属性 conductID=").append(conductId).toString());
                    int statIndex = readConductArg(conductId, 0);
                    int value = readConductArg(conductId, 1);
                    int target;
                    // Target 0 sets the hero's stat, anything else the script actor's.
                    switch (target = readConductArg(conductId, 2)) {
                        case 0:
                            GameScreen.hero.stats[statIndex] = (short) value;
                            continue;
                        default:
                            GameScreen.scriptActor.stats[statIndex] = (short) value;
                            continue;
                    }
                }
                case 7:
                    System.out.println(new StringBuffer().append("runScript():增加物品 conductID=").append(conductId).toString());
                    continue;
                case 8:
                    System.out.println(new StringBuffer().append("runScript():增加装备 conductID=").append(conductId).toString());
                    continue;
                case 9:
                    System.out.println(new StringBuffer().append("runScript():学到技能 conductID=").append(conductId).toString());
                    continue;
                case 10:
                    System.out.println(new StringBuffer().append("runScript():对话 conductID=").append(conductId).toString());
                    // Dialog kind 0, 1 or 2 and the text index reach initDialog through these
                    // fields; the script waits until the dialog closes.
                    GameScreen.dialogKind = (short) readConductArg(conductId, 0);
                    GameScreen.dialogIndex = (short) readConductArg(conductId, 1);
                    GameScreen.changeState(GameScreen.STATE_DIALOG);
                    return false;
                case 11: {
                    System.out.println(new StringBuffer().append("runScript():创建地物 conductID=").append(conductId).toString());
                    int tileX = readConductArg(conductId, 0);
                    int tileY = readConductArg(conductId, 1);
                    int layerId = readConductArg(conductId, 2);
                    int layerValue = readConductArg(conductId, 3);
                    if (0 > layerId || layerId > 2) {
                        System.out.println(new StringBuffer().append("\tERROR! runScript():创建地物 map layer id is invalid! mapLayerID=").append(layerId).toString());
                    }
                    if (layerValue < -1) {
                        System.out.println(new StringBuffer().append("\tERROR! runScript():创建地物 new layer value is invalid! newLayerValue=").append(layerValue).toString());
                    } else if (layerValue == -1) {
                        System.out.println(new StringBuffer().append("\tWARNING! runScript():创建地物 new layer value likely is that you want to set! newLayerValue=").append(layerValue).toString());
                    }
                    // Value -1 is what instruction 12 writes to clear a cell.
                    TileMap.setLayerValueByIndex((byte) layerId, tileX, tileY, (byte) layerValue);
                    continue;
                }
                case 12: {
                    System.out.println(new StringBuffer().append("runScript():删除地物 conductID=").append(conductId).toString());
                    int tileX = readConductArg(conductId, 0);
                    int tileY = readConductArg(conductId, 1);
                    int layerId = readConductArg(conductId, 2);
                    if (0 > layerId || layerId > 2) {
                        System.out.println(new StringBuffer().append("\tERROR! runScript():删除地物 map layer id is invalid! mapLayerID=").append(layerId).toString());
                    }
                    TileMap.setLayerValueByIndex((byte) layerId, tileX, tileY, (byte) -1);
                    continue;
                }
                case 13:
                    System.out.println(new StringBuffer().append("runScript():改变角色有效性 conductID=").append(conductId).toString());
                    System.out.println("\tNo implement!");
                    continue;
                case 14: {
                    System.out.println(new StringBuffer().append("runScript():改变系统状态 conductID=").append(conductId).toString());
                    byte state;
                    // Values 12 and 13 set screen bits 0x2 and 0x4 for the bars, 14 and 15 start
                    // fades to and from black, 16 switches to the level-clear screen; any other
                    // value ends the script and becomes the state it returns to.
                    switch (state = (byte) readConductArg(conductId, 0)) {
                        case 12:
                            GameScreen.screenFlags |= 2;
                            continue;
                        case 13:
                            GameScreen.screenFlags |= 4;
                            continue;
                        case 14:
                            GameScreen.setFadeIn(8, 15);
                            continue;
                        case 15:
                            GameScreen.setFadeIn(16, 15);
                            continue;
                        case 16:
                            GameScreen.changeState(state);
                            return false;
                        default:
                            GameScreen.resumeState = state;
                            return true;
                    }
                }
                case 15: {
                    System.out.println(new StringBuffer().append("runScript():任务状态值 conductID=").append(conductId).toString());
                    int index = readConductArg(conductId, 0);
                    int value = readConductArg(conductId, 1);
                    GameScreen.taskStates[index] = (short) value;
                    continue;
                }
                case 16: {
                    System.out.println(new StringBuffer().append("runScript():系统变量 conductID=").append(conductId).toString());
                    int index = readConductArg(conductId, 0);
                    int value = readConductArg(conductId, 1);
                    // System variables 7 and 8 accumulate; the others are overwritten.
                    if (index != 7 && index != 8) {
                        GameScreen.systemVars[index] = (short) value;
                    } else {
                        GameScreen.systemVars[index] += (short) value;
                    }
                    // Writing the wait variable (waitVarId, 0 unless changed) pauses the script
                    // for that many frames, e.g. value 20 waits about 1.4 s.
                    if (index == GameScreen.waitVarId) {
                        GameScreen.waitTicks = value;
                        return false;
                    }
                    continue;
                }
                case 17:
                    System.out.println(new StringBuffer().append("runScript():播放音乐 conductID=").append(conductId).toString());
                    continue;
                case 18:
                    System.out.println(new StringBuffer().append("runScript():播放特效 conductID=").append(conductId).toString());
                    continue;
                case 19:
                    System.out.println(new StringBuffer().append("runScript():停止音乐 conductID=").append(conductId).toString());
                    continue;
                default:
                    System.out.println("runScript(): no match the conduct!");
                    continue;
            }
        }
        return true;
    }

    private static int readConductArg(int conductId, int argIndex) {
        // Argument sizes come from conductArgSizes for each instruction id, and the cursor moves
        // past what was read.
        byte size = conductArgSizes[conductId][argIndex];
        int value = Collision.readNumber(GameScreen.scriptCode, GameScreen.conductPos, size);
        GameScreen.conductPos += size;
        return value;
    }

    /**
     * 读取游戏配置
     */
    private static void loadConfig() {
        try {
            // Layout: level count; level count + 1 ints of scene offsets; animation pack count;
            // two longs of pack mask per level; object type count; then per type its pack, layer
            // and flag bytes.
            DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/bin/config.bin"));
            GameScreen.levelCount = stream.readByte();
            GameScreen.sceneOffsets = new int[GameScreen.levelCount + 1];
            for (int i = 0; i < GameScreen.sceneOffsets.length; i++) {
                GameScreen.sceneOffsets[i] = stream.readInt();
            }
            GameScreen.animationCount = stream.readByte();
            // The pack array is sized here once and reused by every level.
            Actor.animations = new SpriteSet[GameScreen.animationCount];
            GameScreen.levelMasks = new long[GameScreen.levelCount << 1];
            for (int i = 0; i < GameScreen.levelMasks.length; i++) {
                GameScreen.levelMasks[i] = stream.readLong();
            }
            GameScreen.flagCount = stream.readByte();
            GameScreen.objectTypes = new byte[GameScreen.flagCount];
            GameScreen.objectLayers = new byte[GameScreen.flagCount];
            GameScreen.objectFlags = new byte[GameScreen.flagCount];
            for (int i = 0; i < GameScreen.flagCount; i++) {
                GameScreen.objectTypes[i] = stream.readByte();
                GameScreen.objectLayers[i] = stream.readByte();
                GameScreen.objectFlags[i] = stream.readByte();
            }
            stream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 分步加载关卡,返回进度
     */
    private static int loadStep() {
        // Each call runs one stage, so a load takes six frames: release (10), map (20), animation
        // packs (40), scripts (60), actors (70), then 100.
        if (GameScreen.loadProgress < 10) {
            releaseResources(GameScreen.currentLevel, GameScreen.prevLevel);
            GameScreen.loadProgress = 10;
        } else if (GameScreen.loadProgress < 20) {
            // Free memory before and after the map load is logged.
            GameScreen.memBefore = Runtime.getRuntime().freeMemory();
            System.out.println(new StringBuffer().append("##before read a NEW MAP free memory is:").append(GameScreen.memBefore).toString());
            TileMap.loadMap(GameScreen.currentLevel);
            GameScreen.memUsed = GameScreen.memBefore - Runtime.getRuntime().freeMemory();
            System.out.println(new StringBuffer().append("after read a NEW MAP used memory is:").append(GameScreen.memUsed).toString());
            GameScreen.loadProgress = 20;
        } else if (GameScreen.loadProgress < 40) {
            loadAnimations(GameScreen.currentLevel, GameScreen.prevLevel);
            GameScreen.loadProgress = 40;
        } else if (GameScreen.loadProgress < 60) {
            loadScripts(GameScreen.currentLevel);
            GameScreen.loadProgress = 60;
        } else if (GameScreen.loadProgress < 70) {
            loadScene(GameScreen.currentLevel);
            GameScreen.loadProgress = 70;
        } else if (GameScreen.loadProgress < 80) {
            GameScreen.loadProgress = 100;
        } else if (GameScreen.loadProgress < 100) {
            GameScreen.loadProgress++;
        } else {
            GameScreen.loadProgress = 100;
        }
        return GameScreen.loadProgress;
    }

    /**
     * 读取关卡的演员信息
     */
    private static void loadScene(int level) {
        try {
            DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/bin/scenes.bin"));
            // Jumps to this level's data by the offset from the config resource, then skips a
            // short, an int and a short before the actor count.
            stream.skip(GameScreen.sceneOffsets[level]);
            stream.readShort();
            stream.readInt();
            stream.readShort();
            GameScreen.actorCount = stream.readShort();
            // actorCount + 1 offsets give each actor record's byte length as the gap to the next
            // offset; records are read back to back as shorts, e.g. offsets 0 and 60 give a
            // 30-short record.
            int[] offsets = new int[GameScreen.actorCount + 1];
            for (int i = 0; i < offsets.length; i++) {
                offsets[i] = stream.readInt();
            }
            Actor.actorTable = new short[GameScreen.actorCount][];
            for (int i = 0; i < Actor.actorTable.length; i++) {
                Actor.actorTable[i] = new short[offsets[i + 1] - offsets[i] >> 1];
                for (int k = 0; k < Actor.actorTable[i].length; k++) {
                    Actor.actorTable[i][k] = stream.readShort();
                }
                // Records shorter than 15 shorts are logged.
                if (Actor.actorTable[i].length < 15) {
                    System.out.println(new StringBuffer().append(">>ERROR! load actor ").append(i).append(" base info length less than XObject.INFO_OBJ_LENGTH").append("\n\tclassID=").append(Actor.actorTable[i][0]).toString());
                }
            }
            stream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // -1 in actorSlot means the table entry has no live actor.
        GameScreen.actorSlot = new short[GameScreen.actorCount];
        for (int i = GameScreen.actorCount - 1; i >= 0; i--) {
            GameScreen.actorSlot[i] = -1;
        }
        Actor.savedStates = new short[GameScreen.actorCount][];
        GameScreen.actorMasks = new long[GameScreen.actorCount];
        for (int i = GameScreen.actorCount - 1; i >= 0; i--) {
            // Each entry's cell mask is computed once per level from its bounds.
            GameScreen.actorMasks[i] = tileMask(Actor.loadBounds(i));
        }
    }

    /**
     * 释放上一关用到而本关不用的资源
     */
    private static void releaseResources(int level, int lastLevel) {
        System.out.println("releaseResource():");
        TileMap.releaseMapData();
        System.out.println("\tMap released.");
        // Masks are two longs per level: pack i sits at bit 63 - i of the first for i below 64,
        // else at bit 63 - (i - 64) of the second. A pack is released when the old level uses it
        // and the new one does not, (old ^ new) & old. Example: old uses packs 0 and 1, new uses 1
        // and 2, so pack 0 goes here and loadAnimations loads pack 2. With lastLevel -1 nothing is
        // released.
        long changed = (lastLevel == -1 ? 0L : GameScreen.levelMasks[lastLevel << 1]) ^ GameScreen.levelMasks[level << 1];
        long changed2 = (lastLevel == -1 ? 0L : GameScreen.levelMasks[(lastLevel << 1) + 1]) ^ GameScreen.levelMasks[(level << 1) + 1];
        long release = changed & (lastLevel == -1 ? 0L : GameScreen.levelMasks[lastLevel << 1]);
        long release2 = changed2 & (lastLevel == -1 ? 0L : GameScreen.levelMasks[(lastLevel << 1) + 1]);
        for (int i = 0; i < GameScreen.animationCount; i++) {
            long mask;
            if (i < 64) {
                mask = release;
            } else {
                mask = release2;
            }
            if ((mask & 1L << (63 - (i < 64 ? i : i - 64))) != 0L) {
                Actor.animations[i].release();
                Actor.animations[i] = null;
                System.out.println(new StringBuffer().append("DEBUG >>\u3000\trelease animations[").append(i).append("]").toString());
            }
        }
        // All scripts, texts and actor tables go, the shared set included, so loadScripts reads it
        // again.
        GameScreen.levelScriptConds = null;
        GameScreen.levelScriptActions = null;
        GameScreen.sceneScriptConds = null;
        GameScreen.sceneScriptActions = null;
        GameScreen.levelTexts = null;
        GameScreen.sceneTexts = null;
        Actor.actorTable = null;
        Actor.savedStates = null;
        resetActorTable();
        // Actor updates restart from the list head, and time and kill counts start over for the
        // new level.
        GameScreen.lastRegionActor = -1;
        GameScreen.elapsedTicks = 0;
        GameScreen.killCount = 0;
        System.out.println("\trelease XObject informations.");
        System.gc();
    }

    /**
     * 读取本关新用到的动画包
     */
    private static void loadAnimations(int level, int lastLevel) {
        long changed = (lastLevel == -1 ? 0L : GameScreen.levelMasks[lastLevel << 1]) ^ GameScreen.levelMasks[level << 1];
        long changed2 = (lastLevel == -1 ? 0L : GameScreen.levelMasks[(lastLevel << 1) + 1]) ^ GameScreen.levelMasks[(level << 1) + 1];
        // Packs to load are those the new level uses and the old one did not, (old ^ new) & new.
        long load = changed & GameScreen.levelMasks[level << 1];
        long load2 = changed2 & GameScreen.levelMasks[(level << 1) + 1];
        if (load != 0L || load2 != 0L) {
            try {
                DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/bin/animation.bin"));
                // The resource starts with a pack count and count + 1 offsets; packs are walked in
                // order, loading wanted ones and skipping the byte length of the rest, so
                // SpriteSet.load has to consume exactly one pack's bytes for later packs to be
                // found.
                short count = stream.readShort();
                int[] offsets = new int[count + 1];
                for (int i = 0; i < offsets.length; i++) {
                    offsets[i] = stream.readInt();
                }
                for (int i = 0; i < GameScreen.animationCount; i++) {
                    long mask;
                    if (i < 64) {
                        mask = load;
                    } else {
                        mask = load2;
                    }
                    if ((mask & 1L << (63 - (i < 64 ? i : i - 64))) != 0L) {
                        GameScreen.memBefore = Runtime.getRuntime().freeMemory();
                        System.out.println(new StringBuffer().append("DEBUG >>\u3000DEBUG >>\u3000before read a ANIMATION free memory is:").append(GameScreen.memBefore).toString());
                        System.out.println(new StringBuffer().append("DEBUG >>\u3000\tread animation[").append(i).append("].").toString());
                        Actor.animations[i] = SpriteSet.load(stream);
                        GameScreen.memUsed = GameScreen.memBefore - Runtime.getRuntime().freeMemory();
                        System.out.println(new StringBuffer().append("DEBUG >>\u3000after read a ANIMATION used memory is:").append(GameScreen.memUsed).toString());
                    } else {
                        stream.skip(offsets[i + 1] - offsets[i]);
                    }
                }
                stream.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * 读取脚本与对话文本
     */
    public static final void loadScripts(int level) {
        try {
            DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/bin/script.bin"));
            // Entry 0 of each table is the shared set, so level n lives at entry n + 1.
            level++;
            // Scripts come first in the resource, then texts; readScripts leaves the stream at the
            // start of the text table.
            readScripts(stream, level);
            readTexts(stream, level);
            stream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void readTexts(DataInputStream stream, int index) throws Exception {
        // Checks on its own whether the shared texts are loaded, apart from readScripts.
        boolean commonLoaded = GameScreen.levelTexts != null;
        short count;
        // Table header: count, then count + 1 offsets measured from the end of the header.
        int[] offsets = new int[(count = stream.readShort()) + 1];
        for (int i = 0; i < offsets.length; i++) {
            offsets[i] = stream.readInt();
        }
        if (commonLoaded) {
            // Shared texts present: skip straight to this level's entry.
            stream.skip(offsets[index]);
            short textCount;
            GameScreen.sceneTexts = new String[textCount = stream.readShort()];
            for (int i = 0; i < textCount; i++) {
                String text = stream.readUTF();
                GameScreen.sceneTexts[i] = text;
                System.out.println(new StringBuffer().append("read ").append(index - 1).append(" text ").append(i).append(": ").append(text).toString());
            }
        } else {
            short textCount;
            GameScreen.levelTexts = new String[textCount = stream.readShort()];
            for (int i = 0; i < textCount; i++) {
                String text = stream.readUTF();
                GameScreen.levelTexts[i] = text;
                System.out.println(new StringBuffer().append("read level-1 text ").append(i).append(": ").append(text).toString());
            }
            // Entry 0 ends at offsets[1], so skipping the difference lands on this level's entry.
            stream.skip(offsets[index] - offsets[1]);
            short sceneTextCount;
            GameScreen.sceneTexts = new String[sceneTextCount = stream.readShort()];
            for (int i = 0; i < sceneTextCount; i++) {
                String text = stream.readUTF();
                GameScreen.sceneTexts[i] = text;
                System.out.println(new StringBuffer().append("read ").append(index - 1).append(" text ").append(i).append(": ").append(text).toString());
            }
        }
        // Skips the rest of the table so the stream ends at the table's end.
        stream.skip(offsets[count] - offsets[index + 1]);
    }

    private static void readScripts(DataInputStream stream, int index) throws Exception {
        // Same table layout and skipping as readTexts, with script sets in place of text lists.
        boolean commonLoaded = GameScreen.levelScriptConds != null;
        short count;
        int[] offsets = new int[(count = stream.readShort()) + 1];
        for (int i = 0; i < offsets.length; i++) {
            offsets[i] = stream.readInt();
        }
        if (commonLoaded) {
            stream.skip(offsets[index]);
            readScriptSet(stream, index, false);
        } else {
            readScriptSet(stream, 0, true);
            stream.skip(offsets[index] - offsets[1]);
            readScriptSet(stream, index, false);
        }
        stream.skip(offsets[count] - offsets[index + 1]);
    }

    private static void readScriptSet(DataInputStream stream, int index, boolean common) throws Exception {
        short count;
        // A set is a count of scripts, each read by readScript through the two temporary fields.
        byte[][][] conditions = new byte[count = stream.readShort()][][];
        byte[][][] actions = new byte[count][][];
        System.out.println(new StringBuffer().append("\nread level:").append(--index).append(", AScript count is ").append(count).toString());
        for (int i = 0; i < count; i++) {
            readScript(stream);
            conditions[i] = GameScreen.subScriptConds;
            actions[i] = GameScreen.subScriptActions;
            GameScreen.subScriptConds = null;
            GameScreen.subScriptActions = null;
        }
        if (common) {
            GameScreen.levelScriptConds = conditions;
            GameScreen.levelScriptActions = actions;
            // sceneAnimBase becomes the shared script count, dividing script ids between the two
            // sets.
            GameScreen.sceneAnimBase = (short) conditions.length;
            return;
        }
        GameScreen.sceneScriptConds = conditions;
        GameScreen.sceneScriptActions = actions;
    }

    private static void readScript(DataInputStream stream) throws Exception {
        short count;
        // A script's sub-scripts are stored as all conditions first, then all action programs in
        // the same order.
        GameScreen.subScriptConds = new byte[count = stream.readShort()][];
        GameScreen.subScriptActions = new byte[count][];
        System.out.println(new StringBuffer().append("\ta script: sub script count is ").append(count).toString());
        for (int i = 0; i < count; i++) {
            GameScreen.subScriptConds[i] = readCondition(stream);
        }
        for (int i = 0; i < count; i++) {
            GameScreen.subScriptActions[i] = readConduct(stream);
        }
    }

    private static byte[] readConduct(DataInputStream stream) throws Exception {
        int length;
        // The length excludes the leading instruction-count byte, so length + 1 bytes are read;
        // the hex string built below is only logged.
        byte[] data = new byte[(length = stream.readInt()) + 1];
        stream.readFully(data);
        byte count = data[0];
        System.out.println(new StringBuffer().append("\t\tConduct:  count: ").append(count).toString());
        System.out.println("\t\t\tunits: ");
        String units = "";
        for (int i = 1; i < length + 1; i++) {
            units = new StringBuffer().append(units).append(Integer.toHexString(data[i])).append(" ").toString();
        }
        System.out.println(new StringBuffer().append("\t\t\t\t").append(units).toString());
        return data;
    }

    private static byte[] readCondition(DataInputStream stream) throws Exception {
        int length;
        // Here the length excludes both the trigger byte and the clause-count byte, hence + 2.
        byte[] data = new byte[(length = stream.readInt()) + 2];
        stream.readFully(data);
        byte scriptType = data[0];
        byte count = data[1];
        System.out.println(new StringBuffer().append("\t\tConditon:  scriptType: ").append(scriptType).append(" count: ").append(count).toString());
        System.out.println("\t\t\tunits: ");
        String units = "";
        for (int i = 2; i < length + 2; i++) {
            units = new StringBuffer().append(units).append(Integer.toHexString(data[i])).append(" ").toString();
        }
        System.out.println(new StringBuffer().append("\t\t\t\t").append(units).toString());
        return data;
    }

    /**
     * 游戏中更新所有演员,脚本启动时中断并记下位置
     */
    private static void updateActorsRegion() {
        // Actors other than the hero are updated only while the hero's data[2] bit 0x2000 is
        // clear.
        if (GameScreen.hero == null || (GameScreen.hero.data[2] & 0x2000) != 8192) {
            FrameClock.tick();
            int id;
            // Resumes at the actor recorded when a script interrupted the previous walk; that same
            // actor is updated first.
            if (GameScreen.lastRegionActor >= 0) {
                id = GameScreen.lastRegionActor;
            } else {
                id = GameScreen.activeHead;
            }
            for (; id >= 0; id = GameScreen.iterSlot) {
                GameScreen.iterSlot = GameScreen.nextSlot[id];
                Actor actor;
                if (!(actor = GameScreen.actors[id]).hasFlag(4)) {
                    actor.updateAnimation();
                    actor.updateState();
                    // If an actor's update started a script, the walk stops so the script state
                    // takes over; the position is kept for the next play frame.
                    if (STATE_SCRIPT == GameScreen.gameState) {
                        GameScreen.lastRegionActor = id;
                        return;
                    }
                }
            }
            // A complete walk clears the resume point.
            GameScreen.lastRegionActor = -1;
        }
        // Only heroes[0] is updated, matching the one-element heroes array.
        for (int heroIndex = 0; heroIndex < 1; heroIndex++) {
            if (!GameScreen.heroes[heroIndex].hasFlag(4)) {
                GameScreen.heroes[heroIndex].updateAnimation();
                GameScreen.heroes[heroIndex].updateState();
            }
        }
        // Hero flag 32 sets screen bit 0x20 and switches to the dead state.
        if (GameScreen.hero.hasFlag(32)) {
            GameScreen.screenFlags |= 0x20;
            GameScreen.changeState(GameScreen.STATE_DEAD);
        }
    }

    private static void followCamera() {
        if (GameScreen.followTarget != null) {
            moveBy(GameScreen.followTarget.data[8], GameScreen.followTarget.data[9]);
        }
    }

    private static void setFollowTarget(Actor target) {
        GameScreen.followTarget = target;
    }

    /**
     * 将相机中心移到指定位置,不超出地图
     */
    private static void moveBy(int x, int y) {
        // Takes a desired view centre and clamps it so the 240 x 320 view stays on the map, then
        // stores the top-left as the camera. Example: on a 1000 x 800 map, centre (50, 700) clamps
        // to (120, 640), giving camera (0, 480) and viewport (0, 480, 240, 800).
        if (y < 160) {
            y = 160;
        } else if (y > TileMap.pixelHeight - 160) {
            y = TileMap.pixelHeight - 160;
        }
        if (x < 120) {
            x = 120;
        } else if (x > TileMap.pixelWidth - 120) {
            x = TileMap.pixelWidth - 120;
        }
        // Maps 120 px wide or narrower are centred horizontally, and maps 120 px high or lower
        // vertically.
        if (TileMap.pixelWidth <= 120) {
            x = TileMap.pixelWidth >> 1;
        }
        if (TileMap.pixelHeight <= 120) {
            y = TileMap.pixelHeight >> 1;
        }
        GameScreen.cameraX = x - 120;
        GameScreen.cameraY = y - 160;
        GameScreen.viewport[0] = (short) GameScreen.cameraX;
        GameScreen.viewport[1] = (short) GameScreen.cameraY;
        GameScreen.viewport[2] = (short) (GameScreen.cameraX + SCREEN_WIDTH);
        GameScreen.viewport[3] = (short) (GameScreen.cameraY + SCREEN_HEIGHT);
    }

    private static void resetActorTable() {
        GameScreen.activeCount = 0;
        // Links all 120 slots into the free list 0, 1, ..., 119 with back links, and empties the
        // active list.
        for (int i = 0; i < 120; i++) {
            GameScreen.nextSlot[i] = (short) (i + 1);
            GameScreen.prevSlot[i] = (short) (i - 1);
            GameScreen.actors[i] = null;
        }
        GameScreen.nextSlot[119] = -1;
        GameScreen.prevSlot[0] = -1;
        GameScreen.activeHead = -1;
        GameScreen.freeHead = 0;
    }

    private static Actor activateActor(short actorId, boolean b) {
        short slot;
        // Takes the head of the free list; with none free the request is only logged.
        if ((slot = GameScreen.freeHead) < 0) {
            System.out.println(new StringBuffer().append("activeActor(): \tactor is not be actived! actorID=").append(actorId).append(", activeActorCount=").append(GameScreen.activeCount).toString());
            return null;
        }
        Actor actor;
        // If Actor.createActor returns null the slot stays free and null is returned.
        if ((actor = Actor.createActor(actorId)) != null) {
            ++GameScreen.activeCount;
            System.out.println(new StringBuffer().append("activateActor():\tactorID=").append(actorId).append(", activeActorCount=").append(GameScreen.activeCount).toString());
            GameScreen.actors[slot] = actor;
            actor.loadActor(slot, actorId);
            if (actorId >= 0) {
                GameScreen.actorSlot[actorId] = slot;
            }
            // The slot leaves the free list and is pushed onto the front of the active list, so
            // the newest actor is visited first. Example: on a fresh table the first two
            // activations take slots 0 then 1, leaving activeHead 1, nextSlot[1] 0 and freeHead 2.
            if ((GameScreen.freeHead = GameScreen.nextSlot[slot]) >= 0) {
                GameScreen.prevSlot[GameScreen.freeHead] = -1;
            }
            GameScreen.nextSlot[slot] = GameScreen.activeHead;
            if (GameScreen.activeHead >= 0) {
                GameScreen.prevSlot[GameScreen.activeHead] = slot;
            }
            GameScreen.activeHead = slot;
            return GameScreen.actors[slot];
        }
        return null;
    }

    /**
     * 根据通道号取消激活演员.
     */
    public static final void deactivateActor(int i) {
        final short actorId = GameScreen.actors[i].data[1];
        // Unlinking happens only when the actor's activate() returns true; otherwise the actor
        // keeps its slot.
        if (GameScreen.actors[i].activate()) {
            if (actorId >= 0) {
                GameScreen.actorSlot[actorId] = -1;
            }
            // Unlinks slot i from the doubly linked active list, moving the head when i was first,
            // then pushes i onto the free list.
            if (GameScreen.prevSlot[i] >= 0) {
                GameScreen.nextSlot[GameScreen.prevSlot[i]] = GameScreen.nextSlot[i];
            } else {
                GameScreen.activeHead = GameScreen.nextSlot[i];
            }
            if (GameScreen.nextSlot[i] >= 0) {
                GameScreen.prevSlot[GameScreen.nextSlot[i]] = GameScreen.prevSlot[i];
            }
            GameScreen.prevSlot[i] = -1;
            GameScreen.nextSlot[i] = GameScreen.freeHead;
            if (GameScreen.freeHead >= 0) {
                GameScreen.prevSlot[GameScreen.freeHead] = (short) i;
            }
            GameScreen.freeHead = (short) i;
            --GameScreen.activeCount;
            System.out.println(new StringBuffer().append("deactiveActor(): actor is deactived! actorID=").append(actorId).append(", activeActorCount=").append(GameScreen.activeCount).toString());
            GameScreen.actors[i] = null;
        }
    }

    /**
     * 激活尚未激活的演员,死亡的演员在条件满足时复活
     */
    private static void cullActors() {
        // Walks every table entry each frame, activating those with no live actor; entries with
        // bit 0x1 of word 2 set are skipped entirely.
        for (int i = GameScreen.actorCount - 1; i >= 0; --i) {
            if ((Actor.actorTable[i][2] & 1) == 0x1) {
                continue;
            }
            // Entries with bit 0x20 are activated only when animatedEnabled, their type has flag
            // 2, word 23 names an entry whose bit 0x20 is clear, and stateTimer is a multiple of
            // 57, about every 4 s; bits 0x40 and 0x20 are then cleared first.
            if ((Actor.actorTable[i][2] & 0x20) == 0x20) {
                if (!GameScreen.animatedEnabled) {
                    continue;
                }
                if ((GameScreen.objectFlags[Actor.actorTable[i][0]] & 2) != 0x2) {
                    continue;
                }
                if (Actor.actorTable[i][23] < 0) {
                    continue;
                }
                if ((Actor.actorTable[Actor.actorTable[i][23]][2] & 0x20) == 0x20) {
                    continue;
                }
                if (GameScreen.stateTimer % 57 != 0) {
                    continue;
                }
                Actor.actorTable[i][2] &= ~0x40;
                Actor.actorTable[i][2] &= ~0x20;
            }
            short actorId;
            if ((actorId = GameScreen.actorSlot[i]) < 0) {
                activateActor((short) i, false);
            }
        }
    }

    /**
     * 按所在格子整理演员的绘制列表,每格最多5个,同格内按图层排序
     */
    private static void rebuildDrawList() {
        // Resets the counts of groups 0 to 120: ids below 120 are actors, 120 is the hero.
        for (int i = 120; i >= 0; --i) {
            TileMap.groupSizes[i] = 0;
        }
        // Layer 1 cells marked last frame are set back to -1.
        for (int i = TileMap.markedCount - 1; i >= 0; --i) {
            TileMap.setLayerValueAt((byte) 1, TileMap.markedCells[i], (byte) -1);
        }
        TileMap.markedCount = 0;
        for (short actorId = GameScreen.activeHead; actorId >= 0; actorId = GameScreen.nextSlot[actorId]) {
            Actor actor;
            if (!(actor = GameScreen.actors[actorId]).hasFlag(4) && (GameScreen.objectFlags[actor.data[0]] & 0x10) != 0x10) {
                if (actor instanceof EmptyEnemy) {
                    System.out.println("ERROR! SystemObject should not be add to Map.objDrawShellIDList!");
                }

                // Layer 1 of the map serves as scratch: the first actor found in a cell writes
                // -(id) - 2 there and becomes the group, and later actors in the same cell read it
                // back and join. Example: actor 7 writes -9, so a second actor there reads -9 and
                // joins group 7.
                short posX = actor.data[8];
                short posY = actor.data[9];
                byte layerValue = TileMap.getLayerValue((byte) 1, posX, posY);
                int group;
                if (-123 < layerValue && layerValue <= -2) {
                    group = -layerValue - 2;
                } else {
                    TileMap.markedCells[TileMap.markedCount++] = TileMap.setLayerValue((byte) 1, posX, posY, (byte) (-actorId - 2));
                    group = actorId;
                }
                // At most five per group; extra actors in a crowded cell are not added.
                if (TileMap.groupSizes[group] < 5) {
                    TileMap.groupIds[group * 5 + TileMap.groupSizes[group]] = actorId;
                    TileMap.groupSizes[group]++;
                }
            }
        }
        if (GameScreen.heroes != null) {
            for (int heroIndex = 0; heroIndex < 1; ++heroIndex) {
                if (GameScreen.heroes[heroIndex] != null && !GameScreen.heroes[heroIndex].hasFlag(4)) {
                    // The hero uses id 120, stored in the cell as -122.
                    final short heroId = (short) (120 + heroIndex);

                    short posX = GameScreen.heroes[heroIndex].data[8];
                    short posY = GameScreen.heroes[heroIndex].data[9];
                    byte layerValue = TileMap.getLayerValue((byte) 1, posX, posY);
                    int group;
                    if (-123 < layerValue && layerValue <= -2) {
                        group = -layerValue - 2;
                    } else {
                        TileMap.markedCells[TileMap.markedCount++] = TileMap.setLayerValue((byte) 1, posX, posY, (byte) (-heroId - 2));
                        group = heroId;
                    }
                    if (TileMap.groupSizes[group] < 5) {
                        TileMap.groupIds[group * 5 + TileMap.groupSizes[group]] = heroId;
                        TileMap.groupSizes[group]++;
                    }
                }
            }
        }

        // Insertion sort within each group by the type's layer, ascending; the moving entry stays
        // the same actor, so only the one before it is fetched again after each swap.
        for (int group = TileMap.groupSizes.length - 1; group >= 0; group--) {
            int first = group * 5;
            int end = first + TileMap.groupSizes[group];
            for (int k = first; k < end; k++) {
                int pos = k;
                if (k > first) {
                    short prevId;
                    Actor prev;
                    if ((prevId = TileMap.groupIds[pos - 1]) < 120) {
                        prev = GameScreen.actors[prevId];
                    } else {
                        prev = GameScreen.heroes[prevId - 120];
                    }
                    short curId;
                    Actor cur;
                    if ((curId = TileMap.groupIds[pos]) < 120) {
                        cur = GameScreen.actors[curId];
                    } else {
                        cur = GameScreen.heroes[curId - 120];
                    }
                    for (; pos > first && GameScreen.objectLayers[prev.data[0]] > GameScreen.objectLayers[cur.data[0]]; pos--) {
                        Collision.swap(TileMap.groupIds, pos, pos - 1);
                        if (pos - 1 > first) {
                            prev = (prevId = TileMap.groupIds[pos - 2]) < 120 ? GameScreen.actors[prevId] : GameScreen.heroes[prevId - 120];
                        }
                    }
                }
            }
        }
    }

    /**
     * 依据得分获取称号.
     */
    public static final String getRankTitle(int n) {
        // Thresholds: 56000 and up, 45000 to 55999, 30000 to 44999, below 30000.
        if (n >= 56000) {
            return "猛将";
        }
        if (n < 56000 && n >= 45000) {
            return "校尉";
        }
        if (n < 45000 && n >= 30000) {
            return "百夫长";
        }
        if (n < 30000) {
            return "凡夫";
        }
        return "非人";
    }

    public static final byte[] saveRecord(String subkey) throws Exception {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        byte[] byteArray = null;
        // Game record: level, totalKills, totalScore, then the hero's stats through
        // Collision.writeShorts; loadRecord reads them back in the same order.
        if (subkey.equals("RMS_GAME_KDSG")) {
            dataOutputStream.writeInt(GameScreen.currentLevel);
            dataOutputStream.writeInt(GameScreen.totalKills);
            dataOutputStream.writeInt(GameScreen.totalScore);
            Collision.writeShorts(GameScreen.hero.stats, dataOutputStream);
            byteArray = byteArrayOutputStream.toByteArray();
        } else if (subkey.equals("RMS_CONFIG_KDSG")) {
            // The config record holds only the sound choice.
            dataOutputStream.writeBoolean(GameScreen.soundOn);
            byteArray = byteArrayOutputStream.toByteArray();
        } else if (subkey.equals("RMS_ML_KDSG")) {
            // Ranking record: names, then scores.
            Collision.writeStrings(GameScreen.rankNames, dataOutputStream);
            Collision.writeInts(GameScreen.rankScores, dataOutputStream);
            byteArray = byteArrayOutputStream.toByteArray();
        }
        // An unknown key returns null, which saveData treats as failure.
        dataOutputStream.close();
        byteArrayOutputStream.close();
        System.gc();
        return byteArray;
    }

    public static final boolean loadRecord(String subkey, byte[] record) throws Exception {
        final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
        final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        boolean b = false;

        if (subkey.equals("RMS_GAME_KDSG")) {
            // The level goes into savedLevel rather than currentLevel, so the menu decides where
            // to resume.
            GameScreen.savedLevel = dataInputStream.readInt();
            GameScreen.totalKills = dataInputStream.readInt();
            GameScreen.totalScore = dataInputStream.readInt();
            GameScreen.savedStats = Collision.readShorts(dataInputStream);
            b = true;
        } else {
            // Unknown keys return false.
            if (subkey.equals("RMS_CONFIG_KDSG")) {
                GameScreen.soundOn = dataInputStream.readBoolean();
                return true;
            } else if (subkey.equals("RMS_ML_KDSG")) {
                GameScreen.rankNames = Collision.readStrings(dataInputStream);
                GameScreen.rankScores = Collision.readInts(dataInputStream);
                b = true;
            }
        }
        dataInputStream.close();
        byteArrayInputStream.close();
        System.gc();
        return b;
    }

    /**
     * 记录管理
     */
    public static final boolean saveData(String o, int i) {
        // i is the record number passed on to Collision.writeRecord; any exception is printed and
        // counts as failure.
        try {
            final byte[] record = saveRecord(o);
            if (record == null) {
                return false;
            }
            if (!Collision.writeRecord(o, i, record)) {
                return false;
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public static final boolean loadData(String o, int i) {
        try {
            final byte[] a;
            // A missing record or an unknown key gives false, which the menu uses to show its
            // no-save notice and loadRanking to fill in defaults.
            if ((a = Collision.readRecord(o, i)) == null) {
                return false;
            }
            if (!loadRecord(o, a)) {
                return false;
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }
}
