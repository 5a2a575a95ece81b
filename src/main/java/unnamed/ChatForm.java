/*
 * Builds and drives a chat input screen: a form with a message field, either a whisper target
 * field and list or a channel list, plus an emote list and an editable seven-entry quick-chat
 * list. The form, the lists and the building instance are static, so one construction serves later
 * open() calls. The next constructor builds a fresh form once exitChat, the insert-item command or
 * the insert-task command has nulled chatForm. commandAction handles every soft key. Sending
 * validates the text, adds a whisper prefix, maps the channel to a code and sends a type-22 packet
 * that also carries the static pending values. Quick-chat edits are kept in the RMS store
 * "quickMsg" as one record of seven UTF strings.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

// 聊天输入界面
public class ChatForm implements CommandListener, ItemStateListener
{
    /* ------------------------------------------------------------------ */
    /*  实例字段                                                           */
    /* ------------------------------------------------------------------ */
    private byte[] lock = new byte[0];
    /**
     * Popup (type 4) of channel names, added to the form only outside whisper mode. sendMessage
     * reads its selection in both modes, so in whisper mode the code comes from whichever entry is
     * selected, the first by default.
     */
    private ChoiceGroup channelChoice;
    /**
     * Popup of whisper names. The constructor fills it from the player's quests entries, with one
     * empty entry when there are none, while setWhisperTarget refills it from whisperTargets.
     */
    private ChoiceGroup whisperChoice;
    private TextField whisperField;
    private TextField messageField;

    private Command sendCommand;
    private Command insertEmoteCommand;
    private Command emoteOkCommand;
    private Command quickOkCommand;
    /**
     * Lines shown as plain StringItems below the input controls each time the form is built; the
     * constructor reads this vector but never clears it.
     */
    public static Vector messageItems;
    private Command closeCommand;
    private Command backCommand;
    private Command quickChatCommand;
    private Command insertItemCommand;
    private Command insertTaskCommand;
    private Command editCommand;
    private Command saveCommand;
    private Command returnCommand;

    /* ------------------------------------------------------------------ */
    /*  静态字段                                                           */
    /* ------------------------------------------------------------------ */
    private static final String[] channelNames = {
        "地区", "世界", "小队", "公会", "阵营", "阵营号角", "世界号角"
    };
    private static final String[] quickMessages = {
        "你好", "谢谢", "你在哪里？", "对不起！", "不好意思！", "再见", "来组队啊！"
    };
    private static final String[] emotes = {
        "微笑", "大笑", "泪目", "大哭", "汗~", "疑问", "再见",
        "发怒", "睡觉", "脸红", "呕吐", "抓狂", "黑脸", "黑线",
        "挖鼻", "好色", "鄙视", "装酷"
    };
    /**
     * Active quick-chat texts, indexed in step with quickChatList. Construction replaces them with
     * the stored record, and the save command edits them in place.
     */
    private static String[] quickChat = {
        "你好", "谢谢", "你在哪里？", "对不起！", "不好意思！", "再见", "来组队啊！"
    };

    /**
     * Names that setWhisperTarget copies into the whisper list; the new target itself is not added
     * here.
     */
    public static Vector whisperTargets = new Vector();
    public static String whisperTarget = null;
    /**
     * Carries the typed text across the bag and task-list screens; the constructor puts it into
     * the message field and then empties it.
     */
    public static String messageText = "";
    /**
     * Label suffix shown after a failed send; sendMessage overwrites it with the reason.
     */
    public static String emptyHint = "(不允许发送空消息)";
    public static boolean whisperMode = false;       // true=密语模式
    public static boolean bagRequested = false;
    public static boolean taskListRequested = false;

    /**
     * Values written into the next sent packet in the order type, count, extra, and then reset to
     * -1, 0 and -1.
     */
    public static int pendingType = -1;
    public static int pendingExtra = -1;
    public static int pendingCount = 0;

    static {
        messageItems = new Vector();
    }

    /**
     * Non-null while a built chat form exists. The constructor returns early when it is set, and
     * it is nulled on exit or when leaving for the bag or task list.
     */
    private static Form chatForm;
    private static List emoteList;
    private static List quickChatList;
    private static Form editForm;
    /**
     * The object that built the current form; setWhisperTarget updates its controls, and a later
     * constructor call does not replace it while the form exists.
     */
    private static ChatForm instance;

    /**
     * Opened in the constructor and closed by closeStore; while it is null the save command
     * changes only memory.
     */
    private RecordStore recordStore;
    private String recordName;
    /**
     * Index of the quick-chat entry being edited, -1 when none.
     */
    private int editIndex;
    /**
     * Caret of the message field captured when the quick-chat list opens, so the chosen phrase
     * goes where the user left off.
     */
    private int caretPos;
    /**
     * Set to 1 by sendMessage for choice positions 5 and 6, written as the packet's last int, then
     * reset to 0.
     */
    private int specialChannel;
    private TextField editField;

    /* ------------------------------------------------------------------ */
    /*  静态方法                                                           */
    /* ------------------------------------------------------------------ */
    public static void open() {
        // Shows the static form; a constructor must have built it first, since it is null after
        // exitChat.
        GameScreen.display.setCurrent(chatForm);
    }

    public static void setWhisperTarget(String name) {
        // An empty name is ignored and the previous target stays.
        if (name.equals("")) {
            return;
        }
        // With a live form, copies the name into the whisper field and rebuilds the whisper list
        // from whisperTargets. Without a form only the static name is kept, and the next
        // constructor puts it into the field.
        whisperTarget = new String(name);
        if (instance != null) {
            instance.whisperField.setString(whisperTarget);
            instance.whisperChoice.deleteAll();
            for (int i = 0; i < whisperTargets.size(); ++i) {
                instance.whisperChoice.append((String) whisperTargets.elementAt(i), null);
            }
        }
    }

    /* ------------------------------------------------------------------ */
    /*  构造函数                                                           */
    /* ------------------------------------------------------------------ */
    public ChatForm(final String s) {
        // These fields are set before the guard, so a call while a form already exists gives an
        // object whose controls stay null.
        this.recordStore = null;
        this.recordName = "quickMsg";
        this.editIndex = -1;
        this.caretPos = 0;
        this.specialChannel = 0;
        this.editField = null;
        synchronized (this.lock) {
            if (ChatForm.chatForm != null) {
                return;
            }
            instance = this;
            ChatForm.chatForm = new Form(s);
            this.messageField = new TextField("消息内容:", "", 40, 0);
            // Restores text saved by the insert-item or insert-task command; messageText is
            // emptied further down once used.
            this.messageField.setString(ChatForm.messageText);
            ChatForm.chatForm.append(this.messageField);
            this.whisperField = new TextField("私聊对象: ", "", 7, 0);
            if (ChatForm.whisperTarget != null) {
                this.whisperField.setString(ChatForm.whisperTarget);
            }
            this.whisperChoice = new ChoiceGroup("私聊对象列表：", 4, new String[0], null);
            final int size = Game.player.quests.size();
            if (size == 0) {
                this.whisperChoice.append("", null);
            }
            else {
                for (int i = 0; i < size; ++i) {
                    this.whisperChoice.append(((ScoreEntry) Game.player.quests.elementAt(i)).name, null);
                }
            }
            this.channelChoice = new ChoiceGroup("频道", 4, new String[0], null);
            // A stored current channel is listed first and the rest follow in their usual order
            // without it, so it is preselected. E.g. stored 公会 gives 公会, 地区, 世界, 小队, 阵营, 阵营号角,
            // 世界号角.
            final Object value = Game.getValue("curChatChannel");
            if (value != null) {
                this.channelChoice.append(value.toString(), null);
                for (int j = 0; j < ChatForm.channelNames.length; ++j) {
                    if (!value.toString().equals(ChatForm.channelNames[j])) {
                        this.channelChoice.append(ChatForm.channelNames[j], null);
                    }
                }
            }
            else {
                for (int k = 0; k < ChatForm.channelNames.length; ++k) {
                    this.channelChoice.append(ChatForm.channelNames[k], null);
                }
            }
            // Whisper mode decides which controls appear: the target field and list, or the
            // channel list.
            if (ChatForm.whisperMode) {
                ChatForm.chatForm.append(this.whisperField);
                ChatForm.chatForm.append(this.whisperChoice);
            }
            else {
                ChatForm.chatForm.append(this.channelChoice);
            }
            // Command type 4 is OK, 1 is SCREEN and 2 is BACK.
            this.sendCommand = new Command("发送", 4, 0);
            this.insertEmoteCommand = new Command("插入表情", 1, 0);
            ChatForm.chatForm.addCommand(this.sendCommand);
            ChatForm.chatForm.addCommand(this.insertEmoteCommand);
            this.closeCommand = new Command("关闭", 2, 0);
            this.quickChatCommand = new Command("快速聊天", 1, 0);
            this.insertItemCommand = new Command("插入物品", 1, 0);
            this.insertTaskCommand = new Command("插入任务", 1, 0);
            ChatForm.chatForm.addCommand(this.closeCommand);
            ChatForm.chatForm.addCommand(this.quickChatCommand);
            ChatForm.chatForm.addCommand(this.insertItemCommand);
            ChatForm.chatForm.addCommand(this.insertTaskCommand);
            ChatForm.chatForm.setCommandListener(this);
            ChatForm.chatForm.setItemStateListener(this);
            // Eighteen icons, one per emote, loaded from /face1.png to /face18.png; an image that
            // fails to load stays null and its entry shows text only.
            final Image[] array = new Image[18];
            for (int l = 0; l < array.length; ++l) {
                try {
                    array[l] = Image.createImage("/face" + (l + 1) + ".png");
                }
                catch (IOException ex) {}
            }
            this.backCommand = new Command("返回", 2, 0);
            ChatForm.emoteList = new List("插入表情", 1, ChatForm.emotes, array);
            this.emoteOkCommand = new Command("确定", 4, 0);
            ChatForm.emoteList.addCommand(this.backCommand);
            ChatForm.emoteList.addCommand(this.emoteOkCommand);
            // Only a non-empty store replaces the defaults. A failed read makes loadQuickChat
            // return null, and the check below then falls back to quickMessages.
            try {
                this.recordStore = this.openStore(this.recordName);
                if (this.recordStore != null && this.recordStore.getNumRecords() != 0) {
                    ChatForm.quickChat = this.loadQuickChat(7);
                }
            }
            catch (Exception e) {}
            if (ChatForm.quickChat == null) {
                ChatForm.quickChat = ChatForm.quickMessages;
            }
            // Type 1 is an implicit list; a choice is confirmed with quickOkCommand.
            ChatForm.quickChatList = new List("快速对话", 1, ChatForm.quickChat, null);
            this.quickOkCommand = new Command("确定", 4, 0);
            this.editCommand = new Command("编辑", 1, 0);
            ChatForm.quickChatList.addCommand(this.editCommand);
            ChatForm.quickChatList.addCommand(this.backCommand);
            ChatForm.quickChatList.addCommand(this.quickOkCommand);
            ChatForm.messageText = "";
            for (int index = 0; index < ChatForm.messageItems.size(); ++index) {
                final StringItem stringItem = new StringItem("", ChatForm.messageItems.elementAt(index).toString());
                ChatForm.chatForm.append(stringItem);
            }
        }
    }

    /* ------------------------------------------------------------------ */
    /*  保存记录                                                           */
    /* ------------------------------------------------------------------ */
    public boolean saveRecords(final String[] messages, final int count) {
        // Writes the first count strings as UTF and stores them as one new record. Callers use it
        // only on an empty store, so the record gets id 1, which loadQuickChat and updateRecords
        // address. Any exception, including a null store, returns false.
        boolean saved = false;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            for (int i = 0; i < count; ++i) {
                dataOutputStream.writeUTF(messages[i]);
            }
            // 所有消息写入同一条记录
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            this.recordStore.addRecord(byteArray, 0, byteArray.length);
            saved = true;
            dataOutputStream.close();
            byteArrayOutputStream.close();
            byteArrayOutputStream = null;
            dataOutputStream = null;
        }
        catch (Exception ex) {
            saved = false;
        }
        return saved;
    }

    // 退出聊天界面
    private void exitChat() {
        // Clears the target and the form so the next open builds afresh, releases the store,
        // returns to the game screen and sets the player state to 0.
        ChatForm.whisperTarget = null;
        ChatForm.chatForm = null;
        this.closeStore();
        GameScreen.display.setCurrent(GameScreen.instance);
        Game.player.setState(((byte) 0));
    }

    // 关闭RMS存储
    private void closeStore() {
        if (this.recordStore != null) {
            try {
                this.recordStore.closeRecordStore();
            }
            catch (Exception ex) {}
            this.recordStore = null;
        }
    }

    /**
     * Dispatches by comparing against the stored command objects; the emote, quick-chat and edit
     * screens also route here because each gets this listener when shown.
     */
    public void commandAction(final Command command, final Displayable displayable) {
        if (command == this.closeCommand) {
            ChatForm.whisperMode = false;
            this.exitChat();
        }
        else if (command == this.sendCommand) {
            if (this.sendMessage()) {
                ChatForm.whisperMode = false;
                this.exitChat();
            }
            else {
                // sendMessage has already put the reason for the failure into emptyHint.
                this.messageField.setLabel("内容:" + ChatForm.emptyHint);
            }
        }
        else if (command == this.insertEmoteCommand) {
            GameScreen.display.setCurrent(ChatForm.emoteList);
            ChatForm.emoteList.setCommandListener(this);
        }
        else if (command == this.quickChatCommand) {
            GameScreen.display.setCurrent(ChatForm.quickChatList);
            ChatForm.quickChatList.setCommandListener(this);
            this.caretPos = this.messageField.getCaretPosition();
        }
        else if (command == this.insertItemCommand) {
            GameScreen.display.setCurrent(GameScreen.instance);
            ChatForm.bagRequested = true;
            // Keeps the typed text and drops the form, so returning builds a new form with the
            // text restored; the request flag is set before the script loads.
            ChatForm.messageText = this.messageField.getString();
            ChatForm.chatForm = null;
            this.closeStore();
            UiManager.loadScript("bag");
        }
        else if (command == this.insertTaskCommand) {
            GameScreen.display.setCurrent(GameScreen.instance);
            ChatForm.taskListRequested = true;
            ChatForm.messageText = this.messageField.getString();
            ChatForm.chatForm = null;
            this.closeStore();
            UiManager.loadScript("tasklist");
        }
        else if (command == this.emoteOkCommand) {
            // Inserts the emote code at the field's caret, e.g. choosing the third emote inserts
            // #2*.
            GameScreen.display.setCurrent(ChatForm.chatForm);
            final int caretPosition = this.messageField.getCaretPosition();
            this.messageField.insert("#" + ChatForm.emoteList.getSelectedIndex() + "*", caretPosition);
        }
        else if (command == this.quickOkCommand) {
            GameScreen.display.setCurrent(ChatForm.chatForm);
            final int caretPos = this.caretPos;
            // Uses the caret stored when the list opened, not the current one.
            this.messageField.insert(ChatForm.quickChat[ChatForm.quickChatList.getSelectedIndex()], caretPos);
        }
        else if (command == this.editCommand) {
            ChatForm.editForm = new Form("编辑");
            this.editField = new TextField("内容:", "", 40, 0);
            // Without a selection it returns before anything is shown, and the list stays on
            // screen.
            this.editIndex = ChatForm.quickChatList.getSelectedIndex();
            if (this.editIndex == -1) {
                return;
            }
            this.editField.setString(ChatForm.quickChat[this.editIndex]);
            ChatForm.editForm.append(this.editField);
            this.saveCommand = new Command("保存", 1, 0);
            this.returnCommand = new Command("返回", 1, 0);
            ChatForm.editForm.addCommand(this.saveCommand);
            ChatForm.editForm.addCommand(this.returnCommand);
            GameScreen.display.setCurrent(ChatForm.editForm);
            ChatForm.editForm.setCommandListener(this);
        }
        else if (command == this.saveCommand) {
            // Blank text is not saved and the edit form stays up. The new text goes into quickChat
            // before any store write, so it holds in memory even if the store is null or the write
            // fails. The list is refreshed and shown only after a successful write.
            if (this.editIndex != -1 && this.editField != null && !"".equals(this.editField.getString().trim())) {
                ChatForm.quickChat[this.editIndex] = this.editField.getString();
                try {
                    if (this.recordStore == null) {
                        return;
                    }
                    // An empty store needs a new record; otherwise record 1 is overwritten.
                    if (this.recordStore.getNumRecords() == 0) {
                        if (this.saveRecords(ChatForm.quickChat, 7)) {
                            GameScreen.display.setCurrent(ChatForm.quickChatList);
                            ChatForm.quickChatList.set(this.editIndex, ChatForm.quickChat[this.editIndex], null);
                        }
                    }
                    else if (this.updateRecords(ChatForm.quickChat, 7)) {
                        GameScreen.display.setCurrent(ChatForm.quickChatList);
                        ChatForm.quickChatList.set(this.editIndex, ChatForm.quickChat[this.editIndex], null);
                    }
                }
                catch (Exception ex) {}
            }
        }
        else if (command == this.returnCommand) {
            GameScreen.display.setCurrent(ChatForm.quickChatList);
        }
        else if (command == this.backCommand) {
            GameScreen.display.setCurrent(ChatForm.chatForm);
        }
    }

    // 将频道名称转换为频道代码
    // 返回值: -1=世界/世界号角, -2=地区(默认), -3=公会, -5=小队, -11=阵营/阵营号角
    public int channelCode(final String s) {
        if (s.equals("世界")) {
            return -1;
        }
        if (s.equals("地区")) {
            return -2;
        }
        if (s.equals("小队")) {
            return -5;
        }
        if (s.equals("公会")) {
            return -3;
        }
        if (s.equals("阵营")) {
            return -11;
        }
        if (s.equals("阵营号角")) {
            return -11;
        }
        if (s.equals("世界号角")) {
            return -1;
        }
        // Any other name, such as an unlisted stored channel, falls back to the same code as 地区.
        return -2;
    }

    /* ------------------------------------------------------------------ */
    /*  加载快速聊天                                                       */
    /* ------------------------------------------------------------------ */
    public String[] loadQuickChat(final int count) {
        // Reads count UTF strings from record 1 in order. Any failure, including a record holding
        // fewer strings, returns null rather than a partial array.
        String[] messages = new String[count];
        try {
            final byte[] record = this.recordStore.getRecord(1);
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            for (int i = 0; i < count; ++i) {
                messages[i] = dataInputStream.readUTF();
            }
            byteArrayInputStream.close();
            dataInputStream.close();
            byteArrayInputStream = null;
            dataInputStream = null;
        }
        catch (Exception ex) {
            messages = null;
        }
        return messages;
    }

    // 表单项状态改变回调
    public void itemStateChanged(final Item item) {
        // Updates the label as the text turns empty or non-empty, and copies a picked whisper name
        // into the target field.
        if (item == this.messageField) {
            if (this.messageField.getString().trim().equals("")) {
                this.messageField.setLabel("内容: (不允许发送空消息)");
            }
            else {
                this.messageField.setLabel("内容:");
            }
        }
        else if (item == this.whisperChoice) {
            this.whisperField.setString(this.whisperChoice.getString(this.whisperChoice.getSelectedIndex()));
        }
    }

    /* ------------------------------------------------------------------ */
    /*  打开RMS存储                                                        */
    /* ------------------------------------------------------------------ */
    public RecordStore openStore(final String s) {
        final RecordStore recordStore = null;
        // Names longer than 32 characters are refused without calling RMS, which limits store
        // names to 32 characters. The true flag creates a missing store, and any failure returns
        // null.
        if (s.length() > 32) {
            return null;
        }
        try {
            return RecordStore.openRecordStore(s, true);
        }
        catch (Exception ex) {
            return null;
        }
    }

    /* ------------------------------------------------------------------ */
    /*  更新记录                                                           */
    /* ------------------------------------------------------------------ */
    public boolean updateRecords(final String[] messages, final int count) {
        // Same encoding as saveRecords, but it overwrites record 1; any exception returns false.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        boolean updated;
        try {
            for (int i = 0; i < count; ++i) {
                dataOutputStream.writeUTF(messages[i]);
            }
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            this.recordStore.setRecord(1, byteArray, 0, byteArray.length);
            dataOutputStream.close();
            byteArrayOutputStream.close();
            byteArrayOutputStream = null;
            dataOutputStream = null;
            updated = true;
        }
        catch (Exception ex) {
            updated = false;
        }
        return updated;
    }

    // 发送消息
    private boolean sendMessage() {
        // Markup is checked before emptiness, so each failure sets its own hint and returns false
        // without sending.
        UiManager.clearPopup();
        String string = this.messageField.getString();
        if (!PagedText.isValidMarkup(string)) {
            ChatForm.emptyHint = "信息格式错误";
            return false;
        }
        if ("".equals(string.trim())) {
            ChatForm.emptyHint = "消息不能为空";
            return false;
        }
        // In whisper mode the text gets a slash prefix, and a typed target wins over the list.
        // E.g. target Bob and text hi give /Bob hi; with neither a target nor a list name, the
        // text is sent unprefixed.
        if (ChatForm.whisperMode) {
            if (!this.whisperField.getString().trim().equals("")) {
                string = "/" + this.whisperField.getString() + " " + string;
            }
            else {
                final String selectedName = this.whisperChoice.getString(this.whisperChoice.getSelectedIndex());
                if (!"".equals(selectedName)) {
                    string = "/" + selectedName + " " + string;
                }
            }
        }
        int channelCode;
        try {
            final int selectedIndex = this.channelChoice.getSelectedIndex();
            // Positions 5 and 6 set the special flag; in the default order these are 阵营号角 and
            // 世界号角.
            if (selectedIndex == 5 || selectedIndex == 6) {
                this.specialChannel = 1;
            }
            channelCode = this.channelCode(this.channelChoice.getString(selectedIndex));
        }
        catch (Exception ex) {
            channelCode = -2;
        }
        final Packet packet = new Packet((byte) 22, (byte) 1);
        try {
            // Fixed field order: int 0, empty string, channel code, empty string, text, then
            // pending type, count, extra and the special flag.
            packet.writeInt(0);
            packet.writeString("");
            packet.writeInt(channelCode);
            packet.writeString("");
            packet.writeString(string);
            packet.writeInt(ChatForm.pendingType);
            packet.writeInt(ChatForm.pendingCount);
            packet.writeInt(ChatForm.pendingExtra);
            packet.writeInt(this.specialChannel);
            // Pending values are reset only after every write succeeds; a write error is swallowed
            // and the packet is still sent.
            ChatForm.pendingType = -1;
            ChatForm.pendingCount = 0;
            ChatForm.pendingExtra = -1;
            this.specialChannel = 0;
        }
        catch (IOException e) {}
        AppState.sendPacket(packet);
        // Always true once validation passes, and the caller then closes the chat.
        return true;
    }
}
