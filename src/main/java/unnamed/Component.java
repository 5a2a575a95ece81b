package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * UI 组件基类
 * 所有 UI 组件的基类，提供基本属性和方法
 */
public abstract class Component {

    /** 默认字体 */
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /** 组件 X 坐标 */
    protected int x;

    /** 组件 Y 坐标 */
    protected int y;

    /** 组件宽度 */
    protected int width;

    /** 组件高度 */
    protected int height;

    /** 内边距 */
    protected int padding;

    /** 选中索引 */
    protected int selectedIndex = -1;

    /** 悬停索引 */
    protected int hoverIndex = -1;

    /** 是否可见 */
    protected boolean visible = true;

    /** 是否启用 */
    protected boolean enabled = true;

    /** 是否可获得焦点 */
    protected boolean focusable = true;

    /** 是否被选中 */
    protected boolean selected = false;

    /** 组件文本 */
    public String text = "";

    /** 父组件 */
    protected Component parent;

    /** 子组件列表 */
    protected Vector children = new Vector();

    // ==================== 布局方法 ====================

    /**
     * 获取组件高度
     * @return 高度
     */
    public int getHeight() {
        return height;
    }

    // ==================== 绘制方法 ====================

    /**
     * 绘制组件
     * @param g 图形上下文
     */
    public void paint(Graphics g) {
        // 子类实现
    }

    // ==================== 输入处理方法 ====================

    /**
     * 处理按键
     * @param key 按键代码
     */
    public void handleKey(int key) {
        // 子类实现
    }

    /** 进入回调 */
    public void onEnter() {
        // 子类实现
    }

    /** 显示回调 */
    public void onShow() {
        // 子类实现
    }

    // ==================== 属性方法 ====================

    /**
     * 获取文本
     * @return 文本内容
     */
    public String getText() {
        return text;
    }

    /**
     * 获取标签
     * @return 标签
     */
    public int getTag() {
        return -1;
    }

    /**
     * 是否可见
     * @return true=可见
     */
    public boolean isVisible() {
        return visible;
    }

    /**
     * 设置可见性
     * @param visible true=可见
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * 设置启用状态
     * @param enabled true=启用
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * 是否可获得焦点
     * @return true=可获得焦点
     */
    public boolean isFocusable() {
        return focusable;
    }

    /**
     * 设置可获得焦点
     * @param focusable true=可获得焦点
     */
    public void setFocusable(boolean focusable) {
        this.focusable = focusable;
    }

    /**
     * 设置边界
     * @param x X 坐标
     * @param y Y 坐标
     * @param width 宽度
     * @param height 高度
     */
    public void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * 设置位置
     * @param x X 坐标
     * @param y Y 坐标
     */
    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
