/*
 * Stores a waypoint route for one map and moves the player along it, making one decision per call.
 * load reads the map id and points. locatePath then takes the point nearest the player as start
 * and the point nearest the target as end, or sets both to -1 to walk straight. walk is called
 * repeatedly: walkStep goes from -1 (heading to the start point), through the indices toward the
 * end point, to -2 (heading to the target). Each call either issues one moveToward or, on reaching
 * a point, only advances the step. When the player is on another map, walk only stops any
 * movement.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

// 路径导航器 - 用于寻路和自动移动
public class PathNavigator
{
    // 地图ID
    public short mapId;
    // X和Y坐标数组（路径点）
    public short[] pathX;
    public short[] pathY;
    
    // 当前位置
    public short curX;
    public short curY;
    // 起始点索引
    public int startIndex;
    
    // 目标位置
    public short targetX;
    public short targetY;
    // 结束点索引
    public int endIndex;
    // 当前行走步骤
    public int walkStep;
    
    public PathNavigator() {
        // -1 means not yet at the start point, -2 means past the end point and heading to the
        // target, and any other value is the index of the point being approached.
        this.walkStep = -1;
        // Stays -1, with no points, until load runs.
        this.mapId = -1;
        this.pathX = null;
        this.pathY = null;
    }
    
    // 定位路径
    public boolean locatePath(final short curX, final short curY, final short targetX, final short targetY) {
        this.curX = curX;
        this.curY = curY;
        this.targetX = targetX;
        this.targetY = targetY;
        
        // 计算当前位置到目标的初始距离
        int dx;
        if (curX > targetX) {
            dx = curX - targetX;
        }
        else {
            dx = targetX - curX;
        }
        int dy;
        if (curY > targetY) {
            dy = curY - targetY;
        }
        else {
            dy = targetY - curY;
        }
        // 直线距离的平方
        int directDist = dx * dx + dy * dy;
        // Squared distances are compared throughout. A point replaces the current index only if it
        // is strictly nearer, so ties keep the lower index.
        int minDist = 20480000;
        this.startIndex = 0;
        
        // 如果有路径数据，查找最近的起点
        if (this.pathY != null && this.pathX != null) {
            for (int i = 0; i < this.pathX.length; ++i) {
                // 计算到路径点的X距离
                int tempX;
                if (this.pathX[i] > curX) {
                    tempX = this.pathX[i] - curX;
                }
                else {
                    tempX = curX - this.pathX[i];
                }
                // 计算到路径点的Y距离
                int tempY;
                if (this.pathY[i] > curY) {
                    tempY = this.pathY[i] - curY;
                }
                else {
                    tempY = curY - this.pathY[i];
                }
                int dist = tempX * tempX + tempY * tempY;
                // 如果这个点更近，更新起点索引
                if (dist < minDist) {
                    this.startIndex = i;
                    minDist = dist;
                }
            }
            // 查找到目标的最近路径点
            int distToEnd = 10240000;
            this.endIndex = 0;
            for (int j = 0; j < this.pathX.length; ++j) {
                // 计算到目标的X距离
                int endDx;
                if (this.pathX[j] > targetX) {
                    endDx = this.pathX[j] - targetX;
                }
                else {
                    endDx = targetX - this.pathX[j];
                }
                // 计算到目标的Y距离
                int endDy;
                if (this.pathY[j] > targetY) {
                    endDy = this.pathY[j] - targetY;
                }
                else {
                    endDy = targetY - this.pathY[j];
                }
                int endDist = endDx * endDx + endDy * endDy;
                // 如果这个点更近，更新终点索引
                if (endDist < distToEnd) {
                    this.endIndex = j;
                    distToEnd = endDist;
                }
            }
            // 如果直接移动更快，不使用路径
            if (directDist < minDist + distToEnd) {
                this.startIndex = -1;
                this.endIndex = -1;
            }
            // The reset makes walk head for the start point first; mapId keeps the loaded value.
            this.walkStep = -1;
            return true;
        }
        // Without points, mapId becomes -1 and false is returned.
        this.mapId = -1;
        return false;
    }
    
    // 步行移动
    public void walk() {
        // 检查地图是否正确
        if (Game.player.mapId != this.mapId) {
            // When the player is on another map, a moving player is stopped and nothing else
            // happens.
            if (Game.player.isMoving()) {
                Game.player.moveTo(false, (short)0, (short)0, (short)0);
            }
            return;
        }
        short nextX;
        short nextY;
        // 没有有效路径时直接走向目标
        if (this.startIndex == -1 || this.endIndex == -1) {
            // 检查是否到达目标
            if (Game.player.posX == this.targetX && Game.player.posY == this.targetY) {
                if (Game.player.isMoving()) {
                    Game.player.moveTo(false, (short)0, (short)0, (short)0);
                }
                // On arrival hostileTarget.accept(4) is called either when BattleUi.itemTable has
                // no current map (null table or id -1) or when the player stands on that table's
                // map and offsets.
                if (BattleUi.itemTable == null || BattleUi.itemTable.currentId == -1) {
                    Game.player.moveTo(false, (short)0, (short)0, (short)0);
                    if (Game.player.hostileTarget != null) {
                        Game.player.hostileTarget.accept(4);
                    }
                }
                // 检查是否在追踪目标位置
                if (BattleUi.itemTable != null && Game.player.mapId == BattleUi.itemTable.currentId && Game.player.posX == BattleUi.itemTable.offsetX && Game.player.posY == BattleUi.itemTable.offsetY) {
                    Game.player.moveTo(false, (short)0, (short)0, (short)0);
                    if (Game.player.hostileTarget != null) {
                        Game.player.hostileTarget.accept(4);
                    }
                }
                return;
            }
            nextX = this.targetX;
            nextY = this.targetY;
        }
        else {
            // 如果还未开始移动路径
            if (this.walkStep == -1) {
                // 检查是否到达路径起点
                if (Game.player.posX == this.pathX[this.startIndex] && Game.player.posY == this.pathY[this.startIndex]) {
                    // If applyState returns true, the player is stopped and the step is not
                    // advanced, so the same point is checked again on the next call.
                    if (Game.player.applyState()) {
                        Game.player.moveTo(false, (short)0, (short)0, (short)0);
                        return;
                    }
                    // 决定移动方向
                    if (this.startIndex < this.endIndex) {
                        this.walkStep = this.startIndex + 1;
                    }
                    else if (this.startIndex > this.endIndex) {
                        this.walkStep = this.startIndex - 1;
                    }
                    else {
                        this.walkStep = -2;
                    }
                    // Reaching a point only updates the step; the next call issues the move.
                    return;
                }
                nextX = this.pathX[this.startIndex];
                nextY = this.pathY[this.startIndex];
            }
            // 如果在向终点移动
            else if (this.walkStep == -2) {
                // 检查是否到达终点
                if (Game.player.posX == this.targetX && Game.player.posY == this.targetY) {
                    if (Game.player.isMoving()) {
                        Game.player.moveTo(false, (short)0, (short)0, (short)0);
                    }
                    if (BattleUi.itemTable == null || BattleUi.itemTable.currentId == -1) {
                        Game.player.moveTo(false, (short)0, (short)0, (short)0);
                        if (Game.player.hostileTarget != null) {
                            Game.player.hostileTarget.accept(4);
                        }
                    }
                    // 检查目标定位
                    if (BattleUi.itemTable != null && Game.player.mapId == BattleUi.itemTable.currentId && Game.player.posX == BattleUi.itemTable.offsetX && Game.player.posY == BattleUi.itemTable.offsetY) {
                        Game.player.moveTo(false, (short)0, (short)0, (short)0);
                        if (Game.player.hostileTarget != null) {
                            Game.player.hostileTarget.accept(4);
                        }
                    }
                    return;
                }
                nextX = this.targetX;
                nextY = this.targetY;
            }
            else {
                // 在路径中间移动
                if (Game.player.posX == this.pathX[this.walkStep] && Game.player.posY == this.pathY[this.walkStep]) {
                    if (Game.player.applyState()) {
                        Game.player.moveTo(false, (short)0, (short)0, (short)0);
                        return;
                    }
                    // 检查是否到达路径终点
                    if (this.walkStep == this.endIndex) {
                        this.walkStep = -2;
                    }
                    // 决定下一个移动步骤
                    else if (this.startIndex < this.endIndex) {
                        ++this.walkStep;
                    }
                    else {
                        --this.walkStep;
                    }
                    return;
                }
                nextX = this.pathX[this.walkStep];
                nextY = this.pathY[this.walkStep];
            }
        }
        // 移动到计算出的位置
        Game.player.moveToward(nextX, nextY);
    }
    
    // 从输入流加载路径数据
    public void load(final DataInputStream dataInputStream) {
        // A read error is swallowed, and the fields keep whatever was read up to that point.
        try {
            // 读取地图ID
            this.mapId = dataInputStream.readShort();
            // 读取路径点数量
            final short count = (short)dataInputStream.readByte();
            // 创建数组
            this.pathX = new short[count];
            this.pathY = new short[count];
            // 读取X坐标
            for (int i = 0; i < count; ++i) {
                this.pathX[i] = dataInputStream.readShort();
            }
            // 读取Y坐标
            for (int j = 0; j < count; ++j) {
                this.pathY[j] = dataInputStream.readShort();
            }
        }
        catch (IOException ex) {}
    }
}
