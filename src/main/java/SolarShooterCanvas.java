/*
 * Runs a vertical shooter on a 128 by 128 full-screen canvas. A thread started by the constructor
 * calls updateState and then repaintNow about every 50 ms, and paint draws whichever screen the
 * static state selects. The state goes from startup (8) through logo and loading of assets (3) to
 * the main menu (2), then to the loading bar (4) and play (1), with pause (7), level clear (5),
 * game over (9) and help (6) branching off. During play, updateWorld moves a pool of 100 Sprite
 * objects whose own state marks them free, player shot, enemy, enemy shot, pickup or explosion,
 * then spawns the level's timed entries and resolves hits. Positions and velocities are 16.16
 * fixed point, so 65536 is one pixel and 8388608 is the 128-pixel screen width.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so this object is the game thread's body; keyPressed, keyReleased and paint
 * run on the UI thread and meet the game thread only through the static key fields and the state
 * fields they read.
 */
public class SolarShooterCanvas extends FullCanvas implements Runnable {
    MyShotMidlet midlet;
    /**
     * Toggled from the main menu. vibrate and its one caller both test it, and that call comes
     * only when the player's ship is destroyed.
     */
    boolean vibrationEnabled = false;
    /**
     * The constructor sets this to true and nothing here clears it, so updatePlayerFire fires on
     * every cadence tick without key 12 being held, as the help text says.
     */
    boolean autoFire; //自动射击
    Sprite playerTemplate; //玩家精灵
    Sprite explosionTemplate; //爆炸效果模板
    /**
     * Indexed by the actionId each template carries; templates never enter the pool themselves,
     * spawnFromPool copies one into a free slot.
     */
    Sprite[] spriteTemplates; //精灵模板
    /**
     * The constructor sizes this at 100, but the entries are only created in initGame, so no
     * update or draw code may run on them before state 3 has been handled.
     */
    Sprite[] sprites; //精灵池
    /**
     * findFreeSprite hands this out when every pool slot is in use. It is never moved or drawn, so
     * a spawn into it is lost.
     */
    Sprite spareSprite = new Sprite();
    Sprite player; //玩家
    /**
     * Counts the ship in play as well; drawHud shows lives minus one reserve icons, at most four.
     */
    int lives = 3;
    /**
     * Kept in tens: the HUD and the level-clear bonus show score * 10, so 25 here is drawn as
     * 0000250.
     */
    int score = 0;
    /**
     * One-based; startLevel stores level index plus 1, and the level-clear code passes it back to
     * startLevel as the next index.
     */
    int levelNumber = 0;
    int planetIndex = 0; //关卡星球
    int weaponType; //武器类型
    int weaponLevel; //武器等级
    int speed; //速度
    /**
     * In the same units as score, so the default 1000 shows as 0010000; loadHighScore only ever
     * raises it and finishGame only saves a higher score.
     */
    int highScore = 1000;
    /**
     * Zero outside game over. updateWorld starts it at 1 when the last life is lost, and state 9
     * counts it up to drive the grow-in of the game-over text and the 20-frame wait before a key
     * ends the game.
     */
    static int gameOverTimer = 0;
    /**
     * The run loop keeps going while this is true; the main menu's exit item clears it, after
     * which run calls notifyDestroyed on the MIDlet.
     */
    static boolean running;
    /**
     * Selects both the update branch in updateState and the screen drawn in paint, so a new value
     * takes effect for drawing on the same frame it is set.
     */
    static int state; //画面状态
    /**
     * A shared animation clock whose meaning depends on state: negative values play the main menu
     * intro, 0 to 10 open the pause box, and in play a positive value counts down the closing
     * pause box while the world stays frozen.
     */
    static int transitionFrame = 0; //菜单过渡帧
    /**
     * Reset by startLevel and advanced once per frame of play, level clear or game over; spawn
     * timing, the level-end test, the level banner, the opening wipe and the HUD delay all read
     * it.
     */
    static int frameCounter; //游戏帧计数
    /**
     * Zero during play; state 5 counts it up from 1, and at 90 the next level starts.
     */
    static int levelClearTimer; //过关动画计时
    /**
     * In 16.16 fixed point; updateWorld adds scrollSpeed each frame and wraps it to 0 once it
     * reaches scrollHeight pixels.
     */
    static int scrollOffset = 0; //背景滚动距离
    static int scrollHeight = 132; //背景图片高度
    /**
     * 131072 is 2 pixels per frame in 16.16; startLevel sets it back to this value.
     */
    static int scrollSpeed = 131072; //背景滚动步进
    /**
     * Holds one bit per mapKeyCode result (0 to 14), set on press and cleared on release. Keys
     * that map to the same code share a bit, so releasing either one clears it.
     */
    static int keyMask = 0;
    /**
     * Valid only during one updateState call: it takes the pending press at the start and is set
     * back to -1 at the end, so each press acts on exactly one frame.
     */
    static int lastKeyCode = -1;
    /**
     * keyPressed leaves its press here, and updateState moves it into lastKeyCode as a frame
     * starts, so a press that comes while a frame runs is kept for the next one.
     */
    static int pendingKeyCode = -1;
    static byte starKeyCount = 0; //按*键计数，满20次后不再减命
    static byte loadProgress; //加载进度
    /**
     * Ranges from 0 to 2 and indexes helpTexts; page 2 is the contact page.
     */
    static int helpPage = 0; //帮助页码
    static String[] pauseMenuItems; //暂停菜单
    /**
     * Shared by the main menu, the pause menu and the help screen; drawHelpScreen reads it to tell
     * whether the help item opened the screen.
     */
    static int menuSelection = 0; //菜单选择
    /**
     * Maps a level index 0 to 8 to a planet index; with this table each level uses the planet of
     * the same number.
     */
    static final byte[] planetOrder = {0, 1, 2, 3, 4, 5, 6, 7, 8};
    /**
     * Entries holding %1 are filled with the level number through replaceAll. Entries 4 and 5
     * switch on the loading bar when loadProgress reaches 100, and 8 and 9 switch on the help
     * page.
     */
    static final String[] messages = {
            "\u7b2c %1 \u5173", //第 %1 关
            "\u7b2c %1 \u5173\u5b8c\u6210", //第 %1 关完成
            "\u5df2\u5f81\u670d", //已征服
            "\u6e38\u620f\u7ed3\u675f", //游戏结束
            "\u8f7d\u5165\u4e2d ... ", //载入中 ...
            "\u6309\u4efb\u610f\u952e\u7ee7\u7eed", //按任意键继续
            "\u6e38\u620f\u52a0\u8f7d\u4e2d...", //游戏加载中...
            "\u6700\u9ad8\u5206: ", //最高分:
            "\u4e0b\u9875", //下页
            "\u9996\u9875", //首页
            "\u8fd4\u56de"}; //返回
    /**
     * Built in the static block and rewritten in place by drawMainMenu so that the sound and
     * vibration items show their current on or off label.
     */
    static String[] mainMenuItems; //主菜单
    /**
     * Indexes 6 and 7 are the off variants of 1 and 2; drawMainMenu reaches them as length - 2 and
     * length - 1.
     */
    static final String[] mainMenuLabels = {"\u65b0\u6e38\u620f", "\u97f3\u6548 \u5f00", "\u632f\u52a8 \u5f00", "\u5e2e\u52a9", "\u5173\u4e8e", "\u9000\u51fa", "\u97f3\u6548 \u5173", "\u632f\u52a8 \u5173"}; //主菜单文字
    /**
     * Index 4 is the off variant of index 1, reached as length - 2. drawPauseMenu measures every
     * label, so the box width stays the same when the item toggles.
     */
    static final String[] pauseMenuLabels = {"\u7ee7\u7eed\u6e38\u620f", "\u97f3\u6548 \u5f00", "\u632f\u52a8 \u5f00", "\u56de\u4e3b\u83dc\u5355", "\u97f3\u6548 \u5173", "\u632f\u52a8 \u5173"}; //暂停菜单文字
    /**
     * drawHelpScreen draws lines that end in a full-width colon in yellow as headings and all
     * other lines in white, one row per string.
     */
    static final String[][] helpTexts = { //帮助信息文字
            {
                    "\u6e38\u620f\u8bf4\u660e\uff1a", //游戏说明：
                    "    \u94f6\u6cb3\u7eaa\u5143352\u5e74\uff0c\u592a", //银河纪元352年，太
                    "\u9633\u7cfb\u88ab\u90aa\u6076\u7684\u8d5b\u4e9a\u4eba\u5360", //阳系被邪恶的赛亚人占
                    "\u9886\uff01\u4f60\u9a7e\u9a76\u7740\u4eba\u7c7b\u7855\u679c", //领！你驾驶着人类硕果
                    "\u4ec5\u5b58\u7684\u5e0c\u671b\u53f7\uff0c\u5f00\u59cb\u91cd", //仅存的希望号，开始重
                    "\u62fe\u65e7\u5c71\u6cb3\u7684\u661f\u9645\u9738\u56fe\uff01"}, //拾旧山河的星际霸图！
            {
                    "\u6e38\u620f\u89c4\u5219\uff1a", //游戏规则：
                    "    \u63a7\u5236\u98de\u8239\u884c\u52a8\uff0c\u8eb2\u907f", //控制飞船行动，躲避
                    "\u654c\u673a\u5b50\u5f39\u5e76\u51fb\u843d\u654c\u673a\u3002", //敌机子弹并击落敌机。
                    "\u6309\u952e\u64cd\u4f5c\uff1a", //按键操作：
                    "  2-\u524d\u79fb  8-\u540e\u79fb", //  2-前移  8-后移
                    "  4-\u5de6\u79fb  6-\u53f3\u79fb", //  4-左移  6-右移
                    "  \u65b9\u5411\u952e\u4e5f\u53ef\u63a7\u5236\u79fb\u52a8", //  方向键也可控制移动
                    "  \u5c04\u51fb\u5168\u81ea\u52a8\u4e0d\u9700\u64cd\u4f5c"}, //  射击全自动不需操作
            { //关于
                    "\u5ba2\u670d\u7535\u8bdd\uff1a", //客服电话：
                    " 000-00000000",
                    "\u5ba2\u670dEmail\uff1a", //客服Email：
                    " service",
                    " @studio.example",
                    "\u6e38\u620f\u63d0\u4f9b\uff1a", //游戏提供：
                    " \u793a\u4f8b\u5de5\u4f5c\u5ba4"}
    };
    /**
     * Indexed by planetIndex for the level start and level clear banners; the clear banner appends
     * messages[2] to the name.
     */
    static final String[] planetNames = {
            "\u6c34\u661f", //水星
            "\u91d1\u661f", //金星
            "\u5730\u7403", //地球
            "\u706b\u661f", //火星
            "\u6728\u661f", //木星
            "\u571f\u661f", //土星
            "\u5929\u738b\u661f", //天王星
            "\u6d77\u738b\u661f", //海王星
            "\u51a5\u738b\u661f"}; //冥王星

