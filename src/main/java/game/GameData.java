/*
 * Holds the game's static data as public static fields: menu, about, help and story text, stage
 * and chapter tables, unlock options, and item descriptions with their prices. Many strings begin
 * with backslash escape prefixes, which are stored verbatim for the code that draws them. A few
 * mutable flags sit alongside these constants. The stage byte stays at its default of 0 until load
 * or resetStage sets it to 2. The class has no instance state and cannot be constructed, so every
 * value is shared process-wide.
 */
package game;

// 游戏静态数据仓库
public class GameData {
    /**
     * Mutable and shared by all callers; a byte, so it only holds values from -128 to 127. It
     * reads 0 before load or resetStage runs and 2 afterwards.
     */
    public static byte stage;
    /**
     * Not final, unlike the text tables below, so other code can replace this value at run time.
     */
    public static String platformCode = "XX";

    /**
     * Off by default; nothing in this class ever switches it on.
     */
    public static boolean debugMode = false;
    /**
     * On by default; like the other flags, this is a plain static field with no synchronization
     * around it.
     */
    public static boolean soundEnabled = true;
    /**
     * Off: the canvas paints straight to the screen, with no back buffer.
     */
    public static boolean doubleBuffered = false;

    // 退出确认提示
    public static final String[] exitPrompts = { "你确定要访问游戏频道", "并退出游戏吗？" };

    // 频道链接信息
    public static final String[] channelLinks = { "更多精彩游戏", "尽在游戏频道", "wap.channel.example" };

    // 关于信息：游戏名称、版本、开发商、运营商、客服联系方式
    public static final String[] companyInfo = {
        "\\g2游戏名称", "\\g1爆笑三国之",
        "\\g1诸葛逗西施", "\\g2版本号", "\\g11.0.0",
        "", "\\g2开发商", "\\g1示例游戏",
        "\\g1工作室", "", "\\g2运营商", "\\g1示例发行",
        "\\g1工作室", "\\g2客服电话", "\\g10000000000",
        "\\g2客服邮箱", "\\g1service@mail.example"
    };

    // 帮助内容
    public static final String[][] helpSections = {
        {
            "\\y9【游戏描述】",
            "\\y1游戏描述了被封印在宝珠中的诸葛亮在机缘巧合之下" +
            "重获自由，挑逗帮助美貌的女性“西施”，助其斩将杀敌，" +
            "驱逐外辱的爆笑历程。"
        },
        {
            "\\y9【使用规则】",
            "\\y1使用\\y4数字键盘\\y1或\\y4导",
            "航键盘\\y1进行游戏操", "作，根据屏幕中出",
            "现的\\y4按键提示\\y1进行", "游戏。"
        },
        {
            "\\y9【菜单操作】",
            "\\y62：\\y1向上移动选项",
            "\\y68：\\y1向下移动选项",
            "\\y64：\\y1向左移动选项",
            "\\y66：\\y1向右移动选项",
            "\\y65：\\y1确定当前选项",
            "\\y6左软键：\\y1确定",
            "\\y6右软键：\\y1返回"
        },
        {
            "\\y9【基本操作】",
            "\\y62：\\y1前跳跃/站立",
            "\\y61/3：\\y1左/右跳跃",
            "\\y64/6：\\y1左/右移动",
            "\\y68：\\y1下蹲",
            "\\y65：\\y1攻击"
        },
        {
            "\\y9【技巧操作】",
            "\\y74+4：\\y1向左冲刺",
            "\\y76+6：\\y1向右冲刺",
            "\\y72+2：\\y1二段跳跃",
            "\\y72+5：\\y1跳跃攻击"
        },
        {
            "\\y9【其他操作】",
            "\\y70：\\y1箭雨",
            "\\y77：\\y1必杀技",
            "\\y79：\\y1大连技",
            "\\y7左软键：\\y1菜单",
            "\\y7右软键：\\y1商店"
        },
        {
            "\\y9【道具说明】",
            "\\hp\\y1：回复1点体力",
            "\\dahp\\y1：回复全部体力",
            "\\attackUp\\y1：攻击力加成"
        }
    };

    // 结局剧情文字
    public static final String[] introText = {
        "\\j5蛮匪头目伏诛，西施终于可以倒出空来和聒噪的诸葛饶舌好好理论了，" +
        "在广阔的大地上，一人一魄的吵闹伴着越行越远身影，渐渐的隐入了地平线，" +
        "消失在了人们的视线之中。"
    };

