package unnamed;

import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Holds stage state in static fields, so only one stage is loaded at a time and loadStage
 * overwrites the previous one.
 */
public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    private static long randomSeed;
    private static byte[] soundData;
    private int[][] frameTable;

    private int[] lookupTable = new int[256];
    private byte[][] dataChunks = new byte[128][];
    private static int[] scratch = new int[2];

    private String[] mimeTypes = {
            "audio/amr",
            "audio/midi",
            "audio/mpeg",
            "audio/x-wav",
            "audio/x-caf"};
    private Player[] players = new Player[1];
    private int[] playerStates = new int[1];

    private static int angleSeed;
    private int currentItem;
    private static int keyState;
    private static int[] spriteX;
    private static int[] musicOffsets;
    private static byte cursorIndex;
    private static int mapWidth;
    private static int mapHeight;
    private static int minTileX;
    private static int jumpHeight;
    private static int fallSpeed;
    private static int maxTileY;
    private static int bossPhase;
    private static short[][] frames;
    private static short[] boundaryPoints;
    private static short[] dirCounts = new short[4];
    private static byte[] heightMap;
    private static byte[] shadeMap;
    private static int[] enemyTypes;
    private static int[] projected;
    private static int camAngle;
    private static int hasPulse;
    private static int targetX;
    private static int targetY;
    private static int anchorX;
    private static int anchorY;
    private static int terrainType;
    private static int startX;
    private static int startY;
    private static int aimAngle;
    private static short baseValue;
    private static byte currentLevel;
    private static int activeTrack = -1;
    private static int[][] levelTable;
    private static short bestTile;
    private static byte[] boostState = new byte[2];
    private static byte boost;
    private static byte fogDensity;
    private static int cloudOffset;
    private static int cloudSpeed;
    private static byte selectedSlot;
    private static byte dayPhase;

    /**
     * Drops the per-stage geometry and maps. projected is cleared only when frames is non-null, so
     * it can outlive a call made after frames was already released.
     */
    private static void releaseBuffers() {
        if (frames != null) {
            for (int i = 0; i < frames.length; i++) {
                if (frames[i] != null) {
                    frames[i] = null;
                }
            }

            frames = null;
            projected = null;
        }

        heightMap = null;
        shadeMap = null;
        boundaryPoints = null;
    }

    /**
     * Parses one stage: block paths, height and shade maps, trailing direction pairs, the boundary
     * path and the start position. Resource pack 0 or 5 is loaded around the parse and unloaded at
     * the end.
     */
    private void loadStage(boolean isFirstStage) {
        int stageIndex;
        // activeTrack 不为 -1 时随机选择关卡
        if (activeTrack != -1) {
            // 以系统毫秒数作为随机种子
            randomSeed = System.currentTimeMillis();
            // With a track active, the stage is random in 0..17 and the slot is overwritten with
            // it, so levelTable is not consulted.
            selectedSlot = (byte) (stageIndex = nextRandom(18));
        } else {
            // 从 levelTable[当前等级][2 + 当前槽位] 读取关卡编号（从 1 开始）
            stageIndex = levelTable[currentLevel][2 + selectedSlot] - 1;
        }

        // 前 9 关与之后的关卡使用不同的资源包
        loadPack(stageIndex < 9 ? 0 : 5);

        // --- 关卡结构数据解析 ---
        byte[] stageData = getImageData(spriteX[stageIndex << 1]);
        int offset = 0;
        // 获取最后一个字节作为总块数
        frames = new short[stageData[stageData.length - 1]][];
        boundaryPoints = null;
        int maxFrameLen = 0;
        cursorIndex = 0;

        // --- 读取全局属性 (8字节头部) ---
        minTileX = (stageData[offset++] & 255) + ((stageData[offset++] & 255) << 8);
        jumpHeight = (stageData[offset++] & 255) + ((stageData[offset++] & 255) << 8);
        fallSpeed = (stageData[offset++] & 255) + ((stageData[offset++] & 255) << 8);
        maxTileY = (stageData[offset++] & 255) + ((stageData[offset++] & 255) << 8);

        // --- 循环处理每一个块 ---
        for (int blockIdx = 0; blockIdx < frames.length; blockIdx++) {
            // 1. 动态分配路径空间
            frames[blockIdx] = new short[7 + ((stageData[offset++] & 255) << 1)];
            if (frames[blockIdx].length > maxFrameLen) {
                maxFrameLen = frames[blockIdx].length;
            }

            // 2. 读取块类型
            frames[blockIdx][0] = (short)(stageData[offset++] & 255);

            // 3. 读取起点 (x, y)
            for (int idx = 5; idx < 7; idx++) {
                // Coordinates are shifted left by 4 into fixed point. Values above 2047 overflow
                // the short.
                frames[blockIdx][idx] = (short)(((stageData[offset++] & 255) + ((stageData[offset++] & 255) << 8)) << 4);
            }

            // 4. 处理路径点 (压缩编码)
            for (int pathIdx = 7; pathIdx < frames[blockIdx].length - 2; pathIdx += 2) {
                int opcode;
                if ((opcode = stageData[offset++] & 255) == 136) {
                    // 格式 136：直接读 4 字节的绝对坐标
                    frames[blockIdx][pathIdx] = (short)(((stageData[offset++] & 255) + ((stageData[offset++] & 255) << 8)) << 4);
                    frames[blockIdx][pathIdx + 1] = (short)(((stageData[offset++] & 255) + ((stageData[offset++] & 255) << 8)) << 4);
                } else {
                    // 格式纯1字节：高4位是相对上一个点的x位移，低4位是y位移
                    frames[blockIdx][pathIdx] = (short)(frames[blockIdx][pathIdx - 2] + ((opcode >> 4) - 8 << 4));
                    frames[blockIdx][pathIdx + 1] = (short)(frames[blockIdx][pathIdx - 1] + ((opcode & 15) - 8 << 4));
                }
            }

            // 5. 闭合路径：最后一个点等于起点
            frames[blockIdx][frames[blockIdx].length - 2] = frames[blockIdx][5];
            frames[blockIdx][frames[blockIdx].length - 1] = frames[blockIdx][6];

            // 6. 记录类型 7 与类型 6 块的起点
            if (frames[blockIdx][0] == 7) {
                // This is shifted by a further 4 bits. If several blocks have type 7 or type 6,
                // the last one wins.
                anchorX = frames[blockIdx][5] << 4;
                anchorY = frames[blockIdx][6] << 4;
            } else if (frames[blockIdx][0] == 6) {
                targetX = frames[blockIdx][5] << 4;
                targetY = frames[blockIdx][6] << 4;
            }
        }

        // --- 级别地形高度图 (HeightMap) 生成 ---
        byte[] rawHeightData = getImageData(spriteX[(stageIndex << 1) + 1]);
        // Map dimensions are signed bytes, so sizes above 127 come out negative and the allocation
        // fails.
        mapWidth = rawHeightData[0];
        mapHeight = rawHeightData[1];

        // 初始化高度图数组 (mapWidth * mapHeight)
        heightMap = new byte[mapWidth * mapHeight];
        shadeMap = new byte[mapWidth * mapHeight];
        enemyTypes = new int[100];

        // 全部初始化为 -1
        for (int idx = 0; idx < 100; idx++) {
            enemyTypes[idx] = -1;
        }

        // 将数据从索引 2 开始拷贝
        System.arraycopy(rawHeightData, 2, heightMap, 0, heightMap.length);

        // 96 减去平均高度
        int totalHeight = 0;
        for (int idx = 0; idx < heightMap.length; idx++) {
            totalHeight += heightMap[idx];
        }
        // heightMap must be non-empty, or this divides by zero. averageHeight shifts the heights
        // so that their mean sits at 96.
        int averageHeight = 96 - totalHeight / heightMap.length;

        // --- 基于 3x3 卷积的光影(Shadow Map)简易生成 ---
        int[] kernel = new int[9];
        for (int idx = 0; idx < 9; idx++) {
            // Each kernel weight is the cosine of the direction to that neighbour. The centre
            // entry uses angleOf(0,0).
            kernel[idx] = cosDegrees(angleOf(idx / 3 - 1, 1 - idx % 3) >> 4);
        }

        int pixelIdx = 0;
        for (int wy = 0; wy < mapHeight; wy++) {
            for (int wx = 0; wx < mapWidth; wx++) {
                // 边界处理
                if (wy == 0 || wx == 0 || wy == mapHeight - 1 || wx == mapWidth - 1) {
                    shadeMap[pixelIdx] = 32;
                } else {
                    // 卷积核心运算：伪3D阴影
                    int sum = -heightMap[pixelIdx];
                    for (int k = 0; k < 9; k++) {
                        int neighborHeight = averageHeight + heightMap[(pixelIdx + ((k % 3) - 1) + (((k / 3) - 1) * mapWidth))];
                        if (neighborHeight > 96) neighborHeight = 96;
                        sum += kernel[k] * neighborHeight;
                    }
                    // 归一化并应用曲线平滑
                    shadeMap[pixelIdx] = (byte)(32 + (sum >> 12));
                    if (shadeMap[pixelIdx] < 0) shadeMap[pixelIdx] = 0;
                    else if (shadeMap[pixelIdx] > 64) shadeMap[pixelIdx] = 64;
                    shadeMap[pixelIdx] = (byte)(64 - ((64 - shadeMap[pixelIdx]) * (64 - shadeMap[pixelIdx]) >> 6));
                }
                pixelIdx++;
            }
        }

        // --- 计算最大投影描述符空间 ---
        projected = new int[7 + ((maxFrameLen - 7 >> 1) << 2)];

        // 剩余字节为成对的 16 位数值，写入 dirCounts
        while (offset != stageData.length - 1) {
            dirCounts[cursorIndex << 1] = (short)((stageData[offset++] & 255) + ((stageData[offset++] & 255) << 8));
            dirCounts[(cursorIndex << 1) + 1] = (short)((stageData[offset++] & 255) + ((stageData[offset++] & 255) << 8));
            cursorIndex++;
        }

        // --- 后处理：路径几何平滑 ---
        for (int i = 0; i < frames.length; i++) {
            // 1. 对路径做平滑处理
            frames[i] = smoothPath(frames[i]);

            // 2. 更新 BBox (包络体: [1,2,3,4]=[minX, minY, maxX, maxY])
            int endPtr = frames[i].length - 2;
            // The bounding box is seeded from the start point after smoothing. The closing
            // duplicate point is excluded from the scan.
            frames[i][1] = frames[i][3] = frames[i][5];
            frames[i][2] = frames[i][4] = frames[i][6];

            for (int j = 7; j < endPtr; j += 2) {
                if (frames[i][j] < frames[i][1]) frames[i][1] = frames[i][j];
                else if (frames[i][j] > frames[i][3]) frames[i][3] = frames[i][j];

                if (frames[i][j + 1] < frames[i][2]) frames[i][2] = frames[i][j + 1];
                else if (frames[i][j + 1] > frames[i][4]) frames[i][4] = frames[i][j + 1];
            }
        }

        // --- 计算缩放因子 ---
        if ((fallSpeed - minTileX) * 40 > (maxTileY - jumpHeight) * 90) {
            bossPhase = (720 << 5) / (fallSpeed - minTileX);
        } else {
            bossPhase = (320 << 5) / (maxTileY - jumpHeight);
        }

        offset = 0;

        // 读取边界路径数据
        byte[] 图块数据 = getImageData(musicOffsets[stageIndex]);
        // Byte 0 is the point count, so parsing starts at 1.
        offset++;
        boundaryPoints = new short[7 + ((图块数据[0] & 255) << 1)];

        // 读取边界路径起点
        for (int idx = 5; idx < 7; idx++) {
            boundaryPoints[idx] = (short)(((图块数据[offset++] & 255) + ((图块数据[offset++] & 255) << 8)) << 4);
        }

        // 解码边界路径点 (编码同上)
        for (int idx = 7; idx < boundaryPoints.length - 2; idx += 2) {
            int code;
            if ((code = 图块数据[offset++] & 255) == 136) {
                boundaryPoints[idx] = (short)(((图块数据[offset++] & 255) + ((图块数据[offset++] & 255) << 8)) << 4);
                boundaryPoints[idx + 1] = (short)(((图块数据[offset++] & 255) + ((图块数据[offset++] & 255) << 8)) << 4);
            } else {
                boundaryPoints[idx] = (short)(boundaryPoints[idx - 2] + ((code >> 4) - 8 << 4));
                boundaryPoints[idx + 1] = (short)(boundaryPoints[idx - 1] + ((code & 15) - 8 << 4));
            }
        }
        boundaryPoints[boundaryPoints.length - 2] = boundaryPoints[5];
        boundaryPoints[boundaryPoints.length - 1] = boundaryPoints[6];

        boundaryPoints = smoothPath(boundaryPoints);

        // --- 确定起始位置 ---
        if (activeTrack == 1) {
            chooseTarget();
        } else if (activeTrack == 2) {
            chooseFarTarget();
        } else {
            cloudOffset = anchorX;
            cloudSpeed = anchorY;
            fogDensity = 100;
            dayPhase = 0;
            startX = cloudOffset;
            startY = cloudSpeed;
            aimAngle = fogDensity;
        }

        // Both the best tile and the camera start at the target nearest the start position.
        bestTile = baseValue = findNearestTarget(startX, startY);
        camAngle = baseValue;

        resetPlayers();

        boostState[0] = (byte)(nextRandom(16) + 1);
        boostState[1] = (byte)nextRandom(90);

        // boost 逐步向 0 回归
        if (boost > 0) {
            --boost;
        } else if (boost < 0) {
            ++boost;
        }

        // 33 is binary 100001, so levels 0 and 5 never re-roll boost. Elsewhere a zero boost
        // becomes a random value from -16 to -9.
        if (boost == 0 && (33 >> currentLevel & 1) == 0) {
            boost = (byte)(nextRandom(8) - 16);
        }

        if (boost > 0 && boostState[0] < 12) {
            boostState[0] += nextRandom(4);
        }

        // 第 0 关使用固定值
        if (currentLevel == 0) {
            boostState[1] = 90;
            boostState[0] = 1;
        }

        hasPulse = boost <= 0 ? 0 : 1;

        terrainType = getZoneAt(cloudOffset, cloudSpeed);
        // The same pack index is released that was loaded above, so the two must stay matched.
        unloadPack(stageIndex < 9 ? 0 : 5);
    }
}