    /**
     * loadSounds turns each array into one Sound. Callers pick them by index: 0 speed pickup, 1
     * health pickup or the twentieth star press, 2 player hit, 3 weapon pickup, 4 ship lost, 5
     * target destroyed, 6 level cleared.
     */
    static final byte[][] soundData = new byte[][]{ //声音数据
            new byte[]{2, 74, 58, 64, 4, 0, 23, 30, 70, -91, 106, 70, -88, 49, 84, -111, -87, 90, -102, -87, -120, 0, 0},
            new byte[]{
                    2, 74, 58, 64, 4, 0, 39, 28, -125, 20, 73, 26, 21, -95, -118, 32, -67, 14, 81, 37, 40, 94, -124, 104, 86, -122, 40, -94, 52, 43, 64, 0},
            new byte[]{2, 74, 58, 64, 4, 0, 11, 28, -126, -76, 57, 66, 84, 0},
            new byte[]{2, 74, 58, 64, 4, 0, 23, 28, -125, 20, 43, 67, 20, 53, 67, 20, 53, 67, -108, 73, 26, 0, 0},
            new byte[]{
                    2, 74, 58, 64, 4, 0, 27, 28, -94, 52, 73, -54, 24, -95, 74, 17, -94, 14, 80, -59, 10, 80, -115, 0, 0},
            new byte[]{2, 74, 58, 64, 4, 0, 7, 28, -126, -108, 0},
            new byte[]{
                    2, 74, 58, 64, 4, 0, 29, 28, -125, 20, 35, 68, -111, -94, 10, -47, 37, 104, -125, 20, 73, -120, -128, 0}
    };
    /**
     * Used only inside startLevel; it is set to null right after the level's background has been
     * copied out, so the sheet can be garbage collected.
     */
    static SpriteAnimation levelSheet; //背景图片数据
    /**
     * Holds the frames that sprites draw. startLevel loads only the frames a level needs, and
     * finishGame or leaving through the pause menu unloads them all.
     */
    static SpriteAnimation imageBank; //图片数据
    static boolean soundEnabled = true;
    static byte lineHeight = 12;
    /**
     * This and the next four arrays are parallel, with one entry per spawn record; loadLevelData
     * fills them and sorts them by time together.
     */
    byte entityTypes[]; //实体类型
    byte entityX[]; //出现位置X（百分比）
    byte entityY[]; //出现位置Y（百分比）
    byte entityFlags[]; //附加标识
    byte entityTimes[]; //出现时间
    /**
     * Index of the next record updateEnemySpawns will look at; it only moves forward, and
     * loadLevelData resets it to 0.
     */
    int entityIndex; //实体索引
    int entityCount = 0; //实体计数
    /**
     * loadLevelData overwrites this with the level's byte times 10. checkLevelEnd waits for
     * bossTime * timeScale frames, so a byte of 60 gives 6000 frames, about 300 seconds at 50 ms a
     * frame.
     */
    int bossTime = 600 * 100; //关卡时长
    /**
     * Multiplies both the spawn time bytes and bossTime into frame counts.
     */
    int timeScale = 10; //时间比例
    /**
     * Remembered so that stopSound can halt a clip still playing before the next one starts.
     */
    private static Sound currentSound; //当前播放的声音
    private static Sound[] soundArr; //全部声音
    static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL); //小号字体
    static final Font mediumFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM); //中号字体
    Image energyIcon; //能量条
    Image lifeIcon; //生命图标
    Image pauseIcon; //暂停图标
    Image scrollBackground; //背景画面
    /**
     * Created and seeded in initGame; randomInt uses it, so nothing may call randomInt before
     * state 3 has run.
     */
    static Random random; //随机数

    static {
        // Takes labels 0, 1, 2, 3 and 5, leaving out label 4, so the menu has five items and index
        // 4 is exit, which is what updateState's menu switch expects.
        mainMenuItems = new String[]{mainMenuLabels[0], mainMenuLabels[1], mainMenuLabels[2], mainMenuLabels[3], mainMenuLabels[5]};
        // Takes labels 0, 1 and 3, giving continue, sound and return to main menu as pause items 0
        // to 2.
        pauseMenuItems = new String[]{pauseMenuLabels[0], pauseMenuLabels[1], pauseMenuLabels[3]};
    }

    /**
     * Only sizes the pool and template arrays and starts the game thread. Images, sounds,
     * templates and pool entries come later from initGame, which runs on the thread's second
     * frame.
     */
    public SolarShooterCanvas(MyShotMidlet midlet) {
        this.autoFire = true;
        this.sprites = new Sprite[100];
        this.spriteTemplates = new Sprite[80];
        this.midlet = midlet;
        new Thread(this).start();
    }

    /**
     * Runs once per world update for each state-4 sprite. Its actionId picks a firing pattern and
     * its frameTick picks the frames the pattern fires on. Velocities are pixels per frame in
     * 16.16, so for example 327680 is 5 px straight down.
     */
    private final void fireEnemyWeapons(Sprite sprite) {
        switch (sprite.actionId) {
            case 11:
            case 20:
            case 21:
                // Aimed shot: the offset to the player divided by 50 reaches the player's current
                // spot in 50 frames, so a 95 px drop gives 1.9 px per frame. clampMagnitude keeps
                // the vertical speed at least 1 px per frame, and a zero offset comes out as 1 px
                // upward.
                if (sprite.frameTick == 0) {
                    spawnProjectile(this.spriteTemplates[3], sprite.posX, sprite.posY, (this.player.posX - sprite.posX) / 50, this.clampMagnitude((this.player.posY - sprite.posY) / 50, 65536));
                }
                break;
            case 12:
                // A three-shot fan: one from the centre going 5 px down, and one from 7 px on each
                // side going 3 px outward and 4 px down.
                if (sprite.frameTick == 3) {
                    spawnProjectile(this.spriteTemplates[3], sprite.posX, sprite.posY, 0, 327680);
                    spawnProjectile(this.spriteTemplates[3], sprite.posX + 458752, sprite.posY, 196608, 262144);
                    spawnProjectile(this.spriteTemplates[3], sprite.posX - 458752, sprite.posY, -196608, 262144);
                }
                break;
            case 13:
                if (sprite.frameTick == 2) {
                    // Drops a template-4 object 16 px below the sprite's centre, with whatever
                    // velocity the template gives it.
                    spawnAt(this.spriteTemplates[4], sprite.posX, sprite.posY + 1048576);
                }
                break;
            case 14:
                if (sprite.frameTick == 2) {
                    spawnAt(this.spriteTemplates[9], sprite.posX, sprite.posY + 458752);
                }
                break;
            case 15:
                // Dividing by 70 instead of 50 makes this aimed shot slower; it has no clamp, so a
                // shot fired level with the player has no vertical speed.
                if (sprite.frameTick == 5) {
                    spawnProjectile(this.spriteTemplates[5], sprite.posX, sprite.posY, (this.player.posX - sprite.posX) / 70, (this.player.posY - sprite.posY) / 70);
                }
                break;
            case 24:
                // Three parallel shots going 5 px down, from the centre 4 px lower and from 8 px
                // to each side. At tick 15 a second shot follows the player sideways but always
                // climbs 1 px per frame.
                if (sprite.frameTick == 0) {
                    spawnProjectile(this.spriteTemplates[3], sprite.posX, sprite.posY + 262144, 0, 327680);
                    spawnProjectile(this.spriteTemplates[3], sprite.posX - 524288, sprite.posY, 0, 327680);
                    spawnProjectile(this.spriteTemplates[3], sprite.posX + 524288, sprite.posY, 0, 327680);
                }
                if (sprite.frameTick == 15) {
                    spawnProjectile(this.spriteTemplates[5], sprite.posX, sprite.posY, (this.player.posX - sprite.posX) / 50, -65536);
                }
                break;
            case 25:
                if (sprite.frameTick == 3) {
                    spawnProjectile(this.spriteTemplates[6], sprite.posX, sprite.posY, 0, 196608);
                    spawnProjectile(this.spriteTemplates[6], sprite.posX, sprite.posY, 117964, 157286);
                    spawnProjectile(this.spriteTemplates[6], sprite.posX, sprite.posY, -117964, 157286);
                }
                break;
            case 26:
                if (sprite.frameTick == 0) {
                    // Moves 3 px a frame on both axes toward the player's quadrant, so it always
                    // travels at 45 degrees whatever the real angle.
                    spawnProjectile(this.spriteTemplates[61], sprite.posX, sprite.posY, this.player.posX >= sprite.posX ? 196608 : -196608, this.player.posY >= sprite.posY ? 196608 : -196608);
                }
                break;
            case 27:
                if (sprite.frameTick == 0) {
                    spawnAt(this.spriteTemplates[4], sprite.posX - 655360, sprite.posY + 1048576);
                    spawnAt(this.spriteTemplates[4], sprite.posX + 655360, sprite.posY + 1048576);
                }
                if (sprite.frameTick == 15) {
                    spawnAt(this.spriteTemplates[7], sprite.posX, sprite.posY + 655360);
                }
                break;
            case 28:
                if (sprite.frameTick == 0) {
                    spawnAt(this.spriteTemplates[7], sprite.posX, sprite.posY + 458752);
                }
                if (sprite.frameTick == 20) {
                    spawnAt(this.spriteTemplates[8], sprite.posX, sprite.posY + 458752);
                }
                break;
            case 29:
                // Eight-way burst split in two: the four straight directions at tick 0 and the
                // four diagonals at tick 15, all at 3 px per frame.
                if (sprite.frameTick == 0) {
                    spawnProjectile(this.spriteTemplates[3], sprite.posX, sprite.posY, 0, 196608);
                    spawnProjectile(this.spriteTemplates[3], sprite.posX, sprite.posY, -196608, 0);
                    spawnProjectile(this.spriteTemplates[3], sprite.posX, sprite.posY, 196608, 0);
                    spawnProjectile(this.spriteTemplates[3], sprite.posX, sprite.posY, 0, -196608);
                }
                if (sprite.frameTick == 15) {
                    spawnProjectile(this.spriteTemplates[3], sprite.posX, sprite.posY, 196608, 196608);
                    spawnProjectile(this.spriteTemplates[3], sprite.posX, sprite.posY, -196608, 196608);
                    spawnProjectile(this.spriteTemplates[3], sprite.posX, sprite.posY, 196608, -196608);
                    spawnProjectile(this.spriteTemplates[3], sprite.posX, sprite.posY, -196608, -196608);
                }
                break;
            case 30:
                if (sprite.frameTick == 0) {
                    spawnProjectile(this.spriteTemplates[3], sprite.posX, sprite.posY, 0, 196608);
                }
                break;
            case 71:
                // A template-8 object every 20 ticks, 5 px below the centre.
                if (sprite.frameTick % 20 == 0) {
                    spawnAt(this.spriteTemplates[8], sprite.posX, sprite.posY + 327680);
                }
                // Integer arithmetic: with a frameDelay of 5 this fires at tick 12. The four slow
                // shots leave from 20 px on each side of the centre at 1.5 px per frame
                // diagonally.
                if (sprite.frameTick == sprite.frameDelay * 5 / 2) {
                    spawnProjectile(this.spriteTemplates[61], sprite.posX - 1310720, sprite.posY, -98304, 98304);
                    spawnProjectile(this.spriteTemplates[61], sprite.posX - 1310720, sprite.posY, -98304, -98304);
                    spawnProjectile(this.spriteTemplates[61], sprite.posX + 1310720, sprite.posY, 98304, 98304);
                    spawnProjectile(this.spriteTemplates[61], sprite.posX + 1310720, sprite.posY, 98304, -98304);
                }
                break;
            case 72:
                // Aims at the player every 10 ticks except while on animation frame 3, reaching
                // the player's spot in 30 frames with at least 0.5 px per frame vertically.
                if (sprite.frameTick % 10 == 0 && sprite.getFrameIndex() != 3) {
                    spawnProjectile(this.spriteTemplates[3], sprite.posX, sprite.posY, ((this.player.posX - sprite.posX) / 30), this.clampMagnitude((this.player.posY - sprite.posY) / 30, 32768));
                }
                // Phases tied to multiples of frameDelay. With a frameDelay of 20, this window
                // covers ticks 21 to 39 and fires on ticks 21 and 31; the later window fires twin
                // shots every 4 ticks from 20 px on each side.
                if ((sprite.frameTick > sprite.frameDelay * 1
                        && sprite.frameTick < sprite.frameDelay * 2
                        && (sprite.frameTick % 10 == 1))) {
                    spawnAt(this.spriteTemplates[10], sprite.posX, sprite.posY + 458752);
                }
                if ((sprite.frameTick > sprite.frameDelay * 3
                        && sprite.frameTick < sprite.frameDelay * 4
                        && (sprite.frameTick % 4 == 1))) {
                    spawnProjectile(this.spriteTemplates[3], sprite.posX - 1310720, sprite.posY + 458752, 0, 196608);
                    spawnProjectile(this.spriteTemplates[3], sprite.posX + 1310720, sprite.posY + 458752, 0, 196608);
                }
                break;
            case 73:
                if (sprite.frameTick % 40 == 0) {
                    // Takes the sprite's own horizontal velocity, so the upward shot keeps pace
                    // with the boss's sideways drift while climbing 4 px per frame.
                    spawnProjectile(this.spriteTemplates[61], sprite.posX, sprite.posY - 655360, sprite.velX, -262144);
                }
                if (sprite.frameTick % 30 == 5) {
                    spawnProjectile(this.spriteTemplates[6], sprite.posX - 1638400, sprite.posY, 0, 196608);
                    spawnProjectile(this.spriteTemplates[6], sprite.posX + 1638400, sprite.posY, 0, 196608);
                }
                // During the third frameDelay span, pairs of template-4 objects drop from 10 px on
                // each side, 22 px below the centre, on ticks ending in 5.
                if (sprite.frameTick >= sprite.frameDelay * 2
                        && sprite.frameTick < sprite.frameDelay * 3
                        && sprite.frameTick % 10 == 5) {
                    spawnAt(this.spriteTemplates[4], sprite.posX - 655360, sprite.posY + 1441792);
                    spawnAt(this.spriteTemplates[4], sprite.posX + 655360, sprite.posY + 1441792);
                }
                break;
            case 74:
                // On animation frame 0 this sprite does nothing; checkBulletHits also skips
                // actionId 74 on that frame, so this is a quiet phase on both sides.
                if (sprite.getFrameIndex() == 0) {
                    break;
                }
                if (sprite.frameTick % 20 == 0) {
                    spawnProjectile(this.spriteTemplates[3], sprite.posX, sprite.posY, (this.player.posX - sprite.posX) / 20, this.clampMagnitude((this.player.posY - sprite.posY) / 20, 32768));
                }
                if (sprite.frameTick % 20 == 10) {
                    spawnAt(this.spriteTemplates[60], sprite.posX, sprite.posY + 458752);
                }
                if (sprite.frameTick % 40 == 5) {
                    spawnProjectile(this.spriteTemplates[61], sprite.posX - 1310720, sprite.posY - 655360, -196608, -196608);
                    spawnProjectile(this.spriteTemplates[61], sprite.posX + 1310720, sprite.posY - 655360, 196608, -196608);
                    spawnProjectile(this.spriteTemplates[61], sprite.posX, sprite.posY - 1310720, 0, -196608);
                }
                break;
            case 75:
                // Spawns copies of the templates 18, 19 and 22 at its own position on ticks 29, 59
                // and 89, so the escorts appear once each per cycle of those ticks.
                if (sprite.frameTick == 29) {
                    spawnAt(this.spriteTemplates[18], sprite.posX, sprite.posY);
                }
                if (sprite.frameTick == 59) {
                    spawnAt(this.spriteTemplates[19], sprite.posX, sprite.posY);
                }
                if (sprite.frameTick == 89) {
                    spawnAt(this.spriteTemplates[22], sprite.posX, sprite.posY);
                }
                if (sprite.frameTick % 30 == 15) {
                    spawnAt(this.spriteTemplates[10], sprite.posX, sprite.posY + 1638400);
                }
                if (sprite.frameTick == 45) {
                    spawnProjectile(this.spriteTemplates[61], sprite.posX, sprite.posY - 983040, -131072, -196608);
                    spawnProjectile(this.spriteTemplates[61], sprite.posX, sprite.posY - 983040, 131072, -196608);
                    spawnProjectile(this.spriteTemplates[61], sprite.posX, sprite.posY - 983040, -65536, -262144);
                    spawnProjectile(this.spriteTemplates[61], sprite.posX, sprite.posY - 983040, 65536, -262144);
                }
                break;
            case 76:
                // Its aimed objects and three-shot fan fire only while showing frame 0, while the
                // upward spread at tick 115 fires on any frame.
                if (sprite.getFrameIndex() == 0) {
                    if (sprite.frameTick % 20 == 0) {
                        spawnAt(this.spriteTemplates[8], sprite.posX, sprite.posY + 983040);
                    }
                    if (sprite.frameTick % 20 == 10) {
                        spawnProjectile(this.spriteTemplates[3], sprite.posX, sprite.posY, 0, 327680);
                        spawnProjectile(this.spriteTemplates[3], sprite.posX + 1310720, sprite.posY, 196608, 262144);
                        spawnProjectile(this.spriteTemplates[3], sprite.posX - 1310720, sprite.posY, -196608, 262144);
                    }
                }
                if (sprite.frameTick == 115) {
                    spawnProjectile(this.spriteTemplates[61], sprite.posX, sprite.posY - 983040, -131072, -196608);
                    spawnProjectile(this.spriteTemplates[61], sprite.posX, sprite.posY - 983040, 131072, -196608);
                    spawnProjectile(this.spriteTemplates[61], sprite.posX, sprite.posY - 983040, -65536, -262144);
                    spawnProjectile(this.spriteTemplates[61], sprite.posX, sprite.posY - 983040, 65536, -262144);
                }
                break;
            case 77:
                if (sprite.frameTick == 20) {
                    // Sends one template-30 sprite in from each top corner, at x 0 and x 128 px,
                    // moving 1 px per frame toward the other side.
                    spawnProjectile(this.spriteTemplates[30], 0, 0, 65536, 0);
                    spawnProjectile(this.spriteTemplates[30], 8388608, 0, -65536, 0);
                }
                if (sprite.frameTick == 0) {
                    // A nine-shot fan from 25 px below the centre, with horizontal speeds from -4
                    // to +4 px in 1 px steps and 3 px per frame downward.
                    spawnProjectile(this.spriteTemplates[5], sprite.posX, sprite.posY + 1638400, -262144, 196608);
                    spawnProjectile(this.spriteTemplates[5], sprite.posX, sprite.posY + 1638400, -196608, 196608);
                    spawnProjectile(this.spriteTemplates[5], sprite.posX, sprite.posY + 1638400, -131072, 196608);
                    spawnProjectile(this.spriteTemplates[5], sprite.posX, sprite.posY + 1638400, -65536, 196608);
                    spawnProjectile(this.spriteTemplates[5], sprite.posX, sprite.posY + 1638400, 0, 196608);
                    spawnProjectile(this.spriteTemplates[5], sprite.posX, sprite.posY + 1638400, 65536, 196608);
                    spawnProjectile(this.spriteTemplates[5], sprite.posX, sprite.posY + 1638400, 131072, 196608);
                    spawnProjectile(this.spriteTemplates[5], sprite.posX, sprite.posY + 1638400, 196608, 196608);
                    spawnProjectile(this.spriteTemplates[5], sprite.posX, sprite.posY + 1638400, 262144, 196608);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Emits the player's shots for this frame from weaponType (57 to 59, the same ids as the
     * weapon pickups) and weaponLevel (1 to 4). The player's frameTick sets the cadence, and shots
     * start 7 px above the ship.
     */
    private final void updatePlayerFire() {
        if (this.player.state != 1) {
            return;
        }
        if (!this.autoFire && !this.isKeyHeld(12)) {
            return;
        }
        switch (this.weaponType) {
            case 57:
                switch (this.weaponLevel) {
                    case 1:
                        // Level 1 fires one shot on every fourth tick.
                        if (this.player.frameTick % 4 == 0) {
                            this.spawnAt(this.spriteTemplates[41], this.player.posX, this.player.posY - 458752);
                        }
                        break;
                    case 2:
                        // Remainder 2 rather than 0, so a level-2 pair starts two ticks out of
                        // step with level 1.
                        if (this.player.frameTick % 4 == 2) {
                            this.spawnAt(this.spriteTemplates[41], this.player.posX - 327680, this.player.posY - 458752);
                            this.spawnAt(this.spriteTemplates[41], this.player.posX + 327680, this.player.posY - 458752);
                        }
                        break;
                    case 3:
                        // Level 3 fires the centre shot on one tick and the flank pair 8 px out on
                        // the next, so three shots leave every four ticks without overlapping.
                        if (this.player.frameTick % 4 == 0) {
                            this.spawnAt(this.spriteTemplates[41], this.player.posX, this.player.posY - 458752);
                        }
                        if (this.player.frameTick % 4 == 1) {
                            this.spawnAt(this.spriteTemplates[41], this.player.posX - 524288, this.player.posY - 458752);
                            this.spawnAt(this.spriteTemplates[41], this.player.posX + 524288, this.player.posY - 458752);
                        }
                        break;
                    case 4:
                        // Level 4 fires centre and both flanks together every third tick, giving a
                        // higher rate than level 3.
                        if (this.player.frameTick % 3 == 0) {
                            this.spawnAt(this.spriteTemplates[41], this.player.posX, this.player.posY - 458752);
                            this.spawnAt(this.spriteTemplates[41], this.player.posX - 524288, this.player.posY - 458752);
                            this.spawnAt(this.spriteTemplates[41], this.player.posX + 524288, this.player.posY - 458752);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 58:
                // Spread gun, every third tick, at 7 px per frame. A volley has 1, 3, 5 or 6 shots
                // for levels 1 to 4: level 4 splits the forward shot into two 4 px apart, level 2
                // adds left and right shots, and level 3 adds diagonals 3 px out.
                if (this.player.frameTick % 3 == 0) {
                    if (this.weaponLevel < 4) {
                        this.spawnProjectile(this.spriteTemplates[42], this.player.posX, this.player.posY, 0, -458752);
                    } else {
                        this.spawnProjectile(this.spriteTemplates[42], this.player.posX - 262144, this.player.posY, 0, -458752);
                        this.spawnProjectile(this.spriteTemplates[42], this.player.posX + 262144, this.player.posY, 0, -458752);
                    }
                    if (this.weaponLevel > 1) {
                        this.spawnProjectile(this.spriteTemplates[42], this.player.posX, this.player.posY, -458752, 0);
                        this.spawnProjectile(this.spriteTemplates[42], this.player.posX, this.player.posY, 458752, 0);
                    }
                    if (this.weaponLevel > 2) {
                        this.spawnProjectile(this.spriteTemplates[42], this.player.posX, this.player.posY, -196608, -458752);
                        this.spawnProjectile(this.spriteTemplates[42], this.player.posX, this.player.posY, 196608, -458752);
                    }
                }
                break;
            case 59:
                // Beam: there is no cadence test, so each frame adds a segment that starts 18 px
                // above the ship and climbs 31 px per frame. Level 2 and up use the wider segment
                // 44, and levels 3 and 4 also fire backward from 17 px below.
                switch (this.weaponLevel) {
                    case 1:
                        this.spawnProjectile(this.spriteTemplates[43], this.player.posX, this.player.posY - 1179648, 0, -2031616);
                        break;
                    case 2:
                        this.spawnProjectile(this.spriteTemplates[44], this.player.posX, this.player.posY - 1179648, 0, -2031616);
                        break;
                    case 3:
                        this.spawnProjectile(this.spriteTemplates[44], this.player.posX, this.player.posY - 1179648, 0, -2031616);
                        this.spawnProjectile(this.spriteTemplates[43], this.player.posX, this.player.posY + 1114112, 0, 2031616);
                        break;
                    case 4:
                        this.spawnProjectile(this.spriteTemplates[44], this.player.posX, this.player.posY - 1179648, 0, -2031616);
                        this.spawnProjectile(this.spriteTemplates[44], this.player.posX, this.player.posY + 1114112, 0, 2031616);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Walks the time-sorted spawn table from entityIndex, spawning each record whose time byte
     * times timeScale equals the current frameCounter and stopping at the first that does not;
     * time byte 12 fires on frame 120. Positive types spawn one sprite of that template, and
     * negative types spawn a formation of template -type or a fixed group.
     */
    private final void updateEnemySpawns() {
        // An empty table, or one already used up, spawns nothing.
        if (this.entityIndex >= this.entityCount) {
            return;
        }
        do {
            // The & 255 reads the time as 0 to 255, so with timeScale 10 the last possible spawn
            // is at frame 2550; the exact match means each record can only fire on its own frame.
            if ((this.entityTimes[this.entityIndex] & 255) * this.timeScale != frameCounter) {
                return;
            }
            if (this.entityTypes[this.entityIndex] > 0) {
                Sprite spawned = this.spawnFromPool(this.spriteTemplates[this.entityTypes[this.entityIndex]]);
                // X and Y are percentages of the 128 px screen, so x 50 gives 4194304, the centre.
                // The sprite is then lifted by its half-height, so a y of 0 starts it just above
                // the top edge.
                spawned.setPosition(8388608 * this.entityX[this.entityIndex] / 100, 8388608 * this.entityY[this.entityIndex] / 100);
                spawned.setVelocity(0, 0);
                spawned.posY -= spawned.halfHeight * 65536;
                // The record's flag byte goes into cooldown, which checkBulletHits reads as the
                // pickup to drop (54 to 57) when this sprite is destroyed; 0 drops nothing.
                spawned.cooldown = this.entityFlags[this.entityIndex];
            } else {
                switch (this.entityTypes[this.entityIndex]) {
                    case -30:
                    case -13:
                        // A V of three: offsets of -30, 0 and +30 px across, with the outer two 10
                        // px higher. Only the middle one carries the drop flag.
                        for (int offset = -1; offset <= 1; offset++) {
                            Sprite spawned = this.spawnFromPool(this.spriteTemplates[-this.entityTypes[this.entityIndex]]);
                            spawned.setPosition(8388608 * this.entityX[this.entityIndex] / 100 + 30 * offset * 65536,
                                    8388608 * this.entityY[this.entityIndex] / 100 - 10 * Math.abs(offset) * 65536);
                            spawned.posY -= spawned.halfHeight * 65536;
                            if (offset == 0) {
                                spawned.cooldown = this.entityFlags[this.entityIndex];
                            }
                        }
                        break;
                    case -28:
                    case -14:
                    case -12: {
                        // 左右对称各出一个
                        Sprite left = this.spawnFromPool(this.spriteTemplates[-this.entityTypes[this.entityIndex]]);
                        left.setPosition(8388608 * this.entityX[this.entityIndex] / 100, 8388608 * this.entityY[this.entityIndex] / 100);
                        left.posY -= left.halfHeight * 65536;
                        Sprite right = this.spawnFromPool(this.spriteTemplates[-this.entityTypes[this.entityIndex]]);
                        right.setPosition(8388608 * (100 - this.entityX[this.entityIndex]) / 100, 8388608 * this.entityY[this.entityIndex] / 100);
                        right.posY -= right.halfHeight * 65536;
                        break;
                    }
                    case -21:
                    case -20:
                    case -11:
                        // A column of four spaced 30 px apart going upward. Only the top one
                        // carries the drop flag.
                        for (int n = 0; n < 4; n++) {
                            Sprite spawned = this.spawnFromPool(this.spriteTemplates[-this.entityTypes[this.entityIndex]]);
                            spawned.setPosition(8388608 * this.entityX[this.entityIndex] / 100, 8388608 * this.entityY[this.entityIndex] / 100 - 30 * n * 65536);
                            spawned.posY -= spawned.halfHeight * 65536;
                            // Starting ticks of 25, 20, 15 and 10 put the four out of step, so
                            // they fire their patterns 5 ticks apart.
                            spawned.frameTick = 25 - n * 5;
                            if (n == 3) {
                                spawned.cooldown = this.entityFlags[this.entityIndex];
                            }
                        }
                        break;
                    case -19:
                        // Fixed formations of twelve: x values spread across the full width in
                        // 16.16, and y values at or above the top edge, so the group enters in a
                        // staggered spread.
                        this.spawnAt(this.spriteTemplates[19], 167772, -983040);
                        this.spawnAt(this.spriteTemplates[18], 671088, -2686976);
                        this.spawnAt(this.spriteTemplates[18], 1426063, -65536);
                        this.spawnAt(this.spriteTemplates[22], 2181038, -2293760);
                        this.spawnAt(this.spriteTemplates[22], 2684354, -851968);
                        this.spawnAt(this.spriteTemplates[19], 3774873, 0);
                        this.spawnAt(this.spriteTemplates[22], 5117050, -2031616);
                        this.spawnAt(this.spriteTemplates[18], 6375342, -131072);
                        this.spawnAt(this.spriteTemplates[19], 6794772, -2097152);
                        this.spawnAt(this.spriteTemplates[18], 7214202, -3538944);
                        this.spawnAt(this.spriteTemplates[22], 7885291, 0);
                        this.spawnAt(this.spriteTemplates[22], 8304721, -1310720);
                        break;
                    case -18:
                        this.spawnAt(this.spriteTemplates[18], 83886, -327680);
                        this.spawnAt(this.spriteTemplates[19], 503316, -1310720);
                        this.spawnAt(this.spriteTemplates[22], 1845493, -2752512);
                        this.spawnAt(this.spriteTemplates[19], 2013265, -65536);
                        this.spawnAt(this.spriteTemplates[19], 2684354, -2490368);
                        this.spawnAt(this.spriteTemplates[22], 3439329, -196608);
                        this.spawnAt(this.spriteTemplates[19], 5284823, -1572864);
                        this.spawnAt(this.spriteTemplates[22], 5872025, -131072);
                        this.spawnAt(this.spriteTemplates[19], 6878658, -1179648);
                        this.spawnAt(this.spriteTemplates[18], 7465861, -3538944);
                        this.spawnAt(this.spriteTemplates[19], 7969177, 0);
                        this.spawnAt(this.spriteTemplates[22], 8220835, -3145728);
                        break;
                    case -17:
                        this.spawnAt(this.spriteTemplates[17], 167772, -983040);
                        this.spawnAt(this.spriteTemplates[17], 671088, -2686976);
                        this.spawnAt(this.spriteTemplates[16], 1426063, -589824);
                        this.spawnAt(this.spriteTemplates[16], 2181038, -1638400);
                        this.spawnAt(this.spriteTemplates[17], 2684354, -1179648);
                        this.spawnAt(this.spriteTemplates[17], 3774873, 0);
                        this.spawnAt(this.spriteTemplates[17], 5117050, -2228224);
                        this.spawnAt(this.spriteTemplates[16], 6375342, -131072);
                        this.spawnAt(this.spriteTemplates[17], 6794772, -2686976);
                        this.spawnAt(this.spriteTemplates[17], 7214202, -3538944);
                        this.spawnAt(this.spriteTemplates[16], 7885291, 0);
                        this.spawnAt(this.spriteTemplates[17], 8304721, -1835008);
                        break;
                    case -16:
                        this.spawnAt(this.spriteTemplates[16], 0, -3604480);
                        this.spawnAt(this.spriteTemplates[17], 335544, 0);
                        this.spawnAt(this.spriteTemplates[16], 1677721, -3211264);
                        this.spawnAt(this.spriteTemplates[17], 2097152, -327680);
                        this.spawnAt(this.spriteTemplates[16], 2516582, -1179648);
                        this.spawnAt(this.spriteTemplates[16], 3607101, -196608);
                        this.spawnAt(this.spriteTemplates[16], 5536481, -2228224);
                        this.spawnAt(this.spriteTemplates[17], 5872025, -131072);
                        this.spawnAt(this.spriteTemplates[16], 6878658, -524288);
                        this.spawnAt(this.spriteTemplates[16], 7298088, -3538944);
                        this.spawnAt(this.spriteTemplates[16], 7969177, 0);
                        this.spawnAt(this.spriteTemplates[17], 8220835, -1835008);
                        break;
                    case -15: {
                        // A diamond of four template-15 sprites: the centre, one 20 px above it,
                        // and one 14 px to each side 10 px below. Only the first carries the drop
                        // flag.
                        Sprite first = this.spawnFromPool(this.spriteTemplates[15]);
                        first.setPosition(8388608 * this.entityX[this.entityIndex] / 100, 8388608 * this.entityY[this.entityIndex] / 100);
                        first.posY -= first.halfHeight * 65536;
                        first.cooldown = this.entityFlags[this.entityIndex];
                        Sprite second = this.spawnFromPool(this.spriteTemplates[15]);
                        second.setPosition(8388608 * this.entityX[this.entityIndex] / 100, (8388608 * this.entityY[this.entityIndex] / 100) - 1310720);
                        second.posY -= second.halfHeight * 65536;
                        Sprite third = this.spawnFromPool(this.spriteTemplates[15]);
                        third.setPosition((8388608 * this.entityX[this.entityIndex] / 100) + 917504, (8388608 * this.entityY[this.entityIndex] / 100) + 655360);
                        third.posY -= third.halfHeight * 65536;
                        Sprite fourth = this.spawnFromPool(this.spriteTemplates[15]);
                        fourth.setPosition((8388608 * this.entityX[this.entityIndex] / 100) - 917504, (8388608 * this.entityY[this.entityIndex] / 100) + 655360);
                        fourth.posY -= fourth.halfHeight * 65536;
                        break;
                    }
                    default:
                        break;
                }
            }
        } while (++this.entityIndex < this.entityCount);
    }

    /**
     * Tests the live ship against every pool sprite in states 4, 5 and 6 that it overlaps. It
     * damages the player, uses up some shots, and lets the ship ram enemies; when the ship's hit
     * points run out it drops pickups and turns into an explosion.
     */
    private final void checkPlayerCollisions() {
        if (this.player.state != 1) {
            return;
        }
        for (int i = 0; i < this.sprites.length; i++) {
            if ((this.sprites[i].state == 6 || this.sprites[i].state == 4 || this.sprites[i].state == 5) && this.player.collidesWith(this.sprites[i])) {
                // Damage applies only while the player's actionId is 0. updateWorld sets it to -1
                // on respawn, so a new ship takes no contact damage while it stays -1.
                if (this.player.actionId == 0) {
                    this.player.hitPoints -= this.sprites[i].damage;
                    playSound(2, false);
                }
                // A touched shot whose actionId is 3, 5, 6 or 7 goes back to the pool; any other
                // touching shot stays and can hit again on later frames.
                if (this.sprites[i].state != 4) {
                    if (this.sprites[i].actionId == 3 || this.sprites[i].actionId == 5 || this.sprites[i].actionId == 6 || this.sprites[i].actionId == 7) {
                        this.sprites[i].reset();
                    }
                } else if (this.sprites[i].actionId <= 70 || frameCounter % 5 == 0) {
                    this.sprites[i].hitPoints -= this.player.damage;
                    if (this.sprites[i].hitPoints <= 0) {
                        this.sprites[i].copyFrom(this.explosionTemplate);
                        this.score += this.sprites[i].scoreValue;
                    } else {
                        this.sprites[i].drawPending = true;
                    }
                }
                // The count is held at 0 so drawHud's energy-bar test stays simple. Pickups for
                // the current weapon and for speed are dropped before updateWorld resets the level
                // to 1 and the speed to 3, so the player can win back part of the loss.
                if (this.player.hitPoints <= 0) {
                    this.player.hitPoints = 0;
                    if (this.weaponLevel > 1) {
                        this.spawnAt(this.spriteTemplates[this.weaponType], this.player.posX, this.player.posY - 655360);
                    }
                    if (this.speed > 3) {
                        this.spawnAt(this.spriteTemplates[56], this.player.posX, this.player.posY + 655360);
                    }
                    if (this.vibrationEnabled) {
                        this.vibrate(100);
                    }
                    this.player.copyFrom(this.explosionTemplate);
                    // The ship is now an explosion, which nothing else hits this frame.
                    return;
                } else {
                    this.player.drawPending = true;
                }
            }
        }
    }

    /**
     * Collects each pickup (state 7) that the live ship overlaps: its scoreValue is always added,
     * the effect depends on its actionId, and the pickup goes back to the pool.
     */
    private final void checkPickups() {
        if (this.player.state != 1) {
            return;
        }
        for (int i = 0; i < this.sprites.length; i++) {
            if (this.sprites[i].state == 7 && this.player.collidesWith(this.sprites[i])) {
                this.score += this.sprites[i].scoreValue;
                switch (this.sprites[i].actionId) {
                    // Health is capped at 10, the height of the HUD energy bar; from 7 hit points
                    // a pickup gives 10, not 12.
                    case 54 -> {
                        this.player.hitPoints += 5;
                        if (this.player.hitPoints > 10) {
                            this.player.hitPoints = 10;
                        }
                        this.playSound(1, false);
                    }
                    case 56 -> {
                        // Speed multiplies the 1 px movement step in updateState, so it goes from
                        // 3 up to at most 6 px per frame.
                        if (this.speed < 6) {
                            this.speed++;
                        }
                        this.playSound(0, false);
                    }
                    case 57, 58, 59 -> {
                        // Picking up the weapon already held raises its level to at most 4; a
                        // different weapon replaces it at level 1, so switching costs the
                        // upgrades.
                        if (this.weaponType == this.sprites[i].actionId) {
                            this.weaponLevel++;
                            if (this.weaponLevel > 4) {
                                this.weaponLevel = 4;
                            }
                        } else {
                            this.weaponType = this.sprites[i].actionId;
                            this.weaponLevel = 1;
                        }
                        this.playSound(3, false);
                    }
                    // Pickup 55, and any other id, only adds its score.
                    default -> {
                    }
                }
                this.sprites[i].reset();
            }
        }
    }

    /**
     * After bossTime * timeScale frames, and only once no state-4 sprite remains, it switches to
     * state 5 and clears enemy shots.
     */
    private final void checkLevelEnd() {
        if (state != 1 || frameCounter < this.bossTime * this.timeScale) {
            return;
        }
        boolean noEnemyLeft = true;
        // Looks for any sprite still in state 4; one is enough to keep the level going.
        int i2 = 0;
        while (true) {
            if (i2 >= this.sprites.length) {
                break;
            } else if (this.sprites[i2].state == 4) {
                noEnemyLeft = false;
                break;
            } else {
                i2++;
            }
        }
        if (noEnemyLeft) {
            state = 5;
            playSound(6, false);
            // Enemy shots whose state is 5 vanish, while those in state 6 become explosions, each
            // with its own random negative cooldown.
            for (int i3 = 0; i3 < this.sprites.length; i3++) {
                if (this.sprites[i3].state == 5) {
                    this.sprites[i3].reset();
                }
                if (this.sprites[i3].state == 6) {
                    this.sprites[i3].copyFrom(this.explosionTemplate);
                    this.sprites[i3].cooldown = (byte) (-randomInt(10));
                }
            }
        }
    }

    /**
     * key is a mapKeyCode result, so for example key 4 tests bit 16 of keyMask.
     */
    private final boolean isKeyHeld(int key) {
        return (keyMask & (1 << key)) != 0;
    }

    /**
     * Player shots (states 2 and 3) that still have hit points against enemies (state 4) and
     * shootable projectiles (state 6). Objects with actionId 60 and boss 74 at frame 0 are never
     * hit. Beam segments (43, 44) hit ordinary enemies only on odd frames, but hit bosses and
     * projectiles every frame.
     */
    private final void checkBulletHits() {
        // Each live shot may hit at most one target per frame, because the inner loop breaks after
        // the first hit.
        for (int bulletIdx = 0; bulletIdx < this.sprites.length; bulletIdx++) {
            if ((this.sprites[bulletIdx].state == 2 || this.sprites[bulletIdx].state == 3) && this.sprites[bulletIdx].hitPoints > 0) {
                int enemyIdx = 0;
                while (enemyIdx < this.sprites.length) {
                    if (this.sprites[enemyIdx].state != 6 && this.sprites[enemyIdx].state != 4
                            || this.sprites[enemyIdx].actionId == 74 && this.sprites[enemyIdx].getFrameIndex() <= 0
                            || this.sprites[enemyIdx].actionId == 60
                            || (this.sprites[bulletIdx].actionId == 43 || this.sprites[bulletIdx].actionId == 44) && frameCounter % 2 == 0
                            && this.sprites[enemyIdx].state != 6 && this.sprites[enemyIdx].actionId < 71
                            || !this.sprites[bulletIdx].collidesWith(this.sprites[enemyIdx])) {
                        enemyIdx++;
                        continue;
                    }
                    // Hit points above 1000 make a target immune to bullet damage.
                    if (this.sprites[enemyIdx].hitPoints <= 1000) {
                        this.sprites[enemyIdx].hitPoints -= this.sprites[bulletIdx].damage;
                    }
                    if (this.sprites[enemyIdx].hitPoints <= 0) {
                        this.playSound(5, false);
                        this.score += this.sprites[enemyIdx].scoreValue;
                        // Pickup drop: the flag byte loaded into cooldown by updateEnemySpawns
                        // selects the template, and 57 picks one of the three weapon pickups at
                        // random.
                        if (this.sprites[enemyIdx].cooldown != 0) {
                            Sprite spawned = this.findFreeSprite();
                            switch (this.sprites[enemyIdx].cooldown) {
                                case 54:
                                    spawned.copyFrom(this.spriteTemplates[54]);
                                    break;
                                case 55:
                                    spawned.copyFrom(this.spriteTemplates[55]);
                                    break;
                                case 56:
                                    spawned.copyFrom(this.spriteTemplates[56]);
                                    break;
                                case 57:
                                    spawned.copyFrom(this.spriteTemplates[randomInt(3) + 57]);
                                    break;
                                default:
                                    break;
                            }
                            spawned.setPosition(this.sprites[enemyIdx].posX, this.sprites[enemyIdx].posY);
                        }
                        // For sprites with an actionId above 70, ten extra explosions are
                        // scattered over the sprite's box, with starting ticks 0 down to -9 so
                        // they go off in sequence.
                        if (this.sprites[enemyIdx].actionId > 70) {
                            for (byte i3 = 0; i3 < 10; i3++) {
                                Sprite explosion = this.spawnFromPool(this.explosionTemplate);
                                explosion.setPosition(this.sprites[enemyIdx].posX + randomInt(this.sprites[enemyIdx].halfWidth * 2) * 65536 - this.sprites[enemyIdx].halfWidth * 65536,
                                        this.sprites[enemyIdx].posY + randomInt(this.sprites[enemyIdx].halfHeight * 2) * 65536 - this.sprites[enemyIdx].halfHeight * 65536);
                                explosion.frameTick = -i3;
                            }
                        }
                        if (this.sprites[enemyIdx].state == 6) {
                            this.sprites[enemyIdx].setVelocity(0, 0);
                        }
                        this.sprites[enemyIdx].copyFrom(this.explosionTemplate);
                    } else {
                        this.sprites[enemyIdx].drawPending = true;
                    }
                    // The shot is spent either way. Shots 41 and 42 leave the pool at once; beam
                    // segments stay with 0 hit points and hit nothing further.
                    this.sprites[bulletIdx].hitPoints = 0;
                    if (this.sprites[bulletIdx].actionId != 41 && this.sprites[bulletIdx].actionId != 42) {
                        break;
                    }
                    this.sprites[bulletIdx].reset();
                    break;
                }
            }
        }
    }

    /**
     * Draws the frozen world and then a centred box of pauseMenuItems with the selection
     * highlighted. While transitionFrame is 10 or less, a clip opens the box from the middle,
     * (menuHeight + 4) * transitionFrame / 10 px tall, so three 18 px rows give 29 px at frame 5.
     */
    private final void drawPauseMenu(Graphics graphics) throws Exception {
        this.drawWorld(graphics);
        // Refreshes the sound item's label on each draw, so toggling it in updateState shows on
        // the next frame.
        pauseMenuItems[1] = soundEnabled ? pauseMenuLabels[1] : pauseMenuLabels[pauseMenuLabels.length - 2];
        graphics.setFont(font);
        int menuWidth = 0;
        for (int i = 0; i < pauseMenuLabels.length; i++) {
            if (menuWidth < font.stringWidth(pauseMenuLabels[i])) {
                menuWidth = font.stringWidth(pauseMenuLabels[i]);
            }
        }
        int boxWidth = menuWidth + 4;
        // Each row is lineHeight + 6, so 18 px with the default line height.
        int menuHeight = pauseMenuItems.length * (lineHeight + 6);
        if (transitionFrame <= 10) {
            graphics.setClip((64 - (boxWidth / 2)) - 3, (64 - (((menuHeight + 4) * transitionFrame) / 10) / 2), boxWidth + 6, ((menuHeight + 4) * transitionFrame) / 10);
        }
        graphics.setColor(0);
        graphics.fillRect((64 - (boxWidth / 2)) - 2, (64 - (menuHeight / 2)) - 2, boxWidth + 4, menuHeight + 4);
        graphics.setColor(16777215);
        graphics.drawRect((64 - (boxWidth / 2)) - 2, (64 - (menuHeight / 2)) - 2, boxWidth + 4, menuHeight + 3);
        int i2 = 0;
        while (i2 < pauseMenuItems.length) {
            graphics.drawString(pauseMenuItems[i2], 64, ((64 - (menuHeight / 2)) + (i2 * (lineHeight + 6))) + 2, Graphics.TOP | Graphics.HCENTER);
            i2++;
        }
        // Pulsing highlight: (transitionFrame / 2) % 10 is folded into 0 to 5, then 8 is added and
        // the result times 17 is the blue part over a green of 0x33. Frame 6 gives 11 * 17 = 187,
        // which is colour 0x33BB.
        graphics.setColor(((((transitionFrame / 2) % 10) > 5 ? 10 - ((transitionFrame / 2) % 10) : (transitionFrame / 2) % 10) + 8) * 17 + 13056);
        graphics.fillRect(64 - (boxWidth / 2), (64 - (menuHeight / 2)) + (menuSelection * (lineHeight + 6)), boxWidth + 1, lineHeight + 6);
        graphics.setColor(0);
        // The selected label is drawn twice, black and then white one pixel up and left, which
        // gives a drop shadow on the highlight.
        graphics.drawString(pauseMenuItems[menuSelection], 64, ((64 - (menuHeight / 2)) + (menuSelection * (lineHeight + 6))) + 3, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(16777215);
        graphics.drawString(pauseMenuItems[menuSelection], 64 - 1, ((64 - (menuHeight / 2)) + (menuSelection * (lineHeight + 6))) + 2, Graphics.TOP | Graphics.HCENTER);
        // Puts back the full-screen clip so the next frame's drawing is not cut off.
        if (transitionFrame <= 10) {
            graphics.setClip(0, 0, 128, 128);
        }
    }

    /**
     * Draws one page of help text with footer labels. It shows helpTexts[helpPage] when the help
     * item opened the screen and the contact page otherwise.
     */
    private final void drawHelpScreen(Graphics graphics) throws Exception {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
        graphics.setFont(font);
        graphics.setColor(255, 128, 128);
        String[] text = menuSelection != 3 ? helpTexts[2] : helpTexts[helpPage];
        if (menuSelection == 3) {
            // The left footer reads next page on pages 0 and 1 and first page on page 2, matching
            // the wrap that confirm does in updateState.
            graphics.drawString(messages[8 + (helpPage < 2 ? 0 : 1)], 2, 126, Graphics.BOTTOM | Graphics.LEFT);
        }
        graphics.drawString(messages[10], 128 - 2, 126, Graphics.BOTTOM | Graphics.RIGHT);
        for (int i = 0; i < text.length; i++) {
            if (text[i].endsWith("\uff1a")) {
                graphics.setColor(255, 255, 0);
            } else {
                graphics.setColor(16777215);
            }
            graphics.drawString(text[i], 5, (i * (lineHeight + 2)) + 3, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws in layers, from back to front: background, all shots, large enemies (actionId 70 and
     * up), ordinary enemies over them, explosions, pickups, the player, then the HUD.
     */
    private final void drawWorld(Graphics graphics) throws Exception {
        this.drawBackground(graphics);
        for (int i = 0; i < this.sprites.length; i++) {
            if (this.sprites[i].state == 2 || this.sprites[i].state == 3 || this.sprites[i].state == 5 || this.sprites[i].state == 6) {
                this.sprites[i].render(graphics);
            }
        }
        for (int i2 = 0; i2 < this.sprites.length; i2++) {
            if (this.sprites[i2].state == 4 && this.sprites[i2].actionId >= 70) {
                this.sprites[i2].render(graphics);
            }
        }
        for (int i3 = 0; i3 < this.sprites.length; i3++) {
            if (this.sprites[i3].state == 4 && this.sprites[i3].actionId < 70) {
                this.sprites[i3].render(graphics);
            }
        }
        for (int i4 = 0; i4 < this.sprites.length; i4++) {
            if (this.sprites[i4].state == 10) {
                this.sprites[i4].render(graphics);
            }
        }
        for (int i5 = 0; i5 < this.sprites.length; i5++) {
            if (this.sprites[i5].state == 7) {
                this.sprites[i5].render(graphics);
            }
        }
        this.player.render(graphics);
        this.drawHud(graphics);
    }

    /**
     * Draws the HUD and the timed banners over the world. Each banner is a black copy one pixel
     * down and right under a white copy, and clip bands centred on y 64 open or close it.
     */
    private final void drawHud(Graphics graphics) throws Exception {
        // Level banner for the first 50 frames; from frame 30 the band shrinks, so at frame 40 it
        // is 20 px tall starting at y 54.
        if (frameCounter <= 50) {
            if (frameCounter >= 30) {
                graphics.setClip(0, 64 - (50 - frameCounter), 128, (50 - frameCounter) * 2);
            }
            graphics.setFont(mediumFont);
            graphics.setColor(0);
            graphics.drawString(replaceAll(messages[0], "%1", String.valueOf(this.levelNumber)), 65, 62, Graphics.BOTTOM | Graphics.HCENTER);
            graphics.drawString(planetNames[this.planetIndex], 65, 66, Graphics.TOP | Graphics.HCENTER);
            graphics.setColor(16777215);
            graphics.drawString(replaceAll(messages[0], "%1", String.valueOf(this.levelNumber)), 64, 61, Graphics.BOTTOM | Graphics.HCENTER);
            graphics.drawString(planetNames[this.planetIndex], 64, 65, Graphics.TOP | Graphics.HCENTER);
            if (frameCounter >= 30) {
                graphics.setClip(0, 0, 128, 128);
            }
        }
        // Level-clear banner: it opens over timer 1 to 20 with a band of 2 * timer px, stays full
        // until 59, and closes from 60 to 80.
        if (levelClearTimer > 0 && levelClearTimer <= 80) {
            if (levelClearTimer >= 60) {
                graphics.setClip(0, 64 - (80 - levelClearTimer), 128, (80 - levelClearTimer) * 2);
            }
            if (levelClearTimer <= 20) {
                graphics.setClip(0, 64 - levelClearTimer, 128, levelClearTimer * 2);
            }
            graphics.setFont(mediumFont);
            graphics.setColor(0);
            graphics.drawString(replaceAll(messages[1], "%1", String.valueOf(this.levelNumber)), 65, 62, Graphics.BOTTOM | Graphics.HCENTER);
            graphics.drawString(planetNames[this.planetIndex] + messages[2], 65, 66, Graphics.TOP | Graphics.HCENTER);
            graphics.setColor(16777215);
            graphics.drawString(replaceAll(messages[1], "%1", String.valueOf(this.levelNumber)), 64, 61, Graphics.BOTTOM | Graphics.HCENTER);
            graphics.drawString(planetNames[this.planetIndex] + messages[2], 64, 65, Graphics.TOP | Graphics.HCENTER);
            if (levelClearTimer >= 60 || levelClearTimer <= 20) {
                graphics.setClip(0, 0, 128, 128);
            }
        }
        if (this.player.hitPoints > 0 && frameCounter > 80) {
            // The bar drains from the top: with 4 hit points the clip starts at y 96 and is 25 px
            // tall.
            graphics.setClip(115, 60 + ((10 - this.player.hitPoints) * 6), 10, this.player.hitPoints * 6 + 1);
            graphics.drawImage(this.energyIcon, 115, 60, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, 128, 128);
        }
        if (frameCounter > 80) {
            // Shows lives minus one icons, at most four, from the right: with 3 lives they sit at
            // x 113 and 98.
            for (byte i = 1; i < (this.lives > 5 ? 5 : this.lives); i++) {
                graphics.drawImage(this.lifeIcon, 128 - (15 * i), 3, Graphics.TOP | Graphics.LEFT);
            }
        }
        // The pause icon shows only during play with no pause box open or closing.
        if (state == 1 && transitionFrame <= 0) {
            graphics.drawImage(this.pauseIcon, 4, 120, Graphics.TOP | Graphics.LEFT);
        }
        // Shows the score, padded to 7 digits after multiplying by 10 (score 123 gives 0001230).
        // The high score takes its place only at a level's start while the score is still 0.
        if (this.score != 0 || frameCounter > 80) {
            String scoreStr = String.valueOf(this.score * 10);
            while (scoreStr.length() < 7) {
                scoreStr = "0" + scoreStr;
            }
            graphics.setFont(font);
            graphics.setColor(0);
            graphics.drawString(scoreStr, 2 + 1, 2 + 1, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(16777215);
            graphics.drawString(scoreStr, 2, 2, Graphics.TOP | Graphics.LEFT);
        } else {
            String highScoreStr = String.valueOf(this.highScore * 10);
            while (highScoreStr.length() < 7) {
                highScoreStr = "0" + highScoreStr;
            }
            graphics.setFont(font);
            graphics.setColor(0);
            graphics.drawString(messages[7] + highScoreStr, 2 + 1, 2 + 1, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(16777215);
            graphics.drawString(messages[7] + highScoreStr, 2, 2, Graphics.TOP | Graphics.LEFT);
        }
        if (gameOverTimer > 0) {
            // The game-over text grows out of the centre over its first 20 frames and then stays.
            if (gameOverTimer <= 20) {
                graphics.setClip(0, 64 - gameOverTimer, 128, gameOverTimer * 2);
            }
            graphics.setFont(mediumFont);
            graphics.setColor(0);
            graphics.drawString(messages[3], 64 + 1, 64 - 6, Graphics.TOP | Graphics.HCENTER);
            graphics.setColor(16777215);
            graphics.drawString(messages[3], 64, 64 - 7, Graphics.TOP | Graphics.HCENTER);
            if (gameOverTimer <= 20) {
                graphics.setClip(0, 0, 128, 128);
            }
        }
    }

    private Image menuCharacter;   // 角色图像
    private Image menuBackground;  // 背景图像
    private Image menuBottom;      // 底部图像

    /**
     * Draws the title screen. It loads the three menu images on first use (a new game drops them
     * again) and animates an intro as transitionFrame climbs from -42 to 0. Menu text and arrows
     * appear only from 0 on.
     */
    private final void drawMainMenu(Graphics graphics) throws Exception {
        if (this.menuCharacter == null) {
            this.menuCharacter = Image.createImage("/c1.png");
            this.menuBackground = Image.createImage("/c2.png");
            this.menuBottom = Image.createImage("/c3.png");
        }
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 128, 128);

        // Refreshes the sound and vibration labels from their flags on each frame.
        mainMenuItems[1] = soundEnabled ? mainMenuLabels[1] : mainMenuLabels[mainMenuLabels.length - 2];
        mainMenuItems[2] = vibrationEnabled ? mainMenuLabels[2] : mainMenuLabels[mainMenuLabels.length - 1];

        int menuY = 128 - lineHeight - 4 - 12;
        // The arrows bob 3 px outward and back every 5 frames.
        int arrowOffset = 35 + ((transitionFrame / 5) % 2) * 3;

        // 绘制背景
        if (transitionFrame < -25) {
            // The background slides down into place: y = (transitionFrame + 25) * 3, so it starts
            // at -51 at frame -42 and is at rest from -25.
            graphics.drawImage(menuBackground, 0, (transitionFrame + 25) * 3, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        // 绘制角色
        if (transitionFrame < -10) {
            // The character flies in from the upper right, moving 6 px left and 3 px down per
            // frame; it is at x 232, y -44 at frame -42 and sits at 37, 52 from frame -10.
            graphics.drawImage(menuCharacter, 40 + -(transitionFrame + 10) * 6, 52 + (transitionFrame + 10) * 3, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.drawImage(menuCharacter, 37, 52, Graphics.TOP | Graphics.LEFT);
        }

        // 绘制底部图像
        if (transitionFrame > -5) {
            graphics.drawImage(menuBottom, 64, 128 - 2, Graphics.BOTTOM | Graphics.HCENTER);
        }

        //上下两条横线
        graphics.setColor(0xCCFFFF);
        if (transitionFrame < 0) {
            // The two lines slide in from opposite sides at 12 px per frame and meet in place at
            // frame 0.
            graphics.drawLine(12 * transitionFrame + 0, menuY - 2, 12 * transitionFrame + 128, menuY - 2);
            graphics.drawLine(-12 * transitionFrame + 0, menuY + lineHeight + 2, -12 * transitionFrame + 128, menuY + lineHeight + 2);
        } else {
            graphics.drawLine(0, menuY - 2, 128, menuY - 2);
            graphics.drawLine(0, menuY + lineHeight + 2, 128, menuY + lineHeight + 2);
        }

        if (transitionFrame >= 0) {
            graphics.setFont(font);

            //渲染菜单文字
            graphics.setColor(0xFFFF00);
            graphics.drawString(mainMenuItems[menuSelection], 64, menuY, Graphics.TOP | Graphics.HCENTER);

            //文字左右两边的箭头
            graphics.setColor(0x99CCFF);
            graphics.drawLine(64 - arrowOffset, menuY + 2, 64 - arrowOffset, menuY + 9);
            graphics.drawLine(64 - arrowOffset - 1, menuY + 3, 64 - arrowOffset - 1, menuY + 8);
            graphics.drawLine(64 - arrowOffset - 2, menuY + 4, 64 - arrowOffset - 2, menuY + 7);
            graphics.drawLine(64 - arrowOffset - 3, menuY + 5, 64 - arrowOffset - 3, menuY + 6);
            graphics.drawLine(64 + arrowOffset, menuY + 2, 64 + arrowOffset, menuY + 9);
            graphics.drawLine(64 + arrowOffset + 1, menuY + 3, 64 + arrowOffset + 1, menuY + 8);
            graphics.drawLine(64 + arrowOffset + 2, menuY + 4, 64 + arrowOffset + 2, menuY + 7);
            graphics.drawLine(64 + arrowOffset + 3, menuY + 5, 64 + arrowOffset + 3, menuY + 6);
        }
    }

    /**
     * Two copies of the background, one scrollHeight above the other, cover the screen as
     * scrollOffset wraps. From levelClearTimer 16 on, the background is no longer drawn, while the
     * ship flies off.
     */
    private final void drawBackground(Graphics graphics) throws Exception {
        if (levelClearTimer >= 16) {
            return;
        }
        graphics.drawImage(this.scrollBackground, 0, scrollOffset / 65536, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(this.scrollBackground, 0, scrollOffset / 65536 - scrollHeight, Graphics.TOP | Graphics.LEFT);
        // Closing blinds: black bars 8 px apart widen as levelClearTimer rises toward 16.
        if (levelClearTimer > 0 && levelClearTimer < 16) {
            graphics.setColor(0);
            for (int i = 0; i < 17; i++) {
                graphics.fillRect(i * 8, 0, (levelClearTimer / 2) + 1, 128);
            }
        }
        // Opening wipe for the first 16 frames of a level: 17 black bars 8 px apart, each (7 -
        // frameCounter / 2) + 1 px wide, so 5 px at frame 6, shrinking to reveal the scene.
        if (frameCounter >= 16) {
            return;
        }
        graphics.setColor(0);
        for (int i2 = 0; i2 < 17; i2++) {
            graphics.fillRect(i2 * 8, 0, (7 - (frameCounter / 2)) + 1, 128);
        }
    }

    /**
     * Draws loading progress as a bar loadProgress px wide, up to 100 px inside the frame. The
     * label switches to press any key at 100, when updateState starts accepting the key that
     * begins play.
     */
    private final void drawLoadingBar(Graphics graphics) {
        if (loadProgress < 0 || loadProgress > 100) {
            return;
        }
        graphics.setColor(16777215);
        graphics.drawRect(10, 52, 108, 27);
        graphics.setColor(13209);
        graphics.fillRect(14, 56, loadProgress, 20);
        graphics.setFont(font);
        graphics.setColor(0);
        graphics.drawString(messages[loadProgress < 100 ? 4 : 5], 65, (64 - (lineHeight / 2)) + 1, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(16777215);
        graphics.drawString(messages[loadProgress < 100 ? 4 : 5], 64, 64 - (lineHeight / 2), Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Loads the logo on each call. It is drawn while state is 3, and it stays on screen during
     * initGame because no repaint happens until that returns.
     */
    private final void drawLogoScreen(Graphics graphics) throws Exception {
        Image logo = Image.createImage("/logo.png");
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 128, 128);
        graphics.drawImage(logo, 64, 0, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(0);
        graphics.setFont(font);
        graphics.drawString(messages[6], 3, 128 - 20, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Ends a game and returns to the main menu: it saves a higher score, then drops the background
     * and every imageBank frame so the menu images can load into the freed memory.
     */
    private final void finishGame() throws Exception {
        state = 2;
        if (this.score > this.highScore) {
            this.highScore = this.score;
            saveHighScore();
        }
        this.scrollBackground = null;
        for (byte i = 0; i < imageBank.frameCount; i++) {
            imageBank.unloadImage(i);
        }
        System.gc();
        menuSelection = 0;
        transitionFrame = 0;
    }

    /**
     * Folds device key codes into 0 to 14 for keyMask. The arrow keys' negative codes map onto the
     * digit codes 2, 8, 4 and 6, so movement reads one bit per direction. -5 and -10 map to 12
     * (fire and confirm), the soft keys -6 and -7 map to 10 (pause and confirm) and 11 (back),
     * star maps to 13, digits to themselves, and any other key to 14.
     */
    private final int mapKeyCode(int keyCode) {
        switch (keyCode) {
            case -10 -> {
                return 12;
            }
            case -7 -> {
                return 11;
            }
            case -6 -> {
                return 10;
            }
            case -5 -> {
                return 12;
            }
            case -4 -> {
                return 6;
            }
            case -3 -> {
                return 4;
            }
            case -2 -> {
                return 8;
            }
            case -1 -> {
                return 2;
            }
            case KEY_STAR -> {
                return 13;
            }
            case KEY_NUM0 -> {
                return 0;
            }
            case KEY_NUM1 -> {
                return 1;
            }
            case KEY_NUM2 -> {
                return 2;
            }
            case KEY_NUM3 -> {
                return 3;
            }
            case KEY_NUM4 -> {
                return 4;
            }
            case KEY_NUM5 -> {
                return 5;
            }
            case KEY_NUM6 -> {
                return 6;
            }
            case KEY_NUM7 -> {
                return 7;
            }
            case KEY_NUM8 -> {
                return 8;
            }
            case KEY_NUM9 -> {
                return 9;
            }
            default -> {
                return 14;
            }
        }
    }

    /**
     * Places a pooled copy of the template and gives it a velocity, overriding the template's own.
     */
    private final void spawnProjectile(Sprite template, int x, int y, int velX, int velY) {
        Sprite sprite = this.spawnFromPool(template);
        sprite.setPosition(x, y);
        sprite.setVelocity(velX, velY);
    }

    /**
     * Places a pooled copy and keeps whatever velocity the template carries.
     */
    private final void spawnAt(Sprite template, int x, int y) {
        this.spawnFromPool(template).setPosition(x, y);
    }

    /**
     * Returns spareSprite when every pool slot is in use.
     */
    private final Sprite spawnFromPool(Sprite template) {
        // findFreeSprite comes before copyFrom, so a slot is marked in use only by taking on the
        // template's state.
        Sprite s = this.findFreeSprite();
        s.copyFrom(template);
        return s;
    }

    /**
     * A pool entry with state 0 is free; with none free, spareSprite stands in.
     */
    private final Sprite findFreeSprite() {
        // A linear scan, so the lowest free index is reused first.
        for (int i = 0; i < this.sprites.length; i++) {
            if (this.sprites[i].state == 0) {
                return this.sprites[i];
            }
        }
        return this.spareSprite;
    }

    /**
     * range must be positive; the result is normally 0 to range - 1, so randomInt(3) + 57 picks
     * 57, 58 or 59.
     */
    private static final int randomInt(int range) {
        return Math.abs(random.nextInt()) % range;
    }

    /**
     * 初始化游戏
     */
    private final void initGame() throws Exception {
        random = new Random();
        random.setSeed(System.currentTimeMillis());
        this.energyIcon = Image.createImage("/hp.png");
        this.pauseIcon = Image.createImage("/menu.png");
        this.lifeIcon = Image.createImage("/l.png");
        loadSounds();
        loadHighScore();
        imageBank = new SpriteAnimation(new DataInputStream(getClass().getResourceAsStream("r.png")), 3);
        for (int i = 0; i < this.sprites.length; i++) {
            this.sprites[i] = new Sprite();
        }
        // The ninth argument equals each template's array index and becomes its actionId, so
        // spriteTemplates[weaponType] and the pickup ids line up, and the player and explosion get
        // actionId 0.
        this.playerTemplate = new Sprite(6, 6, (byte) 1, 10, 5, 1, 48, 0, 0, new byte[]{0, 1, 2});
        this.explosionTemplate = new Sprite(0, 0, (byte) 10, 0, 0, 4, 4, 0, 0, new byte[]{3, 4, 5, 6});
        this.spriteTemplates[41] = new Sprite(2, 7, (byte) 2, 1, 3, 1, 1, 0, 41, new byte[]{13});
        this.spriteTemplates[42] = new Sprite(3, 3, (byte) 2, 1, 2, 1, 1, 0, 42, new byte[]{14});
        this.spriteTemplates[43] = new Sprite(2, 15, (byte) 2, 1, 1, 1, 1, 0, 43, new byte[]{15});
        this.spriteTemplates[44] = new Sprite(4, 15, (byte) 2, 1, 2, 1, 1, 0, 44, new byte[]{16});
        this.spriteTemplates[3] = new Sprite(2, 2, (byte) 5, 3, 1, 1, 1, 0, 3, new byte[]{17});
        this.spriteTemplates[4] = new Sprite(2, 16, (byte) 5, 3, 1, 1, 1, 0, 4, new byte[]{24});
        this.spriteTemplates[5] = new Sprite(5, 5, (byte) 6, 3, 1, 1, 1, 2, 5, new byte[]{18});
        this.spriteTemplates[6] = new Sprite(7, 7, (byte) 6, 9, 1, 1, 1, 4, 6, new byte[]{19});
        this.spriteTemplates[7] = new Sprite(6, 3, (byte) 6, 3, 1, 1, 1, 2, 7, new byte[]{20});
        this.spriteTemplates[8] = new Sprite(12, 5, (byte) 6, 9, 1, 1, 1, 4, 8, new byte[]{21});
        this.spriteTemplates[9] = new Sprite(6, 15, (byte) 6, 3, 1, 1, 1, 2, 9, new byte[]{22});
        this.spriteTemplates[60] = new Sprite(6, 15, (byte) 6, 90, 1, 1, 1, 2, 60, new byte[]{25});
        this.spriteTemplates[10] = new Sprite(6, 22, (byte) 6, 9, 1, 1, 1, 4, 10, new byte[]{23});
        this.spriteTemplates[61] = new Sprite(6, 6, (byte) 6, 6, 1, 4, 2, 3, 61, new byte[]{26, 27, 28, 29});
        this.spriteTemplates[11] = new Sprite(7, 7, (byte) 4, 6, 2, 1, 35, 14, 11, new byte[]{30, 33});
        this.spriteTemplates[20] = new Sprite(7, 7, (byte) 4, 6, 2, 1, 35, 15, 20, new byte[]{31, 33});
        this.spriteTemplates[21] = new Sprite(7, 7, (byte) 4, 6, 2, 1, 35, 15, 21, new byte[]{32, 33});
        this.spriteTemplates[12] = new Sprite(8, 8, (byte) 4, 9, 3, 1, 30, 19, 12, new byte[]{34, 35});
        this.spriteTemplates[13] = new Sprite(9, 7, (byte) 4, 10, 2, 1, 30, 17, 13, new byte[]{42, 43});
        this.spriteTemplates[14] = new Sprite(13, 12, (byte) 4, 45, 4, 1, 30, 60, 14, new byte[]{40, 41});
        this.spriteTemplates[15] = new Sprite(8, 8, (byte) 4, 12, 4, 1, 40, 26, 15, new byte[]{36, 37});
        this.spriteTemplates[16] = new Sprite(7, 7, (byte) 4, 10, 2, 1, 1, 15, 16, new byte[]{56, 57});
        this.spriteTemplates[17] = new Sprite(4, 4, (byte) 4, 7, 1, 1, 1, 10, 17, new byte[]{58, 59});
        this.spriteTemplates[18] = new Sprite(13, 12, (byte) 4, 10, 2, 1, 1, 15, 18, new byte[]{60, 83});
        this.spriteTemplates[19] = new Sprite(9, 10, (byte) 4, 7, 2, 1, 1, 15, 19, new byte[]{61, 84});
        this.spriteTemplates[22] = new Sprite(7, 7, (byte) 4, 4, 1, 1, 1, 10, 22, new byte[]{62, 85});
        this.spriteTemplates[23] = new Sprite(7, 7, (byte) 4, 15, 2, 1, 10, 9, 23, new byte[]{63, 82});
        this.spriteTemplates[24] = new Sprite(10, 11, (byte) 4, 20, 3, 1, 40, 21, 24, new byte[]{44, 45});
        this.spriteTemplates[25] = new Sprite(11, 14, (byte) 4, 24, 3, 1, 40, 22, 25, new byte[]{46, 47});
        this.spriteTemplates[26] = new Sprite(11, 14, (byte) 4, 24, 3, 1, 25, 25, 26, new byte[]{48, 49});
        this.spriteTemplates[27] = new Sprite(15, 15, (byte) 4, 40, 3, 1, 30, 32, 27, new byte[]{50, 51});
        this.spriteTemplates[28] = new Sprite(15, 15, (byte) 4, 55, 3, 1, 40, 70, 28, new byte[]{52, 53});
        this.spriteTemplates[29] = new Sprite(15, 15, (byte) 4, 30, 3, 1, 30, 40, 29, new byte[]{54, 55});
        this.spriteTemplates[30] = new Sprite(7, 7, (byte) 4, 12, 2, 1, 20, 17, 30, new byte[]{38, 39});
        this.spriteTemplates[54] = new Sprite(5, 5, (byte) 7, 1, 1, 1, 1, 1, 54, new byte[]{10});
        this.spriteTemplates[55] = new Sprite(4, 7, (byte) 7, 1, 1, 1, 1, 30, 55, new byte[]{12});
        this.spriteTemplates[56] = new Sprite(8, 5, (byte) 7, 1, 1, 1, 1, 1, 56, new byte[]{11});
        this.spriteTemplates[57] = new Sprite(5, 5, (byte) 7, 1, 1, 1, 1, 1, 57, new byte[]{7});
        this.spriteTemplates[58] = new Sprite(5, 5, (byte) 7, 1, 1, 1, 1, 1, 58, new byte[]{8});
        this.spriteTemplates[59] = new Sprite(5, 5, (byte) 7, 1, 1, 1, 1, 1, 59, new byte[]{9});
        this.spriteTemplates[71] = new Sprite(25, 15, (byte) 4, 600, 6, 3, 40, 350, 71, new byte[]{64, 64, 65, 73});
        this.spriteTemplates[72] = new Sprite(28, 19, (byte) 4, 800, 6, 4, 40, 350, 72, new byte[]{66, 67, 66, 68, 74});
        this.spriteTemplates[73] = new Sprite(26, 19, (byte) 4, 700, 6, 3, 30, 500, 73, new byte[]{69, 69, 70, 75});
        this.spriteTemplates[74] = new Sprite(30, 36, (byte) 4, 850, 6, 2, 80, 1000, 74, new byte[]{71, 72, 76});
        this.spriteTemplates[75] = new Sprite(37, 32, (byte) 4, 600, 6, 1, 90, 700, 75, new byte[]{77, 78});
        this.spriteTemplates[76] = new Sprite(30, 36, (byte) 4, 600, 6, 2, 80, 600, 76, new byte[]{79, 80, 81});
        this.spriteTemplates[77] = new Sprite(25, 20, (byte) 4, 600, 6, 1, 80, 700, 77, new byte[]{86, 87});
        // A blank sprite until startLevel copies the player template into it.
        this.player = new Sprite();
        state = 2;
        transitionFrame = -42;
    }

    /**
     * One Sound per soundData entry, in the same order, so playSound's indexes match soundData's.
     */
    private final void loadSounds() throws Exception {
        soundArr = new Sound[soundData.length];
        for (int i = 0; i < soundArr.length; i++) {
            soundArr[i] = new Sound(soundData[i], 1);
        }
    }

    /**
     * Prepares a level under the loading screen: clears the pool, resets the player and timers,
     * reads the spawn table, builds the background and loads only the frames needed. repaintNow
     * after each step shows the bar, because this runs on the game thread and serviceRepaints
     * waits for paint.
     */
    private void startLevel(int levelIndex) throws Exception {
        // Wraps after the ninth level: level clear at level 9 calls startLevel(9), which becomes
        // index 0 and level 1.
        levelIndex %= 9;
        gameOverTimer = 0;
        state = 4;
        loadProgress = 0;
        repaintNow();
        for (int i = 0; i < this.sprites.length; i++) {
            this.sprites[i].reset();
        }
        loadProgress = 10;
        repaintNow();
        this.player.copyFrom(this.playerTemplate);
        // The ship starts at x 64 px, centred, and about y 115 px, near the bottom.
        this.player.setPosition(4194304, 7549747);
        frameCounter = 0;
        levelClearTimer = 0;
        this.levelNumber = levelIndex + 1;
        this.planetIndex = planetOrder[levelIndex];
        loadLevelData();
        // Every frame is unloaded first. Frames 0 to 29, used by the player, explosions, pickups
        // and shots, are always kept, as are the frames of every template the spawn table names.
        boolean[] keepFrame = new boolean[imageBank.frameCount];
        for (byte i2 = 0; i2 < imageBank.frameCount; i2++) {
            imageBank.unloadImage(i2);
            keepFrame[i2] = i2 <= 29;
        }
        for (short i3 = 0; i3 < this.entityCount; i3++) {
            // The absolute value counts formation records too, which store their template as a
            // negative type.
            int absType = Math.abs(this.entityTypes[i3]);
            for (byte i4 = 0; i4 < this.spriteTemplates[absType].frames.length; i4++) {
                keepFrame[this.spriteTemplates[absType].frames[i4]] = true;
            }
        }
        if (this.planetIndex == 7) {
            keepFrame[18] = true;
            keepFrame[19] = true;
            keepFrame[22] = true;
        }
        loadProgress = 20;
        repaintNow();

        System.gc();
        // The planet's background frame is drawn into a mutable image of its own size; the sheet
        // is then dropped and garbage collected before the sprite frames load, so both sheets
        // never sit in memory at once.
        levelSheet = new SpriteAnimation(new DataInputStream(getClass().getResourceAsStream("b.png")), 2);
        this.scrollBackground = Image.createImage(levelSheet.getWidth((byte) this.planetIndex), levelSheet.getHeight((byte) this.planetIndex));

        levelSheet.draw(this.scrollBackground.getGraphics(), this.planetIndex, 0, 0);
        scrollHeight = levelSheet.getHeight((byte) levelIndex);
        levelSheet = null;
        System.gc();
        loadProgress = 40;
        repaintNow();

        System.gc();
        loadProgress = 60;
        repaintNow();
        // Loads only the frames marked above, after the sheet's memory has been freed.
        for (byte i5 = 0; i5 < imageBank.frameCount; i5++) {
            if (keepFrame[i5]) {
                imageBank.loadImage(i5);
            }
        }

        loadProgress = 100;
        repaintNow();
        scrollSpeed = 131072;
    }

    /**
     * Lists the record stores first, so the store is opened only when it exists. The saved value
     * replaces highScore only if it is larger, and the return value tells whether a save was
     * found.
     */
    private final boolean loadHighScore() throws Exception {
        boolean found = false;
        String[] stores = RecordStore.listRecordStores();
        if (stores != null) {
            for (byte i = 0; i < stores.length; i++) {
                if (stores[i].equals("SolarSave")) {
                    found = true;
                }
            }
        }
        RecordStore store = null;
        if (found) {
            try {
                store = RecordStore.openRecordStore("SolarSave", false);
                byte[] data = store.getRecord(1);
                // Decodes three base-100 digits: bytes 1, 23 and 45 give 12345.
                int candidate = (data[0] * 10000) + (data[1] * 100) + data[2];
                if (candidate > this.highScore) {
                    this.highScore = candidate;
                }
            } finally {
                try {
                    store.closeRecordStore();
                } catch (Exception e2) {
                }
            }
        }
        return found;
    }

    /**
     * Reads the spawn table for the current planet from the resource named after planetIndex, so
     * planet 3 reads 3.png. It holds a count byte, a level-length byte, then five bytes per
     * record: time, type, x percent, y percent and flag.
     */
    private final void loadLevelData() throws Exception {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream(String.valueOf(this.planetIndex) + ".png"));
        this.entityCount = in.readByte() & 255;
        this.bossTime = (in.readByte() & 255) * 10;
        this.entityTimes = new byte[this.entityCount];
        this.entityTypes = new byte[this.entityCount];
        this.entityX = new byte[this.entityCount];
        this.entityY = new byte[this.entityCount];
        this.entityFlags = new byte[this.entityCount];
        for (int i = 0; i < this.entityCount; i++) {
            this.entityTimes[i] = in.readByte();
            this.entityTypes[i] = in.readByte();
            this.entityX[i] = in.readByte();
            this.entityY[i] = in.readByte();
            this.entityFlags[i] = in.readByte();
        }
        // Sorted by unsigned time, swapping all five arrays together, because updateEnemySpawns
        // stops at the first record whose time is not due.
        for (int i2 = 0; i2 < this.entityCount; i2++) {
            for (int j = i2 + 1; j < this.entityCount; j++) {
                if ((this.entityTimes[i2] & 255) > (this.entityTimes[j] & 255)) {
                    byte temp = this.entityTimes[i2];
                    this.entityTimes[i2] = this.entityTimes[j];
                    this.entityTimes[j] = temp;
                    temp = this.entityTypes[i2];
                    this.entityTypes[i2] = this.entityTypes[j];
                    this.entityTypes[j] = temp;
                    temp = this.entityX[i2];
                    this.entityX[i2] = this.entityX[j];
                    this.entityX[j] = temp;
                    temp = this.entityY[i2];
                    this.entityY[i2] = this.entityY[j];
                    this.entityY[j] = temp;
                    temp = this.entityFlags[i2];
                    this.entityFlags[i2] = this.entityFlags[j];
                    this.entityFlags[j] = temp;
                }
            }
        }
        in.close();
        this.entityIndex = 0;
    }

    /**
     * Advances one frame for the current state and consumes at most one key press. It runs on the
     * game thread before each repaint.
     */
    private final void updateState() throws Exception {
        lastKeyCode = pendingKeyCode;
        pendingKeyCode = -1;
        // Each star press counts; the twentieth plays sound 1, and from then on updateWorld stops
        // taking a life for each ship lost.
        if (lastKeyCode == 13) {
            starKeyCount++;
            if (starKeyCount == 20) {
                playSound(1, false);
            }
        }
        switch (state) {
            case 1:
                if (transitionFrame <= 0) {
                    frameCounter++;
                    this.player.setVelocity(0, 0);
                    // Digits 1, 3, 7 and 9 set both axes, for diagonals. The 1 px unit step is
                    // multiplied by speed, so the starting speed of 3 moves 3 px per frame.
                    if (isKeyHeld(1) || isKeyHeld(4) || isKeyHeld(7)) {
                        this.player.velX = -65536;
                    }
                    if (isKeyHeld(3) || isKeyHeld(6) || isKeyHeld(9)) {
                        this.player.velX = 65536;
                    }
                    if (isKeyHeld(1) || isKeyHeld(2) || isKeyHeld(3)) {
                        this.player.velY = -65536;
                    }
                    if (isKeyHeld(7) || isKeyHeld(8) || isKeyHeld(9)) {
                        this.player.velY = 65536;
                    }
                    this.player.velX *= this.speed;
                    this.player.velY *= this.speed;
                    updateWorld();
                    // Pause is checked after the world update, so the frame in which the key
                    // arrives still plays out.
                    if (lastKeyCode == 10) {
                        menuSelection = 0;
                        transitionFrame = 0;
                        state = 7;
                    }
                    break;
                }
                // A positive value here is the closing pause box; the world stays frozen until it
                // counts down to 0.
                transitionFrame--;
                break;
            case 2:
                // Any key during the intro jumps straight to its end and is used up by that.
                if (transitionFrame < 0 && lastKeyCode >= 0) {
                    transitionFrame = 0;
                    break;
                }
                // Left and right step through the items; stepping onto index 2 moves on past it,
                // and the result wraps at both ends.
                if (lastKeyCode == 4) {
                    menuSelection--;
                    if (menuSelection == 2) {
                        menuSelection = 1;
                    }
                }
                if (lastKeyCode == 6) {
                    menuSelection++;
                    if (menuSelection == 2) {
                        menuSelection = 3;
                    }
                }
                if (menuSelection < 0) {
                    menuSelection = mainMenuItems.length - 1;
                }
                if (menuSelection >= mainMenuItems.length) {
                    menuSelection = 0;
                }
                if (lastKeyCode == 10 || lastKeyCode == 12) {
                    switch (menuSelection) {
                        case 0:
                            this.score = 0;
                            this.lives = 3;
                            this.weaponLevel = 1;
                            this.weaponType = 57;
                            this.speed = 3;
                            // Any value at or below 0 lets play start with no closing pause box
                            // once the loading screen is passed.
                            transitionFrame = -1;
                            this.menuCharacter = null;
                            this.menuBackground = null;
                            this.menuBottom = null;
                            // Drops the menu images before startLevel loads the level graphics.
                            startLevel(0);
                            break;
                        case 1:
                            soundEnabled = !soundEnabled;
                            break;
                        case 2:
                            this.vibrationEnabled = !this.vibrationEnabled;
                            break;
                        case 3:
                            helpPage = 0;
                            state = 6;
                            break;
                        case 4:
                            running = false;
                            break;
                        default:
                            break;
                    }
                }
                transitionFrame++;
                break;
            case 3:
                initGame();
                break;
            case 4:
                // Play begins only on a key press after loading is complete; presses during
                // loading are ignored.
                if (lastKeyCode >= 0 && loadProgress >= 100) {
                    state = 1;
                }
                break;
            case 5:
                frameCounter++;
                levelClearTimer++;
                if (levelClearTimer == 1) {
                    // Glides the ship to x 64, y 113 px over 20 frames, so from x 20 px it moves
                    // 2.2 px per frame sideways.
                    this.player.setVelocity((4194304 - this.player.posX) / 20, (7405568 - this.player.posY) / 20);
                }
                if (levelClearTimer == 21) {
                    this.player.setVelocity(0, 0);
                }
                updateWorld();
                // Hit-point bonus: ticks 30 to 75 in steps of 5 give at most ten transfers, each
                // adding 10 to score, so a full bar is worth 100, shown as 1000.
                if (levelClearTimer % 5 == 0 && levelClearTimer >= 30 && levelClearTimer <= 80 && this.player.hitPoints > 0) {
                    this.score += 10;
                    this.player.hitPoints--;
                }
                if (levelClearTimer >= 90) {
                    // levelNumber is one-based, so passing it starts the next level's index.
                    startLevel(this.levelNumber);
                }
                break;
            case 6:
                // Keys 2 and 8 move between pages and stop at the ends, while confirm advances and
                // wraps from page 2 back to 0.
                if (lastKeyCode == 2 && --helpPage < 0) {
                    helpPage = 0;
                }
                if (lastKeyCode == 8 && ++helpPage > 2) {
                    helpPage = 2;
                }
                if ((lastKeyCode == 10 || lastKeyCode == 12) && ++helpPage > 2) {
                    helpPage = 0;
                }
                if (lastKeyCode == 11) {
                    state = 2;
                    transitionFrame = 0;
                }
                break;
            case 7:
                // Input is ignored until the box has finished opening, which takes about ten
                // frames.
                if (transitionFrame > 10) {
                    if (lastKeyCode == 11) {
                        state = 1;
                        transitionFrame = 9;
                    }
                    if (lastKeyCode == 2) {
                        menuSelection--;
                    }
                    if (lastKeyCode == 8) {
                        menuSelection++;
                    }
                    if (menuSelection < 0) {
                        menuSelection = pauseMenuItems.length - 1;
                    }
                    if (menuSelection >= pauseMenuItems.length) {
                        menuSelection = 0;
                    }
                    if (lastKeyCode == 10 || lastKeyCode == 12) {
                        switch (menuSelection) {
                            case 0:
                                state = 1;
                                transitionFrame = 9;
                                break;
                            case 1:
                                soundEnabled = !soundEnabled;
                                break;
                            case 2:
                                // Leaving to the main menu frees the level graphics as finishGame
                                // does, but leaves the high score alone.
                                state = 2;
                                menuSelection = 0;
                                this.scrollBackground = null;
                                for (byte i3 = 0; i3 < imageBank.frameCount; i3++) {
                                    imageBank.unloadImage(i3);
                                }
                                System.gc();
                                transitionFrame = 0;
                                break;
                            default:
                                break;
                        }
                    }
                }
                transitionFrame++;
                break;
            case 8:
                // Startup lasts one frame, which gives paint a state-3 frame to draw the logo
                // before initGame runs.
                state = 3;
                break;
            case 9:
                frameCounter++;
                gameOverTimer++;
                // Game over shows for at least 20 frames before a key can end it; the world no
                // longer updates in this state.
                if (gameOverTimer > 20 && lastKeyCode > -1) {
                    finishGame();
                }
                break;
            default:
                break;
        }
        lastKeyCode = -1;
    }

    /**
     * Does nothing when sound is off. It stops a clip still playing so only one sound plays at a
     * time, and plays the new one once; any error is swallowed so a sound failure never stops the
     * game loop. The loop argument is not read.
     */
    private static final void playSound(int soundIndex, boolean loop) {
        if (!soundEnabled) {
            return;
        }
        try {
            stopSound();
            currentSound = soundArr[soundIndex];
            currentSound.play(1);
        } catch (Exception e) {
        }
    }

    /**
     * Blocks until paint has run, which is what lets startLevel show each loading step.
     */
    private final void repaintNow() {
        repaint();
        serviceRepaints();
    }

    /**
     * Replaces every occurrence, searching again from the start after each one; replacement must
     * not contain search, or the loop never ends. Applied to messages[0] with 3, it turns %1 into
     * 3.
     */
    private final String replaceAll(String text, String search, String replacement) {
        while (text.indexOf(search) > -1) {
            text = text.substring(0, text.indexOf(search)) + replacement + text.substring(text.indexOf(search) + search.length());
        }
        return text;
    }

    /**
     * Moves the world one frame: it scrolls the background, handles a lost ship, moves and bounds
     * the player, moves and culls the pool, and lets enemies fire. Only during play does it add
     * player fire, new spawns and the three collision passes.
     */
    private final void updateWorld() {
        scrollOffset += scrollSpeed;
        if (scrollOffset >= scrollHeight * 65536) {
            scrollOffset = 0;
        }
        // A player sprite in state 0 means its explosion has ended. A ship is taken from lives,
        // and the weapon level and speed go back to their base values; the ship respawns with
        // actionId -1, or state 9 begins when none are left.
        if (this.player.state == 0) {
            if (starKeyCount < 20) {
                this.lives--;
            }
            playSound(4, false);
            this.weaponLevel = 1;
            this.speed = 3;
            if (this.lives > 0) {
                this.player.copyFrom(this.playerTemplate);
                this.player.actionId = -1;
            } else {
                state = 9;
                gameOverTimer++;
            }
        }
        // Past level-clear tick 60 the ship climbs at 7 px per frame, and the top clamp below is
        // skipped so it can leave the screen.
        if (levelClearTimer > 60) {
            this.player.velY = -458752;
        }
        this.player.move();
        // Keeps the ship's centre within x 0 to 128 px and y 0 to 120 px.
        if (this.player.posX < 0) {
            this.player.posX = 0;
        }
        if (this.player.posY < 0 && levelClearTimer < 60) {
            this.player.posY = 0;
        }
        if (this.player.posX > 128 * 65536) {
            this.player.posX = 128 * 65536;
        }
        if (this.player.posY > (128 - 8) * 65536) {
            this.player.posY = (128 - 8) * 65536;
        }
        // Every sprite in use is moved, then sent back to the pool by resetIfOutside according to
        // its new position.
        for (int i2 = 0; i2 < this.sprites.length; i2++) {
            if (this.sprites[i2].state != 0) {
                this.sprites[i2].move();
                this.sprites[i2].resetIfOutside();
            }
        }
        for (int i3 = 0; i3 < this.sprites.length; i3++) {
            if (this.sprites[i3].state == 4) {
                fireEnemyWeapons(this.sprites[i3]);
            }
        }
        // The level-end check comes before player fire and collisions, so on the frame it switches
        // to state 5 none of those run.
        checkLevelEnd();
        if (state == 1) {
            updatePlayerFire();
            updateEnemySpawns();
            checkBulletHits();
            checkPickups();
            checkPlayerCollisions();
        }
    }

    /**
     * Deletes and recreates the store so its only record is id 1, which loadHighScore reads. The
     * score is stored as three base-100 digits, so 12345 becomes 1, 23 and 45.
     */
    private final void saveHighScore() {
        RecordStore store = null;
        try {
            RecordStore.deleteRecordStore("SolarSave");
        } catch (Exception e) {
        }
        try {
            store = RecordStore.openRecordStore("SolarSave", true);
            byte[] data = new byte[3];
            data[0] = (byte) (this.highScore / 10000);
            data[1] = (byte) ((this.highScore % 10000) / 100);
            data[2] = (byte) (this.highScore % 100);
            store.addRecord(data, 0, 3);
        } catch (Exception e2) {
            return;
        } finally {
            try {
                store.closeRecordStore();
            } catch (Exception e3) {
            }
            System.gc();
        }
    }

    /**
     * run calls this every frame to keep the display backlight at full level during play; failures
     * are ignored.
     */
    private final void setBacklight(boolean enabled) {
        try {
            DeviceControl.setLights(0, enabled ? 100 : 0);
        } catch (Exception e) {
        }
    }

    /**
     * Pushes values smaller in size than threshold out to plus or minus threshold and leaves
     * others as they are: with a threshold of 65536, 20000 gives 65536, -20000 gives -65536, 0
     * gives -65536 and 100000 stays.
     */
    private final int clampMagnitude(int value, int threshold) {
        if (Math.abs(value) < threshold) {
            return value > 0 ? threshold : -threshold;
        }
        return value;
    }

    /**
     * Acts only when the current sound reports state 0, and clears the reference after stopping
     * it.
     */
    private static final void stopSound() {
        if (currentSound != null && currentSound.getState() == 0) {
            currentSound.stop();
            currentSound = null;
        }
    }

    /**
     * Runs the vibration at level 50 for durationMs milliseconds when enabled; platform errors are
     * ignored.
     */
    private final void vibrate(int durationMs) {
        if (!vibrationEnabled) {
            return;
        }
        try {
            DeviceControl.startVibra(50, durationMs);
        } catch (Exception e) {
        }
    }

    /**
     * Runs on the UI thread. It sets the key's bit and overwrites the pending code, so if several
     * keys are pressed within one frame only the last counts as a press.
     */
    public void keyPressed(int keyCode) {
        keyMask |= 1 << mapKeyCode(keyCode);
        pendingKeyCode = mapKeyCode(keyCode);
    }

    /**
     * Clears the bit for the mapped code, so updateState stops reading that key as held.
     */
    public void keyReleased(int keyCode) {
        keyMask &= ~(1 << mapKeyCode(keyCode));
    }

    /**
     * Clears to black, then draws the screen for the current state; state 8 and any unlisted state
     * stay black. In play, a positive transitionFrame means the pause box is closing, so it is
     * drawn over the world. Exceptions are swallowed so one bad frame doesn't kill painting.
     */
    public void paint(Graphics g) {
        try {
            g.setColor(0);
            g.fillRect(0, 0, 128, 128);
            switch (state) {
                case 1:
                    drawWorld(g);
                    if (transitionFrame > 0) {
                        drawPauseMenu(g);
                    }
                    break;
                case 2:
                    drawMainMenu(g);
                    break;
                case 3:
                    drawLogoScreen(g);
                    break;
                case 4:
                    drawLoadingBar(g);
                    break;
                case 5:
                    drawWorld(g);
                    break;
                case 6:
                    drawHelpScreen(g);
                    break;
                case 7:
                    drawPauseMenu(g);
                    break;
                case 9:
                    drawWorld(g);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * The game loop: each pass updates, repaints synchronously, keeps the backlight on, and sleeps
     * whatever remains of 50 ms, aiming at 20 frames per second. A slow frame is not made up.
     */
    public void run() {
        state = 8;
        running = true;
        while (running) {
            long frameStart = System.currentTimeMillis();
            try {
                updateState();
            } catch (Exception e) {
                e.printStackTrace();
            }
            repaintNow();
            setBacklight(true);
            long elapsed = System.currentTimeMillis() - frameStart;
            try {
                if (elapsed < 50L) {
                    Thread.sleep(50L - elapsed);
                }
            } catch (Exception e2) {
            }
        }
        // Reached only after the exit menu item clears running.
        this.midlet.notifyDestroyed();
    }
}
