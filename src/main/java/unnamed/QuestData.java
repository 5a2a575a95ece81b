/*
 * Holds one task record: its header fields plus three lists of Quest entries (steps,
 * prerequisites, rewards), read in a fixed order from a DataInputStream. Instance helpers build
 * "title-targetName" keys from the steps, look up reward values by key, and build description
 * text. refreshActiveTask stores the rewards of the first key in the static activeTaskInfo. The
 * static members drive a short "任务进度" popup: setTaskLine updates the per-task lines and sizes the
 * popup, and drawTaskPanel shows it and empties the list about a second after it first appears.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class QuestData {
	// 任务名字
	public String title;
	public String subtitle;
	public String detail;
	public int parentId;
	public int id;
	public int category;
	public int typeIndex;
	public byte state;
	public byte level;
	public Vector steps=new Vector();
	public Vector prerequisites=new Vector();
	public Vector rewards=new Vector();
	public String note;
	public static Vector activeTasks = new Vector();
	public static final String[] taskTypeNames={"正常任务","重复任务","普通任务","收集任务"};	
	public static final String[] categoryNames={"主线任务","支线任务"};
	public static int panelX;
	public static int panelY;
	public static int panelWidth;
	public static int panelHeight;
	public static PagedText taskText;
	public static String pendingText;
	/**
	 * Replaces the line for an existing task id, or appends a new entry holding {Integer id,
	 * line}. Resetting shownTime to -1 restarts the one-second display window.
	 */
	public static void setTaskLine(int taskId, String line) {
		// 显示前的时间标识复位
		shownTime = -1;
		boolean found = false;
		// 添加现有的列表中没有这行的信息
		for (int i = 0; i < activeTasks.size(); i++) {
			Object[] info = ((Object[]) activeTasks.elementAt(i));
			int tempId = ((Integer) info[0]).intValue();
			if (tempId == taskId) {
				info[1] = line;
				found = true;
				break;
			}
		}
		if (!found) {
			Object[] info = new Object[2];
			info[0] = new Integer(taskId);
			info[1] = line;
			activeTasks.addElement(info);
		}
		// 重新计算所有任务的长度
		panelHeight = (activeTasks.size() + 1) * AppState.lineSpacing + 10;
		String taskLines = "";
		for (int i = 0; i < activeTasks.size(); i++) {
			String taskLine = (String) ((Object[]) activeTasks.elementAt(i))[1];
			taskLines = taskLines + taskLine;
			if (i < activeTasks.size() - 1) {
				taskLines = taskLines + "\n";
			}
		}
		// The joined lines are wrapped to the screen width minus 30. The panel width is then the
		// widest wrapped line plus a 25 px margin, and the panel is centred on screen.
		taskText = new PagedText(taskLines, GameScreen.screenWidth - 30, -1);
		panelWidth = 0;
		for (int i = 0; i < taskText.lines.length; i++) {
			int width = AppState.font.stringWidth(taskText.lines[i]);
			if (width + 25 > panelWidth) {
				panelWidth = width + 25;
			}
		}
		panelY = (GameScreen.screenHeight - panelHeight) >> 1;
		panelX = (GameScreen.screenWidth - panelWidth) >> 1;
	}

	public static void clearTasks() {
		activeTasks.removeAllElements();
	}
	/** 第一次显示的时间 */
	public static long shownTime;
	/**
	 * Returns at once when there are no lines. The first call records the time; a later call more
	 * than 1000 ms afterwards clears the list but still draws the old text for that frame. The
	 * call after that then returns early.
	 */
	public static void drawTaskPanel(Graphics g) {
		if (activeTasks.size() == 0) {
			return;
		}
		// 第一次显示的时间为1秒钟
		if (shownTime == -1) {
			shownTime = System.currentTimeMillis();
		} else {
			if (System.currentTimeMillis() - shownTime > 1000) {
				clearTasks();
			}
		}
		g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		// 信息背景框
		BaseWidget.drawAlignedFrame(g, panelX, panelY, panelWidth, panelHeight,
				991291, 15984063,
				13411183, 0);
		int start_x = panelX + 5;
		int start_y = panelY + 5;
		// 给任务标题加阴影
		UiHelper.drawShadowString(g, "任务进度", start_x,
				start_y, 0xfee072, 0x3e1403);
		// The body starts one line below the heading and is indented 10 px further than it.
		start_y += AppState.lineSpacing;
		start_x += 10;
		taskText.draw(g, start_x, start_y, 0xf0faae,0x3e1403);
	}

	// 查找在任务列表的步骤
	public Quest findStepById(int stepId) {
		for (int i = 0; i < steps.size(); i++) {
			Quest step = (Quest) steps.elementAt(i);
			if (step.id == stepId) {
				return step;
			}
		}
		return null;
	}

	public static short[] activeTaskInfo = null;
	public static short[] lastTaskInfo = null;
	/**
	 * Only the first key is looked up. findTaskInfo accepts only steps of type 0 or 1, while the
	 * key list also includes type 2, so a type-2 first key leaves activeTaskInfo null.
	 */
	public void refreshActiveTask() {
		Vector tasks = listTaskKeys();
		if (tasks.size() == 0) {
			activeTaskInfo = null;
		} else {
			String taskKey = String.valueOf(tasks.elementAt(0));
			activeTaskInfo = findTaskInfo(taskKey);
		}
	}

	/**
	 * Returns {rewardItem, rewardExp, rewardGold} for the first matching step, or null when no
	 * step matches.
	 */
	public short[] findTaskInfo(String key) {
		short[] results = null;
		for (int i = 0; i < steps.size(); i++) {
			Quest quest = (Quest) steps.elementAt(i);
			// 只查找类型为0或1的步骤
			if (quest.type == 0
					|| quest.type == 1) {
				String name = quest.title + "-" + quest.targetName;
				if (key.equals(name)) {
					results = new short[3];
					results[0] = quest.rewardItem;
					results[1] = quest.rewardExp;
					results[2] = quest.rewardGold;
					break;
				}
			}
		}
		return results;
	}

	/**
	 * 任务列表
	 */
	public Vector listTaskKeys() {
		Vector questInfo = new Vector();
		for (int i = 0; i < steps.size(); i++) {
			Quest quest = (Quest) steps.elementAt(i);
			if (quest.type == 0
					|| quest.type == 1
					|| quest.type == 2) {
				// Steps with an empty title or an empty target name give no key.
				if (!"".equals(quest.title) && !"".equals(quest.targetName)) {
					String name = quest.title + "-" + quest.targetName;
					questInfo.addElement(name);
				}
			}
		}
		return questInfo;
	}
	public byte getLevel() {
		return level;
	}
	/**
	 * 从输入流读取任务数据
	 * @param stream
	 */
	public void readFrom(DataInputStream stream) {
		// Fields must be read in exactly this stream order. Each list count is a signed byte, and
		// the entries are appended to the existing vectors. An IOException stops reading silently
		// and keeps whatever was read so far.
		try {
			this.parentId = stream.readInt();
			this.id = stream.readInt();
			this.category = (int) stream.readByte();
			this.typeIndex = (int) stream.readByte();
			this.state = stream.readByte();
			this.title = stream.readUTF();
			this.subtitle = stream.readUTF();
			this.detail = stream.readUTF();
			this.note = stream.readUTF();
			byte size = stream.readByte(); // 步骤数量
			for (int i = 0; i < size; ++i) {
				Quest step = new Quest();
				step.read(stream);
				steps.addElement(step);
			}
			size = stream.readByte(); // 前置条件数量
			for (int i = 0; i < size; ++i) {
				Quest data = new Quest();
				data.read(stream);
				prerequisites.addElement(data);
			}
			// The level byte sits between the prerequisite list and the reward list in the stream.
			level = stream.readByte();
			size = stream.readByte(); // 奖励数量
			for (int i = 0; i < size; ++i) {
				Quest data = new Quest();
				data.read(stream);
				rewards.addElement(data);
			}
		} catch (IOException e) {
		}
	}

	/**
	 * Writes parentId, state, the four strings and the three counted lists. It leaves out id,
	 * category, typeIndex and level, so its layout differs from the one readFrom reads. Returns
	 * null if an IOException occurs.
	 */
	public byte[] toBytes() {
		byte[] data = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		byte[] temp = null;
		try {
			dos.writeInt(this.parentId);
			dos.writeByte(this.state);
			dos.writeUTF(this.title);
			dos.writeUTF(this.subtitle);
			dos.writeUTF(this.detail);
			dos.writeUTF(this.note);
			dos.writeByte(this.steps.size());
			for (int i = 0; i < this.steps.size(); ++i) {
				temp = ((Quest) steps.elementAt(i)).serialize();
				dos.write(temp);
			}
			dos.writeByte(this.prerequisites.size());
			for (int i = 0; i < this.prerequisites.size(); ++i) {
				temp = ((Quest) prerequisites.elementAt(i)).serialize();
				dos.write(temp);
			}
			dos.writeByte(this.rewards.size());
			for (int i = 0; i < this.rewards.size(); ++i) {
				temp = ((Quest) rewards.elementAt(i)).serialize();
				dos.write(temp);
			}
			data = baos.toByteArray();
			dos.close();
			baos.close();
			baos = null;
			dos = null;
			temp = null;
		} catch (IOException e) {
		}
		return data;
	}

	/**
	 * typeIndex must be between 0 and 3 and category between 0 and 1, because they index these
	 * arrays directly.
	 */
	public String typeName() {
		return taskTypeNames[typeIndex];
	}

	public String categoryName() {
		return categoryNames[category];
	}

	/**
	 * The step descriptions are joined with newlines, with no newline after the last one.
	 */
	public String stepsText() {
		String text = "";
		for (int i = 0; i < steps.size(); ++i) {
			Quest data = (Quest) steps.elementAt(i);
			text += data.describe();
			if (i < steps.size() - 1) {
				text += "\n";
			}
		}
		return text;
	}

	// 显示标题下面的说明
	public String[] firstTwoStepTexts() {
		// Returns the descriptions of at most the first two steps; there are fewer when the task
		// has fewer steps.
		int size = steps.size() >= 2 ? 2 : steps.size();
		String[] texts = new String[size];
		for (int i = 0; i < texts.length; i++) {
			Quest data = (Quest) steps.elementAt(i);
			texts[i] = data.describe();
		}
		return texts;
	}
}
