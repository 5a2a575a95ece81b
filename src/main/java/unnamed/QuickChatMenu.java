/*
 * Provides LCDUI screens for choosing and editing ten preset battle chat lines, all kept as one
 * record in the RMS store "BattleQuickMsg". The constructor opens or creates the store, loads the
 * record if one exists, falls back to the built-in lines otherwise, builds the exclusive List and
 * registers itself as listener. showQuickChat shows that list. The edit command opens a form with
 * a text field for the selected line; save writes the whole array back, either as a new record or
 * over record 1, and then returns to the list. Back closes the store and returns to the game
 * canvas.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public class QuickChatMenu implements CommandListener {	
	private static List quickList;//快速对话
	private static Form editForm;//编辑表单	
	private static QuickChatMenu instance;
	
	/**
	 * This static array is replaced by the loaded lines. If loading yields nothing, it points at
	 * defaultMessages itself, so later edits change that array.
	 */
	public static String[] messages =
		new String[] {
			"顶不住，快来保护我！", "没药了，快给我加血！", "不给力啊，快给复活我！",
			"大家集中火力打BOSS啊！", "我当坦克，火力输出！", "我当奶妈，大家顶住！",			
			"这仗太难打了，快跑啊！", 
			"集中所有火力先干掉等级最高的那个人！","集中所有火力先干掉等级最低的那个人！",
			"召唤个怪物来帮忙！"};
	private static final String[] defaultMessages =
		new String[] {
			"顶不住，快来保护我！", "没药了，快给我加血！", "不给力啊，快给复活我！",
			"大家集中火力打BOSS啊！", "我当坦克，火力输出！", "我当奶妈，大家顶住！",			
			"这仗太难打了，快跑啊！", 
			"集中所有火力先干掉等级最高的那个人！","集中所有火力先干掉等级最低的那个人！",
			"召唤个怪物来帮忙！"};
	private RecordStore recordStore=null;	
	private String recordName="BattleQuickMsg";	
	//编辑相关	
	private int selectedIndex=-1;
	TextField textField=null;//内容输入框
	private Command saveCommand;
	private Command returnCommand;
	//返回命令
	private Command backCommand;
	private Command editCommand;
	public QuickChatMenu() {
		instance = this;
		try {
			// 读取存储的留言内容
			recordStore = openRecordStore(recordName);
			if (recordStore != null) {
				if (recordStore.getNumRecords() != 0) {
					// loadMessages returns null on any failure, which triggers the fallback below.
					messages = loadMessages(10);
				}				
			}
		} catch (Exception e) {
		}
		if(messages == null) {
			messages =defaultMessages;
		}
		quickList = new List("快速对话", Choice.EXCLUSIVE, messages, null);
		editCommand=new Command("编辑", Command.SCREEN, 0);
		backCommand=new Command("返回", Command.CANCEL, 0);
		quickList.addCommand(editCommand);
		quickList.addCommand(backCommand);
		quickList.setCommandListener(this);
	}
	
	public static void showQuickChat() {
		GameScreen.display.setCurrent(quickList);
	}
	
	public void commandAction(Command cmd, Displayable f) {
		// 编辑命令
		if (cmd==editCommand) {
			//弹出编辑框编辑
			editForm = new Form("编辑");
			textField=new TextField("内容:","",40,TextField.ANY);
			// getSelectedIndex returns -1 when nothing is selected; in that case no form is shown.
			selectedIndex=quickList.getSelectedIndex();
			if(selectedIndex==-1) {
				return ;
			}
			textField.setString(messages[selectedIndex]);
			editForm.append(textField);			
			// 保存命令
			saveCommand = new Command("保存", Command.SCREEN, 0);
			// 返回命令
			returnCommand = new Command("返回", Command.SCREEN, 0);
			editForm.addCommand(saveCommand);
			editForm.addCommand(returnCommand);
			GameScreen.display.setCurrent(editForm);
			editForm.setCommandListener(this);
		}
		// 保存命令
		else if (cmd == saveCommand) {			
			// 保存留言本内容			
			if(selectedIndex!=-1 &&textField!=null && !"".equals(textField.getString().trim())) {
				messages[selectedIndex]=textField.getString();
				try {
					if (recordStore == null) {
						return;
					}
					boolean result = false;
					// An empty store gets a new record, which the load and update paths then
					// expect to be record 1. Otherwise record 1 is overwritten. The list goes back
					// on screen only when the write succeeds.
					if (recordStore.getNumRecords() == 0) {
						// 存储一条数据
						result = saveMessages(messages, 10);
						if (result) {
							GameScreen.display.setCurrent(quickList);
							quickList.set(selectedIndex, messages[selectedIndex], null);
						}
					} else {
						// 更新数据到存储中
						result = updateMessages(messages, 10);
						if (result) {
							GameScreen.display.setCurrent(quickList);
							quickList.set(selectedIndex, messages[selectedIndex], null);
						}
					}					
				} catch (Exception e) {
				}
			}
			
		}
		// 返回命令
		else if (cmd == returnCommand) {
			GameScreen.display.setCurrent(quickList);
		}
		else if (cmd==backCommand) {
			returnToMain();
		}
	}
	private void returnToMain() {
		// Closes the store and sets it to null, then shows the game canvas and sets the player
		// mode to 0.
		if (recordStore != null) {
			try {
				recordStore.closeRecordStore();
			} catch (Exception e) {
			}
			recordStore = null;
		}
		GameScreen.display.setCurrent(GameScreen.instance);
		Game.player.setMode((byte) 0);
	}
	/**
	 * 打开一个存储
	 * 
	 * @param recordName
	 *            存储名
	 * @return 如果打开成功返回存储的实例，否则返回null
	 */
	public RecordStore openRecordStore(String recordName) {
		RecordStore rs = null;
		// RMS record store names are limited to 32 characters. Longer names, or a failed open,
		// return null instead of throwing. The true flag creates the store if it is missing.
		if (recordName.length() > 32) {
			return null;
		}
		try {
			rs = RecordStore.openRecordStore(recordName, true);
		} catch (Exception e) {
			return null;
		}
		return rs;
	}

	/**
	 * 把留言内容作为新记录存储起来
	 * 
	 * @param messages
	 *            留言内容的字符串数组
	 * @param maxSize
	 *            字符串数组的元素个数
	 * @return 存储成功返回true，若有异常返回false
	 */
	public boolean saveMessages(String[] messages, int maxSize) {
		// Writes the first maxSize entries with writeUTF into one byte array and adds it as a
		// single record. Any exception is printed and reported as false.
		boolean result = false;
		// 存储输出流
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			// 将每个条目依次写入输出流
			for (int i = 0; i < maxSize; i++) {
				dos.writeUTF(messages[i]);
			}
			// 所有条目存为同一条记录
			byte[] data = baos.toByteArray();
			recordStore.addRecord(data, 0, data.length);
			result = true;
			dos.close();
			baos.close();
			dos = null;
			baos = null;
		} catch (Exception e) {
			result = false;
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 从第一条记录读取留言内容
	 * 
	 * @param maxSize
	 *            留言内容的元素个数
	 * @return 读取到的留言内容，若有异常返回null
	 */
	public String[] loadMessages(int maxSize) {
		// Always reads record 1 and expects at least maxSize UTF strings in it. A missing record
		// or a short record gives null.
		String[] contents = new String[maxSize];
		try {
			// 数据读取输入流
			byte[] data = recordStore.getRecord(1);
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);
			// 读取每个条目
			for (int i = 0; i < maxSize; i++) {
				contents[i] = dis.readUTF();
			}
			bais.close();
			dis.close();
			bais = null;
			dis = null;
		} catch (Exception e) {
			contents = null;
		}
		return contents;
	}
	/**
	 * 把留言内容更新到第一条记录中
	 * 
	 * @param dataIds
	 *            留言内容的字符串数组
	 * @param maxSize
	 *            留言内容的元素个数
	 * @return 更新成功返回true，若有异常返回false
	 */
	public boolean updateMessages(String[] dataIds, int maxSize) {
		// Rewrites the whole array over record 1 in the same layout that loadMessages reads.
		boolean result = false;
		int recordId = 1;
		// 存放记录输出流
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			// 将留言存储区中的每一项写到recordStore中
			for (int i = 0; i < maxSize; i++) {
				dos.writeUTF(dataIds[i]);
			}
			byte[] data = baos.toByteArray();
			// 存储记录到recordStore中
			recordStore.setRecord(recordId, data, 0, data.length);
			dos.close();
			baos.close();
			result = true;
			dos = null;
			baos = null;
		} catch (Exception e) {
			result = false;
			e.printStackTrace();
		}
		return result;
	}
}
