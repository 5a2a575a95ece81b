/*
 * Holds a rectangle's four edges as shorts and fills them from a stream as big-endian shorts in
 * left, top, right, bottom order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * 一个Rect结构
 */
public class ShortRect {
	public short left;//边缘的左
	public short top;//上
	public short right;//右
	public short bottom;//下
	public void read(DataInputStream in) throws IOException
	{
		left = in.readShort();//读取short 类型的边界
		top = in.readShort();
		right = in.readShort();
		bottom = in.readShort();
	}
}
