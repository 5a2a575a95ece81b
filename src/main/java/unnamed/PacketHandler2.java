/*
 * Turns each decoded server packet into changes to shared game state and UI. processPacket rewinds
 * the packet, then either consumes a flagged header or switches on packet.type to one private
 * handler per message group. Each handler switches on packet.subtype and reads fields strictly in
 * wire order, so every read must match the sender's layout. Many payloads arrive as nested byte
 * blocks; these are wrapped in a DataInputStream and parsed by the target object's own reader.
 * Results are written into static state on Game, BattleUi, UiManager, GameScreen, QuestData,
 * ItemScreen and others, and most parse errors are caught and ignored, so a bad payload can leave
 * partial state.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;

public class PacketHandler2 {
	/**
	 * Raised only for the duration of game-message subtype 72 and lowered when it finishes; other
	 * code can read it to tell that a notice packet is being applied.
	 */
	public static boolean processing = false;
	/**
	 * Handles packet type 10. Subtype 24 builds one popup from the change-set lines, 21 refreshes
	 * the summary in Game.playerInfo, and 23 loads the full player state and marks the session as
	 * logged in.
	 */
	private static void handlePlayerState(Packet packet) {
		switch(packet.subtype) {
		// The change-set (PacketHandler): what the player gained, lost or changed; the lines it
		// describes are shown like the take-off result of 21/21.
		case 24:
			// Joins the non-empty lines with newlines. A separator is added only once text is
			// non-empty, so ["a", "", "b"] becomes "a\nb" with no leading or doubled newline.
			String[] lines = PacketHandler.receivePacket(packet);
			StringBuffer text = new StringBuffer();
			for(int i = 0; i < lines.length; i++) {
				if(lines[i].length() > 0)
					text.append(text.length() > 0 ? "\n" : "").append(lines[i]);
			}
			UiManager.showPopup("", -1, text.toString(), true, true, true);
			break;
		case 21:
			// Fixed wire order: int id, three strings, level and exp ints, then the pet and mount
			// booleans.
			Game.playerInfo.id = packet.readInt();
			Game.playerInfo.playerName = packet.readString();
			Game.playerInfo.title = packet.readString();
			Game.playerInfo.guild = packet.readString();
			Game.playerInfo.level = packet.readInt();
			Game.playerInfo.exp = packet.readInt();
			Game.playerInfo.hasPet = packet.readBoolean();
			Game.playerInfo.hasMount = packet.readBoolean();
			break;
		case 23:
			try {
				// readState consumes the rest of the packet itself; any exception it throws is
				// dropped, and the login flags below are still set.
				Game.player.readState(packet);
			} catch (Exception e) {
			}
			// Both login markers are set whether or not the state parse succeeded.
			BattleUi.loggedIn = true;
			Game.putValue("PLAYERLOGIN", "true");
		}
	}

	/**
	 * Handles packet type 20, the largest group: quests and task progress, downloaded resources,
	 * map and monster loading, battle start, scripted UI, popups, path data and HUD banners.
	 */
	private static void handleGameMessage(Packet packet) {
		switch(packet.subtype) {
		case 2:
			// The quest payload is read before the trailing add/remove byte, so both fields are
			// consumed even when the quest is only removed.
			int questId = packet.readInt();
			byte[] questBytes = packet.readBytes();
			if(packet.readByte() == 0) {
				QuestData quest = new QuestData();
				quest.readFrom(new DataInputStream(new ByteArrayInputStream(questBytes)));
				Game.player.addChatLine(quest);
				// Marks the quest with 0 in ParticleSystem; subtype 6 passes 1 instead when it
				// reports a completed quest.
				ParticleSystem.onMenuKey(quest.id, 0);
				if(BattleUi.settings != null) {
					// Setting 19 equal to 1 shows only a plain notice; any other value, or no
					// settings array, goes through refreshActiveTask and may offer the auto-path
					// confirm.
					if(BattleUi.settings[19] == 1) {
						UiManager.showPopup("", -1, "\u63a5\u53d7\u4efb\u52a1\uff1a" + quest.subtitle, true, true, true);
					} else {
						// Clearing first means a non-null activeTaskInfo after refreshActiveTask
						// can only have come from this quest, which is what the check below relies
						// on.
						if(QuestData.activeTaskInfo != null) {
							QuestData.activeTaskInfo = null;
						}

						quest.refreshActiveTask();

						// The confirm or notice is shown only while the screen list holds at most
						// one entry, so nothing is pushed over an already open screen; otherwise
						// the quest is added silently.
						if(QuestData.activeTaskInfo != null && UiManager.getScreen().size() <= 1) {
							// Same prompt as the no-settings branch, but through
							// showConfirmWithType with an extra trailing type byte of 0.
							UiManager.showConfirmWithType("\u4efb\u52a1", "\u63a5\u53d7\u4efb\u52a1\uff1a" + quest.subtitle + "\uff0c\u662f\u5426\u81ea\u52a8\u5bfb\u8def\uff1f", (byte)3, new String[]{"\u662f", "\u5426"}, 2, (byte)0);
						} else if(UiManager.getScreen().size() <= 1) {

							UiManager.showPopup("", -1, "\u63a5\u53d7\u4efb\u52a1\uff1a" + quest.subtitle, true, true, true);
						}
					}
				} else {
					if(QuestData.activeTaskInfo != null) {
						QuestData.activeTaskInfo = null;
					}

					quest.refreshActiveTask();

					if(QuestData.activeTaskInfo != null && UiManager.getScreen().size() <= 1) {
						UiManager.showConfirm("\u4efb\u52a1", "\u63a5\u53d7\u4efb\u52a1\uff1a" + quest.subtitle + "\uff0c\u662f\u5426\u81ea\u52a8\u5bfb\u8def\uff1f", (byte)3, new String[]{"\u662f", "\u5426"}, 2);
					} else if(UiManager.getScreen().size() <= 1) {

						UiManager.showPopup("", -1, "\u63a5\u53d7\u4efb\u52a1\uff1a" + quest.subtitle, true, true, true);
					}
				}
			} else {

				// A non-zero flag removes the quest by id; the payload bytes read above are
				// discarded.
				Game.player.removeChatLine(questId);
			}
			break;
		case 6:
			int stateQuestId = packet.readInt();
			boolean completed = packet.readBoolean();
			if(completed) {
				ParticleSystem.onMenuKey(stateQuestId, 1);
			} else {
				ParticleSystem.onMenuKey(stateQuestId, 0);
			}
			break;
		case 9:
			// When refresh is true all existing task labels are cleared before the new ones are
			// applied; otherwise new labels are layered on the current ones.
			boolean refresh = packet.readBoolean();
			int[] monsterIds = packet.readIntArray();
			byte[] labels = packet.readBytes();
			if(refresh) {
				BattleUi.clearTaskLabels();
			}

			// Ids and labels are parallel arrays; the loop stops at the shorter one, so extra
			// entries in either array are ignored.
			for(int i = 0; i < monsterIds.length && i < labels.length; ++i) {
				Monster labelled = BattleUi.findMonster(monsterIds[i]);
				// The label must index Monster.directionTable; the bubble value is that table
				// entry plus 2, so a label of 1 shows directionTable[1] + 2. Out-of-range labels
				// and unknown monsters are skipped.
				if(labelled != null && labels[i] >= 0 && labels[i] < Monster.directionTable.length) {

					labelled.showBubble("TASK_LABEL", (byte)(Monster.directionTable[labels[i]] + 2), true);
					labelled.state2 = labels[i];
				}
			}
			break;
		case 12:
			int taskId = packet.readInt();
			String taskText = packet.readString();
			int progress = packet.readInt();
			byte taskState = packet.readByte();
			short mapId = packet.readShort();
			short pointX = packet.readShort();
			short pointY = packet.readShort();
			// The task line text is stored only when text is present and progress is not -1; the
			// -1 form is a quest-level state update.
			if(!taskText.equals("") && progress != -1) {

				QuestData.setTaskLine(taskId, taskText);
			}

			// A taskState of -1 means the packet carries no state change.
			if(taskState != -1) {
				// a step id carries its quest id in the upper 16 bits
				QuestData questData = Game.player.findChatLine(progress == -1?taskId:taskId >> 16);
				Quest step;
				if(questData != null) {
					if(progress == -1) {
						
						questData.state = taskState;
						questData.note = taskText;
						// State 3 rewrites the task line as the subtitle plus a fixed suffix and
						// sends the quest to ParticleSystem with 1.
						if(questData.state == 3) {

							QuestData.setTaskLine(taskId, questData.subtitle + "(\u5b8c\u6210)");
							ParticleSystem.onMenuKey(questData.id, 1);
							// A map id of -1 means no location; otherwise map, x and y are stored
							// in that order in lastTaskInfo, with the subtitle kept in
							// pendingText.
							if(mapId != -1) {
								QuestData.lastTaskInfo = new short[3];
								QuestData.pendingText = questData.subtitle;
								QuestData.lastTaskInfo[0] = mapId;
								QuestData.lastTaskInfo[1] = pointX;
								QuestData.lastTaskInfo[2] = pointY;
							}
						}
					} else {

						// The low 16 bits select the step within the quest; an unknown step is
						// ignored.
						step = questData.findStepById(taskId & '\uffff');
						if(step != null) {
							step.progress = progress;
							step.state = taskState;
						}
					}
				}
			}
			break;
		case 21:
			// Resource bundle layout: id, then a block holding a count byte followed, per entry,
			// by a UTF name, an int length and that many bytes.
			int resourceId = packet.readInt();
			byte[] resourceBytes = packet.readBytes();
			ByteArrayInputStream resourceIn = new ByteArrayInputStream(resourceBytes);
			DataInputStream resourceData = new DataInputStream(resourceIn);
			try {

				String mainName = null;
				StringBuffer extraNames = new StringBuffer("");
				byte resourceCount = resourceData.readByte();

				// The count is a signed byte, so a value above 127 reads as negative and the loop
				// runs zero times.
				for(int i = 0; i < resourceCount; ++i) {
					String resourceName = resourceData.readUTF();
					// The first name becomes the main name; later ones are appended as "/name,".
					// For names A, B, C this gives main "A" and extras "/B,/C,".
					if(mainName == null) {
						mainName = resourceName;
					} else {
						extraNames.append("/");
						extraNames.append(resourceName);
						extraNames.append(",");
					}

					int dataLength = resourceData.readInt();
					// Rejects a length that is negative or larger than what is left in the block
					// before allocating, so a corrupt length aborts the bundle instead of
					// allocating a huge array.
					if(dataLength < 0 || dataLength > resourceData.available()) {
						throw new IOException();
					}
					byte[] data = new byte[dataLength];
					resourceData.read(data);
					// Each entry is cached under "/" plus its name, so it is stored even if a
					// later entry fails.
					GameScreen.resourceCache.put("/" + resourceName, data);
				}

				// Maps the resource id to the main name, then stores an index entry under
				// "/main.res" that lists the other names.
				ResourceCache.registerName(resourceId, mainName);

				GameScreen.resourceCache.put("/" + mainName + ".res", extraNames.toString());
				resourceData.close();
				resourceIn.close();
				resourceBytes = null;
				resourceIn = null;
				resourceData = null;
			} catch (IOException e) {
			}
			break;
		case 40:
			// While BattleManager.battleId is not -1, the request is ignored and its fields are
			// left unread.
			if(BattleManager.battleId != -1) {
				break;
			}

			short battleMap = packet.readShort();
			short battleX = packet.readShort();
			short battleY = packet.readShort();
			byte battleMode = packet.readByte();
			int battleKey = packet.readInt();
			BattleUi.startBattle(battleMap, battleX, battleY, battleKey, battleMode);
			// A player who is moving is switched to mode 7 once the battle is started; subtype 91
			// uses the same mode.
			if(Game.player.isMoving()) {

				Game.player.setMode((byte)7);
			}
			break;
		case 42:
			// A leading short is read and discarded to reach the battle payload.
			packet.readShort();
			byte[] battleData = packet.readBytes();

			try {

				BattleUi.applyBattleData(battleData);
			} catch (Exception e) {
			}
			break;
		case 50:
			// Any current popup is cleared first, so a script always replaces it.
			UiManager.clearPopup();
			String scriptName = packet.readString();
			// The name "close" hides every screen and carries no byte block.
			if(scriptName.equals("close")) {
				UiManager.hideAll();
				break;
			}

			byte[] scriptBytes = packet.readBytes();

			try {
				// An empty block loads the named script from the client's own resources; otherwise
				// the supplied bytes are used. Load failures are ignored.
				if(scriptBytes.length == 0) {

					UiManager.loadScript(scriptName);
				} else {

					UiManager.loadScriptBytes(scriptName, scriptBytes);
				}
			} catch (Exception e) {
			}
			break;
		case 51:
			UiManager.clearPopup();
			String popupTitle = packet.readString();
			String popupText = packet.readString();
			byte closeMode = packet.readByte();
			int timeout = packet.readInt();
			// Fields are read in order: title, text, close-mode byte, timeout int and dialog-type
			// int.
			int dialogType = packet.readInt();

			// An empty title is replaced by a fixed default title.
			if(popupTitle.equals("")) {

				popupTitle = "\u7cfb\u7edf\u6d88\u606f";
			}

			// Type 1 opens a confirm with no button labels; any other type opens a popup whose
			// last argument is true only when a positive timeout was sent.
			if(dialogType == 1) {
				UiManager.clearPopup();
				OptionDialog currentPopup = UiManager.popup;
				UiManager.showConfirm(popupTitle, popupText, (byte)3, null, 1);
			} else {

				UiManager.showPopup(popupTitle, -1, popupText, true, true, timeout > 0);
			}

			// closeMode is written to whichever popup UiManager.popup holds after the show call,
			// so both branches must leave a popup there.
			UiManager.popup.closeMode = closeMode;
			// Only a positive timeout arms the popup's timer; zero or negative leaves it open.
			if(timeout > 0) {

				UiManager.popup.setTimeout((long)timeout);
			}
			break;
		case 60:
			// Subtypes 60 and 61 only toggle visibility of a known monster; unknown ids are
			// ignored.
			Monster hidden = BattleUi.findMonster(packet.readInt());
			if(hidden != null) {
				hidden.visible = false;
			}
			break;
		case 61:
			Monster shown = BattleUi.findMonster(packet.readInt());
			if(shown != null) {
				shown.visible = true;
			}
			break;
		case 62:
			BattleUi.removeMonster(packet.readInt());
			break;
		case 63:
			// The monster arrives in its own byte block and is added only if readState finishes
			// without an IOException.
			byte[] monsterBytes = packet.readBytes();
			Monster newMonster = new Monster();
			ByteArrayInputStream monsterIn = new ByteArrayInputStream(monsterBytes);
			DataInputStream monsterData = new DataInputStream(monsterIn);
			try {

				newMonster.readState(monsterData);
				BattleUi.addMonster(newMonster);
				monsterData.close();
				monsterIn.close();
				monsterBytes = null;
				monsterIn = null;
				monsterData = null;
			} catch (IOException e) {
			}
			break;
		case 64:
			// Counts are masked with 255, so a count byte of -1 means 255 entries; the range is 0
			// to 255.
			int monsterCount = packet.readByte() & 255;
			Monster[] monsters = new Monster[monsterCount];

			for(int i = 0; i < monsterCount; ++i) {
				monsters[i] = new Monster();

				try {

					// Each entry has its own byte block, so a failed parse leaves a default
					// Monster in the slot while later entries still start at the right place in
					// the packet.
					byte[] entryBytes = packet.readBytes();
					ByteArrayInputStream entryIn = new ByteArrayInputStream(entryBytes);
					DataInputStream entryData = new DataInputStream(entryIn);
					monsters[i].readState(entryData);
					entryData.close();
					entryIn.close();
					entryBytes = null;
					entryIn = null;
					entryData = null;
				} catch (IOException e) {
				}
			}

			// The monster and map-object arrays replace the previous ones wholesale rather than
			// being merged.
			BattleUi.monsters = monsters;
			int objectCount = packet.readByte() & 255;
			MapObject[] mapObjects = new MapObject[objectCount];

			for(int i = 0; i < objectCount; ++i) {
				mapObjects[i] = new MapObject();

				try {

					byte[] objectBytes = packet.readBytes();
					ByteArrayInputStream objectIn = new ByteArrayInputStream(objectBytes);
					DataInputStream objectData = new DataInputStream(objectIn);
					mapObjects[i].load(objectData);
					objectData.close();
					objectIn.close();
					objectBytes = null;
					objectIn = null;
					objectData = null;
				} catch (IOException e) {
				}
			}

			BattleUi.mapObjects = mapObjects;
			// After both arrays are installed the map is marked ready, the trailing flag boolean
			// is read, resetCount restarts at 0 and the player's maxChatLines is set to 2500.
			BattleUi.mapReady = true;
			BattleUi.mapFlag = packet.readBoolean();
			BattleUi.resetCount = 0;

			Game.player.maxChatLines = 2500;
			break;
		case 66:
			// Clears the pending target and attack; processPacket does the same for a flagged type
			// 20, subtype 65 packet.
			Monster.pendingTarget = null;
			Monster.attackPending = false;
			break;
		case 72:
			BattleUi.noticeText = packet.readString();
			BattleUi.noticeFlag = packet.readBoolean();
			processing = true;
			// A true flag leaves battle, sets GameScreen.debugMode and loads the "loading" script;
			// the notice text is kept for later.
			if(BattleUi.noticeFlag) {

				BattleUi.inBattle = false;
				GameScreen.debugMode = true;
				UiManager.loadScript("loading");
			} else {
				
				// Otherwise a moving player is stopped with moveTo(false, 0, 0, 0), the form this
				// class uses to halt movement.
				if(Game.player.isMoving()) {
					
					Game.player.moveTo(false, (short)0, (short)0, (short)0);
				}

				// The stored notice is shown once: noticeShown is cleared together with
				// BattleManager.busy before the popup opens.
				if(BattleUi.noticeShown) {
					BattleManager.busy = false;
					BattleUi.noticeShown = false;

					UiManager.showPopup("", -1, BattleUi.noticeText, true, true, false);
				}
			}
			processing = false;
			break;
		case 85:
			byte[] battleInfo = packet.readBytes();

			try {
				BattleUi.handleBattleInfo(battleInfo);
			} catch (Exception e) {
			}
			break;
	        case 86:
	            int hintId = packet.readInt();
	            // hudSize and countdown are written straight to GameScreen before the banner is
	            // rebuilt.
	            GameScreen.hudSize = packet.readInt();
	            GameScreen.countdown = packet.readInt();
	            int hintX = packet.readInt();
	            int hintY = packet.readInt();
	            int hintStyle = packet.readInt();
	            boolean hintLoop = packet.readBoolean();
				
	            if(GameScreen.hintBanner != null) { // replace earlier banner
	                GameScreen.hintBanner.release();
	                GameScreen.hintBanner = null;
	            }

	            // A negative id removes the current banner without creating a new one.
	            if(hintId >= 0) {
	                GameScreen.hintBanner = new SpriteEffect(hintId, hintX, hintY, hintStyle, hintLoop);
	            }
	            break;
	            
		case 91:
			// A fresh PathNavigator is installed before parsing, so if load throws, the player
			// keeps an empty navigator rather than the old path.
			Game.player.pathFinder = new PathNavigator();

			try {

				byte[] pathBytes = packet.readBytes();
				ByteArrayInputStream pathIn = new ByteArrayInputStream(pathBytes);
				DataInputStream pathData = new DataInputStream(pathIn);
				Game.player.pathFinder.load(pathData);
				pathData.close();
				pathIn.close();
			} catch (Exception e) {
			}

			// Moving with applyState false: switch to mode 7 and repath. With no item table the
			// player stops; on the table's own map it paths to the table offset; elsewhere it
			// paths to the rectangle from findEntry, or stops if there is none.
			if(Game.player.isMoving() && !Game.player.applyState()) {

				Game.player.setMode((byte)7);
				if(BattleUi.itemTable == null) {

					Game.player.moveTo(false, (short)0, (short)0, (short)0);
				} else if(BattleUi.itemTable.currentId == Game.player.mapId) {
					
					Game.player.pathFinder.locatePath(Game.player.posX, Game.player.posY, BattleUi.itemTable.offsetX, BattleUi.itemTable.offsetY);
				} else {
					ShortRect target = BattleUi.itemTable.findEntry();
					if(target != null) {
						
						Game.player.pathFinder.locatePath(Game.player.posX, Game.player.posY, target.left, target.top);
					} else {

						Game.player.moveTo(false, (short)0, (short)0, (short)0);
					}
				}
			} else if(Game.player.applyState()) {
				
				Game.player.moveTo(false, (short)0, (short)0, (short)0);
			}
			break;
		case 92:
			// The table object is replaced before parsing, so a failed parse leaves a new, partly
			// loaded table.
			BattleUi.itemTable = new ItemTable();

			try {
				byte[] tableBytes = packet.readBytes();
				ByteArrayInputStream tableIn = new ByteArrayInputStream(tableBytes);
				DataInputStream tableData = new DataInputStream(tableIn);
				// The block's first int is battleSeed; the rest is the item table, and the whole
				// block, seed included, is passed again to applyItemTableData.
				BattleUi.battleSeed = tableData.readInt();
				BattleUi.itemTable.load(tableData);
				tableData.close();
				tableIn.close();
				BattleUi.applyItemTableData(tableBytes);
			} catch (Exception e) {
			}
			break;
		case 94:
			// Only consumes the boolean; no state changes.
			packet.readBoolean();
		}
	}

	/**
	 * Handles packet type 24: full battle state, unit actions and facing updates, all routed
	 * through BattleManager.
	 */
	private static void handleBattleMessage(Packet packet) {
		switch(packet.subtype) {
		case 3:
			byte status = packet.readByte();
			// Rewinds the packet, as processPacket does before dispatch, so readBattle starts at
			// the same position and reads the status byte again itself.
			packet.reset();
			// Both branches make the same two calls, so the battle is applied whenever inBattle is
			// true, whatever the status byte; outside battle the packet is dropped.
			if(status == 1 && BattleUi.inBattle) {
				UiManager.hideAll();
				BattleManager.readBattle(packet);
			} else if(BattleUi.inBattle) {

				UiManager.hideAll();
				BattleManager.readBattle(packet);
			}
			break;
		case 42:
			BattleManager.handleAction(packet);
			break;
		case 43:
			int[] combatantIds = packet.readIntArray();
			byte[] facings = packet.readBytes();

			// Ids and facings are parallel arrays cut to the shorter length; each id is looked up
			// among the main units first, then the extra units.
			for(int i = 0; i < combatantIds.length && i < facings.length; ++i) {
				Combatant combatant = BattleManager.findUnit(combatantIds[i]);
				if(combatant == null) {
					combatant = BattleManager.findExtraUnit(combatantIds[i]);
				}

				if(combatant != null) {
					combatant.setDirection(facings[i]);
				}
			}
		}
	}

	/**
	 * Handles packet type 32. Slot-list changes are parsed by Game.slotList itself, and subtype 30
	 * updates the player's nickname and chat title.
	 */
	private static void handleFriendMessage(Packet packet) {
		switch(packet.subtype) {
		case 7:
			Game.slotList.removeEntries(packet);
			break;
		case 11:
			Game.slotList.applyUpdate(packet);
			break;
		case 15:
			Game.slotList.loadEntries(packet);
			// After loading, the slot list is enabled only when its current entry is not the
			// player and the player's layer is not 1.
			if(Game.slotList.current != Game.player && Game.player.layer != 1) {

				SlotList.enabled = true;
			}
			break;
		case 30:
			String nickname = packet.readString();
			Game.player.nickname = nickname;
			Game.player.refreshChatTitle();
			break;
		}
	}

	/**
	 * Handles packet type 38, which keeps the counter in BattleUi.waveNumber and the
	 * GameScreen.waveBanner timer.
	 */
	private static void handleMailMessage(Packet packet) {
		switch(packet.subtype) {
		case 1:
			byte mode = packet.readByte();
			int amount = packet.readInt();
			// Mode 0 sets the counter absolutely and returns without touching the banner.
			if(mode == 0) {
				BattleUi.waveNumber = amount;
				return;
			}

			// Mode 1 adds the amount: 3 plus 2 gives 5. A fixed toast is queued only for a
			// positive amount, but the banner timer restarts for any amount, including zero. Other
			// modes are read and ignored.
			if(mode == 1) {

				BattleUi.waveNumber += amount;
				if(amount > 0) {

					MessageToaster.enqueue("[\u7cfb]", "\u60a8\u6536\u5230\u4e86\u4e00\u5c01\u65b0\u7684\u90ae\u4ef6", 16776960, 0);
				}

				GameScreen.waveBanner = null;
				// The new counter is built from GameScreen.maxSessionTime and reset before use.
				GameScreen.waveBanner = new TickCounter(GameScreen.maxSessionTime);
				GameScreen.waveBanner.reset();
			}
		}
	}

	/**
	 * Handles packet type 50 for the player's marriage record and the results of the two marriage
	 * actions.
	 */
	private static void handleMarriageMessage(Packet packet) {
		switch(packet.subtype) {
		case 6:
			// The record is created lazily; loadFrom then overwrites it from the packet and the
			// chat title is refreshed.
			if(Game.player.marriage == null) {

				Game.player.marriage = new SaveRecord();
			}

			Game.player.marriage.loadFrom(packet);
			Game.player.refreshChatTitle();
			break;
		case 8:
			// Without an existing record the update is ignored and its fields are left unread. The
			// setters follow wire order: boolean, int, string, two shorts, four ints and four
			// bytes.
			if(Game.player.marriage != null) {
				SaveRecord record = Game.player.marriage;
				record.setActive(packet.readBoolean());
				record.setGold(packet.readInt());
				record.setGuild(packet.readString());
				record.setPower(packet.readShort());
				record.setDefense(packet.readShort());
				record.setSpeed(packet.readInt());
				record.setLuck(packet.readInt());
				record.setMana(packet.readInt());
				record.setMaxHp(packet.readInt());
				record.applyModifierA(packet.readByte());
				record.applyModifierB(packet.readByte());
				record.setModifierC(packet.readByte());
				record.setModifierD(packet.readByte());
			}
			break;
		case 16:
			byte action = packet.readByte();
			// The int between the action byte and the success flag is read and discarded.
			packet.readInt();
			boolean success = packet.readBoolean();
			String message = packet.readString();
			// Action 1 shows a fixed message on success; on failure it shows the server's message,
			// or a fixed fallback when that message is empty.
			if(action == 1) {
				if(success) {

					UiManager.showPopup("", -1, "\u606d\u559c\u4f60\u4eec\u5728\u8fd9\u7279\u522b\u7684\u65e5\u5b50\u91cc,\u7ed3\u4e3a\u592b\u59bb!", true, true, false);
				} else if(!"".equals(message)) {

					UiManager.showPopup("", -1, message, true, true, false);
				} else {

					UiManager.showPopup("", -1, "\u6ca1\u80fd\u7ed3\u6210\u5a5a\u592a\u53ef\u60dc\u4e86!", true, true, false);
			
				}
			} else if(action == 2) {
				// Action 2 success drops the record and refreshes the title; failure uses the same
				// message-or-fallback rule as action 1. Other actions show nothing.
				if(success) {

					UiManager.showPopup("", -1, "\u5728\u8fd9\u6837\u7684\u65e5\u5b50\u91cc,\u4f60\u4eec\u5c31\u8fd9\u6837\u5206\u624b\u4e86...", true, true, false);
					Game.player.marriage = null;
					Game.player.refreshChatTitle();
					return;
				}

				if(!"".equals(message)) {

					UiManager.showPopup("", -1, message, true, true, false);
					return;
				}

				UiManager.showPopup("", -1, "\u6ca1\u80fd\u5206\u624b,\u96be\u9053\u6211\u4eec\u7684\u795e\u7ed9\u4e86\u53e6\u4e00\u6b21\u673a\u4f1a...", true, true, false);
			}
		}
	}

	/**
	 * Handles packet type 46, which replaces or appends entries in Game.player.npcs.
	 */
	private static void handleListMessage(Packet packet) {
		switch(packet.subtype) {
		case 2:
			MapLayer layer = new MapLayer();
			layer.readFromPacket(packet);

			// Replaces only the first entry with the same id; if none matches, the parsed layer is
			// discarded. If the player's current body has that id it is rebound to the new object,
			// so it does not keep pointing at the old one.
			for(int i = 0; i < Game.player.npcs.size(); ++i) {
				if(layer.id == ((MapLayer)Game.player.npcs.elementAt(i)).id) {
					Game.player.npcs.setElementAt(layer, i);
					if(Game.player.getBody() != null && Game.player.getBody().id == ((MapLayer)Game.player.npcs.elementAt(i)).id) {
						Game.player.setBody((MapLayer)Game.player.npcs.elementAt(i));
					}

					break;
				}
			}

			// Set whether or not a match was found.
			PetMenuScreen.reloadPending = true;
			break;
		case 3:
			MapLayer newLayer = new MapLayer();
			newLayer.readFromPacket(packet);
			// Appends without checking for an existing entry with the same id.
			Game.player.npcs.addElement(newLayer);
		}
	}

	/**
	 * Handles packet type 22; subtype 1 shows a speech bubble over a known person.
	 */
	private static void handleTeamMessage(Packet packet) {
		switch(packet.subtype) {
		case 1:
			int personId = packet.readInt();
			// Only the person id and the bubble text are used; the other strings and ints are read
			// to keep the packet position right.
			packet.readString();
			packet.readInt();
			packet.readString();
			String bubbleText = packet.readString();
			packet.readInt();
			packet.readInt();
			packet.readInt();
			packet.readInt();
			// Lookup and bubble run while holding the lock on BattleUi.persons, so they do not
			// overlap other code that holds the same lock.
			synchronized(BattleUi.persons) {

				Person person = BattleUi.findPerson(personId);
				if(person != null) {

					person.showBubble(bubbleText);
				}
			}
		default:
		}
	}

	/**
	 * Handles packet type 21: timers, unequip results, quest scores, player info, item details,
	 * icon and tile caches, skills and overlay text.
	 */
	private static void handleWorldMessage(Packet packet) {
		switch(packet.subtype) {
		case 3:
			byte[] infoBytes = packet.readBytes();
			TimeLimit timeLimit = new TimeLimit();
			ByteArrayInputStream infoIn = new ByteArrayInputStream(infoBytes);
			DataInputStream infoData = new DataInputStream(infoIn);

			try {
				// The timer is handed to the player only if it parses without an IOException.
				timeLimit.readFrom(infoData);
				Game.player.setTimer(timeLimit);
			} catch (IOException e) {
			}

			try {
				infoData.close();
				infoIn.close();
				infoBytes = null;
				infoIn = null;
				infoData = null;
				return;
			} catch (Exception e) {
			}
			break;
		case 21:
			byte result = packet.readByte();
			String resultText = packet.readString();
			int itemId = packet.readInt();
			int resultFlag = packet.readInt();
			// Equipment changes are applied only when both the result byte and the trailing flag
			// are 0; the result text popup is shown in every case.
			if(result == 0 && resultFlag == 0) {
				// Searches the equipped items for itemId to learn its slot; slot stays -1 when no
				// item matches.
				Enumeration keys = Game.player.triggers.keys();
				byte slot = -1;

				while(keys.hasMoreElements()) {
					EquipInfo equip = (EquipInfo)Game.player.triggers.get(keys.nextElement());
					if(equip.id == itemId) {
						slot = equip.slot;
						break;
					}
				}

				// default appearance for the player's race, gender and variant
				int style = -1;
				// Races 0 and 1 map the same way: gender 1 gives style = classId and gender 0
				// gives classId + 9, for classIds 0 to 8. For race 1, gender 0, class 4 the style
				// is 13; any other combination leaves -1.
				if(Game.player.race == 0 && Game.player.gender == 1 && Game.player.classId == 0) {
					style = 0;
				} else if(Game.player.race == 0 && Game.player.gender == 1 && Game.player.classId == 1) {
					style = 1;
				} else if(Game.player.race == 0 && Game.player.gender == 1 && Game.player.classId == 2) {
					style = 2;
				} else if(Game.player.race == 0 && Game.player.gender == 1 && Game.player.classId == 3) {
					style = 3;
				} else if(Game.player.race == 0 && Game.player.gender == 1 && Game.player.classId == 4) {
					style = 4;
				} else if(Game.player.race == 0 && Game.player.gender == 1 && Game.player.classId == 5) {
					style = 5;
				} else if(Game.player.race == 0 && Game.player.gender == 1 && Game.player.classId == 7) {
					style = 7;
				} else if(Game.player.race == 0 && Game.player.gender == 1 && Game.player.classId == 6) {
					style = 6;
				} else if(Game.player.race == 0 && Game.player.gender == 1 && Game.player.classId == 8) {
					style = 8;
				} else if(Game.player.race == 0 && Game.player.gender == 0 && Game.player.classId == 0) {
					style = 9;
				} else if(Game.player.race == 0 && Game.player.gender == 0 && Game.player.classId == 1) {
					style = 10;
				} else if(Game.player.race == 0 && Game.player.gender == 0 && Game.player.classId == 2) {
					style = 11;
				} else if(Game.player.race == 0 && Game.player.gender == 0 && Game.player.classId == 3) {
					style = 12;
				} else if(Game.player.race == 0 && Game.player.gender == 0 && Game.player.classId == 4) {
					style = 13;
				} else if(Game.player.race == 0 && Game.player.gender == 0 && Game.player.classId == 5) {
					style = 14;
				} else if(Game.player.race == 0 && Game.player.gender == 0 && Game.player.classId == 7) {
					style = 16;
				} else if(Game.player.race == 0 && Game.player.gender == 0 && Game.player.classId == 6) {
					style = 15;
				} else if(Game.player.race == 0 && Game.player.gender == 0 && Game.player.classId == 8) {
					style = 17;
				} else if(Game.player.race == 1 && Game.player.gender == 1 && Game.player.classId == 0) {
					style = 0;
				} else if(Game.player.race == 1 && Game.player.gender == 1 && Game.player.classId == 1) {
					style = 1;
				} else if(Game.player.race == 1 && Game.player.gender == 1 && Game.player.classId == 2) {
					style = 2;
				} else if(Game.player.race == 1 && Game.player.gender == 1 && Game.player.classId == 3) {
					style = 3;
				} else if(Game.player.race == 1 && Game.player.gender == 1 && Game.player.classId == 4) {
					style = 4;
				} else if(Game.player.race == 1 && Game.player.gender == 1 && Game.player.classId == 5) {
					style = 5;
				} else if(Game.player.race == 1 && Game.player.gender == 1 && Game.player.classId == 7) {
					style = 7;
				} else if(Game.player.race == 1 && Game.player.gender == 1 && Game.player.classId == 6) {
					style = 6;
				} else if(Game.player.race == 1 && Game.player.gender == 1 && Game.player.classId == 8) {
					style = 8;
				} else if(Game.player.race == 1 && Game.player.gender == 0 && Game.player.classId == 0) {
					style = 9;
				} else if(Game.player.race == 1 && Game.player.gender == 0 && Game.player.classId == 1) {
					style = 10;
				} else if(Game.player.race == 1 && Game.player.gender == 0 && Game.player.classId == 2) {
					style = 11;
				} else if(Game.player.race == 1 && Game.player.gender == 0 && Game.player.classId == 3) {
					style = 12;
				} else if(Game.player.race == 1 && Game.player.gender == 0 && Game.player.classId == 4) {
					style = 13;
				} else if(Game.player.race == 1 && Game.player.gender == 0 && Game.player.classId == 5) {
					style = 14;
				} else if(Game.player.race == 1 && Game.player.gender == 0 && Game.player.classId == 7) {
					style = 16;
				} else if(Game.player.race == 1 && Game.player.gender == 0 && Game.player.classId == 6) {
					style = 15;
				} else if(Game.player.race == 1 && Game.player.gender == 0 && Game.player.classId == 8) {
					style = 17;
				}

				// Acts only if the slot holds an item. Slots 0 and 4 fall back to the computed
				// default style; slots 6, 7 and 10 are set to -1. Each of these clears its effect
				// field and marks the player dirty; other slots are only removed.
				if(Game.player.triggers.get(new Byte(slot)) != null) {
					Game.player.triggers.remove(new Byte(slot));
					
					switch(slot) {
					case 0:
						Game.player.sprite.avatar.color0 = (byte) style;
						Game.player.styleA = (byte) style;
						Game.player.fxF = 0;
						Game.player.dirty = true;
						break;
					case 4:
						Game.player.sprite.avatar.color1 = (byte) style;
						Game.player.styleB = (byte) style;
						Game.player.fxG = 0;
						Game.player.dirty = true;
						break;
					case 6:
						Game.player.sprite.avatar.color2 = -1;
						Game.player.styleC = -1;
						Game.player.fxH = 0;
						Game.player.dirty = true;
						break;
					case 7:
						Game.player.sprite.avatar.color3 = -1;
						Game.player.styleD = -1;
						Game.player.fxI = 0;
						Game.player.dirty = true;			
						break;
					case 10:
						Game.player.sprite.avatar.color5 = -1;
						Game.player.mountLook = -1;
						Game.player.fxJ = 0;
						
						// Removing the slot-10 item also maps animation 11 to 3 and 10 to 2; other
						// animations are left as they are.
						if(Game.player.sprite.getAnimation() == 11) {
							Game.player.sprite.setAnimation(3);
						} else if(Game.player.sprite.getAnimation() == 10) {

							Game.player.sprite.setAnimation(2);
						}

						Game.player.dirty = true;
					}
				}
			}

			UiManager.clearPopup();
			UiManager.showPopup("", -1, resultText, true, true, true);
			break;
		case 31:
			int addedQuestId = packet.readInt();
			String addedQuestName = packet.readString();
			byte addedQuestType = packet.readByte();
			int addedQuestValue = packet.readInt();
			// The quest fields are read in wire order and passed straight to addQuest.
			Game.player.addQuest(addedQuestId, addedQuestName, addedQuestType, addedQuestValue);
			break;
		case 32:
			int[] scoreIds = packet.readIntArray();
			int[] scores = packet.readIntArray();

			// Ids and scores are parallel arrays cut to the shorter length; unknown ids are
			// skipped and the list is re-sorted once after all updates.
			for(int i = 0; i < scoreIds.length && i < scores.length; ++i) {
				ScoreEntry entry = Game.player.findQuest(scoreIds[i]);
				if(entry != null) {
					entry.score = scores[i];
				}
			}

			Game.player.sortQuests();
			break;
		case 40:
			BattleUi.handleWorldInfo(packet);
			break;
		case 41:
			BattleUi.handleBattleEvent(packet);
			break;
		case 42:
			BattleUi.removeEntry(packet.readInt());
			break;
		case 44:
			int isNew = 0;
			int targetId = packet.readInt();
			int showInfo = packet.readInt();
			byte[] slotBytes = packet.readBytes();
			ByteArrayInputStream slotIn = new ByteArrayInputStream(slotBytes);
			DataInputStream slotData = new DataInputStream(slotIn);
			// Stays 0 if the count cannot be read, so no slot items are loaded.
			short slotCount = 0;

			try {
 			        slotCount = slotData.readShort();
			} catch (IOException e) {

				e.printStackTrace();
			}

			// The map is cleared before the new slot items are keyed by their slot byte.
			if(PlayerInfoScreen.slotItems != null) {
				PlayerInfoScreen.slotItems.clear();
			}

			for(int i = 0; i < slotCount; ++i) {
				EquipInfo slotItem = new EquipInfo();
				slotItem.readFrom(slotData);
				PlayerInfoScreen.slotItems.put(new Byte(slotItem.slot), slotItem);
			}

			// The brief byte block is present only when showInfo is 1; the other form just reopens
			// the info script.
			if(showInfo == 1) {
				Person person = BattleUi.findPerson(targetId);
				if(person == null) {
					person = new Person();
					person.id = targetId;
					isNew = 1;
				}

				// A person that is found but is not in BattleUi.persons is also treated as new, so
				// it is appended after its brief is read.
				if(isNew == 0 && BattleUi.persons.indexOf(person) == -1) {
					isNew = 1;
				}

				byte[] briefBytes = packet.readBytes();
				ByteArrayInputStream briefIn = new ByteArrayInputStream(briefBytes);
				DataInputStream briefData = new DataInputStream(briefIn);

				try {
					person.readBrief(briefData);
					briefData.close();
					briefIn.close();
					briefBytes = null;
					briefIn = null;
					briefData = null;
				} catch (Exception e) {
					e.printStackTrace();
				}

				if(isNew == 1) {
					BattleUi.persons.addElement(person);
				}

				// uiChatInit is set to 5 before the "netplayerinfo" script is loaded.
				Game.putInt("uiChatInit", 5);
				UiManager.loadScript("netplayerinfo");
			} else {
				UiManager.loadScript("netplayerinfo");
			}
			break;
		case 51:
			packet.readInt();
			// Only the text is shown, in a popup with a fixed title; the surrounding ints are
			// discarded.
			String effectText = packet.readString();
			packet.readInt();
			packet.readInt();
			packet.readInt();
			UiManager.showPopup("\u6548\u679c", -1, effectText, true, true, true);
			break;
		case 54:
			int itemOwner = packet.readInt();
			int itemKey = packet.readInt();
			boolean showScreen = packet.readBoolean();
			String itemName = packet.readString();
			byte[] itemListBytes = packet.readBytes();
			String iconName = packet.readString();
			int iconId = packet.readInt();
			ItemInfo[] items = null;
			ItemInfo[] slots = null;
			// Both byte blocks are read before showScreen is checked, so the packet is always
			// consumed in full. An empty block leaves its array null.
			byte[] slotListBytes = packet.readBytes();
			byte itemCount = 0;
			if(itemListBytes.length > 0) {
				ByteArrayInputStream listIn = new ByteArrayInputStream(itemListBytes);
				DataInputStream listData = new DataInputStream(listIn);

				try {
					// The item block starts with itemCount, then an entry count; a negative entry
					// count aborts that block.
					itemCount = listData.readByte();
					byte entryCount = listData.readByte();
					if(entryCount < 0) {
						throw new IOException();
					}
					items = new ItemInfo[entryCount];

					for(int i = 0; i < entryCount; ++i) {
						items[i] = new ItemInfo();
						items[i].readFrom(listData);
					}

					listData.close();
					listIn.close();
					itemListBytes = null;
					listIn = null;
					listData = null;
				} catch (IOException e) {
				}
			}
			if(slotListBytes.length > 0) {
				ByteArrayInputStream listIn = new ByteArrayInputStream(slotListBytes);
				DataInputStream listData = new DataInputStream(listIn);

				try {
					// The slot block has only an entry count before its entries.
					byte entryCount = listData.readByte();
					if(entryCount < 0) {
						throw new IOException();
					}
					slots = new ItemInfo[entryCount];

					for(int i = 0; i < entryCount; ++i) {
						slots[i] = new ItemInfo();
						slots[i].readFrom(listData);
					}
					listData.close();
					listIn.close();
					slotListBytes = null;
					listIn = null;
					listData = null;
				} catch (IOException e) {
				}
			}

			// When the screen is not shown, only the item name is cached under its key and owner.
			if(!showScreen) {
				ItemInfo.cacheName(itemName, itemKey, itemOwner);
				break;
			}

			// Otherwise the ItemScreen statics are filled for the screen to read: title, items,
			// count, current icon and slots.
			ItemScreen.title = itemName;
			ItemScreen.items = items;
			ItemScreen.itemCount = itemCount;
			ItemScreen.currentItem.name = iconName;
			ItemScreen.currentItem.iconId = iconId;
			ItemScreen.slots = slots;
			break;
		case 56:
			int iconKey = packet.readInt();
			byte[] iconBytes = packet.readBytes();
			// The icon bytes are wrapped in a Sprite2 and cached under iconKey.
			ItemInfo.cacheIcon(new Sprite2(iconBytes), iconKey);
			break;
		case 85:
			try {

				// readSkills consumes the rest of the packet; any exception ends the case without
				// further handling.
				Game.player.readSkills(packet);
				break;
			} catch (Exception e) {
				break;
			}
		case 98:
			int tileId = packet.readInt();
			byte tileType = packet.readByte();
			String tileText = packet.readString();
			// Tile id, type and text are cached by Tile for later lookups.
			Tile.cacheInfo(tileId, tileType, tileText);
			break;
		case 106:
			byte overlayMode = packet.readByte();
			String overlayText = packet.readString();
			int duration;
			// Modes 0 and 1 last 7 character widths and any other mode 14; with charWidth 12 that
			// is 84 or 168.
			if(overlayMode != 0 && overlayMode != 1) {
				duration = 14 * AppState.charWidth;
			} else {
				duration = 7 * AppState.charWidth;
			}

			// The text, duration and mode are set first, and then the no-argument show call is
			// made.
			GameScreen.overlay.show(overlayText, duration, overlayMode);
			GameScreen.overlay.show();
			break;

		default:
		}
	}

	/**
	 * Entry point for one decoded packet. Flagged packets only have their header consumed; others
	 * go to the handler for packet.type, and unlisted types are ignored.
	 */
	public static void processPacket(Packet packet) {
		// Rewinds first, so handlers read from the start even if the packet was read before it got
		// here.
		packet.reset();
		if(packet.isFlagged()) {
			// The int and string of a flagged packet are read and discarded; only type 20, subtype
			// 65 changes state.
			packet.readInt();
			packet.readString();
			if(packet.type == 20 && packet.subtype == 65) {
				Monster.pendingTarget = null;
				Monster.attackPending = false;
			}

		} else {
			switch(packet.type) {
			case 10:
				handlePlayerState(packet);
				break;
			case 20:
				handleGameMessage(packet);
				break;
			case 21:
				handleWorldMessage(packet);
				break;
			case 22:
				handleTeamMessage(packet);
				break;
			case 24:
				handleBattleMessage(packet);
				break;
			case 28:
				handleTradeMessage(packet);
				break;
			case 32:
				handleFriendMessage(packet);
				break;
			case 38:
				handleMailMessage(packet);
				break;
			case 42:
				handleMapMessage(packet);
				break;
			case 46:
				handleListMessage(packet);
				break;
			case 50:
				handleMarriageMessage(packet);
				break;
			case 80:
				handleMiscMessage(packet);
			}
		}
	}

	/**
	 * Handles packet type 42: entries for the player's own record or for one entry of
	 * Game.player.npcs.
	 */
	private static void handleMapMessage(Packet packet) {
		switch(packet.subtype) {
		case 5:
			int npcId = packet.readInt();
			// The second int is read and discarded.
			packet.readInt();
			byte[] entryBytes = packet.readBytes();
			// An id of -1 addresses the player, whose loadPacket takes the whole block; otherwise
			// the matching NPC gets the entry, and an unknown id is ignored.
			if(npcId == -1) {
				Game.player.loadPacket(entryBytes);
				break;
			}

			MapLayer npc = Game.player.findNpc(npcId);
			if(npc != null) {
				npc.addEntryFromBytes(entryBytes);
			}
			break;
		case 6:
			int targetNpcId = packet.readInt();
			int entryId = packet.readInt();
			byte entryType = packet.readByte();
			// The value is sent as an int and cast to short, keeping its low 16 bits: 70000
			// becomes 4464.
			short entryValue = (short)packet.readInt();
			packet.readInt();
			if(targetNpcId == -1) {
				Game.player.updatePet(entryId, entryType, entryValue);
				break;
			}

			MapLayer targetNpc = Game.player.findNpc(targetNpcId);
			if(targetNpc != null) {
				targetNpc.updateEntry(entryId, entryType, entryValue);
			}
		}
	}

	/**
	 * Handles packet type 80; subtype 4 only consumes one int.
	 */
	private static void handleMiscMessage(Packet packet) {
		switch(packet.subtype) {
		case 4:
			packet.readInt();
		}
	}

	/**
	 * Handles packet type 28: trade item lists, the face-to-face trade screen, record updates,
	 * moving sold items and energy counters.
	 */
	private static void handleTradeMessage(Packet packet) {
		switch(packet.subtype) {
		case 27:
			ItemLists.applyUpdate(packet);
			break;
		case 28:
			ItemLists.rowCount = packet.readInt();
			ItemLists.title = packet.readString();
			// uiChatInit is set to 8 and all screens are hidden before the "f2ftrade" script is
			// loaded.
			Game.putInt("uiChatInit", 8);
			UiManager.hideAll();
			UiManager.loadScript("f2ftrade");
			break;
		case 29:
			ItemLists.reset(packet);
			break;
		case 81:
			int recordId = packet.readInt();
			int recordValue = packet.readInt();
			String recordText = packet.readString();
			// Updates the record and then shows the server text in a popup.
			AppState.updateRecord(recordId, recordValue);
			UiManager.showPopup("", -1, recordText, true, true, false);
			break;
		case 93:
			int sellPos = packet.readInt();
			int bagPos = packet.readInt();

			// Every element of GameActor.allActors is cast to ItemInfo, and only the first match
			// on sellPos is changed.
			for(int i = 0; i < GameActor.allActors.size(); ++i) {
				ItemInfo item = (ItemInfo)GameActor.allActors.elementAt(i);
				if(item.sellPos == sellPos) {
					item.bagPos = bagPos;
					// Example: equipPos 5 and bagPos 2 give kind and equipPos 3, and the item
					// stays listed. bagPos 5 gives 0 and removes it. A copy made after the update
					// is queued in pendingActors in both cases.
					item.kind = (byte)(item.equipPos - bagPos);
					item.equipPos = item.kind;
					ItemInfo pendingItem = new ItemInfo(item);
					GameActor.pendingActors.addElement(pendingItem);
					if(item.equipPos == 0) {
						GameActor.allActors.removeElementAt(i);
					}
					break;
				}
			}
			break;
		case 96:
			// Badge count is a byte, then energy and its maximum as ints.
			Game.player.badgeCount = packet.readByte();
			Game.player.energy = packet.readInt();
			Game.player.maxEnergy = packet.readInt();
		}
	}
}