    // 剧情文本（分段）
    public static final String[] storyText = {
        "",
        "\\j1诸葛因为偷窥天机次数过多，又因为向天借命失败，" +
            "被封进宝珠之中几百年，现在突然被放了出来，" +
            "被空虚，寂寞，无聊包围了数百年之久的诸葛GG立刻就开始对西施进行全方位立体式的大规模骚扰活动，" +
            "为讨好佳人，甚至拿出看家本领授予西施，以换取美人一笑。" +
            "获得诸葛秘术之助，西施的彪悍程度呈几何倍数增加，" +
            "闯阵杀将势若修罗临世，在得知最终的战斗即将开始的时候，" +
            "西施拖带着掌中武扇，踏上了战场。",
        "\\j1兵战凶危，但是西施要面对麻烦的不是敌人的快刀飞矢，" +
            "而是有如牛皮糖一般，死缠烂打，纠缠不休，" +
            "将36计用至巅峰化境的盖世混混诸葛亮，两人，呃…" +
            "这一人一魄在战场之上一边吵吵闹闹，一边向着敌阵的深处前进。",
        "\\j1贞观八年（公元634年），吐谷浑可汗伏允进袭唐境廓州（今青海化隆西南）、兰州。" +
            "十一月，吐谷浑军复掠凉州（今甘肃武威），贞观九年（公元635年）闰四月初八，唐军在库山" +
            "（在今青海天峻）大败吐谷浑，首战告捷。李靖决定不给敌人喘息的机会，一直打到吐谷浑西陲且末" +
            "（今新疆且末）。吐谷浑可汗伏允意图逃奔于阗，你因为成功抓捕突厥颉利可汗的战绩，" +
            "被招入追击的队伍，你的目标就是尽最大的努力阻止吐谷浑可汗伏允的逃亡……",
        "\\j1大唐年间，突厥屡屡内袭，人民受祸甚重。在政府的平匪大军之外，" +
            "还有一股自发的力量也出现在了平定匪患的队伍之列。这支力量就是后世侠客的雏形游侠儿，" +
            "其中，有一人十分特别。此人身为女性，身手不凡，对敌手段简单有效，往往是照面之下，" +
            "已分生死，令敌人胆寒不已。偏又生的身材窈窕，姿容艳丽，举手投足之间会不经意流露出" +
            "风摆杨柳，弱不胜衣的娇柔。与之对阵的敌人往往是被其美貌所惊，恍惚之中，" +
            "已丢掉了性命……久而久之，此女本名被人忘记，皆以“夺命西施”称之。" +
            "西施战中使一柄武扇，扇上有一宝珠唤作“紫蕴”，在一次击杀了一名顽敌之后，" +
            "敌人鲜血溅上了宝珠，宝珠忽然大放光华，释放出了被封在宝珠中的诸葛孔明………之魄！"
    };

    // 关卡索引表
    public static final byte[][] stageTable = {
        {1, 1}, {1, 2}, {1, 3}, {1, 4},
        {2, 1}, {2, 2}, {2, 3}, {2, 4}, {2, 5},
        {3, 1}, {3, 2}, {3, 3}, {3, 4}, {3, 5},
        {4, 1}
    };

    // 地点名称
    public static final String[] locationNames = {
        "远古荒漠", "遗迹近郊", "圣殿内室", "神之祭坛", "祈愿之厅"
    };

    // 章节标题
    public static final String[][] chapterTitles = {
        {"初上沙场", "极速行动", "攻击要害", "突如其来"},
        {"笑傲沙场", "血战三军", "踏血寻酋", "贼酋影踪", "一战功成"},
        {"再踏征程"},
        {"牛刀小试"}
    };

    // 解锁选项
    public static final String[] unlockOptions = {
        "开启全部关卡",
        "开启玛雅神殿",
        "开启祭祀圣井",
        "开启神罚之地"
    };

    // 道具描述
    public static final String[] itemDescriptions = {
        "回复1点体力",
        "正义的国王将大范围敌人全灭",
        "国王的军队将正面敌人全灭",
        "移动速度加成",
        "攻击力加成"
    };

    /**
     * Five short prices, the same count as itemDescriptions, so adding an item means extending
     * both arrays together. The largest entry here is 500, well inside the short maximum of 32767.
     */
    public static final short[] itemPrices = {80, 500, 150, 120, 120};

    /**
     * Its whole effect is the stage reset, so calling it again mid-game also puts stage back to 2.
     */
    public static void load() {
        resetStage();
    }

    /**
     * Overwrites whatever stage held before with 2, keeping no record of the earlier value.
     */
    public static void resetStage() {
        stage = (byte) 2;
    }

    /**
     * Private and empty, so the class cannot be instantiated and every member is reached
     * statically through the class name.
     */
    private GameData() {}
}
